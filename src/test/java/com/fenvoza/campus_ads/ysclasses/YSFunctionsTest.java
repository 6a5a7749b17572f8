/*
 * Checks shared helper behaviour that the screens rely on, using a SecondActivity as the context.
 * The area.json asset must load into provinces, cities and towns with none of them empty. A login
 * answer passed to UpdateUserInfo.setUserInfo must read back through the string and int preference
 * getters. The time helpers must format, parse and compare the current time consistently.
 */
package com.fenvoza.campus_ads.ysclasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fenvoza.campus_ads.SecondActivity;
import com.fenvoza.campus_ads.YSArea;
import com.fenvoza.campus_ads.mine.YSCity;
import com.fenvoza.campus_ads.mine.YSProvince;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules of the shared helpers that every job rests on, through the first commit's callers. */
@RunWith(RobolectricTestRunner.class)
public class YSFunctionsTest {

	@Test
	public void areaJsonShipsProvincesCitiesAndTowns() throws Exception {
		Activity activity = Robolectric.buildActivity(SecondActivity.class).setup().get();
		// The parsed asset goes into the static arrAreaJson before getArea is called, since
		// getArea takes no arguments.
		YSArea.arrAreaJson = new JSONArray(YSFunctions.getJson(activity, "area.json"));
		YSArea.getArea();
		assertFalse(YSArea.listProvinces.isEmpty());
		for (YSProvince province : YSArea.listProvinces) {
			assertFalse(province.name, province.listCity.isEmpty());
			for (YSCity city : province.listCity) {
				assertFalse(city.name, city.listTown.isEmpty());
			}
		}
	}

	@Test
	public void loginAnswerIsStoredAndReadBackWhateverTheWriterType() throws Exception {
		Activity activity = Robolectric.buildActivity(SecondActivity.class).setup().get();
		// setUserInfo gets no activity argument, so the static sActivity is set first.
		UpdateUserInfo.sActivity = activity;
		assertEquals("", YSFunctions.getSharedPreferences(activity, "ysUserID"));
		JSONObject base = new JSONObject();
		// Every key of a login answer is filled, with strings empty and counts zero; only the
		// values put below are checked.
		for (String key : new String[] { "ysLoginID", "ysUserPwd", "ysUserPhone", "ysUserPhoto", "ysUserSignature",
				"ysUserSex", "ysUserBirthDay", "ysRegisterTime", "ysRegisterPlace" }) {
			base.put(key, "");
		}
		for (String key : new String[] { "ysTopicCount", "ysFriendCount", "ysFansCount", "ysRegisterLongitude",
				"ysRegisterLatitude", "ysPublishCount", "ysReportCount" }) {
			base.put(key, 0);
		}
		base.put("ysUserID", "13800000001").put("ysUserNickname", "小明").put("ysUserType", 0)
			.put("ysFocusCount", 3).put("ysIsLimitedDiscuss", false);
		JSONObject other = new JSONObject();
		for (String key : new String[] { "ysRealName", "ysIDNumber", "ysUserQQ", "ysUserEmail", "ysUserJob", "ysUserSchool",
				"ysUserEducation", "ysUserLoveState", "ysBirthProvince", "ysBirthCity", "ysBirthTown", "ysLiveProvince",
				"ysLiveCity", "ysLiveTown" }) {
			other.put(key, "");
		}
		other.put("ysUserHeight", 172).put("ysUserWeight", 60);
		UpdateUserInfo.setUserInfo(base, other);

		assertEquals("13800000001", YSFunctions.getSharedPreferences(activity, "ysUserID"));
		assertEquals("小明", YSFunctions.getSharedPreferences(activity, "ysUserNickname"));
		assertEquals(3, YSFunctions.getSharedPreferencesInt(activity, "ysFocusCount"));
		assertEquals(172, YSFunctions.getSharedPreferencesInt(activity, "ysUserHeight"));
		assertTrue(YSFunctions.isMySelf(activity, "13800000001"));
		// LoginFragment writes the type of a QQ/Weibo account as a String, MineInfoFragment reads an int
		YSFunctions.setSharedPreferences(activity, "ysUserType", "1");
		// The int getter has to turn the stored "1" into 1.
		assertEquals(1, YSFunctions.getSharedPreferencesInt(activity, "ysUserType"));
	}

	@Test
	public void currentTimeParsesBackAsTheListsDo() throws Exception {
		String now = YSFunctions.getCurrentTime();
		Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(now);
		assertEquals(now, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date));
		// A time just taken must give 0 with argument 1, and an empty time must give anything but
		// 0.
		assertEquals(0, YSFunctions.isToday(now, 1));
		assertTrue(YSFunctions.isToday("", 0) != 0);
		assertEquals("", YSFunctions.getTimeSpace(null, new Date()));
	}
}
