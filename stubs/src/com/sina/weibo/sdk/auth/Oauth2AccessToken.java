// Stand-in for the Sina Weibo SDK 3.x Oauth2AccessToken: uid, token and expiry read from a sign-in answer.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {

	private String uid = "";
	private String token = "";
	private long expiresTime;

	/** Reads "uid", "access_token" and "expires_in" (seconds from now); never null. */
	public static Oauth2AccessToken parseAccessToken(Bundle values) {
		Oauth2AccessToken result = new Oauth2AccessToken();
		if (values != null) {
			result.uid = values.getString("uid", "");
			result.token = values.getString("access_token", "");
			String expiresIn = values.getString("expires_in", "");
			try {
				if (!TextUtils.isEmpty(expiresIn) && !"0".equals(expiresIn)) {
					result.expiresTime = System.currentTimeMillis()
							+ Long.parseLong(expiresIn) * 1000L;
				}
			} catch (NumberFormatException e) {
				result.expiresTime = 0;
			}
		}
		// Never null here, even for a null Bundle, unlike the SDK, which returns null.
		return result;
	}

	public boolean isSessionValid() {
		return !TextUtils.isEmpty(token)
				&& (expiresTime == 0 || System.currentTimeMillis() < expiresTime);
	}

	public String getToken() {
		return token;
	}

	public String getUid() {
		return uid;
	}

	public long getExpiresTime() {
		return expiresTime;
	}
}
