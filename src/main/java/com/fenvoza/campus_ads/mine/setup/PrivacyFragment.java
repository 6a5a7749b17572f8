/*
 * Shows one server page in a WebView, with a back button and a progress bar. The layout id, view
 * ids and page name are fixed per instance by the protected constructor, so subclasses reuse this
 * whole flow with their own values. onCreateView inflates the layout and wires back to pop the
 * back stack. It loads the page only when the network check passes, and it hides the bar once
 * loading ends or when there is no network.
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
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.fenvoza.campus_ads.MainActivity;
import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.ysclasses.YSFunctions;

/**
 * 隐私策略：显示服务器上的 Privacy.aspx 页面。用户协议、使用帮助以同样的方式显示各自的页面。
 */
@SuppressLint("ValidFragment")
public class PrivacyFragment extends Fragment {

	private Activity sActivity;
	private FragmentManager fragmentManager;

	private WebView webView = null;
	private ProgressBar progressBar = null;

	/**
	 * Final and set only through the protected constructor, so each subclass chooses its layout,
	 * views and page once.
	 */
	private final int layoutId, backId, progressBarId, webViewId;
	private final String strPage;

	/**
	 * Gives the privacy page and its layout ids. This no-argument form is the one the system uses
	 * to recreate the fragment.
	 */
	public PrivacyFragment() {
		this(R.layout.fragment_privacy, R.id.fragment_privacy_back, R.id.privacy_progressBar,
				R.id.privacy_webView, "Privacy.aspx");
	}

	/**
	 * The activity passed in is not kept. sActivity is set in onAttach instead.
	 */
	public PrivacyFragment(Activity activity) {
		this();
	}

	protected PrivacyFragment(int layoutId, int backId, int progressBarId, int webViewId, String strPage) {
		this.layoutId = layoutId;
		this.backId = backId;
		this.progressBarId = progressBarId;
		this.webViewId = webViewId;
		this.strPage = strPage;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		sActivity = activity;
		fragmentManager = sActivity.getFragmentManager();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(layoutId, container, false);

		// 返回
		Button back = (Button) view.findViewById(backId);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back only pops the back stack and does not finish the activity.
				fragmentManager.popBackStack();
			}
		});

		progressBar = (ProgressBar) view.findViewById(progressBarId);
		webView = (WebView) view.findViewById(webViewId);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Called when loading ends, and hides the bar that was shown before loadUrl.
				progressBar.setVisibility(View.INVISIBLE);
			}
		});

		YSFunctions.checkNetWork(sActivity);
		// sNetOk is read straight after checkNetWork. With no connection nothing is loaded and the
		// WebView stays empty.
		if (MainActivity.sNetOk) {
			progressBar.setVisibility(View.VISIBLE);
			// The page name is added to the end of a fixed server base address.
			webView.loadUrl("http://www.unibanner.example:9999/" + strPage);
		} else {
			progressBar.setVisibility(View.INVISIBLE);
		}

		return view;
	}
}
