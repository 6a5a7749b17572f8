/*
 * Opens the user page for the author of the topic passed in the intent. The topic is read in
 * onCreate and copied into MyPageFragment's arguments; location is refreshed on create and resume,
 * and activity results are handed to the fragment in the container.
 */
package com.fenvoza.campus_ads;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.fenvoza.campus_ads.find.CityMeiDetailFragment;
import com.fenvoza.campus_ads.find.MyPageFragment;
import com.fenvoza.campus_ads.find.OneTopicInfo;

/**
 * 用户主页: 由帖子信息 (tag_topic) 中的用户ID、昵称和头像打开 MyPageFragment.
 * */
public class MyPageActivity extends Activity {

	private FragmentManager fragmentManager;
	private OneTopicInfo topic = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_page);

		fragmentManager = getFragmentManager();

		MineActivity.ysUpdateLocation(this);

		topic = (OneTopicInfo) getIntent().getSerializableExtra(
				CityMeiDetailFragment.TAG_TOPIC);
		// Without a topic an empty OneTopicInfo is used, so createFragment reads its fields
		// without a null check.
		if (topic == null)
			topic = new OneTopicInfo();

		// Only a fresh create builds the page; after recreation the fragment manager restores it,
		// and topic is still read so it is never null.
		if (savedInstanceState == null)
			createFragment();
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
	 * MyPageFragment 更换封面时调用 sActivity.startActivityForResult, 结果交给当前页面.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Fragment fragment = fragmentManager
				.findFragmentById(R.id.fragment_container_my_page);
		// With no fragment in the container the result is dropped.
		if (fragment != null) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void createFragment() {
		Fragment fragment = fragmentManager
				.findFragmentById(R.id.fragment_container_my_page);
		Fragment newFragment = new MyPageFragment(this);

		Bundle args = new Bundle();
		args.putString(MyPageFragment.User_ID, topic.ysUserID);
		args.putSerializable(MyPageFragment.User_Name, topic.ysUserNickname);
		args.putSerializable(MyPageFragment.User_Photo, topic.ysUserPhoto);
		args.putSerializable(MyPageFragment.User_PhotoURL, topic.ysUserPhotoURL);
		// Fragment_FriendQuan marks a page opened from a topic, as opposed to Fragment_Mine used
		// by MineActivity.
		args.putInt(MyPageFragment.Fragment_Index, MyPageFragment.Fragment_FriendQuan);
		newFragment.setArguments(args);

		// The first fragment is a plain add; an existing one is replaced with slide animations and
		// kept on the back stack.
		if (fragment == null) {
			fragmentManager.beginTransaction().add(R.id.fragment_container_my_page, newFragment).commit();
		} else {
			FragmentTransaction fm = fragmentManager.beginTransaction();

			// 设置具体的动画效果
			fm.setCustomAnimations(R.animator.fragment_slide_left_enter,
					R.animator.fragment_slide_left_exit,
					R.animator.fragment_slide_right_enter,
					R.animator.fragment_slide_right_exit);
			fm.replace(R.id.fragment_container_my_page, newFragment);
			fm.addToBackStack(null);
			fm.commit();
		}
	}
}
