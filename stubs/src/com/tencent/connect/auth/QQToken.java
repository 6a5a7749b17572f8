// Stand-in for the Tencent QQ SDK QQToken: app id, openid and access token of a session.
package com.tencent.connect.auth;

import android.text.TextUtils;

public class QQToken {

	private final String appId;
	private String accessToken = "";
	private String openId = "";
	private long expiresAt;

	public QQToken(String appId) {
		this.appId = appId;
	}

	public String getAppId() {
		return appId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getOpenId() {
		return openId;
	}

	/** expiresIn: seconds from now. */
	public void setAccessToken(String accessToken, String expiresIn) {
		this.accessToken = accessToken == null ? "" : accessToken;
		try {
			expiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L;
		} catch (NumberFormatException e) {
			expiresAt = 0;
		}
	}

	public void setOpenId(String openId) {
		this.openId = openId == null ? "" : openId;
	}

	public boolean isSessionValid() {
		return !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(openId)
				&& System.currentTimeMillis() < expiresAt;
	}
}
