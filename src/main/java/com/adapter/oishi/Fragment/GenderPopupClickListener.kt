/*
 * Shows a gender popup menu anchored to the owner's edtSex field and writes the chosen item's
 * title into that field.
 */
package com.adapter.oishi.Fragment

import android.view.View
import android.widget.EditText
import android.widget.PopupMenu

import digital.adapter.oishi.Activity.R

class GenderPopupClickListener(private val owner:dlgRegisterFragment) : View.OnClickListener{
    override fun onClick(v: View?) {
        // The owner must be attached and have its view created, or context!! and requireView
        // throw.
        val popupMenu = PopupMenu(owner.context!!, owner.requireView().findViewById<EditText>(R.id.edtSex))
        popupMenu.menuInflater.inflate(com.adapter.oishi.R.menu.gender, popupMenu.menu)
        popupMenu.setOnMenuItemClickListener { menuItem ->
            owner.requireView().findViewById<EditText>(R.id.edtSex).setText(menuItem.title)
            true
        }
        popupMenu.show()
    }


}
