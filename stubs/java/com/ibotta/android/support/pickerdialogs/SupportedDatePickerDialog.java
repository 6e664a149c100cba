// Stand-in for Supported-Picker-Dialogs (com.ibotta:supported-picker-dialogs): a DatePickerDialog
// that takes a theme (e.g. a spinner-mode one) and reports the picked date to its OnDateSetListener.
package com.ibotta.android.support.pickerdialogs;

import android.app.DatePickerDialog;
import android.content.Context;

public class SupportedDatePickerDialog extends DatePickerDialog {
    public interface OnDateSetListener extends DatePickerDialog.OnDateSetListener {}

    public SupportedDatePickerDialog(Context context, int themeResId, OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        super(context, themeResId, listener, year, monthOfYear, dayOfMonth);
    }

    public SupportedDatePickerDialog(Context context, OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        super(context, listener, year, monthOfYear, dayOfMonth);
    }
}
