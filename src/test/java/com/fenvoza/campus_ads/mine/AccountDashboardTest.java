package com.fenvoza.campus_ads.mine;

import static com.fenvoza.campus_ads.mine.AccountSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvoza.campus_ads.Accounts;
import com.fenvoza.campus_ads.AppHost;
import com.fenvoza.campus_ads.FouthActivity;
import com.fenvoza.campus_ads.MainActivity;
import com.fenvoza.campus_ads.MineActivity;
import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.find.FavoriteFragment;
import com.fenvoza.campus_ads.find.MyPageFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The 我的 tab: MineNoLoginFragment when logged out, MineHaveLoginFragment when logged in. */
@RunWith(RobolectricTestRunner.class)
public class AccountDashboardTest {

	@Before
	public void setUp() {
		AppHost.prepare();
	}

	private static Fragment shown(MineActivity mine) {
		return mine.getFragmentManager().findFragmentById(R.id.fragment_container_mine);
	}

	/** Taps the list row at the position (the header counts as 0). */
	private static void tapRow(FouthActivity fouth, int listId, int position) {
		ListView list = (ListView) fouth.findViewById(listId);
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, position);
		AppHost.settle();
	}

	private static String text(FouthActivity fouth, int id) {
		return ((TextView) fouth.findViewById(id)).getText().toString();
	}

	@Test
	public void loggedOutShowsLoginRegisterAndSettingsAndOtherRowsAskToLogIn() {
		MainActivity main = AppHost.startMain();
		FouthActivity fouth = mineTab(main);
		assertTrue(fouth.getFragmentManager().findFragmentById(R.id.fragment_container_fourth) instanceof MineNoLoginFragment);
		String shown = AppHost.texts(fouth.getWindow().getDecorView());
		for (String s : new String[] { "登录", "注册", "动态", "关注", "粉丝", "官方活动", "帖子收藏", "地址管理", "设置" })
			assertTrue(s + " in " + shown, shown.contains(s + "\n"));
		assertNotNull(((ImageView) fouth.findViewById(R.id.fourth_login_no_upsid_imgHead)).getDrawable());
		assertNotNull(((ImageView) fouth.findViewById(R.id.mine_no_login_upside_bg)).getDrawable());
		assertTrue(width("UserHeadPhotoBgFileDefaultXu.jpg") > 0);

		tapRow(fouth, R.id.listView1, 4);
		assertTrue(shown(mine(fouth, MineActivity.KEY_LOGIN_FRAGMENT)) instanceof LoginFragment);
		click(fouth, R.id.mine_no_login_upside_fansTitle);
		assertTrue(shown(mine(fouth, MineActivity.KEY_LOGIN_FRAGMENT)) instanceof LoginFragment);
		tapRow(fouth, R.id.listView1, 7);
		assertTrue(shown(mine(fouth, MineActivity.KEY_MINE_SETUP_FRAGMENT)) instanceof SetupFragment);
	}

	@Test
	public void loggedInShowsTheUserAndCountsAndItsRowsOpenTheMineScreens() throws Exception {
		String id = Accounts.register("13600000001", "secret1", "阿强", "男");
		Accounts.post("UpdateUserInfo.ashx", "userId", id, "field", "ysUserSignature", "fieldValue", "好好学习", "fieldValueType", "0");
		String other = Accounts.register("13600000002", "secret2", "阿珍", "女");
		Accounts.post("FocusAdd.ashx", "userId", id, "userIdFans", other, "focusType", "1");
		Accounts.post("FocusAdd.ashx", "userId", other, "userIdFans", id, "focusType", "3");
		String third = Accounts.register("13600000003", "secret3", "阿明", "男");
		Accounts.post("FocusAdd.ashx", "userId", id, "userIdFans", third, "focusType", "1");

		MainActivity main = AppHost.startMain();
		FouthActivity fouth = Accounts.login(main, "13600000001", "secret1");
		assertTrue(fouth.getFragmentManager().findFragmentById(R.id.fragment_container_fourth) instanceof MineHaveLoginFragment);
		assertEquals("阿强", text(fouth, R.id.mine_have_login_upside_textNickname));
		assertEquals("好好学习", text(fouth, R.id.mine_have_login_upside_textSignature));
		assertEquals("0", text(fouth, R.id.mine_have_login_upside_topicValue));
		assertEquals("1", text(fouth, R.id.mine_have_login_upside_focusValue));
		assertEquals("2", text(fouth, R.id.mine_have_login_upside_fansValue));
		assertNotNull(((ImageView) fouth.findViewById(R.id.mine_have_login_upside_imgHead)).getDrawable());
		assertNotNull(((ImageView) fouth.findViewById(R.id.mine_have_login_upside_bg)).getDrawable());

		click(fouth, R.id.mine_have_login_upside_margin);
		assertTrue(shown(mine(fouth, MineActivity.KEY_MINEINFO_FRAGMENT)) instanceof MineInfoFragment);
		click(fouth, R.id.mine_have_login_upside_fansValue);
		MineActivity fans = mine(fouth, MineActivity.KEY_MINE_FANS_FRAGMENT);
		assertEquals(id, shown(fans).getArguments().getString(MyPageFragment.User_ID));
		assertTrue(shown(fans) instanceof FansFragment);
		click(fouth, R.id.mine_have_login_upside_focusTitle);
		assertTrue(shown(mine(fouth, MineActivity.KEY_MINE_FOCUS_FRAGMENT)) instanceof FocusFragment);
		click(fouth, R.id.mine_have_login_upside_topicTitle);
		assertTrue(shown(mine(fouth, MineActivity.KEY_MINE_TOPIC_FRAGMENT)) instanceof MyPageFragment);
		int[] rows = { 2, 4, 5, 7 };
		int[] keys = { MineActivity.KEY_MINE_DAREN_LEVEL_FRAGMENT, MineActivity.KEY_MINE_TOPIC_FAVORITE_FRAGMENT,
				MineActivity.KEY_MINE_ADDRESS_OP_FRAGMENT, MineActivity.KEY_MINE_SETUP_FRAGMENT };
		Class<?>[] screens = { DarenLevelFragment.class, FavoriteFragment.class, AddressOpFragment.class, SetupFragment.class };
		for (int i = 0; i < rows.length; i++) {
			tapRow(fouth, R.id.mine_have_login_listView1, rows[i]);
			assertTrue(screens[i].isInstance(shown(mine(fouth, keys[i]))));
		}
	}
}
