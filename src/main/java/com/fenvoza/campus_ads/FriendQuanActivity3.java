/*
 * Hosts one of five list fragments, chosen by the int extra under TAG_INDEX_FRAGMENT. The shared
 * location is refreshed in onCreate and onResume through MineActivity.ysUpdateLocation, the
 * fragment is built only on a fresh create, and activity results are passed on to whatever
 * fragment sits in the container.
 */
package com.fenvoza.campus_ads;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.fenvoza.campus_ads.find.CityHuiFragment3;
import com.fenvoza.campus_ads.find.CityMeiFragment;
import com.fenvoza.campus_ads.find.CityYuFragment;
import com.fenvoza.campus_ads.find.FriendsQuanFragment;
import com.fenvoza.campus_ads.find.NearPeopleFragment;

/**
 * 发现菜单 (ThirdFragment) 打开的五种列表: 朋友圈、城美、城惠、城遇、附近的人.
 * */
public class FriendQuanActivity3 extends Activity {
	public final static String TAG_INDEX_FRAGMENT = "tag_index_fragment";
	/**
	 * The keys run from 1000 to 1004. ThirdFragment puts one of them in TAG_INDEX_FRAGMENT to
	 * choose the list.
	 */
	public final static int KEY_FRIENDS_QUAN_FRAGMENT = 1000;
	public final static int KEY_CITY_MEI_FRAGMENT = 1001;
	public final static int KEY_CITY_HUI_FRAGMENT = 1002;
	public final static int KEY_CITY_YU_FRAGMENT = 1003;
	public final static int KEY_NEAR_PEOPLE_FRAGMENT = 1004;

	/**
	 * 当前位置, 列表和详情页 (也在 MessageTopicDetailActivity 的 TopicDetail 中) 用来计算距离.
	 * 由 MineActivity.ysUpdateLocation 填写.
	 */
	public static double latitude = 0;
	public static double longitude = 0;

	private FragmentManager fragmentManager;
	/**
	 * -1 matches no key, so a missing extra leaves the container empty.
	 */
	private int nTypeIndex = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friendquan3);

		fragmentManager = getFragmentManager();

		MineActivity.ysUpdateLocation(this);

		// Read before createFragment, which branches on it; it is read again on each create,
		// including after recreation.
		nTypeIndex = getIntent().getIntExtra(TAG_INDEX_FRAGMENT, -1);

		// After recreation the fragment manager restores the previous fragment itself, so creating
		// one again would replace it and push the restored one on the back stack.
		if (savedInstanceState == null) {
			createFragment();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MineActivity.ysUpdateLocation(this);
	}

	protected void onPause() {
		if (AnimCommon.in != 0 && AnimCommon.out != 0) {
			super.overridePendingTransition(AnimCommon.in, AnimCommon.out);
			AnimCommon.clear();
		}
		super.onPause();
	}

	/**
	 * FriendsQuanFragment 更换封面时调用 sActivity.startActivityForResult, 结果交给当前页面.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results of requests started on the activity arrive here, not at the fragment, so they
		// are handed on to the fragment in the container; with none there, the result is dropped.
		Fragment fragment = fragmentManager
				.findFragmentById(R.id.fragment_container_friendquan);
		if (fragment != null) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void createFragment() {
		Fragment fragment = fragmentManager
				.findFragmentById(R.id.fragment_container_friendquan);
		Fragment newFragment = null;
		if (nTypeIndex == KEY_FRIENDS_QUAN_FRAGMENT) {
			newFragment = new FriendsQuanFragment(this);
		} else if (nTypeIndex == KEY_CITY_MEI_FRAGMENT) {
			newFragment = new CityMeiFragment(this);
		} else if (nTypeIndex == KEY_CITY_HUI_FRAGMENT) {
			newFragment = new CityHuiFragment3(this);
		} else if (nTypeIndex == KEY_CITY_YU_FRAGMENT) {
			newFragment = new CityYuFragment(this);
		} else if (nTypeIndex == KEY_NEAR_PEOPLE_FRAGMENT) {
			newFragment = new NearPeopleFragment(this);
		}
		// An unknown or missing key starts no transaction.
		if (newFragment == null)
			return;

		// The first fragment is added plainly; one already present is replaced with slide
		// animations and put on the back stack, so Back returns to it.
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
