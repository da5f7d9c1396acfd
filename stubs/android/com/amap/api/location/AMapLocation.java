/*
 * Stand-in of the AMap location SDK for this project; not the real SDK.
 * A fix from Android's own location providers. No address lookup is rebuilt, so
 * province, city, district and area code are empty.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

	public AMapLocation(Location location) {
		super(location);
	}

	public String getProvince() {
		return "";
	}

	public String getCity() {
		return "";
	}

	public String getDistrict() {
		return "";
	}

	public String getAdCode() {
		return "";
	}
}
