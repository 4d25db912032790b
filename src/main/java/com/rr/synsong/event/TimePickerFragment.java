/*
 * Shows a 24-hour time picker that defaults to three minutes from now and forwards the chosen hour
 * and minute to timeSetListener at most once per dialog. timeSelected blocks any repeat onTimeSet
 * callback. The Cancel button also sets it, so no time is forwarded after cancelling.
 */
package com.rr.synsong.event;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

import com.rr.synsong.R;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    public TimePickerDialog.OnTimeSetListener timeSetListener = null;	
	private Boolean timeSelected;
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Default to three minutes from now
        final Calendar c = Calendar.getInstance();
        // Calendar.add carries over, so 23:58 becomes 00:01. Only the hour and minute are used, so
        // the date change is dropped.
        c.add(Calendar.MINUTE, 3);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        timeSelected = false;
        TimePickerDialog dlg = new TimePickerDialog(getActivity(), this, hour, minute, true);
        dlg.setTitle(R.string.str_event_time);
        dlg.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getText(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                timeSelected = true;
                dialog.cancel();
            }
        });
        return dlg;
    }

    public void onTimeSet(TimePicker view, int hour, int min) {
    	// With no listener set, nothing is forwarded and timeSelected stays false.
    	if (timeSetListener != null && timeSelected == false) {
            timeSelected = true;
    		timeSetListener.onTimeSet(view, hour, min);
    	}
    }
}
