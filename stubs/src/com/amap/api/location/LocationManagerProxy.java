// Stand-in for the old AMap location SDK's LocationManagerProxy. The position comes from the device's
// android.location.LocationManager (last known fix of gps/network/passive, then its updates), the address from
// android.location.Geocoder. Callbacks are delivered on the main looper.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.location.core.AMapLocException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationManagerProxy {

	/** Error code of the fix reported when no position is known. */
	private static final int ERROR_NO_LOCATION = 12;

	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER,
			LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER };

	private static Context geocoderContext;
	private static Geocoder geocoder;

	private final Context context;
	private final LocationManager locationManager;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Map<AMapLocationListener, Request> requests = new HashMap<AMapLocationListener, Request>();

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	private LocationManagerProxy(Context context) {
		this.context = appContext(context);
		this.locationManager = (LocationManager) this.context
				.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Not in the SDK: the Geocoder that resolves addresses, one per application, so that a test can give it
	 * addresses (Robolectric's ShadowGeocoder keeps them per Geocoder).
	 */
	public static synchronized Geocoder getGeocoder(Context context) {
		Context app = appContext(context);
		if (geocoder == null || geocoderContext != app) {
			geocoderContext = app;
			geocoder = new Geocoder(app);
		}
		return geocoder;
	}

	/** minTime -1 asks for one fix; otherwise the last known fix and then every update. */
	public void requestLocationData(String provider, long minTime, float minDistance,
			AMapLocationListener listener) {
		if (listener == null) {
			return;
		}
		removeUpdates(listener);
		Request request = new Request(listener, minTime, minDistance);
		requests.put(listener, request);
		mainHandler.post(request);
	}

	public void removeUpdates(AMapLocationListener listener) {
		Request request = requests.remove(listener);
		if (request != null) {
			request.cancel();
		}
	}

	public void destroy() {
		for (Request request : new ArrayList<Request>(requests.values())) {
			request.cancel();
		}
		requests.clear();
	}

	private static Context appContext(Context context) {
		Context app = context.getApplicationContext();
		return app != null ? app : context;
	}

	private Location lastKnownLocation() {
		Location best = null;
		if (locationManager == null) {
			return null;
		}
		for (String provider : PROVIDERS) {
			try {
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			} catch (RuntimeException e) {
				// no such provider, or no permission
			}
		}
		return best;
	}

	private AMapLocation toAMapLocation(Location location) {
		AMapLocation result = new AMapLocation(location);
		try {
			// Addresses come from the platform Geocoder, not the SDK's own service, so a device
			// without a geocoder gets fixes with empty address fields.
			List<Address> list = getGeocoder(context).getFromLocation(location.getLatitude(),
					location.getLongitude(), 1);
			if (list != null && !list.isEmpty()) {
				Address address = list.get(0);
				result.country = text(address.getCountryName());
				result.province = text(address.getAdminArea());
				result.city = text(address.getLocality());
				result.district = text(address.getSubLocality());
				result.street = text(address.getThoroughfare());
				result.road = text(address.getThoroughfare());
				result.address = address.getMaxAddressLineIndex() >= 0
						? text(address.getAddressLine(0)) : "";
			}
		} catch (Exception e) {
			// no geocoder: the fix is reported without an address
		}
		return result;
	}

	private static String text(String s) {
		return s == null ? "" : s;
	}

	private class Request implements Runnable, LocationListener {

		private final AMapLocationListener listener;
		private final long minTime;
		private final float minDistance;
		private boolean cancelled;
		private Location last;

		Request(AMapLocationListener listener, long minTime, float minDistance) {
			this.listener = listener;
			this.minTime = minTime;
			this.minDistance = minDistance;
		}

		@Override
		public void run() {
			if (cancelled) {
				return;
			}
			Location known = lastKnownLocation();
			if (known != null) {
				deliver(known);
			} else {
				AMapLocation error = new AMapLocation("lbs");
				error.exception = new AMapLocException(ERROR_NO_LOCATION, "no location known");
				listener.onLocationChanged(error);
			}
			if (cancelled || minTime < 0 || locationManager == null) {
				return;
			}
			for (String provider : PROVIDERS) {
				try {
					locationManager.requestLocationUpdates(provider, minTime, minDistance, this,
							Looper.getMainLooper());
				} catch (RuntimeException e) {
					// no such provider, or no permission
				}
			}
		}

		void cancel() {
			cancelled = true;
			mainHandler.removeCallbacks(this);
			if (locationManager != null) {
				try {
					locationManager.removeUpdates(this);
				} catch (RuntimeException e) {
					// was never registered
				}
			}
		}

		private void deliver(Location location) {
			if (cancelled || location == null) {
				return;
			}
			// the same fix may come from several providers (passive sees them all)
			if (last != null && last.getTime() == location.getTime()
					&& last.getLatitude() == location.getLatitude()
					&& last.getLongitude() == location.getLongitude()) {
				return;
			}
			last = new Location(location);
			listener.onLocationChanged(toAMapLocation(location));
		}

		@Override
		public void onLocationChanged(Location location) {
			deliver(location);
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}
}
