package com.fenvoza.campus_ads.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fenvoza.campus_ads.Accounts;
import com.fenvoza.campus_ads.AppHost;
import com.fenvoza.campus_ads.FirstActivity;
import com.fenvoza.campus_ads.MainActivity;
import com.fenvoza.campus_ads.MessageActivity;
import com.fenvoza.campus_ads.MyPageActivity;
import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.find.OneTopicInfo;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;

/** Steps of the message tests: other users' acts through the server's calls, and a user's steps on the 消息 tab. */
final class MessageSteps {
	static final String PWD = "123456";

	static String register(String phone, String nickname) throws Exception {
		return Accounts.register(phone, PWD, nickname, "男");
	}

	/** A topic of board A in 郑州市, as NewTopicActivity sends it; its id. */
	static String topic(String userId, String content) throws Exception {
		return Accounts.newTopic(userId, "A", "0", content, "文化路", "113.6253", "34.7466", "test");
	}

	static String like(String userId, String topicId, String authorId) throws Exception {
		return Accounts.post("NewZan.ashx", "topicType", "A", "topicID", topicId, "topicUserID", authorId, "userId", userId, "zanType", "1");
	}

	/** A comment (atUserId "0") or a reply to atUserId. */
	static String comment(String userId, String topicId, String authorId, String atUserId, String text) throws Exception {
		return Accounts.post("NewPingLun.ashx", "topicType", "A", "topicID", topicId, "topicUserID", authorId, "userId", userId,
			"topicUserIDAt", atUserId, "pingText", text);
	}

	/** The notices a list call of the server gives userId now (MessagePingList, MessageZanList, FansListNew); an empty body is none. */
	static int notices(String path, String userId) {
		try {
			String body = Accounts.post(path, "userId", userId, "beginTime", "");
			return body.isEmpty() ? 0 : new JSONArray(body).length();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The first item of a list call of the server for userId (newest first). */
	static JSONObject first(String path, String userId) throws Exception {
		return new JSONArray(Accounts.post(path, "userId", userId, "beginTime", "")).getJSONObject(0);
	}

	static String follow(String fanId, String userId) throws Exception {
		return Accounts.post("FocusAdd.ashx", "userId", userId, "userIdFans", fanId, "focusType", "1");
	}

	/** n users registered through the server, phones 1390000000n; their ids. */
	static List<String> crowd(int n) throws Exception {
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			ids.add(register(String.format("139%08d", i), "路人" + i));
		}
		return ids;
	}

	/** The 消息 tab chosen with its radio button, its activity started as TabHost does. */
	static ActivityController<FirstActivity> hub(MainActivity main) {
		((RadioButton) main.findViewById(R.id.radiobutton1)).performClick();
		ActivityController<FirstActivity> first = AppHost.openCurrentTab(main, FirstActivity.class);
		AppHost.settle();
		return first;
	}

	/** The screen on top is left (its back button pressed) and the hub shows again. */
	static void backTo(ActivityController<FirstActivity> hub, Activity top, int backId) {
		top.findViewById(backId).performClick();
		AppHost.backTo(hub);
	}

	/** The resource of the 消息 tab's icon (t1, or t1_msg when something is unread). */
	static int tabIcon(MainActivity main) {
		return shadowOf(MainActivity.radioButtonMsg.getCompoundDrawables()[1]).getCreatedFromResId();
	}

	/** The unread count shown on a hub row (1 新评论, 2 新点赞, 3 新粉丝, 5 官方消息), "" when hidden. */
	static String count(ActivityController<FirstActivity> hub, int position) {
		ListView list = (ListView) hub.get().findViewById(R.id.list_message);
		TextView num = (TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.list_item_msg_num);
		return num.getVisibility() == View.VISIBLE ? num.getText().toString() : "";
	}

	static void tapRow(ActivityController<FirstActivity> hub, int position) {
		ListView list = (ListView) hub.get().findViewById(R.id.list_message);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Taps a hub row and starts the MessageActivity it asks for. */
	static MessageActivity openRow(ActivityController<FirstActivity> hub, int position) {
		return open(hub, position).get();
	}

	static ActivityController<MessageActivity> open(ActivityController<FirstActivity> hub, int position) {
		tapRow(hub, position);
		ActivityController<MessageActivity> screen = AppHost.follow(hub.get(), MessageActivity.class);
		AppHost.settle();
		return screen;
	}

	/** The list inside a pull-to-refresh view; row n of the data is at list position n + 1, after the header. */
	static ListView list(Activity screen, int id) {
		return ((PullToRefreshListView) screen.findViewById(id)).getRefreshableView();
	}

	/** The number of data rows of a pull-to-refresh list. */
	static int rows(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	static View row(ListView list, int n) {
		return list.getAdapter().getView(n + 1, null, list);
	}

	static void tap(ListView list, int n) {
		list.performItemClick(row(list, n), n + 1, n + 1);
	}

	/** A long press on row n: the list's long-click listener, then the click the list delivers on release (the listener returns false). */
	static void longPress(ListView list, int n) {
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, n), n + 1, n + 1);
		tap(list, n);
	}

	/** The intent of the activity the screen started last, which must be of the class given. */
	static Intent started(Activity screen, Class<?> cls) {
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The user whose page (MyPageActivity) the screen started last. */
	static String pageOpened(Activity screen) {
		return ((OneTopicInfo) started(screen, MyPageActivity.class).getSerializableExtra("tag_topic")).ysUserID;
	}

	/**
	 * On a message list of two notices (hub row hubRow; ids: list, 清空, empty label, back): row n deleted by a long
	 * press, then back on the hub and in again, the rest cleared by 清空. The server's list (path) and the hub's count follow.
	 */
	static void deleteOneThenClearAll(ActivityController<FirstActivity> hub, MessageActivity screen, int hubRow, int n, String path,
			String me, int... ids) {
		ListView list = list(screen, ids[0]);
		longPress(list, n);
		AppHost.confirm();
		assertEquals(1, rows(list));
		assertTrue(AppHost.waitFor(() -> notices(path, me) == 1));
		backTo(hub, screen, ids[3]);
		assertEquals("1", count(hub, hubRow));
		screen = openRow(hub, hubRow);
		screen.findViewById(ids[1]).performClick();
		AppHost.confirm();
		assertEquals(View.VISIBLE, screen.findViewById(ids[2]).getVisibility());
		assertTrue(AppHost.waitFor(() -> notices(path, me) == 0));
		backTo(hub, screen, ids[3]);
		assertEquals("", count(hub, hubRow));
	}
}
