/*
 * Runs each screen the logged-in 我的 tab leads to, the way a user would reach it. Each test first
 * builds server state through Accounts calls, such as accounts, follows, favourites, topics and
 * addresses. It then clicks through the real views and checks both the screen and, through more
 * Accounts posts, the server. start() only logs PHONE in, so tests that use it register that phone
 * first, and openRow follows the MineActivity that a dashboard row starts. Native graphics mode
 * lets marked draw the calendar into a bitmap and sample its pixels. The row and texts helpers
 * build rows from the adapter and skip header views, so results do not depend on which rows are
 * laid out.
 */
package com.fenvoza.campus_ads.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvoza.campus_ads.Accounts;
import com.fenvoza.campus_ads.AddressAddActivity;
import com.fenvoza.campus_ads.AppHost;
import com.fenvoza.campus_ads.FouthActivity;
import com.fenvoza.campus_ads.MainActivity;
import com.fenvoza.campus_ads.MapGDActivity;
import com.fenvoza.campus_ads.MineActivity;
import com.fenvoza.campus_ads.MyPageActivity;
import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.TestActivity;
import com.fenvoza.campus_ads.TopicBigImageActivity;
import com.fenvoza.campus_ads.find.OneTopicInfo;
import com.fenvoza.campus_ads.others.YSCalendarView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The 我的 tab's own screens, each reached from the app's start as a logged-in user: one test a job. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MineJobsTest {

	/**
	 * The login start() uses. Each test that calls start registers this phone with this password
	 * beforehand.
	 */
	static final String PHONE = "13800000001", PWD = "pw1234";

	@Before
	public void setUp() {
		AppHost.prepare();
	}

	@Test
	public void checkInOnceAndSeeTheDayOnTheCalendar() throws Exception {
		String me = Accounts.register(PHONE, PWD, "小明", "男");
		MineActivity mine = openRow(start(), 2).get(); // 官方活动
		TextView days = (TextView) mine.findViewById(R.id.fragment_mine_daren_leve_text);
		Button checkIn = (Button) mine.findViewById(R.id.fragment_mine_daren_leve_qiandao);
		// A new user starts at zero check-in days, with today unmarked on the calendar.
		assertEquals("已签到 0 天", days.getText().toString());
		Calendar today = Calendar.getInstance();
		YSCalendarView calendar = (YSCalendarView) mine.findViewById(R.id.calendar);
		assertFalse(marked(calendar, today));

		checkIn.performClick();
		AppHost.settle();
		assertEquals("已签到 1 天", days.getText().toString());
		// One check-in moves the count to 1 and disables the button, so a second check-in the same
		// day cannot be made.
		assertFalse(checkIn.isEnabled());
		String day = new SimpleDateFormat("yyyy-MM-dd").format(today.getTime());
		// The server lists check-in days as a JSON array of yyyy-MM-dd strings, here holding only
		// today.
		assertEquals("[\"" + day + "\"]", Accounts.post("QianDaoList.ashx", "userId", me));

		TextView month = (TextView) mine.findViewById(R.id.calendarCenter);
		String thisMonth = new SimpleDateFormat("yyyy年MM月").format(today.getTime());
		assertEquals(thisMonth, month.getText().toString());
		assertTrue(marked(calendar, today));
		// The left arrow steps the heading back one month, and the right arrow returns it to the
		// current month.
		mine.findViewById(R.id.calendarLeft).performClick();
		Calendar before = (Calendar) today.clone();
		before.add(Calendar.MONTH, -1);
		assertEquals(new SimpleDateFormat("yyyy年MM月").format(before.getTime()), month.getText().toString());
		mine.findViewById(R.id.calendarRight).performClick();
		assertEquals(thisMonth, month.getText().toString());

		mine.findViewById(R.id.fragment_mine_daren_leve_switch).performClick();
		WebView web = (WebView) mine.findViewById(R.id.fragment_mine_daren_leve_webview);
		assertEquals(View.VISIBLE, web.getVisibility());
		String url = shadowOf(web).getLastLoadedUrl();
		// The switch shows a WebView that loads the activities page. The page is fetched again to
		// check its content.
		assertTrue(url, url.endsWith("/GuanHuoDong_Android.aspx"));
		assertTrue(get(url).contains("每日签到"));
	}

	@Test
	public void favouritesFilteredOpenedAndRemoved() throws Exception {
		String me = Accounts.register(PHONE, PWD, "小明", "男");
		String author = Accounts.register("13800000002", PWD, "小红", "女");
		// The campus topic (type C1, school 41001) carries two photos, and the circle topic (type
		// A, school 0) carries none.
		String campus = topic(author, "C1", "41001", "出二手自行车", 2);
		String circle = topic(author, "A", "0", "今天天气真好", 0);
		for (String t : new String[] { campus, circle })
			assertEquals("2101", Accounts.post("TopicFavorite.ashx", "topicID", t, "userId", me, "topicUserID", author));
		MineActivity mine = openRow(start(), 4).get(); // 帖子收藏
		PullToRefreshListView list = (PullToRefreshListView) mine.findViewById(R.id.favorite_listView);
		ListView rows = list.getRefreshableView();
		Button filter = (Button) mine.findViewById(R.id.favorite_filter);
		// The filter starts at 校园, so only the campus topic is listed.
		assertEquals("校园", filter.getText().toString());
		assertEquals("[出二手自行车]", texts(rows, R.id.list_item_favorite_content));
		// Pulling up with a single page loaded gives the 已加载全部帖子 toast.
		AppHost.pull(list, true);
		assertEquals("已加载全部帖子", AppHost.toast());

		filter.performClick();
		ListView kinds = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listview_favorite_report_listview);
		// Dialog row 1 selects 所有类别, after which both topics show, the circle topic first.
		kinds.performItemClick(kinds.getAdapter().getView(1, null, kinds), 1, 1);
		AppHost.settle();
		assertEquals("所有类别", filter.getText().toString());
		assertEquals("[今天天气真好, 出二手自行车]", texts(rows, R.id.list_item_favorite_content));

		// With both shown, row 1 is the campus topic, whose head, location and photos are tapped
		// below.
		View campusRow = row(rows, 1);
		campusRow.findViewById(R.id.list_item_favorite_head).performClick();
		Intent page = shadowOf(mine).getNextStartedActivity();
		assertEquals(MyPageActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(author, ((OneTopicInfo) page.getSerializableExtra("tag_topic")).ysUserID);
		campusRow.findViewById(R.id.list_item_favorite_location_text).performClick();
		Intent map = shadowOf(mine).getNextStartedActivity();
		assertEquals(MapGDActivity.class.getName(), map.getComponent().getClassName());
		// 34.82 is the latitude that topic() posts for every topic.
		assertEquals(34.82, map.getDoubleExtra(MapGDActivity.TAG_Latitude, 0), 1e-4);
		GridView photos = (GridView) campusRow.findViewById(R.id.list_item_favorite_gridview);
		assertEquals(2, photos.getAdapter().getCount());
		photos.getAdapter().getView(1, null, photos).findViewById(R.id.list_item_image_image).performClick();
		TopicBigImageActivity big = AppHost.follow(mine, TopicBigImageActivity.class).get();
		// Tapping the second photo opens the big-image pager at page 1.
		assertEquals(1, ((ViewPager) big.findViewById(R.id.topic_big_viewpager)).getCurrentItem());

		// Row 0 is the circle topic. Deleting it leaves only the campus topic, on screen and on
		// the server.
		row(rows, 0).findViewById(R.id.list_item_favorite_delete).performClick();
		AppHost.confirm();
		assertEquals("删除帖子收藏成功!", AppHost.toast());
		assertEquals("[出二手自行车]", texts(rows, R.id.list_item_favorite_content));
		String left = Accounts.post("TopicListFavorite.ashx", "userId", me, "topicType", "0");
		assertTrue(left.contains(campus) && !left.contains(circle));
	}

	@Test
	public void followingListUnfollowWithCountsAndOpenAPerson() throws Exception {
		String me = Accounts.register(PHONE, PWD, "小明", "男");
		String star = Accounts.register("13800000002", PWD, "小红", "女");
		// me is posted as the fan of star, so me follows one person.
		Accounts.post("FocusAdd.ashx", "userId", star, "userIdFans", me, "focusType", "1");
		MainActivity main = AppHost.startMain();
		FouthActivity fouth = Accounts.login(main, PHONE, PWD);
		TextView following = (TextView) fouth.findViewById(R.id.mine_have_login_upside_focusValue);
		assertEquals("1", following.getText().toString());
		following.performClick();
		MineActivity mine = AppHost.follow(fouth, MineActivity.class).get();
		ListView rows = ((PullToRefreshListView) mine.findViewById(R.id.fragment_focus_listView)).getRefreshableView();
		assertEquals("[小红]", texts(rows, R.id.list_item_fans_name));
		assertEquals(R.drawable.focus_ok, icon(row(rows, 0)));

		// The pull list has a header at adapter position 0, so row(rows, 0) is clicked as position
		// 1.
		rows.performItemClick(row(rows, 0), 1, 1);
		Intent page = shadowOf(mine).getNextStartedActivity();
		assertEquals(MyPageActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(star, ((OneTopicInfo) page.getSerializableExtra("tag_topic")).ysUserID);

		row(rows, 0).findViewById(R.id.list_item_fans_image).performClick();
		AppHost.confirm();
		assertEquals("取消关注成功!", AppHost.toast());
		assertEquals("[]", texts(rows, R.id.list_item_fans_name));
		// After unfollowing, the ffType "0" list for me comes back as an empty JSON array.
		assertEquals("[]", Accounts.post("FocusFansList.ashx", "userId", me, "userIdFans", me, "ffType", "0"));
		mine.findViewById(R.id.fragment_focus_back).performClick();
		assertTrue(mine.isFinishing());
		fouth = AppHost.openCurrentTab(main, FouthActivity.class).get();
		// Going back to the tab shows the following count updated to 0.
		assertEquals("0", ((TextView) fouth.findViewById(R.id.mine_have_login_upside_focusValue)).getText().toString());
	}

	@Test
	public void fansListFollowBackAndTheFansOfTheirPage() throws Exception {
		String me = Accounts.register(PHONE, PWD, "小明", "男");
		String fan = Accounts.register("13800000003", PWD, "小刚", "男");
		// The fan is posted as following me, so me has one fan and follows nobody.
		Accounts.post("FocusAdd.ashx", "userId", me, "userIdFans", fan, "focusType", "1");
		MainActivity main = AppHost.startMain();
		FouthActivity fouth = Accounts.login(main, PHONE, PWD);
		assertEquals("1", ((TextView) fouth.findViewById(R.id.mine_have_login_upside_fansValue)).getText().toString());
		fouth.findViewById(R.id.mine_have_login_upside_fansValue).performClick();
		MineActivity mine = AppHost.follow(fouth, MineActivity.class).get();
		ListView rows = ((PullToRefreshListView) mine.findViewById(R.id.fragment_fans_listView)).getRefreshableView();
		assertEquals("[小刚]", texts(rows, R.id.list_item_fans_name));
		assertEquals(R.drawable.focus_add, icon(row(rows, 0)));

		row(rows, 0).findViewById(R.id.list_item_fans_image).performClick();
		AppHost.settle();
		assertEquals("关注成功!", AppHost.toast());
		// Following back switches the row to focus_all, and the server's fans entry now holds
		// ysFocusType 3.
		assertEquals(R.drawable.focus_all, icon(row(rows, 0)));
		assertTrue(Accounts.post("FocusFansList.ashx", "userId", me, "userIdFans", me, "ffType", "1").contains("\"ysFocusType\":3"));

		rows.performItemClick(row(rows, 0), 1, 1);
		MyPageActivity page = AppHost.follow(mine, MyPageActivity.class).get();
		// The fan's page shows 互相关注, and its fans list contains me.
		assertTrue(AppHost.texts(page.getWindow().getDecorView()).contains("互相关注"));
		page.findViewById(R.id.my_page_upside_fans_linear).performClick();
		MineActivity theirFans = AppHost.follow(page, MineActivity.class).get();
		ListView theirRows = ((PullToRefreshListView) theirFans.findViewById(R.id.fragment_fans_listView)).getRefreshableView();
		assertEquals("[小明]", texts(theirRows, R.id.list_item_fans_name));

		mine.findViewById(R.id.fragment_fans_back).performClick();
		fouth = AppHost.openCurrentTab(main, FouthActivity.class).get();
		// Returning to the tab, the following count reads 1 after the follow-back.
		assertEquals("1", ((TextView) fouth.findViewById(R.id.mine_have_login_upside_focusValue)).getText().toString());
	}

	@Test
	public void addressAddedRefreshedOpenedOnTheMapAndDeleted() throws Exception {
		String me = Accounts.register(PHONE, PWD, "小明", "男");
		ActivityController<MineActivity> screen = openRow(start(), 5); // 地址管理
		MineActivity mine = screen.get();
		assertTrue(AppHost.texts(mine.getWindow().getDecorView()).contains("暂无地址"));

		mine.findViewById(R.id.mine_address_op_add).performClick();
		// The list screen is paused and stopped by hand so that restart().start().resume() later
		// replays its return from AddressAddActivity. The new address appears on the list only
		// after that.
		screen.pause().stop();
		AddressAddActivity add = AppHost.follow(mine, AddressAddActivity.class).get();
		((EditText) add.findViewById(R.id.address_add_value)).setText("郑州市金水区文化路97号");
		add.findViewById(R.id.address_add_save).performClick();
		assertEquals("请输入地址标题!", AppHost.toast());
		((EditText) add.findViewById(R.id.address_add_title)).setText("学校");
		((EditText) add.findViewById(R.id.address_add_value)).setText(" ");
		add.findViewById(R.id.address_add_save).performClick();
		assertEquals("请输入地址!", AppHost.toast());
		assertFalse(add.isFinishing());
		((EditText) add.findViewById(R.id.address_add_value)).setText("郑州市金水区文化路97号");
		add.findViewById(R.id.address_add_save).performClick();
		AppHost.settle();
		assertEquals("添加地址成功!", AppHost.toast());
		assertTrue(add.isFinishing());
		screen.restart().start().resume();
		AppHost.settle();
		PullToRefreshListView list = (PullToRefreshListView) mine.findViewById(R.id.mine_address_op_listview);
		ListView rows = list.getRefreshableView();
		assertEquals("[学校]", texts(rows, R.id.list_item_address_title));
		assertEquals("[郑州市金水区文化路97号]", texts(rows, R.id.list_item_address_value));

		Thread.sleep(1100); // a later second: the list is newest first
		Accounts.post("AddressAdd.ashx", "userId", me, "addressTitle", "家", "addressContent", "郑州市二七区", "longitude", "113.64", "latitude", "34.72");
		AppHost.pull(list, false);
		assertEquals("[家, 学校]", texts(rows, R.id.list_item_address_title));

		// Position 2 is header plus row 1, which is 学校 now that 家 is listed first.
		rows.performItemClick(row(rows, 1), 2, 2);
		Intent map = shadowOf(mine).getNextStartedActivity();
		assertEquals(MapGDActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("学校", map.getStringExtra(MapGDActivity.TAG_Title));
		assertEquals(34.7466, map.getDoubleExtra(MapGDActivity.TAG_Latitude, 0), 1e-4);
		// Tapping a row opens the map with type 1, carrying that address's title and latitude.
		assertEquals(1, map.getIntExtra(MapGDActivity.TAG_Type, 0));

		rows.getChildAt(2).performLongClick(); // the row 学校, as the list shows it
		AppHost.confirm();
		assertEquals("[家]", texts(rows, R.id.list_item_address_title));
		String left = Accounts.post("AddressList.ashx", "userId", me);
		assertTrue(left.contains("家") && !left.contains("学校"));
	}

	@Test
	public void settingsPagesFeedbackCacheAndRating() throws Exception {
		Accounts.register(PHONE, PWD, "小明", "男");
		MineActivity mine = openRow(start(), 7).get(); // 设置
		ListView rows = (ListView) mine.findViewById(R.id.list_mine_setup);
		assertTrue(AppHost.texts(rows).contains("当前版本：1.9.0(19)"));
		// Row 6 shows the version and starts nothing, so the settings list stays visible.
		tap(rows, 6); // the version row: nothing to open
		assertNull(shadowOf(mine).getNextStartedActivity());
		assertTrue(mine.findViewById(R.id.list_mine_setup).isShown());

		// webRows, webViews and titles are parallel arrays. Each row opens a web page, which is
		// then fetched again to check its title.
		int[] webRows = { 1, 2, 5 };
		int[] webViews = { R.id.privacy_webView, R.id.useragreement_webView, R.id.use_help_webView };
		String[] titles = { "隐私政策", "用户协议", "使用帮助" };
		for (int i = 0; i < 3; i++) {
			// The settings list is looked up again on each pass, since popping the back stack
			// returns from the web page to it.
			tap((ListView) mine.findViewById(R.id.list_mine_setup), webRows[i]);
			String url = shadowOf((WebView) mine.findViewById(webViews[i])).getLastLoadedUrl();
			assertTrue(url, url.startsWith("http://") && url.endsWith(".aspx"));
			assertTrue(get(url).contains(titles[i]));
			mine.getFragmentManager().popBackStack();
			AppHost.settle();
		}

		tap((ListView) mine.findViewById(R.id.list_mine_setup), 10); // 意见反馈
		mine.findViewById(R.id.feedback_submit).performClick();
		assertEquals("请输入反馈内容!", AppHost.toast());
		((EditText) mine.findViewById(R.id.feedback_content)).setText("希望增加夜间模式");
		mine.findViewById(R.id.feedback_submit).performClick();
		AppHost.settle();
		assertEquals("感谢您的反馈!", AppHost.toast());

		tap((ListView) mine.findViewById(R.id.list_mine_setup), 11); // 关于校园广告栏
		assertTrue(AppHost.texts(mine.getWindow().getDecorView()).contains("校园广告栏是一款面向大学生的校园信息平台"));
		mine.findViewById(R.id.fragment_about_us_back).performClick();
		AppHost.settle();
		tap((ListView) mine.findViewById(R.id.list_mine_setup), 12); // 联系我们
		assertTrue(AppHost.texts(mine.getWindow().getDecorView()).contains("400-000-0000"));
		mine.findViewById(R.id.fragment_contact_us_back).performClick();
		AppHost.settle();

		File cached = new File(AppHost.FILES + "/temp/head1.jpg");
		// Puts a file into temp so that clearing the cache can be seen to empty the folder.
		Files.write(cached.toPath(), new byte[] { 1, 2, 3 });
		tap((ListView) mine.findViewById(R.id.list_mine_setup), 7); // 清空缓存
		assertEquals("清理完毕", AppHost.toast());
		assertEquals(0, new File(AppHost.FILES + "/temp").list().length);

		tap((ListView) mine.findViewById(R.id.list_mine_setup), 9); // 打分支持我们
		Intent store = shadowOf(mine).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("http://zhushou.360.cn/detail/index/soft_id/3100333", store.getDataString());
	}

	@Test
	public void testActivityShowsItsLayoutAndStartsNoSignIn() {
		// TestActivity is built directly rather than reached through the tabs.
		TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
		AppHost.settle();
		assertEquals("测试\n", AppHost.texts(test.findViewById(android.R.id.content)));
		assertNull(shadowOf(test).getNextStartedActivity());
		// A null ysSsoHandler shows that no Weibo sign-in was set up while the activity started.
		assertNull(TestActivity.ysSsoHandler);
	}

	// ---------------------------------------------------------------- helpers

	/** The app started and the user PHONE logged in through it; the 我的 tab. */
	static FouthActivity start() {
		return Accounts.login(AppHost.startMain(), PHONE, PWD);
	}

	/** Taps a row of the logged-in 我的 tab's list (the header is row 0) and starts the MineActivity it opens. */
	static ActivityController<MineActivity> openRow(FouthActivity fouth, int position) {
		ListView list = (ListView) fouth.findViewById(R.id.mine_have_login_listView1);
		// The tapped row starts MineActivity, and follow returns its controller so a test can
		// drive its lifecycle.
		tap(list, position);
		return AppHost.follow(fouth, MineActivity.class);
	}

	static void tap(ListView list, int position) {
		// Builds the row through the adapter so any position can be tapped, then settles.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		AppHost.settle();
	}

	/** A topic posted as the publish screen posts it (NewTopic.ashx, then its photos to NewTopicImage.ashx); its id. */
	static String topic(String userId, String type, String school, String text, int photos) throws Exception {
		// Every topic uses the same place, longitude 113.53 and latitude 34.82, which the
		// favourites test reads back.
		String id = Accounts.newTopic(userId, type, school, text, "郑州大学北门", "113.53", "34.82", "Robolectric");
		if (photos == 0)
			return id;
		// One 60×40 blue JPEG is encoded once and reused for every photo slot.
		Bitmap bmp = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.BLUE);
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, jpg);
		byte[][] jpegs = new byte[photos][];
		for (int i = 0; i < photos; i++)
			jpegs[i] = jpg.toByteArray();
		// Adding the photos must answer "4001".
		assertEquals("4001", Accounts.addPhotos(id, jpegs));
		return id;
	}

	/** The body of a GET (through the app's host names). */
	static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			// Reads the whole body as UTF-8 so the Chinese page titles compare correctly.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Row i of a list as its adapter shows it now (after the pull list's header). */
	static View row(ListView rows, int i) {
		// Offsets by the header count: with one pull-list header, row(rows, 0) is adapter position
		// 1.
		return rows.getAdapter().getView(rows.getHeaderViewsCount() + i, null, rows);
	}

	/** The texts of view id in the list's rows. */
	static String texts(ListView rows, int id) {
		List<String> out = new ArrayList<>();
		// The count excludes header and footer views, so only data rows are read. No rows gives
		// "[]".
		for (int i = 0; i < rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount(); i++)
			out.add(((TextView) row(rows, i).findViewById(id)).getText().toString());
		return out.toString();
	}

	/** The relation icon of a following / fans row. */
	static int icon(View row) {
		// Compares by the drawable's source resource id, which Robolectric records on the
		// drawable.
		return shadowOf(((ImageView) row.findViewById(R.id.list_item_fans_image)).getDrawable()).getCreatedFromResId();
	}

	/** Whether the calendar, as drawn now, marks the day (a filled circle in its cell). */
	static boolean marked(YSCalendarView calendar, Calendar day) {
		// Draws the calendar at its laid-out size into a bitmap, so it must already have a width
		// and height.
		Bitmap bmp = Bitmap.createBitmap(calendar.getWidth(), calendar.getHeight(), Bitmap.Config.ARGB_8888);
		calendar.draw(new Canvas(bmp));
		Calendar first = (Calendar) day.clone();
		first.set(Calendar.DAY_OF_MONTH, 1);
		// Gives the day's cell index with weeks starting on Sunday. If the 1st is a Wednesday
		// (DAY_OF_WEEK 4), day 10 gives 4-1+10-1 = 12, which is column 5, row 1.
		int cell = first.get(Calendar.DAY_OF_WEEK) - 1 + day.get(Calendar.DAY_OF_MONTH) - 1;
		// Takes a header one seventh of the height and six week rows below it. For a 700×700 view,
		// w, header and h are all 100 and r is 40.
		float w = calendar.getWidth() / 7f, header = calendar.getHeight() / 7f, h = (calendar.getHeight() - header) / 6f;
		float r = Math.min(w, h) * 0.4f;
		// Samples a point r*0.8 to the right of the cell's centre, still inside the circle: x =
		// 100*5+50+32 = 582, y = 100+100+50 = 250 in the example.
		int pixel = bmp.getPixel((int) (w * (cell % 7) + w / 2 + r * 0.8f), (int) (header + h * (cell / 7) + h / 2));
		return pixel == Color.rgb(255, 102, 102);
	}
}
