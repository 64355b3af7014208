package delete.photo.old.com.free2;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment {
    /**
     * Defaults to now. setTime must be called before the dialog is shown to change the starting
     * date.
     */
    long time = System.currentTimeMillis();

    // Need to set the callback .
    DatePickerDialog.OnDateSetListener callback;

    void setTime(long time) {
        this.time = time;
    }

    public void setCallBack(DatePickerDialog.OnDateSetListener callback) {
        this.callback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the given time as the default date in the picker
        final Calendar c = Calendar.getInstance();
        // Calendar.MONTH is zero-based, which is what DatePickerDialog expects, so no adjustment
        // is made.
        c.setTimeInMillis(time);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), callback, year, month, day);
        dialog.getDatePicker().setMaxDate(System.currentTimeMillis());// set the max date to today. Not allow future date.
        return dialog;
    }
}
