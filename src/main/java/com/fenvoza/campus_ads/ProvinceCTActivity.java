/*
 * Hosts one of two profile-editing fragments chosen by Mine2Activity's key. The first is a text
 * editor given a title, a field position and the current value, and the second is a province
 * picker given a type. onCreate reads only the extras the chosen mode uses, and createFragment
 * builds the fragment on a fresh start only. onPause plays any pending AnimCommon transition once.
 */
package com.fenvoza.campus_ads;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Window;

import com.fenvoza.campus_ads.mine.ModifyBasicUserInfoTextFragment;
import com.fenvoza.campus_ads.mine.ProvinceFragment;

/**
 * 基本资料中的文字修改和省市区选择. 省市区页面自己把后面的城市、区县页面放进
 * fragment_container_province.
 * */
public class ProvinceCTActivity extends Activity {

	private FragmentManager fragmentManager;
	/**
	 * Extras the chosen mode does not read keep these defaults. Missing int extras fall back to 0,
	 * and missing string extras come back as null from getStringExtra.
	 */
	private int nTypeIndex = -1;
	private String strTitle = "";
	private int position = -1;
	private String strValue = "";
	private int type = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_province);

		fragmentManager = getFragmentManager();

		nTypeIndex = getIntent().getIntExtra(Mine2Activity.TAG_INDEX_FRAGMENT, -1);

		// Keys and extras are Mine2Activity's.
		if (nTypeIndex == Mine2Activity.KEY_MODIFY_INFO_FRAGMENT) {
			position = getIntent().getIntExtra(Mine2Activity.TAG_POSITION, 0);
			strTitle = getIntent().getStringExtra(Mine2Activity.TAG_TITLE);
			strValue = getIntent().getStringExtra(Mine2Activity.TAG_VALUE);
		} else if (nTypeIndex == Mine2Activity.KEY_PROVINCE_FRAGMENT) {
			type = getIntent().getIntExtra(Mine2Activity.TAG_TYPE, 0);
		}

		// After recreation the FragmentManager has already restored the fragment, so building
		// another here would stack a duplicate.
		if (savedInstanceState == null) {
			createFragment();
		}
	}

	protected void onPause() {
		if (AnimCommon.in != 0 && AnimCommon.out != 0) {
			super.overridePendingTransition(AnimCommon.in, AnimCommon.out);
			AnimCommon.clear();
		}
		super.onPause();
	}

	private void createFragment() {
		Fragment fragment = fragmentManager
				.findFragmentById(R.id.fragment_container_province);
		Fragment newFragment = null;
		if (nTypeIndex == Mine2Activity.KEY_MODIFY_INFO_FRAGMENT) {
			newFragment = new ModifyBasicUserInfoTextFragment(this, strTitle, position, strValue);
		} else if (nTypeIndex == Mine2Activity.KEY_PROVINCE_FRAGMENT) {
			newFragment = new ProvinceFragment(this, type);
		}
		// An unknown or missing key starts no transaction.
		if (newFragment == null)
			return;

		// With an empty container the fragment is added plainly. Otherwise it replaces the current
		// one with a slide animation and a back-stack entry, so Back returns to the previous page.
		if (fragment == null) {
			fragmentManager.beginTransaction().add(R.id.fragment_container_province, newFragment).commit();
		} else {
			FragmentTransaction fm = fragmentManager.beginTransaction();

			// 设置具体的动画效果
			fm.setCustomAnimations(R.animator.fragment_slide_left_enter,
					R.animator.fragment_slide_left_exit,
					R.animator.fragment_slide_right_enter,
					R.animator.fragment_slide_right_exit);
			fm.replace(R.id.fragment_container_province, newFragment);
			fm.addToBackStack(null);
			fm.commit();
		}
	}
}
