// Stand-in for the Tencent QQ SDK Tencent. login() signs in the account named in the system properties
// qq.openid and qq.token (default "qq-token-<openid>"), or answers onCancel() when qq.openid is not set.
// The answer (a JSONObject with ret, openid, access_token, expires_in) comes on the main looper.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

	private final QQToken qqToken;

	private Tencent(String appId) {
		qqToken = new QQToken(appId);
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public void setAccessToken(String accessToken, String expiresIn) {
		qqToken.setAccessToken(accessToken, expiresIn);
	}

	public void setOpenId(String openId) {
		qqToken.setOpenId(openId);
	}

	public boolean isSessionValid() {
		return qqToken.isSessionValid();
	}

	public QQToken getQQToken() {
		return qqToken;
	}

	public int login(Activity activity, String scope, final IUiListener listener) {
		final String openId = System.getProperty("qq.openid", "");
		final String token = System.getProperty("qq.token", "qq-token-" + openId);
		// Answers at once; the real SDK reaches the listener only when onActivityResult is passed
		// back to it.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (openId.isEmpty()) {
					listener.onCancel();
					return;
				}
				try {
					JSONObject answer = new JSONObject();
					answer.put("ret", 0);
					answer.put("openid", openId);
					answer.put("access_token", token);
					answer.put("expires_in", "7776000");
					qqToken.setAccessToken(token, "7776000");
					qqToken.setOpenId(openId);
					listener.onComplete(answer);
				} catch (JSONException e) {
					listener.onError(new UiError(-1, e.toString(), null));
				}
			}
		});
		return 0;
	}
}
