/*
 * Static about page inflated from fragment_about_us, with a back button that pops the activity's
 * fragment back stack.
 */
package com.fenvoza.campus_ads.mine.setup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.fenvoza.campus_ads.R;

/**
 * 关于校园广告栏：静态文字页面，内容写在布局 fragment_about_us 中。
 */
@SuppressLint("ValidFragment")
public class AboutUsFragment extends Fragment {

	private Activity sActivity;
	private FragmentManager fragmentManager;

	/**
	 * Used when the system recreates the fragment; onAttach then fills in the activity and
	 * manager.
	 */
	public AboutUsFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		sActivity = activity;
		fragmentManager = sActivity.getFragmentManager();
	}

	/**
	 * Fills both fields at construction; onAttach sets them again from the attaching activity.
	 */
	public AboutUsFragment(Activity activity) {
		sActivity = activity;
		fragmentManager = sActivity.getFragmentManager();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_about_us, container, false);

		// 返回
		Button back = (Button) view.findViewById(R.id.fragment_about_us_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Undoes the most recent back-stack transaction of the activity's fragment
				// manager.
				fragmentManager.popBackStack();
			}
		});

		return view;
	}
}
