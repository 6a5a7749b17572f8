/*
 * Shows one post's detail screen in a CityHuiDetailFragment, handing it the post from the
 * launching intent and a parent type that defaults to 1. onCreate refreshes the current location
 * before the fragment is built, and onPause plays any one-shot transition left in AnimCommon.
 */
package com.fenvoza.campus_ads;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Window;

import com.fenvoza.campus_ads.find.CityHuiDetailFragment;
import com.fenvoza.campus_ads.find.CityMeiDetailFragment;

/**
 * 用户主页中的帖子详情: CityHuiDetailFragment, 父类类型为 1 (MyPageFragment).
 * */
public class MyPageDetailActivity extends Activity {

	private FragmentManager fragmentManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature must be requested before setContentView adds content, or Android
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_page_deail);

		fragmentManager = getFragmentManager();

		// CityHuiDetailFragment 在父类类型为 1 时用 MineActivity 的当前位置计算距离.
		MineActivity.ysUpdateLocation(this);

		// After recreation the FragmentManager restores the earlier fragment itself, so building
		// one only on a fresh start avoids stacking a second copy.
		if (savedInstanceState == null) {
			createFragment();
		}
	}

	protected void onPause() {
		// Both AnimCommon ids must be set, and clearing them afterwards means the transition is
		// applied only once.
		if (AnimCommon.in != 0 && AnimCommon.out != 0) {
			super.overridePendingTransition(AnimCommon.in, AnimCommon.out);
			AnimCommon.clear();
		}
		super.onPause();
	}

	private void createFragment() {
		Fragment fragment = fragmentManager
				.findFragmentById(R.id.fragment_container_my_page_detail);
		Fragment newFragment = new CityHuiDetailFragment(this);

		Bundle args = new Bundle();
		args.putSerializable(CityHuiDetailFragment.TAG_TOPIC,
				getIntent().getSerializableExtra(CityMeiDetailFragment.TAG_TOPIC));
		args.putInt(CityHuiDetailFragment.TAG_PARENT_TYPE,
				getIntent().getIntExtra(CityHuiDetailFragment.TAG_PARENT_TYPE, 1));
		newFragment.setArguments(args);

		// On a fresh start the container is empty, so the fragment is added with no back-stack
		// entry; only a replacement is animated and can be undone with Back.
		if (fragment == null) {
			fragmentManager.beginTransaction().add(R.id.fragment_container_my_page_detail, newFragment).commit();
		} else {
			FragmentTransaction fm = fragmentManager.beginTransaction();

			// 设置具体的动画效果
			fm.setCustomAnimations(R.animator.fragment_slide_left_enter,
					R.animator.fragment_slide_left_exit,
					R.animator.fragment_slide_right_enter,
					R.animator.fragment_slide_right_exit);
			fm.replace(R.id.fragment_container_my_page_detail, newFragment);
			fm.addToBackStack(null);
			fm.commit();
		}
	}
}
