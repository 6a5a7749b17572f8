/*
 * Covers the 新评论, 新点赞 and 新粉丝 lists that the 消息 hub opens. Each test makes notices for 小明 through
 * the server's calls, logs in as him, checks the hub's count for the row, opens the list and
 * checks its rows' texts. Taps on a row or a head open the topic (MessageTopicDetailActivity) or a
 * user's page (MyPageActivity), read from the started intents. Each of the three list tests ends
 * in MessageSteps.deleteOneThenClearAll, which deletes one notice by long press, clears the rest
 * and checks the server's list call and the hub's count after each step.
 */
package com.fenvoza.campus_ads.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvoza.campus_ads.Accounts;
import com.fenvoza.campus_ads.AppHost;
import com.fenvoza.campus_ads.FirstActivity;
import com.fenvoza.campus_ads.MainActivity;
import com.fenvoza.campus_ads.MessageActivity;
import com.fenvoza.campus_ads.MessageTopicDetailActivity;
import com.fenvoza.campus_ads.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** 新评论, 新点赞 and 新粉丝: the notices of comments and replies, likes and new fans, each list from the hub. */
@RunWith(RobolectricTestRunner.class)
public class MessageListsTest {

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
		// 小明's own comment on 小红's topic is a notice for her, not him; 小红's comment on his topic
		// and 小刚's reply to him (atUserId me) are his two notices.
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
		// Newest first, 小刚's reply is on top; the dump still holds the emoticon code as text.
		assertTrue(AppHost.texts(MessageSteps.row(list, 0)).startsWith("小刚\n回复了你\n很好吃/smi001\n"));
		TextView reply = (TextView) MessageSteps.row(list, 0).findViewById(R.id.list_item_new_ping_content);
		// The content view shows that code as one ImageSpan, an emoticon image in place of
		// "/smi001".
		assertEquals(1, ((Spanned) reply.getText()).getSpans(0, reply.length(), ImageSpan.class).length);
		assertTrue(AppHost.texts(MessageSteps.row(list, 1)).startsWith("小红\n评论了你\n我也去\n"));

		// Tapping 小红's comment opens 小明's own topic with her comment in it.
		MessageSteps.tap(list, 1);
		MessageTopicDetailActivity detail = AppHost.follow(screen, MessageTopicDetailActivity.class).get();
		String shown = AppHost.texts(detail.getWindow().getDecorView());
		assertTrue(shown, shown.contains("周末去爬山") && shown.contains("我也去"));
		detail.findViewById(R.id.topic_detail_back).performClick();

		// A tap on the head of row 0 starts the page of its sender, 小刚.
		MessageSteps.row(list, 0).findViewById(R.id.list_item_new_ping_head).performClick();
		assertEquals(third, MessageSteps.pageOpened(screen));

		// Hub row 1, data row 0, the server's comment list call, then the ids of the list, 清空, the
		// empty label and the back button.
		MessageSteps.deleteOneThenClearAll(hub, screen, 1, 0, "MessagePingList.ashx", me, R.id.fragment_new_pinglun_listView,
			R.id.new_pinglun_clear, R.id.fragment_new_ping_no, R.id.new_pinglun_back);
	}

	/**
	 * Pages of ten, the next one from the last one's time on (ten made in one second: the next page is not that second
	 * again): the eleventh comment comes with a pull up, then "已加载全部帖子".
	 */
	@Test
	public void newCommentsLoadMoreByPulling() throws Exception {
		String me = MessageSteps.register("13800000001", "小明");
		String topic = MessageSteps.topic(me, "周末去爬山");
		List<String> crowd = MessageSteps.crowd(11);
		// The earliest comment is made first; the sleep keeps it out of the second the other ten
		// share.
		MessageSteps.comment(crowd.get(10), topic, me, "0", "最早的评论");
		Thread.sleep(1100);
		// These ten fill the first page, so the earliest comment is the only row the next page
		// adds.
		for (int i = 0; i < 10; i++) {
			MessageSteps.comment(crowd.get(i), topic, me, "0", "评论" + i);
		}
		MainActivity main = AppHost.startMain();
		Accounts.login(main, "13800000001", MessageSteps.PWD);
		MessageActivity screen = MessageSteps.openRow(MessageSteps.hub(main), 1);
		ListView list = MessageSteps.list(screen, R.id.fragment_new_pinglun_listView);
		assertEquals(10, MessageSteps.rows(list));
		AppHost.pull((PullToRefreshListView) screen.findViewById(R.id.fragment_new_pinglun_listView), true);
		assertEquals(11, MessageSteps.rows(list));
		assertTrue(AppHost.texts(MessageSteps.row(list, 10)).contains("最早的评论"));
		// A second pull finds nothing past the eleventh and only shows the toast; the row count
		// stays at 11.
		AppHost.pull((PullToRefreshListView) screen.findViewById(R.id.fragment_new_pinglun_listView), true);
		assertEquals("已加载全部帖子", AppHost.toast());
		assertEquals(11, MessageSteps.rows(list));
	}

	/** Deleting one like and then clearing all takes the 新点赞 count to 1 and then to none; the 新评论 count stays. */
	@Test
	public void newLikesOpenTopicAndLikerDeleteOneAndClearAll() throws Exception {
		String me = MessageSteps.register("13800000001", "小明");
		String other = MessageSteps.register("13800000002", "小红");
		String third = MessageSteps.register("13800000003", "小刚");
		String topic = MessageSteps.topic(me, "周末去爬山");
		// Two likes and one comment on 小明's topic: the 新点赞 count is 2 while the comment stays a
		// 新评论 notice.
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
		// The two likes' order is not asserted, so the texts of both rows are joined and each
		// liker is looked for in them.
		String row = AppHost.texts(MessageSteps.row(list, 0)) + AppHost.texts(MessageSteps.row(list, 1));
		assertTrue(row, row.contains("小红\n赞了你的帖子\n周末去爬山\n") && row.contains("小刚\n赞了你的帖子\n周末去爬山\n"));

		MessageSteps.tap(list, 0);
		MessageTopicDetailActivity detail = AppHost.follow(screen, MessageTopicDetailActivity.class).get();
		assertTrue(AppHost.texts(detail.getWindow().getDecorView()).contains("周末去爬山"));
		detail.findViewById(R.id.topic_detail_back).performClick();

		// Whichever liker is in row 1, the started page must be one of the two.
		MessageSteps.row(list, 1).findViewById(R.id.list_item_new_zan_head).performClick();
		String liker = MessageSteps.pageOpened(screen);
		assertTrue(liker.equals(other) || liker.equals(third));

		MessageSteps.deleteOneThenClearAll(hub, screen, 2, 0, "MessageZanList.ashx", me, R.id.fragment_new_zan_listView,
			R.id.new_zan_clear, R.id.fragment_new_zan_no, R.id.new_zan_back);
		// Deleting and clearing likes leaves 小红's comment notice, still counted 1 on 新评论.
		assertEquals("1", MessageSteps.count(hub, 1));
	}

	@Test
	public void newFansFollowBackUnfollowOpenPageDeleteOneAndClearAll() throws Exception {
		String me = MessageSteps.register("13800000001", "小明");
		String other = MessageSteps.register("13800000002", "小红");
		// 小红 follows first; the sleep puts 小刚's follow in a later second, so he is row 0 and 小红
		// row 1, newest first.
		MessageSteps.follow(other, me);
		Thread.sleep(1100);
		String third = MessageSteps.register("13800000003", "小刚");
		MessageSteps.follow(third, me);
		MainActivity main = AppHost.startMain();
		Accounts.login(main, "13800000001", MessageSteps.PWD);
		ActivityController<FirstActivity> hub = MessageSteps.hub(main);
		assertEquals("2", MessageSteps.count(hub, 3));

		MessageActivity screen = MessageSteps.openRow(hub, 3);
		ListView list = MessageSteps.list(screen, R.id.fragment_new_fans_listView);
		assertEquals(2, MessageSteps.rows(list));
		assertTrue(AppHost.texts(MessageSteps.row(list, 1)).startsWith("小红\n"));
		ImageView focus = (ImageView) MessageSteps.row(list, 1).findViewById(R.id.list_item_new_fans_image);
		// focus_add means 小明 does not follow 小红 back yet.
		assertEquals(R.drawable.focus_add, shadowOf(focus.getDrawable()).getCreatedFromResId());
		// A tap follows back: toast, focus_all icon, and the server's relation must reach 3 (both
		// follow).
		focus.performClick();
		assertEquals("关注成功!", AppHost.toast());
		assertEquals(R.drawable.focus_all, shadowOf(focus.getDrawable()).getCreatedFromResId());
		assertTrue(AppHost.waitFor(() -> relation(other, me) == 3));
		// A second tap asks to confirm, then unfollows: the relation goes back to 2.
		focus.performClick();
		AppHost.confirm();
		assertEquals("取消关注成功!", AppHost.toast());
		assertTrue(AppHost.waitFor(() -> relation(other, me) == 2));

		// A tap on the row itself, not its head, also opens 小红's page.
		MessageSteps.tap(list, 1);
		assertEquals(other, MessageSteps.pageOpened(screen));

		// Here the row deleted by long press is data row 1, 小红's.
		MessageSteps.deleteOneThenClearAll(hub, screen, 3, 1, "FansListNew.ashx", me, R.id.fragment_new_fans_listView,
			R.id.new_fans_clear, R.id.fragment_new_fans_no, R.id.new_fans_back);
	}

	/** The relation the server gives me toward the user (SimpleUserInfo): 2 they follow me, 3 both. */
	private static int relation(String userId, String me) {
		// Any failure of the call or the JSON becomes an AssertionError, so the method declares no
		// checked exception and a failed call fails the test from inside a waitFor condition.
		try {
			return new JSONObject(Accounts.post("SimpleUserInfo.ashx", "userId", userId, "userIdFans", me)).getInt("ysFocusType");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
