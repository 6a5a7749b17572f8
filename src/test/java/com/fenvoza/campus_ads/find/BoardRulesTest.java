/*
 * Robolectric tests of the topic board (FriendQuanActivity) and its detail screen. Each test posts
 * topics straight to the server with the Accounts and BoardUser helpers, opens the board, and
 * checks the rows, toasts and dialogs. They cover the empty-board text and the end-of-list toast,
 * and the school, category and tab filters. They also cover the saved default school and the
 * server refusing another user's delete. Finally, they check how acting on a topic deleted
 * meanwhile removes its row and closes the detail.
 */
package com.fenvoza.campus_ads.find;

import static com.fenvoza.campus_ads.find.BoardUser.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvoza.campus_ads.Accounts;
import com.fenvoza.campus_ads.AppHost;
import com.fenvoza.campus_ads.FriendQuanActivity;
import com.fenvoza.campus_ads.FriendQuanDetailActivity;
import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.ysclasses.YSFunctions;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules the board's jobs rest on: the end of paging, the filters sent, who may delete, and topics gone meanwhile. */
@RunWith(RobolectricTestRunner.class)
public class BoardRulesTest {

	@Before
	public void setUp() {
		FeedScreens.freshProcess();
	}

	/** A text that ends in the start of an emoticon code shows as it is. */
	@Test
	public void aTextEndingLikeAnEmoticonCodeShowsAsItIs() throws Exception {
		postAs("13900000002", "小红", "C1", "41001", "今天有点/emo");
		ActivityController<FriendQuanActivity> board = openBoard(null);
		// Compares the whole text, so any change to the trailing part fails.
		assertEquals(Arrays.asList("今天有点/emo"), contents(list(board.get(), R.id.city_hui_listView)));
	}

	@Test
	public void anEmptyBoardSaysSoAndTheEndIsToldOnlyOnPullingUp() throws Exception {
		ActivityController<FriendQuanActivity> board = openBoard(null);
		TextView none = (TextView) board.get().findViewById(R.id.city_hui_no);
		assertEquals(View.VISIBLE, none.getVisibility());
		assertEquals("%>_<%暂无帖子", none.getText().toString());

		// This topic is posted after the board has loaded, so it appears only after a refresh. In
		// these calls, pull(list, false) is the pull-down refresh and pull(list, true) is the
		// pull-up for more. The end-of-list toast must come only from the pull-up, even when a
		// refresh brings nothing new.
		postAs("13900000002", "小红", "C1", "41001", "唯一的帖子");
		PullToRefreshListView list = list(board.get(), R.id.city_hui_listView);
		AppHost.pull(list, false);
		assertEquals(View.INVISIBLE, none.getVisibility());
		AppHost.pull(list, false);
		assertFalse("已加载全部帖子".equals(AppHost.toast()));
		AppHost.pull(list, true);
		assertEquals("已加载全部帖子", AppHost.toast());
		assertEquals(Arrays.asList("唯一的帖子"), contents(list));
	}

	@Test
	public void segmentsSchoolAndCategoryFilterWhatTheServerSends() throws Exception {
		// Four topics: C1 at school 41001, C2 with school 0, C1 at 41002, and C3 at 41001. The
		// viewer later follows account 10000000001 as a fan.
		String hong = postAs("13900000002", "小红", "C1", "41001", "红-郑大二手").get(0);
		post("10000000001", "C2", "0", "红-租房");
		String gang = Accounts.register("13900000003", "secret1", "小刚", "男");
		post(gang, "C1", "41002", "刚-工大二手");
		post(gang, "C3", "41001", "刚-郑大兼职");
		ActivityController<FriendQuanActivity> board = openBoard("13900000001");
		FriendQuanActivity find = board.get();
		String me = YSFunctions.getSharedPreferences(find, "ysUserID");
		Accounts.post("FocusAdd.ashx", "userIdFans", me, "userId", "10000000001", "focusType", "1");
		PullToRefreshListView list = list(find, R.id.city_hui_listView);
		assertEquals(4, contents(list).size());

		find.findViewById(R.id.city_hui_filter_school).performClick();
		// A short press on school entry 1 narrows the list to the two topics at 41001, newest
		// first.
		choose(1, false);
		assertEquals(Arrays.asList("刚-郑大兼职", "红-郑大二手"), contents(list));
		find.findViewById(R.id.city_hui_filter_topic_type).performClick();
		// Category entry 3 is 兼职招聘, which leaves only the C3 topic.
		choose(3, false);
		assertEquals("兼职招聘", ((TextView) find.findViewById(R.id.city_hui_filter_topic_type)).getText().toString());
		assertEquals(Arrays.asList("刚-郑大兼职"), contents(list));

		find.findViewById(R.id.find_focus).performClick();
		AppHost.settle();
		// The follow tab hides the school filter and sets the category label to 校园. The expected
		// list is the single topic 红-郑大二手.
		assertEquals(View.INVISIBLE, find.findViewById(R.id.city_hui_filter_school).getVisibility());
		assertEquals("校园", ((TextView) find.findViewById(R.id.city_hui_filter_topic_type)).getText().toString());
		assertEquals(Arrays.asList("红-郑大二手"), contents(list));
		find.findViewById(R.id.find_campus).performClick();
		AppHost.settle();
		// The campus tab hides the category filter. It lists the three topics that have a school
		// id, and leaves out the C2 topic with school 0.
		assertEquals(View.INVISIBLE, find.findViewById(R.id.city_hui_filter_topic_type).getVisibility());
		assertEquals(Arrays.asList("刚-郑大兼职", "刚-工大二手", "红-郑大二手"), contents(list));
		find.findViewById(R.id.find_find).performClick();
		AppHost.settle();
		// Back on the find tab, the category label is reset to 所有类别. The school chosen earlier
		// still filters the list to the two 41001 topics.
		assertEquals("所有类别", ((TextView) find.findViewById(R.id.city_hui_filter_topic_type)).getText().toString());
		assertEquals(Arrays.asList("刚-郑大兼职", "红-郑大二手"), contents(list));

		// long-press: the default school, kept for the next start
		find.findViewById(R.id.city_hui_filter_school).performClick();
		// A long press on school entry 2 asks to make it the default. Confirming stores 41002
		// under Key_SchoolID and filters the list at once.
		choose(2, true);
		assertEquals("您确定要将学校“河南工业大学”设置为默认学校？",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		AppHost.confirm();
		assertEquals(Arrays.asList("刚-工大二手"), contents(list));
		assertEquals("41002", YSFunctions.getSharedPreferences(find, "Key_SchoolID"));

		ActivityController<FriendQuanActivity> again = openBoard(null);
		again.get().findViewById(R.id.city_hui_filter_school).performClick();
		ListView schools = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listview_favorite_report_listview);
		// A second board reads the stored default, and row 2 of its school list carries the check
		// mark.
		ImageView check = (ImageView) schools.getAdapter().getView(2, null, schools).findViewById(R.id.list_item_textview_middle_check);
		assertEquals(R.drawable.check1, shadowOf(check.getDrawable()).getCreatedFromResId());
		choose(schools.getCount() - 1, true); // 取消 held down: no school to make the default
		// The latest dialog is still the school list, which shows that holding down cancel opened
		// no confirmation.
		assertEquals(schools, ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listview_favorite_report_listview));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		PullToRefreshListView list2 = list(again.get(), R.id.city_hui_listView);
		// After a refresh, the second board still filters by the stored default school.
		AppHost.pull(list2, false);
		assertEquals(Arrays.asList("刚-工大二手"), contents(list2));
	}

	@Test
	public void onlyTheAuthorDeletes() throws Exception {
		// The topic is by another account. The signed-in viewer opens its detail and then its more
		// menu.
		String topic = postAs("13900000002", "小红", "C1", "41001", "别人的帖").get(0);
		ActivityController<FriendQuanActivity> board = openBoard("13900000001");
		String me = YSFunctions.getSharedPreferences(board.get(), "ysUserID");
		View row = rows(list(board.get(), R.id.city_hui_listView)).get(0);
		row.findViewById(R.id.list_item_city_hui_content).performClick();
		FriendQuanDetailActivity detail = follow(board.get(), FriendQuanDetailActivity.class);
		detail.findViewById(R.id.city_hui_detail_more).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listview_favorite_report_listview) != null);
		// the server refuses another user's delete, as the app would send it
		assertEquals("2001", Accounts.post("TopicDelete.ashx", "topicID", topic, "userId", me, "topicType", "C1"));
		// The server still lists one item for this user afterwards, so the refused delete removed
		// nothing.
		assertEquals(1, serverList(me).length());
	}

	@Test
	public void aTopicGoneMeanwhileLeavesTheListOnLikeOrFavourite() throws Exception {
		List<String> ids = postAs("13900000002", "小红", "C1", "41001", "帖一", "帖二");
		ActivityController<FriendQuanActivity> board = openBoard("13900000001");
		PullToRefreshListView list = list(board.get(), R.id.city_hui_listView);
		assertEquals(2, contents(list).size());
		// Both topics are deleted at the server after the board has loaded them, so the rows shown
		// are stale.
		for (String id : ids)
			Accounts.post("TopicDelete.ashx", "topicID", id, "userId", "10000000001", "topicType", "C1");

		// Liking a stale row shows the gone-topic toast and removes only that row (two rows to
		// one). Favouriting the remaining row, entry 0 of its more menu, removes the last one.
		rows(list).get(0).findViewById(R.id.list_item_city_hui_zan).performClick();
		AppHost.settle();
		assertEquals("操作失败,因为帖子已经不存在!", AppHost.toast());
		assertEquals(1, contents(list).size());
		rows(list).get(0).findViewById(R.id.list_item_city_hui_more).performClick();
		choose(0, false);
		assertEquals("收藏失败，该帖子不存在", AppHost.toast());
		assertEquals(0, contents(list).size());
	}

	@Test
	public void aTopicGoneMeanwhileClosesTheDetailAndLeavesTheBoard() throws Exception {
		List<String> ids = postAs("13900000002", "小红", "C1", "41001", "帖一", "帖二");
		ActivityController<FriendQuanActivity> board = openBoard("13900000001");
		String me = YSFunctions.getSharedPreferences(board.get(), "ysUserID");
		// The viewer's own C2 topic with school 0. After the refresh the list is newest first.
		String mine = post(me, "C2", "0", "我的帖");
		PullToRefreshListView list = list(board.get(), R.id.city_hui_listView);
		AppHost.pull(list, false);
		assertEquals(Arrays.asList("我的帖", "帖二", "帖一"), contents(list));
		for (String id : ids)
			Accounts.post("TopicDelete.ashx", "topicID", id, "userId", "10000000001", "topicType", "C1");
		// All three topics are now gone at the server while the list still shows them.
		Accounts.post("TopicDelete.ashx", "topicID", mine, "userId", me, "topicType", "C2");

		// report
		FriendQuanDetailActivity detail = openDetail(board, list, 1);
		detail.findViewById(R.id.city_hui_detail_more).performClick();
		choose(1, false);
		assertEquals("收藏失败，该帖子不存在", AppHost.toast());
		// Each action below on a stale topic shows a toast and finishes the detail. On return the
		// board has dropped that row, going from three rows to two, then one, then none.
		assertTrue(detail.isFinishing());
		AppHost.backTo(board);
		assertEquals(Arrays.asList("我的帖", "帖一"), contents(list));
		// comment
		detail = openDetail(board, list, 1);
		((EditText) detail.findViewById(R.id.city_hui_detail_input)).setText("还在吗");
		detail.findViewById(R.id.city_hui_detail_send).performClick();
		AppHost.settle();
		assertEquals("操作失败,因为帖子已经不存在!", AppHost.toast());
		assertTrue(detail.isFinishing());
		AppHost.backTo(board);
		assertEquals(Arrays.asList("我的帖"), contents(list));
		// delete of one's own topic already deleted
		detail = openDetail(board, list, 0);
		// On the viewer's own topic, the more button leads to a delete confirmation, which is
		// accepted here.
		detail.findViewById(R.id.city_hui_detail_more).performClick();
		AppHost.confirm();
		assertEquals("该帖子已经不存在", AppHost.toast());
		assertTrue(detail.isFinishing());
		AppHost.backTo(board);
		assertEquals(0, contents(list).size());
	}

	/**
	 * Clears earlier toasts so that the next AppHost.toast() read belongs to this detail's action.
	 * It then taps the row's content and follows to the detail activity.
	 */
	static FriendQuanDetailActivity openDetail(ActivityController<FriendQuanActivity> board, PullToRefreshListView list, int row) {
		ShadowToast.reset();
		rows(list).get(row).findViewById(R.id.list_item_city_hui_content).performClick();
		return follow(board.get(), FriendQuanDetailActivity.class);
	}
}
