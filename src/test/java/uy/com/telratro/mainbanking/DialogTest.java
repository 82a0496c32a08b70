/*
 * Checks the alert, action-menu and date-prompt messages end to end. Each test sends a message,
 * finds the dialog that opens, clicks, cancels or waits on it, and compares the script the
 * activity runs last with the expected callback. A "marker" script run just before an action shows
 * that the action sent nothing.
 */
package uy.com.telratro.mainbanking;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

public class DialogTest extends AppTest {

	/**
	 * Only AlertDialog exposes getButton. Idling lets any posted answer run before the script is
	 * read.
	 */
	public void click(Dialog dialog, int which) {
		((AlertDialog) dialog).getButton(which).performClick();
		idle();
	}

	@Test
	public void alertPutsTheLastTitleOnThePositiveButtonAndAnswersItsIndex() {
		// With three titles, the first goes to the negative button, the second to the neutral one
		// and the last to the positive one. The answered index is the title's place in the array,
		// so Si gives 2.
		send("alert", "{\"callbackId\":7,\"title\":\"Aviso\",\"message\":\"Continuar?\",\"buttons\":[\"No\",\"Luego\",\"Si\"],\"countDown\":0}");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

		assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertEquals("Luego", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		assertEquals("Si", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(callback("successCallback", 7, "{\"buttonIndex\":2}"), script());

		// With two titles, the positive button holds the second one and answers 1.
		send("alert", "{\"callbackId\":8,\"message\":\"Salir?\",\"buttons\":[\"No\",\"Si\"],\"countDown\":0}");
		click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(callback("successCallback", 8, "{\"buttonIndex\":1}"), script());

		send("alert", "{\"callbackId\":9,\"message\":\"Salir?\",\"buttons\":[\"No\",\"Si\"],\"countDown\":0}");
		// Cancelling answers index 0, the same as the first button.
		ShadowDialog.getLatestDialog().cancel();
		idle();
		assertEquals(callback("successCallback", 9, "{\"buttonIndex\":0}"), script());
	}

	@Test
	public void alertCountDownTicksTheMessageAndEndsAsTheNegativeButton() {
		// countDown 3 appends the whole seconds left to the message text.
		send("alert", "{\"callbackId\":10,\"message\":\"Cierre en \",\"buttons\":[\"No\",\"Si\"],\"countDown\":3}");
		Dialog dialog = ShadowDialog.getLatestDialog();

		// Whole seconds left, truncated.
		assertEquals("Cierre en 2", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// Letting the seconds run out closes the dialog and answers index 0, as if the first
		// button had been pressed.
		settle();
		assertEquals(callback("successCallback", 10, "{\"buttonIndex\":0}"), script());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void alertRefusesABadButtonCountAndStaysQuietWithoutACallbackId() {
		// The latest dialog may be null here; what matters is that it stays the same object.
		Dialog before = ShadowDialog.getLatestDialog();
		// Zero buttons and four buttons both open no dialog.
		send("alert", "{\"callbackId\":11,\"message\":\"?\",\"buttons\":[],\"countDown\":0}");
		send("alert", "{\"callbackId\":11,\"message\":\"?\",\"buttons\":[\"a\",\"b\",\"c\",\"d\"],\"countDown\":0}");
		assertSame(before, ShadowDialog.getLatestDialog());

		// Without a callbackId, the click sends no script, so "marker" is still the last one run.
		activity.webView.runScript("marker");
		send("alert", "{\"message\":\"Hecho\",\"buttons\":[\"Ok\"],\"countDown\":0}");
		click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("marker", script());
	}

	@Test
	public void actionMenuAnswersTheChosenActionOnce() {
		send("showActionMenu", "{\"callbackId\":12,\"title\":\"Cuenta\",\"actions\":[\"Copiar\",\"Compartir\"]}");
		Dialog menu = ShadowDialog.getLatestDialog();

		// Picking the second action answers actionIndex 1 and closes the menu.
		shadowOf((android.app.AlertDialog) menu).clickOnItem(1);
		idle();
		assertEquals(callback("successCallback", 12, "{\"actionIndex\":1}"), script());
		assertFalse(menu.isShowing());

		activity.webView.runScript("marker");
		// Closing the menu after it has answered does not answer again.
		activity.onContextMenuClosed(null);
		assertEquals("marker", script());

		send("showActionMenu", "{\"callbackId\":13,\"actions\":[\"Copiar\"]}");
		// Cancelling the menu answers actionIndex -1.
		ShadowDialog.getLatestDialog().cancel();
		idle();
		assertEquals(callback("successCallback", 13, "{\"actionIndex\":-1}"), script());
	}

	/**
	 * Midnight in the default time zone, in epoch milliseconds, which is the unit the date
	 * messages use.
	 */
	public static final long may10 = new GregorianCalendar(2020, Calendar.MAY, 10).getTimeInMillis();

	/**
	 * values must begin with a comma, since it is spliced in after the callbackId. The three
	 * titles map to the positive, neutral and negative buttons.
	 */
	public DatePickerDialog promptDate(long callbackId, String values) {
		send("promptDate", "{\"callbackId\":" + callbackId + values + ",\"buttons\":[\"Aceptar\",\"Borrar\",\"Cancelar\"]}");
		return (DatePickerDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void promptDateNotifiesWheelMovesAndAnswersTheChosenDay() {
		DatePickerDialog dialog = promptDate(14, ",\"initialValue\":" + may10);
		DatePicker picker = dialog.getDatePicker();
		assertEquals(10, picker.getDayOfMonth());

		long may12 = new GregorianCalendar(2020, Calendar.MAY, 12).getTimeInMillis();
		// Moving the wheels sends notifyCallback with the new day's value before any button is
		// pressed.
		picker.updateDate(2020, Calendar.MAY, 12);
		assertEquals(callback("notifyCallback", 14, "{\"value\":" + may12 + "}"), script());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(callback("successCallback", 14, "{\"value\":" + may12 + "}"), script());
	}

	@Test
	public void promptDateClearsCancelsAndKeepsItsBounds() {
		long min = new GregorianCalendar(2020, Calendar.JANUARY, 1).getTimeInMillis();
		DatePickerDialog dialog = promptDate(15, ",\"initialValue\":" + may10 + ",\"minValue\":" + min);
		assertEquals(min, dialog.getDatePicker().getMinDate());
		// The neutral button (Borrar) answers a null value.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals(callback("successCallback", 15, "{\"value\":null}"), script());

		dialog = promptDate(16, ",\"initialValue\":" + may10);
		// Cancelling answers the initial value unchanged.
		dialog.cancel();
		idle();
		assertEquals(callback("successCallback", 16, "{\"value\":" + may10 + "}"), script());

		Calendar today = Calendar.getInstance();
		// Without an initialValue, the picker opens on the current year.
		assertEquals(today.get(Calendar.YEAR), promptDate(17, "").getDatePicker().getYear());
	}

}
