// Stand-in for the Sina Weibo SDK 3.x SsoHandler. Signs in the account named in the system properties
// weibo.uid (digits) and weibo.token (default "weibo-token-<uid>"), or answers onCancel() when weibo.uid is
// not set. The answer comes on the main looper.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class SsoHandler {

	public SsoHandler(Activity activity, AuthInfo authInfo) {
	}

	public void authorize(final WeiboAuthListener listener) {
		final String uid = System.getProperty("weibo.uid", "");
		final String token = System.getProperty("weibo.token", "weibo-token-" + uid);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (uid.isEmpty()) {
					listener.onCancel();
					return;
				}
				Bundle values = new Bundle();
				values.putString("uid", uid);
				values.putString("access_token", token);
				// A fixed 30-day expiry (2592000 s); the SDK passes the server's value.
				values.putString("expires_in", "2592000");
				listener.onComplete(values);
			}
		});
	}

	/** Nothing is started in another activity, so there is nothing to hand on. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
