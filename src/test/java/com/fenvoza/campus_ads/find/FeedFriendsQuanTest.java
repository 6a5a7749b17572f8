package com.fenvoza.campus_ads.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.fenvoza.campus_ads.Accounts;
import com.fenvoza.campus_ads.AppHost;
import com.fenvoza.campus_ads.FriendQuanActivity3;
import com.fenvoza.campus_ads.FriendQuanDetailActivity;
import com.fenvoza.campus_ads.MainActivity;
import com.fenvoza.campus_ads.MineActivity;
import com.fenvoza.campus_ads.NewTopicActivity;
import com.fenvoza.campus_ads.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** 朋友圈 (FriendsQuanFragment, type A) opened from the 发现 menu, and its topic detail (FriendsQuanDetailFragment). */
@RunWith(RobolectricTestRunner.class)
public class FeedFriendsQuanTest {

	String me, other, othersTopic;

	@Before
	public void setUp() throws Exception {
		FeedScreens.freshProcess();
		me = Accounts.register("13800000001", "pw1234", "小明", "男");
		other = Accounts.register("13800000002", "pw1234", "小红", "女");
		Accounts.post("FocusAdd.ashx", "userIdFans", other, "userId", me, "focusType", "1");
		othersTopic = FeedScreens.topic(other, "A", "0", "春天来了");
	}

	private ActivityController<FriendQuanActivity3> openFriendsCircle() {
		MainActivity main = AppHost.startMain();
		Accounts.login(main, "13800000001", "pw1234");
		return FeedScreens.openFeed(FeedScreens.discover(), "朋友圈");
	}

	private static ListView list(FriendQuanActivity3 feed) {
		return ((PullToRefreshListView) feed.findViewById(R.id.friends_quan_listView1)).getRefreshableView();
	}

	@Test
	public void friendsCircleHeaderFeedLikePublishAndComment() throws Exception {
		ActivityController<FriendQuanActivity3> screen = openFriendsCircle();
		FriendQuanActivity3 feed = screen.get();
		ListView list = list(feed);
		String header = AppHost.texts(FeedScreens.row(list, 1));
		assertTrue(header, header.matches("(?s)小明\n关注\n0\n粉丝\n1\n.*"));
		View row = FeedScreens.row(list, 2);
		FeedScreens.assertShows(row, "小红\n春天来了");

		FeedScreens.click(row, R.id.list_item_friends_quan_zan);
		JSONObject liked = FeedScreens.serverTopic(othersTopic, me);
		assertEquals(1, liked.getInt("ysZanCount"));
		assertTrue(liked.getBoolean("ysIsZan"));

		FeedScreens.click(FeedScreens.row(list, 1), R.id.friends_quan_upside_fansValue);
		Intent fans = FeedScreens.started(feed);
		assertEquals(MineActivity.KEY_MINE_FANS_FRAGMENT, fans.getIntExtra(MineActivity.TAG_INDEX_FRAGMENT, -1));
		assertEquals(me, fans.getStringExtra(MyPageFragment.User_ID));

		feed.findViewById(R.id.friend_quan_new_topic).performClick();
		NewTopicActivity publish = AppHost.follow(feed, NewTopicActivity.class).get();
		((EditText) publish.findViewById(R.id.new_topic_text)).setText("今天天气好");
		publish.findViewById(R.id.new_topic_publish).performClick();
		assertTrue(AppHost.waitFor(publish::isFinishing));
		FeedScreens.backTo(screen);
		assertEquals("今天天气好", FeedScreens.serverTopics(me, "A").getJSONObject(0).getString("ysTopicContent"));
		FeedScreens.assertShows(FeedScreens.row(list, 2), "小明\n今天天气好");

		FeedScreens.click(FeedScreens.row(list, 3), R.id.list_item_friends_quan_topicContent);
		Intent open = FeedScreens.started(feed);
		assertEquals(1000, open.getIntExtra(FriendQuanDetailActivity.TAG_INDEX_FRAGMENT, -1));
		FriendQuanDetailActivity detail = AppHost.follow(feed, FriendQuanDetailActivity.class).get();
		FeedScreens.assertShows(detail.getWindow().getDecorView(), "春天来了");
		((EditText) detail.findViewById(R.id.friend_quan_detail_input)).setText("真好看");
		detail.findViewById(R.id.friend_quan_detail_send).performClick();
		AppHost.settle();
		assertEquals("评论成功!", FeedScreens.toast());
		JSONArray comments = new JSONArray(Accounts.post("PingLunList.ashx", "topicID", othersTopic, "userId", other));
		assertEquals("真好看", comments.getJSONObject(0).getString("ysDiscussContent"));
		assertEquals(me, comments.getJSONObject(0).getString("ysPingUserID"));
	}
}
