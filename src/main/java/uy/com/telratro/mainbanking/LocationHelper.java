/*
 * Takes location fixes from two listeners and two timer tasks and reports one result through the
 * LocationPlugin that callback must be, on that plugin activity's UI thread. The immediate
 * listener reports its first fix at once. The pending listener stores its fix while the immediate
 * listener is registered, and the timeout task reports that stored fix. The fallback task gives up
 * on live fixes and reports the last known GPS or network location, or a generic message when
 * there is none. Every reporting path calls stopUpdates first, so the removed listeners and
 * cancelled timers send nothing further.
 */
package uy.com.telratro.mainbanking;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import app.support.LocationReportTask;
import app.support.MessageReportTask;

import java.util.Timer;
import java.util.TimerTask;

public class LocationHelper {

	public interface LocationCallback {
	}

	/**
	 * This field is static and shared by all helpers. It must be non-null before stopUpdates or
	 * the fallback task runs.
	 */
	public static LocationManager locationManager;

	public final Context context;
	public final LocationCallback callback;

	public boolean listening;
	public ImmediateLocationListener immediateListener;
	public PendingLocationListener pendingListener;
	public Location pendingLocation;
	public Timer fallbackTimer;
	public Timer timeoutTimer;

	public LocationHelper(Context context, LocationCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	/**
	 * Each part is nulled after release, so a second call skips it. The pending listener also
	 * checks immediateListener and will then see it as gone.
	 */
	public static void stopUpdates(LocationHelper helper) {
		if (helper.fallbackTimer != null) {
			helper.fallbackTimer.cancel();
			helper.fallbackTimer = null;
		}

		if (helper.timeoutTimer != null) {
			helper.timeoutTimer.cancel();
			helper.timeoutTimer = null;
		}

		if (helper.immediateListener != null) {
			locationManager.removeUpdates(helper.immediateListener);
			helper.immediateListener = null;
		}

		if (helper.pendingListener != null) {
			locationManager.removeUpdates(helper.pendingListener);
			helper.pendingListener = null;
		}

		helper.pendingLocation = null;
		helper.listening = false;
	}

	public static void reportLocation(LocationHelper helper, Location bestLocation) {
		LocationCallback callback = helper.callback;
		double latitude = bestLocation.getLatitude();
		double longitude = bestLocation.getLongitude();
		LocationPlugin plugin = (LocationPlugin) callback;
		// Timer tasks run on the timer's own thread, so the report is posted to the activity's UI
		// thread.
		plugin.activity.runOnUiThread(new LocationReportTask(plugin, latitude, longitude));
	}

	public class LocationFallbackTask extends TimerTask {

		@Override
		public void run() {
			stopUpdates(LocationHelper.this);

			Location bestLocation = null;

			// getLastKnownLocation may throw, for example SecurityException without location
			// permission. That is treated the same as having no fix.
			try {
				bestLocation = locationManager
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (bestLocation == null) {
				try {
					bestLocation = locationManager.getLastKnownLocation(
							LocationManager.NETWORK_PROVIDER);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (bestLocation != null) {
				reportLocation(LocationHelper.this, bestLocation);
			} else {
				LocationPlugin plugin = (LocationPlugin) callback;
				// When neither provider holds a last known location, the plugin receives the
				// message key generic.
				plugin.activity.runOnUiThread(new MessageReportTask(plugin, "generic"));
			}
		}

	}

	public class LocationTimeoutTask extends TimerTask {

		@Override
		public void run() {
			// With no pending fix this does nothing, and the listeners and the fallback timer keep
			// running.
			Location bestLocation = pendingLocation;

			// Report the pending location, if there is one
			if (bestLocation != null) {
				stopUpdates(LocationHelper.this);
				reportLocation(LocationHelper.this, bestLocation);
			}

		}

	}

	public class ImmediateLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			if (null != location) {
				stopUpdates(LocationHelper.this);
				reportLocation(LocationHelper.this, location);
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status,
				Bundle extras) {
		}

	}

	public class PendingLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			if (null != location) {
				// Each newer fix overwrites the stored one, so the timeout task reports the
				// latest.
				if (immediateListener != null) {
					// Immediate listener still active: keep this location for later
					pendingLocation = location;
				} else {
					// With no immediate listener registered, the fix is reported at once.
					stopUpdates(LocationHelper.this);
					reportLocation(LocationHelper.this, location);
				}
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status,
				Bundle extras) {
		}

	}

}
