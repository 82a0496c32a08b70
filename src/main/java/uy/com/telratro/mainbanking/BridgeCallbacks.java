package uy.com.telratro.mainbanking;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Date picker dialog. The attached context must implement BridgeCallback, because y casts it
 * without a check.
 */
public class BridgeCallbacks extends c0.c_2
		implements DatePickerDialog.OnDateSetListener {

	public interface BridgeCallback {

		public void onDateSelected(long date, Object tag);

		public void onDateChanging(long date, Object tag);

		public void onReset(long date, Object tag);

		public void onClearRequested(Object tag);
	}

	public BridgeCallback listener;
	public final Calendar calendar = GregorianCalendar.getInstance();

	@Override
	public Dialog S(Bundle savedInstanceState) {
		long initialValue = g.getLong("initialValue");
		String[] buttons = g.getStringArray("buttons");

		// An initialValue of 0 means unset, so the picker opens on the current date.
		calendar.setTimeInMillis(
				initialValue == 0 ? new Date().getTime() : initialValue);

		DatePickerDialog dialog = new DatePickerDialog(d(), this,
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));

		long minValue = g.getLong("minValue");
		long maxValue = g.getLong("maxValue");

		// A min or max of 0 means no bound. The calendar view is hidden whenever either bound is
		// set.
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
		// "buttons" needs at least three entries: confirm, clear, and clear-and-reset. The
		// positive button uses the DatePickerDialog itself as its listener, and that routes a
		// confirmed date to onDateSet.
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, buttons[0], dialog);
		dialog.setButton(AlertDialog.BUTTON_NEUTRAL, buttons[1],
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == AlertDialog.BUTTON_NEUTRAL) {
							listener.onClearRequested(g.get("tag"));
						}
					}
				});
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, buttons[2],
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == AlertDialog.BUTTON_NEGATIVE) {
							// Clearing is reported before the reset, so the listener's final state
							// is the initial value.
							listener.onClearRequested(g.get("tag"));
							restoreInitialValue();
							dialog.cancel();
						}
					}
				});

		// init installs a change listener, so every wheel movement is reported through
		// onDateChanging before the user confirms.
		dialog.getDatePicker().init(
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH),
				new DatePicker.OnDateChangedListener() {
					@Override
					public void onDateChanged(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// The month is zero-based, as DatePicker supplies it. The time is local
						// midnight of the chosen day.
						long time = new GregorianCalendar(year, monthOfYear,
								dayOfMonth).getTimeInMillis();
						listener.onDateChanging(time, g.get("tag"));
					}
				});

		return dialog;
	}

	/**
	 * Reports the stored initialValue exactly as stored, including 0, and moves the calendar back
	 * to it.
	 */
	public final void restoreInitialValue() {
		long initialValue = g.getLong("initialValue");
		calendar.setTimeInMillis(initialValue);
		listener.onReset(initialValue, g.get("tag"));
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		long time = new GregorianCalendar(year, monthOfYear, dayOfMonth)
				.getTimeInMillis();
		listener.onDateSelected(time, g.get("tag"));
	}

	/**
	 * Leaving the dialog without choosing a date puts the initial value back.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		restoreInitialValue();
	}

	@Override
	public void y(Context context) {
		super.y(context);
		listener = (BridgeCallbacks.BridgeCallback) context;
	}
}
