package com.adapter.oishi.BaseObject

import android.app.DatePickerDialog
import android.content.Context

import com.ibotta.android.support.pickerdialogs.SupportedDatePickerDialog

/**
 * A date picker dialog on SupportedDatePickerDialog that takes a plain DatePickerDialog listener
 * and can limit the latest date that may be picked.
 */
class CustomDatePickerDialog(context: Context, listener: DatePickerDialog.OnDateSetListener, year: Int, month: Int, dayOfMonth: Int)
    : SupportedDatePickerDialog(context, SupportedDatePickerDialog.OnDateSetListener { view, y, m, d -> listener.onDateSet(view, y, m, d) }, year, month, dayOfMonth) {

    /**
     * Dates after maxDate (milliseconds since the epoch) cannot be picked.
     */
    fun setMaxDate(maxDate: Long) {
        datePicker.maxDate = maxDate
    }
}
