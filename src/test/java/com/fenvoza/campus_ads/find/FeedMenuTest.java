/*
 * Robolectric tests of the 发现 menu: each test starts the host's main screen, opens ThirdActivity
 * through FeedScreens.discover, taps a row and checks the Intent the menu started without running
 * it. Setup resets the shared process state first.
 */
package com.fenvoza.campus_ads.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.fenvoza.campus_ads.AppHost;
import com.fenvoza.campus_ads.FriendQuanActivity3;
import com.fenvoza.campus_ads.MineActivity;
import com.fenvoza.campus_ads.ThirdActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The 发现 menu (ThirdActivity / ThirdFragment): its rows and the feed each opens. */
@RunWith(RobolectricTestRunner.class)
public class FeedMenuTest {

	@Before
	public void setUp() {
		FeedScreens.freshProcess();
	}

	@Test
	public void menuRowsOpenTheirFeeds() {
		AppHost.startMain();
		ThirdActivity third = FeedScreens.discover();
		String shown = AppHost.texts(third.getWindow().getDecorView());
		for (String label : new String[] { "朋友圈", "同城之美", "同城之惠", "同城之娱", "附近的人" })
			assertTrue(shown, shown.contains(label));
		// 朋友圈 is left out here because, logged out, it opens the login screen instead. Each
		// remaining row's feed key is 1001 plus its index in this array, so 同城之美 expects 1001 and
		// 附近的人 expects 1004.
		String[] labels = { "同城之美", "同城之惠", "同城之娱", "附近的人" };
		for (int i = 0; i < labels.length; i++) {
			FeedScreens.tapMenu(third, labels[i]);
			Intent intent = FeedScreens.started(third);
			assertEquals(FriendQuanActivity3.class.getName(), intent.getComponent().getClassName());
			assertEquals(1001 + i, intent.getIntExtra(FriendQuanActivity3.TAG_INDEX_FRAGMENT, -1));
		}
	}

	/**
	 * Nothing logs in here, so tapping 朋友圈 must lead to MineActivity's login fragment and not to
	 * the feed.
	 */
	@Test
	public void friendsCircleAsksToLogInWhenLoggedOut() {
		AppHost.startMain();
		ThirdActivity third = FeedScreens.discover();
		FeedScreens.tapMenu(third, "朋友圈");
		Intent intent = FeedScreens.started(third);
		assertEquals(MineActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(MineActivity.KEY_LOGIN_FRAGMENT, intent.getIntExtra(MineActivity.TAG_INDEX_FRAGMENT, -1));
	}
}
