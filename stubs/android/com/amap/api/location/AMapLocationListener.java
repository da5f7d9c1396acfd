/*
 * Stand-in of the AMap location SDK for this project; not the real SDK.
 */
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {

	void onLocationChanged(AMapLocation location);
}
