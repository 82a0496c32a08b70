/*
 * Tests page messages that act on the window and the task: didFinishLoad, themeDidChange, log,
 * didReachTopLevelState and openAugmentedReality. Each test sends a message and then checks the
 * window flags and colours, view states, log entries, task state or callback script that follow.
 */
package uy.com.telratro.mainbanking;

import android.Manifest;
import android.app.ActivityManager;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PageTest extends AppTest {

	@Test
	public void didFinishLoadSecuresTheWindowFadesInThePageAndAnswers() {
		send("didFinishLoad", "{\"callbackId\":3,\"preventBackgroundScreenshot\":true,"
				+ "\"headerBackgroundColor\":{\"alpha\":1,\"red\":0,\"green\":80,\"blue\":160}}");
		// Settling lets the fade-in finish, so the container's alpha has reached 1 and the splash
		// is gone before the checks.
		settle();

		// preventBackgroundScreenshot true sets FLAG_SECURE on the window.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
		assertEquals(View.VISIBLE, activity.webViewContainer.getVisibility());
		assertEquals(1.0F, activity.webViewContainer.getAlpha(), 0.0F);
		assertEquals(View.GONE, activity.splashView.getVisibility());
		assertEquals(Color.rgb(0, 80, 160), activity.getWindow().getStatusBarColor());
		assertEquals(callback("successCallback", 3, "null"), script());
	}

	@Test
	public void themeDidChangeColoursTheStatusBarAndKeepsTheRecentsColourOpaque() {
		// The alpha of 0 is kept for the status bar colour, and isLight true sets the light status
		// bar flag.
		send("themeDidChange", "{\"headerBackgroundColor\":{\"alpha\":0,\"red\":250,\"green\":240,\"blue\":230,\"isLight\":true}}");

		assertEquals(Color.argb(0, 250, 240, 230), activity.getWindow().getStatusBarColor());
		assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
		// The recents colour is read from the activity's private task description; it uses the
		// same red, green and blue with full alpha.
		ActivityManager.TaskDescription recents = ReflectionHelpers.getField(activity, "mTaskDescription");
		assertEquals(Color.rgb(250, 240, 230), recents.getPrimaryColor());

		// Without isLight, the light status bar flag is cleared again.
		send("themeDidChange", "{\"headerBackgroundColor\":{\"alpha\":1,\"red\":0,\"green\":0,\"blue\":0}}");
		assertEquals((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR), 0);
	}

	@Test
	public void logWritesAtTheNamedLevel() {
		send("log", "{\"message\":\"aviso\",\"level\":\"warn\"}");
		// The level trace is written to the log at DEBUG.
		send("log", "{\"message\":\"detalle\",\"level\":\"trace\"}");

		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(MainActivity.logTag);
		// The two newest entries under the app's tag are read from the end of the list, so earlier
		// log entries do not affect the check.
		assertEquals(Log.WARN, logs.get(logs.size() - 2).type);
		assertEquals("aviso", logs.get(logs.size() - 2).msg);
		assertEquals(Log.DEBUG, logs.get(logs.size() - 1).type);
	}

	@Test
	public void didReachTopLevelStateMovesTheTaskToTheBack() {
		// This message is sent with an empty body.
		send("didReachTopLevelState", "");

		assertTrue(shadowOf(activity).isTaskMovedToBack());
	}

	@Test
	public void openAugmentedRealityNeedsTheSensorsAndTheCamera() {
		send("openAugmentedReality", "{\"callbackId\":4}");
		// Without a compass feature, the error is sent before any camera request is made.
		assertEquals(callback("errorCallback", 4, "\"deviceDoesNotHaveCompass\""), script());

		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
		send("openAugmentedReality", "{\"callbackId\":5}");
		// With both sensors present, the camera permission is requested; denying it gives the
		// camera access error.
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
				new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals(callback("errorCallback", 5, "\"deviceCameraAccessNotAuthorized\""), script());

		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// Once the camera is granted, the request succeeds with null.
		send("openAugmentedReality", "{\"callbackId\":6}");
		assertEquals(callback("successCallback", 6, "null"), script());
	}

}
