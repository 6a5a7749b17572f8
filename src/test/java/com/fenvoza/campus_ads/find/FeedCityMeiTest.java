/*
 * Exercises the 同城之美 grid and its topic detail, logged in and logged out. setUp gives other two
 * topics of kinds 1 and 2, and one of them has a photo. The tests filter by kind, like, comment,
 * favourite and report, and each action is checked through the server's view of the topic. They
 * also publish with a chosen kind and delete one's own topic from its detail, which shrinks the
 * grid again once the board is back in front.
 */
package com.fenvoza.campus_ads.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.GridView;

import com.fenvoza.campus_ads.Accounts;
import com.fenvoza.campus_ads.AppHost;
import com.fenvoza.campus_ads.FriendQuanActivity3;
import com.fenvoza.campus_ads.FriendQuanDetailActivity;
import com.fenvoza.campus_ads.MapGDActivity;
import com.fenvoza.campus_ads.MineActivity;
import com.fenvoza.campus_ads.R;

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
		// The photo upload must answer 4001 before setUp goes on, so a failed upload stops the
		// test class here.
		assertTrue(Accounts.addPhotos(food, Accounts.jpeg(40, 30)).equals("4001"));
		dress = FeedScreens.topic(other, "B", "2", "新裙子");
	}

	private static GridView grid(FriendQuanActivity3 feed) {
		return FeedScreens.list(feed, R.id.city_mei_gridview);
	}

	@Test
	public void cityMeiFilterLikeDetailCommentPhotoAndFavourite() throws Exception {
		FriendQuanActivity3 feed = FeedScreens.openLoggedIn("同城之美").get();
		GridView grid = grid(feed);
		assertEquals(2, grid.getAdapter().getCount());

		// Food was posted with kind 1, the kind 美食 picks, so one cell is left.
		FeedScreens.choose(feed, R.id.city_mei_filter, "美食");
		assertEquals(1, grid.getAdapter().getCount());
		FeedScreens.assertShows(FeedScreens.row(grid, 0), "小红");

		View cell = FeedScreens.row(grid, 0);
		FeedScreens.click(cell, R.id.list_item_city_mei_zan);
		assertEquals(1, FeedScreens.serverTopic(food, me).getInt("ysZanCount"));

		FeedScreens.click(FeedScreens.row(grid, 0), R.id.list_item_city_mei_image);
		assertEquals(1001, FeedScreens.started(feed).getIntExtra(FriendQuanDetailActivity.TAG_INDEX_FRAGMENT, -1));
		FriendQuanDetailActivity detail = AppHost.follow(feed, FriendQuanDetailActivity.class).get();
		FeedScreens.assertShows(detail.getWindow().getDecorView(), "烩面真香");
		// Row 1 of the detail list is the topic itself, holding its photos, like button and
		// location.
		View topicView = FeedScreens.row(FeedScreens.list(detail, R.id.city_mei_detail_listview), 1);
		ViewGroup photos = (ViewGroup) topicView.findViewById(R.id.city_mei_detail_topic_image);
		// The single photo uploaded in setUp becomes one child with a loaded drawable.
		assertEquals(1, photos.getChildCount());
		assertNotNull(((ImageView) photos.getChildAt(0).findViewById(R.id.city_mei_detail_item_image)).getDrawable());
		FeedScreens.click(topicView, R.id.city_mei_detail_zan);
		// The like set from the grid cell is undone by the detail's like button, so the count
		// falls back to 0.
		assertEquals(0, FeedScreens.serverTopic(food, me).getInt("ysZanCount"));
		FeedScreens.click(topicView, R.id.city_mei_location_text);
		FeedScreens.assertStarted(MapGDActivity.class, detail);
		// The map screen is titled with the topic's location text.
		assertEquals("河南省郑州市金水区文化路", FeedScreens.started(detail).getStringExtra(MapGDActivity.TAG_Title));

		FeedScreens.comment(detail, R.id.city_mei_detail_input, R.id.city_mei_detail_send, "想吃");
		assertEquals("想吃", FeedScreens.lastComment(food).getString("ysDiscussContent"));

		FeedScreens.choose(detail, R.id.city_mei_detail_more, "收藏");
		assertEquals("收藏帖子成功！", AppHost.toast());
		JSONArray favourites = new JSONArray(Accounts.post("TopicListFavorite.ashx", "userId", me, "topicType", "0"));
		// The favourites list for the viewer, all types, starts with the food topic.
		assertEquals(food, favourites.getJSONObject(0).getString("ysTopicID"));
	}

	@Test
	public void loggedOutLikeAndCommentAskToLogInAndTheFilterGoesBackToAll() throws Exception {
		AppHost.startMain();
		FriendQuanActivity3 feed = FeedScreens.openFeed(FeedScreens.discover(), "同城之美").get();
		GridView grid = grid(feed);
		// Newest first, so row 0 is the dress topic. Its like count staying 0 at the next check
		// shows that the logged-out tap only asked for login.
		FeedScreens.click(FeedScreens.row(grid, 0), R.id.list_item_city_mei_zan);
		assertEquals(MineActivity.KEY_LOGIN_FRAGMENT, FeedScreens.started(feed).getIntExtra(MineActivity.TAG_INDEX_FRAGMENT, -1));
		assertEquals(0, FeedScreens.serverTopic(dress, other).getInt("ysZanCount"));
		FeedScreens.click(FeedScreens.row(grid, 0), R.id.list_item_city_mei_ping);
		// The comment button also leads to MineActivity when logged out.
		assertEquals(MineActivity.class.getName(), AppHost.follow(feed, MineActivity.class).get().getComponentName().getClassName());

		FeedScreens.choose(feed, R.id.city_mei_filter, "美装");
		assertEquals(1, grid.getAdapter().getCount());
		// Choosing 所有 after a kind brings both cells back.
		FeedScreens.choose(feed, R.id.city_mei_filter, "所有");
		assertEquals(2, grid.getAdapter().getCount());
	}

	@Test
	public void publishedWithTheChosenKindAndOnlyMyOwnDetailOffersDelete() throws Exception {
		ActivityController<FriendQuanActivity3> screen = FeedScreens.openLoggedIn("同城之美");
		FriendQuanActivity3 feed = screen.get();
		FeedScreens.publish(feed, R.id.city_mei_new_topic, 1001, "我的美玩", "美玩");
		JSONObject mine = FeedScreens.serverTopics(me, "B").getJSONObject(0);
		assertEquals("我的美玩", mine.getString("ysTopicContent"));
		// 美玩 is sent as kind 3, next to 美食 (1) and 美装 (2) from setUp.
		assertEquals("3", mine.getString("ysTopicSubType"));
		AppHost.backTo(screen);
		GridView grid = grid(feed);
		// Three cells, newest first: the new topic, then dress, then food.
		assertEquals(3, grid.getAdapter().getCount());

		// Row 1 is the dress topic, someone else's, whose more button offers the favourite/report
		// chooser.
		FeedScreens.click(FeedScreens.row(grid, 1), R.id.list_item_city_mei_ping);
		FriendQuanDetailActivity othersDetail = AppHost.follow(feed, FriendQuanDetailActivity.class).get();
		FeedScreens.choose(othersDetail, R.id.city_mei_detail_more, "举报");
		assertEquals("举报帖子成功！", AppHost.toast());
		assertEquals(1, FeedScreens.serverTopic(dress, me).getInt("ysReportCount"));

		FeedScreens.click(FeedScreens.row(grid, 0), R.id.list_item_city_mei_ping);
		FriendQuanDetailActivity myDetail = AppHost.follow(feed, FriendQuanDetailActivity.class).get();
		FeedScreens.assertShows(myDetail.getWindow().getDecorView(), "我的美玩");
		// On one's own topic the more button asks to confirm a delete instead.
		myDetail.findViewById(R.id.city_mei_detail_more).performClick();
		assertEquals("确定要删除该条帖子？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		AppHost.confirm();
		assertEquals("删除帖子成功", AppHost.toast());
		assertTrue(myDetail.isFinishing());
		// A deleted topic is no longer returned by the server.
		assertNull(FeedScreens.serverTopic(mine.getString("ysTopicID"), me));
		AppHost.backTo(screen);
		// Once back, the board holds only the two seeded topics.
		assertEquals(2, grid.getAdapter().getCount());
	}
}
