package com.fenvoza.campus_ads.message;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.fenvoza.campus_ads.Accounts;
import com.fenvoza.campus_ads.AppHost;
import com.fenvoza.campus_ads.FirstActivity;
import com.fenvoza.campus_ads.MainActivity;
import com.fenvoza.campus_ads.MessageActivity;
import com.fenvoza.campus_ads.MineActivity;
import com.fenvoza.campus_ads.R;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The message hub on the 消息 tab: banner, rows and their unread counts, the tab's badge, the login prompt. */
@RunWith(RobolectricTestRunner.class)
public class MessageHubTest {

	@Before
	public void setUp() {
		AppHost.prepare();
	}

	@Test
	public void hubShowsBannerRowsUnreadCountsAndTabBadge() throws Exception {
		String me = MessageSteps.register("13800000001", "小明");
		String other = MessageSteps.register("13800000002", "小红");
		String topic = MessageSteps.topic(me, "周末去爬山");
		MessageSteps.comment(other, topic, me, "0", "我也去");
		MessageSteps.like(other, topic, me);
		MessageSteps.follow(other, me);
		MainActivity main = AppHost.startMain();
		Accounts.login(main, "13800000001", MessageSteps.PWD);
		ActivityController<FirstActivity> hub = MessageSteps.hub(main);
		String banner = new JSONArray(Accounts.post("RunText.ashx", "city", "郑州市")).getString(0);
		assertEquals(banner, ((TextView) hub.get().findViewById(R.id.textView2)).getText().toString());
		assertEquals("消息\n" + banner + "\n新评论\n1\n新点赞\n1\n新粉丝\n1\n官方消息\n", AppHost.texts(hub.get().getWindow().getDecorView()));
		assertEquals(R.drawable.t1_msg, MessageSteps.tabIcon(main));
	}

	/** Logged out, 新评论, 新点赞 and 新粉丝 open the login screen and show no count; 官方消息 opens. */
	@Test
	public void loggedOutTheFirstThreeRowsAskToLogIn() throws Exception {
		String me = MessageSteps.register("13800000001", "小明");
		String other = MessageSteps.register("13800000002", "小红");
		MessageSteps.follow(other, me);
		MainActivity main = AppHost.startMain();
		ActivityController<FirstActivity> hub = MessageSteps.hub(main);
		for (int row = 1; row <= 3; row++) {
			assertEquals("", MessageSteps.count(hub, row));
			MessageSteps.tapRow(hub, row);
			Intent intent = shadowOf(hub.get()).getNextStartedActivity();
			assertEquals(MineActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(MineActivity.KEY_LOGIN_FRAGMENT, intent.getIntExtra(MineActivity.TAG_INDEX_FRAGMENT, -1));
		}
		assertEquals(R.drawable.t1, MessageSteps.tabIcon(main));
		MessageSteps.tapRow(hub, 5);
		Intent intent = shadowOf(hub.get()).getNextStartedActivity();
		assertEquals(MessageActivity.KEY_Guan_FRAGMENT, intent.getIntExtra(MessageActivity.TAG_INDEX_FRAGMENT, -1));
	}
}
