/*
 * Robolectric tests for the 我的 screens reached from FouthActivity, each checking both the screen
 * and the server's own answers. Every test registers its own users and seeds server data directly
 * through Accounts.post calls to the .ashx endpoints. Some of that data is changed behind a screen
 * that is already open, to stand for another phone. The test then opens a MineActivity through the
 * static helpers shared with MineJobsTest, acts with clicks, AppHost.confirm and AppHost.settle,
 * and compares the rows it reads with texts, row and icon. AppHost.prepare runs before every test.
 */
package com.fenvoza.campus_ads.mine;

import static com.fenvoza.campus_ads.mine.MineJobsTest.PHONE;
import static com.fenvoza.campus_ads.mine.MineJobsTest.PWD;
import static com.fenvoza.campus_ads.mine.MineJobsTest.icon;
import static com.fenvoza.campus_ads.mine.MineJobsTest.openRow;
import static com.fenvoza.campus_ads.mine.MineJobsTest.row;
import static com.fenvoza.campus_ads.mine.MineJobsTest.start;
import static com.fenvoza.campus_ads.mine.MineJobsTest.tap;
import static com.fenvoza.campus_ads.mine.MineJobsTest.texts;
import static com.fenvoza.campus_ads.mine.MineJobsTest.topic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvoza.campus_ads.Accounts;
import com.fenvoza.campus_ads.AppHost;
import com.fenvoza.campus_ads.FouthActivity;
import com.fenvoza.campus_ads.MainActivity;
import com.fenvoza.campus_ads.MineActivity;
import com.fenvoza.campus_ads.MyPageActivity;
import com.fenvoza.campus_ads.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The rules the 我的 screens rest on: one check-in a day, favourite removal, relation codes after follow / unfollow (also on
 * reused rows), the end of the address list, and lists that belong to the user logged in now. */
@RunWith(RobolectricTestRunner.class)
public class MineRulesTest {

	@Before
	public void setUp() {
		// Runs before each test; the tests then build all their users and data from here.
		AppHost.prepare();
	}

	/**
	 * The check-in screen loads its state before a check-in is made from another phone, so tapping
	 * its button acts on out-of-date state; the server must still keep one record for the day, and
	 * the screen's count stays at 0.
	 */
	@Test
	public void aSecondCheckInTheSameDayDoesNotCount() throws Exception {
		String me = Accounts.register(PHONE, PWD, "小明", "男");
		FouthActivity fouth = start();
		MineActivity before = openRow(fouth, 2).get();
		Accounts.post("QianDao.ashx", "userId", me); // checked in on another phone meanwhile
		before.findViewById(R.id.fragment_mine_daren_leve_qiandao).performClick();
		// Lets the check-in request and its reply finish before the day count is read.
		AppHost.settle();
		assertEquals("已签到 0 天", ((TextView) before.findViewById(R.id.fragment_mine_daren_leve_text)).getText().toString());
		// One record only: the second tap on the same day added nothing.
		assertEquals(1, new JSONArray(Accounts.post("QianDaoList.ashx", "userId", me)).length());

		before.findViewById(R.id.fragment_mine_daren_leve_back).performClick();
		// A screen opened afresh reloads from the server, so it counts the day checked in
		// elsewhere and disables the button.
		MineActivity again = openRow(fouth, 2).get();
		assertEquals("已签到 1 天", ((TextView) again.findViewById(R.id.fragment_mine_daren_leve_text)).getText().toString());
		assertFalse(((Button) again.findViewById(R.id.fragment_mine_daren_leve_qiandao)).isEnabled());
	}

	/**
	 * Three favourites are shown newest first; one topic is then deleted by its author and another
	 * is unfavourited elsewhere. Removing the top row three times gets a different server answer
	 * each time, and the row leaves the list in all three cases.
	 */
	@Test
	public void removingAFavouriteAnswersForGoneOnesAndEmptiesTheList() throws Exception {
		String me = Accounts.register(PHONE, PWD, "小明", "男");
		String author = Accounts.register("13800000002", PWD, "小红", "女");
		String[] ids = new String[3];
		for (int i = 0; i < 3; i++) {
			ids[i] = topic(author, "C1", "41001", "帖子" + i, 0);
			// Favourites name the topic, the user keeping it and the topic's author.
			Accounts.post("TopicFavorite.ashx", "topicID", ids[i], "userId", me, "topicUserID", author);
		}
		MineActivity mine = openRow(start(), 4).get();
		ListView rows = ((PullToRefreshListView) mine.findViewById(R.id.favorite_listView)).getRefreshableView();
		// Newest first: 帖子2 was favourited last.
		assertEquals("[帖子2, 帖子1, 帖子0]", texts(rows, R.id.list_item_favorite_content));
		Accounts.post("TopicDelete.ashx", "topicID", ids[2], "userId", author); // the author deleted it
		Accounts.post("TopicFavoriteDelete.ashx", "topicID", ids[1], "userId", me); // removed on another phone

		String[] answers = { "操作失败,因为帖子已经不存在!", "该收藏帖子已经不存在", "删除帖子收藏成功!" };
		String[] left = { "[帖子1, 帖子0]", "[帖子0]", "[]" };
		for (int i = 0; i < 3; i++) {
			// Row 0 is tapped each time; each removal shifts the next row up, so the taps hit 帖子2
			// (deleted), then 帖子1 (already removed), then 帖子0.
			row(rows, 0).findViewById(R.id.list_item_favorite_delete).performClick();
			AppHost.confirm();
			assertEquals(answers[i], AppHost.toast());
			// The row is dropped even when the answer reports that the favourite or topic is gone.
			assertEquals(left[i], texts(rows, R.id.list_item_favorite_content));
		}
		// Once the last row goes, the empty-list text takes its place.
		TextView none = (TextView) mine.findViewById(R.id.favorite_no_topic);
		assertEquals(View.VISIBLE, none.getVisibility());
		assertEquals("%>_<%暂无帖子收藏", none.getText().toString());
		// The server has no favourites left for this user either.
		assertEquals("无数据", Accounts.post("TopicListFavorite.ashx", "userId", me, "topicType", "0"));
	}

	@Test
	public void followAndUnfollowOnAnotherUsersListSendTheNewRelation() throws Exception {
		String me = Accounts.register(PHONE, PWD, "小明", "男");
		String owner = Accounts.register("13800000002", PWD, "小红", "女");
		String stranger = Accounts.register("13800000003", PWD, "小刚", "男");
		String friend = Accounts.register("13800000004", PWD, "小丽", "女");
		String[][] follows = { { owner, me }, { owner, friend }, { owner, stranger }, { me, friend }, { friend, me } };
		// FocusAdd takes the followee as userId and the follower as userIdFans.
		for (String[] f : follows) // follower, followee
			Accounts.post("FocusAdd.ashx", "userId", f[1], "userIdFans", f[0], "focusType", "1");
		FouthActivity fouth = start();
		// Opens my fans list, which holds the owner and the friend.
		fouth.findViewById(R.id.mine_have_login_upside_fansValue).performClick();
		MineActivity fans = AppHost.follow(fouth, MineActivity.class).get();
		ListView fanRows = ((PullToRefreshListView) fans.findViewById(R.id.fragment_fans_listView)).getRefreshableView();
		// The position counts the pull list's header, so position 2 is the row passed in; its page
		// must be the owner's, whose following list is checked next.
		fanRows.performItemClick(row(fanRows, 1), 2, 2);
		MyPageActivity page = AppHost.follow(fans, MyPageActivity.class).get();
		page.findViewById(R.id.my_page_upside_focus_linear).performClick();
		MineActivity list = AppHost.follow(page, MineActivity.class).get();
		ListView rows = ((PullToRefreshListView) list.findViewById(R.id.fragment_focus_listView)).getRefreshableView();
		// Newest first, the reverse of the order in which the owner followed them; my own row is
		// last.
		assertEquals("[小刚, 小丽, 小明]", texts(rows, R.id.list_item_fans_name));
		assertEquals(R.drawable.focus_add, icon(row(rows, 0)));
		assertEquals(R.drawable.focus_all, icon(row(rows, 1)));

		row(rows, 0).findViewById(R.id.list_item_fans_image).performClick(); // 0 → 1
		row(rows, 1).findViewById(R.id.list_item_fans_image).performClick(); // 3 → 2, confirmed
		AppHost.confirm();
		// Both taps change the icons in place without reordering the rows.
		assertEquals("[小刚, 小丽, 小明]", texts(rows, R.id.list_item_fans_name));
		assertEquals(R.drawable.focus_ok, icon(row(rows, 0)));
		assertEquals(R.drawable.focus_add, icon(row(rows, 1)));
		// Asks the server for the owner's following list as seen by me; only the first two entries
		// are checked.
		String seen = Accounts.post("FocusFansList.ashx", "userId", owner, "userIdFans", me, "ffType", "0");
		JSONArray a = new JSONArray(seen);
		assertEquals(stranger, a.getJSONObject(0).getString("ysUserID"));
		assertEquals(1, a.getJSONObject(0).getInt("ysFocusType"));
		assertEquals(friend, a.getJSONObject(1).getString("ysUserID"));
		assertEquals(2, a.getJSONObject(1).getInt("ysFocusType"));
	}

	/**
	 * Nine followed users fill more rows than the screen shows, so scrolling to the end reuses row
	 * views built for newer ones. Unfollowing on such a row must remove the user that row now
	 * shows, not the one the view was first made for.
	 */
	@Test
	public void unfollowingFromAScrolledFollowingListActsOnTheRowTapped() throws Exception {
		String me = Accounts.register(PHONE, PWD, "小明", "男");
		// Phones 13900000000 to 13900000008, named 明星0 to 明星8.
		for (int i = 0; i < 9; i++) {
			String star = Accounts.register("1390000000" + i, PWD, "明星" + i, "女");
			Accounts.post("FocusAdd.ashx", "userId", star, "userIdFans", me, "focusType", "1");
		}
		FouthActivity fouth = start();
		fouth.findViewById(R.id.mine_have_login_upside_focusValue).performClick();
		MineActivity mine = AppHost.follow(fouth, MineActivity.class).get();
		PullToRefreshListView list = (PullToRefreshListView) mine.findViewById(R.id.fragment_focus_listView);
		ListView rows = list.getRefreshableView();
		// Far past the content, so the list stops at its last rows.
		rows.scrollListBy(10000); // to the oldest, on rows the list reuses
		AppHost.settle();
		View shown = rows.getChildAt(1);
		String name = ((TextView) shown.findViewById(R.id.list_item_fans_name)).getText().toString();
		// Names compare by their trailing digit, so a name below 明星5 is one of the five oldest and
		// sits on a reused row.
		assertTrue(name, name.compareTo("明星5") < 0); // a row first made for a newer one
		shown.findViewById(R.id.list_item_fans_image).performClick();
		AppHost.confirm();
		// My own following list, read with me as both the user and the viewer.
		String left = Accounts.post("FocusFansList.ashx", "userId", me, "userIdFans", me, "ffType", "0");
		// Nine follows less the one removed.
		assertEquals(8, new JSONArray(left).length());
		assertFalse(left.contains(name));
		assertFalse(texts(rows, R.id.list_item_fans_name).contains(name));
	}

	/**
	 * Eleven addresses are spread over three seconds; the list loads 10 at first, one pull loads
	 * the 11th, and a further pull reports the end with the count unchanged.
	 */
	@Test
	public void theAddressListPagesToItsEnd() throws Exception {
		String me = Accounts.register(PHONE, PWD, "小明", "男");
		// i = 0 falls in the first second; the sleeps before i = 1 and i = 6 put i = 1–5 in the
		// second second and i = 6–10 in the third.
		for (int i = 0; i <= 10; i++) { // in three seconds: 1, 5 and 5 addresses (the list pages by the second)
			if (i == 1 || i == 6)
				Thread.sleep(1100);
			Accounts.post("AddressAdd.ashx", "userId", me, "addressTitle", "地址" + i, "addressContent", "文化路" + i + "号",
					"longitude", "113.6", "latitude", "34.7");
		}
		MineActivity mine = openRow(start(), 5).get();
		PullToRefreshListView list = (PullToRefreshListView) mine.findViewById(R.id.mine_address_op_listview);
		ListView rows = list.getRefreshableView();
		// The adapter count includes the pull list's header and footer, hence the minus 2.
		assertEquals(10, rows.getAdapter().getCount() - 2); // header and footer of the pull list
		AppHost.pull(list, true);
		assertEquals(11, rows.getAdapter().getCount() - 2);
		// This pull still found an address, so the end message must not show yet.
		assertFalse("已加载全部地址".equals(AppHost.toast()));
		AppHost.pull(list, true);
		assertEquals("已加载全部地址", AppHost.toast());
		assertEquals(11, rows.getAdapter().getCount() - 2);
	}

	/**
	 * Each of two users has one favourite and one address. The test logs in as the first user,
	 * reads both lists, logs out through the profile, logs in as the second and reads them again;
	 * each pass must show only the items of the user logged in at that moment.
	 */
	@Test
	public void favouritesAndAddressesAreThoseOfTheUserNowLoggedIn() throws Exception {
		String first = Accounts.register(PHONE, PWD, "小明", "男");
		String second = Accounts.register("13800000002", PWD, "小红", "女");
		String author = Accounts.register("13800000003", PWD, "小刚", "男");
		String[] users = { first, second };
		for (int i = 0; i < 2; i++) {
			String t = topic(author, "C1", "41001", "收藏" + i, 0);
			Accounts.post("TopicFavorite.ashx", "topicID", t, "userId", users[i], "topicUserID", author);
			Accounts.post("AddressAdd.ashx", "userId", users[i], "addressTitle", "地址" + i, "addressContent", "文化路",
					"longitude", "113.6", "latitude", "34.7");
		}
		MainActivity main = AppHost.startMain();
		FouthActivity fouth = Accounts.login(main, PHONE, PWD);
		// Slots 0 and 1 hold the first user's favourites and addresses; slots 2 and 3 hold the
		// second user's.
		String[] seen = new String[4];
		for (int i = 0; i < 2; i++) {
			MineActivity favourites = openRow(fouth, 4).get();
			seen[2 * i] = texts(((PullToRefreshListView) favourites.findViewById(R.id.favorite_listView)).getRefreshableView(),
					R.id.list_item_favorite_content);
			favourites.findViewById(R.id.favorite_back).performClick();
			MineActivity addresses = openRow(fouth, 5).get();
			seen[2 * i + 1] = texts(((PullToRefreshListView) addresses.findViewById(R.id.mine_address_op_listview)).getRefreshableView(),
					R.id.list_item_address_title);
			addresses.findViewById(R.id.mine_address_op_back).performClick();
			// After the second user's lists are read there is nothing left to do, so no logout
			// follows.
			if (i == 1)
				break;
			fouth.findViewById(R.id.mine_have_login_upside_margin).performClick(); // the profile, then 退出登录
			MineActivity profile = AppHost.follow(fouth, MineActivity.class).get();
			// Row 8 of the profile list holds the logout button.
			row((ListView) profile.findViewById(R.id.fragment_mine_info_listView1), 8).findViewById(R.id.fragment_mine_info_btnExit).performClick();
			AppHost.confirm();
			// The confirmed logout closes the profile screen before the next login.
			assertTrue(profile.isFinishing());
			fouth = Accounts.login(main, "13800000002", PWD);
		}
		assertEquals("[[收藏0], [地址0], [收藏1], [地址1]]", Arrays.toString(seen));
	}

	/** A settings page recreated by the system (a restore after the process was gone) shows its page again and goes back to 设置. */
	@Test
	public void recreatedSettingsPageShowsItsPageAgain() throws Exception {
		Accounts.register(PHONE, PWD, "小明", "男");
		// The controller is kept so the 设置 screen can be recreated later.
		ActivityController<MineActivity> screen = openRow(start(), 7); // 设置
		// Row 5 of the settings list, 使用帮助, shows its web page inside the same activity.
		tap((ListView) screen.get().findViewById(R.id.list_mine_setup), 5); // 使用帮助
		// Destroys the activity and builds it again from its saved state, as a system restore
		// would.
		screen.recreate();
		AppHost.settle();
		String url = shadowOf((WebView) screen.get().findViewById(R.id.use_help_webView)).getLastLoadedUrl();
		// The help page is loaded again after the restore.
		assertTrue(url, url.endsWith("UseHelp.aspx"));
		screen.get().findViewById(R.id.use_help_back).performClick();
		AppHost.settle();
		// Back from the help page returns to the settings list, not out of the activity.
		assertTrue(screen.get().findViewById(R.id.list_mine_setup).isShown());
	}
}
