/*
 * ViewPager that catches IllegalArgumentException from its touch handling, prints it, and reports
 * the event as unhandled instead of crashing.
 */
package com.fenvoza.campus_ads.photo.zoom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 多点触控缩放时 ViewPager 会抛出 IllegalArgumentException（pointerIndex out of range），这里忽略它
 */
public class ViewPagerFixed extends ViewPager {

	public ViewPagerFixed(Context context) {
		super(context);
	}

	public ViewPagerFixed(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			return super.onTouchEvent(ev);
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		}
		// Returning false leaves the event unconsumed, so the pager drops that gesture.
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		}
		// False means no interception, so the child view keeps receiving the touch.
		return false;
	}
}
