/*
 * Exercises the 同城之娱 list and its topic detail. setUp gives other two topics of kinds 1 and 2, and
 * only the first has a photo. The logged-in test opens the photo and the map from a row, filters
 * by kind, and likes and reports through the server. It then comments in the detail and publishes
 * a topic that shows at the top once back. The logged-out test checks that favourite and report
 * both lead to login.
 */
package com.fenvoza.campus_ads.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvoza.campus_ads.Accounts;
import com.fenvoza.campus_ads.AppHost;
import com.fenvoza.campus_ads.FriendQuanActivity3;
import com.fenvoza.campus_ads.FriendQuanDetailActivity;
import com.fenvoza.campus_ads.MapGDActivity;
import com.fenvoza.campus_ads.MineActivity;
import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.TopicBigImageActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** 同城之娱 (CityYuFragment, type D) and its topic detail (CityYuDetailFragment). */
@RunWith(RobolectricTestRunner.class)
public class FeedCityYuTest {

	String me, other, hike, cat;

	@Before
	public void setUp() throws Exception {
		FeedScreens.freshProcess();
		me = Accounts.register("13800000001", "pw1234", "小明", "男");
		other = Accounts.register("13800000002", "pw1234", "小红", "女");
		// Kind 1 is the kind 交友 filters for and the kind the published topic is sent as.
		hike = FeedScreens.topic(other, "D", "1", "周末爬山");
		assertTrue(Accounts.addPhotos(hike, Accounts.jpeg(40, 30)).equals("4001"));
		cat = FeedScreens.topic(other, "D", "2", "猫会开门");
	}

	private static ListView list(FriendQuanActivity3 feed) {
		return FeedScreens.list(feed, R.id.fragment_city_yu_listView);
	}

	@Test
	public void cityYuFilterLikeReportPhotoMapDetailAndPublish() throws Exception {
		ActivityController<FriendQuanActivity3> screen = FeedScreens.openLoggedIn("同城之娱");
		FriendQuanActivity3 feed = screen.get();
		ListView list = list(feed);
		// Topics start at row 1, newest first, so the cat posted last comes before the hike.
		FeedScreens.assertShows(FeedScreens.row(list, 1), "猫会开门");
		FeedScreens.assertShows(FeedScreens.row(list, 2), "周末爬山");

		View hikeRow = FeedScreens.row(list, 2);
		ViewPager photos = (ViewPager) hikeRow.findViewById(R.id.list_item_yu_viewpager);
		assertEquals(1, photos.getAdapter().getCount());
		((View) photos.getAdapter().instantiateItem(photos, 0)).performClick();
		FeedScreens.assertStarted(TopicBigImageActivity.class, feed);
		FeedScreens.click(hikeRow, R.id.list_item_yu_location_text);
		FeedScreens.assertStarted(MapGDActivity.class, feed);

		FeedScreens.choose(feed, R.id.city_yu_filter, "交友");
		// Two list entries aren't topics, so one topic is left: the hike, kind 1.
		assertEquals(1, list.getAdapter().getCount() - 2);
		View row = FeedScreens.row(list, 1);
		FeedScreens.assertShows(row, "周末爬山");
		FeedScreens.click(row, R.id.list_item_city_yu_zan);
		assertEquals(1, FeedScreens.serverTopic(hike, me).getInt("ysZanCount"));
		// The row is fetched again after the like, and report is picked from the chooser its more
		// button opens.
		FeedScreens.click(FeedScreens.row(list, 1), R.id.list_item_yu_more);
		FeedScreens.tapDialogEntry("举报");
		assertEquals("举报帖子成功！", AppHost.toast());
		assertEquals(1, FeedScreens.serverTopic(hike, me).getInt("ysReportCount"));

		FeedScreens.click(FeedScreens.row(list, 1), R.id.list_item_yu_content);
		// 1003 selects the 同城之娱 detail fragment.
		assertEquals(1003, FeedScreens.started(feed).getIntExtra(FriendQuanDetailActivity.TAG_INDEX_FRAGMENT, -1));
		FriendQuanDetailActivity detail = AppHost.follow(feed, FriendQuanDetailActivity.class).get();
		FeedScreens.assertShows(detail.getWindow().getDecorView(), "周末爬山");
		assertEquals("小红", ((TextView) detail.findViewById(R.id.list_item_yu_nickname)).getText().toString());
		FeedScreens.comment(detail, R.id.city_yu_detail_input, R.id.city_yu_detail_send, "带上我");
		assertEquals("带上我", FeedScreens.lastComment(hike).getString("ysDiscussContent"));

		FeedScreens.publish(feed, R.id.city_yu_new_topic, 1003, "找球友", "交友");
		JSONObject mine = FeedScreens.serverTopics(me, "D").getJSONObject(0);
		assertEquals("找球友", mine.getString("ysTopicContent"));
		assertEquals("1", mine.getString("ysTopicSubType"));
		AppHost.backTo(screen);
		// The new topic, kind 1 like the hike, now heads the list at row 1.
		FeedScreens.assertShows(FeedScreens.row(list, 1), "找球友");
	}

	@Test
	public void loggedOutFavouriteAndReportAskToLogIn() throws Exception {
		AppHost.startMain();
		FriendQuanActivity3 feed = FeedScreens.openFeed(FeedScreens.discover(), "同城之娱").get();
		ListView list = list(feed);
		// Each entry is tried after a fresh tap on the more button, and each must open
		// MineActivity at its login fragment.
		for (String entry : new String[] { "收藏", "举报" }) {
			FeedScreens.click(FeedScreens.row(list, 1), R.id.list_item_yu_more);
			FeedScreens.tapDialogEntry(entry);
			assertEquals(MineActivity.KEY_LOGIN_FRAGMENT, AppHost.follow(feed, MineActivity.class).get().getIntent()
					.getIntExtra(MineActivity.TAG_INDEX_FRAGMENT, -1));
		}
	}
}
