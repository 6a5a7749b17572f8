package com.fenvoza.campus_ads.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.fenvoza.campus_ads.Accounts;
import com.fenvoza.campus_ads.AppHost;
import com.fenvoza.campus_ads.FouthActivity;
import com.fenvoza.campus_ads.MainActivity;
import com.fenvoza.campus_ads.MineActivity;
import com.fenvoza.campus_ads.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 11: my own page (MineActivity KEY_MINE_TOPIC_FRAGMENT): my topics by category, and the cover. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PageSteps.OpenForReading.class)
public class PageMineTest {

	@Before
	public void setUp() {
		PageSteps.freshStart();
	}

	@Test
	public void myPageListsMyTopicsByCategoryAndTakesANewCover() throws Exception {
		String me = Accounts.register("13800000002", "secret2", "小李", "女");
		PageSteps.topic(me, "校园里的猫", "郑州大学", 34.81, 113.53);
		Accounts.post("NewTopic.ashx", "userId", me, "city", "郑州市", "ysTopicType", "C1", "ysTopicSubType", "0",
				"ysTopicContent", "出售自行车", "ysPhoneType", "R", "ysTopicPlace", "文化路", "ysTopicLongitude", "113.6", "ysTopicLatitude", "34.7");
		MainActivity main = AppHost.startMain();
		FouthActivity fouth = Accounts.login(main, "13800000002", "secret2");
		System.out.println("FOUTH:\n" + AppHost.texts(fouth.getWindow().getDecorView()));
		fouth.findViewById(R.id.mine_have_login_upside_topicValue).performClick();
		MineActivity mine = AppHost.follow(fouth, MineActivity.class).get();
		AppHost.settle();
		System.out.println("MINE:\n" + AppHost.texts(mine.getWindow().getDecorView()));
		mine.findViewById(R.id.my_page_filter).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListView lv = (ListView) d.findViewById(R.id.listview_favorite_report_listview);
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
		AppHost.settle();
		System.out.println("MINE2:\n" + AppHost.texts(mine.getWindow().getDecorView()));
		mine.findViewById(R.id.my_page_upside_bg).performLongClick();
		d = ShadowAlertDialog.getLatestAlertDialog();
		lv = (ListView) d.findViewById(R.id.listview_favorite_report_listview);
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
		d = ShadowAlertDialog.getLatestAlertDialog();
		lv = (ListView) d.findViewById(R.id.listview_sex_listview1);
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		Intent camera = shadowOf(mine).getNextStartedActivityForResult().intent;
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		System.out.println("camera " + camera + " " + out);
		Files.write(new File(out.getPath()).toPath(), PageSteps.jpeg(300, 200));
		shadowOf(mine).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(mine).getNextStartedActivityForResult().intent;
		Uri cut = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		System.out.println("crop " + crop + " " + cut);
		Files.write(new File(cut.getPath()).toPath(), PageSteps.jpeg(200, 200));
		shadowOf(mine).receiveResult(crop, Activity.RESULT_OK, new Intent());
		AppHost.settle();
		System.out.println("toast " + ShadowToast.getLatestToast());
		ImageView bg = (ImageView) mine.findViewById(R.id.my_page_upside_bg);
		System.out.println("bg " + bg.getDrawable().getIntrinsicWidth() + "x" + bg.getDrawable().getIntrinsicHeight());
	}
}
