/*
 * Drives the 发现 board through its screens the way a user would, while the server replacement holds
 * the data. Topics, accounts, reads and comments are put on the server by direct calls. The board
 * is then opened logged in as 13900000001, and its rows and the detail screen are read or tapped.
 * The tests cover paging topics and comments with pull gestures, publishing with an emoticon and a
 * camera photo, likes, comments and replies, favourite and report, and deleting one's own topics.
 * Each result is checked on screen and, where it matters, by asking the server again. Sleeps of
 * 1100 ms put later posts in a later second than earlier ones.
 */
package com.fenvoza.campus_ads.find;

import static com.fenvoza.campus_ads.find.BoardUser.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvoza.campus_ads.Accounts;
import com.fenvoza.campus_ads.AppHost;
import com.fenvoza.campus_ads.FriendQuanActivity;
import com.fenvoza.campus_ads.FriendQuanDetailActivity;
import com.fenvoza.campus_ads.NewTopicActivity;
import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.photo.zoom.ViewPagerFixed;
import com.fenvoza.campus_ads.ysclasses.YSFunctions;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The 发现 board's jobs, each from the app's start: MainActivity → 发现 tab → FriendQuanActivity → CityHuiFragment. */
@RunWith(RobolectricTestRunner.class)
public class BoardJobsTest {

	@Before
	public void setUp() {
		// Each test starts from a fresh process state, so no earlier test's topics, users or
		// cached screens carry over.
		FeedScreens.freshProcess();
	}

	@Test
	public void boardShowsTheBannerAndPagesBackToTheEnd() throws Exception {
		// The oldest topic. The ten later ones fill the first page, so this one arrives only with
		// the load-more pull.
		postAs("13900000002", "小红", "C1", "41001", "最早的帖子");
		// Puts the m topics in a later second than the first topic.
		Thread.sleep(1100);
		String[] middle = { "m1", "m2", "m3", "m4", "m5" };
		for (String t : middle)
			post("10000000001", "C2", "0", t);
		Thread.sleep(1100);
		// Five newer topics in a third second. Together with m1 to m5 they make the ten rows of
		// the first page.
		for (int i = 1; i <= 5; i++)
			post("10000000001", "C3", "41002", "n" + i);
		FriendQuanActivity find = openBoard("13900000001").get();
		assertEquals("郑州高校新鲜事，尽在同城会。", ((TextView) find.findViewById(R.id.textView2)).getText().toString());
		PullToRefreshListView list = list(find, R.id.city_hui_listView);
		// Newest first: n5 to n1 from the last second, then m5 to m1; the oldest topic is not on
		// this page.
		assertEquals(Arrays.asList("n5", "n4", "n3", "n2", "n1", "m5", "m4", "m3", "m2", "m1"), contents(list));
		View row = rows(list).get(0);
		assertEquals("小红", text(row, R.id.list_item_city_hui_nickname));
		// The top row is n5, posted moments ago, so its time reads 刚刚.
		assertEquals("刚刚", text(row, R.id.list_item_city_hui_time));

		// A drag up from the last row loads the next page, which holds only the oldest topic, so
		// the list reaches 11 rows.
		AppHost.pull(list, true);
		assertEquals(11, contents(list).size());
		assertEquals("最早的帖子", contents(list).get(10));
		// A second load-more finds nothing left: the toast says so and the count stays at 11.
		AppHost.pull(list, true);
		assertEquals("已加载全部帖子", AppHost.toast());
		assertEquals(11, contents(list).size());

		post("10000000001", "C4", "0", "新帖");
		// A drag down from the first row reloads the first page with the topic just posted.
		AppHost.pull(list, false);
		// a fresh first page: the new topic on top, down to the end of the second that fills the page
		List<String> fresh = contents(list);
		assertEquals("新帖", fresh.get(0));
		// Traced: 新帖, n5 to n1 and m5 to m2 would already make ten rows, but m1 shares their
		// second, so the page ends at m1.
		assertEquals("m1", fresh.get(fresh.size() - 1));
	}

	@Test
	public void publishedTopicWithEmoticonAndPhotoJoinsTheBoard() throws Exception {
		ActivityController<FriendQuanActivity> board = openBoard("13900000001");
		// The new-topic button leads to NewTopicActivity, which the next line starts from the
		// board's recorded intent.
		board.get().findViewById(R.id.city_hui_new_topic).performClick();
		NewTopicActivity publish = follow(board.get(), NewTopicActivity.class);
		EditText text = (EditText) publish.findViewById(R.id.new_topic_text);
		text.setText("单车出租");
		// Opens the emoticon panel; the grid of the first emoticon page is found in the pager's
		// first child.
		publish.findViewById(R.id.new_topic_emotion1).performClick();
		ViewPagerFixed pager = (ViewPagerFixed) publish.findViewById(R.id.new_topic_emotion_viewpager);
		GridView page = (GridView) pager.getChildAt(0).findViewById(R.id.emotion_gridview);
		// Cell 1 of the first page appends the code /smi001. The text keeps that code, and the
		// code is drawn as a single ImageSpan.
		page.getAdapter().getView(1, null, page).findViewById(R.id.list_item_image_emotion_image).performClick();
		assertEquals("单车出租/smi001", text.getText().toString());
		assertEquals(1, ((Spanned) text.getText()).getSpans(0, text.length(), ImageSpan.class).length);

		publish.findViewById(R.id.new_topic_topic_type).performClick();
		// Topic type item 1 and school item 2; the server later stores these choices as C2 and
		// 41002.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		publish.findViewById(R.id.new_topic_school_kind).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("河南工业大学", ((TextView) publish.findViewById(R.id.new_topic_school_kind)).getText().toString());
		// The location text is the address line of the geocoder address set in AppHost.prepare.
		assertEquals("河南省郑州市金水区文化路", ((TextView) publish.findViewById(R.id.new_topic_location_text)).getText().toString());

		GridView photos = (GridView) publish.findViewById(R.id.new_topic_scrollgridview);
		// Clicking cell 0 of the photo grid opens a chooser, and item 0 starts a camera request
		// for a result.
		photos.performItemClick(photos.getAdapter().getView(0, null, photos), 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(publish).getNextStartedActivityForResult().intent;
		// answerWithPicture writes a 300 by 200 JPEG to the file named in the camera intent's
		// output extra, then returns RESULT_OK with null data.
		AppHost.answerWithPicture(publish, camera, Accounts.jpeg(300, 200), null);
		// Two cells after one photo, while the board row later shows only one image, so one of
		// these cells is not a photo.
		assertEquals(2, photos.getAdapter().getCount());

		publish.findViewById(R.id.new_topic_publish).performClick();
		// waitFor runs the main looper until the publish screen is finishing, for at most ten
		// seconds.
		assertTrue(AppHost.waitFor(publish::isFinishing));
		assertEquals("发表新帖成功！", AppHost.toast());
		// The board is paused and resumed as on return, and the new topic is then expected as its
		// first row.
		AppHost.backTo(board);

		PullToRefreshListView list = list(board.get(), R.id.city_hui_listView);
		View row = rows(list).get(0);
		assertEquals("单车出租/smi001", text(row, R.id.list_item_city_hui_content));
		// The delete button shows because the board's own user posted this topic.
		assertEquals(View.VISIBLE, row.findViewById(R.id.list_item_city_hui_delete).getVisibility());
		GridView grid = (GridView) row.findViewById(R.id.list_item_city_hui_gridview);
		assertEquals(1, grid.getAdapter().getCount());
		ImageView photo = (ImageView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.list_item_image_image);
		// The photo is loaded in the background, so the test polls until the image view holds a
		// bitmap.
		assertTrue(AppHost.waitFor(() -> photo.getDrawable() instanceof BitmapDrawable));
		// Reads back what reached the server, so the choices and the photo are checked there as
		// well as on screen.
		JSONObject stored = serverList("").getJSONObject(0);
		assertEquals("C2", stored.getString("ysTopicType"));
		assertEquals("41002", stored.getString("ysTopicSubType"));
		assertEquals("河南省郑州市金水区文化路", stored.getString("ysTopicPlace"));
		// The stored width is the 300 of the JPEG written for the camera.
		assertEquals(300, stored.getInt("imgWidth"));
	}

	@Test
	public void topicOpensWithItsPhotosReadsAndPagedComments() throws Exception {
		// The first element of postAs's result is used as the new topic's id.
		String topic = postAs("13900000002", "小红", "C1", "41001", "二手自行车/smi002").get(0);
		// Two photos of slightly different widths, 120 and 121, so the detail grid has two images
		// to show.
		Accounts.addPhotos(topic, Accounts.jpeg(120, 90), Accounts.jpeg(121, 90));
		// comments by eleven users (a user's comments within one second are one row for the client), in three seconds
		String[] users = new String[11];
		// Eleven accounts; the phone for i = 0 is 13900000110 and for i = 10 it is 13900000120.
		for (int i = 0; i < 11; i++)
			users[i] = Accounts.register("139000001" + (10 + i), "secret1", "同学" + i, "男");
		// A single read of the topic by users[0], which is the read count of 1 checked on the row
		// and in the detail.
		Accounts.post("TopicOne.ashx", "userId", users[0], "topicID", topic, "topicUserID", "10000000001", "topicType", "C1");
		for (int i = 0; i <= 10; i++) {
			// Sleeping before i = 1 and i = 6 splits the comments into three seconds: c0 alone,
			// then c1 to c5, then c6 to c10.
			if (i == 1 || i == 6)
				Thread.sleep(1100);
			// 10000000001, 小红's id, is passed as the topic owner; "0" leaves the comment aimed at
			// no one.
			comment(users[i], topic, "10000000001", "0", "c" + i);
		}

		ActivityController<FriendQuanActivity> board = openBoard("13900000001");
		View row = rows(list(board.get(), R.id.city_hui_listView)).get(0);
		assertEquals("1", text(row, R.id.list_item_city_hui_read_num));
		// Tapping the row's content opens the topic's detail screen.
		row.findViewById(R.id.list_item_city_hui_content).performClick();
		FriendQuanDetailActivity detail = follow(board.get(), FriendQuanDetailActivity.class);
		assertTrue(detail.getFragmentManager().findFragmentById(R.id.fragment_container_friendquan_detail) instanceof CityHuiDetailFragment);
		String shown = AppHost.texts(detail.getWindow().getDecorView());
		// These texts are searched among all the visible texts of the screen, so their order and
		// place do not matter.
		for (String s : new String[] { "小红", "二手自行车/smi002", "刚刚", "5.7km", "郑州大学" })
			assertTrue(s + " in " + shown, shown.contains(s));
		TextView content = (TextView) detail.findViewById(R.id.list_item_city_hui_detail_content);
		// The /smi002 code in the content is drawn as one ImageSpan.
		assertEquals(1, ((Spanned) content.getText()).getSpans(0, content.length(), ImageSpan.class).length);
		assertEquals("1", ((TextView) detail.findViewById(R.id.list_item_city_hui_detail_read_num)).getText().toString());
		GridView grid = (GridView) detail.findViewById(R.id.list_item_city_hui_detail_gridview);
		assertEquals(2, grid.getAdapter().getCount());
		ImageView photo = (ImageView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.list_item_image_image);
		// Position 1, the 121-wide photo, must also finish loading into a bitmap.
		assertTrue(AppHost.waitFor(() -> photo.getDrawable() instanceof BitmapDrawable));

		PullToRefreshListView comments = list(detail, R.id.city_hui_detail_listview);
		// The first page holds ten comments, newest first. c0, alone in the earliest second, is
		// left for the next page.
		assertEquals(Arrays.asList("c10", "c9", "c8", "c7", "c6", "c5", "c4", "c3", "c2", "c1"), commentTexts(comments));
		AppHost.pull(comments, true);
		assertEquals("c0", commentTexts(comments).get(10));
		// A second load-more finds nothing left: the toast says so and the count stays at 11.
		AppHost.pull(comments, true);
		assertEquals("已加载全部评论", AppHost.toast());
		assertEquals(11, commentTexts(comments).size());
	}

	@Test
	public void likeFromTheListAndUnlikeFromTheDetailReachTheServer() throws Exception {
		postAs("13900000002", "小红", "C1", "41001", "求购台灯");
		ActivityController<FriendQuanActivity> board = openBoard("13900000001");
		// The viewer's user id, read from shared preferences after login, is used to ask the
		// server for that user's view of the topic.
		String me = YSFunctions.getSharedPreferences(board.get(), "ysUserID");
		PullToRefreshListView list = list(board.get(), R.id.city_hui_listView);
		View row = rows(list).get(0);
		row.findViewById(R.id.list_item_city_hui_zan).performClick();
		// settle runs the looper for a short while so the server's answer lands before the row is
		// checked.
		AppHost.settle();
		// Liked means the mei_zan_ok icon and the count 1 in red.
		assertLike(row, R.id.list_item_city_hui_zan_icon, R.id.list_item_city_hui_zan_text, true, "1");
		// The server agrees for this viewer: one like, and its liked flag is set.
		assertEquals(1, serverList(me).getJSONObject(0).getInt("ysZanCount"));
		assertTrue(serverList(me).getJSONObject(0).getBoolean("ysIsZan"));

		row.findViewById(R.id.list_item_city_hui_content).performClick();
		FriendQuanDetailActivity detail = follow(board.get(), FriendQuanDetailActivity.class);
		View top = detail.getWindow().getDecorView();
		// The detail opens already showing the like made from the list.
		assertLike(top, R.id.list_item_city_hui_detail_zan_icon, R.id.list_item_city_hui_detail_zan_text, true, "1");
		// Tapping again in the detail removes the like, back to the mei_zan_no icon and 0 in
		// black.
		detail.findViewById(R.id.list_item_city_hui_detail_zan).performClick();
		AppHost.settle();
		assertLike(top, R.id.list_item_city_hui_detail_zan_icon, R.id.list_item_city_hui_detail_zan_text, false, "0");
		assertEquals(0, serverList(me).getJSONObject(0).getInt("ysZanCount"));
		assertFalse(serverList(me).getJSONObject(0).getBoolean("ysIsZan"));

		detail.findViewById(R.id.city_hui_detail_back).performClick();
		assertTrue(detail.isFinishing());
		AppHost.backTo(board);
		// The row, freshly read after return, shows the unlike made in the detail.
		assertLike(rows(list).get(0), R.id.list_item_city_hui_zan_icon, R.id.list_item_city_hui_zan_text, false, "0");
	}

	@Test
	public void commentWithAnEmoticonAndReplyToACommenterShowOnTop() throws Exception {
		String topic = postAs("13900000002", "小红", "C1", "41001", "出闲置显示器").get(0);
		// 小刚 comments first so that there is a commenter to reply to later.
		String gang = Accounts.register("13900000003", "secret1", "小刚", "男");
		comment(gang, topic, "10000000001", "0", "还在吗");
		ActivityController<FriendQuanActivity> board = openBoard("13900000001");
		PullToRefreshListView list = list(board.get(), R.id.city_hui_listView);
		// The row's comment button opens the detail too, the same as tapping its content.
		rows(list).get(0).findViewById(R.id.list_item_city_hui_ping).performClick();
		FriendQuanDetailActivity detail = follow(board.get(), FriendQuanDetailActivity.class);
		PullToRefreshListView comments = list(detail, R.id.city_hui_detail_listview);
		assertEquals(Arrays.asList("还在吗"), commentTexts(comments));

		// the keyboard comes up (the layout shrinks) and with it the emoticon bar
		View layout = detail.findViewById(R.id.input_method_layout);
		// Only the bottom moves, 300 px up; left, top and right keep their places.
		layout.layout(layout.getLeft(), layout.getTop(), layout.getRight(), layout.getBottom() - 300);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.city_hui_detail_emotion).getVisibility());
		EditText input = (EditText) detail.findViewById(R.id.city_hui_detail_input);
		input.setText("好车");
		// Opens the emoticon pages below the input, the same kind of grid as on the publish
		// screen.
		detail.findViewById(R.id.city_hui_detail_emotion1).performClick();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.city_hui_detail_emotion_bottom).getVisibility());
		ViewPagerFixed pager = (ViewPagerFixed) detail.findViewById(R.id.city_hui_detail_emotion_viewpager);
		GridView page = (GridView) pager.getChildAt(0).findViewById(R.id.emotion_gridview);
		page.getAdapter().getView(1, null, page).findViewById(R.id.list_item_image_emotion_image).performClick();
		assertEquals("好车/smi001", input.getText().toString());
		// Sending puts the comment on top and raises the count from 1 to 2.
		detail.findViewById(R.id.city_hui_detail_send).performClick();
		AppHost.settle();
		assertEquals("评论成功!", AppHost.toast());
		assertEquals(Arrays.asList("好车/smi001", "还在吗"), commentTexts(comments));
		TextView count = (TextView) detail.findViewById(R.id.list_item_city_hui_detail_ping_text);
		assertEquals("2", count.getText().toString());

		ListView lv = comments.getRefreshableView();
		// Just after the header sit the new comment and then 小刚's comment, so the header count
		// plus 1 is 小刚's row.
		int gangRow = lv.getHeaderViewsCount() + 1;
		// Tapping 小刚's comment turns the next send into a reply to him, shown as the input hint.
		lv.performItemClick(lv.getAdapter().getView(gangRow, null, lv), gangRow, gangRow);
		assertEquals("回复小刚", input.getHint().toString());
		input.setText("多少钱");
		detail.findViewById(R.id.city_hui_detail_send).performClick();
		AppHost.settle();
		// The reply row shows 回复小刚: before its text and lands on top, and the count becomes 3.
		assertEquals(Arrays.asList("回复小刚:多少钱", "好车/smi001", "还在吗"), commentTexts(comments));
		assertEquals("3", count.getText().toString());

		// Asks the server directly with an empty beginTime and gets the comments newest first.
		JSONArray stored = new JSONArray(Accounts.post("PingLunList.ashx", "topicType", "C1", "topicUserID", "10000000001",
				"topicID", topic, "beginTime", ""));
		assertEquals(3, stored.length());
		// The reply stores 小刚's id as ysAtUserID, while the plain comment below stores "0".
		assertEquals(gang, stored.getJSONObject(0).getString("ysAtUserID"));
		assertEquals("好车/smi001", stored.getJSONObject(1).getString("ysDiscussContent"));
		assertEquals("0", stored.getJSONObject(1).getString("ysAtUserID"));

		detail.findViewById(R.id.city_hui_detail_back).performClick();
		AppHost.backTo(board);
		// After return, the board row's comment count matches the detail's 3.
		assertEquals("3", text(rows(list).get(0), R.id.list_item_city_hui_ping_text));
	}

	@Test
	public void favouriteAndReportAreDoneOnceFromTheListAndTheDetail() throws Exception {
		String topic = postAs("13900000002", "小红", "C1", "41001", "招家教").get(0);
		ActivityController<FriendQuanActivity> board = openBoard("13900000001");
		String me = YSFunctions.getSharedPreferences(board.get(), "ysUserID");
		View row = rows(list(board.get(), R.id.city_hui_listView)).get(0);
		// INVISIBLE rather than GONE for another user's topic, and its more button is used
		// instead.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.list_item_city_hui_delete).getVisibility());
		View more = row.findViewById(R.id.list_item_city_hui_more);
		more.performClick();
		// Item 0 of the more menu favourites the topic, as the toast shows; item 1 reports it.
		choose(0, false);
		assertEquals("收藏帖子成功！", AppHost.toast());
		more.performClick();
		choose(1, false);
		assertEquals("举报帖子成功！", AppHost.toast());
		more.performClick();
		// A second favourite is refused with its own toast, and nothing new is stored.
		choose(0, false);
		assertEquals("您已经收藏过了此贴！", AppHost.toast());

		row.findViewById(R.id.list_item_city_hui_content).performClick();
		FriendQuanDetailActivity detail = follow(board.get(), FriendQuanDetailActivity.class);
		detail.findViewById(R.id.city_hui_detail_more).performClick();
		// The detail's more menu has the same items and knows about the earlier report and
		// favourite.
		choose(1, false);
		assertEquals("您已经举报过了此贴！", AppHost.toast());
		detail.findViewById(R.id.city_hui_detail_more).performClick();
		choose(0, false);
		assertEquals("您已经收藏过了此贴！", AppHost.toast());

		// topicType "0" with an empty beginTime lists this viewer's favourites; the first entry is
		// this topic.
		JSONArray favourites = new JSONArray(Accounts.post("TopicListFavorite.ashx", "userId", me, "topicType", "0", "beginTime", ""));
		assertEquals(topic, favourites.getJSONObject(0).getString("ysTopicID"));
		// One report succeeded from the list and the detail's attempt was refused, so the server
		// counts one.
		assertEquals(1, serverList(me).getJSONObject(0).getInt("ysReportCount"));
	}

	@Test
	public void ownTopicsAreDeletedFromTheListAndFromTheDetail() throws Exception {
		postAs("13900000002", "小红", "C1", "41001", "别人的帖");
		ActivityController<FriendQuanActivity> board = openBoard("13900000001");
		String me = YSFunctions.getSharedPreferences(board.get(), "ysUserID");
		// Two own topics posted after the board opened, so the pull down below is needed to show
		// them.
		post(me, "C2", "0", "我的一号帖");
		post(me, "C2", "0", "我的二号帖");
		PullToRefreshListView list = list(board.get(), R.id.city_hui_listView);
		AppHost.pull(list, false);
		assertEquals(Arrays.asList("我的二号帖", "我的一号帖", "别人的帖"), contents(list));

		View row = rows(list).get(0);
		// On an own topic the more button is hidden, and the delete button takes its place.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.list_item_city_hui_more).getVisibility());
		row.findViewById(R.id.list_item_city_hui_delete).performClick();
		assertEquals("确定要删除该条帖子？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// 确定 on the dialog deletes the topic; the row is gone from the list at once.
		AppHost.confirm();
		assertEquals("删除帖子成功", AppHost.toast());
		assertEquals(Arrays.asList("我的一号帖", "别人的帖"), contents(list));

		rows(list).get(0).findViewById(R.id.list_item_city_hui_content).performClick();
		FriendQuanDetailActivity detail = follow(board.get(), FriendQuanDetailActivity.class);
		// On an own topic the detail's more button leads straight to the delete dialog, which
		// confirm answers.
		detail.findViewById(R.id.city_hui_detail_more).performClick();
		AppHost.confirm();
		assertEquals("删除帖子成功", AppHost.toast());
		// Deleting from the detail also closes it.
		assertTrue(detail.isFinishing());
		AppHost.backTo(board);
		assertEquals(Arrays.asList("别人的帖"), contents(list));
		// The server keeps only the other user's topic.
		JSONArray left = serverList(me);
		assertEquals(1, left.length());
		assertEquals("别人的帖", left.getJSONObject(0).getString("ysTopicContent"));
	}

	/**
	 * Checks a like control: which icon resource it shows, the count text, and a red or black text
	 * color.
	 */
	static void assertLike(View view, int icon, int count, boolean liked, String n) {
		ImageView img = (ImageView) view.findViewById(icon);
		// getCreatedFromResId gives the drawable resource the icon was made from, which tells
		// liked from not liked.
		assertEquals(liked ? R.drawable.mei_zan_ok : R.drawable.mei_zan_no, shadowOf(img.getDrawable()).getCreatedFromResId());
		TextView label = (TextView) view.findViewById(count);
		assertEquals(n, label.getText().toString());
		assertEquals(liked ? Color.RED : Color.BLACK, label.getCurrentTextColor());
	}

	/** The comment rows' texts (the topic itself is the list's header). */
	static List<String> commentTexts(PullToRefreshListView list) {
		ListView lv = list.getRefreshableView();
		List<String> out = new java.util.ArrayList<>();
		// Footer rows are skipped as well, and each row is built fresh by the adapter, so rows
		// scrolled out of sight still count.
		for (int i = lv.getHeaderViewsCount(); i < lv.getAdapter().getCount() - lv.getFooterViewsCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			TextView t = (TextView) row.findViewById(R.id.list_item_ping_content);
			// Rows without a comment text view are left out.
			if (t != null)
				out.add(t.getText().toString());
		}
		return out;
	}
}
