package com.fenvoza.campus_ads.mine;

import static com.fenvoza.campus_ads.mine.AccountSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.fenvoza.campus_ads.Accounts;
import com.fenvoza.campus_ads.AppHost;
import com.fenvoza.campus_ads.FouthActivity;
import com.fenvoza.campus_ads.MainActivity;
import com.fenvoza.campus_ads.MineActivity;
import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.ysclasses.YSFunctions;
import com.fenvoza.campus_ads.ysclasses.YSGlobal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Phone login (LoginFragment): PhoneLogin, then LoginUserInfo, the avatar and its cover, the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {

	@Before
	public void setUp() {
		AppHost.prepare();
	}

	@Test
	public void phoneLoginFillsThePrefsDownloadsTheAvatarAndShowsTheUser() throws Exception {
		String id = Accounts.register("13800000001", "secret1", "小明", "男");
		upload("UpdateUserPhoto.ashx", jpeg(64, 48), "userId", id);
		upload("UpdateFQBgPhoto.ashx", jpeg(80, 60), "userId", id);
		Accounts.post("UpdateUserInfo.ashx", "userId", id, "field", "ysUserSignature", "fieldValue", "天天向上", "fieldValueType", "0");
		String fan = Accounts.register("13800000002", "secret2", "小红", "女");
		Accounts.post("FocusAdd.ashx", "userId", id, "userIdFans", fan, "focusType", "1");

		MainActivity main = AppHost.startMain();
		FouthActivity fouth = mineTab(main);
		click(fouth, R.id.fourth_login_no_upsid_btnLogin);
		MineActivity mine = mine(fouth, MineActivity.KEY_LOGIN_FRAGMENT);
		type(mine, R.id.fragment_login_pyshone, "13800000001");
		type(mine, R.id.fragment_login_pwd, "secret1");
		click(mine, R.id.fragment_login_btnLogin);
		assertTrue(AppHost.waitFor(mine::isFinishing));

		assertTrue(YSGlobal.bLogin);
		assertEquals(id, YSFunctions.getSharedPreferences(mine, "ysUserID"));
		assertEquals("secret1", YSFunctions.getSharedPreferences(mine, "ysUserPwd"));
		assertEquals(64, width("userHeadPhoto.jpg"));
		assertEquals(80, width("userHeadPhotoBg.jpg"));
		fouth = AppHost.openCurrentTab(main, FouthActivity.class).get();
		String shown = AppHost.texts(fouth.getWindow().getDecorView());
		assertTrue(shown, shown.contains("小明\n天天向上\n"));
		assertEquals("1", ((TextView) fouth.findViewById(R.id.mine_have_login_upside_fansValue)).getText().toString());
	}

	/** 我的 → 登录: the MineActivity showing LoginFragment. */
	private static MineActivity loginScreen() {
		FouthActivity fouth = mineTab(AppHost.startMain());
		click(fouth, R.id.fourth_login_no_upsid_btnLogin);
		return mine(fouth, MineActivity.KEY_LOGIN_FRAGMENT);
	}

	/** Types phone and password and taps 登录; the toast then shown, once the answer (if any) is in. */
	private static String tryLogin(MineActivity mine, String phone, String pwd) {
		type(mine, R.id.fragment_login_pyshone, phone);
		type(mine, R.id.fragment_login_pwd, pwd);
		click(mine, R.id.fragment_login_btnLogin);
		AppHost.waitFor(() -> mine.findViewById(R.id.fragment_login_load).getVisibility() != View.VISIBLE);
		return toast();
	}

	@Test
	public void phoneOf11DigitsAndPasswordOf6AreCheckedBeforeTheServerIsAsked() throws Exception {
		Accounts.register("13800000003", "abc123", "小刚", "男");
		MineActivity mine = loginScreen();
		assertEquals("手机号格式不正确!", tryLogin(mine, "1380000000", "abc123"));
		assertEquals("手机号格式不正确!", tryLogin(mine, "138000000033", "abc123"));
		assertEquals("请输入6-15位的密码!", tryLogin(mine, "13800000003", "abc12"));
		assertFalse(mine.isFinishing());
		tryLogin(mine, "13800000003", "abc123");
		assertTrue(AppHost.waitFor(() -> mine.isFinishing() && YSGlobal.bLogin));
	}

	@Test
	public void unknownPhoneAndWrongPasswordGiveTheirMessagesAndStayLoggedOut() throws Exception {
		Accounts.register("13800000004", "secret4", "小芳", "女");
		MineActivity mine = loginScreen();
		assertEquals("该手机号尚未注册！", tryLogin(mine, "13800000005", "secret4"));
		assertEquals("登录密码错误！", tryLogin(mine, "13800000004", "secret5"));
		assertEquals(View.INVISIBLE, mine.findViewById(R.id.fragment_login_load).getVisibility());
		assertFalse(mine.isFinishing());
		assertFalse(YSGlobal.bLogin);
		assertEquals("", YSFunctions.getSharedPreferences(mine, "ysUserID"));
	}
}
