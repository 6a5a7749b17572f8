/*
 * Drives the 消息 tab against the campus server. Each test sets up users and their acts through the
 * server's calls (MessageSteps), starts MainActivity, opens the hub with its radio button and
 * reads the hub's texts, row counts and the tab icon. Hub rows are reached by list position: 1
 * 新评论, 2 新点赞, 3 新粉丝, 5 官方消息. Official messages come from the server's reference data file, so one
 * published later means restarting the server on a changed copy of that file. The server is
 * stopped after every test, so that restart reaches no other test.
 */
package com.fenvoza.campus_ads.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.fenvoza.campus_ads.Accounts;
import com.fenvoza.campus_ads.AppHost;
import com.fenvoza.campus_ads.FirstActivity;
import com.fenvoza.campus_ads.MainActivity;
import com.fenvoza.campus_ads.MessageActivity;
import com.fenvoza.campus_ads.MineActivity;
import com.fenvoza.campus_ads.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import campusserver.CampusServer;

/** The message hub on the 消息 tab (banner, rows and their unread counts, the tab's badge, the login prompt) and 官方消息. */
@RunWith(RobolectricTestRunner.class)
public class MessageHubTest {

	@Before
	public void setUp() {
		AppHost.prepare();
	}

	/** A server restarted with other reference data (publish) is not left to the next test. */
	@After
	public void tearDown() {
		// JUnit runs this even when the test fails, so a server started by publish on the
		// temporary data never survives into the next test.
		CampusServer.stop();
	}

	@Test
	public void hubShowsBannerRowsUnreadCountsAndTabBadge() throws Exception {
		// 小红 comments on, likes and follows 小明's topic and account, so each of the first three
		// rows has exactly one notice.
		String me = MessageSteps.register("13800000001", "小明");
		String other = MessageSteps.register("13800000002", "小红");
		String topic = MessageSteps.topic(me, "周末去爬山");
		MessageSteps.comment(other, topic, me, "0", "我也去");
		MessageSteps.like(other, topic, me);
		MessageSteps.follow(other, me);
		MainActivity main = AppHost.startMain();
		// Logging in before the hub opens means the hub asks for the counts of 小明.
		Accounts.login(main, "13800000001", MessageSteps.PWD);
		ActivityController<FirstActivity> hub = MessageSteps.hub(main);
		// The banner is the first string of the array RunText.ashx gives for 郑州市, so the expected
		// text follows the server's data.
		String banner = new JSONArray(Accounts.post("RunText.ashx", "city", "郑州市")).getString(0);
		// The decor view's texts come joined by newlines: title, banner, then each row's label and
		// its count; 官方消息 shows no count here.
		assertEquals("消息\n" + banner + "\n新评论\n1\n新点赞\n1\n新粉丝\n1\n官方消息\n", AppHost.texts(hub.get().getWindow().getDecorView()));
		assertEquals(R.drawable.t1_msg, MessageSteps.tabIcon(main));
	}

	/** Logged out, 新评论, 新点赞 and 新粉丝 open the login screen and show no count; 官方消息 opens. */
	@Test
	public void loggedOutTheFirstThreeRowsAskToLogIn() throws Exception {
		String me = MessageSteps.register("13800000001", "小明");
		// 小红 follows 小明, so the 新粉丝 row would have a notice to count if anyone were logged in.
		String other = MessageSteps.register("13800000002", "小红");
		MessageSteps.follow(other, me);
		MainActivity main = AppHost.startMain();
		ActivityController<FirstActivity> hub = MessageSteps.hub(main);
		for (int row = 1; row <= 3; row++) {
			// For each of rows 1 to 3 the count is hidden, and the tap starts MineActivity on its
			// login fragment; started takes the next started activity, so each tap is checked on
			// its own intent.
			assertEquals("", MessageSteps.count(hub, row));
			MessageSteps.tapRow(hub, row);
			assertEquals(MineActivity.KEY_LOGIN_FRAGMENT, MessageSteps.started(hub.get(), MineActivity.class).getIntExtra(MineActivity.TAG_INDEX_FRAGMENT, -1));
		}
		// Nothing is counted logged out, so the icon stays plain t1.
		assertEquals(R.drawable.t1, MessageSteps.tabIcon(main));
		MessageSteps.tapRow(hub, 5);
		assertEquals(MessageActivity.KEY_Guan_FRAGMENT, MessageSteps.started(hub.get(), MessageActivity.class).getIntExtra(MessageActivity.TAG_INDEX_FRAGMENT, -1));
	}

	@Test
	public void officialMessagesListNewestFirstRefreshAndLoadMore() throws Exception {
		// No user is registered: the four messages come only from the server's reference data.
		MainActivity main = AppHost.startMain();
		ActivityController<FirstActivity> hub = MessageSteps.hub(main);
		MessageActivity screen = MessageSteps.openRow(hub, 5);
		ListView list = MessageSteps.list(screen, R.id.fragment_new_guan_listView);
		// The adapter counts two entries besides the data rows, so this expects four messages.
		assertEquals(4, list.getAdapter().getCount() - 2);
		// Data row n is at adapter position n + 1; the newest message is on top and the oldest of
		// the four at data row 3.
		assertTrue(AppHost.texts(MessageSteps.row(list, 0)).startsWith("2015-09-01 08:00:00\n新学期快乐"));
		assertTrue(AppHost.texts(MessageSteps.row(list, 3)).startsWith("2015-05-20 09:00:00\n校园广告栏正式上线"));
		// A pull with false leaves the four rows as they are; a pull with true asks for more and,
		// with none left, shows the toast.
		AppHost.pull((PullToRefreshListView) screen.findViewById(R.id.fragment_new_guan_listView), false);
		assertEquals(4, list.getAdapter().getCount() - 2);
		AppHost.pull((PullToRefreshListView) screen.findViewById(R.id.fragment_new_guan_listView), true);
		assertEquals("已加载全部官方消息", AppHost.toast());
		assertEquals(4, list.getAdapter().getCount() - 2);
	}

	/** The server restarted with one more official message in its reference data, as its operator publishes one. */
	private static void publish(String time, String text) throws Exception {
		// The reference data is read as UTF-8, the message added to the end of officialMessages
		// with the same ysTime and ysMessage keys, and the result written to a temporary file
		// removed when the JVM exits.
		JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/data.json").toPath()), StandardCharsets.UTF_8));
		data.getJSONArray("officialMessages").put(new JSONObject().put("ysTime", time).put("ysMessage", text));
		File file = File.createTempFile("data", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
		// Stop comes before start because the restarted server takes the same port, 9999.
		CampusServer.stop();
		CampusServer.start(9999, file.getPath());
	}

	/** A message published after the app first asked for its counts is counted (and badges the tab) until the list is opened. */
	@Test
	public void messagePublishedLaterCountsUntilTheListIsOpened() throws Exception {
		MainActivity main = AppHost.startMain();
		// The message's time has whole seconds only; sleeping 1.1 s puts it in a later second than
		// the app's first request for counts, so it counts as new.
		Thread.sleep(1100);
		publish(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), "期末考试安排已公布");
		ActivityController<FirstActivity> hub = MessageSteps.hub(main);
		// The message is counted on 官方消息 and badges the tab until the list has been opened once.
		assertEquals("1", MessageSteps.count(hub, 5));
		assertEquals(R.drawable.t1_msg, MessageSteps.tabIcon(main));
		MessageActivity screen = MessageSteps.openRow(hub, 5);
		ListView list = MessageSteps.list(screen, R.id.fragment_new_guan_listView);
		assertTrue(AppHost.texts(MessageSteps.row(list, 0)).contains("期末考试安排已公布"));
		MessageSteps.backTo(hub, screen, R.id.new_guan_back);
		assertEquals("", MessageSteps.count(hub, 5));
		assertEquals(R.drawable.t1, MessageSteps.tabIcon(main));
	}
}
