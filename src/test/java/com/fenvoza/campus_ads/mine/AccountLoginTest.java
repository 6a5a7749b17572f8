package com.fenvoza.campus_ads.mine;

import static com.fenvoza.campus_ads.mine.AccountSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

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
		View head = fouth.findViewById(R.id.mine_have_login_upside_margin);
		String shown = AppHost.texts(fouth.getWindow().getDecorView());
		assertTrue(shown, shown.contains("小明\n天天向上\n"));
		assertEquals("1", ((android.widget.TextView) fouth.findViewById(R.id.mine_have_login_upside_fansValue)).getText().toString());
	}
}
