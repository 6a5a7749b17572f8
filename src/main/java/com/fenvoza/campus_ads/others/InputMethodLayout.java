/*
 * Relative layout that reports soft-keyboard changes by watching its own height: a shrink means
 * shown, growth means hidden.
 */
package com.fenvoza.campus_ads.others;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 监听软键盘弹出、收起的布局：高度变小为弹出，变大为收起
 */
public class InputMethodLayout extends RelativeLayout {

	public static final int KEYBOARD_STATE_SHOW = -3;	// 软键盘弹出
	public static final int KEYBOARD_STATE_HIDE = -2;	// 软键盘收起
	public static final int KEYBOARD_STATE_INIT = -1;	// 初始化

	private onKeyboardsChangeListener keyboarddsChangeListener;

	public InputMethodLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnkeyboarddStateListener(onKeyboardsChangeListener listener) {
		this.keyboarddsChangeListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Without a listener, size changes are not reported.
		if (keyboarddsChangeListener == null)
			return;
		// oldh is 0 only on the first size assignment, which is reported as INIT. A change in
		// width alone triggers no callback, and any height change is reported whatever caused it.
		if (oldh == 0)
			keyboarddsChangeListener.onKeyBoardStateChange(KEYBOARD_STATE_INIT);
		else if (h < oldh)
			keyboarddsChangeListener.onKeyBoardStateChange(KEYBOARD_STATE_SHOW);
		else if (h > oldh)
			keyboarddsChangeListener.onKeyBoardStateChange(KEYBOARD_STATE_HIDE);
	}

	/**
	 * 软键盘状态改变的监听
	 */
	public interface onKeyboardsChangeListener {
		void onKeyBoardStateChange(int state);
	}
}
