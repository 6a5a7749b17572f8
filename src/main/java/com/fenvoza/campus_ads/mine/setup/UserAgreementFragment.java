/*
 * Shows the user-agreement server page through PrivacyFragment's flow. It supplies its own layout,
 * back-button, progress-bar and WebView ids and its page name.
 */
package com.fenvoza.campus_ads.mine.setup;

import android.annotation.SuppressLint;
import android.app.Activity;

import com.fenvoza.campus_ads.R;

/**
 * 用户协议：显示服务器上的 UserAgreement.aspx 页面。
 */
@SuppressLint("ValidFragment")
public class UserAgreementFragment extends PrivacyFragment {

	public UserAgreementFragment() {
		super(R.layout.fragment_useragreement, R.id.useragreement_back, R.id.useragreement_progressBar, R.id.useragreement_webView, "UserAgreement.aspx");
	}

	public UserAgreementFragment(Activity activity) {
		this();
	}
}
