/*
 * Hosts ThirdFragment in a single container and sends the app to the background when Back is
 * pressed. The fragment is created only on a fresh start; after recreation, the fragment manager
 * restores it from saved state.
 */
package com.fenvoza.campus_ads;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.KeyEvent;

public class ThirdActivity extends Activity {

	private FragmentManager fragmentManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_third);

		fragmentManager = this.getFragmentManager();

		if (savedInstanceState == null) {
			createFragment();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back moves the whole task to the background instead of finishing. A root activity uses
		// moveTaskToBack(false); otherwise true moves the task regardless. The return value
		// reports whether the task moved.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (this.isTaskRoot()) {
				return this.moveTaskToBack(false);
			} else {
				return this.moveTaskToBack(true);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private void createFragment() {
		Fragment fragment = fragmentManager
				.findFragmentById(R.id.fragment_container_third);
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// On a first start the container is empty, so the fragment is added with no animation and
		// no back-stack entry. The else branch replaces it with slide animations and records
		// "preFragment" so Back can reverse it.
		if (fragment == null) {
			fragment = new ThirdFragment(ThirdActivity.this);
			transaction.add(R.id.fragment_container_third, fragment);
		} else {
			transaction.setCustomAnimations(R.animator.fragment_slide_left_enter,
					R.animator.fragment_slide_left_exit,
					R.animator.fragment_slide_right_enter,
					R.animator.fragment_slide_right_exit);
			transaction.replace(R.id.fragment_container_third, fragment);
			transaction.addToBackStack("preFragment");
		}
		transaction.commit();
	}
}
