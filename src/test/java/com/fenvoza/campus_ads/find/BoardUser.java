package com.fenvoza.campus_ads.find;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fenvoza.campus_ads.AppHost;
import com.fenvoza.campus_ads.Accounts;
import com.fenvoza.campus_ads.FriendQuanActivity;
import com.fenvoza.campus_ads.MainActivity;
import com.fenvoza.campus_ads.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** A user of the 发现 board in the tests: other users' topics made through the server, and the screens driven as a finger would. */
class BoardUser {
	static final String CITY = "郑州市";

	/** Registers another user and posts topics as NewTopicActivity sends them; the topic ids. */
	static List<String> postAs(String phone, String nickname, String type, String school, String... texts) throws Exception {
		// Every test user has the password secret1; the id comes back from the server.
		String id = Accounts.register(phone, "secret1", nickname, "女");
		List<String> ids = new ArrayList<>();
		for (String text : texts)
			ids.add(post(id, type, school, text));
		return ids;
	}

	/** A topic by userId at 5.7 km from the host, posted as NewTopicActivity posts it; its id. */
	static String post(String userId, String type, String school, String text) throws Exception {
		// Place 郑州大学 at 113.6, 34.7, which the detail shows as 5.7km from the host; sent as from
		// Android.
		return Accounts.newTopic(userId, type, school, text, "郑州大学", "113.6", "34.7", "Android");
	}

	/** A comment (at "0") or a reply by userId, as the detail screens send it. */
	static String comment(String userId, String topicId, String authorId, String at, String text) throws Exception {
		// Always as a C1 topic, the only type the tests comment on.
		return Accounts.post("NewPingLun.ashx", "topicType", "C1", "topicID", topicId, "topicUserID", authorId, "userId", userId,
				"topicUserIDAt", at, "pingText", text);
	}

	/** The 发现 tab of a freshly started app, logged in as a newly registered user (none when phone is null). */
	static ActivityController<FriendQuanActivity> openBoard(String phone) throws Exception {
		MainActivity main = AppHost.startMain();
		// With no phone, the app stays logged out.
		if (phone != null) {
			Accounts.register(phone, "secret1", "我自己", "男");
			Accounts.login(main, phone, "secret1");
		}
		((RadioButton) main.findViewById(R.id.radiobutton3)).performClick();
		ActivityController<FriendQuanActivity> find = AppHost.openCurrentTab(main, FriendQuanActivity.class);
		// Settle so that the first page of topics is loaded before the test reads it.
		AppHost.settle();
		return find;
	}

	static PullToRefreshListView list(Activity a, int id) {
		return (PullToRefreshListView) a.findViewById(id);
	}

	/** The topic rows the board shows, each made afresh by the list's adapter. */
	static List<View> rows(PullToRefreshListView list) {
		ListView lv = list.getRefreshableView();
		List<View> rows = new ArrayList<>();
		// Each call builds new views from the adapter's current data, so call again to see
		// changes. Clicks on these views still act on the board.
		for (int i = lv.getHeaderViewsCount(); i < lv.getAdapter().getCount() - lv.getFooterViewsCount(); i++)
			rows.add(lv.getAdapter().getView(i, null, lv));
		return rows;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The contents of the board's rows, in order. */
	static List<String> contents(PullToRefreshListView list) {
		List<String> out = new ArrayList<>();
		for (View row : rows(list))
			out.add(text(row, R.id.list_item_city_hui_content));
		return out;
	}

	/** The activity that from started last, with its extras passed through a parcel as the system passes them. */
	static <T extends Activity> T follow(Activity from, Class<T> cls) {
		return AppHost.follow(from, cls).get();
	}

	/** Picks a row of the chooser dialog (the favourite/report menu, the school and category lists). */
	static void choose(int position, boolean longPress) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView lv = (ListView) dialog.findViewById(R.id.listview_favorite_report_listview);
		View row = lv.getAdapter().getView(position, null, lv);
		if (longPress)
			lv.getOnItemLongClickListener().onItemLongClick(lv, row, position, position);
		else
			lv.performItemClick(row, position, position);
		// Settle so that the request the choice sends has returned.
		AppHost.settle();
	}

	/** The topics the server lists for a viewer on the 同城 board (all types and schools). */
	static JSONArray serverList(String viewer) throws Exception {
		// CITY limits the list to the board's city.
		return new JSONArray(Accounts.post("TopicList.ashx", "userId", viewer, "topicType", "0", "topicSubType", "0", "beginTime", "",
				"city", CITY));
	}
}
