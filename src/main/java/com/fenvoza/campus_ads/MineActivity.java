/*
 * Hosts one screen of the user section, chosen by the int extra under TAG_INDEX_FRAGMENT; the
 * fans, focus and own-topics screens also take a user id from the intent, passed on as fragment
 * arguments. ysUpdateLocation is the shared routine the host activities call to copy the current
 * location into this class's statics and those of FriendQuanActivity and FriendQuanActivity3.
 * Activity results are forwarded to the fragment in the container.
 */
package com.fenvoza.campus_ads;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.fenvoza.campus_ads.find.FavoriteFragment;
import com.fenvoza.campus_ads.find.MyPageFragment;
import com.fenvoza.campus_ads.mine.AddressOpFragment;
import com.fenvoza.campus_ads.mine.DarenLevelFragment;
import com.fenvoza.campus_ads.mine.FansFragment;
import com.fenvoza.campus_ads.mine.FocusFragment;
import com.fenvoza.campus_ads.mine.LoginFragment;
import com.fenvoza.campus_ads.mine.MineInfoFragment;
import com.fenvoza.campus_ads.mine.RegisterFragment;
import com.fenvoza.campus_ads.mine.SetupFragment;
import com.fenvoza.campus_ads.ysclasses.YSFunctions;

/**
 * 我的: 登录、注册、个人信息、收藏、地址、设置、粉丝、关注、我的帖子等页面的宿主.
 * */
public class MineActivity extends Activity {
	public static final String TAG_INDEX_FRAGMENT = "tag_index_fragment";
	/**
	 * The keys run from 1000 to 1009. TAG_INDEX_FRAGMENT carries one of them to choose the screen
	 * built in createFragment.
	 */
	public final static int KEY_LOGIN_FRAGMENT = 1000;
	public final static int KEY_REGISTER_FRAGMENT = 1001;
	public final static int KEY_MINEINFO_FRAGMENT = 1002;
	public final static int KEY_MINE_DAREN_LEVEL_FRAGMENT = 1003;
	public final static int KEY_MINE_TOPIC_FAVORITE_FRAGMENT = 1004;
	public final static int KEY_MINE_ADDRESS_OP_FRAGMENT = 1005;
	public final static int KEY_MINE_SETUP_FRAGMENT = 1006;
	public final static int KEY_MINE_FANS_FRAGMENT = 1007;
	public final static int KEY_MINE_FOCUS_FRAGMENT = 1008;
	public final static int KEY_MINE_TOPIC_FRAGMENT = 1009;

	/**
	 * 当前位置, 也在本页面没有运行时被读取 (MyPageDetailActivity 中的 CityHuiDetailFragment),
	 * 所以由 ysUpdateLocation 在各个页面中统一填写.
	 */
	public static double latitude = 0;
	public static double longitude = 0;

	private FragmentManager fragmentManager;
	/**
	 * -1 when the extra is missing; createFragment then builds nothing.
	 */
	private int nTypeIndex = -1;
	/**
	 * Stays empty for screens that need no user id.
	 */
	private String strUserID = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine);

		fragmentManager = getFragmentManager();

		ysUpdateLocation(this);

		nTypeIndex = getIntent().getIntExtra(TAG_INDEX_FRAGMENT, -1);

		// 粉丝、关注、帖子页面需要用户ID.
		if (nTypeIndex == KEY_MINE_FANS_FRAGMENT
				|| nTypeIndex == KEY_MINE_FOCUS_FRAGMENT
				|| nTypeIndex == KEY_MINE_TOPIC_FRAGMENT) {
			strUserID = getIntent().getStringExtra(MyPageFragment.User_ID);
			// A missing extra becomes an empty string, so the fragment arguments never hold null.
			if (strUserID == null)
				strUserID = "";
		}

		// Only a fresh create builds a screen; after recreation the fragment manager restores the
		// previous one.
		if (savedInstanceState == null)
			createFragment();
	}

	@Override
	protected void onResume() {
		super.onResume();
		ysUpdateLocation(this);
	}

	protected void onPause() {
		System.out.println("pause");
		if (AnimCommon.in != 0 && AnimCommon.out != 0) {
			super.overridePendingTransition(AnimCommon.in, AnimCommon.out);
			AnimCommon.clear();
		}
		super.onPause();
	}

	/**
	 * 登录 (微博/QQ)、注册头像、个人信息头像和我的帖子封面都由 sActivity.startActivityForResult
	 * 发起, 结果交给当前显示的页面.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Requests started on the activity report back here, so the result is passed to the
		// fragment in the container; with none there, it is dropped.
		Fragment fragment = fragmentManager
				.findFragmentById(R.id.fragment_container_mine);
		if (fragment != null) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * 填写 MineActivity、FriendQuanActivity、FriendQuanActivity3 的当前位置: 首页已定位时用
	 * MainActivity 的值, 否则用缓存的 Key_Local_Latitude/Key_Local_Longitude.
	 */
	public static void ysUpdateLocation(Context context) {
		// MainActivity's values are tried first; if either is 0 both are treated as unknown and
		// the cached floats are read instead, e.g. MainActivity holding (0, 120.5) falls back to
		// the stored pair. With a null context the cache is skipped.
		double lat = MainActivity.latitude;
		double lon = MainActivity.longitude;
		if ((lat == 0 || lon == 0) && context != null) {
			// The cache holds floats, so coordinates taken from it carry only float precision.
			lat = YSFunctions.getSharedPreferencesFloat(context, "Key_Local_Latitude");
			lon = YSFunctions.getSharedPreferencesFloat(context, "Key_Local_Longitude");
		}
		// If either coordinate is still 0 nothing is written, leaving the last known location in
		// place; a true coordinate of exactly 0 is never stored.
		if (lat == 0 || lon == 0)
			return;

		// All three copies are written together, so after each update they match.
		latitude = lat;
		longitude = lon;
		FriendQuanActivity.latitude = lat;
		FriendQuanActivity.longitude = lon;
		FriendQuanActivity3.latitude = lat;
		FriendQuanActivity3.longitude = lon;
	}

	private void createFragment() {
		Fragment fragment = fragmentManager
				.findFragmentById(R.id.fragment_container_mine);
		Fragment newFragment = null;
		if (nTypeIndex == KEY_LOGIN_FRAGMENT) {
			newFragment = new LoginFragment(this);
		} else if (nTypeIndex == KEY_REGISTER_FRAGMENT) {
			newFragment = new RegisterFragment(this, RegisterFragment.Type_Register);
		} else if (nTypeIndex == KEY_MINEINFO_FRAGMENT) {
			newFragment = new MineInfoFragment(this);
		} else if (nTypeIndex == KEY_MINE_DAREN_LEVEL_FRAGMENT) {
			newFragment = new DarenLevelFragment(this);
		} else if (nTypeIndex == KEY_MINE_TOPIC_FAVORITE_FRAGMENT) {
			newFragment = new FavoriteFragment(this);
		} else if (nTypeIndex == KEY_MINE_ADDRESS_OP_FRAGMENT) {
			newFragment = new AddressOpFragment(this);
		} else if (nTypeIndex == KEY_MINE_SETUP_FRAGMENT) {
			newFragment = new SetupFragment(this);
		} else if (nTypeIndex == KEY_MINE_FANS_FRAGMENT) {
			// Fans, focus and topics screens get the user id from the intent as an argument; the
			// login and other screens get no arguments.
			newFragment = new FansFragment(this);
			Bundle args = new Bundle();
			args.putString(MyPageFragment.User_ID, strUserID);
			newFragment.setArguments(args);
		} else if (nTypeIndex == KEY_MINE_FOCUS_FRAGMENT) {
			newFragment = new FocusFragment(this);
			Bundle args = new Bundle();
			args.putString(MyPageFragment.User_ID, strUserID);
			newFragment.setArguments(args);
		} else if (nTypeIndex == KEY_MINE_TOPIC_FRAGMENT) {
			newFragment = new MyPageFragment(this);
			Bundle args = new Bundle();
			args.putString(MyPageFragment.User_ID, strUserID);
			// Fragment_Mine tells MyPageFragment it was opened here, unlike MyPageActivity, which
			// passes Fragment_FriendQuan.
			args.putInt(MyPageFragment.Fragment_Index, MyPageFragment.Fragment_Mine);
			newFragment.setArguments(args);
		}
		// An unknown or missing key starts no transaction.
		if (newFragment == null)
			return;

		// An empty container gets a plain add; otherwise the new screen replaces the old with
		// slide animations and goes on the back stack.
		if (fragment == null) {
			fragmentManager.beginTransaction().add(R.id.fragment_container_mine, newFragment).commit();
		} else {
			FragmentTransaction fm = getFragmentManager().beginTransaction();

			// 设置具体的动画效果
			fm.setCustomAnimations(R.animator.fragment_slide_left_enter,
					R.animator.fragment_slide_left_exit,
					R.animator.fragment_slide_right_enter,
					R.animator.fragment_slide_right_exit);
			fm.replace(R.id.fragment_container_mine, newFragment);
			fm.addToBackStack(null);
			fm.commit();
		}
	}
}
