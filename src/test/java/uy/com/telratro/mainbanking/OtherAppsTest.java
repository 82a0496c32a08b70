/*
 * Checks the messages that hand work to other apps: web pages, mail, the dialler, directions,
 * another app's page, the store, system settings and launcher shortcuts. Each test sends a
 * message, then checks the intent the activity started, read directly with started() or from a
 * chooser with chosen(), and any callback script. Tests call installFor with an intent and a
 * package, which moves the code from the branch where no app handles the intent to the branch
 * where one does.
 */
package uy.com.telratro.mainbanking;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;

import androidx.browser.customtabs.CustomTabsIntent;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OtherAppsTest extends AppTest {

	@Test
	public void browseUrlOpensACustomTabInTheHeaderColour() {
		// The header colour arrives as separate alpha, red, green and blue fields; here it becomes
		// the tab's toolbar colour rgb(0, 80, 160).
		send("browseUrl", "{\"url\":\"https://banco.example/ayuda\",\"openInsideApp\":true,"
				+ "\"headerBackgroundColor\":{\"alpha\":1,\"red\":0,\"green\":80,\"blue\":160}}");
		Intent tab = started();

		assertEquals("com.android.chrome", tab.getPackage());
		assertEquals("https://banco.example/ayuda", tab.getDataString());
		assertEquals(Color.rgb(0, 80, 160), tab.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0));

		// With openInsideApp false, the same URL is offered through a chooser instead of a tab.
		send("browseUrl", "{\"url\":\"https://banco.example/ayuda\",\"openInsideApp\":false}");
		assertEquals("https://banco.example/ayuda", chosen().getDataString());
	}

	@Test
	public void browseUrlFallsBackToTheInlineBrowserWithoutCustomTabs() {
		// checkActivities makes intents that nothing resolves fail to start, so the tab cannot
		// open and the app falls back to its InlineBrowser activity, with the URL and the cookie
		// flag as extras.
		shadowOf(activity.getApplication()).checkActivities(true);
		send("browseUrl", "{\"url\":\"https://banco.example/ayuda\",\"openInsideApp\":true,\"deleteCookiesOnClose\":true,"
				+ "\"headerBackgroundColor\":{\"alpha\":1,\"red\":0,\"green\":80,\"blue\":160}}");
		Intent inline = started();

		assertEquals(InlineBrowser.class.getName(), inline.getComponent().getClassName());
		assertEquals("https://banco.example/ayuda", inline.getStringExtra("url"));
		assertTrue(inline.getBooleanExtra("deleteCookiesOnClose", false));
		// The inline browser is the only activity started; the tab that failed left nothing else
		// behind.
		assertNull(started());
	}

	@Test
	public void sendMailNeedsAMailApp() {
		send("sendMail", "{\"callbackId\":30,\"mailAddress\":\"ayuda@banco.example\"}");
		// No app handles the mailto address, so the error callback carries null and no activity is
		// started.
		assertEquals(callback("errorCallback", 30, "null"), script());
		assertNull(started());

		// Registering a package for SENDTO with the same mailto URI lets the second request
		// succeed, offered through a chooser.
		installFor(new Intent(Intent.ACTION_SENDTO).setData(Uri.fromParts("mailto", "ayuda@banco.example", null)), "com.mail");
		send("sendMail", "{\"callbackId\":31,\"mailAddress\":\"ayuda@banco.example\"}");
		assertEquals(callback("successCallback", 31, "null"), script());
		assertEquals("ayuda@banco.example", chosen().getData().getSchemeSpecificPart());
	}

	@Test
	public void callTelephoneOffersTheDialler() {
		// The number becomes a tel: URI on ACTION_DIAL, offered through a chooser, and the page
		// gets success with null.
		send("callTelephone", "{\"callbackId\":32,\"telephoneNumber\":\"22221234\"}");

		Intent dial = chosen();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:22221234", dial.getDataString());
		assertEquals(callback("successCallback", 32, "null"), script());
	}

	@Test
	public void getDirectionsAppsListsWhatResolves() {
		// Only the package for the third app in the list is installed. The reply still lists all
		// five apps in a fixed order, and the first entry also reports available.
		installFor(new Intent(Intent.ACTION_VIEW, Uri.parse("waze://")).setPackage("com.waze"), "com.waze");
		send("getDirectionsApps", "{\"callbackId\":33}");

		assertEquals(callback("successCallback", 33, "{\"directionsApps\":[{\"name\":\"googleMaps\",\"available\":true},"
				+ "{\"name\":\"hereWeGo\",\"available\":false},{\"name\":\"waze\",\"available\":true},"
				+ "{\"name\":\"moovit\",\"available\":false},{\"name\":\"citymapper\",\"available\":false}]}"), script());
	}

	/**
	 * Shared tail of the openDirections body; each request puts its own directionsApp field in
	 * front of it.
	 */
	public static final String destination = ",\"latitude\":13.7,\"longitude\":-89.2,\"name\":\"Centro\"}";

	@Test
	public void openDirectionsUsesTheChosenAppThenMapsThenABrowser() {
		installFor(new Intent(Intent.ACTION_VIEW, Uri.parse("waze://")).setPackage("com.waze"), "com.waze");
		send("openDirections", "{\"directionsApp\":\"waze\"" + destination);
		Intent waze = started();
		// Coordinates are written with six decimals: 13.7 becomes 13.700000 and -89.2 becomes
		// -89.200000.
		assertEquals("waze://?ll=13.700000,-89.200000&navigate=yes", waze.getDataString());
		assertEquals("com.waze", waze.getPackage());

		// The map's own page, offered to browsers, when no Maps app resolves
		installFor(new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.google.com/maps")), "com.browser");
		// No app is installed for the requested name and no maps package resolves the URL, so the
		// maps web URL goes to a chooser whose selector limits it to browser apps.
		send("openDirections", "{\"directionsApp\":\"moovit\"" + destination);
		Intent browser = chosen();
		assertEquals("https://maps.google.com/maps?daddr=13.700000,-89.200000", browser.getDataString());
		assertTrue(browser.getSelector().hasCategory(Intent.CATEGORY_APP_BROWSER));

		// Once the maps package resolves the URL, even an unknown app name is sent straight to
		// that package.
		installFor(new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.google.com/maps")).setPackage("com.google.android.apps.maps"), "com.google.android.apps.maps");
		send("openDirections", "{\"directionsApp\":\"unknown\"" + destination);
		Intent maps = started();
		assertEquals("https://maps.google.com/maps?daddr=13.700000,-89.200000", maps.getDataString());
		assertEquals("com.google.android.apps.maps", maps.getPackage());
	}

	@Test
	public void openAppOffersTheUrlAndOpensFacebookPagesInItsApp() {
		// The app's package is not installed, so its page URL is offered through a chooser
		// unchanged.
		send("openApp", "{\"app\":\"Facebook\",\"url\":\"https://facebook.com/pages/banco/12345\"}");
		assertEquals("https://facebook.com/pages/banco/12345", chosen().getDataString());

		PackageInfo facebook = new PackageInfo();
		facebook.packageName = "com.facebook.katana";
		// With the package installed, the page number at the end of the URL is moved into the
		// app's own scheme: .../12345 becomes page/12345.
		shadowOf(activity.getPackageManager()).installPackage(facebook);
		send("openApp", "{\"app\":\"Facebook\",\"url\":\"https://facebook.com/pages/banco/12345\"}");
		assertEquals("fb://page/12345", chosen().getDataString());
	}

	@Test
	public void openStoreOpensTheMarketOrElseTheWebStore() {
		// With no appIdentifier, the app's own package id is used and the market URI is started
		// directly.
		send("openStore", "{}");
		assertEquals("market://details?id=sv.com.cuscatlan", started().getDataString());

		// With unresolved intents now failing, the market URI cannot open, so the web store URL
		// for the given id goes out through a chooser; the chooser action itself is registered so
		// that it can start.
		shadowOf(activity.getApplication()).checkActivities(true);
		installFor(new Intent(Intent.ACTION_CHOOSER), "android");
		send("openStore", "{\"appIdentifier\":\"com.otro\"}");
		assertEquals("https://play.google.com/store/apps/details?id=com.otro", chosen().getDataString());
	}

	@Test
	public void openSettingsOpensTheNamedSection() {
		// Each known section name maps to its settings action, and an empty name maps to the app
		// details screen.
		String[][] sections = {{"root", Settings.ACTION_SETTINGS}, {"location", Settings.ACTION_LOCATION_SOURCE_SETTINGS},
				{"touchID", Settings.ACTION_SECURITY_SETTINGS}, {"", Settings.ACTION_APPLICATION_DETAILS_SETTINGS}};
		for (String[] section : sections) {
			send("openSettings", "{\"section\":\"" + section[0] + "\"}");
			assertEquals(section[1], started().getAction());
		}
		// With no section field at all, the app details screen is opened for the app's own package
		// URI.
		send("openSettings", "{}");
		assertEquals("package:sv.com.cuscatlan", started().getDataString());
	}

	@Test
	public void setQuickActionsReplacesTheShortcuts() {
		send("setQuickActions", "{\"quickActions\":[{\"route\":\"root.transfers\",\"title\":\"Transferir\",\"url\":\"app://transfers\"},"
				+ "{\"route\":\"root.modal.pay\",\"title\":\"Pagar\",\"subtitle\":\"Servicios\",\"url\":\"app://pay\"}]}");
		ShortcutManager shortcuts = activity.getSystemService(ShortcutManager.class);
		List<ShortcutInfo> dynamic = shortcuts.getDynamicShortcuts();

		assertEquals(2, dynamic.size());
		assertEquals("Transferir", dynamic.get(0).getShortLabel().toString());
		assertEquals("Servicios", dynamic.get(1).getShortLabel().toString());
		assertEquals("Pagar: Servicios", dynamic.get(1).getLongLabel().toString());
		assertEquals("app://pay", dynamic.get(1).getIntent().getDataString());

		// A second call replaces the whole set rather than adding to it, and an empty array
		// removes every shortcut.
		send("setQuickActions", "{\"quickActions\":[{\"route\":\"root.modal.pay\",\"title\":\"Pagar\",\"url\":\"app://pay\"}]}");
		assertEquals("root.modal.pay", shortcuts.getDynamicShortcuts().get(0).getId());
		assertEquals(1, shortcuts.getDynamicShortcuts().size());

		send("setQuickActions", "{\"quickActions\":[]}");
		assertTrue(shortcuts.getDynamicShortcuts().isEmpty());
	}

}
