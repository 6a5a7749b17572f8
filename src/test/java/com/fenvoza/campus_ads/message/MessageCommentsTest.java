package com.fenvoza.campus_ads.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvoza.campus_ads.Accounts;
import com.fenvoza.campus_ads.AppHost;
import com.fenvoza.campus_ads.FirstActivity;
import com.fenvoza.campus_ads.MainActivity;
import com.fenvoza.campus_ads.MessageActivity;
import com.fenvoza.campus_ads.MessageTopicDetailActivity;
import com.fenvoza.campus_ads.MyPageActivity;
import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.find.OneTopicInfo;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** 新评论: comments on my topics and replies to me. */
@RunWith(RobolectricTestRunner.class)
public class MessageCommentsTest {

	@Before
	public void setUp() {
		AppHost.prepare();
	}

	@Test
	public void newCommentsOpenTopicAndCommenterDeleteOneAndClearAll() throws Exception {
		String me = MessageSteps.register("13800000001", "小明");
		String other = MessageSteps.register("13800000002", "小红");
		String third = MessageSteps.register("13800000003", "小刚");
		String topic = MessageSteps.topic(me, "周末去爬山");
		String hers = MessageSteps.topic(other, "新开的面馆");
		MessageSteps.comment(me, hers, other, "0", "好吃吗");
		MessageSteps.comment(other, topic, me, "0", "我也去");
		MessageSteps.comment(third, hers, other, me, "很好吃/smi001");
		MainActivity main = AppHost.startMain();
		Accounts.login(main, "13800000001", MessageSteps.PWD);
		ActivityController<FirstActivity> hub = MessageSteps.hub(main);
		assertEquals("2", MessageSteps.count(hub, 1));

		MessageActivity screen = MessageSteps.openRow(hub, 1);
		ListView list = MessageSteps.list(screen, R.id.fragment_new_pinglun_listView);
		assertEquals(2, MessageSteps.rows(list));
		assertTrue(AppHost.texts(MessageSteps.row(list, 0)).startsWith("小刚\n回复了你\n很好吃/smi001\n"));
		TextView reply = (TextView) MessageSteps.row(list, 0).findViewById(R.id.list_item_new_ping_content);
		assertEquals(1, ((Spanned) reply.getText()).getSpans(0, reply.length(), ImageSpan.class).length);
		assertTrue(AppHost.texts(MessageSteps.row(list, 1)).startsWith("小红\n评论了你\n我也去\n"));

		MessageSteps.tap(list, 1);
		MessageTopicDetailActivity detail = AppHost.follow(screen, MessageTopicDetailActivity.class).get();
		String shown = AppHost.texts(detail.getWindow().getDecorView());
		assertTrue(shown, shown.contains("周末去爬山") && shown.contains("我也去"));
		detail.findViewById(R.id.topic_detail_back).performClick();

		MessageSteps.row(list, 0).findViewById(R.id.list_item_new_ping_head).performClick();
		Intent page = shadowOf(screen).getNextStartedActivity();
		assertEquals(MyPageActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(third, ((OneTopicInfo) page.getSerializableExtra("tag_topic")).ysUserID);

		MessageSteps.longPress(list, 0);
		MessageSteps.confirm();
		assertEquals(1, MessageSteps.rows(list));
		assertTrue(AppHost.waitFor(() -> notices(me) == 1));
		MessageSteps.backTo(hub, screen, R.id.new_pinglun_back);
		assertEquals("1", MessageSteps.count(hub, 1));

		screen = MessageSteps.openRow(hub, 1);
		screen.findViewById(R.id.new_pinglun_clear).performClick();
		MessageSteps.confirm();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.fragment_new_ping_no).getVisibility());
		assertTrue(AppHost.waitFor(() -> notices(me) == 0));
		MessageSteps.backTo(hub, screen, R.id.new_pinglun_back);
		assertEquals("", MessageSteps.count(hub, 1));
	}

	/** Pages of ten (a page never splits a second): the eleventh comment comes with a pull up, then "已加载全部帖子". */
	@Test
	public void newCommentsLoadMoreByPulling() throws Exception {
		String me = MessageSteps.register("13800000001", "小明");
		String topic = MessageSteps.topic(me, "周末去爬山");
		List<String> crowd = MessageSteps.crowd(11);
		MessageSteps.comment(crowd.get(10), topic, me, "0", "最早的评论");
		Thread.sleep(1100);
		for (int i = 0; i < 10; i++) {
			MessageSteps.comment(crowd.get(i), topic, me, "0", "评论" + i);
		}
		MainActivity main = AppHost.startMain();
		Accounts.login(main, "13800000001", MessageSteps.PWD);
		MessageActivity screen = MessageSteps.openRow(MessageSteps.hub(main), 1);
		ListView list = MessageSteps.list(screen, R.id.fragment_new_pinglun_listView);
		assertEquals(10, MessageSteps.rows(list));
		MessageSteps.pull(screen, R.id.fragment_new_pinglun_listView, true);
		assertEquals(11, MessageSteps.rows(list));
		assertTrue(AppHost.texts(MessageSteps.row(list, 10)).contains("最早的评论"));
		MessageSteps.pull(screen, R.id.fragment_new_pinglun_listView, true);
		assertEquals("已加载全部帖子", MessageSteps.toast());
		assertEquals(11, MessageSteps.rows(list));
	}

	private static int notices(String userId) {
		try {
			return MessageSteps.notices("MessagePingList.ashx", userId);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
