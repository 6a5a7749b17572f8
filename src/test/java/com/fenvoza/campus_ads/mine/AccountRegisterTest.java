package com.fenvoza.campus_ads.mine;

import static com.fenvoza.campus_ads.mine.AccountSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.fenvoza.campus_ads.Accounts;
import com.fenvoza.campus_ads.AppHost;
import com.fenvoza.campus_ads.FouthActivity;
import com.fenvoza.campus_ads.MainActivity;
import com.fenvoza.campus_ads.MineActivity;
import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.ysclasses.YSGlobal;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

/** Registration: 注册 → RegisterFragment(8001) with the SMS code → RegisterInfoFragment → PhoneRegister → logged in. */
@RunWith(RobolectricTestRunner.class)
public class AccountRegisterTest {

	@Before
	public void setUp() {
		AppHost.prepare();
	}

	/** 我的 → 注册 → the phone verified by its SMS code; the MineActivity showing RegisterInfoFragment. */
	static MineActivity verifiedPhone(MainActivity main, String phone) {
		FouthActivity fouth = mineTab(main);
		click(fouth, R.id.fourth_login_no_upsid_btnRegister);
		MineActivity mine = mine(fouth, MineActivity.KEY_REGISTER_FRAGMENT);
		type(mine, R.id.fragment_register_phone, phone);
		click(mine, R.id.fragment_register_getSecorityCode);
		assertEquals("验证码已发送", toast());
		type(mine, R.id.fragment_register_security, smsCode(phone));
		click(mine, R.id.fragment_register_next);
		return mine;
	}

	/** The photo dialog's row chosen; the request the app started for it. */
	static ShadowActivity.IntentForResult choosePhoto(MineActivity mine, int row) {
		click(mine, R.id.register_info_choosePhoto);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		ListView rows = (ListView) dialog.findViewById(R.id.listview_sex_listview1);
		rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
		return shadowOf(mine).getNextStartedActivityForResult();
	}

	/** The crop app's answer: it writes the cropped image where the app asked. */
	static void crop(MineActivity mine, byte[] image) throws Exception {
		ShadowActivity.IntentForResult crop = shadowOf(mine).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		Files.write(new File(((Uri) crop.intent.getParcelableExtra("output")).getPath()).toPath(), image);
		shadowOf(mine).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		AppHost.settle();
	}

	@Test
	public void registerWithSmsCodeGalleryAvatarAndSexThenLoggedIn() throws Exception {
		MainActivity main = AppHost.startMain();
		FouthActivity fouth = mineTab(main);
		click(fouth, R.id.fourth_login_no_upsid_btnRegister);
		MineActivity mine = mine(fouth, MineActivity.KEY_REGISTER_FRAGMENT);
		assertTrue(AppHost.texts(mine.getWindow().getDecorView()).contains("注册\n"));
		type(mine, R.id.fragment_register_phone, "13700000001");
		click(mine, R.id.fragment_register_getSecorityCode);
		String code = smsCode("13700000001");
		type(mine, R.id.fragment_register_security, code.equals("0000") ? "1111" : "0000");
		click(mine, R.id.fragment_register_next);
		assertEquals("验证码错误!", toast());
		type(mine, R.id.fragment_register_security, code);
		click(mine, R.id.fragment_register_next);

		ShadowActivity.IntentForResult gallery = choosePhoto(mine, 1);
		assertEquals(RegisterInfoFragment.PHOTO_REQUEST_GALLERY, gallery.requestCode);
		File picked = new File(AppHost.FILES + "/temp/picked.jpg");
		Files.write(picked.toPath(), jpeg(300, 300));
		shadowOf(mine).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		AppHost.settle();
		crop(mine, jpeg(800, 800));

		type(mine, R.id.register_info_nickname, "新同学");
		type(mine, R.id.register_info_pwd, "secret7");
		type(mine, R.id.register_info_pwd2, "secret8");
		click(mine, R.id.register_info_submit);
		assertEquals("两次密码不一致!", toast());
		type(mine, R.id.register_info_pwd2, "secret7");
		click(mine, R.id.register_info_girl);
		click(mine, R.id.register_info_submit);
		assertTrue(AppHost.waitFor(mine::isFinishing));
		assertEquals("注册成功!", toast());
		assertTrue(YSGlobal.bLogin);

		String id = Accounts.post("PhoneLogin.ashx", "phone", "13700000001", "pwd", "secret7");
		JSONObject user = new JSONArray(Accounts.post("LoginUserInfo.ashx", "pwd", "secret7", "loginId", "13700000001", "loginType", "0")).getJSONObject(0);
		assertEquals(id, user.getString("ysUserID"));
		assertEquals("新同学", user.getString("ysUserNickname"));
		assertEquals("女", user.getString("ysUserSex"));
		assertEquals(512, servedWidth(user.getString("ysUserPhoto")));
		fouth = AppHost.openCurrentTab(main, FouthActivity.class).get();
		assertTrue(AppHost.texts(fouth.getWindow().getDecorView()).contains("新同学\n"));
	}
}
