/*
 * Checks the map screen opened from a topic's place. openMapOfTopic registers an author, posts a
 * topic at 34.81, 113.53 named 郑州大学主校区, opens the 发现 board without logging in and taps the place
 * text under that topic. The first test reads the AMap for the own position, the camera target and
 * the topic's marker. The second drives the normal and satellite segments and the back arrow.
 * Native graphics and the OpenForReading shadow apply to the whole class.
 */
package com.fenvoza.campus_ads.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.widget.RadioButton;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.fenvoza.campus_ads.Accounts;
import com.fenvoza.campus_ads.AppHost;
import com.fenvoza.campus_ads.FriendQuanActivity;
import com.fenvoza.campus_ads.MapGDActivity;
import com.fenvoza.campus_ads.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 9: a topic's place on the map (MapGDActivity), opened from the place under a 发现 topic. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PageSteps.OpenForReading.class)
public class PageMapTest {

	@Before
	public void setUp() {
		FeedScreens.freshProcess();
	}

	@Test
	public void aTopicsPlaceIsMarkedOnTheMapBesideMyPosition() throws Exception {
		MapGDActivity map = openMapOfTopic();
		AMap aMap = ((MapView) map.findViewById(R.id.map)).getMap();
		// The own fix must be 34.7466, 113.6253, the same place FeedScreens.topic posts topics at.
		Location me = aMap.getMyLocation();
		assertEquals(34.7466, me.getLatitude(), 1e-6);
		assertEquals(113.6253, me.getLongitude(), 1e-6);

		// the camera is on the topic after the first fix
		LatLng camera = aMap.getCameraPosition().target;
		// The camera must have moved to the topic's 34.81, 113.53, not stayed on the own position.
		assertEquals(34.81, camera.latitude, 1e-5);
		assertEquals(113.53, camera.longitude, 1e-5);
		Marker place = null;
		// The topic's marker is found by its snippet, the place name given when posting. If no
		// marker matches, place stays null and the next line fails.
		for (Marker m : aMap.getMapScreenMarkers())
			if ("郑州大学主校区".equals(m.getSnippet()))
				place = m;
		assertEquals(34.81, place.getPosition().latitude, 1e-5);
		assertEquals(113.53, place.getPosition().longitude, 1e-5);
		// Both segment labels must be drawn, in this order.
		assertTrue(AppHost.texts(map.getWindow().getDecorView()).contains("普通地图\n卫星地图"));
	}

	@Test
	public void theSegmentsSwitchSatelliteAndNormalAndTheArrowCloses() throws Exception {
		MapGDActivity map = openMapOfTopic();
		AMap aMap = ((MapView) map.findViewById(R.id.map)).getMap();
		// The map opens in normal mode. The second segment switches it to satellite and the first
		// switches it back.
		assertEquals(AMap.MAP_TYPE_NORMAL, aMap.getMapType());
		((RadioButton) map.findViewById(R.id.seg_kind_second)).performClick();
		assertEquals(AMap.MAP_TYPE_SATELLITE, aMap.getMapType());
		((RadioButton) map.findViewById(R.id.seg_kind_first)).performClick();
		assertEquals(AMap.MAP_TYPE_NORMAL, aMap.getMapType());
		map.findViewById(R.id.fragment_map_back).performClick();
		assertTrue(map.isFinishing());
	}

	private static MapGDActivity openMapOfTopic() throws Exception {
		// Only an author is registered and nobody logs in, so the board is read as a visitor.
		String author = Accounts.register("13800000001", "secret1", "小王", "男");
		PageSteps.topic(author, "操场集合", "郑州大学主校区", 34.81, 113.53);
		FriendQuanActivity find = PageSteps.openFind(AppHost.startMain());
		// Tapping the place text under the topic starts MapGDActivity. follow then builds and
		// returns that started activity.
		PageSteps.row(find, R.id.city_hui_listView, "操场集合").findViewById(R.id.list_item_city_hui_location_text).performClick();
		return AppHost.follow(find, MapGDActivity.class).get();
	}
}
