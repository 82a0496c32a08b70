package uy.com.telratro.mainbanking;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would (Robolectric is the host here) and prints what the screen holds.
 * Run with: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	@Test
	public void start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();

		System.out.println("Web view loaded: " + shadowOf(activity.webView).getLastLoadedUrl());
		System.out.println("Splash shows: " + (activity.splashView.getVisibility() == View.VISIBLE));
		System.out.println("Web view container shows: " + (activity.webViewContainer.getVisibility() == View.VISIBLE));
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				TextView message = dialog.findViewById(android.R.id.message);
				System.out.println("Dialog: " + (message != null ? message.getText() : dialog));
			}
		}
	}

}
