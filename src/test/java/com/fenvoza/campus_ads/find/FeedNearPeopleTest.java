/*
 * Checks the 附近的人 feed. Setup registers a viewer and four located users: three in 郑州市 and one in
 * 北京市. The test expects only the city's people, listed by distance and narrowed by the sex filter,
 * and expects a tap to open that person's page.
 */
package com.fenvoza.campus_ads.find;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.fenvoza.campus_ads.Accounts;
import com.fenvoza.campus_ads.FriendQuanActivity3;
import com.fenvoza.campus_ads.MyPageActivity;
import com.fenvoza.campus_ads.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 附近的人 (NearPeopleFragment): the city's people by distance from the stored positions, the sex filter, a person's page. */
@RunWith(RobolectricTestRunner.class)
public class FeedNearPeopleTest {

	/**
	 * Server ids of the three 郑州市 users; middle is compared with the id the person's page
	 * receives.
	 */
	String near, middle, far;

	/** A registered user whose position reached the server as MainActivity sends it (UpdateLocation.ashx). */
	private static String located(String phone, String nickname, String sex, String city, double lat, double lon) throws Exception {
		String id = Accounts.register(phone, "pw1234", nickname, sex);
		Accounts.post("UpdateLocation.ashx", "userId", id, "location", city + "某路", "city", city,
				"latitude", String.valueOf(lat), "longitude", String.valueOf(lon));
		return id;
	}

	@Before
	public void setUp() throws Exception {
		FeedScreens.freshProcess();
		// The viewer 小明 gets no position, and the expected name lists hold only the other users.
		Accounts.register("13800000001", "pw1234", "小明", "男");
		// All three 郑州市 users share longitude 113.6253, so only their latitudes (34.8466, 34.7476,
		// 34.7666) set the distance order 邻居, 同学, 远方.
		far = located("13800000002", "远方", "女", "郑州市", 34.8466, 113.6253);
		near = located("13800000003", "邻居", "女", "郑州市", 34.7476, 113.6253);
		middle = located("13800000004", "同学", "男", "郑州市", 34.7666, 113.6253);
		// This user is located in another city, so a per-city list must leave them out.
		located("13800000005", "北京人", "男", "北京市", 39.9042, 116.4074);
	}

	private static String names(ListView list) {
		StringBuilder sb = new StringBuilder();
		// Skips position 0 and the last position, which hold no person. The nicknames in between
		// are joined with single spaces.
		for (int i = 1; i < list.getAdapter().getCount() - 1; i++)
			sb.append(((android.widget.TextView) FeedScreens.row(list, i).findViewById(R.id.list_item_nearpeople_nickname)).getText()).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void nearPeopleByDistanceFilteredBySexOpenAPersonsPage() throws Exception {
		FriendQuanActivity3 feed = FeedScreens.openLoggedIn("附近的人").get();
		ListView list = FeedScreens.list(feed, R.id.nearpeople_listView1);
		assertEquals("邻居 同学 远方", names(list));

		FeedScreens.choose(feed, R.id.nearpeople_fitlter, "只看女生");
		assertEquals("邻居 远方", names(list));
		FeedScreens.choose(feed, R.id.nearpeople_fitlter, "只看男生");
		assertEquals("同学", names(list));

		// After the 只看男生 filter, position 1 is 同学, so the page must carry middle's id.
		FeedScreens.tapItem(list, 1);
		Intent page = FeedScreens.started(feed);
		assertEquals(MyPageActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(middle, ((OneTopicInfo) page.getSerializableExtra("tag_topic")).ysUserID);
	}
}
