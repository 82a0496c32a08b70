/*
 * Shows a date picker dialog built from the fragment arguments initialValue, minValue, maxValue,
 * buttons and tag, and reports to the attached BridgeCallback with that tag. Every wheel change
 * goes to onProgress, the positive button to onResult, the neutral button to onEmptyValue, and the
 * negative button to onEmptyValue followed by onValue with the initial value. A cancel also sends
 * onValue with the initial value. Picked dates are midnight of the chosen day in the default time
 * zone.
 */
package uy.com.telratro.mainbanking;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Date picker dialog. The attached context must implement BridgeCallback, because onAttach casts it
 * without a check.
 */
public class BridgeCallbacks extends DialogFragment
		implements DatePickerDialog.OnDateSetListener {

	public interface BridgeCallback {

		public void onResult(long date, Object tag);

		public void onProgress(long date, Object tag);

		public void onValue(long date, Object tag);

		public void onEmptyValue(Object tag);
	}

	public BridgeCallback listener;
	public final Calendar calendar = GregorianCalendar.getInstance();

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		long initialValue = getArguments().getLong("initialValue");
		// buttons needs at least three labels: index 0 is positive, 1 neutral and 2 negative.
		String[] buttons = getArguments().getStringArray("buttons");

		// An initialValue of 0, which getLong also returns when the argument is absent, opens the
		// picker on today.
		calendar.setTimeInMillis(
				initialValue == 0 ? new Date().getTime() : initialValue);

		DatePickerDialog dialog = new DatePickerDialog(getActivity(), this,
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));

		long minValue = getArguments().getLong("minValue");
		long maxValue = getArguments().getLong("maxValue");

		// Bounds of 0 or less mean no limit, and the calendar view is hidden only when at least
		// one bound is set.
		if (minValue > 0 || maxValue > 0) {
			DatePicker picker = dialog.getDatePicker();
			if (minValue > 0) {
				picker.setMinDate(minValue);
			}
			if (maxValue > 0) {
				picker.setMaxDate(maxValue);
			}
			picker.setCalendarViewShown(false);
		}
		// Passing the dialog as its own listener keeps DatePickerDialog's handling, which calls
		// onDateSet with the picked date.
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, buttons[0], dialog);
		dialog.setButton(AlertDialog.BUTTON_NEUTRAL, buttons[1],
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == AlertDialog.BUTTON_NEUTRAL) {
							listener.onEmptyValue(getArguments().get("tag"));
						}
					}
				});
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, buttons[2],
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == AlertDialog.BUTTON_NEGATIVE) {
							listener.onEmptyValue(getArguments().get("tag"));
							// The listener gets onEmptyValue and then onValue with the initial
							// value, and the calendar is reset.
							restoreInitialValue();
							// dismiss, not cancel: onCancel would report the initial value again.
							dialog.dismiss();
						}
					}
				});

		// init installs a change listener, so every wheel movement is reported through
		// onProgress before the user confirms.
		dialog.getDatePicker().init(
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH),
				new DatePicker.OnDateChangedListener() {
					@Override
					public void onDateChanged(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// Months are zero-based as in Calendar, and the time is midnight of the
						// chosen day in the default time zone.
						long time = new GregorianCalendar(year, monthOfYear,
								dayOfMonth).getTimeInMillis();
						listener.onProgress(time, getArguments().get("tag"));
					}
				});

		return dialog;
	}

	/**
	 * Unlike onCreateDialog, this does not replace an initialValue of 0 with today, so 0 is
	 * reported as it is.
	 */
	public final void restoreInitialValue() {
		long initialValue = getArguments().getLong("initialValue");
		calendar.setTimeInMillis(initialValue);
		listener.onValue(initialValue, getArguments().get("tag"));
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		long time = new GregorianCalendar(year, monthOfYear, dayOfMonth)
				.getTimeInMillis();
		listener.onResult(time, getArguments().get("tag"));
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// A cancel, such as the back key, reports the initial value as the negative button does,
		// but without onEmptyValue.
		restoreInitialValue();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		listener = (BridgeCallbacks.BridgeCallback) context;
	}
}
