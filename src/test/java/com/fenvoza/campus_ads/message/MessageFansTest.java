package com.fenvoza.campus_ads.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.fenvoza.campus_ads.Accounts;
import com.fenvoza.campus_ads.AppHost;
import com.fenvoza.campus_ads.FirstActivity;
import com.fenvoza.campus_ads.MainActivity;
import com.fenvoza.campus_ads.MessageActivity;
import com.fenvoza.campus_ads.MyPageActivity;
import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.find.OneTopicInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** 新粉丝: users who began to follow me. */
@RunWith(RobolectricTestRunner.class)
public class MessageFansTest {

	@Before
	public void setUp() {
		AppHost.prepare();
	}

	@Test
	public void newFansFollowBackUnfollowOpenPageDeleteOneAndClearAll() throws Exception {
		String me = MessageSteps.register("13800000001", "小明");
		String other = MessageSteps.register("13800000002", "小红");
		MessageSteps.follow(other, me);
		Thread.sleep(1100);
		String third = MessageSteps.register("13800000003", "小刚");
		MessageSteps.follow(third, me);
		MainActivity main = AppHost.startMain();
		Accounts.login(main, "13800000001", MessageSteps.PWD);
		ActivityController<FirstActivity> hub = MessageSteps.hub(main);
		assertEquals("2", MessageSteps.count(hub, 3));

		MessageActivity screen = MessageSteps.openRow(hub, 3);
		ListView list = MessageSteps.list(screen, R.id.fragment_new_fans_listView);
		assertEquals(2, MessageSteps.rows(list));
		assertTrue(AppHost.texts(MessageSteps.row(list, 1)).startsWith("小红\n"));
		ImageView focus = (ImageView) MessageSteps.row(list, 1).findViewById(R.id.list_item_new_fans_image);
		assertEquals(R.drawable.focus_add, shadowOf(focus.getDrawable()).getCreatedFromResId());
		focus.performClick();
		assertEquals("关注成功!", MessageSteps.toast());
		assertEquals(R.drawable.focus_all, shadowOf(focus.getDrawable()).getCreatedFromResId());
		assertTrue(AppHost.waitFor(() -> relation(other, me) == 3));
		focus.performClick();
		MessageSteps.confirm();
		assertEquals("取消关注成功!", MessageSteps.toast());
		assertTrue(AppHost.waitFor(() -> relation(other, me) == 2));

		MessageSteps.tap(list, 1);
		Intent page = shadowOf(screen).getNextStartedActivity();
		assertEquals(MyPageActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(other, ((OneTopicInfo) page.getSerializableExtra("tag_topic")).ysUserID);

		MessageSteps.longPress(list, 1);
		MessageSteps.confirm();
		assertEquals(1, MessageSteps.rows(list));
		assertTrue(AppHost.waitFor(() -> notices(me) == 1));
		MessageSteps.backTo(hub, screen, R.id.new_fans_back);
		assertEquals("1", MessageSteps.count(hub, 3));

		screen = MessageSteps.openRow(hub, 3);
		screen.findViewById(R.id.new_fans_clear).performClick();
		MessageSteps.confirm();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.fragment_new_fans_no).getVisibility());
		assertTrue(AppHost.waitFor(() -> notices(me) == 0));
		MessageSteps.backTo(hub, screen, R.id.new_fans_back);
		assertEquals("", MessageSteps.count(hub, 3));
	}

	/** The relation the server gives me toward the user (SimpleUserInfo): 2 they follow me, 3 both. */
	private static int relation(String userId, String me) {
		try {
			return new JSONObject(Accounts.post("SimpleUserInfo.ashx", "userId", userId, "userIdFans", me)).getInt("ysFocusType");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static int notices(String userId) {
		try {
			return MessageSteps.notices("FansListNew.ashx", userId);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
