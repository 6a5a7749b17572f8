/*
 * Hosts one of four topic detail fragments, chosen by the int extra under TAG_INDEX_FRAGMENT, and
 * hands it the intent's topic and flags as arguments. The shared location is refreshed only in
 * onCreate here, and the fragment is built only on a fresh create.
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
import com.fenvoza.campus_ads.find.CityYuDetailFragment;
import com.fenvoza.campus_ads.find.FriendsQuanDetailFragment;

/**
 * 帖子详情: 朋友圈、城美、城惠、城遇四种详情页面, 帖子由 tag_topic 带入.
 * */
public class FriendQuanDetailActivity extends Activity {
	public final static String TAG_INDEX_FRAGMENT = "tag_index_fragment";
	/**
	 * The keys run from 1000 to 1003, in the same order as FriendQuanActivity3's lists.
	 */
	public final static int KEY_FRIENDS_QUAN_DETAIL_FRAGMENT = 1000;
	public final static int KEY_CITY_MEI_DETAIL_FRAGMENT = 1001;
	public final static int KEY_CITY_HUI_DETAIL_FRAGMENT = 1002;
	public final static int KEY_CITY_YU_DETAIL_FRAGMENT = 1003;

	private FragmentManager fragmentManager;
	/**
	 * -1 when the extra is missing, which matches no key.
	 */
	private int nTypeIndex = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friendquan_detail);

		fragmentManager = getFragmentManager();

		MineActivity.ysUpdateLocation(this);

		nTypeIndex = getIntent().getIntExtra(TAG_INDEX_FRAGMENT, -1);

		// After a rotation the fragment manager restores the detail fragment itself.
		if (savedInstanceState == null) {
			createFragment();
		}
	}

	/**
	 * Plays and clears any pair stored in AnimCommon when both ids are non-zero.
	 */
	protected void onPause() {
		if (AnimCommon.in != 0 && AnimCommon.out != 0) {
			super.overridePendingTransition(AnimCommon.in, AnimCommon.out);
			AnimCommon.clear();
		}
		super.onPause();
	}

	private void createFragment() {
		Fragment fragment = fragmentManager
				.findFragmentById(R.id.fragment_container_friendquan_detail);
		Fragment newFragment = null;
		if (nTypeIndex == KEY_FRIENDS_QUAN_DETAIL_FRAGMENT) {
			newFragment = new FriendsQuanDetailFragment(this);
		} else if (nTypeIndex == KEY_CITY_MEI_DETAIL_FRAGMENT) {
			newFragment = new CityMeiDetailFragment(this);
		} else if (nTypeIndex == KEY_CITY_HUI_DETAIL_FRAGMENT) {
			newFragment = new CityHuiDetailFragment(this);
		} else if (nTypeIndex == KEY_CITY_YU_DETAIL_FRAGMENT) {
			newFragment = new CityYuDetailFragment(this);
		}
		// An unknown or missing key starts no transaction.
		if (newFragment == null)
			return;

		// The detail fragments read the topic and whether the author's head can be clicked from
		// their arguments; the 城惠 detail also reads its parent type.
		Bundle args = new Bundle();
		// All four types get the topic under CityMeiDetailFragment.TAG_TOPIC; if the intent has no
		// such extra, getSerializableExtra returns null and the argument is null.
		args.putSerializable(CityMeiDetailFragment.TAG_TOPIC,
				getIntent().getSerializableExtra(CityMeiDetailFragment.TAG_TOPIC));
		// Defaults to false when the intent carries no flag.
		args.putBoolean(CityHuiDetailFragment.TAG_HEAD_CAN,
				getIntent().getBooleanExtra(CityHuiDetailFragment.TAG_HEAD_CAN, false));
		// Only the 城惠 detail gets a parent type, 0 when the extra is absent; the other three never
		// see the key.
		if (nTypeIndex == KEY_CITY_HUI_DETAIL_FRAGMENT) {
			args.putInt(CityHuiDetailFragment.TAG_PARENT_TYPE,
					getIntent().getIntExtra(CityHuiDetailFragment.TAG_PARENT_TYPE, 0));
		}
		// Arguments are set before the transaction adds the fragment, as the platform requires
		// setArguments before the fragment is attached.
		newFragment.setArguments(args);

		// With an empty container the fragment is added plainly; otherwise it replaces the current
		// one with slide animations and goes on the back stack.
		if (fragment == null) {
			fragmentManager.beginTransaction().add(R.id.fragment_container_friendquan_detail, newFragment).commit();
		} else {
			FragmentTransaction fm = fragmentManager.beginTransaction();

			// 设置具体的动画效果
			fm.setCustomAnimations(R.animator.fragment_slide_left_enter,
					R.animator.fragment_slide_left_exit,
					R.animator.fragment_slide_right_enter,
					R.animator.fragment_slide_right_exit);
			fm.replace(R.id.fragment_container_friendquan_detail, newFragment);
			fm.addToBackStack(null);
			fm.commit();
		}
	}
}
