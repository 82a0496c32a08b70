package uy.com.telratro.mainbanking;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts MainActivity and talks to it the way the page does: by navigating to
 * "messageType:body", with the body URI-encoded as the page's encodeURIComponent does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	public ActivityController<MainActivity> controller;
	public MainActivity activity;

	@Before
	public void startApp() {
		// setup() takes the activity through create, start and resume, so webView is ready before
		// any test.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	public void send(String messageType, String body) {
		// Calls the WebViewClient the way a page navigation would; idle() then runs what the
		// activity posted to the main looper.
		shadowOf(activity.webView).getWebViewClient()
				.shouldOverrideUrlLoading(activity.webView, messageType + ":" + Uri.encode(body));
		idle();
	}

	/** Makes an app of that package answer the intent. */
	public void installFor(Intent intent, String packageName) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Main";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	public Intent started() {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The intent a chooser offers. */
	public Intent chosen() {
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// A chooser carries the offered intent in EXTRA_INTENT.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	public String script() {
		// Only the last script is kept, so each assert must follow the send that produced it.
		return shadowOf(activity.webView).getLastEvaluatedJavascript();
	}

	public static String callback(String name, long id, String argument) {
		// Must match the activity's text exactly. The guard makes the call do nothing while the
		// page has not defined globalBridge.
		return "window.globalBridge && window.globalBridge." + name + "(" + id + ", " + argument + ")";
	}

	/** A call of window.globalBridge's own methods, such as "goBack()". */
	public static String page(String call) {
		return "window.globalBridge && window.globalBridge." + call;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets animations, timers and delayed posts of the next few seconds run. */
	public static void settle() {
		// Five seconds covers the three-second alert count-down and the delayed error answers in
		// these tests.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
	}

	/** The messages of the dialogs that are showing. */
	public static List<String> dialogMessages() {
		List<String> messages = new ArrayList<>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			TextView message = dialog.findViewById(android.R.id.message);
			// getShownDialogs also lists dialogs already closed, hence the isShowing check. A
			// dialog without a message view is skipped.
			if (dialog.isShowing() && message != null) {
				messages.add(message.getText().toString());
			}
		}
		return messages;
	}

}
