/*
 * Hosts one of four message lists (comments, likes, new fans, follows), chosen by the integer
 * extra TAG_INDEX_FRAGMENT and shown in one container. The fragment is built only on a fresh
 * start; after the activity is recreated the framework restores the existing one. onPause applies
 * a pending transition taken from AnimCommon and then clears it.
 */
package com.fenvoza.campus_ads;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Window;

import com.fenvoza.campus_ads.message.GuanFragment;
import com.fenvoza.campus_ads.message.NewFansFragment;
import com.fenvoza.campus_ads.message.NewPingLunFragment;
import com.fenvoza.campus_ads.message.NewZanFragment;

/**
 * 消息页面的四种类型的数据: 评论，赞，新粉丝，关注.
 * */
public class MessageActivity extends Activity {
	/**
	 * A caller puts one of these KEY_ values under TAG_INDEX_FRAGMENT to pick the list.
	 */
	public final static String TAG_INDEX_FRAGMENT = "tag_index_fragment";
	public final static int KEY_PingLun_FRAGMENT = 1000;
	public final static int KEY_Zan_FRAGMENT = 1001;
	public final static int KEY_Fans_FRAGMENT = 1002;
	public final static int KEY_Guan_FRAGMENT = 1003;

	private FragmentManager fragmentManager;
	private int nTypeIndex = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_message);

		fragmentManager = getFragmentManager();

		// Defaults to -1 when the extra is absent, which matches none of the keys.
		nTypeIndex = getIntent().getIntExtra(TAG_INDEX_FRAGMENT, -1);

		if (savedInstanceState == null) {
			createFragment();
		}
	}

	protected void onPause() {
		System.out.println("pause");
		// Both animation ids must be non-zero, and clearing them afterwards makes the transition
		// apply to a single pause only.
		if (AnimCommon.in != 0 && AnimCommon.out != 0) {
			super.overridePendingTransition(AnimCommon.in, AnimCommon.out);
			AnimCommon.clear();
		}
		super.onPause();
	}

	private void createFragment() {
		Fragment fragment = fragmentManager
				.findFragmentById(R.id.fragment_container_message);
		Fragment newFragment = null;
		if (nTypeIndex == KEY_PingLun_FRAGMENT) {
			newFragment = new NewPingLunFragment(this);
		} else if (nTypeIndex == KEY_Zan_FRAGMENT) {
			newFragment = new NewZanFragment(this);
		} else if (nTypeIndex == KEY_Fans_FRAGMENT) {
			newFragment = new NewFansFragment(this);
		} else if (nTypeIndex == KEY_Guan_FRAGMENT) {
			newFragment = new GuanFragment(this);
		}
		// An empty container gets a plain add with no animation or back-stack entry; otherwise the
		// fragment is replaced with slide animations and pushed onto the back stack, so Back
		// returns to the previous one.
		if (fragment == null) {
			fragmentManager.beginTransaction().add(R.id.fragment_container_message, newFragment).commit();
		} else {
			FragmentTransaction fm = getFragmentManager().beginTransaction();

			// 设置具体的动画效果
			fm.setCustomAnimations(R.animator.fragment_slide_left_enter,
					R.animator.fragment_slide_left_exit,
					R.animator.fragment_slide_right_enter,
					R.animator.fragment_slide_right_exit);
			fm.replace(R.id.fragment_container_message, newFragment);
			fm.addToBackStack(null);
			fm.commit();
		}
	}
}
