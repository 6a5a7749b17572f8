/*
 * Robolectric tests for the rules behind the profile screens: MineActivity's profile list and the
 * Mine2Activity and ProvinceCTActivity editors it opens. Native graphics are on because the tests
 * make real JPEG pictures with jpeg(). setUp registers one phone account and starts MainActivity
 * into main, and most tests then call loginAndOpenProfile, which stores the profile screen in
 * mine. A test acts on the numbered rows, then checks the server record through server(n), the
 * shared preferences or the toast. tearDown clears the qq.* system properties that the QQ test
 * sets; they belong to the whole JVM and would otherwise stay set for the tests that follow.
 */
package com.fenvoza.campus_ads.mine;

import static com.fenvoza.campus_ads.mine.ProfileJobsTest.PHONE;
import static com.fenvoza.campus_ads.mine.ProfileJobsTest.PWD;
import static com.fenvoza.campus_ads.mine.ProfileJobsTest.allRows;
import static com.fenvoza.campus_ads.mine.ProfileJobsTest.clickRow;
import static com.fenvoza.campus_ads.mine.ProfileJobsTest.jpeg;
import static com.fenvoza.campus_ads.mine.ProfileJobsTest.openProfile;
import static com.fenvoza.campus_ads.mine.ProfileJobsTest.openRow;
import static com.fenvoza.campus_ads.mine.ProfileJobsTest.pick;
import static com.fenvoza.campus_ads.mine.ProfileJobsTest.rowView;
import static com.fenvoza.campus_ads.mine.ProfileJobsTest.rows;
import static com.fenvoza.campus_ads.mine.ProfileJobsTest.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fenvoza.campus_ads.Accounts;
import com.fenvoza.campus_ads.AppHost;
import com.fenvoza.campus_ads.FouthActivity;
import com.fenvoza.campus_ads.MainActivity;
import com.fenvoza.campus_ads.Mine2Activity;
import com.fenvoza.campus_ads.MineActivity;
import com.fenvoza.campus_ads.ProvinceCTActivity;
import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.YSArea;
import com.fenvoza.campus_ads.YSStrings;
import com.fenvoza.campus_ads.ysclasses.YSFunctions;
import com.fenvoza.campus_ads.ysclasses.YSGlobal;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules the profile jobs rest on: input checks, cancelled steps, only changed fields sent, phone accounts only. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileRulesTest {
	/**
	 * Started in setUp; every login goes through it.
	 */
	MainActivity main;
	/**
	 * The profile screen, set by loginAndOpenProfile or by the QQ test.
	 */
	MineActivity mine;

	@Before
	public void setUp() throws Exception {
		AppHost.prepare();
		// The phone account that PHONE and PWD log into, with nickname 小明 and sex 男.
		Accounts.register(PHONE, PWD, "小明", "男");
		main = AppHost.startMain();
	}

	@After
	public void tearDown() {
		// Only qqAccountCannotChangeItsPassword sets these properties, but clearing them after
		// every test keeps that identity out of the other tests.
		System.clearProperty("qq.openid");
		System.clearProperty("qq.nickname");
		System.clearProperty("qq.avatar");
	}

	void loginAndOpenProfile() {
		mine = openProfile(Accounts.login(main, PHONE, PWD));
	}

	/**
	 * The avatar flow is checked in three cases. A camera shot cancelled starts no crop. A gallery
	 * picture always goes on to a crop of that same file. Only a crop that returns a picture
	 * changes the photo on the server.
	 */
	@Test
	public void avatarCancelledCameraOrCropUploadsNothingAndAGalleryPictureIsCropped() throws Exception {
		loginAndOpenProfile();
		// The server's photo before any change, compared against at the end.
		String photo = server(0).getString("ysUserPhoto");
		clickRow(rows(mine), 1);
		// Choice 0 of the dialog is the camera; its result comes back cancelled with no data.
		pick(ShadowDialog.getLatestDialog(), R.id.listview_sex_listview1, 0); // 拍照, then back without a picture
		shadowOf(mine).receiveResult(shadowOf(mine).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		// If anything was started after the camera, it must not be the crop screen.
		IntentForResult next = shadowOf(mine).getNextStartedActivityForResult(); // the last started, if any
		assertFalse("no crop", next != null && "com.android.camera.action.CROP".equals(next.intent.getAction()));

		File picked = new File(AppHost.context().getCacheDir(), "gallery.jpg");
		Files.write(picked.toPath(), jpeg(Color.BLUE));
		// First the crop is cancelled, then it is completed; only the second round may change the
		// photo.
		for (boolean cropDone : new boolean[] { false, true }) {
			clickRow(rows(mine), 1);
			pick(ShadowDialog.getLatestDialog(), R.id.listview_sex_listview1, 1); // 从手机相册选择
			IntentForResult gallery = shadowOf(mine).getNextStartedActivityForResult();
			// The started intent wraps the real GET_CONTENT request in EXTRA_INTENT.
			Intent get = gallery.intent.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_GET_CONTENT + " image/*", get.getAction() + " " + get.getType());
			shadowOf(mine).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
			IntentForResult crop = shadowOf(mine).getNextStartedActivityForResult();
			// The crop works on the Uri that the gallery returned.
			assertEquals(Uri.fromFile(picked), crop.intent.getData());
			if (cropDone)
				AppHost.answerWithPicture(mine, crop.intent, jpeg(Color.BLUE), null);
			else
				shadowOf(mine).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
			AppHost.settle();
			// The photo differs from the old one exactly when the crop was completed.
			assertEquals(cropDone, !photo.equals(server(0).getString("ysUserPhoto")));
		}
	}

	/**
	 * A 15-character name brings the counter to 0. An empty name is refused and the screen stays
	 * open. A save made with no network shows the lost-network text and changes neither the server
	 * nor the stored nickname.
	 */
	@Test
	public void nicknameCounterStopsAtZeroAndARejectedOrOfflineSaveKeepsTheOldName() throws Exception {
		loginAndOpenProfile();
		Mine2Activity edit = openRow(mine, 2, Mine2Activity.class).get();
		EditText text = edit.findViewById(R.id.modify_nickname_textValue);
		// Fifteen characters, so the remaining count reads 0.
		text.setText("一二三四五六七八九十一二三四五");
		assertEquals("0", ((TextView) edit.findViewById(R.id.modify_nickname_remainNum)).getText().toString());

		text.setText("");
		edit.findViewById(R.id.modify_nickname_save).performClick();
		AppHost.settle();
		assertEquals("修改昵称失败", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());

		ConnectivityManager cm = (ConnectivityManager) AppHost.context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the save is never sent.
		shadowOf(cm).setActiveNetworkInfo(null);
		text.setText("离线昵称");
		edit.findViewById(R.id.modify_nickname_save).performClick();
		AppHost.settle();
		assertEquals(YSStrings.String_NetLose, AppHost.toast());
		assertEquals("小明", server(0).getString("ysUserNickname"));
		// The local copy of the nickname is also left as it was.
		assertEquals("小明", YSFunctions.getSharedPreferences(edit, "ysUserNickname"));
	}

	@Test
	public void signatureIgnoresTheEnterKey() {
		loginAndOpenProfile();
		Mine2Activity edit = openRow(mine, 3, Mine2Activity.class).get();
		EditText text = edit.findViewById(R.id.modify_signature_textValue);
		text.setText("");
		for (int key : new int[] { KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_B }) {
			// Each key is sent as a press and a release, as typing would.
			text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		}
		assertEquals("ab", text.getText().toString());
	}

	/**
	 * The job is changed on the server after the profile was loaded. Looking at 职业 without
	 * changing it, cancelling the sex dialog and picking 已婚 must then save only the marital state,
	 * so the job set elsewhere and the sex both survive.
	 */
	@Test
	public void basicInfoSavesOnlyTheFieldsChangedHere() throws Exception {
		loginAndOpenProfile();
		String id = YSFunctions.getSharedPreferences(mine, "ysUserID");
		// the same account edited elsewhere meanwhile
		assertEquals("2101", Accounts.post("UpdateUserInfoOther.ashx", "userId", id, "field", "ysUserJob", "fieldValue", "医生", "fieldValueType", "0"));
		ActivityController<Mine2Activity> infoScreen = openRow(mine, 5, Mine2Activity.class);
		ListView list = infoScreen.get().findViewById(R.id.basic_user_info_listView1);
		Button editSave = infoScreen.get().findViewById(R.id.basic_user_info_edit);
		// The first click opens the list for editing; the click at 404 saves.
		editSave.performClick();
		// Row 11 is 职业; leaving it by back changes nothing.
		ProvinceCTActivity job = AppHost.follow(clickRow(list, 11), ProvinceCTActivity.class).get(); // 职业 looked at, left as it was
		job.findViewById(R.id.modify_userinfo_text_back).performClick();
		// Brings the info screen back to the front, as after returning from the child screen.
		infoScreen.pause().resume();
		clickRow(list, 2);
		// Choice 2 of the sex dialog is 取消.
		pick(ShadowDialog.getLatestDialog(), R.id.listview_sex_listview1, 2); // 取消
		clickRow(list, 4);
		// Row 4's dialog with choice 3 sets 已婚.
		pick(ShadowDialog.getLatestDialog(), R.id.listview_sex_listview1, 3); // 已婚
		editSave.performClick();
		AppHost.settle();
		assertEquals("更新数据成功", ShadowToast.getTextOfLatestToast());
		// 已婚 from this screen, with 医生 still the job set by the other edit.
		assertEquals("已婚 医生", server(1).getString("ysUserLoveState") + " " + server(1).getString("ysUserJob"));
		assertEquals("男", server(0).getString("ysUserSex"));
	}

	/**
	 * A province and a city are picked, but every level of the picker is then backed out of; the
	 * place must stay empty both on the list and on the server after a save.
	 */
	@Test
	public void placePickerBackedOutOfKeepsTheOldPlace() throws Exception {
		loginAndOpenProfile();
		ActivityController<Mine2Activity> infoScreen = openRow(mine, 5, Mine2Activity.class);
		ListView list = infoScreen.get().findViewById(R.id.basic_user_info_listView1);
		infoScreen.get().findViewById(R.id.basic_user_info_edit).performClick();
		ProvinceCTActivity place = AppHost.follow(clickRow(list, 9), ProvinceCTActivity.class).get();
		clickRow((ListView) place.findViewById(R.id.province_listView1), 0); // 广东省
		clickRow((ListView) place.findViewById(R.id.city_listView1), 0); // 广州市
		// Each back goes up one level inside the same activity; only the back from the province
		// level closes it.
		place.findViewById(R.id.town_back).performClick();
		AppHost.settle();
		place.findViewById(R.id.city_back).performClick();
		AppHost.settle();
		place.findViewById(R.id.province_back).performClick();
		assertTrue(place.isFinishing());
		infoScreen.pause().resume();
		// No row shows part of the abandoned place.
		assertFalse(allRows(list).contains("广"));
		infoScreen.get().findViewById(R.id.basic_user_info_edit).performClick();
		AppHost.settle();
		assertEquals("", server(1).getString("ysLiveProvince") + server(1).getString("ysLiveCity"));
	}

	/** A text screen and the place picker recreated by the system (a restore after the process was gone) come back as they were. */
	@Test
	public void recreatedTextScreenAndPlacePickerComeBackAsTheyWere() throws Exception {
		loginAndOpenProfile();
		ActivityController<Mine2Activity> infoScreen = openRow(mine, 5, Mine2Activity.class);
		ListView list = infoScreen.get().findViewById(R.id.basic_user_info_listView1);
		infoScreen.get().findViewById(R.id.basic_user_info_edit).performClick();
		ActivityController<ProvinceCTActivity> job = AppHost.follow(clickRow(list, 11), ProvinceCTActivity.class);
		// A recreated job screen keeps its hint and its 15-character limit.
		job.recreate();
		AppHost.settle();
		EditText text = job.get().findViewById(R.id.modify_userinfo_text_textvalue);
		assertEquals("职业", text.getHint().toString());
		text.setText("123456789012345678901234567890");
		assertEquals(15, text.getText().length());
		text.setText("教师");
		job.get().findViewById(R.id.modify_userinfo_text_back).performClick();
		infoScreen.pause().resume();

		ActivityController<ProvinceCTActivity> place = AppHost.follow(clickRow(list, 9), ProvinceCTActivity.class);
		clickRow((ListView) place.get().findViewById(R.id.province_listView1), 0); // 广东省
		clickRow((ListView) place.get().findViewById(R.id.city_listView1), 0); // 广州市
		// Recreated with a province and a city already chosen, the picker must still offer that
		// city's towns.
		place.recreate();
		AppHost.settle();
		clickRow((ListView) place.get().findViewById(R.id.town_listView1), 0);
		// Picking a town closes the picker.
		assertTrue(place.get().isFinishing());
		infoScreen.pause().resume();
		infoScreen.get().findViewById(R.id.basic_user_info_edit).performClick();
		AppHost.settle();
		// The expected town is the first town of the first city of the first province in YSArea,
		// the rows tapped above.
		assertEquals("教师 广东省 广州市 " + YSArea.listProvinces.get(0).listCity.get(0).listTown.get(0), server(1).getString("ysUserJob") + " "
				+ server(1).getString("ysLiveProvince") + " " + server(1).getString("ysLiveCity") + " " + server(1).getString("ysLiveTown"));
	}

	@Test
	public void infoTextFieldsAreCutToTheirLength() {
		loginAndOpenProfile();
		Mine2Activity info = openRow(mine, 5, Mine2Activity.class).get();
		ListView list = info.findViewById(R.id.basic_user_info_listView1);
		info.findViewById(R.id.basic_user_info_edit).performClick();
		// Pairs of row index and maximum length: 真实姓名 10, 职业 15, 手机 11, 邮箱 25.
		int[][] rowAndLength = { { 1, 10 }, { 11, 15 }, { 15, 11 }, { 17, 25 } }; // 真实姓名, 职业, 手机, 邮箱
		for (int[] r : rowAndLength) {
			// Each row opens its own editor, which is only checked and not closed.
			ProvinceCTActivity screen = AppHost.follow(clickRow(list, r[0]), ProvinceCTActivity.class).get();
			EditText text = screen.findViewById(R.id.modify_userinfo_text_textvalue);
			text.setText("123456789012345678901234567890");
			assertEquals(r[1], text.getText().length());
		}
		info.findViewById(R.id.basic_user_info_back).performClick(); // leaves the screen closed for editing
	}

	@Test
	public void passwordChangeChecksTheOldPasswordBothEntriesAndLength() throws Exception {
		loginAndOpenProfile();
		// Row 7 shows the password form inside the profile screen.
		clickRow(rows(mine), 7);
		// Each case holds the old password, the new one, the repeat and the expected toast.
		String[][] cases = { { "wrong1", "newpass9", "newpass9", "当前密码不正确!" }, { PWD, "newpass9", "newpass8", "两次密码不一致!" },
				{ PWD, "abc", "abc", "请输入6-15位的密码!" } };
		for (String[] c : cases) {
			((EditText) mine.findViewById(R.id.modify_pwd_old)).setText(c[0]);
			((EditText) mine.findViewById(R.id.modify_pwd_pwd)).setText(c[1]);
			((EditText) mine.findViewById(R.id.modify_pwd_pwd2)).setText(c[2]);
			mine.findViewById(R.id.modify_pwd_submit).performClick();
			AppHost.settle();
			assertEquals(c[3], AppHost.toast());
		}
		assertFalse(mine.isFinishing());
		assertNotEquals("3003", Accounts.post("PhoneLogin.ashx", "phone", PHONE, "pwd", PWD));
	}

	@Test
	public void qqAccountCannotChangeItsPassword() throws Exception {
		// These properties give the QQ identity for the login below; tearDown clears them.
		System.setProperty("qq.openid", "QQOPENID0001");
		System.setProperty("qq.nickname", "企鹅");
		File avatar = new File(AppHost.context().getCacheDir(), "qq.jpg");
		Files.write(avatar.toPath(), jpeg(Color.GREEN));
		System.setProperty("qq.avatar", Uri.fromFile(avatar).toString());
		((RadioButton) main.findViewById(R.id.radiobutton4)).performClick();
		FouthActivity fouth = AppHost.openCurrentTab(main, FouthActivity.class).get();
		fouth.findViewById(R.id.fourth_login_no_upsid_btnLogin).performClick();
		MineActivity login = AppHost.follow(fouth, MineActivity.class).get();
		login.findViewById(R.id.imgQQLogin).performClick();
		// Polls until the login screen has closed and the global login flag is set.
		assertTrue("QQ login", AppHost.waitFor(() -> login.isFinishing() && YSGlobal.bLogin));
		mine = openProfile(AppHost.openCurrentTab(main, FouthActivity.class).get());
		clickRow(rows(mine), 7);
		// A QQ account gets a refusal for row 7 instead of the form.
		assertEquals("非手机号登录，不可修改密码!", AppHost.toast());
		// The form's submit button was never shown.
		assertNull(mine.findViewById(R.id.modify_pwd_submit));
	}

	@Test
	public void logOutCancelledKeepsTheUserLoggedIn() {
		loginAndOpenProfile();
		rowView(mine, 8).findViewById(R.id.fragment_mine_info_btnExit).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button is the cancel choice.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.settle();
		assertFalse(confirm.isShowing() || mine.isFinishing());
		assertTrue(YSGlobal.bLogin);
		assertEquals("小明", YSFunctions.getSharedPreferences(mine, "ysUserNickname"));
	}
}
