/*
 * Static contact page inflated from fragment_contact_us; its back button pops the activity's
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
 * 联系我们：静态文字页面，内容写在布局 fragment_contact_us 中。
 */
@SuppressLint("ValidFragment")
public class ContactUsFragment extends Fragment {

	private Activity sActivity;
	private FragmentManager fragmentManager;

	/**
	 * Needed for system re-creation; the fields are then set only once onAttach runs.
	 */
	public ContactUsFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		sActivity = activity;
		fragmentManager = sActivity.getFragmentManager();
	}

	/**
	 * Sets the fields immediately; onAttach later assigns them again from the attaching activity.
	 */
	public ContactUsFragment(Activity activity) {
		sActivity = activity;
		fragmentManager = sActivity.getFragmentManager();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_contact_us, container, false);

		// 返回
		Button back = (Button) view.findViewById(R.id.fragment_contact_us_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reverses the last transaction on the activity's fragment back stack.
				fragmentManager.popBackStack();
			}
		});

		return view;
	}
}
