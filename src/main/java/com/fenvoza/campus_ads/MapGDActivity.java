/*
 * Shows one place on an AMap 2D map. The place's coordinates, title and type come from Intent
 * extras keyed by the public TAG_ constants; the camera centers there at zoom 17.5 and a fixed
 * marker is added whose icon depends on the type. A segmented control switches between normal and
 * satellite maps. The activity is its own LocationSource: enabling the my-location layer makes the
 * map call activate, which starts updates that onPause stops, onResume restarts and deactivate
 * releases.
 */
package com.fenvoza.campus_ads;

import android.app.Activity;
import android.app.FragmentManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.fenvoza.campus_ads.others.SegmentedGroup;

public class MapGDActivity extends Activity implements
		RadioGroup.OnCheckedChangeListener, LocationSource,
		AMapLocationListener {
	/**
	 * Keys a caller uses for the Intent extras read in onCreate, which set the point, the marker
	 * text and the marker icon.
	 */
	public static String TAG_Longitude = "MapGDActivity.Tag_Longitude";
	public static String TAG_Latitude = "MapGDActivity.Tag_Latitude";
	public static String TAG_Title = "MapGDActivity.Tag_Title";
	public static String TAG_Type = "MapGDActivity.Tag_Type";

	private AMap aMap;
	private MapView mapView;
	/**
	 * Starts at the passed coordinates and is replaced with the current camera target on each
	 * location fix.
	 */
	LatLng curCenterLatLng;

	/**
	 * Set by the map through activate and cleared in deactivate; fixes reach the map's location
	 * dot only while it is non-null.
	 */
	private OnLocationChangedListener mListener;
	/**
	 * Created in activate, so it is null before the location layer starts and again after
	 * deactivate.
	 */
	private LocationManagerProxy aMapManager;
	private UiSettings mUiSettings;
	private MarkerOptions markerOption;

	private FragmentManager fragmentManager;
	/**
	 * Lets onResume request updates again only after onPause has removed them, not on the first
	 * resume.
	 */
	private boolean locationPaused = false;

	double latitude = 0.0;
	double longitude = 0.0;
	String strTitle = "";
	int nType = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature must be requested before setContentView is called.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_map_gd);

		mapView = (MapView) findViewById(R.id.map);
		// The MapView must get onCreate with the saved state before getMap is used; each later
		// lifecycle callback forwards to it the same way.
		mapView.onCreate(savedInstanceState);

		aMap = mapView.getMap();

		fragmentManager = getFragmentManager();

		// Missing extras give latitude and longitude 0.0 and type 0, which keeps the default icon;
		// a missing title leaves strTitle null.
		latitude = getIntent().getDoubleExtra(TAG_Latitude, 0.0);
		longitude = getIntent().getDoubleExtra(TAG_Longitude, 0.0);
		strTitle = getIntent().getStringExtra(TAG_Title);
		nType = getIntent().getIntExtra(TAG_Type, 0);

		curCenterLatLng = new LatLng(latitude, longitude);

		// initMap needs the coordinates read above, and markLocation needs the aMap that initMap
		// prepares.
		initMap();

		handlerBack();
		handlerKind();
		markLocation();
	}

	private void handlerBack() {
		ImageView imgBack = (ImageView) findViewById(R.id.fragment_map_back);
		imgBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				MapGDActivity.this.overridePendingTransition(
						R.anim.push_right_in, R.anim.push_right_out);
			}
		});

	}

	private void handlerKind() {
		SegmentedGroup segmentedGroup = (SegmentedGroup) findViewById(R.id.segmentedGroup);
		segmentedGroup.setTintColor(0xff1b7ce8);
		segmentedGroup.setOnCheckedChangeListener(this);
	}

	private void markLocation() {
		markerOption = new MarkerOptions();
		markerOption.position(new LatLng(latitude, longitude));

		// The title stays empty and the passed title is shown as the snippet.
		markerOption.title("");
		markerOption.snippet(strTitle);

		markerOption.draggable(false);
		// Example: nType 2 selects location_yu, while 0 or any value other than 1 and 2 keeps
		// location_mei.
		int bmpId = R.drawable.location_mei;
		if (nType == 1) {
			bmpId = R.drawable.location_hui;
		} else if (nType == 2) {
			bmpId = R.drawable.location_yu;
		}
		markerOption.icon(BitmapDescriptorFactory.fromResource(bmpId));
		aMap.addMarker(markerOption);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.seg_kind_first:
			aMap.setMapType(AMap.MAP_TYPE_NORMAL);
			break;
		case R.id.seg_kind_second:
			aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
			break;
		default:
			break;
		}
	}

	private void initMap() {
		if (aMap != null) {
			aMap = mapView.getMap();
		}
		mUiSettings = aMap.getUiSettings();
		aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude,
				longitude), 17.5f));
		mUiSettings.setScaleControlsEnabled(true);
		mUiSettings.setZoomControlsEnabled(true);
		mUiSettings.setCompassEnabled(true);

		// Registering this source and enabling the layer makes the map call activate, which starts
		// location updates.
		aMap.setLocationSource(this);// 设置定位监听
		mUiSettings.setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
		aMap.setMyLocationType(MyLocationStyle.LOCATION_TYPE_SHOW);
		aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false

		// Centers on curCenterLatLng again after the location layer is enabled, so the passed
		// point stays in view.
		aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(curCenterLatLng, 17.5f));

		mUiSettings.setScrollGesturesEnabled(true);
		mUiSettings.setZoomGesturesEnabled(true);

	}

	private void initLocation() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
		if (locationPaused && aMapManager != null) {
			// Requests updates on the same 2000 ms and 10 m terms as activate.
			aMapManager.requestLocationData("lbs", 2000, 10, this);
		}
		locationPaused = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		if (aMapManager != null) {
			aMapManager.removeUpdates(this);
		}
		locationPaused = true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		deactivate();
		mapView.onDestroy();
	}

	/**
	 * The plain Android callbacks do nothing; fixes are handled by the AMapLocation overload.
	 */
	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		// Saves the camera target before passing the fix on and moves back to it afterwards, so
		// the location dot updates while the view stays on the marked place.
		if (mListener != null) {
			curCenterLatLng = aMap.getCameraPosition().target;
			mListener.onLocationChanged(aLocation);

			aMap.moveCamera(CameraUpdateFactory.changeLatLng(curCenterLatLng));
		}

		// Coordinates are read and logged only when the fix reports error code 0.
		if (aLocation != null
				&& aLocation.getAMapException().getErrorCode() == 0) {
			Double geoLat = aLocation.getLatitude();
			Double geoLng = aLocation.getLongitude();

			String strLocation = "国家：" + aLocation.getCountry() + "\n" + "省份："
					+ aLocation.getProvince() + "\n" + "城市："
					+ aLocation.getCity() + "\n" + "区(县)："
					+ aLocation.getDistrict() + "\n" + "街道："
					+ aLocation.getStreet() + "\n" + "地址："
					+ aLocation.getAddress() + "\n" + "路："
					+ aLocation.getRoad();

			Log.d("Location", "纬度：" + geoLat + "经度：" + geoLng);
		}
	}

	@Override
	public void activate(OnLocationChangedListener listener) {
		mListener = listener;
		// Only the first activate creates the proxy and requests updates; later calls just replace
		// the listener.
		if (aMapManager == null) {
			aMapManager = LocationManagerProxy.getInstance(this);
			aMapManager.requestLocationData("lbs", 2000, 10, this);
		}
	}

	@Override
	public void deactivate() {
		mListener = null;
		if (aMapManager != null) {
			aMapManager.removeUpdates(this);
			aMapManager.destroy();
		}
		// Nulling the proxy makes a later activate build a new one.
		aMapManager = null;
	}

}
