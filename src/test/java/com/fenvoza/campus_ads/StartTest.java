/*
 * Checks the app's launch under Robolectric, each test starting from AppHost.prepare, which wipes
 * the files folder, resets the server replacement and sets the position and geocoder address. One
 * test reads MainActivity's four tab specs by their tags and checks each label and the activity
 * class its intent names. It then opens the current tab and looks for the message fragment and its
 * 新评论 text. The other test checks what the start-up calls to the server left in shared
 * preferences: the local city and several cached lists and texts.
 */
package com.fenvoza.campus_ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TabHost;

import com.fenvoza.campus_ads.message.MessageFragment;
import com.fenvoza.campus_ads.ysclasses.YSFunctions;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start: MainActivity with its four tabs, the 消息 tab, and the start-up calls to the server. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		AppHost.prepare();
	}

	@Test
	public void mainShowsFourTabsAndTheMessageTabHostsTheHub() {
		MainActivity main = AppHost.startMain();
		TabHost tabHost = (TabHost) main.findViewById(android.R.id.tabhost);
		String[] labels = { "消息", "好友", "发现", "我的" };
		Class<?>[] hosts = { FirstActivity.class, SecondActivity.class, FriendQuanActivity.class, FouthActivity.class };
		for (int i = 0; i < 4; i++) {
			// Tags are the strings "1" to "4", so index i reads tag i + 1; labels and hosts are
			// listed in that same tab order.
			TabHost.TabSpec spec = shadowOf(tabHost).getSpecByTag(String.valueOf(i + 1));
			assertEquals(labels[i], shadowOf(spec).getIndicatorLabel());
			assertEquals(hosts[i].getName(), shadowOf(spec).getContentAsIntent().getComponent().getClassName());
		}
		// startMain already opened this tab and dropped its controller; opening it again gives an
		// activity the test can read.
		FirstActivity first = AppHost.openCurrentTab(main, FirstActivity.class).get();
		assertTrue(first.getFragmentManager().findFragmentById(R.id.fragment_container_first) instanceof MessageFragment);
		assertTrue(AppHost.texts(first.getWindow().getDecorView()).contains("新评论"));
	}

	@Test
	public void startUpFillsTheCachedListsFromTheServer() throws Exception {
		MainActivity main = AppHost.startMain();
		// Expected to match the locality that AppHost.prepare gives the geocoder.
		assertEquals("郑州市", YSFunctions.getSharedPreferences(main, "key_local_city"));
		// These three values are stored as JSON array strings; only a non-empty array is required,
		// and no entry is checked.
		assertTrue(new JSONArray(YSFunctions.getSharedPreferences(main, "Key_City_SchoolList")).length() > 0);
		assertTrue(new JSONArray(YSFunctions.getSharedPreferences(main, "Key_TopicTypeList")).length() > 0);
		assertTrue(new JSONArray(YSFunctions.getSharedPreferences(main, "Key_TopicImageText")).length() > 0);
		// The two running-text keys only need to hold some text; their wording is not checked.
		assertFalse(YSFunctions.getSharedPreferences(main, "Key_Run_Text_Msg").isEmpty());
		assertFalse(YSFunctions.getSharedPreferences(main, "Key_Run_Text_Find").isEmpty());
	}
}
