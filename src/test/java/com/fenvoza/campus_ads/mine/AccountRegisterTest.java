package com.fenvoza.campus_ads.mine;

import static com.fenvoza.campus_ads.mine.AccountSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.robolectric.shadows.ShadowLog;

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

	@Test
	public void phoneAndCodeAreCheckedBeforeTheInfoScreen() {
		MainActivity main = AppHost.startMain();
		FouthActivity fouth = mineTab(main);
		click(fouth, R.id.fourth_login_no_upsid_btnRegister);
		MineActivity mine = mine(fouth, MineActivity.KEY_REGISTER_FRAGMENT);
		type(mine, R.id.fragment_register_phone, "1370000000");
		click(mine, R.id.fragment_register_getSecorityCode);
		assertEquals("手机号格式不正确!", toast());
		assertTrue(ShadowLog.getLogsForTag("SMSSDK").isEmpty());
		type(mine, R.id.fragment_register_phone, "13700000002");
		click(mine, R.id.fragment_register_getSecorityCode);
		click(mine, R.id.fragment_register_next);
		assertEquals("请输入验证码!", toast());
		type(mine, R.id.fragment_register_security, smsCode("13700000002"));
		type(mine, R.id.fragment_register_phone, "1370000000");
		click(mine, R.id.fragment_register_next);
		assertEquals("手机号格式不正确!", toast());
		assertTrue(mine.getFragmentManager().findFragmentById(R.id.fragment_container_mine) instanceof RegisterFragment);
	}

	@Test
	public void infoIsCheckedAndATakenPhoneIsRefused() throws Exception {
		Accounts.register("13700000003", "secret3", "先来的", "男");
		MainActivity main = AppHost.startMain();
		MineActivity mine = verifiedPhone(main, "13700000003");
		type(mine, R.id.register_info_pwd, "secret4");
		type(mine, R.id.register_info_pwd2, "secret4");
		click(mine, R.id.register_info_submit);
		assertEquals("请将信息填写完整!", toast());
		type(mine, R.id.register_info_nickname, "后来的");
		type(mine, R.id.register_info_pwd, "sec45");
		type(mine, R.id.register_info_pwd2, "sec45");
		click(mine, R.id.register_info_submit);
		assertEquals("请输入6-15位的密码!", toast());
		type(mine, R.id.register_info_pwd, "secret4");
		type(mine, R.id.register_info_pwd2, "secret4");
		click(mine, R.id.register_info_submit);
		AppHost.waitFor(() -> toast().equals("注册失败，请重试"));
		assertEquals("注册失败，请重试", toast());
		assertFalse(mine.isFinishing());
		assertFalse(YSGlobal.bLogin);
		assertEquals("3003", Accounts.post("PhoneLogin.ashx", "phone", "13700000003", "pwd", "secret4"));
	}

	@Test
	public void aCameraPhotoIsCroppedAndSentAsTheAvatar() throws Exception {
		MineActivity mine = verifiedPhone(AppHost.startMain(), "13700000004");
		ShadowActivity.IntentForResult camera = choosePhoto(mine, 0);
		assertEquals(RegisterInfoFragment.PHOTO_REQUEST_TAKEPHOTO, camera.requestCode);
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.getAction());
		Files.write(new File(((Uri) camera.intent.getParcelableExtra("output")).getPath()).toPath(), jpeg(640, 480));
		shadowOf(mine).receiveResult(camera.intent, Activity.RESULT_OK, null);
		AppHost.settle();
		crop(mine, jpeg(800, 800));
		type(mine, R.id.register_info_nickname, "拍照的");
		type(mine, R.id.register_info_pwd, "secret5");
		type(mine, R.id.register_info_pwd2, "secret5");
		click(mine, R.id.register_info_submit);
		assertTrue(AppHost.waitFor(mine::isFinishing));
		JSONObject user = new JSONArray(Accounts.post("LoginUserInfo.ashx", "pwd", "secret5", "loginId", "13700000004", "loginType", "0")).getJSONObject(0);
		assertEquals(512, servedWidth(user.getString("ysUserPhoto")));
		assertEquals("男", user.getString("ysUserSex"));
	}

	/** No photo chosen: the default avatar is sent; the new user is then logged in as a phone account (修改密码 works). */
	@Test
	public void withoutAPhotoTheDefaultAvatarIsSentAndThePhoneAccountIsLoggedIn() throws Exception {
		MainActivity main = AppHost.startMain();
		MineActivity mine = verifiedPhone(main, "13700000005");
		type(mine, R.id.register_info_nickname, "没头像");
		type(mine, R.id.register_info_pwd, "secret6");
		type(mine, R.id.register_info_pwd2, "secret6");
		click(mine, R.id.register_info_submit);
		assertTrue(AppHost.waitFor(mine::isFinishing));
		JSONObject user = new JSONArray(Accounts.post("LoginUserInfo.ashx", "pwd", "secret6", "loginId", "13700000005", "loginType", "0")).getJSONObject(0);
		assertEquals(96, servedWidth(user.getString("ysUserPhoto")));

		FouthActivity fouth = AppHost.openCurrentTab(main, FouthActivity.class).get();
		click(fouth, R.id.mine_have_login_upside_margin);
		MineActivity profile = mine(fouth, MineActivity.KEY_MINEINFO_FRAGMENT);
		ListView rows = (ListView) profile.findViewById(R.id.fragment_mine_info_listView1);
		rows.performItemClick(rows.getAdapter().getView(7, null, rows), 7, 7);
		AppHost.settle();
		type(profile, R.id.modify_pwd_old, "secret6");
		type(profile, R.id.modify_pwd_pwd, "secret7");
		type(profile, R.id.modify_pwd_pwd2, "secret7");
		click(profile, R.id.modify_pwd_submit);
		assertEquals("修改密码成功，请从新登录！", toast());
		assertEquals(user.getString("ysUserID"), Accounts.post("PhoneLogin.ashx", "phone", "13700000005", "pwd", "secret7"));
	}
}
