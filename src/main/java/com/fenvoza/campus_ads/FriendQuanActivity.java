package com.fenvoza.campus_ads;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import com.fenvoza.campus_ads.find.CityHuiFragment;

/**
 * 第三个标签页 "发现": 显示 CityHuiFragment.
 * */
public class FriendQuanActivity extends Activity {

	/**
	 * 当前位置, CityHuiFragment 和 CityHuiDetailFragment 用来计算距离. 由
	 * MineActivity.ysUpdateLocation 填写.
	 */
	public static double latitude = 0;
	/**
	 * Both stay 0 until ysUpdateLocation finds a nonzero position, and they are never reset to 0.
	 */
	public static double longitude = 0;

	private FragmentManager fragmentManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friendquan);

		fragmentManager = getFragmentManager();

		// Filled in before CityHuiFragment is created, so its first distances can use the
		// position.
		MineActivity.ysUpdateLocation(this);

		// After a restore the fragment manager re-adds the fragment, so a new one here would be a
		// duplicate.
		if (savedInstanceState == null) {
			createFragment();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Picks up a position that became known while this tab was in the background.
		MineActivity.ysUpdateLocation(this);
	}

	protected void onPause() {
		// Plays the transition that another screen stored in AnimCommon, then clears it so it only
		// runs once.
		if (AnimCommon.in != 0 && AnimCommon.out != 0) {
			super.overridePendingTransition(AnimCommon.in, AnimCommon.out);
			AnimCommon.clear();
		}
		super.onPause();
	}

	/**
	 * Back sends the task to the background instead of finishing, so the tab survives.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With false the task moves only from its root, and with true it moves from any
			// activity. A failed move returns false without calling super.
			if (this.isTaskRoot()) {
				return this.moveTaskToBack(false);
			} else {
				return this.moveTaskToBack(true);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private void createFragment() {
		Fragment fragment = fragmentManager
				.findFragmentById(R.id.fragment_container_friendquan);
		Fragment newFragment = new CityHuiFragment(this);
		// The first time, the fragment is added plainly; a fragment already there is replaced with
		// slide animations and put on the back stack.
		if (fragment == null) {
			fragmentManager.beginTransaction().add(R.id.fragment_container_friendquan, newFragment).commit();
		} else {
			FragmentTransaction fm = fragmentManager.beginTransaction();

			// 设置具体的动画效果
			fm.setCustomAnimations(R.animator.fragment_slide_left_enter,
					R.animator.fragment_slide_left_exit,
					R.animator.fragment_slide_right_enter,
					R.animator.fragment_slide_right_exit);
			fm.replace(R.id.fragment_container_friendquan, newFragment);
			fm.addToBackStack(null);
			fm.commit();
		}
	}
}
