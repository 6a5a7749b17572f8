package com.fenvoza.campus_ads;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import com.fenvoza.campus_ads.message.MessageFragment;

/**
 * 第一个标签页 "消息": 显示 MessageFragment.
 * */
public class FirstActivity extends Activity {

	private FragmentManager fragmentManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first);

		fragmentManager = getFragmentManager();

		// The position is filled in before MessageFragment is created.
		MineActivity.ysUpdateLocation(this);

		// After a restore the fragment manager brings the fragment back itself, so creating one
		// here would stack a second one.
		if (savedInstanceState == null) {
			createFragment();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 首页定位完成后, 各页面读取的当前位置随之更新.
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
			// With false the task moves only from its root activity, and with true it moves from
			// any activity. If the move fails, false is returned and super never sees the key.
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
				.findFragmentById(R.id.fragment_container_first);
		Fragment newFragment = new MessageFragment(this);
		// The first time, the fragment is added plainly; a fragment already there is replaced with
		// slide animations and put on the back stack.
		if (fragment == null) {
			fragmentManager.beginTransaction().add(R.id.fragment_container_first, newFragment).commit();
		} else {
			FragmentTransaction fm = fragmentManager.beginTransaction();

			// 设置具体的动画效果
			fm.setCustomAnimations(R.animator.fragment_slide_left_enter,
					R.animator.fragment_slide_left_exit,
					R.animator.fragment_slide_right_enter,
					R.animator.fragment_slide_right_exit);
			fm.replace(R.id.fragment_container_first, newFragment);
			fm.addToBackStack(null);
			fm.commit();
		}
	}
}
