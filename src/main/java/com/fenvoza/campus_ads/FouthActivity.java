/*
 * Hosts the fourth tab, whose fragment is rebuilt on every resume instead of once in onCreate,
 * after the shared location is refreshed. Back sends the task to the background, and onPause plays
 * any animation pair stored in AnimCommon.
 */
package com.fenvoza.campus_ads;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import com.fenvoza.campus_ads.mine.MineHaveLoginFragment;
import com.fenvoza.campus_ads.mine.MineNoLoginFragment;
import com.fenvoza.campus_ads.ysclasses.YSGlobal;

/**
 * 第四个标签页 "我的": 已登录显示 MineHaveLoginFragment, 未登录显示 MineNoLoginFragment.
 * */
public class FouthActivity extends Activity {

	private FragmentManager fragmentManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fouth);

		fragmentManager = getFragmentManager();
	}

	/**
	 * 登录、注册、退出、修改密码都只关闭 MineActivity, 所以每次回到本页都按登录状态重新创建页面,
	 * 昵称和数量也随之刷新.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MineActivity.ysUpdateLocation(this);
		createFragment();
	}

	protected void onPause() {
		if (AnimCommon.in != 0 && AnimCommon.out != 0) {
			super.overridePendingTransition(AnimCommon.in, AnimCommon.out);
			AnimCommon.clear();
		}
		super.onPause();
	}

	/**
	 * Back sends the task to the background like the other tabs, so the tab survives.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// moveTaskToBack(false) only moves the task from its root activity, so a non-root
			// instance passes true to move it anyway.
			if (this.isTaskRoot()) {
				return this.moveTaskToBack(false);
			} else {
				return this.moveTaskToBack(true);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private void createFragment() {
		Fragment newFragment = null;
		// bLogin is a Boolean; null counts as not logged in, and the null check keeps the unboxing
		// from throwing.
		if (YSGlobal.bLogin != null && YSGlobal.bLogin) {
			newFragment = new MineHaveLoginFragment(this);
		} else {
			newFragment = new MineNoLoginFragment(this);
		}
		// Replace without a back stack, so repeated resumes leave one fragment rather than a stack
		// of them.
		fragmentManager.beginTransaction()
				.replace(R.id.fragment_container_fourth, newFragment).commit();
	}
}
