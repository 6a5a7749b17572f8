/*
 * Hosts one profile-editing screen out of eight: nickname, signature, basic info, password, a
 * single info field, and province, city and town pickers, chosen by the TAG_INDEX_FRAGMENT extra
 * (1000 to 1007). Extra parameters are read only for the screen that uses them and go into that
 * fragment's constructor. The fragment is built only on a fresh start, and onPause applies and
 * clears the pending transition from AnimCommon.
 */
package com.fenvoza.campus_ads;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Window;

import com.fenvoza.campus_ads.mine.BasicUserInfoFragment;
import com.fenvoza.campus_ads.mine.CityFragment;
import com.fenvoza.campus_ads.mine.ModifyBasicUserInfoTextFragment;
import com.fenvoza.campus_ads.mine.ModifyPwdFragment;
import com.fenvoza.campus_ads.mine.ModifyUserNicknameFragment;
import com.fenvoza.campus_ads.mine.ModifyUserSignatureFragment;
import com.fenvoza.campus_ads.mine.ProvinceFragment;
import com.fenvoza.campus_ads.mine.TownFragment;

public class Mine2Activity extends Activity {
	public static final String Activity_Name = "com.fenvoza.guolaiban.FriendQuanActivity";
	/**
	 * Which of these keys a caller must set depends on the KEY_ value it passes under
	 * TAG_INDEX_FRAGMENT.
	 */
	public static final String TAG_INDEX_FRAGMENT = "tag_index_fragment";
	public static final String TAG_POSITION = "TAG_POSITION";
	public static final String TAG_TITLE = "TAG_TITLE";
	public static final String TAG_VALUE = "TAG_VALUE";
	public static final String TAG_TYPE = "TAG_TYPE";
	public static final String TAG_INDEX = "TAG_INDEX";
	public static final String TAG_INDEX2 = "TAG_INDEX2";
	public final static int KEY_NICKNAME_FRAGMENT = 1000;
	public final static int KEY_SIGNATURE_FRAGMENT = 1001;
	public final static int KEY_BASEINFO_FRAGMENT = 1002;
	public final static int KEY_MODIFY_PWD_FRAGMENT = 1003;
	public final static int KEY_MODIFY_INFO_FRAGMENT = 1004;
	public final static int KEY_PROVINCE_FRAGMENT = 1005;
	public final static int KEY_CITY_FRAGMENT = 1006;
	public final static int KEY_TOWN_FRAGMENT = 1007;

	private FragmentManager fragmentManager;
	/**
	 * The defaults below stay in place for any screen that does not read the matching extra.
	 */
	private int nTypeIndex = -1;
	private String strTitle = "";
	private int position = -1;
	private String strValue = "";
	private int type = 0;
	private int index = 0;
	private int index2 = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine2);

		fragmentManager = getFragmentManager();

		// Defaults to -1 when the extra is absent.
		nTypeIndex = getIntent().getIntExtra(TAG_INDEX_FRAGMENT, -1);

		// Example: index 1006 reads TAG_TYPE and TAG_INDEX and hands both to CityFragment; index2
		// stays 0 because only 1007 reads TAG_INDEX2.
		if (nTypeIndex == KEY_MODIFY_INFO_FRAGMENT) {
			position = getIntent().getIntExtra(TAG_POSITION, 0);
			// Missing string extras make strTitle and strValue null rather than the empty
			// defaults.
			strTitle = getIntent().getStringExtra(TAG_TITLE);
			strValue = getIntent().getStringExtra(TAG_VALUE);
		} else if (nTypeIndex == KEY_PROVINCE_FRAGMENT) {
			type = getIntent().getIntExtra(TAG_TYPE, 0);
		}else if (nTypeIndex == KEY_CITY_FRAGMENT) {
			type = getIntent().getIntExtra(TAG_TYPE, 0);
			index = getIntent().getIntExtra(TAG_INDEX, 0);
		}else if (nTypeIndex == KEY_TOWN_FRAGMENT) {
			type = getIntent().getIntExtra(TAG_TYPE, 0);
			index = getIntent().getIntExtra(TAG_INDEX, 0);
			index2 = getIntent().getIntExtra(TAG_INDEX2, 0);
		}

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
				.findFragmentById(R.id.fragment_container_mine2);
		Fragment newFragment = null;
		// Each KEY_ value maps to one fragment class, and the values read in onCreate go into its
		// constructor.
		if (nTypeIndex == KEY_NICKNAME_FRAGMENT) {
			newFragment = new ModifyUserNicknameFragment(this);
		}else if(nTypeIndex == KEY_SIGNATURE_FRAGMENT){
			newFragment = new ModifyUserSignatureFragment(this);
		}else if(nTypeIndex == KEY_BASEINFO_FRAGMENT){
			newFragment = new BasicUserInfoFragment(this,0);
		}else if(nTypeIndex == KEY_MODIFY_PWD_FRAGMENT){
			newFragment = new ModifyPwdFragment(this);
		}else if(nTypeIndex == KEY_MODIFY_INFO_FRAGMENT){
			newFragment = new ModifyBasicUserInfoTextFragment(this,strTitle,position,strValue);
		}else if(nTypeIndex == KEY_PROVINCE_FRAGMENT){
			newFragment = new ProvinceFragment(this,type);
		}else if(nTypeIndex == KEY_CITY_FRAGMENT){
			newFragment = new CityFragment(this,type,index);
		}else if(nTypeIndex == KEY_TOWN_FRAGMENT){
			newFragment = new TownFragment(this,type,index,index2);
		}
		// With index -1, meaning no extra was given, no transaction runs and the container stays
		// empty.
		if (nTypeIndex != -1) {
			// An empty container gets a plain add; otherwise the fragment is replaced with slide
			// animations and pushed onto the back stack, so Back returns to the previous screen.
			if (fragment == null) {
				fragmentManager.beginTransaction().add(R.id.fragment_container_mine2, newFragment).commit();
			} else {
				FragmentTransaction fm = getFragmentManager().beginTransaction();

				// 设置具体的动画效果
				fm.setCustomAnimations(R.animator.fragment_slide_left_enter,
						R.animator.fragment_slide_left_exit,
						R.animator.fragment_slide_right_enter,
						R.animator.fragment_slide_right_exit);
				fm.replace(R.id.fragment_container_mine2, newFragment);
				fm.addToBackStack(null);
				fm.commit();
			}
		}
	}
}
