/*
 * Drives the 朋友圈 feed opened from the 发现 menu, together with its topic detail. In setUp, other
 * becomes the viewer's fan and posts one photo topic, so the header counts and the first topic row
 * are known in advance. The tests cover the header and its counts, photo screens, likes,
 * publishing, and the rule that only one's own topic offers delete. They also cover favourites
 * twice, changing the cover through gallery and crop results, paging on pull-up, and replying to a
 * commenter in the detail. Results are checked through server lookups, toasts and started intents.
 */
package com.fenvoza.campus_ads.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.fenvoza.campus_ads.Accounts;
import com.fenvoza.campus_ads.AppHost;
import com.fenvoza.campus_ads.FriendQuanActivity3;
import com.fenvoza.campus_ads.FriendQuanDetailActivity;
import com.fenvoza.campus_ads.MineActivity;
import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.ShowBigImageActivity;
import com.fenvoza.campus_ads.TopicBigImageActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** 朋友圈 (FriendsQuanFragment, type A) opened from the 发现 menu, and its topic detail (FriendsQuanDetailFragment). */
@RunWith(RobolectricTestRunner.class)
public class FeedFriendsQuanTest {

	String me, other, othersTopic;

	@Before
	public void setUp() throws Exception {
		FeedScreens.freshProcess();
		me = Accounts.register("13800000001", "pw1234", "小明", "男");
		other = Accounts.register("13800000002", "pw1234", "小红", "女");
		// Other becomes the viewer's fan, so the header reads 0 followed and 1 fan.
		Accounts.post("FocusAdd.ashx", "userIdFans", other, "userId", me, "focusType", "1");
		othersTopic = FeedScreens.topic(other, "A", "0", "春天来了");
		assertTrue(Accounts.addPhotos(othersTopic, Accounts.jpeg(40, 30)).equals("4001"));
	}

	private static ListView list(FriendQuanActivity3 feed) {
		return FeedScreens.list(feed, R.id.friends_quan_listView1);
	}

	@Test
	public void friendsCircleHeaderFeedLikePublishAndComment() throws Exception {
		ActivityController<FriendQuanActivity3> screen = FeedScreens.openLoggedIn("朋友圈");
		FriendQuanActivity3 feed = screen.get();
		ListView list = list(feed);
		String header = AppHost.texts(FeedScreens.row(list, 1));
		// (?s) lets the trailing .* run over the header's remaining lines.
		assertTrue(header, header.matches("(?s)小明\n关注\n0\n粉丝\n1\n.*"));
		// Row 1 is the header with the viewer's avatar, cover and counts, so topics start at row
		// 2.
		View row = FeedScreens.row(list, 2);
		FeedScreens.assertShows(row, "小红\n春天来了");
		GridView photos = (GridView) row.findViewById(R.id.list_item_friends_quan_gridview);
		// Each photo of a topic is a cell of the row's own grid, and tapping one opens the big
		// image screen.
		FeedScreens.click(FeedScreens.row(photos, 0), R.id.list_item_image_image);
		FeedScreens.assertStarted(TopicBigImageActivity.class, feed);
		FeedScreens.click(FeedScreens.row(list, 1), R.id.friends_quan_upside_imgHead);
		FeedScreens.assertStarted(ShowBigImageActivity.class, feed);

		FeedScreens.click(row, R.id.list_item_friends_quan_zan);
		JSONObject liked = FeedScreens.serverTopic(othersTopic, me);
		assertEquals(1, liked.getInt("ysZanCount"));
		assertTrue(liked.getBoolean("ysIsZan"));

		FeedScreens.click(FeedScreens.row(list, 1), R.id.friends_quan_upside_fansValue);
		Intent fans = FeedScreens.started(feed);
		assertEquals(MineActivity.KEY_MINE_FANS_FRAGMENT, fans.getIntExtra(MineActivity.TAG_INDEX_FRAGMENT, -1));
		// The fans screen is opened for the viewer's own id.
		assertEquals(me, fans.getStringExtra(MyPageFragment.User_ID));

		FeedScreens.publish(feed, R.id.friend_quan_new_topic, 1000, "今天天气好");
		AppHost.backTo(screen);
		assertEquals("今天天气好", FeedScreens.serverTopics(me, "A").getJSONObject(0).getString("ysTopicContent"));
		// The new topic heads the topics at row 2, which pushes other's topic down to row 3.
		FeedScreens.assertShows(FeedScreens.row(list, 2), "小明\n今天天气好");

		FeedScreens.click(FeedScreens.row(list, 3), R.id.list_item_friends_quan_topicContent);
		Intent open = FeedScreens.started(feed);
		assertEquals(1000, open.getIntExtra(FriendQuanDetailActivity.TAG_INDEX_FRAGMENT, -1));
		FriendQuanDetailActivity detail = AppHost.follow(feed, FriendQuanDetailActivity.class).get();
		FeedScreens.assertShows(detail.getWindow().getDecorView(), "春天来了");
		FeedScreens.comment(detail, R.id.friend_quan_detail_input, R.id.friend_quan_detail_send, "真好看");
		// A successful comment shows this toast before the server is checked.
		assertEquals("评论成功!", AppHost.toast());
		assertEquals("真好看", FeedScreens.lastComment(othersTopic).getString("ysDiscussContent"));
		// ysPingUserID names the commenter, here the logged-in viewer.
		assertEquals(me, FeedScreens.lastComment(othersTopic).getString("ysPingUserID"));
	}

	@Test
	public void onlyMyOwnTopicOffersDeleteAndOthersOfferFavourite() throws Exception {
		// Posted before the feed opens, so it is on the first load, and being newer it sits at row
		// 2 above other's topic.
		String mine = FeedScreens.topic(me, "A", "0", "我的帖子");
		ListView list = list(FeedScreens.openLoggedIn("朋友圈").get());
		View myRow = FeedScreens.row(list, 2), othersRow = FeedScreens.row(list, 3);
		FeedScreens.assertShows(myRow, "我的帖子");
		// For each row, a visible delete together with a hidden more button must hold exactly when
		// the row is the viewer's own.
		for (View row : new View[] { myRow, othersRow })
			assertEquals(row == myRow, row.findViewById(R.id.list_item_friends_quan_delete).getVisibility() == View.VISIBLE
					&& row.findViewById(R.id.list_item_friends_quan_more).getVisibility() == View.INVISIBLE);

		FeedScreens.click(othersRow, R.id.list_item_friends_quan_more);
		FeedScreens.tapDialogEntry("收藏");
		assertEquals("收藏帖子成功！", AppHost.toast());
		FeedScreens.click(FeedScreens.row(list, 3), R.id.list_item_friends_quan_more);
		FeedScreens.tapDialogEntry("收藏");
		// A second favourite of the same topic is turned down with this toast.
		assertEquals("您已经收藏过了此贴！", AppHost.toast());

		FeedScreens.click(myRow, R.id.list_item_friends_quan_delete);
		AppHost.confirm();
		assertEquals("删除帖子成功", AppHost.toast());
		assertNull(FeedScreens.serverTopic(mine, me));
		// Three list entries aren't topics, so after the delete one topic remains, other's, now at
		// row 2.
		assertEquals(1, list.getAdapter().getCount() - 3);
		FeedScreens.assertShows(FeedScreens.row(list, 2), "春天来了");
	}

	@Test
	public void longPressOnTheCoverSavesOrChangesIt() throws Exception {
		FriendQuanActivity3 feed = FeedScreens.openLoggedIn("朋友圈").get();
		View header = FeedScreens.row(list(feed), 1);
		// A long press on the cover opens a chooser to save it or change it.
		header.findViewById(R.id.friends_quan_upside_bg).performLongClick();
		FeedScreens.tapDialogEntry("保存背景图片");
		assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("图片已保存在："));

		header.findViewById(R.id.friends_quan_upside_bg).performLongClick();
		FeedScreens.tapDialogEntry("更换背景图片");
		FeedScreens.tapDialogEntry("从手机相册选择");
		ShadowActivity.IntentForResult gallery = shadowOf(feed).getNextStartedActivityForResult();
		// The picked gallery image is handed back as a content URI, and the screen answers by
		// asking for a crop.
		shadowOf(feed).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/picked/1")));
		ShadowActivity.IntentForResult crop = shadowOf(feed).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		ByteArrayOutputStream cropped = new ByteArrayOutputStream();
		Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, cropped);
		// The crop is answered with an 80×80 JPEG, which the screen uploads as the new cover.
		AppHost.answerWithPicture(feed, crop.intent, cropped.toByteArray(), new Intent());
		assertEquals("修改背景图片成功!", AppHost.toast());
	}

	@Test
	public void pullingUpLoadsTheNextPage() throws Exception {
		// Twelve topics on top of the one from setUp make 13 in all.
		for (int i = 1; i <= 12; i++) {
			// Sleeping over a second before the 3rd and 8th posts splits them into groups of 2, 5
			// and 5 by second. The ten newest, 第12条 down to 第3条, then end exactly where a new
			// second begins, before 第2条.
			if (i == 3 || i == 8)
				Thread.sleep(1100);
			FeedScreens.topic(other, "A", "0", "第" + i + "条");
		}
		FriendQuanActivity3 feed = FeedScreens.openLoggedIn("朋友圈").get();
		PullToRefreshListView view = (PullToRefreshListView) feed.findViewById(R.id.friends_quan_listView1);
		ListView list = view.getRefreshableView();
		// The first load shows ten topics.
		assertEquals(10, list.getAdapter().getCount() - 3);
		FeedScreens.pullUp(view);
		// Pulling up adds the remaining three: 第2条, 第1条 and the setUp topic.
		assertEquals(13, list.getAdapter().getCount() - 3);
		// The header sits at row 1 and the 13 topics at rows 2 to 14, so the oldest, the setUp
		// topic, is last.
		FeedScreens.assertShows(FeedScreens.row(list, 14), "春天来了");
	}

	@Test
	public void detailRepliesToACommenterLikesAndReports() throws Exception {
		String third = Accounts.register("13800000003", "pw1234", "小刚", "男");
		// Posted straight to the server with topicUserIDAt "0", which makes it a comment rather
		// than a reply.
		Accounts.post("NewPingLun.ashx", "topicID", othersTopic, "userId", third, "topicUserIDAt", "0", "pingText", "沙发");
		FriendQuanActivity3 feed = FeedScreens.openLoggedIn("朋友圈").get();
		FeedScreens.click(FeedScreens.row(list(feed), 2), R.id.list_item_friends_quan_ping);
		FriendQuanDetailActivity detail = AppHost.follow(feed, FriendQuanDetailActivity.class).get();
		ListView comments = FeedScreens.list(detail, R.id.friend_quan_detail_listview);
		// Row 1 of the detail list is the topic, so comments start at row 2.
		FeedScreens.assertShows(FeedScreens.row(comments, 2), "小刚");
		// Tapping a comment row turns the input into a reply to that comment's author.
		FeedScreens.tapItem(comments, 2);
		assertEquals("回复小刚", ((EditText) detail.findViewById(R.id.friend_quan_detail_input)).getHint().toString());
		FeedScreens.comment(detail, R.id.friend_quan_detail_input, R.id.friend_quan_detail_send, "同意");
		JSONObject reply = FeedScreens.lastComment(othersTopic);
		assertEquals("同意", reply.getString("ysDiscussContent"));
		// ysAtUserID holds the user replied to.
		assertEquals(third, reply.getString("ysAtUserID"));

		// Row 1 is the topic, so this like counts on the topic itself.
		FeedScreens.click(FeedScreens.row(comments, 1), R.id.list_item_friends_quan_zan);
		assertEquals(1, FeedScreens.serverTopic(othersTopic, me).getInt("ysZanCount"));
		FeedScreens.choose(detail, R.id.friend_quan_detail_more, "举报");
		assertEquals("举报帖子成功！", AppHost.toast());
		assertEquals(1, FeedScreens.serverTopic(othersTopic, me).getInt("ysReportCount"));
	}
}
