/*
 * Tests that drive the logged-in profile screens from app start: changing the avatar through the
 * camera and crop requests, editing the nickname, the signature and the basic-info list, changing
 * the password and logging out. setUp registers one account and logs it in before each test,
 * leaving main and fouth on the running activities. Each test opens the profile from fouth's
 * header, acts through clicks, dialogs and followed activities, and then checks the result in the
 * server's copy of the user, in the profile rows and in the 我的 dashboard shown after going back.
 * The static helpers below do the list taps, dialog picks, long press and colour reads that the
 * tests share.
 */
package com.fenvoza.campus_ads.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ListView;

import com.fenvoza.campus_ads.Accounts;
import com.fenvoza.campus_ads.AppHost;
import com.fenvoza.campus_ads.FouthActivity;
import com.fenvoza.campus_ads.MainActivity;
import com.fenvoza.campus_ads.Mine2Activity;
import com.fenvoza.campus_ads.MineActivity;
import com.fenvoza.campus_ads.ProvinceCTActivity;
import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.ShowBigImageActivity;
import com.fenvoza.campus_ads.YSArea;
import com.fenvoza.campus_ads.ysclasses.YSFunctions;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The 我的 tab's account jobs 7-12, each from the app's start through the screens a user passes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileJobsTest {
	/**
	 * server() and the login checks find the account by PHONE; PWD is the password the
	 * old-password checks use.
	 */
	static final String PHONE = "13800001111", PWD = "secret1";
	MainActivity main;
	/**
	 * Reassigned after each return to the 我的 tab, so later lookups and dashboard() use the
	 * activity just opened.
	 */
	FouthActivity fouth;

	@Before
	public void setUp() throws Exception {
		// The account is registered before the app starts, and login needs the running
		// MainActivity, so these four steps keep this order.
		AppHost.prepare();
		Accounts.register(PHONE, PWD, "小明", "男");
		main = AppHost.startMain();
		fouth = Accounts.login(main, PHONE, PWD);
	}

	@Test
	public void changeAvatarByCameraThenViewAndSaveItFullSize() throws Exception {
		// Read before the change so the test can prove that the server now holds a different photo
		// name.
		String oldPhoto = server(0).getString("ysUserPhoto");
		MineActivity mine = openProfile();
		ListView rows = rows(mine);
		// Row 1 is the avatar row, and entry 0 of its dialog is the camera choice.
		clickRow(rows, 1);
		pick(ShadowDialog.getLatestDialog(), R.id.listview_sex_listview1, 0); // 拍照
		// The profile must ask for a picture with a capture intent for a result, which is then
		// answered with a red JPEG.
		IntentForResult camera = shadowOf(mine).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		AppHost.answerWithPicture(mine, camera.intent, jpeg(Color.RED), null);
		// The captured picture must lead to a crop request; answering it with a red JPEG and an
		// empty Intent completes the change.
		IntentForResult crop = shadowOf(mine).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		AppHost.answerWithPicture(mine, crop.intent, jpeg(Color.RED), new Intent());

		String newPhoto = server(0).getString("ysUserPhoto");
		assertNotEquals(oldPhoto, newPhoto);
		// With no view to reuse, getView binds the row again, so the check sees what the adapter
		// holds now.
		ImageView head = (ImageView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.group_list_item3_imgHead);
		assertEquals(Color.RED, centre(head));
		head.performClick();
		ShowBigImageActivity big = AppHost.follow(mine, ShowBigImageActivity.class).get();
		ImageView photo = big.findViewById(R.id.show_big_image_imgHead);
		assertEquals(Color.RED, centre(photo));
		// A long press on the full-size photo opens a dialog; its entry 0 saves the picture, and
		// the toast carries the saved path after the prefix.
		longPress(photo);
		pick(ShadowDialog.getLatestDialog(), R.id.listview_favorite_report_listview, 0); // 保存图片
		String saved = ShadowToast.getTextOfLatestToast().replace("图片已保存在：", "");
		assertEquals(Color.RED, centre(BitmapFactory.decodeFile(saved)));

		// Going back and reopening the tab checks the dashboard header; the last line fetches the
		// uploaded file over HTTP by its new path.
		mine.findViewById(R.id.fragment_mine_info_back).performClick();
		fouth = AppHost.openCurrentTab(main, FouthActivity.class).get();
		assertEquals(Color.RED, centre((ImageView) fouth.findViewById(R.id.mine_have_login_upside_imgHead)));
		assertEquals(Color.RED, centre(BitmapFactory.decodeStream(new URL("http://127.0.0.1:9999/" + newPhoto).openStream())));
	}

	@Test
	public void editNickname() throws Exception {
		MineActivity mine = openProfile();
		Mine2Activity edit = openRow(mine, 2, Mine2Activity.class).get();
		EditText text = edit.findViewById(R.id.modify_nickname_textValue);
		TextView remain = edit.findViewById(R.id.modify_nickname_remainNum);
		// Text and counter are checked together: 小明 is 2 characters and leaves 10, so the limit is
		// 12, and 校园小明 (4 characters) leaves 8.
		assertEquals("小明 10", text.getText() + " " + remain.getText());
		text.setText("校园小明");
		assertEquals("8", remain.getText().toString());
		edit.findViewById(R.id.modify_nickname_save).performClick();
		assertTrue(AppHost.waitFor(edit::isFinishing));
		assertEquals("修改昵称成功", ShadowToast.getTextOfLatestToast());
		assertEquals("校园小明", server(0).getString("ysUserNickname"));
		// dashboard() leaves the profile, so it has to be the last check.
		assertTrue(AppHost.texts(rowView(mine, 2)).contains("校园小明"));
		assertTrue(dashboard(mine).contains("校园小明"));
	}

	@Test
	public void editSignature() throws Exception {
		MineActivity mine = openProfile();
		Mine2Activity edit = openRow(mine, 3, Mine2Activity.class).get();
		EditText text = edit.findViewById(R.id.modify_signature_textValue);
		TextView remain = edit.findViewById(R.id.modify_signature_remainNum);
		assertEquals("100", remain.getText().toString());
		text.setText("好好学习，天天向上");
		// 好好学习，天天向上 is 9 characters (the full-width comma counts as one): 100 - 9 = 91.
		assertEquals("91", remain.getText().toString());
		edit.findViewById(R.id.modify_signature_save).performClick();
		assertTrue(AppHost.waitFor(edit::isFinishing));
		assertEquals("修改签名成功", ShadowToast.getTextOfLatestToast());
		assertEquals("好好学习，天天向上", server(0).getString("ysUserSignature"));
		assertTrue(AppHost.texts(rowView(mine, 3)).contains("好好学习，天天向上"));
		assertTrue(dashboard(mine).contains("好好学习，天天向上"));
	}

	@Test
	public void editBasicInfoByDialogsTextScreensAndPlacePickers() throws Exception {
		MineActivity mine = openProfile();
		ActivityController<Mine2Activity> infoScreen = openRow(mine, 5, Mine2Activity.class);
		Mine2Activity info = infoScreen.get();
		ListView list = info.findViewById(R.id.basic_user_info_listView1);
		Button editSave = info.findViewById(R.id.basic_user_info_edit);
		assertEquals("编辑", editSave.getText().toString());
		clickRow(list, 2);
		assertEquals(null, ShadowDialog.getLatestDialog()); // rows are closed until 编辑
		editSave.performClick();
		assertEquals("保存", editSave.getText().toString());

		// Rows 2, 3, 4, 5 and 13 are sex, birthday, love state, height and education, each set
		// through its own dialog.
		clickRow(list, 2);
		pick(ShadowDialog.getLatestDialog(), R.id.listview_sex_listview1, 1); // 女
		clickRow(list, 3);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so month 4 is May, and the row is expected to read
		// 1999/5/20.
		date.updateDate(1999, 4, 20);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		clickRow(list, 4);
		pick(ShadowDialog.getLatestDialog(), R.id.listview_sex_listview1, 1); // 单身
		clickRow(list, 5);
		Dialog height = ShadowDialog.getLatestDialog();
		((Spinner) height.findViewById(R.id.height_weight_spinnerHundred)).setSelection(1);
		((Spinner) height.findViewById(R.id.height_weight_spinnerTen)).setSelection(7);
		((Spinner) height.findViewById(R.id.height_weight_spinnerOne)).setSelection(5);
		// Spinner selections are reported through the main looper, so the looper runs before the
		// combined value is read: 1, 7 and 5 give 175(cm).
		AppHost.settle();
		assertEquals("175(cm)", ((TextView) height.findViewById(R.id.height_weight_hwValue)).getText().toString());
		height.findViewById(R.id.height_weight_btnSubmit).performClick();
		clickRow(list, 13);
		pick(ShadowDialog.getLatestDialog(), R.id.listview_sex_listview1, 1); // 本科/专科

		// Rows 11 (job) and 8 (birth place) open a ProvinceCTActivity instead of a dialog;
		// clickRow returns the activity that follow watches.
		ProvinceCTActivity job = AppHost.follow(clickRow(list, 11), ProvinceCTActivity.class).get();
		((EditText) job.findViewById(R.id.modify_userinfo_text_textvalue)).setText("教师");
		job.findViewById(R.id.modify_userinfo_text_back).performClick();
		// Pausing and resuming the info screen mimics the return to it, so its resume work runs
		// before the next row is opened.
		infoScreen.pause().resume();

		ProvinceCTActivity place = AppHost.follow(clickRow(list, 8), ProvinceCTActivity.class).get();
		// Province 1, city 0 and town 0 are chosen; picking the town finishes the screen without a
		// back press.
		clickRow((ListView) place.findViewById(R.id.province_listView1), 1); // 浙江省
		clickRow((ListView) place.findViewById(R.id.city_listView1), 0); // 杭州市
		clickRow((ListView) place.findViewById(R.id.town_listView1), 0);
		assertTrue(place.isFinishing());
		infoScreen.pause().resume();

		String shown = allRows(list);
		for (String v : new String[] { "女", "1999/5/20", "单身", "175(cm)", "本科/专科", "教师", "浙江省 杭州市 " })
			assertTrue(v + " in " + shown, shown.contains(v));
		// A second tap on 保存 sends the edits, and the button must read 编辑 again.
		editSave.performClick();
		AppHost.settle();
		assertEquals("编辑", editSave.getText().toString());
		// Sex and birthday are in the base part; love state, height, education, job and birthplace
		// are in the other part.
		JSONObject base = server(0), other = server(1);
		assertEquals("女 1999/5/20", base.getString("ysUserSex") + " " + base.getString("ysUserBirthDay"));
		assertEquals("单身 175 本科/专科 教师 浙江省 杭州市", other.getString("ysUserLoveState") + " " + other.getInt("ysUserHeight") + " "
				+ other.getString("ysUserEducation") + " " + other.getString("ysUserJob") + " " + other.getString("ysBirthProvince") + " "
				+ other.getString("ysBirthCity"));
		assertEquals(YSArea.listProvinces.get(1).listCity.get(0).listTown.get(0), other.getString("ysBirthTown"));
	}

	@Test
	public void changePasswordThenLogInAgain() throws Exception {
		MineActivity mine = openProfile();
		// Row 7 opens the password form inside MineActivity itself, which is why the fields are
		// looked up there.
		clickRow(rows(mine), 7);
		((EditText) mine.findViewById(R.id.modify_pwd_old)).setText(PWD);
		((EditText) mine.findViewById(R.id.modify_pwd_pwd)).setText("newpass9");
		((EditText) mine.findViewById(R.id.modify_pwd_pwd2)).setText("newpass9");
		mine.findViewById(R.id.modify_pwd_submit).performClick();
		assertTrue(AppHost.waitFor(mine::isFinishing));
		assertEquals("修改密码成功，请从新登录！", AppHost.toast());
		// After the change the old password must be refused with the code 3003.
		assertEquals("3003", Accounts.post("PhoneLogin.ashx", "phone", PHONE, "pwd", PWD));
		fouth = AppHost.openCurrentTab(main, FouthActivity.class).get();
		// The login button shows that the tab is back in its logged-out state.
		assertNotNull(fouth.findViewById(R.id.fourth_login_no_upsid_btnLogin));
		fouth = Accounts.login(main, PHONE, "newpass9");
		assertTrue(AppHost.texts(fouth.getWindow().getDecorView()).contains("小明"));
	}

	@Test
	public void logOut() throws Exception {
		MineActivity mine = openProfile();
		// The cached files are listed before logout so that the loop below can check each one was
		// deleted.
		File[] cached = new File(AppHost.FILES + "/temp").listFiles(File::isFile);
		rowView(mine, 8).findViewById(R.id.fragment_mine_info_btnExit).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要退出登录？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.settle();
		assertTrue(mine.isFinishing());
		assertEquals("退出成功", ShadowToast.getTextOfLatestToast());
		// After logout the ID and nickname preferences must read back as empty strings.
		assertEquals("", YSFunctions.getSharedPreferences(mine, "ysUserID"));
		assertEquals("", YSFunctions.getSharedPreferences(mine, "ysUserNickname"));
		for (File f : cached)
			assertFalse(f + " cached", f.exists());
		fouth = AppHost.openCurrentTab(main, FouthActivity.class).get();
		assertNotNull(fouth.findViewById(R.id.fourth_login_no_upsid_btnLogin));
		assertFalse(AppHost.texts(fouth.getWindow().getDecorView()).contains("小明"));
	}

	// ------------------------------------------------------------------ helpers

	MineActivity openProfile() {
		// Opens the profile from whatever activity fouth holds at that moment.
		return openProfile(fouth);
	}

	/** The dashboard's header opens the profile (MineInfoFragment in MineActivity). */
	static MineActivity openProfile(FouthActivity fouth) {
		// The header's margin view is the click target that opens the profile.
		fouth.findViewById(R.id.mine_have_login_upside_margin).performClick();
		return AppHost.follow(fouth, MineActivity.class).get();
	}

	static ListView rows(MineActivity mine) {
		return mine.findViewById(R.id.fragment_mine_info_listView1);
	}

	static View rowView(MineActivity mine, int position) {
		ListView rows = rows(mine);
		// Builds a fresh view for the row at position, whether or not that row is on screen.
		return rows.getAdapter().getView(position, null, rows);
	}

	/** Taps a profile row and starts the screen it opened. */
	static <T extends Activity> ActivityController<T> openRow(MineActivity mine, int position, Class<T> cls) {
		clickRow(rows(mine), position);
		return AppHost.follow(mine, cls);
	}

	/** Back from the profile to the 我的 tab, which rebuilds its dashboard on resume; its texts. */
	String dashboard(MineActivity mine) {
		// After this the profile is left, so callers must not use mine's rows again.
		mine.findViewById(R.id.fragment_mine_info_back).performClick();
		fouth = AppHost.openCurrentTab(main, FouthActivity.class).get();
		return AppHost.texts(fouth.getWindow().getDecorView());
	}

	/** The texts of all of a list's rows, shown or scrolled off. */
	static String allRows(ListView list) {
		StringBuilder sb = new StringBuilder();
		// Counts come from the adapter rather than the ListView's children, which only cover the
		// rows on screen.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			sb.append(AppHost.texts(list.getAdapter().getView(i, null, list)));
		return sb.toString();
	}

	/** Taps a list row; the activity the list is in. */
	static Activity clickRow(ListView list, int position) {
		// The row's position is passed as its id too; settle runs the posted work, such as dialogs
		// and started activities, before the caller looks.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		AppHost.settle();
		// The list's context is cast to Activity, so a list inside a dialog gives the dialog's
		// owning activity only if its context is that activity.
		return (Activity) list.getContext();
	}

	static void pick(Dialog dialog, int listId, int position) {
		clickRow((ListView) dialog.findViewById(listId), position);
	}

	/** A finger held down on the view for a second (PhotoView reports long presses from its gesture detector). */
	static void longPress(View view) {
		long t = SystemClock.uptimeMillis();
		// Only ACTION_DOWN is sent; running the main looper for one second lets the long-press
		// timeout fire while the finger stays down.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** A 60x60 JPEG of one colour, as the camera, the crop screen or the gallery gives it. */
	static byte[] jpeg(int color) {
		Bitmap bmp = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 100 keeps the JPEG close to the flat colour, and centre() absorbs what rounding
		// is left.
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return out.toByteArray();
	}

	static int centre(ImageView view) {
		// Only a BitmapDrawable can be read; any other drawable throws ClassCastException.
		return centre(((BitmapDrawable) view.getDrawable()).getBitmap());
	}

	static int centre(Bitmap bmp) {
		int c = bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 2);
		// Each channel is snapped to 0 or 255 at 200, so a decoded JPEG pixel of, for example,
		// (254, 1, 0) still equals Color.RED.
		return Color.rgb(Color.red(c) > 200 ? 255 : 0, Color.green(c) > 200 ? 255 : 0, Color.blue(c) > 200 ? 255 : 0);
	}

	/** The user as the server holds it: LoginUserInfo's base [0] or other [1] part. */
	static JSONObject server(int part) throws Exception {
		// loginType 0 looks the account up by phone; the answer is an array whose index 0 is the
		// base part and index 1 the other part.
		return new JSONArray(Accounts.post("LoginUserInfo.ashx", "loginId", PHONE, "loginType", "0")).getJSONObject(part);
	}
}
