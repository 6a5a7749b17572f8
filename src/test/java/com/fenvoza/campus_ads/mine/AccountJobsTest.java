/*
 * Drives the 我的 tab's login, registration and password-reset flows under Robolectric, starting
 * each test from MainActivity and clicking real views. The static step helpers build on each
 * other. mineTab opens FouthActivity. loginScreen and registerScreen click a button there and then
 * use mine(), which checks the fragment key on the started intent before following it into
 * MineActivity. Server state is set up and read back through Accounts posts to calls such as
 * LoginUserInfo.ashx, so each test can check what the app stored. clearSignIns runs after every
 * test and removes the qq.* and weibo.* system properties the sign-in tests set.
 */
package com.fenvoza.campus_ads.mine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.*;

import com.fenvoza.campus_ads.*;
import com.fenvoza.campus_ads.find.FavoriteFragment;
import com.fenvoza.campus_ads.find.MyPageFragment;
import com.fenvoza.campus_ads.ysclasses.YSFunctions;
import com.fenvoza.campus_ads.ysclasses.YSGlobal;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The 我的 tab's account jobs, each from the app's start: dashboard, phone/QQ/Weibo login, registration, forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	@Before
	public void setUp() {
		AppHost.prepare();
	}

	@After
	public void clearSignIns() {
		// This list must name every property the QQ and Weibo tests set; any one left out would
		// carry into later tests run in the same JVM.
		for (String p : new String[] { "qq.openid", "qq.nickname", "qq.gender", "qq.avatar", "weibo.uid", "weibo.nickname", "weibo.gender", "weibo.avatar" })
			System.clearProperty(p);
	}

	// ---------------------------------------------------------------- steps

	static FouthActivity mineTab(MainActivity main) {
		((RadioButton) main.findViewById(R.id.radiobutton4)).performClick();
		// Clicking the fourth radio button switches tabs, and openCurrentTab then returns that
		// tab's activity as a FouthActivity.
		return AppHost.openCurrentTab(main, FouthActivity.class).get();
	}

	/** The MineActivity the activity started last, which must have been given this screen key. */
	static MineActivity mine(Activity from, int key) {
		// peekNextStartedActivity leaves the intent queued, so follow can still take it on the
		// next line. The default of -1 makes a missing extra fail the check.
		assertEquals(key, shadowOf(from).peekNextStartedActivity().getIntExtra(MineActivity.TAG_INDEX_FRAGMENT, -1));
		return AppHost.follow(from, MineActivity.class).get();
	}

	static MineActivity loginScreen(MainActivity main) {
		FouthActivity fouth = mineTab(main);
		click(fouth, R.id.fourth_login_no_upsid_btnLogin);
		return mine(fouth, MineActivity.KEY_LOGIN_FRAGMENT);
	}

	static MineActivity registerScreen(MainActivity main) {
		FouthActivity fouth = mineTab(main);
		click(fouth, R.id.fourth_login_no_upsid_btnRegister);
		return mine(fouth, MineActivity.KEY_REGISTER_FRAGMENT);
	}

	/**
	 * Returns whatever fragment now fills the MineActivity container, which is how a test sees
	 * which screen the key selected.
	 */
	static Fragment shown(MineActivity mine) {
		return mine.getFragmentManager().findFragmentById(R.id.fragment_container_mine);
	}

	static String shownTexts(Activity a) {
		// Callers look for a label followed by "\n", as in "阿强\n", so one label cannot match as
		// part of a longer text.
		return AppHost.texts(a.getWindow().getDecorView());
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static void click(Activity a, int id) {
		// Every click is followed by AppHost.settle, so work the click queued gets a chance to run
		// before the caller reads the screen.
		a.findViewById(id).performClick();
		AppHost.settle();
	}

	static void tapRow(Activity a, int listId, int position) {
		ListView list = (ListView) a.findViewById(listId);
		// The row view is built from the adapter instead of taken from the visible children, so a
		// row can be clicked even if it is not laid out. The position also serves as the id
		// argument.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		AppHost.settle();
	}

	/** Types phone and password on LoginFragment and taps 登录; the toast shown once the answer, if any, is in. */
	static String tryLogin(MineActivity mine, String phone, String pwd) {
		type(mine, R.id.fragment_login_pyshone, phone);
		type(mine, R.id.fragment_login_pwd, pwd);
		click(mine, R.id.fragment_login_btnLogin);
		// The request counts as finished once the fragment_login_load indicator stops being
		// VISIBLE. The toast read afterwards is the server's answer, if one was shown.
		AppHost.waitFor(() -> mine.findViewById(R.id.fragment_login_load).getVisibility() != View.VISIBLE);
		return AppHost.toast();
	}

	/** 我的 → 登录 → the QQ or Weibo icon; the 我的 tab once the login screen has closed. */
	static FouthActivity signIn(int icon) {
		MainActivity main = AppHost.startMain();
		MineActivity mine = loginScreen(main);
		click(mine, icon);
		// Passes only if the login screen finishes and YSGlobal.bLogin becomes true. The callers
		// set the qq.* or weibo.* properties before calling, and assertCreated later expects the
		// account to carry those values.
		assertTrue(AppHost.waitFor(() -> mine.isFinishing() && YSGlobal.bLogin));
		return AppHost.openCurrentTab(main, FouthActivity.class).get();
	}

	/** On RegisterFragment: the phone typed, its SMS code asked for, typed, and 下一步. */
	static void verify(MineActivity mine, String phone) {
		type(mine, R.id.fragment_register_phone, phone);
		click(mine, R.id.fragment_register_getSecorityCode);
		// The code is read back from the SMSSDK log, so it must be requested by the click above
		// first.
		type(mine, R.id.fragment_register_security, smsCode(phone));
		click(mine, R.id.fragment_register_next);
	}

	static void submitInfo(MineActivity mine, String nickname, String pwd, String pwd2) {
		type(mine, R.id.register_info_nickname, nickname);
		type(mine, R.id.register_info_pwd, pwd);
		type(mine, R.id.register_info_pwd2, pwd2);
		click(mine, R.id.register_info_submit);
	}

	/** RegisterInfoFragment's photo dialog row tapped (0 拍照, 1 相册); the request the app started for it. */
	static IntentForResult choosePhoto(MineActivity mine, int row) {
		click(mine, R.id.register_info_choosePhoto);
		// The photo dialog's rows live in a ListView with the id listview_sex_listview1, found on
		// the latest AlertDialog.
		ListView rows = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listview_sex_listview1);
		rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
		// getNextStartedActivityForResult takes the request off the queue. The next call therefore
		// returns the following request, which crop relies on.
		return shadowOf(mine).getNextStartedActivityForResult();
	}

	static void crop(MineActivity mine) throws Exception {
		IntentForResult crop = shadowOf(mine).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		// Answers the crop request with an 800×800 JPEG. The registration test later expects the
		// server to hold a 512-wide photo.
		AppHost.answerWithPicture(mine, crop.intent, jpeg(800, 800), new Intent());
	}

	static String smsCode(String phone) {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SMSSDK");
		// Scans from the newest log entry back, so a phone that was sent several codes gets its
		// latest one. The code is the text after the last space: "verification code for
		// 13700000001: 4821" gives "4821".
		for (int i = logs.size() - 1; i >= 0; i--)
			if (logs.get(i).msg.startsWith("verification code for " + phone + ": "))
				return logs.get(i).msg.substring(logs.get(i).msg.lastIndexOf(' ') + 1);
		throw new AssertionError("no code sent to " + phone);
	}

	/** The base user info the server holds (LoginUserInfo.ashx; pwd for phone accounts only). */
	static JSONObject userInfo(String loginType, String loginId, String pwd) throws Exception {
		// The pwd pair is sent only when pwd is non-null, which the phone-type ("0") lookups use.
		// The answer is a JSON array, and its first object is returned.
		return new JSONArray(pwd == null ? Accounts.post("LoginUserInfo.ashx", "loginId", loginId, "loginType", loginType)
				: Accounts.post("LoginUserInfo.ashx", "pwd", pwd, "loginId", loginId, "loginType", loginType)).getJSONObject(0);
	}

	static byte[] jpeg(int w, int h) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank ARGB bitmap compressed at quality 90. Only its size matters, since the tests
		// read widths back.
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	static int servedWidth(String path) throws Exception {
		// Reads the path from the local server on port 9999 and decodes it, so the width shows
		// which uploaded image the server holds.
		try (InputStream in = new URL("http://127.0.0.1:9999/" + path).openStream()) {
			return BitmapFactory.decodeStream(in).getWidth();
		}
	}

	/** The width of an image in the app's files folder, or -1. */
	static int width(String file) {
		// decodeFile returns null for a missing or undecodable file, which gives -1.
		Bitmap b = BitmapFactory.decodeFile(AppHost.FILES + "/" + file);
		return b == null ? -1 : b.getWidth();
	}

	/** An image URL the server replacement serves: a phone user's photo uploaded through the server's calls. */
	static String servedImage(int w, int h) throws Exception {
		String id = Accounts.register("13900000009", "secret9", "图床", "男");
		Accounts.postMultipart("UpdateUserPhoto.ashx", new byte[][] { jpeg(w, h) }, "userId", id);
		return "http://www.server.example:9999/" + userInfo("0", "13900000009", "secret9").getString("ysUserPhoto");
	}

	static void assertCreated(FouthActivity fouth, String type, String loginId, String nickname, String sex, int photoWidth) throws Exception {
		// Looks the account up by login type and id with no password, as QQ (type "1") and Weibo
		// (type "2") accounts have none.
		JSONObject user = userInfo(type, loginId, null);
		assertEquals(YSFunctions.getSharedPreferences(fouth, "ysUserID"), user.getString("ysUserID"));
		// Nickname and sex are joined so one comparison covers both, for example "企鹅" + "女" gives
		// "企鹅女".
		assertEquals(nickname + sex, user.getString("ysUserNickname") + user.getString("ysUserSex"));
		// The stored photo must have the provider avatar's width, which shows the app downloaded
		// the avatar and re-uploaded it.
		assertEquals(photoWidth, servedWidth(user.getString("ysUserPhoto")));
		assertTrue(shownTexts(fouth).contains(nickname + "\n"));
	}

	// ---------------------------------------------------------------- jobs

	/** 1. Logged out: MineNoLoginFragment; logged in: MineHaveLoginFragment with the user, counts and rows. */
	@Test
	public void dashboardLoggedOutThenLoggedIn() throws Exception {
		MainActivity main = AppHost.startMain();
		FouthActivity fouth = mineTab(main);
		assertTrue(fouth.getFragmentManager().findFragmentById(R.id.fragment_container_fourth) instanceof MineNoLoginFragment);
		String shown = shownTexts(fouth);
		// Each dashboard label must appear with a trailing newline in the logged-out screen.
		for (String s : new String[] { "登录", "注册", "动态", "关注", "粉丝", "官方活动", "帖子收藏", "地址管理", "设置" })
			assertTrue(s + " in " + shown, shown.contains(s + "\n"));
		assertNotNull(((ImageView) fouth.findViewById(R.id.fourth_login_no_upsid_imgHead)).getDrawable());
		assertNotNull(((ImageView) fouth.findViewById(R.id.mine_no_login_upside_bg)).getDrawable());
		// The default cover image must already have been written to the files folder.
		assertTrue(width("UserHeadPhotoBgFileDefaultXu.jpg") > 0);
		// Logged out, row 4 and the fans title both send the user to the login screen, while row 7
		// opens settings directly.
		tapRow(fouth, R.id.listView1, 4);
		assertTrue(shown(mine(fouth, MineActivity.KEY_LOGIN_FRAGMENT)) instanceof LoginFragment);
		click(fouth, R.id.mine_no_login_upside_fansTitle);
		assertTrue(shown(mine(fouth, MineActivity.KEY_LOGIN_FRAGMENT)) instanceof LoginFragment);
		tapRow(fouth, R.id.listView1, 7);
		assertTrue(shown(mine(fouth, MineActivity.KEY_MINE_SETUP_FRAGMENT)) instanceof SetupFragment);

		String id = Accounts.register("13600000001", "secret1", "阿强", "男");
		Accounts.post("UpdateUserInfo.ashx", "userId", id, "field", "ysUserSignature", "fieldValue", "好好学习", "fieldValueType", "0");
		for (String phone : new String[] { "13600000002", "13600000003" })
			Accounts.post("FocusAdd.ashx", "userId", id, "userIdFans", Accounts.register(phone, "secret2", "粉丝" + phone, "女"), "focusType", "1");
		fouth = Accounts.login(main, "13600000001", "secret1");
		assertTrue(fouth.getFragmentManager().findFragmentById(R.id.fragment_container_fourth) instanceof MineHaveLoginFragment);
		assertTrue(shownTexts(fouth).contains("阿强\n好好学习\n"));
		int[] counts = { R.id.mine_have_login_upside_topicValue, R.id.mine_have_login_upside_focusValue, R.id.mine_have_login_upside_fansValue };
		String values = "";
		for (int c : counts)
			values += ((TextView) fouth.findViewById(c)).getText();
		// Topics, following and fans in that order: no topics, no follows and two fans read "0",
		// "0", "2", joined as "002".
		assertEquals("002", values);
		assertNotNull(((ImageView) fouth.findViewById(R.id.mine_have_login_upside_imgHead)).getDrawable());
		assertNotNull(((ImageView) fouth.findViewById(R.id.mine_have_login_upside_bg)).getDrawable());

		// taps, keys and screens are parallel arrays. The first four taps are view ids clicked
		// directly, and the last four are positions in mine_have_login_listView1.
		int[] taps = { R.id.mine_have_login_upside_margin, R.id.mine_have_login_upside_fansValue, R.id.mine_have_login_upside_focusTitle,
				R.id.mine_have_login_upside_topicTitle, 2, 4, 5, 7 };
		int[] keys = { MineActivity.KEY_MINEINFO_FRAGMENT, MineActivity.KEY_MINE_FANS_FRAGMENT, MineActivity.KEY_MINE_FOCUS_FRAGMENT,
				MineActivity.KEY_MINE_TOPIC_FRAGMENT, MineActivity.KEY_MINE_DAREN_LEVEL_FRAGMENT, MineActivity.KEY_MINE_TOPIC_FAVORITE_FRAGMENT,
				MineActivity.KEY_MINE_ADDRESS_OP_FRAGMENT, MineActivity.KEY_MINE_SETUP_FRAGMENT };
		Class<?>[] screens = { MineInfoFragment.class, FansFragment.class, FocusFragment.class, MyPageFragment.class,
				DarenLevelFragment.class, FavoriteFragment.class, AddressOpFragment.class, SetupFragment.class };
		for (int i = 0; i < taps.length; i++) {
			if (i < 4)
				click(fouth, taps[i]);
			else
				tapRow(fouth, R.id.mine_have_login_listView1, taps[i]);
			Fragment screen = shown(mine(fouth, keys[i]));
			assertTrue(screens[i].isInstance(screen));
			// Only the fans, following and topics screens (i from 1 to 3) are checked to carry the
			// user's id under MyPageFragment.User_ID.
			if (i > 0 && i < 4)
				assertEquals(id, screen.getArguments().getString(MyPageFragment.User_ID));
		}
	}

	/** 2. PhoneLogin then LoginUserInfo fill the prefs, the avatar and its cover are downloaded, the dashboard shows the user. */
	@Test
	public void phoneLogin() throws Exception {
		String id = Accounts.register("13800000001", "secret1", "小明", "男");
		// The avatar and cover use different widths (64 and 80), so width() shows which downloaded
		// file came from which upload.
		Accounts.postMultipart("UpdateUserPhoto.ashx", new byte[][] { jpeg(64, 48) }, "userId", id);
		Accounts.postMultipart("UpdateFQBgPhoto.ashx", new byte[][] { jpeg(80, 60) }, "userId", id);
		MainActivity main = AppHost.startMain();
		MineActivity mine = loginScreen(main);
		// The toast is not needed here; success is judged by the screen finishing.
		tryLogin(mine, "13800000001", "secret1");
		assertTrue(AppHost.waitFor(mine::isFinishing));
		assertTrue(YSGlobal.bLogin);
		assertEquals(id, YSFunctions.getSharedPreferences(mine, "ysUserID"));
		// The phone login keeps the plain password in the preferences under ysUserPwd.
		assertEquals("secret1", YSFunctions.getSharedPreferences(mine, "ysUserPwd"));
		assertEquals(64, width("userHeadPhoto.jpg"));
		assertEquals(80, width("userHeadPhotoBg.jpg"));
		assertTrue(shownTexts(AppHost.openCurrentTab(main, FouthActivity.class).get()).contains("小明\n"));
	}

	/** 3. A first QQ login creates the account with QQ's nickname, sex and avatar (QQWeiboVerify 3005, QQWeiboLogin). */
	@Test
	public void qqLogin() throws Exception {
		// The avatar URL must point at an image the local server holds, since the new account's
		// photo is checked to be 70 wide.
		System.setProperty("qq.avatar", servedImage(70, 50));
		System.setProperty("qq.openid", "QQ0PENID0001");
		System.setProperty("qq.nickname", "企鹅");
		System.setProperty("qq.gender", "女");
		// "1" is the login type the QQ account is looked up under.
		assertCreated(signIn(R.id.imgQQLogin), "1", "QQ0PENID0001", "企鹅", "女", 70);
	}

	/** 4. The same for Weibo (gender m → 男). */
	@Test
	public void weiboLogin() throws Exception {
		System.setProperty("weibo.avatar", servedImage(60, 40));
		System.setProperty("weibo.uid", "5550001");
		System.setProperty("weibo.nickname", "微博客");
		System.setProperty("weibo.gender", "m");
		assertCreated(signIn(R.id.imgSinaWeiboLogin), "2", "5550001", "微博客", "男", 60);
	}

	/** 5. 注册: phone, SMS code (a wrong one refused), gallery avatar cropped, nickname, password twice (a mismatch refused), sex. */
	@Test
	public void registration() throws Exception {
		MainActivity main = AppHost.startMain();
		MineActivity mine = registerScreen(main);
		type(mine, R.id.fragment_register_phone, "13700000001");
		click(mine, R.id.fragment_register_getSecorityCode);
		assertEquals("验证码已发送", AppHost.toast());
		String code = smsCode("13700000001");
		// Picks a code that surely differs from the real one: "1111" if the real code is "0000",
		// otherwise "0000".
		type(mine, R.id.fragment_register_security, code.equals("0000") ? "1111" : "0000");
		click(mine, R.id.fragment_register_next);
		assertEquals("验证码错误!", AppHost.toast());
		type(mine, R.id.fragment_register_security, code);
		click(mine, R.id.fragment_register_next);

		IntentForResult gallery = choosePhoto(mine, 1);
		assertEquals(RegisterInfoFragment.PHOTO_REQUEST_GALLERY, gallery.requestCode);
		File picked = new File(AppHost.FILES + "/temp/picked.jpg");
		Files.write(picked.toPath(), jpeg(300, 300));
		// The picked file is handed back as a RESULT_OK answer whose data is its file URI, as a
		// gallery would return it.
		shadowOf(mine).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		AppHost.settle();
		crop(mine);
		// The passwords differ ("secret7" and "secret8"), so submitting is refused and the screen
		// stays open for the retry.
		submitInfo(mine, "新同学", "secret7", "secret8");
		assertEquals("两次密码不一致!", AppHost.toast());
		// Choosing 女 before the second submit is what makes the stored sex read 女 below.
		click(mine, R.id.register_info_girl);
		submitInfo(mine, "新同学", "secret7", "secret7");
		assertTrue(AppHost.waitFor(mine::isFinishing));
		assertEquals("注册成功!", AppHost.toast());
		assertTrue(YSGlobal.bLogin);

		JSONObject user = userInfo("0", "13700000001", "secret7");
		// A successful PhoneLogin.ashx answers with the user's id, so it must equal the ysUserID
		// from LoginUserInfo.
		assertEquals(user.getString("ysUserID"), Accounts.post("PhoneLogin.ashx", "phone", "13700000001", "pwd", "secret7"));
		assertEquals("新同学女", user.getString("ysUserNickname") + user.getString("ysUserSex"));
		// The stored photo is expected to be 512 wide, although the crop answer was 800 wide.
		assertEquals(512, servedWidth(user.getString("ysUserPhoto")));
		assertTrue(shownTexts(AppHost.openCurrentTab(main, FouthActivity.class).get()).contains("新同学\n"));
	}

	/** 6. 登录 → 忘记密码 → RegisterFragment(8002) → FindPwdFragment → PhoneFindPwd; the new password then logs in. */
	@Test
	public void forgottenPassword() throws Exception {
		Accounts.register("13500000001", "oldpass", "小李", "男");
		MainActivity main = AppHost.startMain();
		MineActivity mine = loginScreen(main);
		click(mine, R.id.fragment_login_btnForgetPwd);
		// The 忘记密码 button opens the register screen titled 重置密码, and verify runs the same
		// phone-and-code steps there.
		assertTrue(shownTexts(mine).contains("重置密码\n"));
		verify(mine, "13500000001");
		type(mine, R.id.find_pwd_pwd, "newpass");
		type(mine, R.id.find_pwd_pwd2, "newpass");
		click(mine, R.id.find_pwd_submit);
		assertTrue(AppHost.waitFor(mine::isFinishing));
		assertEquals("修改密码成功，请从新登录！", AppHost.toast());
		// The old password must no longer log in: PhoneLogin.ashx answers "3003" for it instead of
		// a user id.
		assertEquals("3003", Accounts.post("PhoneLogin.ashx", "phone", "13500000001", "pwd", "oldpass"));
		assertTrue(shownTexts(Accounts.login(main, "13500000001", "newpass")).contains("小李\n"));
	}
}
