package com.fenvoza.campus_ads.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.fenvoza.campus_ads.Accounts;
import com.fenvoza.campus_ads.AppHost;
import com.fenvoza.campus_ads.FriendQuanActivity3;
import com.fenvoza.campus_ads.NewTopicActivity;
import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.ThirdActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Steps shared by the 发现 feed tests: the menu started from the host, its feeds, rows, dialogs and other users' data. */
class FeedScreens {

	/**
	 * A fresh process: AppHost.prepare, and the boards' topic lists emptied as a new process has them (each board keeps
	 * its topics in a static list, which an earlier test in the same JVM would otherwise leave behind, with ids the fresh
	 * server reuses); and the image cache (files/temp) empty as at install, since the app never refreshes a cached name.
	 */
	static void freshProcess() {
		AppHost.prepare();
		for (File f : new File(AppHost.FILES + "/temp").listFiles())
			f.delete();
		// Every board's static list is emptied, CityHuiFragment as well as CityHuiFragment3.
		CityHuiFragment.clearListData();
		FriendsQuanFragment.clearListData();
		CityMeiFragment.clearListData();
		CityHuiFragment3.clearListData();
		CityYuFragment.clearListData();
	}

	/** ThirdActivity (the 发现 menu), which nothing in the app starts, started from the host with an Intent. */
	static ThirdActivity discover() {
		// setup() runs the activity through create, start and resume; settle lets its loading
		// finish.
		ThirdActivity third = Robolectric.buildActivity(ThirdActivity.class, new Intent(AppHost.context(), ThirdActivity.class)).setup().get();
		AppHost.settle();
		return third;
	}

	/** Taps the menu row with that label. */
	static void tapMenu(ThirdActivity third, String label) {
		ListView list = (ListView) third.findViewById(R.id.list_find);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (label.equals(list.getAdapter().getItem(i)))
				tapItem(list, i);
	}

	/** Taps the menu row and starts the feed it opened. */
	static ActivityController<FriendQuanActivity3> openFeed(ThirdActivity third, String label) {
		tapMenu(third, label);
		return AppHost.follow(third, FriendQuanActivity3.class);
	}

	/** The app started, 小明 (13800000001 / pw1234) logged in through the 我的 tab, and the feed of that menu row opened. */
	static ActivityController<FriendQuanActivity3> openLoggedIn(String label) {
		Accounts.login(AppHost.startMain(), "13800000001", "pw1234");
		return openFeed(discover(), label);
	}

	/** The list inside a pull-to-refresh view of a screen. */
	@SuppressWarnings("unchecked")
	static <T extends View> T list(Activity screen, int id) {
		// The caller's T is not checked here; a wrong T fails with ClassCastException where the
		// result is used.
		return ((PullToRefreshBase<T>) screen.findViewById(id)).getRefreshableView();
	}

	/** Taps a row of a list (a ListView's header rows counted in). */
	static void tapItem(ListView list, int position) {
		// The row's id passed to the listener is its position.
		list.performItemClick(row(list, position), position, position);
		AppHost.settle();
	}

	/** The click of a view inside a row or screen. */
	static void click(View row, int id) {
		row.findViewById(id).performClick();
		AppHost.settle();
	}

	/** The user's pull-up gesture on a pull-to-refresh list: its refresh listener told to load more (as the library does). */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static void pullUp(PullToRefreshBase view) throws Exception {
		// Reads the library's private listener field by name; only an OnRefreshListener2 works,
		// since a plain OnRefreshListener fails the cast.
		java.lang.reflect.Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		f.setAccessible(true);
		((PullToRefreshBase.OnRefreshListener2) f.get(view)).onPullUpToRefresh(view);
		AppHost.settle();
	}

	/** A row (or grid cell) of a list as the adapter draws it. */
	static View row(AdapterView<?> list, int position) {
		// A null convertView means each call builds a new view from the adapter's current data, so
		// a view fetched before a change keeps the old texts.
		return list.getAdapter().getView(position, null, list);
	}

	/** The texts of every row of a list. */
	static String rows(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			sb.append(AppHost.texts(row(list, i)));
		return sb.toString();
	}

	/** Taps a button that opens a choice dialog, then the entry with that text. */
	static void choose(Activity screen, int button, String entry) {
		screen.findViewById(button).performClick();
		tapDialogEntry(entry);
	}

	/** Taps the entry with that text in the latest dialog's list (its own list, or a ListView in its custom view). */
	static void tapDialogEntry(String text) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		ListView list = findList(dialog.getWindow().getDecorView());
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (AppHost.texts(row(list, i)).trim().equals(text) || text.equals(list.getAdapter().getItem(i))) {
				tapItem(list, i);
				return;
			}
		throw new AssertionError("no dialog entry " + text);
	}

	private static ListView findList(View v) {
		// Depth-first; the first ListView that has an adapter wins.
		ListView found = v instanceof ListView && ((ListView) v).getAdapter() != null ? (ListView) v : null;
		for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			found = findList(((ViewGroup) v).getChildAt(i));
		return found;
	}

	/** A topic posted through the server's own NewTopic.ashx call, in the host's city and place; its id. */
	static String topic(String userId, String type, String subType, String content) throws Exception {
		// The same place and city as serverTopics and the map-title checks expect.
		return Accounts.newTopic(userId, type, subType, content, "河南省郑州市金水区文化路", "113.6253", "34.7466", "");
	}

	/** The server's list of a board as the given viewer sees it (TopicList.ashx). */
	static JSONArray serverTopics(String viewer, String type) throws Exception {
		return new JSONArray(Accounts.post("TopicList.ashx", "userId", viewer, "topicType", type, "city", "郑州市"));
	}

	/** One topic as the server gives it to the viewer (TopicOne.ashx); null when gone. */
	static JSONObject serverTopic(String id, String viewer) throws Exception {
		String body = Accounts.post("TopicOne.ashx", "topicID", id, "userId", viewer);
		// An empty body means the topic no longer exists.
		return body.isEmpty() ? null : new JSONObject(body);
	}

	/** Publishes from a feed's 发表 button: NewTopicActivity started, the kinds chosen in order (category, school), the text sent. */
	static void publish(Activity feed, int button, int key, String text, String... choices) {
		feed.findViewById(button).performClick();
		assertEquals(key, started(feed).getIntExtra(NewTopicActivity.TAG_INDEX_FRAGMENT, -1));
		NewTopicActivity screen = AppHost.follow(feed, NewTopicActivity.class).get();
		// The first choice goes to the category button and every later one to the school button,
		// e.g. 校园活动 then 郑州大学.
		for (int i = 0; i < choices.length; i++)
			choose(screen, i == 0 ? R.id.new_topic_topic_type : R.id.new_topic_school_kind, choices[i]);
		((EditText) screen.findViewById(R.id.new_topic_text)).setText(text);
		screen.findViewById(R.id.new_topic_publish).performClick();
		// Publishing is asynchronous; the screen finishing shows the post was accepted.
		assertTrue(AppHost.waitFor(screen::isFinishing));
	}

	/** Writes and sends a comment on a detail screen. */
	static void comment(Activity detail, int input, int send, String text) {
		((EditText) detail.findViewById(input)).setText(text);
		click(detail.getWindow().getDecorView(), send);
	}

	/** The newest comment of a topic on the server (PingLunList.ashx). */
	static JSONObject lastComment(String topicId) throws Exception {
		// Index 0 is the newest comment.
		return new JSONArray(Accounts.post("PingLunList.ashx", "topicID", topicId, "userId", "")).getJSONObject(0);
	}

	/** The class of the activity the given one started last. */
	static void assertStarted(Class<?> cls, Activity from) {
		assertEquals(cls.getName(), started(from).getComponent().getClassName());
	}

	/** The activity the given one started last, or null. */
	static Intent started(Activity from) {
		// peek leaves the intent in place, so repeated calls see the same intent; null when none
		// was started.
		return shadowOf(from).peekNextStartedActivity();
	}

	static void assertShows(View view, String text) {
		// On failure the message lists everything the view shows.
		assertTrue("shows " + text + " in:\n" + AppHost.texts(view), AppHost.texts(view).contains(text));
	}
}
