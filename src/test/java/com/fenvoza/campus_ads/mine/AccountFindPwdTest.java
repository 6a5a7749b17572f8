package com.fenvoza.campus_ads.mine;

import static com.fenvoza.campus_ads.mine.AccountSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvoza.campus_ads.Accounts;
import com.fenvoza.campus_ads.AppHost;
import com.fenvoza.campus_ads.FouthActivity;
import com.fenvoza.campus_ads.MainActivity;
import com.fenvoza.campus_ads.MineActivity;
import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.ysclasses.YSFunctions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Forgotten password: 登录 → 忘记密码 → RegisterFragment(8002) → FindPwdFragment → PhoneFindPwd. */
@RunWith(RobolectricTestRunner.class)
public class AccountFindPwdTest {

	@Before
	public void setUp() {
		AppHost.prepare();
	}

	/** 我的 → 登录 → 忘记密码 → the phone verified by its SMS code; the MineActivity showing FindPwdFragment. */
	static MineActivity verifiedForReset(MainActivity main, String phone) {
		FouthActivity fouth = mineTab(main);
		click(fouth, R.id.fourth_login_no_upsid_btnLogin);
		MineActivity mine = mine(fouth, MineActivity.KEY_LOGIN_FRAGMENT);
		click(mine, R.id.fragment_login_btnForgetPwd);
		assertTrue(AppHost.texts(mine.getWindow().getDecorView()).contains("重置密码\n"));
		type(mine, R.id.fragment_register_phone, phone);
		click(mine, R.id.fragment_register_getSecorityCode);
		type(mine, R.id.fragment_register_security, smsCode(phone));
		click(mine, R.id.fragment_register_next);
		assertTrue(mine.getFragmentManager().findFragmentById(R.id.fragment_container_mine) instanceof FindPwdFragment);
		return mine;
	}

	@Test
	public void aNewPasswordSetBySmsCheckThenLogsIn() throws Exception {
		String id = Accounts.register("13500000001", "oldpass", "小李", "男");
		MainActivity main = AppHost.startMain();
		MineActivity mine = verifiedForReset(main, "13500000001");
		type(mine, R.id.find_pwd_pwd, "newpass");
		type(mine, R.id.find_pwd_pwd2, "newpass");
		click(mine, R.id.find_pwd_submit);
		assertTrue(AppHost.waitFor(mine::isFinishing));
		assertEquals("修改密码成功，请从新登录！", toast());
		assertEquals("3003", Accounts.post("PhoneLogin.ashx", "phone", "13500000001", "pwd", "oldpass"));

		FouthActivity fouth = Accounts.login(main, "13500000001", "newpass");
		assertEquals(id, YSFunctions.getSharedPreferences(fouth, "ysUserID"));
		assertTrue(AppHost.texts(fouth.getWindow().getDecorView()).contains("小李\n"));
	}

	@Test
	public void newPasswordIsCheckedAndAnUnregisteredPhoneFails() throws Exception {
		MineActivity mine = verifiedForReset(AppHost.startMain(), "13500000002");
		type(mine, R.id.find_pwd_pwd, "newpass");
		type(mine, R.id.find_pwd_pwd2, "newpas5");
		click(mine, R.id.find_pwd_submit);
		assertEquals("两次密码不一致!", toast());
		type(mine, R.id.find_pwd_pwd, "new12");
		type(mine, R.id.find_pwd_pwd2, "new12");
		click(mine, R.id.find_pwd_submit);
		assertEquals("请输入6-15位的密码!", toast());
		assertFalse(mine.isFinishing());
		type(mine, R.id.find_pwd_pwd, "newpass");
		type(mine, R.id.find_pwd_pwd2, "newpass");
		click(mine, R.id.find_pwd_submit);
		assertTrue(AppHost.waitFor(mine::isFinishing));
		assertEquals("密码修改失败!", toast());
	}
}
