/*
 * Turns a tapped address suggestion into a full address and passes it to the register dialog's
 * selectAddressListener. The picked item is a string split on ">>". Its first two parts go to one
 * of the BaseOnActivity lookups, chosen by the AutoCompleteTextView's tag. Any unknown tag falls
 * back to the sub-district lookup.
 */
package com.adapter.oishi.Fragment

import android.view.View
import android.widget.AdapterView
import android.widget.AutoCompleteTextView

import com.adapter.oishi.BaseObject.BaseOnActivity
import com.adapter.oishi.Model.requestAddressModel

class AddressItemClickListener(private val autoComplete: AutoCompleteTextView, private val listener: dlgRegisterFragment.selectAddressListener, private val tabActivity: BaseOnActivity) : AdapterView.OnItemClickListener{
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        var address: requestAddressModel
        // The adapter's items must be Strings, or this cast throws. The parent is also assumed to
        // be non-null.
        val selectedItem = parent!!.getItemAtPosition(position) as String
        // With no tag set, no lookup runs and the listener is not called, but the item is still
        // logged below.
        if (autoComplete.getTag() != null) {
            // Each item needs at least two ">>" parts. For example, "A>>B" passes "A" and "B" to
            // the lookup, while text with no ">>" makes get(1) throw.
            val splitData = selectedItem.split(">>")
            if (autoComplete.getTag().toString().equals("postcode")) {
                address = tabActivity.getFullAddressByPostCode(splitData.get(0), splitData.get(1))
                listener.onSelectAddress(address)
            } else if (autoComplete.getTag().toString().equals("province")) {
                address = tabActivity.getFullAddressByProvince(splitData.get(0), splitData.get(1))
                listener.onSelectAddress(address)
            } else if (autoComplete.getTag().toString().equals("subdistrict")) {
                address = tabActivity.getFullAddressBySubDistrict(splitData.get(0), splitData.get(1))
                listener.onSelectAddress(address)
            } else if (autoComplete.getTag().toString().equals("district")) {
                address = tabActivity.getFullAddressByDistrict(splitData.get(0), splitData.get(1))
                listener.onSelectAddress(address)
            } else {
                address = tabActivity.getFullAddressBySubDistrict(splitData.get(0), splitData.get(1))
                listener.onSelectAddress(address)
            }
        }

        BaseOnActivity.getInstance().Log(selectedItem)
    }
}
