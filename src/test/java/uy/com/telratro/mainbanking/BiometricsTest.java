/*
 * Drives the biometric flow through page messages against a simulated fingerprint sensor. The
 * setup turns on the fingerprint feature with detected hardware and one enrolled print. Each test
 * then sends canAuthenticateWithBiometrics or authenticateWithBiometrics and checks the script the
 * activity runs back. For authentication, it works the dialog fragment the message opens, either
 * through its buttons or by feeding callbackState the sensor events, and checks which callback and
 * error name each path answers.
 */
package uy.com.telratro.mainbanking;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class BiometricsTest extends AppTest {

	public ShadowFingerprintManager fingerprints;

	@Before
	public void enrolFingerprint() {
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
		fingerprints = (ShadowFingerprintManager) Shadow.extract(activity.getSystemService(FingerprintManager.class));
		fingerprints.setIsHardwareDetected(true);
		fingerprints.setDefaultFingerprints(1);
	}

	/**
	 * showFallback is true, so the dialog shows its password button. The fragment is found by the
	 * tag the activity shows it under and is null if none was shown.
	 */
	public NativeCallbacks authenticate(long callbackId) {
		send("authenticateWithBiometrics", "{\"callbackId\":" + callbackId + ",\"title\":\"Ingreso\",\"message\":\"Use su huella\",\"showFallback\":true}");
		return (NativeCallbacks) activity.getSupportFragmentManager().findFragmentByTag("fingerprintAuthenticationDialog");
	}

	public void click(NativeCallbacks dialog, int buttonId) {
		dialog.getView().findViewById(buttonId).performClick();
		idle();
	}

	@Test
	public void canAuthenticateTellsWhatIsMissing() {
		send("canAuthenticateWithBiometrics", "{\"callbackId\":20}");
		// An answer of null through successCallback means biometrics can be used.
		assertEquals(callback("successCallback", 20, "null"), script());

		fingerprints.setDefaultFingerprints(0);
		send("canAuthenticateWithBiometrics", "{\"callbackId\":21}");
		assertEquals(callback("successCallback", 21, "{\"error\":\"touchIDNotEnrolled\"}"), script());

		// At this point no print is enrolled and the hardware is also gone, and the answer names
		// the missing hardware.
		fingerprints.setIsHardwareDetected(false);
		send("canAuthenticateWithBiometrics", "{\"callbackId\":22}");
		assertEquals(callback("successCallback", 22, "{\"error\":\"touchIDNotAvailable\"}"), script());
	}

	@Test
	public void aMatchingFingerprintAnswersSuccessOnce() {
		NativeCallbacks dialog = authenticate(23);
		Dialog shown = dialog.getDialog();
		assertEquals("Use su huella", ((TextView) dialog.getView().findViewById(sv.com.cuscatlan.R.id.fingerprint_dialog_top_container_description)).getText().toString());
		// showFallback true is what makes the password button visible.
		assertEquals(View.VISIBLE, dialog.getView().findViewById(sv.com.cuscatlan.R.id.fingerprint_dialog_buttons_container_enter_password).getVisibility());

		fingerprints.authenticationSucceeds();
		idle();

		assertEquals(callback("successCallback", 23, "null"), script());
		assertFalse(shown.isShowing());
		// The listener is cleared after the answer, so no later event from the dialog can answer
		// this id again.
		assertNull(dialog.listener);
	}

	@Test
	public void theButtonsAndADismissalAnswerTheirErrors() {
		// Cancel maps to userCancel, the password button to userFallback, and any other dismissal
		// to systemCancel.
		click(authenticate(24), sv.com.cuscatlan.R.id.fingerprint_dialog_buttons_container_cancel);
		assertEquals(callback("errorCallback", 24, "\"userCancel\""), script());

		click(authenticate(25), sv.com.cuscatlan.R.id.fingerprint_dialog_buttons_container_enter_password);
		assertEquals(callback("errorCallback", 25, "\"userFallback\""), script());

		authenticate(26).getDialog().dismiss();
		idle();
		assertEquals(callback("errorCallback", 26, "\"systemCancel\""), script());
	}

	@Test
	public void scanErrorsShowThenAnswerByCode() {
		NativeCallbacks dialog = authenticate(27);
		// Help text from the sensor goes into the status view without answering the page.
		dialog.callbackState.onAuthenticationHelp(1, "Mueva el dedo");
		TextView status = dialog.getView().findViewById(sv.com.cuscatlan.R.id.fingerprint_dialog_top_container_status);
		assertEquals("Mueva el dedo", status.getText().toString());

		// The error message is shown first, and the answer comes only after a delay, hence settle.
		// Code 7 answers touchIDLockout, while code 1 below answers generic.
		dialog.callbackState.onAuthenticationError(7, "Demasiados intentos");
		assertEquals("Demasiados intentos", status.getText().toString());
		settle();
		assertEquals(callback("errorCallback", 27, "\"touchIDLockout\""), script());

		authenticate(28).callbackState.onAuthenticationError(1, "Sensor no disponible");
		settle();
		assertEquals(callback("errorCallback", 28, "\"generic\""), script());
	}

	@Test
	public void authenticateIsRefusedWithoutAnEnrolledFingerprint() {
		// With no enrolled print, the request is refused at once with an error instead of opening
		// the dialog.
		fingerprints.setDefaultFingerprints(0);
		send("authenticateWithBiometrics", "{\"callbackId\":29,\"title\":\"Ingreso\",\"message\":\"Use su huella\"}");
		assertEquals(callback("errorCallback", 29, "\"touchIDNotEnrolled\""), script());
	}

}
