/*
 * Tests 小李's own page. Setup posts two topics as her: one through PageSteps.topic and one in
 * category C1 straight to the server. openMyPage logs in through the 我的 tab and opens the page
 * from the topic count. The tests drive the category filter dialog and the cover change. For the
 * cover, a long press opens a menu, a second dialog picks camera or album, and the test itself
 * answers the camera or chooser request and the crop request. The cover that reaches the server is
 * then read back through SimpleUserInfo.ashx and fetched by URL.
 */
package com.fenvoza.campus_ads.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;

import com.fenvoza.campus_ads.Accounts;
import com.fenvoza.campus_ads.AppHost;
import com.fenvoza.campus_ads.FouthActivity;
import com.fenvoza.campus_ads.MineActivity;
import com.fenvoza.campus_ads.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 11: my own page (MineActivity KEY_MINE_TOPIC_FRAGMENT from the 我的 tab): my topics by category, and its cover. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PageSteps.OpenForReading.class)
public class PageMineTest {

	/**
	 * 小李's server id, used to read her cover back from the server.
	 */
	private String me;

	@Before
	public void setUp() throws Exception {
		FeedScreens.freshProcess();
		me = Accounts.register("13800000002", "secret2", "小李", "女");
		PageSteps.topic(me, "校园里的猫", "郑州大学", 34.81, 113.53);
		// This C1 topic is the one the 二手交易 filter is expected to show. The other topic is the one
		// 校园 shows.
		Accounts.newTopic(me, "C1", "0", "出售自行车", "文化路", "113.6", "34.7", "Robolectric");
	}

	@Test
	public void myPageListsMyTopicsByCategoryAndTakesANewCover() throws Exception {
		MineActivity mine = openMyPage();
		// The page opens filtered to 校园, so only the first topic shows. 所有类别 lists both, with the
		// later post 出售自行车 first.
		assertEquals("[校园里的猫]", PageSteps.topics(mine, R.id.my_page_listView1).toString());
		assertEquals("校园", PageSteps.texts(mine, R.id.my_page_filter));
		pickFilter(mine, "所有类别");
		assertEquals("[出售自行车, 校园里的猫]", PageSteps.topics(mine, R.id.my_page_listView1).toString());

		PageSteps.longPress(mine.findViewById(R.id.my_page_upside_bg));
		pick(R.id.listview_favorite_report_listview, "更换背景图片");
		pick(R.id.listview_sex_listview1, "拍照");
		Intent camera = started(mine, MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera answers with a 300x200 picture and the crop with a 200x200 one. Because both
		// the shown cover and the server copy must be 200 wide, the cropped image is the one used.
		AppHost.answerWithPicture(mine, camera, PageSteps.jpeg(300, 200), null);
		AppHost.answerWithPicture(mine, started(mine, CROP), PageSteps.jpeg(200, 200), new Intent());
		assertEquals("修改背景图片成功!", AppHost.toast());
		assertEquals("200x200", PagePhotosTest.size(((ImageView) mine.findViewById(R.id.my_page_upside_bg)).getDrawable()));
		assertEquals(200, serverCoverWidth());
	}

	@Test
	public void aCategoryShowsOnlyItsTopicsAndCancelKeepsTheList() throws Exception {
		MineActivity mine = openMyPage();
		pickFilter(mine, "二手交易");
		assertEquals("[出售自行车]", PageSteps.topics(mine, R.id.my_page_listView1).toString());
		// 取消 closes the dialog without changing the filter, so both the button text and the list
		// stay on 二手交易.
		pickFilter(mine, "取消");
		assertEquals("二手交易", PageSteps.texts(mine, R.id.my_page_filter));
		assertEquals("[出售自行车]", PageSteps.topics(mine, R.id.my_page_listView1).toString());
	}

	@Test
	public void aCoverIsSentOnlyWhenAPictureComesBack() throws Exception {
		MineActivity mine = openMyPage();
		PageSteps.longPress(mine.findViewById(R.id.my_page_upside_bg));
		pick(R.id.listview_favorite_report_listview, "更换背景图片");
		pick(R.id.listview_sex_listview1, "拍照");
		// A cancelled camera must not lead to a crop. started passes over other screens and
		// returns null when no crop request was made.
		shadowOf(mine).receiveResult(started(mine, MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_CANCELED, null);
		assertNull("no crop without a photo", started(mine, CROP));

		PageSteps.longPress(mine.findViewById(R.id.my_page_upside_bg));
		pick(R.id.listview_favorite_report_listview, "更换背景图片");
		pick(R.id.listview_sex_listview1, "从手机相册选择");
		// The album choice goes out as a chooser that wraps an ACTION_GET_CONTENT intent.
		Intent chooser = started(mine, Intent.ACTION_CHOOSER);
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		File picked = new File(AppHost.FILES, "picked.jpg");
		Files.write(picked.toPath(), PageSteps.jpeg(120, 120));
		// The chooser answers with a real 120x120 file, and the crop request must be made for that
		// same Uri.
		shadowOf(mine).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Intent crop = started(mine, CROP);
		assertEquals(Uri.fromFile(picked), crop.getData());
		// Cancelling the crop leaves nothing to upload, so the server must have no bg file and
		// serverCoverWidth returns -1.
		shadowOf(mine).receiveResult(crop, Activity.RESULT_CANCELED, null);
		AppHost.settle();
		assertEquals("no cover sent", -1, serverCoverWidth());
	}

	/** Start, login as 小李 (我的 tab), the topic count on the 我的 tab: my page, its topics loaded. */
	private MineActivity openMyPage() {
		// login returns the 我的 tab's screen, where the topic count opens the own page.
		FouthActivity fouth = Accounts.login(AppHost.startMain(), "13800000002", "secret2");
		fouth.findViewById(R.id.mine_have_login_upside_topicValue).performClick();
		MineActivity mine = AppHost.follow(fouth, MineActivity.class).get();
		// Reads the list's first row so the tests begin with the topics loaded.
		PageSteps.firstRow(mine, R.id.my_page_listView1);
		return mine;
	}

	private static void pickFilter(MineActivity mine, String category) {
		mine.findViewById(R.id.my_page_filter).performClick();
		pick(R.id.listview_favorite_report_listview, category);
		// Lets the filtered reload finish before the list is read.
		AppHost.settle();
	}

	/** Picks the entry with the given text in the list of the dialog shown last. */
	private static void pick(int listId, String entry) {
		// Finds the list by its id in the newest dialog and compares each row's trimmed text with
		// the entry.
		ListView list = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(listId);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (AppHost.texts(list.getAdapter().getView(i, null, list)).trim().equals(entry)) {
				// The clicked view is a fresh row from the adapter, and the position doubles as
				// the row id.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		throw new AssertionError("no " + entry);
	}

	/**
	 * The action of the crop request the page makes once a picture comes back.
	 */
	private static final String CROP = "com.android.camera.action.CROP";

	/** The screen started for a result with the given action (others started before it are passed over), or null. */
	private static Intent started(MineActivity mine, String action) {
		// Each pending started-for-result entry is taken off the queue as it is read. A later call
		// therefore sees only screens started after the match, and a call with no match empties
		// the queue.
		for (ShadowActivity.IntentForResult next; (next = shadowOf(mine).getNextStartedActivityForResult()) != null;)
			if (action.equals(next.intent.getAction()))
				return next.intent;
		return null;
	}

	/** The width of my cover as the server hands it out (my photo's path with bg.jpg), -1 when it has none. */
	private int serverCoverWidth() throws Exception {
		// The cover's address comes from the profile photo path, with .jpg replaced by bg.jpg; for
		// example, a photo at a/1.jpg gives a/1bg.jpg. It is fetched from the local test server on
		// port 9999.
		String photo = new JSONObject(Accounts.post("SimpleUserInfo.ashx", "userId", me, "userIdFans", "")).getString("ysUserPhoto");
		try (InputStream in = new URL("http://127.0.0.1:9999/" + photo.replace(".jpg", "bg.jpg")).openStream()) {
			return BitmapFactory.decodeStream(in).getWidth();
		} catch (FileNotFoundException e) {
			return -1;
		}
	}
}
