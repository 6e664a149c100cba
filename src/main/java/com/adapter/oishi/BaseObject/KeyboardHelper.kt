package com.adapter.oishi.BaseObject

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

/**
 * Soft keyboard helper for dialogs, which have no activity focus of their own to close it with.
 */
object KeyboardHelper {

    /**
     * Hides the keyboard that view's window shows. A null context or view does nothing.
     */
    @JvmStatic
    fun hideSoftKeyboard(context: Context?, view: View?) {
        if (context == null || view == null) return
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
