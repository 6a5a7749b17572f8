/*
 * Exercises the topic screen (MessageTopicDetailActivity) reached from a 新评论 notice. Before each
 * test three users are registered; each test makes topics and comments through the server's calls,
 * then comments or openFromComments starts the app, logs in as 小明, opens hub row 1 and taps a
 * notice. What the screen does is checked both in its views and in the server's list calls
 * (MessageZanList, MessagePingList, TopicListFavorite, TopicOne). Other tests take the topic
 * deleted or the server stopped after the list is loaded, the screen recreated by the system, and
 * comment paging by pulls.
 */
package com.fenvoza.campus_ads.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvoza.campus_ads.Accounts;
import com.fenvoza.campus_ads.AppHost;
import com.fenvoza.campus_ads.MainActivity;
import com.fenvoza.campus_ads.MapGDActivity;
import com.fenvoza.campus_ads.MessageActivity;
import com.fenvoza.campus_ads.MessageTopicDetailActivity;
import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.TopicBigImageActivity;
import com.fenvoza.campus_ads.find.OneTopicInfo;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import campusserver.CampusServer;

/** A topic opened from a message (MessageTopicDetailActivity → TopicDetail). */
@RunWith(RobolectricTestRunner.class)
public class MessageTopicTest {

	/**
	 * Ids of 小明, 小红 and 小刚, registered anew before every test.
	 */
	private String me, other, third;

	@Before
	public void setUp() throws Exception {
		// AppHost.prepare runs first, so the users are registered on the server it prepares.
		AppHost.prepare();
		me = MessageSteps.register("13800000001", "小明");
		other = MessageSteps.register("13800000002", "小红");
		third = MessageSteps.register("13800000003", "小刚");
	}

	/** 小红's topic, opened from 小刚's reply to me: like it (recorded for me), comment with an emoticon, reply, favourite, report. */
	@Test
	public void topicFromAReplyLikeCommentReplyFavouriteAndReport() throws Exception {
		String hers = MessageSteps.topic(other, "新开的面馆");
		// 小明's own comment is no notice for him; 小刚's reply to him is, so the list holds one row,
		// row 0.
		MessageSteps.comment(me, hers, other, "0", "好吃吗");
		MessageSteps.comment(third, hers, other, me, "很好吃");
		MessageTopicDetailActivity detail = openFromComments(0);
		String shown = AppHost.texts(detail.getWindow().getDecorView());
		assertTrue(shown, shown.contains("新开的面馆") && shown.contains("回复小明:很好吃") && shown.contains("好吃吗"));

		// Liking sets the count to 1, TopicOne reports ysIsZan for 小明, and 小红's newest like notice
		// comes from him.
		detail.findViewById(R.id.list_item_city_hui_detail_zan).performClick();
		AppHost.settle();
		assertEquals("1", ((TextView) detail.findViewById(R.id.list_item_city_hui_detail_zan_text)).getText().toString());
		assertTrue(new JSONObject(Accounts.post("TopicOne.ashx", "userId", me, "topicID", hers)).getBoolean("ysIsZan"));
		assertEquals(me, MessageSteps.first("MessageZanList.ashx", other).getString("ysZanUserID"));

		EditText input = (EditText) detail.findViewById(R.id.topic_detail_input);
		input.setText("太好了");
		// Opening the emoticon panel needs the main looper run 100 ms before its first page's grid
		// is there.
		detail.findViewById(R.id.topic_detail_emotion1).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		GridView grid = (GridView) ((ViewGroup) detail.findViewById(R.id.topic_detail_emotion_viewpager)).getChildAt(0).findViewById(R.id.emotion_gridview);
		// The grid's item at position 1 appends its code "/smi001" to the text already typed.
		grid.getAdapter().getView(1, null, grid).findViewById(R.id.list_item_image_emotion_image).performClick();
		assertEquals("太好了/smi001", input.getText().toString());
		// The comment is sent with the emoticon code as text; it reaches 小红 as her newest comment
		// notice, from 小明.
		detail.findViewById(R.id.topic_detail_send).performClick();
		AppHost.settle();
		assertEquals("评论成功!", AppHost.toast());
		JSONObject comment = MessageSteps.first("MessagePingList.ashx", other);
		assertEquals("太好了/smi001", comment.getString("ysDiscussContent"));
		assertEquals(me, comment.getString("ysPingUserID"));

		ListView list = MessageSteps.list(detail, R.id.topic_detail_listview);
		// 小刚's reply is at adapter position 3 when that row starts with 小刚, otherwise at 2.
		int reply = 2 + (AppHost.texts(list.getAdapter().getView(3, null, list)).startsWith("小刚") ? 1 : 0);
		// Tapping a comment sets the input's hint to 回复 and its author; what is sent then reaches
		// 小刚 as an at-reply (ysIsAt).
		list.performItemClick(list.getAdapter().getView(reply, null, list), reply, reply);
		assertEquals("回复小刚", input.getHint().toString());
		input.setText("谢谢");
		detail.findViewById(R.id.topic_detail_send).performClick();
		AppHost.settle();
		JSONObject answer = MessageSteps.first("MessagePingList.ashx", third);
		assertEquals("谢谢", answer.getString("ysDiscussContent"));
		assertTrue(answer.getBoolean("ysIsAt"));

		// On another's topic the more menu offers 0 收藏 and 1 举报; the favourite shows at the top of
		// 小明's favourites.
		more(detail, 0);
		assertEquals("收藏帖子成功！", AppHost.toast());
		assertEquals(hers, MessageSteps.first("TopicListFavorite.ashx", me).getString("ysTopicID"));
		more(detail, 1);
		assertEquals("举报帖子成功！", AppHost.toast());
	}

	/** My topic with a photo, opened from 小红's comment: the photo, the map, the commenter's page, and deleting it. */
	@Test
	public void ownTopicPhotoMapCommenterPageAndDelete() throws Exception {
		String topic = MessageSteps.topic(me, "周末去爬山");
		// One 60 by 40 JPEG is added after the topic, so the topic shows one photo.
		Accounts.addPhotos(topic, Accounts.jpeg(60, 40));
		MessageSteps.comment(other, topic, me, "0", "我也去");
		MessageTopicDetailActivity detail = openFromComments(0);
		ListView list = MessageSteps.list(detail, R.id.topic_detail_listview);

		GridView photos = (GridView) detail.findViewById(R.id.list_item_city_hui_detail_gridview);
		// Tapping the photo starts TopicBigImageActivity with the topic, whose ysImageCount is 1.
		photos.getAdapter().getView(0, null, photos).findViewById(R.id.list_item_image_image).performClick();
		Intent big = MessageSteps.started(detail, TopicBigImageActivity.class);
		assertEquals(1, ((OneTopicInfo) big.getSerializableExtra(TopicBigImageActivity.TAG_TOPIC)).ysImageCount);

		// The place text starts MapGDActivity with the latitude and title MessageSteps.topic
		// sends: 34.7466 and 文化路.
		detail.findViewById(R.id.list_item_city_hui_detail_location_text).performClick();
		Intent map = MessageSteps.started(detail, MapGDActivity.class);
		assertEquals(34.7466, map.getDoubleExtra(MapGDActivity.TAG_Latitude, 0), 1e-4);
		assertEquals("文化路", map.getStringExtra(MapGDActivity.TAG_Title));

		list.getAdapter().getView(2, null, list).findViewById(R.id.list_item_ping_head).performClick();
		assertEquals(other, MessageSteps.pageOpened(detail));

		// On 小明's own topic the more button asks to confirm a deletion; afterwards TopicOne gives
		// an empty body.
		detail.findViewById(R.id.topic_detail_more).performClick();
		AppHost.confirm();
		assertEquals("删除帖子成功", AppHost.toast());
		assertEquals("", Accounts.post("TopicOne.ashx", "userId", me, "topicID", topic));
	}

	/** A topic deleted after the list was loaded: "该帖子已经不存在", the screen closes and the row leaves the list. */
	@Test
	public void deletedTopicSaysGoneAndLeavesTheList() throws Exception {
		String hers = MessageSteps.topic(other, "新开的面馆");
		MessageSteps.comment(me, hers, other, "0", "好吃吗");
		MessageSteps.comment(third, hers, other, me, "很好吃");
		String topic = MessageSteps.topic(me, "周末去爬山");
		// 小明's 新评论 list holds two rows: 小刚's reply on 小红's topic and 小红's comment on his.
		MessageSteps.comment(other, topic, me, "0", "我也去");
		ActivityController<MessageActivity> screen = comments();
		ListView list = MessageSteps.list(screen.get(), R.id.fragment_new_pinglun_listView);
		assertEquals(2, MessageSteps.rows(list));
		// 小红 deletes her topic through the server only after the list is loaded, so the list still
		// shows the reply to it.
		assertEquals("2101", Accounts.post("TopicDelete.ashx", "userId", other, "topicID", hers, "topicType", "A"));
		// The row of 小刚's reply is found by its text, whichever of the two it is.
		int row = AppHost.texts(MessageSteps.row(list, 0)).startsWith("小刚") ? 0 : 1;
		MessageSteps.tap(list, row);
		MessageTopicDetailActivity detail = AppHost.follow(screen.get(), MessageTopicDetailActivity.class).get();
		assertEquals("该帖子已经不存在", AppHost.toast());
		assertTrue(detail.isFinishing());
		// The row leaves the list only when the list screen resumes after the topic screen closes.
		screen.pause().resume();
		assertEquals(1, MessageSteps.rows(list));
		assertTrue(AppHost.texts(MessageSteps.row(list, 0)).contains("我也去"));
	}

	/** The topic cannot be fetched (the server is out of reach): "当前网络不可用" and the screen closes, but no deletion is recorded. */
	@Test
	public void unreachableTopicIsNotTakenForDeleted() throws Exception {
		String topic = MessageSteps.topic(me, "周末去爬山");
		MessageSteps.comment(other, topic, me, "0", "我也去");
		ActivityController<MessageActivity> screen = comments();
		// The server stops after the list is loaded, so only the topic's fetch fails.
		CampusServer.stop();
		MessageSteps.tap(MessageSteps.list(screen.get(), R.id.fragment_new_pinglun_listView), 0);
		MessageTopicDetailActivity detail = AppHost.follow(screen.get(), MessageTopicDetailActivity.class).get();
		assertEquals("当前网络不可用", AppHost.toast());
		assertTrue(detail.isFinishing());
		// strDeleteTopicID stays empty, so no row is taken off the list for a failed fetch.
		assertEquals("", NewPingLunFragment.strDeleteTopicID);
	}

	/** The system recreates the open topic (a rotation, or a restore after the process was gone): the topic shows again, once. */
	@Test
	public void recreatedTopicShowsAgainOnce() throws Exception {
		String topic = MessageSteps.topic(me, "周末去爬山");
		MessageSteps.comment(other, topic, me, "0", "我也去");
		MessageActivity screen = comments().get();
		MessageSteps.tap(MessageSteps.list(screen, R.id.fragment_new_pinglun_listView), 0);
		ActivityController<MessageTopicDetailActivity> detail = AppHost.follow(screen, MessageTopicDetailActivity.class);
		// The controller destroys and rebuilds the topic screen from its saved state.
		detail.recreate();
		AppHost.settle();
		String shown = AppHost.texts(detail.get().getWindow().getDecorView());
		assertTrue(shown, shown.contains("周末去爬山") && shown.contains("我也去"));
		// An empty back stack shows the topic was not added a second time on recreation.
		assertEquals(0, detail.get().getFragmentManager().getBackStackEntryCount());
	}

	/**
	 * Comments come ten at a time, each later page from the time of the last one shown on (so it repeats that one);
	 * the eleventh comes with a pull up, and a page of just the last one shown says "已加载全部评论".
	 */
	@Test
	public void topicCommentsLoadMoreByPulling() throws Exception {
		String topic = MessageSteps.topic(me, "周末去爬山");
		List<String> crowd = MessageSteps.crowd(11);
		// Three seconds are used: the earliest comment, then 评论9 alone, then the nine others
		// together.
		MessageSteps.comment(crowd.get(10), topic, me, "0", "最早的评论");
		Thread.sleep(1100);
		MessageSteps.comment(crowd.get(9), topic, me, "0", "评论9");
		Thread.sleep(1100);
		for (int i = 0; i < 9; i++) {
			MessageSteps.comment(crowd.get(i), topic, me, "0", "评论" + i);
		}
		// The first page is the nine plus 评论9; the next, from 评论9's time on, repeats it and brings
		// the earliest.
		MessageTopicDetailActivity detail = openFromComments(0);
		ListView list = MessageSteps.list(detail, R.id.topic_detail_listview);
		assertEquals(10, MessageSteps.rows(list));
		AppHost.pull((PullToRefreshListView) detail.findViewById(R.id.topic_detail_listview), true);
		assertEquals(11, MessageSteps.rows(list));
		assertTrue(AppHost.texts(list.getAdapter().getView(12, null, list)).contains("最早的评论"));
		// A third pull gets a page of only 评论9, the last one shown, which means no more: toast and
		// still eleven rows.
		AppHost.pull((PullToRefreshListView) detail.findViewById(R.id.topic_detail_listview), true);
		assertEquals("已加载全部评论", AppHost.toast());
		assertEquals(11, MessageSteps.rows(list));
	}

	/** From the start, logged in as 小明: 消息 → 新评论. */
	private ActivityController<MessageActivity> comments() {
		// A fresh MainActivity, logged in as 小明, with the hub's row 1 opened and its controller
		// returned.
		MainActivity main = AppHost.startMain();
		Accounts.login(main, "13800000001", MessageSteps.PWD);
		return MessageSteps.open(MessageSteps.hub(main), 1);
	}

	/** From the start, logged in as 小明: 消息 → 新评论 → the row's topic. */
	private MessageTopicDetailActivity openFromComments(int row) {
		MessageActivity screen = comments().get();
		// The tap starts MessageTopicDetailActivity; follow builds it from that intent and settle
		// lets its loading finish.
		MessageSteps.tap(MessageSteps.list(screen, R.id.fragment_new_pinglun_listView), row);
		MessageTopicDetailActivity detail = AppHost.follow(screen, MessageTopicDetailActivity.class).get();
		AppHost.settle();
		return detail;
	}

	/** The "more" menu of another's topic: 0 收藏, 1 举报. */
	private static void more(MessageTopicDetailActivity detail, int item) {
		// The more button opens a dialog whose list is taken from the latest AlertDialog; settle
		// lets the server call and its toast finish.
		detail.findViewById(R.id.topic_detail_more).performClick();
		ListView menu = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listview_favorite_report_listview);
		menu.performItemClick(menu.getAdapter().getView(item, null, menu), item, item);
		AppHost.settle();
	}
}
