// Stand-in for the FragmentTransactionExtended library: replaces the container's fragment with the second one,
// with the chosen transition (only SLIDE_HORIZONTAL is drawn), and adds the change to the back stack.
package com.desarrollodroide.libraryfragmenttransactionextended;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;

import com.fenvoza.campus_ads.R;

public class FragmentTransactionExtended {

	public static final int SLIDE_HORIZONTAL = 7;

	private final FragmentTransaction transaction;
	private final Fragment second;
	private final int containerId;
	private int transition = -1;

	public FragmentTransactionExtended(Context context, FragmentTransaction transaction,
			Fragment first, Fragment second, int containerId) {
		this.transaction = transaction;
		this.second = second;
		this.containerId = containerId;
	}

	public void addTransition(int transition) {
		this.transition = transition;
	}

	public void commit() {
		if (transition == SLIDE_HORIZONTAL) {
			transaction.setCustomAnimations(R.animator.fragment_slide_left_enter,
					R.animator.fragment_slide_left_exit, R.animator.fragment_slide_right_enter,
					R.animator.fragment_slide_right_exit);
		}
		transaction.replace(containerId, second);
		transaction.addToBackStack(null);
		transaction.commit();
	}
}
