/*
 * Shows the topic favorites screen, whose only wired behavior is a back image that closes the
 * hosting activity with a slide-right exit animation. Both constructors and onAttach store the
 * activity and its FragmentManager. Because onAttach sets them when the fragment attaches,
 * instances built through the no-argument constructor get them too.
 */
package com.fenvoza.campus_ads.mine;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenvoza.campus_ads.R;

public class TopicFavoriteFragment extends Fragment {

	private Activity sActivity = null;
	private FragmentManager fragmentManager = null;

	private ImageView imgBack;

	
	public TopicFavoriteFragment()
	{
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		sActivity = activity;
		fragmentManager = sActivity.getFragmentManager();
	}

	public TopicFavoriteFragment(Activity activity)
	{
		sActivity = activity;

		fragmentManager = sActivity.getFragmentManager();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_mine_topic_favorite, container,
				false);
		
		// 布局定位
		imgBack = (ImageView) view.findViewById(R.id.fragment_mine_topic_favorite_back);
		
		// 监听事件
		handlerBack();
		
		return view;
	}
	
	private void handlerBack() {
		// 处理“返回”按钮事件
		imgBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The animation override must come right after finish() to apply to this exit.
				sActivity.finish();
				// 添加activity切换时动画
				sActivity.overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
			}});
	}
	

}
