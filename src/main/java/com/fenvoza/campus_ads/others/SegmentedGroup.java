/*
 * Thin subclass of the library segmented radio group that adds no behavior; both constructors only
 * forward, and the attribute one serves XML inflation.
 */
package com.fenvoza.campus_ads.others;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 分段选择控件（info.hoang8f.android.segmented.SegmentedGroup，含 setTintColor(int) 和 setTintColor(int, int)）
 */
public class SegmentedGroup extends info.hoang8f.android.segmented.SegmentedGroup {

	public SegmentedGroup(Context context) {
		super(context);
	}

	public SegmentedGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
