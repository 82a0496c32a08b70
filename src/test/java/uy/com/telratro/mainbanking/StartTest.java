/*
 * Checks startup: the bundled page loads in a JavaScript-enabled web view behind the splash, a
 * build model that looks like an emulator brings up the emulator dialog, and RootDetector finds
 * listed packages and files in system directories.
 */
package uy.com.telratro.mainbanking;

import android.content.pm.PackageInfo;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;

import app.support.RootDetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

	/**
	 * The emulator dialog text that tests look for among the messages of the shown dialogs.
	 */
	public static final String emulatorMessage = "No se puede utilizar esta App en emuladores";

	@Test
	public void startLoadsTheBundledPageBehindTheSplash() {
		assertEquals("file:///android_asset/index.html", shadowOf(activity.webView).getLastLoadedUrl());
		assertEquals(View.VISIBLE, activity.splashView.getVisibility());
		assertEquals(View.GONE, activity.webViewContainer.getVisibility());
		// The web view is the container's first child, so showing the container shows the page.
		assertEquals(activity.webView, activity.webViewContainer.getChildAt(0));
		assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
		assertFalse(dialogMessages().contains(emulatorMessage));
	}

	@Test
	public void emulatorValuesShowTheEmulatorDialog() {
		// The emulator model is set before a new activity is built, so the check runs during that
		// activity's startup.
		ShadowBuild.setModel("Android SDK built for x86");
		Robolectric.buildActivity(MainActivity.class).setup();

		assertTrue(dialogMessages().contains(emulatorMessage));
	}

	@Test
	public void rootDetectorFindsInstalledPackagesAndFiles() {
		RootDetector detector = new RootDetector(RuntimeEnvironment.getApplication());
		PackageInfo rootApp = new PackageInfo();
		rootApp.packageName = "eu.chainfire.supersu";

		// Neither listed package is installed at first, and installing one of them is enough for a
		// true result.
		assertFalse(detector.isAnyPackageInstalled(Arrays.asList("eu.chainfire.supersu", "com.topjohnwu.magisk")));
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(rootApp);
		assertTrue(detector.isAnyPackageInstalled(Arrays.asList("eu.chainfire.supersu", "com.topjohnwu.magisk")));

		// "/dev/" is one of the system directories, and every Linux has /dev/null.
		assertTrue(detector.hasFileInSystemDirs("null"));
		assertFalse(detector.hasFileInSystemDirs("no-such-binary"));
	}

}
