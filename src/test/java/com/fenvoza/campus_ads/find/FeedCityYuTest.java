package com.fenvoza.campus_ads.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.fenvoza.campus_ads.Accounts;
import com.fenvoza.campus_ads.AppHost;
import com.fenvoza.campus_ads.FriendQuanActivity3;
import com.fenvoza.campus_ads.FriendQuanDetailActivity;
import com.fenvoza.campus_ads.MainActivity;
import com.fenvoza.campus_ads.MapGDActivity;
import com.fenvoza.campus_ads.MineActivity;
import com.fenvoza.campus_ads.NewTopicActivity;
import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.TopicBigImageActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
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
		hike = FeedScreens.topic(other, "D", "1", "周末爬山");
		FeedScreens.photo(hike);
		cat = FeedScreens.topic(other, "D", "2", "猫会开门");
	}

	private static ListView list(FriendQuanActivity3 feed) {
		return ((PullToRefreshListView) feed.findViewById(R.id.fragment_city_yu_listView)).getRefreshableView();
	}

	private ActivityController<FriendQuanActivity3> openCityYu() {
		MainActivity main = AppHost.startMain();
		Accounts.login(main, "13800000001", "pw1234");
		return FeedScreens.openFeed(FeedScreens.discover(), "同城之娱");
	}

	@Test
	public void cityYuFilterLikeReportPhotoMapDetailAndPublish() throws Exception {
		ActivityController<FriendQuanActivity3> screen = openCityYu();
		FriendQuanActivity3 feed = screen.get();
		ListView list = list(feed);
		FeedScreens.assertShows(FeedScreens.row(list, 1), "猫会开门");
		FeedScreens.assertShows(FeedScreens.row(list, 2), "周末爬山");

		View hikeRow = FeedScreens.row(list, 2);
		ViewPager photos = (ViewPager) hikeRow.findViewById(R.id.list_item_yu_viewpager);
		assertEquals(1, photos.getAdapter().getCount());
		((View) photos.getAdapter().instantiateItem(photos, 0)).performClick();
		assertEquals(TopicBigImageActivity.class.getName(), FeedScreens.started(feed).getComponent().getClassName());
		FeedScreens.click(hikeRow, R.id.list_item_yu_location_text);
		assertEquals(MapGDActivity.class.getName(), FeedScreens.started(feed).getComponent().getClassName());

		feed.findViewById(R.id.city_yu_filter).performClick();
		FeedScreens.tapDialogEntry("交友");
		assertEquals(1, list.getAdapter().getCount() - 2);
		View row = FeedScreens.row(list, 1);
		FeedScreens.assertShows(row, "周末爬山");
		FeedScreens.click(row, R.id.list_item_city_yu_zan);
		assertEquals(1, FeedScreens.serverTopic(hike, me).getInt("ysZanCount"));
		FeedScreens.click(FeedScreens.row(list, 1), R.id.list_item_yu_more);
		FeedScreens.tapDialogEntry("举报");
		assertEquals("举报帖子成功！", FeedScreens.toast());
		assertEquals(1, FeedScreens.serverTopic(hike, me).getInt("ysReportCount"));

		FeedScreens.click(FeedScreens.row(list, 1), R.id.list_item_yu_content);
		assertEquals(1003, FeedScreens.started(feed).getIntExtra(FriendQuanDetailActivity.TAG_INDEX_FRAGMENT, -1));
		FriendQuanDetailActivity detail = AppHost.follow(feed, FriendQuanDetailActivity.class).get();
		FeedScreens.assertShows(detail.getWindow().getDecorView(), "周末爬山");
		((EditText) detail.findViewById(R.id.city_yu_detail_input)).setText("带上我");
		detail.findViewById(R.id.city_yu_detail_send).performClick();
		AppHost.settle();
		JSONArray comments = new JSONArray(Accounts.post("PingLunList.ashx", "topicID", hike, "userId", other));
		assertEquals("带上我", comments.getJSONObject(0).getString("ysDiscussContent"));

		feed.findViewById(R.id.city_yu_new_topic).performClick();
		NewTopicActivity publish = AppHost.follow(feed, NewTopicActivity.class).get();
		publish.findViewById(R.id.new_topic_topic_type).performClick();
		FeedScreens.tapDialogEntry("交友");
		((EditText) publish.findViewById(R.id.new_topic_text)).setText("找球友");
		publish.findViewById(R.id.new_topic_publish).performClick();
		assertTrue(AppHost.waitFor(publish::isFinishing));
		JSONObject mine = FeedScreens.serverTopics(me, "D").getJSONObject(0);
		assertEquals("找球友", mine.getString("ysTopicContent"));
		assertEquals("1", mine.getString("ysTopicSubType"));
		FeedScreens.backTo(screen);
		FeedScreens.assertShows(FeedScreens.row(list, 1), "找球友");
	}

	@Test
	public void loggedOutFavouriteAndReportAskToLogIn() throws Exception {
		AppHost.startMain();
		FriendQuanActivity3 feed = FeedScreens.openFeed(FeedScreens.discover(), "同城之娱").get();
		ListView list = list(feed);
		for (String entry : new String[] { "收藏", "举报" }) {
			FeedScreens.click(FeedScreens.row(list, 1), R.id.list_item_yu_more);
			FeedScreens.tapDialogEntry(entry);
			assertEquals(MineActivity.KEY_LOGIN_FRAGMENT, AppHost.follow(feed, MineActivity.class).get().getIntent()
					.getIntExtra(MineActivity.TAG_INDEX_FRAGMENT, -1));
		}
	}

	@Test
	public void onlyMyOwnTopicOffersDelete() throws Exception {
		String mine = FeedScreens.topic(me, "D", "3", "我的趣事");
		ListView list = list(openCityYu().get());
		View myRow = FeedScreens.row(list, 1), othersRow = FeedScreens.row(list, 2);
		assertEquals(View.VISIBLE, myRow.findViewById(R.id.list_item_yu_delete).getVisibility());
		assertEquals(View.INVISIBLE, myRow.findViewById(R.id.list_item_yu_more).getVisibility());
		assertEquals(View.INVISIBLE, othersRow.findViewById(R.id.list_item_yu_delete).getVisibility());
		FeedScreens.click(myRow, R.id.list_item_yu_delete);
		FeedScreens.confirm();
		assertEquals("删除帖子成功", FeedScreens.toast());
		assertNull(FeedScreens.serverTopic(mine, me));
		FeedScreens.assertShows(FeedScreens.row(list, 1), "猫会开门");
		assertEquals(2, list.getAdapter().getCount() - 2);
	}
}
