/*
 * Gets one location for a caller by listening to the GPS and network providers at once while a
 * timeout waits on the main thread. The first fix to reach the shared listener wins: it stops the
 * updates, cancels the timeout and calls the result. If the timeout fires first, it picks the
 * newest last known fix and feeds it through the same listener. That way the callback runs once
 * either way.
 */
package com.bratero.taksivilnius;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Asks the enabled providers for one fix and reports it once through LocationResult. When none
 * answers within the wait, the last known location is reported, or null, so the caller's callback
 * always runs.
 */
public class MyLocation {
	static final long WAIT_MILLIS = 20000;

	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}

	public boolean getLocation(Context context, final LocationResult result) {
		final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		final String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
		final Handler handler = new Handler(Looper.getMainLooper());

		final LocationListener listener = new LocationListener() {
			// Set by whichever comes first, a real fix or the timeout; every later call is
			// ignored.
			private boolean reported = false;

			public void onLocationChanged(Location location) {
				if (reported) {
					return;
				}
				reported = true;
				lm.removeUpdates(this);
				// Drops this handler's pending timeout so that it cannot deliver a second, stale
				// location after a real fix.
				handler.removeCallbacksAndMessages(null);
				result.gotLocation(location);
			}

			public void onProviderDisabled(String provider) {}
			public void onProviderEnabled(String provider) {}
			public void onStatusChanged(String provider, int status, Bundle extras) {}
		};

		boolean listening = false;
		for (String provider : providers) {
			if (lm.isProviderEnabled(provider)) {
				// A minimum time and distance of 0 ask for the first fix as soon as possible.
				// Callbacks come on the main looper, the same thread as the timeout, so the
				// reported flag needs no locking.
				lm.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
				listening = true;
			}
		}

		// The newest last known fix, or null when no provider has one.
		handler.postDelayed(new Runnable() {
			public void run() {
				Location last = null;
				for (String provider : providers) {
					Location known = lm.getLastKnownLocation(provider);
					// Keeps the fix with the greatest time. For example, a GPS fix at time 1000
					// and a network fix at 2000 give the network one. A provider with no fix is
					// skipped.
					if (known != null && (last == null || known.getTime() > last.getTime())) {
						last = known;
					}
				}
				listener.onLocationChanged(last);
			}
		}, listening ? WAIT_MILLIS : 0);

		// True when at least one provider was enabled. False means the timeout was posted with no
		// delay and will report only a last known fix or null.
		return listening;
	}
}
