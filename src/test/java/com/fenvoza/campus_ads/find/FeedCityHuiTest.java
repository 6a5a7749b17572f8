/*
 * Drives the 同城之惠 board as a logged-in user and checks each screen result against what the server
 * returns afterwards. setUp seeds three users and three topics from two posters, with the viewer
 * following one poster. The all, followed and campus segments and the category and school filters
 * therefore each narrow the same set in a different way. A row opens the topic detail, where a
 * comment is sent, and a published topic is checked on the server and again on the board.
 */
package com.fenvoza.campus_ads.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.fenvoza.campus_ads.Accounts;
import com.fenvoza.campus_ads.AppHost;
import com.fenvoza.campus_ads.FriendQuanActivity3;
import com.fenvoza.campus_ads.FriendQuanDetailActivity;
import com.fenvoza.campus_ads.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** 同城之惠 (CityHuiFragment3): segments, school and category filters, detail (CityHuiDetailFragment), publish. */
@RunWith(RobolectricTestRunner.class)
public class FeedCityHuiTest {

	String me, other, third, bike, tutor, flat;

	@Before
	public void setUp() throws Exception {
		FeedScreens.freshProcess();
		me = Accounts.register("13800000001", "pw1234", "小明", "男");
		other = Accounts.register("13800000002", "pw1234", "小红", "女");
		third = Accounts.register("13800000003", "pw1234", "小刚", "男");
		// The viewer becomes a fan of other, so the followed segment later lists other's two
		// topics and leaves out the third user's flat.
		Accounts.post("FocusAdd.ashx", "userIdFans", me, "userId", other, "focusType", "1");
		bike = FeedScreens.topic(other, "C1", "0", "出自行车");
		// Only this topic carries 41001, the code that 郑州大学 is sent as when publishing, so it
		// alone survives the campus segment and the school filter.
		tutor = FeedScreens.topic(other, "C3", "41001", "招家教");
		flat = FeedScreens.topic(third, "C2", "0", "合租房");
	}

	private static ListView list(FriendQuanActivity3 feed) {
		return FeedScreens.list(feed, R.id.city_hui_listView);
	}

	/**
	 * Keeps only the lines equal to one of the three seeded texts and joins them with spaces in
	 * list order, so other row text can't change the string. A topic published during the test is
	 * dropped as well, which is why the first test ends by checking the rows directly.
	 */
	private static String contents(ListView list) {
		return FeedScreens.rows(list).lines()
				.filter(l -> l.equals("出自行车") || l.equals("招家教") || l.equals("合租房")).reduce("", (a, b) -> a + b + " ").trim();
	}

	@Test
	public void cityHuiSegmentsFiltersDetailAndPublish() throws Exception {
		ActivityController<FriendQuanActivity3> screen = FeedScreens.openLoggedIn("同城之惠");
		FriendQuanActivity3 feed = screen.get();
		ListView list = list(feed);
		// Newest first: the flat, posted last in setUp, heads the list.
		assertEquals("合租房 招家教 出自行车", contents(list));

		FeedScreens.choose(feed, R.id.city_hui_filter_topic_type, "兼职招聘");
		assertEquals("招家教", contents(list));

		feed.findViewById(R.id.find_focus).performClick();
		AppHost.settle();
		// The followed segment shows both of other's topics even after the 兼职招聘 category was
		// chosen.
		assertEquals("招家教 出自行车", contents(list));
		feed.findViewById(R.id.find_campus).performClick();
		AppHost.settle();
		assertEquals("招家教", contents(list));

		FeedScreens.click(FeedScreens.row(list, 1), R.id.list_item_city_hui_content);
		Intent open = FeedScreens.started(feed);
		assertEquals(1002, open.getIntExtra(FriendQuanDetailActivity.TAG_INDEX_FRAGMENT, -1));
		assertEquals(0, open.getIntExtra(CityHuiDetailFragment.TAG_PARENT_TYPE, -1));
		FriendQuanDetailActivity detail = AppHost.follow(feed, FriendQuanDetailActivity.class).get();
		FeedScreens.assertShows(detail.getWindow().getDecorView(), "招家教");
		FeedScreens.comment(detail, R.id.city_hui_detail_input, R.id.city_hui_detail_send, "我可以");
		assertEquals("我可以", FeedScreens.lastComment(tutor).getString("ysDiscussContent"));

		FeedScreens.publish(feed, R.id.city_hui_new_topic, 1002, "周末义卖", "校园活动", "郑州大学");
		JSONObject mine = FeedScreens.serverTopics(me, "C4").getJSONObject(0);
		assertEquals("周末义卖", mine.getString("ysTopicContent"));
		// The school name chosen at publishing reached the server as 41001, and 校园活动 reached it as
		// type C4.
		assertEquals("41001", mine.getString("ysTopicSubType"));
		AppHost.backTo(screen);
		assertTrue(contents(list), FeedScreens.rows(list).contains("周末义卖"));
	}

	@Test
	public void allCategoriesAgainSendsNoCategoryAndTheSchoolFilterSendsTheSchool() throws Exception {
		ListView list = list(FeedScreens.openLoggedIn("同城之惠").get());
		FriendQuanActivity3 feed = (FriendQuanActivity3) list.getContext();
		FeedScreens.choose(feed, R.id.city_hui_filter_topic_type, "二手交易");
		assertEquals("出自行车", contents(list));
		FeedScreens.choose(feed, R.id.city_hui_filter_topic_type, "所有分类");
		assertEquals("合租房 招家教 出自行车", contents(list));
		FeedScreens.choose(feed, R.id.city_hui_filter_school, "郑州大学");
		// With the category back on all, the school filter alone leaves only the tutor topic.
		assertEquals("招家教", contents(list));
	}
}
