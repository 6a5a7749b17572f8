package com.fenvoza.campus_ads.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.fenvoza.campus_ads.Accounts;
import com.fenvoza.campus_ads.AppHost;
import com.fenvoza.campus_ads.FirstActivity;
import com.fenvoza.campus_ads.MainActivity;
import com.fenvoza.campus_ads.MessageActivity;
import com.fenvoza.campus_ads.MessageTopicDetailActivity;
import com.fenvoza.campus_ads.MyPageActivity;
import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.find.OneTopicInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** 新点赞: likes on my topics. */
@RunWith(RobolectricTestRunner.class)
public class MessageLikesTest {

	@Before
	public void setUp() {
		AppHost.prepare();
	}

	/** Deleting one like and then clearing all takes the 新点赞 count to 1 and then to none; the 新评论 count stays. */
	@Test
	public void newLikesOpenTopicAndLikerDeleteOneAndClearAll() throws Exception {
		String me = MessageSteps.register("13800000001", "小明");
		String other = MessageSteps.register("13800000002", "小红");
		String third = MessageSteps.register("13800000003", "小刚");
		String topic = MessageSteps.topic(me, "周末去爬山");
		MessageSteps.like(other, topic, me);
		MessageSteps.like(third, topic, me);
		MessageSteps.comment(other, topic, me, "0", "我也去");
		MainActivity main = AppHost.startMain();
		Accounts.login(main, "13800000001", MessageSteps.PWD);
		ActivityController<FirstActivity> hub = MessageSteps.hub(main);
		assertEquals("2", MessageSteps.count(hub, 2));

		MessageActivity screen = MessageSteps.openRow(hub, 2);
		ListView list = MessageSteps.list(screen, R.id.fragment_new_zan_listView);
		assertEquals(2, MessageSteps.rows(list));
		String row = AppHost.texts(MessageSteps.row(list, 0)) + AppHost.texts(MessageSteps.row(list, 1));
		assertTrue(row, row.contains("小红\n赞了你的帖子\n周末去爬山\n") && row.contains("小刚\n赞了你的帖子\n周末去爬山\n"));

		MessageSteps.tap(list, 0);
		MessageTopicDetailActivity detail = AppHost.follow(screen, MessageTopicDetailActivity.class).get();
		assertTrue(AppHost.texts(detail.getWindow().getDecorView()).contains("周末去爬山"));
		detail.findViewById(R.id.topic_detail_back).performClick();

		MessageSteps.row(list, 1).findViewById(R.id.list_item_new_zan_head).performClick();
		Intent page = shadowOf(screen).getNextStartedActivity();
		assertEquals(MyPageActivity.class.getName(), page.getComponent().getClassName());
		String liker = ((OneTopicInfo) page.getSerializableExtra("tag_topic")).ysUserID;
		assertTrue(liker.equals(other) || liker.equals(third));

		MessageSteps.longPress(list, 0);
		MessageSteps.confirm();
		assertEquals(1, MessageSteps.rows(list));
		assertTrue(AppHost.waitFor(() -> notices(me) == 1));
		MessageSteps.backTo(hub, screen, R.id.new_zan_back);
		assertEquals("1", MessageSteps.count(hub, 2));

		screen = MessageSteps.openRow(hub, 2);
		screen.findViewById(R.id.new_zan_clear).performClick();
		MessageSteps.confirm();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.fragment_new_zan_no).getVisibility());
		assertTrue(AppHost.waitFor(() -> notices(me) == 0));
		MessageSteps.backTo(hub, screen, R.id.new_zan_back);
		assertEquals("", MessageSteps.count(hub, 2));
		assertEquals("1", MessageSteps.count(hub, 1));
	}

	private static int notices(String userId) {
		try {
			return MessageSteps.notices("MessageZanList.ashx", userId);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
