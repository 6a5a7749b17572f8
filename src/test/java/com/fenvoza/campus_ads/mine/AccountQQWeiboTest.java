package com.fenvoza.campus_ads.mine;

import static com.fenvoza.campus_ads.mine.AccountSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenvoza.campus_ads.Accounts;
import com.fenvoza.campus_ads.AppHost;
import com.fenvoza.campus_ads.FouthActivity;
import com.fenvoza.campus_ads.MainActivity;
import com.fenvoza.campus_ads.MineActivity;
import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.ysclasses.YSFunctions;
import com.fenvoza.campus_ads.ysclasses.YSGlobal;

import android.widget.ListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** QQ and Weibo login through the sign-in stand-ins: a first login creates the account, a second loads it. */
@RunWith(RobolectricTestRunner.class)
public class AccountQQWeiboTest {

	private static final String[] PROPS = { "qq.openid", "qq.nickname", "qq.gender", "qq.avatar",
			"weibo.uid", "weibo.nickname", "weibo.gender", "weibo.avatar" };

	@Before
	public void setUp() {
		AppHost.prepare();
	}

	@After
	public void clearSignIns() {
		for (String p : PROPS)
			System.clearProperty(p);
	}

	/** An image URL the server replacement serves: the photo of a phone user uploaded through the server's calls. */
	private static String servedImage(int w, int h) throws Exception {
		String id = Accounts.register("13900000009", "secret9", "图床", "男");
		upload("UpdateUserPhoto.ashx", jpeg(w, h), "userId", id);
		return "http://www.server.example:9999/" + account("0", "13900000009", "pwd", "secret9").getString("ysUserPhoto");
	}

	/** The base info LoginUserInfo gives for an account. */
	private static JSONObject account(String type, String loginId, String... more) throws Exception {
		String[] f = new String[4 + more.length];
		System.arraycopy(more, 0, f, 4, more.length);
		f[0] = "loginId"; f[1] = loginId; f[2] = "loginType"; f[3] = type;
		return new org.json.JSONArray(Accounts.post("LoginUserInfo.ashx", f)).getJSONObject(0);
	}

	/** 我的 → 登录 → the QQ or Weibo icon; the 我的 tab once the login screen has closed. */
	private static FouthActivity signIn(int icon) {
		MainActivity main = AppHost.startMain();
		FouthActivity fouth = mineTab(main);
		click(fouth, R.id.fourth_login_no_upsid_btnLogin);
		MineActivity mine = mine(fouth, MineActivity.KEY_LOGIN_FRAGMENT);
		click(mine, icon);
		assertTrue(AppHost.waitFor(() -> mine.isFinishing() && YSGlobal.bLogin));
		return AppHost.openCurrentTab(main, FouthActivity.class).get();
	}

	@Test
	public void firstQQLoginCreatesTheAccountWithTheQQNicknameSexAndAvatar() throws Exception {
		System.setProperty("qq.avatar", servedImage(70, 50));
		System.setProperty("qq.openid", "QQ0PENID0001");
		System.setProperty("qq.nickname", "企鹅");
		System.setProperty("qq.gender", "女");
		FouthActivity fouth = signIn(R.id.imgQQLogin);

		JSONObject user = account("1", "QQ0PENID0001");
		assertEquals(YSFunctions.getSharedPreferences(fouth, "ysUserID"), user.getString("ysUserID"));
		assertEquals("企鹅", user.getString("ysUserNickname"));
		assertEquals("女", user.getString("ysUserSex"));
		assertEquals(70, servedWidth(user.getString("ysUserPhoto")));
		assertEquals("3004", Accounts.post("QQWeiboVerify.ashx", "loginId", "QQ0PENID0001", "loginType", "1"));
		assertTrue(AppHost.texts(fouth.getWindow().getDecorView()).contains("企鹅\n"));
		assertEquals(70, width("userHeadPhoto.jpg"));
	}

	@Test
	public void firstWeiboLoginCreatesTheAccountWithTheWeiboNicknameSexAndAvatar() throws Exception {
		System.setProperty("weibo.avatar", servedImage(60, 40));
		System.setProperty("weibo.uid", "5550001");
		System.setProperty("weibo.nickname", "微博客");
		System.setProperty("weibo.gender", "m");
		FouthActivity fouth = signIn(R.id.imgSinaWeiboLogin);

		JSONObject user = account("2", "5550001");
		assertEquals(YSFunctions.getSharedPreferences(fouth, "ysUserID"), user.getString("ysUserID"));
		assertEquals("微博客", user.getString("ysUserNickname"));
		assertEquals("男", user.getString("ysUserSex"));
		assertEquals(60, servedWidth(user.getString("ysUserPhoto")));
		assertTrue(AppHost.texts(fouth.getWindow().getDecorView()).contains("微博客\n"));
	}

	/** An account made earlier through QQWeiboLogin, as the app sends it on a first login. */
	private static String earlierAccount(String type, String loginId, String nickname, int photoWidth) throws Exception {
		return upload("QQWeiboLogin.ashx", jpeg(photoWidth, photoWidth), "loginId", loginId, "nickname", nickname,
				"sex", "女", "loginType", type, "serverUrl", "http://www.server.example:9999/");
	}

	/** A second login: the account the server holds is loaded (LoginUserInfo), not made again from QQ's answer. */
	@Test
	public void secondQQLoginLoadsTheStoredAccount() throws Exception {
		String id = earlierAccount("1", "QQ0PENID0003", "老企鹅", 90);
		System.setProperty("qq.openid", "QQ0PENID0003");
		System.setProperty("qq.nickname", "改过的昵称");
		FouthActivity fouth = signIn(R.id.imgQQLogin);

		assertEquals(id, YSFunctions.getSharedPreferences(fouth, "ysUserID"));
		assertEquals("老企鹅", YSFunctions.getSharedPreferences(fouth, "ysUserNickname"));
		assertEquals(1, YSFunctions.getSharedPreferencesInt(fouth, "user_login_type"));
		assertEquals(90, width("userHeadPhoto.jpg"));
		assertEquals("老企鹅", account("1", "QQ0PENID0003").getString("ysUserNickname"));
		assertTrue(AppHost.texts(fouth.getWindow().getDecorView()).contains("老企鹅\n"));
	}

	@Test
	public void secondWeiboLoginLoadsTheStoredAccount() throws Exception {
		String id = earlierAccount("2", "5550003", "老微博", 80);
		System.setProperty("weibo.uid", "5550003");
		System.setProperty("weibo.nickname", "改过的昵称");
		FouthActivity fouth = signIn(R.id.imgSinaWeiboLogin);

		assertEquals(id, YSFunctions.getSharedPreferences(fouth, "ysUserID"));
		assertEquals("老微博", YSFunctions.getSharedPreferences(fouth, "ysUserNickname"));
		assertEquals(2, YSFunctions.getSharedPreferencesInt(fouth, "user_login_type"));
		assertEquals(80, width("userHeadPhoto.jpg"));
		assertTrue(AppHost.texts(fouth.getWindow().getDecorView()).contains("老微博\n"));
	}

	/** A first Weibo login makes a Weibo account: the profile's 修改密码 is for phone accounts only. */
	@Test
	public void firstWeiboLoginIsNotTakenForAPhoneAccount() throws Exception {
		System.setProperty("weibo.avatar", servedImage(60, 40));
		System.setProperty("weibo.uid", "5550002");
		FouthActivity fouth = signIn(R.id.imgSinaWeiboLogin);
		click(fouth, R.id.mine_have_login_upside_margin);
		MineActivity profile = mine(fouth, MineActivity.KEY_MINEINFO_FRAGMENT);
		ListView rows = (ListView) profile.findViewById(R.id.fragment_mine_info_listView1);
		rows.performItemClick(rows.getAdapter().getView(7, null, rows), 7, 7);
		assertEquals("非手机号登录，不可修改密码!", toast());
		assertEquals("5550002", YSFunctions.getSharedPreferences(fouth, "ysLoginID"));
	}
}
