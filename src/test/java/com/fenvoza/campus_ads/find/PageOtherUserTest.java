/*
 * Tests another user's page. Setup registers 小王 with a signature and one photo topic, and
 * registers 小李 as the viewer. openAuthorsPage opens the 发现 board, taps 小王's head on that topic and
 * waits for the header. The tests check the header, the cover and the topics, the follow button's
 * labels and the server's ysFocusType read through relation(), and that following while logged out
 * opens the login screen.
 */
package com.fenvoza.campus_ads.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvoza.campus_ads.Accounts;
import com.fenvoza.campus_ads.AppHost;
import com.fenvoza.campus_ads.FriendQuanActivity;
import com.fenvoza.campus_ads.MainActivity;
import com.fenvoza.campus_ads.MineActivity;
import com.fenvoza.campus_ads.MyPageActivity;
import com.fenvoza.campus_ads.MyPageDetailActivity;
import com.fenvoza.campus_ads.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 10: another user's page (MyPageActivity → MyPageFragment), opened from an author on the 发现 board. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PageSteps.OpenForReading.class)
public class PageOtherUserTest {

	/**
	 * Server ids of 小王 (whose page is opened) and 小李 (who views it).
	 */
	private String author;
	private String me;

	@Before
	public void setUp() throws Exception {
		FeedScreens.freshProcess();
		author = Accounts.register("13800000001", "secret1", "小王", "男");
		Accounts.post("UpdateUserInfo.ashx", "userId", author, "field", "ysUserSignature", "fieldValue", "爱跑步");
		PageSteps.topic(author, "运动会照片", "郑州大学", 34.81, 113.53, PageSteps.jpeg(40, 30));
		me = Accounts.register("13800000002", "secret2", "小李", "女");
	}

	@Test
	public void anAuthorsPageShowsTheirHeaderAndTopicsIsFollowedAndOpensATopic() throws Exception {
		// The cover is uploaded straight to the server before the page opens, so the 50x40 size
		// shown proves the page loads the author's own cover.
		Accounts.postMultipart("UpdateFQBgPhoto.ashx", new byte[][] { PageSteps.jpeg(50, 40) }, "userId", author);
		MyPageActivity page = openAuthorsPage(true);
		assertEquals("their cover", "50x40", PagePhotosTest.size(((ImageView) page.findViewById(R.id.my_page_upside_bg)).getDrawable()));
		String shown = AppHost.texts(page.getWindow().getDecorView());
		// The header reads: name, 校园, name, 0 following, 0 fans, the signature set in setUp, then
		// the 添加关注 button.
		assertTrue(shown, shown.startsWith("小王\n校园\n小王\n关注 \n0\n粉丝 \n0\n签名：爱跑步\n添加关注\n"));
		assertTrue(shown, shown.contains("运动会照片"));

		focusButton(page).performClick();
		AppHost.settle();
		assertEquals("关注成功", AppHost.toast());
		assertEquals("已关注", focusButton(page).getText().toString());
		assertEquals("1", ((TextView) page.findViewById(R.id.my_page_upside_fansValue)).getText().toString());
		// In these tests ysFocusType is 1 after only 小李 follows, 3 when both follow, and 2 when
		// only the other direction remains.
		assertEquals(1, relation().getInt("ysFocusType"));

		// Opens the topic's detail screen from its row on the page.
		PageSteps.row(page, R.id.my_page_listView1, "运动会照片").findViewById(R.id.list_item_city_hui_detail).performClick();
		MyPageDetailActivity detail = AppHost.follow(page, MyPageDetailActivity.class).get();
		AppHost.settle();
		String topic = AppHost.texts(detail.getWindow().getDecorView());
		// The detail shows the title bar, the author, the text with its place, and 暂无评论, since
		// nobody has commented.
		assertTrue(topic, topic.startsWith("详情\n小王\n") && topic.contains("运动会照片\n郑州大学\n") && topic.contains("暂无评论"));
	}

	@Test
	public void followingSomeoneWhoFollowsMeIsMutualAndUnfollowingAsksFirst() throws Exception {
		// Sets up a one-way relation before the page opens. 小李 is not yet following, as the 添加关注
		// label confirms, and her follow then makes it mutual.
		Accounts.post("FocusAdd.ashx", "userId", me, "userIdFans", author, "focusType", "1");
		MyPageActivity page = openAuthorsPage(true);
		assertEquals("添加关注", focusButton(page).getText().toString());
		focusButton(page).performClick();
		AppHost.settle();
		assertEquals("互相关注", focusButton(page).getText().toString());
		assertEquals(3, relation().getInt("ysFocusType"));

		focusButton(page).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要取消该关注?", shadowOf(ask).getMessage().toString());
		// The negative button must send nothing, so ysFocusType stays 3.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.settle();
		assertEquals(3, relation().getInt("ysFocusType"));
		focusButton(page).performClick();
		// Confirming this time unfollows, which leaves only the other direction (2).
		AppHost.confirm();
		assertEquals("取消关注成功", AppHost.toast());
		assertEquals("添加关注", focusButton(page).getText().toString());
		assertEquals(2, relation().getInt("ysFocusType"));
	}

	@Test
	public void followingBeforeLoggingInOpensTheLoginScreen() throws Exception {
		MyPageActivity page = openAuthorsPage(false);
		focusButton(page).performClick();
		// getNextStartedActivity takes the request off the queue.
		Intent next = shadowOf(page).getNextStartedActivity();
		assertEquals(MineActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(MineActivity.KEY_LOGIN_FRAGMENT, next.getIntExtra(MineActivity.TAG_INDEX_FRAGMENT, -1));
		// 小王's fan count is still 0, so no follow reached the server.
		assertEquals(0, new JSONObject(Accounts.post("SimpleUserInfo.ashx", "userId", author, "userIdFans", "")).getInt("ysFansCount"));
	}

	/** Start, (login as 小李,) 发现, the author's head on their topic, their page with its header loaded. */
	private MyPageActivity openAuthorsPage(boolean login) {
		MainActivity main = AppHost.startMain();
		if (login)
			Accounts.login(main, "13800000002", "secret2");
		FriendQuanActivity find = PageSteps.openFind(main);
		PageSteps.row(find, R.id.city_hui_listView, "运动会照片").findViewById(R.id.list_item_city_hui_head).performClick();
		MyPageActivity page = AppHost.follow(find, MyPageActivity.class).get();
		// Waits until the follow button exists, then settles so the header's loads have finished.
		AppHost.waitFor(() -> page.findViewById(R.id.my_page_upside_focus) != null);
		AppHost.settle();
		return page;
	}

	private static Button focusButton(MyPageActivity page) {
		return (Button) page.findViewById(R.id.my_page_upside_focus);
	}

	/** The author as the server shows them to me (SimpleUserInfo): ysFocusType is my relation to them. */
	private JSONObject relation() throws Exception {
		// Asks with userId set to 小王 and userIdFans set to 小李, so ysFocusType is read from that
		// pair.
		return new JSONObject(Accounts.post("SimpleUserInfo.ashx", "userId", author, "userIdFans", me));
	}
}
