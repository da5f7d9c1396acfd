/*
 * Stand-in of the AMap location SDK for this project; not the real SDK.
 * It hands on to Android's own LocationManager: "lbs" asks the GPS and network providers
 * that exist, and each of their fixes reaches onLocationChanged(AMapLocation).
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class LocationManagerProxy {

	private LocationManager manager;
	// One platform listener per AMap listener, so asking again replaces the old request.
	private Map<AMapLocationListener, LocationListener> listeners = new HashMap<AMapLocationListener, LocationListener>();

	private LocationManagerProxy(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	public void requestLocationUpdates(String provider, long minTime, float minDistance,
			final AMapLocationListener listener) {
		LocationListener platform = listeners.get(listener);
		if (platform == null) {
			platform = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					listener.onLocationChanged(new AMapLocation(location));
				}
			};
			listeners.put(listener, platform);
		}
		for (String name : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (manager.getAllProviders().contains(name)) {
				try {
					manager.requestLocationUpdates(name, minTime, minDistance, platform, Looper.getMainLooper());
				} catch (SecurityException e) {
					// Without the location permission no fix arrives.
					Log.w("LocationManagerProxy", name + ": " + e.getMessage());
				}
			}
		}
	}

	public void removeUpdates(AMapLocationListener listener) {
		LocationListener platform = listeners.remove(listener);
		if (platform != null) {
			manager.removeUpdates(platform);
		}
	}

	public void destory() {
		for (LocationListener platform : listeners.values()) {
			manager.removeUpdates(platform);
		}
		listeners.clear();
	}
}
