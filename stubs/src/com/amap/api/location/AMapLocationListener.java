// Stand-in for the old AMap location SDK's AMapLocationListener (a LocationListener that also gets AMapLocations).
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {

	void onLocationChanged(AMapLocation location);
}
