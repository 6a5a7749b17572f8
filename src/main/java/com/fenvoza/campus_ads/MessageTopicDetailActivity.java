/*
 * Shows one TopicDetail fragment for a topic. The topic id, topic type, topic owner's id, the id
 * of the user who commented or liked, and an int type are copied from the launching Intent into
 * the fragment's arguments under TopicDetail's own keys. Pause transitions come from AnimCommon,
 * and the fragment is added or replaced as in the other message screens.
 */
package com.fenvoza.campus_ads;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Window;

import com.fenvoza.campus_ads.message.TopicDetail;

/**
 * 显示消息详情.
 * */
public class MessageTopicDetailActivity extends Activity {

	private FragmentManager fragmentManager;

	public static final String TAG_ZAN_PING = "TAG_ZAN_PING";
	int nType;
	String strTopicType;
	String strTopicUserID;
	String strTopicID;
	String strUserID;// 评论或赞的用户id

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_message_topic_deail);

		fragmentManager = getFragmentManager();

		// Extras are read with TopicDetail's key names, so the caller, this activity and the
		// fragment share one set of names.
		strUserID = getIntent().getStringExtra(
				TopicDetail.TAG_User_ID_Zan);

		strTopicUserID = getIntent().getStringExtra(TopicDetail.TAG_User_ID);
		strTopicID = getIntent().getStringExtra(TopicDetail.TAG_Topic_ID);
		strTopicType = getIntent().getStringExtra(TopicDetail.TAG_Topic_Type);
		// The type defaults to 0 when absent; missing string extras stay null and are passed on as
		// null.
		nType = getIntent().getIntExtra(TopicDetail.TAG_Type, 0);

		if (savedInstanceState == null) {
			createFragment();
		}
	}

	protected void onPause() {
		System.out.println("pause");
		if (AnimCommon.in != 0 && AnimCommon.out != 0) {
			super.overridePendingTransition(AnimCommon.in, AnimCommon.out);
			AnimCommon.clear();
		}
		super.onPause();
	}

	private void createFragment() {
		Fragment fragment = fragmentManager
				.findFragmentById(R.id.fragment_container_message_topic_detail);
		Fragment newFragment = new TopicDetail(this);

		Bundle bundle = new Bundle();
		bundle.putString(TopicDetail.TAG_User_ID_Zan, strUserID);
		bundle.putString(TopicDetail.TAG_User_ID, strTopicUserID);

		// Storing a String with putSerializable keeps the same value under the key, which the
		// fragment reads back.
		bundle.putSerializable(TopicDetail.TAG_Topic_ID, strTopicID);
		bundle.putSerializable(TopicDetail.TAG_Topic_Type, strTopicType);

		bundle.putInt(TopicDetail.TAG_Type, nType);

		// Arguments are set before the transaction commits, and they are kept by the framework
		// when the fragment is recreated.
		newFragment.setArguments(bundle);

		// An empty container gets a plain add; otherwise the fragment is replaced with slide
		// animations and pushed onto the back stack.
		if (fragment == null) {
			fragmentManager.beginTransaction().add(R.id.fragment_container_message_topic_detail, newFragment).commit();
		} else {
			FragmentTransaction fm = getFragmentManager().beginTransaction();

			// 设置具体的动画效果
			fm.setCustomAnimations(R.animator.fragment_slide_left_enter,
					R.animator.fragment_slide_left_exit,
					R.animator.fragment_slide_right_enter,
					R.animator.fragment_slide_right_exit);
			fm.replace(R.id.fragment_container_message_topic_detail, newFragment);
			fm.addToBackStack(null);
			fm.commit();
		}
	}

}
