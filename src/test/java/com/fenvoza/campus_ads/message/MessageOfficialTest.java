package com.fenvoza.campus_ads.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.fenvoza.campus_ads.AppHost;
import com.fenvoza.campus_ads.FirstActivity;
import com.fenvoza.campus_ads.MainActivity;
import com.fenvoza.campus_ads.MessageActivity;
import com.fenvoza.campus_ads.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import campusserver.CampusServer;

/** 官方消息: the official messages of the server's reference data, and the hub's count of those not yet seen. */
@RunWith(RobolectricTestRunner.class)
public class MessageOfficialTest {

	@Before
	public void setUp() {
		AppHost.prepare();
	}

	@After
	public void tearDown() {
		CampusServer.stop();
	}

	@Test
	public void officialMessagesListNewestFirstRefreshAndLoadMore() throws Exception {
		MainActivity main = AppHost.startMain();
		ActivityController<FirstActivity> hub = MessageSteps.hub(main);
		MessageActivity screen = MessageSteps.openRow(hub, 5);
		ListView list = MessageSteps.list(screen, R.id.fragment_new_guan_listView);
		assertEquals(4, list.getAdapter().getCount() - 2);
		assertTrue(AppHost.texts(MessageSteps.row(list, 0)).startsWith("2015-09-01 08:00:00\n新学期快乐"));
		assertTrue(AppHost.texts(MessageSteps.row(list, 3)).startsWith("2015-05-20 09:00:00\n校园广告栏正式上线"));
		MessageSteps.pull(screen, R.id.fragment_new_guan_listView, false);
		assertEquals(4, list.getAdapter().getCount() - 2);
		MessageSteps.pull(screen, R.id.fragment_new_guan_listView, true);
		assertEquals("已加载全部官方消息", MessageSteps.toast());
		assertEquals(4, list.getAdapter().getCount() - 2);
	}

	/** The server restarted with one more official message in its reference data, as its operator publishes one. */
	private static void publish(String time, String text) throws Exception {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/data.json").toPath()), StandardCharsets.UTF_8));
		data.getJSONArray("officialMessages").put(new JSONObject().put("ysTime", time).put("ysMessage", text));
		File file = File.createTempFile("data", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
		CampusServer.stop();
		CampusServer.start(9999, file.getPath());
	}

	/** A message published after the app first asked for its counts is counted (and badges the tab) until the list is opened. */
	@Test
	public void messagePublishedLaterCountsUntilTheListIsOpened() throws Exception {
		MainActivity main = AppHost.startMain();
		Thread.sleep(1100);
		publish(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), "期末考试安排已公布");
		ActivityController<FirstActivity> hub = MessageSteps.hub(main);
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
