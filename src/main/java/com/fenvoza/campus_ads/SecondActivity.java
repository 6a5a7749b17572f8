/*
 * Activity that only inflates layout activity_second, with the window title bar removed.
 */
package com.fenvoza.campus_ads;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

/**
 * 第二个标签页 "好友": 没有单选按钮可以选中它, 只显示一个空白页面.
 * */
public class SecondActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView adds content, so this call comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_second);
	}
}
