package com.fenvoza.campus_ads.find;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvoza.campus_ads.Accounts;
import com.fenvoza.campus_ads.AppHost;
import com.fenvoza.campus_ads.FriendQuanActivity3;
import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.ThirdActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Steps shared by the 发现 feed tests: the menu started from the host, its feeds, rows, dialogs and other users' data. */
class FeedScreens {

	/** A fresh process: the server and host prepared, and the feeds' process-wide topic caches empty. */
	static void freshProcess() {
		AppHost.prepare();
		FriendsQuanFragment.clearListData();
		CityMeiFragment.clearListData();
		CityHuiFragment3.clearListData();
		CityYuFragment.clearListData();
	}

	/** ThirdActivity (the 发现 menu), which nothing in the app starts, started from the host with an Intent. */
	static ThirdActivity discover() {
		ThirdActivity third = Robolectric.buildActivity(ThirdActivity.class, new Intent(AppHost.context(), ThirdActivity.class)).setup().get();
		AppHost.settle();
		return third;
	}

	/** Taps the menu row with that label. */
	static void tapMenu(ThirdActivity third, String label) {
		ListView list = (ListView) third.findViewById(R.id.list_find);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (label.equals(list.getAdapter().getItem(i))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		throw new AssertionError("no menu row " + label);
	}

	/** Taps the menu row and starts the feed it opened. */
	static ActivityController<FriendQuanActivity3> openFeed(ThirdActivity third, String label) {
		tapMenu(third, label);
		return AppHost.follow(third, FriendQuanActivity3.class);
	}

	/** Taps a row of an item list (the header rows of a ListView counted in). */
	static void tapItem(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		AppHost.settle();
	}

	/** Back on a screen after the one it started has closed: paused and resumed as the host does. */
	static void backTo(ActivityController<?> screen) {
		screen.pause().resume();
		AppHost.settle();
	}

	/** The click of a view inside a list row. */
	static void click(View row, int id) {
		row.findViewById(id).performClick();
		AppHost.settle();
	}

	/** Confirms the latest alert dialog with its positive button. */
	static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.settle();
	}

	/** The user's pull-up gesture on a pull-to-refresh list: its refresh listener told to load more (as the library does). */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static void pullUp(PullToRefreshBase view) throws Exception {
		java.lang.reflect.Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		f.setAccessible(true);
		((PullToRefreshBase.OnRefreshListener2) f.get(view)).onPullUpToRefresh(view);
		AppHost.settle();
	}

	/** A row of a list as the adapter draws it. */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** The texts of every row of a list. */
	static String rows(ListView list) {
		StringBuilder sb = new StringBuilder();
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			sb.append(AppHost.texts(a.getView(i, null, list))).append("--\n");
		return sb.toString();
	}

	/** Taps the entry with that text in the list of the latest dialog (a custom view holding a ListView). */
	static void tapDialogEntry(String text) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		ListView list = findList(dialog.getWindow().getDecorView());
		if (list == null)
			list = dialog.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			if (AppHost.texts(v).trim().equals(text) || text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
				list.performItemClick(v, i, i);
				AppHost.settle();
				return;
			}
		}
		throw new AssertionError("no dialog entry " + text);
	}

	private static ListView findList(View v) {
		if (v instanceof ListView)
			return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = findList(((ViewGroup) v).getChildAt(i));
				if (l != null)
					return l;
			}
		return null;
	}

	/** A topic posted by another user through the server's own NewTopic.ashx call, in the host's city and place; its id. */
	static String topic(String userId, String type, String subType, String content) throws Exception {
		return Accounts.post("NewTopic.ashx", "userId", userId, "city", "郑州市", "ysTopicType", type, "ysTopicSubType", subType,
				"ysTopicContent", content, "ysTopicPlace", "河南省郑州市金水区文化路", "ysPhoneType", "Test",
				"ysTopicLongitude", "113.6253", "ysTopicLatitude", "34.7466");
	}

	/** A 40x30 photo added to a topic through the server's own NewTopicImage.ashx call (multipart, as YSFileUpload sends it). */
	static String photo(String topicId) throws Exception {
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "jpg", jpg);
		String boundary = "----feedPhoto";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"method\"\r\n\r\n" + topicId + "\r\n--" + boundary
				+ "\r\nContent-Disposition: form-data; name=\"file0\"; filename=\"p.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		jpg.writeTo(body);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:9999/NewTopicImage.ashx").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try (OutputStream out = c.getOutputStream()) {
			body.writeTo(out);
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The server's list of a board as the given viewer sees it (TopicList.ashx). */
	static JSONArray serverTopics(String viewer, String type) throws Exception {
		return new JSONArray(Accounts.post("TopicList.ashx", "userId", viewer, "topicType", type, "city", "郑州市"));
	}

	/** One topic as the server gives it to the viewer (TopicOne.ashx); null when gone. */
	static JSONObject serverTopic(String id, String viewer) throws Exception {
		String body = Accounts.post("TopicOne.ashx", "topicID", id, "userId", viewer);
		return body.isEmpty() ? null : new JSONObject(body);
	}

	/** The text of the latest popView/popWarnView toast. */
	static String toast() {
		if (ShadowToast.getLatestToast() == null)
			return "";
		View v = ShadowToast.getLatestToast().getView();
		TextView msg = v == null ? null : (TextView) v.findViewById(R.id.toast_msg);
		return msg != null ? msg.getText().toString() : String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	/** The activity the given one started last, or null. */
	static Intent started(Activity from) {
		return shadowOf(from).peekNextStartedActivity();
	}

	static void assertShows(View view, String text) {
		assertTrue("shows " + text + " in:\n" + AppHost.texts(view), AppHost.texts(view).contains(text));
	}
}
