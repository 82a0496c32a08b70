/*
 * Tests the getCurrentLocation message against the shadowed location manager. A GPS fix is
 * answered at once. A network fix is held until the GPS timeout task runs. The fallback task
 * answers with the last known fix or the generic error, and disabled providers or a denied
 * permission give errors. grantLocation enables both providers and grants fine location before
 * each test, and helper reaches the LocationHelper behind a request through its GPS listener, so
 * tests can run its timer tasks by hand.
 */
package uy.com.telratro.mainbanking;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LocationTest extends AppTest {

	/**
	 * Shadow of the activity's location manager, set up before each test and used to feed fixes
	 * and last known locations.
	 */
	public ShadowLocationManager locations;

	@Before
	public void grantLocation() {
		// The helpers' shared manager belongs to this test's application.
		LocationHelper.locationManager = null;
		locations = shadowOf((LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE));
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	/**
	 * Builds a bare Location that carries only a provider, a latitude and a longitude.
	 */
	public static Location fix(String provider, double latitude, double longitude) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	/** The helper that answers the request, reached through its GPS listener. */
	public LocationHelper helper(long callbackId) {
		send("getCurrentLocation", "{\"callbackId\":" + callbackId + "}");
		// The GPS listener is an inner object whose this$0 field holds the LocationHelper that
		// registered it; only the first registered GPS listener is read.
		return ReflectionHelpers.getField(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).get(0), "this$0");
	}

	@Test
	public void theFirstGpsFixIsSentOnce() {
		LocationHelper helper = helper(60);
		locations.simulateLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 13.7, -89.2));
		// Runs the posted work, so the answer has reached the page before script() is read.
		idle();

		assertEquals(callback("successCallback", 60, "{\"latitude\":13.7,\"longitude\":-89.2}"), script());
		// After answering, no listener is left on any provider and the fallback timer is cleared,
		// so neither a later fix nor the fallback can answer again.
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
		assertEquals(null, helper.fallbackTimer);
	}

	@Test
	public void aNetworkFixWaitsForTheGpsTimeout() {
		LocationHelper helper = helper(61);
		locations.simulateLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 13.6, -89.1));
		idle();
		// The marker stays the last script, which shows that the network fix alone sent nothing to
		// the page.
		activity.webView.runScript("marker");
		assertEquals("marker", script());

		// Runs the GPS timeout task directly instead of waiting for its timer; the held network
		// fix is then sent as the success result.
		helper.new LocationTimeoutTask().run();
		idle();
		assertEquals(callback("successCallback", 61, "{\"latitude\":13.6,\"longitude\":-89.1}"), script());
	}

	@Test
	public void theFallbackSendsTheLastKnownFixOrGeneric() {
		// No last known location is set yet, so the fallback reports the string generic as an
		// error.
		helper(62).new LocationFallbackTask().run();
		idle();
		assertEquals(callback("errorCallback", 62, "\"generic\""), script());

		// A last known network fix set before the next request is what that request's fallback
		// sends as a success.
		locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 13.5, -89.0));
		helper(63).new LocationFallbackTask().run();
		idle();
		assertEquals(callback("successCallback", 63, "{\"latitude\":13.5,\"longitude\":-89.0}"), script());
	}

	@Test
	public void deniedOrDisabledLocationIsAnError() {
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		send("getCurrentLocation", "{\"callbackId\":64}");
		// With both providers off, the error is checked without running idle first.
		assertEquals(callback("errorCallback", 64, "\"locationServicesDisabled\""), script());

		shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		send("getCurrentLocation", "{\"callbackId\":65}");
		// The denied result goes out under the code the activity last requested with, so it
		// reaches the callback stored for this request.
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
				new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals(callback("errorCallback", 65, "\"notAuthorized\""), script());
	}

}
