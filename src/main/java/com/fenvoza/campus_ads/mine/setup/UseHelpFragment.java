/*
 * Shows the use-help server page through PrivacyFragment's flow. It passes its own layout,
 * back-button, progress-bar and WebView ids.
 */
package com.fenvoza.campus_ads.mine.setup;

import android.annotation.SuppressLint;
import android.app.Activity;

import com.fenvoza.campus_ads.R;

/**
 * 使用帮助：显示服务器上的 UseHelp.aspx 页面。
 */
@SuppressLint("ValidFragment")
public class UseHelpFragment extends PrivacyFragment {

	public UseHelpFragment() {
		super(R.layout.fragment_use_help, R.id.use_help_back, R.id.use_help_progressBar, R.id.use_help_webView, "UseHelp.aspx");
	}

	public UseHelpFragment(Activity activity) {
		this();
	}
}
