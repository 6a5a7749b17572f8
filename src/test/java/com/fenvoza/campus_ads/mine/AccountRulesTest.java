/*
 * Robolectric tests of phone login, registration, QQ and Weibo sign-in, and password reset, run
 * through helpers imported from AccountJobsTest. Each test starts from AppHost.prepare. Tests that
 * need a QQ or Weibo identity set it as system properties, and clearSignIns removes them
 * afterwards. The tests tap through the screens, then check toasts, stored preferences such as
 * ysUserID and ysUserType, the YSGlobal.bLogin flag, and what the server returns for the account.
 */
package com.fenvoza.campus_ads.mine;

import static com.fenvoza.campus_ads.mine.AccountJobsTest.*;
import static org.junit.Assert.*;

import android.view.View;

import com.fenvoza.campus_ads.*;
import com.fenvoza.campus_ads.ysclasses.YSFunctions;
import com.fenvoza.campus_ads.ysclasses.YSGlobal;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

/** The rules the account jobs rest on: input checks, the 3002/3003 answers, QQ/Weibo first vs second login, the registered account. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

	@Before
	public void setUp() {
		AppHost.prepare();
	}

	@After
	public void clearSignIns() {
		// Clears every sign-in property any test here sets, so one test's identity does not carry
		// into the next.
		for (String p : new String[] { "qq.openid", "qq.nickname", "weibo.uid", "weibo.nickname", "weibo.avatar" })
			System.clearProperty(p);
	}

	/** A 10-digit phone or a 5-letter password would get 3002/3003 from the server: the app's own message shows it is not asked. */
	@Test
	public void phoneLoginChecksInputThenGivesTheServersAnswers() throws Exception {
		String id = Accounts.register("13800000003", "abc123", "小刚", "男");
		MineActivity mine = loginScreen(AppHost.startMain());
		// A too-short phone, a too-long phone and a 5-character password are caught by the app.
		// The next two messages are the server's answers for an unknown phone and a wrong
		// password.
		assertEquals("手机号格式不正确!", tryLogin(mine, "1380000000", "abc123"));
		assertEquals("手机号格式不正确!", tryLogin(mine, "138000000033", "abc123"));
		assertEquals("请输入6-15位的密码!", tryLogin(mine, "13800000003", "abc12"));
		assertEquals("该手机号尚未注册！", tryLogin(mine, "13800000005", "abc123"));
		assertEquals("登录密码错误！", tryLogin(mine, "13800000003", "abc124"));
		// After these failures the loading cover is hidden, the screen stays open and no user id
		// is stored.
		assertEquals(View.INVISIBLE, mine.findViewById(R.id.fragment_login_load).getVisibility());
		assertFalse(mine.isFinishing() || YSGlobal.bLogin);
		assertEquals("", YSFunctions.getSharedPreferences(mine, "ysUserID"));
		// Only the correct pair finishes the screen, sets the login flag and stores the registered
		// id.
		tryLogin(mine, "13800000003", "abc123");
		assertTrue(AppHost.waitFor(() -> mine.isFinishing() && YSGlobal.bLogin));
		assertEquals(id, YSFunctions.getSharedPreferences(mine, "ysUserID"));
	}

	/** A second login loads the account the server holds (3004, LoginUserInfo), whatever QQ or Weibo now call the user. */
	private static void assertSecondLoginLoads(String type, String loginId, int icon) throws Exception {
		// Creates the account directly at the server with a 90-px photo and a stored nickname. The
		// sign-in must then load this stored account rather than the nickname the caller set for
		// QQ or Weibo.
		String id = Accounts.postMultipart("QQWeiboLogin.ashx", new byte[][] { jpeg(90, 90) }, "loginId", loginId, "nickname", "老用户", "sex", "女",
				"loginType", type, "serverUrl", "http://www.server.example:9999/");
		FouthActivity fouth = signIn(icon);
		assertEquals(id, YSFunctions.getSharedPreferences(fouth, "ysUserID"));
		assertEquals(type, YSFunctions.getSharedPreferences(fouth, "ysUserType"));
		assertEquals(90, width("userHeadPhoto.jpg"));
		assertTrue(shownTexts(fouth).contains("老用户\n"));
		assertEquals("老用户", userInfo(type, loginId, null).getString("ysUserNickname"));
	}

	@Test
	public void secondQQLoginLoadsTheStoredAccount() throws Exception {
		System.setProperty("qq.openid", "QQ0PENID0003");
		System.setProperty("qq.nickname", "改过的昵称");
		// Login type 1 here and 2 for Weibo. The helper compares this value with ysUserType.
		assertSecondLoginLoads("1", "QQ0PENID0003", R.id.imgQQLogin);
	}

	@Test
	public void secondWeiboLoginLoadsTheStoredAccount() throws Exception {
		System.setProperty("weibo.uid", "5550003");
		System.setProperty("weibo.nickname", "改过的昵称");
		assertSecondLoginLoads("2", "5550003", R.id.imgSinaWeiboLogin);
	}

	/** A first Weibo login makes a Weibo account: the profile's 修改密码 (phone accounts only) is refused. */
	@Test
	public void firstWeiboLoginIsNotTakenForAPhoneAccount() throws Exception {
		// A served 60x40 image is given as the Weibo avatar for this first sign-in.
		System.setProperty("weibo.avatar", servedImage(60, 40));
		System.setProperty("weibo.uid", "5550002");
		FouthActivity fouth = signIn(R.id.imgSinaWeiboLogin);
		click(fouth, R.id.mine_have_login_upside_margin);
		// Row 7 of the profile list is the change-password entry.
		tapRow(mine(fouth, MineActivity.KEY_MINEINFO_FRAGMENT), R.id.fragment_mine_info_listView1, 7);
		assertEquals("非手机号登录，不可修改密码!", AppHost.toast());
	}

	/** The server out of reach at a QQ login: the loading cover goes, the failure is told, and the login screen stays. */
	@Test
	public void qqLoginWithTheServerOutOfReachSaysItFailed() throws Exception {
		System.setProperty("qq.openid", "QQ0PENID0004");
		MineActivity mine = loginScreen(AppHost.startMain());
		// The server is stopped after the login screen is up, so only the QQ login request finds
		// it out of reach.
		campusserver.CampusServer.stop();
		click(mine, R.id.imgQQLogin);
		assertEquals(View.INVISIBLE, mine.findViewById(R.id.fragment_login_load).getVisibility());
		assertEquals("登录失败，请重试", AppHost.toast());
		assertFalse(mine.isFinishing());
	}

	@Test
	public void registrationChecksPhoneCodeAndInfoAndRefusesATakenPhone() throws Exception {
		Accounts.register("13700000003", "secret3", "先来的", "男");
		MineActivity mine = registerScreen(AppHost.startMain());
		type(mine, R.id.fragment_register_phone, "1370000000");
		click(mine, R.id.fragment_register_getSecorityCode);
		// The 10-digit phone is refused before any SMSSDK call, shown by the absence of log
		// entries under that tag.
		assertEquals("手机号格式不正确!", AppHost.toast());
		assertTrue(ShadowLog.getLogsForTag("SMSSDK").isEmpty());
		type(mine, R.id.fragment_register_phone, "13700000003");
		click(mine, R.id.fragment_register_getSecorityCode);
		// With a valid phone the code is requested, but Next with no code stays on
		// RegisterFragment. verify then completes this step.
		click(mine, R.id.fragment_register_next);
		assertEquals("请输入验证码!", AppHost.toast());
		assertTrue(shown(mine) instanceof RegisterFragment);
		verify(mine, "13700000003");
		// The info form is checked with an empty nickname, then a 5-character password, then the
		// taken phone, which the server refuses. The earlier account keeps its password, so
		// logging in with the new one still gets 3003.
		submitInfo(mine, "", "secret4", "secret4");
		assertEquals("请将信息填写完整!", AppHost.toast());
		submitInfo(mine, "后来的", "sec45", "sec45");
		assertEquals("请输入6-15位的密码!", AppHost.toast());
		submitInfo(mine, "后来的", "secret4", "secret4");
		assertTrue(AppHost.waitFor(() -> AppHost.toast().equals("注册失败，请重试")));
		assertFalse(mine.isFinishing() || YSGlobal.bLogin);
		assertEquals("3003", Accounts.post("PhoneLogin.ashx", "phone", "13700000003", "pwd", "secret4"));
	}

	@Test
	public void aCameraPhotoIsCroppedAndSentAsTheAvatar() throws Exception {
		MineActivity mine = registerScreen(AppHost.startMain());
		verify(mine, "13700000004");
		// Option 0 is the camera, and its request code must be PHOTO_REQUEST_TAKEPHOTO. The
		// 640x480 shot is cropped, and the server then serves a 512-px-wide avatar.
		IntentForResult camera = choosePhoto(mine, 0);
		assertEquals(RegisterInfoFragment.PHOTO_REQUEST_TAKEPHOTO, camera.requestCode);
		AppHost.answerWithPicture(mine, camera.intent, jpeg(640, 480), null);
		crop(mine);
		submitInfo(mine, "拍照的", "secret5", "secret5");
		assertTrue(AppHost.waitFor(mine::isFinishing));
		JSONObject user = userInfo("0", "13700000004", "secret5");
		assertEquals(512, servedWidth(user.getString("ysUserPhoto")));
		assertEquals("男", user.getString("ysUserSex"));
	}

	/** No photo chosen: the default avatar (96 px) is sent; the new user is logged in as a phone account, so 修改密码 works. */
	@Test
	public void registeredWithoutAPhotoSendsTheDefaultAvatarAndCanChangeThePassword() throws Exception {
		MainActivity main = AppHost.startMain();
		MineActivity mine = registerScreen(main);
		verify(mine, "13700000005");
		submitInfo(mine, "没头像", "secret6", "secret6");
		assertTrue(AppHost.waitFor(mine::isFinishing));
		JSONObject user = userInfo("0", "13700000005", "secret6");
		assertEquals(96, servedWidth(user.getString("ysUserPhoto")));

		// The new account is logged in on the mine tab, so its profile's change-password row opens
		// the form.
		FouthActivity fouth = AppHost.openCurrentTab(main, FouthActivity.class).get();
		click(fouth, R.id.mine_have_login_upside_margin);
		MineActivity profile = mine(fouth, MineActivity.KEY_MINEINFO_FRAGMENT);
		tapRow(profile, R.id.fragment_mine_info_listView1, 7);
		type(profile, R.id.modify_pwd_old, "secret6");
		type(profile, R.id.modify_pwd_pwd, "secret7");
		type(profile, R.id.modify_pwd_pwd2, "secret7");
		click(profile, R.id.modify_pwd_submit);
		assertEquals("修改密码成功，请从新登录！", AppHost.toast());
		// Logging in with the new password returns the same user id.
		assertEquals(user.getString("ysUserID"), Accounts.post("PhoneLogin.ashx", "phone", "13700000005", "pwd", "secret7"));
	}

	@Test
	public void forgottenPasswordChecksTheNewOneAndAnUnregisteredPhoneFails() throws Exception {
		MineActivity mine = loginScreen(AppHost.startMain());
		click(mine, R.id.fragment_login_btnForgetPwd);
		// 13500000002 was never registered. Mismatched and too-short passwords are caught by the
		// app, then the server's refusal shows 密码修改失败! and the screen finishes.
		verify(mine, "13500000002");
		String[][] tries = { { "newpass", "newpas5", "两次密码不一致!" }, { "new12", "new12", "请输入6-15位的密码!" }, { "newpass", "newpass", "密码修改失败!" } };
		for (String[] t : tries) {
			assertFalse(mine.isFinishing());
			type(mine, R.id.find_pwd_pwd, t[0]);
			type(mine, R.id.find_pwd_pwd2, t[1]);
			click(mine, R.id.find_pwd_submit);
			// waitFor is used because the last answer comes back from the server.
			assertTrue(AppHost.waitFor(() -> AppHost.toast().equals(t[2])));
		}
		assertTrue(AppHost.waitFor(mine::isFinishing));
	}

	/** The 重置密码 screen recreated by the system (a restore after the process was gone) is the 重置密码 screen again. */
	@Test
	public void recreatedResetScreenStaysTheResetScreen() throws Exception {
		FouthActivity fouth = mineTab(AppHost.startMain());
		click(fouth, R.id.fourth_login_no_upsid_btnLogin);
		ActivityController<MineActivity> screen = AppHost.follow(fouth, MineActivity.class);
		click(screen.get(), R.id.fragment_login_btnForgetPwd);
		// After recreate, the restored fragment must still be in reset mode. The 重置密码 title is the
		// one RegisterFragment sets for Type_FindPwd from its type argument.
		screen.recreate();
		AppHost.settle();
		assertTrue(shownTexts(screen.get()).contains("重置密码\n"));
	}
}
