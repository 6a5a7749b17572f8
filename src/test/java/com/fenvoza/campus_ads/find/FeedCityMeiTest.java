package com.fenvoza.campus_ads.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.GridView;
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
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** 同城之美 (CityMeiFragment, type B, a grid) and its topic detail (CityMeiDetailFragment). */
@RunWith(RobolectricTestRunner.class)
public class FeedCityMeiTest {

	String me, other, food, dress;

	@Before
	public void setUp() throws Exception {
		FeedScreens.freshProcess();
		me = Accounts.register("13800000001", "pw1234", "小明", "男");
		other = Accounts.register("13800000002", "pw1234", "小红", "女");
		food = FeedScreens.topic(other, "B", "1", "烩面真香");
		FeedScreens.photo(food);
		dress = FeedScreens.topic(other, "B", "2", "新裙子");
	}

	private static GridView grid(FriendQuanActivity3 feed) {
		return ((PullToRefreshGridView) feed.findViewById(R.id.city_mei_gridview)).getRefreshableView();
	}

	private static String cells(GridView grid) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			sb.append(AppHost.texts(grid.getAdapter().getView(i, null, grid))).append("--\n");
		return sb.toString();
	}

	@Test
	public void cityMeiFilterLikeDetailCommentPhotoAndFavourite() throws Exception {
		MainActivity main = AppHost.startMain();
		Accounts.login(main, "13800000001", "pw1234");
		FriendQuanActivity3 feed = FeedScreens.openFeed(FeedScreens.discover(), "同城之美").get();
		GridView grid = grid(feed);
		assertEquals(2, grid.getAdapter().getCount());

		feed.findViewById(R.id.city_mei_filter).performClick();
		FeedScreens.tapDialogEntry("美食");
		assertEquals(1, grid.getAdapter().getCount());
		FeedScreens.assertShows(grid.getAdapter().getView(0, null, grid), "小红");

		View cell = grid.getAdapter().getView(0, null, grid);
		FeedScreens.click(cell, R.id.list_item_city_mei_zan);
		assertEquals(1, FeedScreens.serverTopic(food, me).getInt("ysZanCount"));

		FeedScreens.click(grid.getAdapter().getView(0, null, grid), R.id.list_item_city_mei_image);
		assertEquals(1001, FeedScreens.started(feed).getIntExtra(FriendQuanDetailActivity.TAG_INDEX_FRAGMENT, -1));
		FriendQuanDetailActivity detail = AppHost.follow(feed, FriendQuanDetailActivity.class).get();
		FeedScreens.assertShows(detail.getWindow().getDecorView(), "烩面真香");
		ListView comments0 = ((PullToRefreshListView) detail.findViewById(R.id.city_mei_detail_listview)).getRefreshableView();
		View topicView = FeedScreens.row(comments0, 1);
		ViewGroup photos = (ViewGroup) topicView.findViewById(R.id.city_mei_detail_topic_image);
		assertEquals(1, photos.getChildCount());
		assertNotNull(((ImageView) photos.getChildAt(0).findViewById(R.id.city_mei_detail_item_image)).getDrawable());
		FeedScreens.click(topicView, R.id.city_mei_detail_zan);
		assertEquals(0, FeedScreens.serverTopic(food, me).getInt("ysZanCount"));
		FeedScreens.click(topicView, R.id.city_mei_location_text);
		Intent map = FeedScreens.started(detail);
		assertEquals(MapGDActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("河南省郑州市金水区文化路", map.getStringExtra(MapGDActivity.TAG_Title));

		((EditText) detail.findViewById(R.id.city_mei_detail_input)).setText("想吃");
		detail.findViewById(R.id.city_mei_detail_send).performClick();
		AppHost.settle();
		JSONArray comments = new JSONArray(Accounts.post("PingLunList.ashx", "topicID", food, "userId", other));
		assertEquals("想吃", comments.getJSONObject(0).getString("ysDiscussContent"));

		detail.findViewById(R.id.city_mei_detail_more).performClick();
		FeedScreens.tapDialogEntry("收藏");
		assertEquals("收藏帖子成功！", FeedScreens.toast());
		JSONArray favourites = new JSONArray(Accounts.post("TopicListFavorite.ashx", "userId", me, "topicType", "0"));
		assertEquals(food, favourites.getJSONObject(0).getString("ysTopicID"));
	}

	@Test
	public void cityMeiPublishesWithTheChosenKind() throws Exception {
		MainActivity main = AppHost.startMain();
		Accounts.login(main, "13800000001", "pw1234");
		ActivityController<FriendQuanActivity3> screen = FeedScreens.openFeed(FeedScreens.discover(), "同城之美");
		FriendQuanActivity3 feed = screen.get();
		feed.findViewById(R.id.city_mei_new_topic).performClick();
		assertEquals(1001, FeedScreens.started(feed).getIntExtra(NewTopicActivity.TAG_INDEX_FRAGMENT, -1));
		NewTopicActivity publish = AppHost.follow(feed, NewTopicActivity.class).get();
		publish.findViewById(R.id.new_topic_topic_type).performClick();
		FeedScreens.tapDialogEntry("美装");
		((EditText) publish.findViewById(R.id.new_topic_text)).setText("我的新鞋");
		publish.findViewById(R.id.new_topic_publish).performClick();
		assertTrue(AppHost.waitFor(publish::isFinishing));
		JSONObject mine = FeedScreens.serverTopics(me, "B").getJSONObject(0);
		assertEquals("我的新鞋", mine.getString("ysTopicContent"));
		assertEquals("2", mine.getString("ysTopicSubType"));
		FeedScreens.backTo(screen);
		assertEquals(3, grid(feed).getAdapter().getCount());
	}

	@Test
	public void loggedOutLikeAndCommentAskToLogInAndTheFilterGoesBackToAll() throws Exception {
		AppHost.startMain();
		FriendQuanActivity3 feed = FeedScreens.openFeed(FeedScreens.discover(), "同城之美").get();
		GridView grid = grid(feed);
		FeedScreens.click(grid.getAdapter().getView(0, null, grid), R.id.list_item_city_mei_zan);
		assertEquals(MineActivity.KEY_LOGIN_FRAGMENT, FeedScreens.started(feed).getIntExtra(MineActivity.TAG_INDEX_FRAGMENT, -1));
		assertEquals(0, FeedScreens.serverTopic(dress, other).getInt("ysZanCount"));
		FeedScreens.click(grid.getAdapter().getView(0, null, grid), R.id.list_item_city_mei_ping);
		assertEquals(MineActivity.class.getName(), AppHost.follow(feed, MineActivity.class).get().getComponentName().getClassName());

		feed.findViewById(R.id.city_mei_filter).performClick();
		FeedScreens.tapDialogEntry("美装");
		assertEquals(1, grid.getAdapter().getCount());
		feed.findViewById(R.id.city_mei_filter).performClick();
		FeedScreens.tapDialogEntry("所有");
		assertEquals(2, grid.getAdapter().getCount());
	}

	@Test
	public void detailOffersDeleteOnlyOnMyOwnTopic() throws Exception {
		String mine = FeedScreens.topic(me, "B", "3", "我的美玩");
		MainActivity main = AppHost.startMain();
		Accounts.login(main, "13800000001", "pw1234");
		ActivityController<FriendQuanActivity3> screen = FeedScreens.openFeed(FeedScreens.discover(), "同城之美");
		FriendQuanActivity3 feed = screen.get();
		GridView grid = grid(feed);
		assertEquals(3, grid.getAdapter().getCount());

		FeedScreens.click(grid.getAdapter().getView(1, null, grid), R.id.list_item_city_mei_ping);
		FriendQuanDetailActivity othersDetail = AppHost.follow(feed, FriendQuanDetailActivity.class).get();
		othersDetail.findViewById(R.id.city_mei_detail_more).performClick();
		FeedScreens.tapDialogEntry("举报");
		assertEquals("举报帖子成功！", FeedScreens.toast());
		assertEquals(1, FeedScreens.serverTopic(dress, me).getInt("ysReportCount"));

		FeedScreens.click(grid.getAdapter().getView(0, null, grid), R.id.list_item_city_mei_ping);
		FriendQuanDetailActivity myDetail = AppHost.follow(feed, FriendQuanDetailActivity.class).get();
		FeedScreens.assertShows(myDetail.getWindow().getDecorView(), "我的美玩");
		myDetail.findViewById(R.id.city_mei_detail_more).performClick();
		assertEquals("确定要删除该条帖子？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		FeedScreens.confirm();
		assertEquals("删除帖子成功", FeedScreens.toast());
		assertTrue(myDetail.isFinishing());
		assertNull(FeedScreens.serverTopic(mine, me));
		FeedScreens.backTo(screen);
		assertEquals(2, grid.getAdapter().getCount());
	}
}
