/*
 * Drives MainActivity through a view intent, a push URL, pause and resume, the back and menu keys,
 * and runtime permission results, and checks what reaches the page. Most tests use the activity
 * and controller from AppTest and compare script() with page(...) of the expected call. The first
 * test builds its own activity from a deep link, and no didFinishLoad is sent there. The
 * permission test checks that a callback waits in permissionCallbacks under its request code and
 * is removed once it fires.
 */
package uy.com.telratro.mainbanking;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LifecycleTest extends AppTest {

	@Test
	public void aViewIntentBeforeTheAppIsReadyOpensItsRouteInThePage() {
		// The deep link's host and path become the fragment of the bundled page URL: host accounts
		// and path /7 give #/accounts/7.
		MainActivity started = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("bancamovil://accounts/7"))).setup().get();

		assertEquals("file:///android_asset/index.html#/accounts/7", shadowOf(started.webView).getLastLoadedUrl());
	}

	@Test
	public void aPushUrlAfterTheAppIsReadyGoesToGoToUrlOnce() {
		// The page reports didFinishLoad before the intent arrives, so the push URL is passed to
		// goToUrl and does not become part of the loaded URL.
		send("didFinishLoad", "{\"callbackId\":1,\"preventBackgroundScreenshot\":false}");
		settle();
		controller.pause().newIntent(new Intent().putExtra("pushNotificationUrl", "transfers")).resume();

		assertEquals(page("goToUrl(\"transfers\")"), script());

		// A later pause and resume with no new intent only reports onResume, so the push URL is
		// not delivered a second time.
		controller.pause().resume();
		assertEquals(page("onResume()"), script());
	}

	@Test
	public void pauseResumeBackAndMenuReachThePage() {
		controller.pause();
		assertEquals(page("onPause()"), script());

		// A second pause without a resume does nothing.
		activity.webView.runScript("marker");
		activity.onPause();
		assertEquals("marker", script());

		controller.resume();
		assertEquals(page("onResume()"), script());

		activity.onBackPressed();
		assertEquals(page("goBack()"), script());

		// A menu key-down is forwarded to the page as showSettings().
		activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(page("showSettings()"), script());
	}

	@Test
	public void aPermissionCallbackWaitsUnderItsCodeAndFiresOnce() {
		final List<String> calls = new ArrayList<>();
		MainActivity.PermissionCallback callback = new MainActivity.PermissionCallback() {
			@Override
			public void onGranted() {
				calls.add("granted");
			}

			@Override
			public void onDenied() {
				calls.add("denied");
			}
		};

		// The camera is not granted yet, so the callback is stored under a request code and not
		// called; the first request uses code 1.
		MainActivity.requestPermission(activity, Manifest.permission.CAMERA, callback);
		assertTrue(calls.isEmpty());
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

		// Only the first permission's result counts.
		activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA, Manifest.permission.INTERNET},
				new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
		assertEquals(Arrays.asList("denied"), calls);
		// The entry is removed once it fires, so a repeated result for code 1 finds nothing to
		// call.
		assertFalse(activity.permissionCallbacks.containsKey(1));

		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// With the permission already granted, the callback fires at once, yet requestCode still
		// reads 2 afterwards.
		MainActivity.requestPermission(activity, Manifest.permission.CAMERA, callback);
		assertEquals(Arrays.asList("denied", "granted"), calls);
		assertEquals(2, activity.requestCode);
	}

}
