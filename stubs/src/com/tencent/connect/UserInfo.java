// Stand-in for the Tencent QQ SDK UserInfo (get_user_info). Answers, on the main looper, a JSONObject for the
// account named in the system properties qq.openid, qq.nickname, qq.gender ("男"/"女", or "m"/"f"),
// qq.avatar (an image URL), when the token is that account's; otherwise onError.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

	private final QQToken qqToken;

	public UserInfo(Context context, QQToken qqToken) {
		this.qqToken = qqToken;
	}

	public void getUserInfo(final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				String openId = System.getProperty("qq.openid", "");
				String token = System.getProperty("qq.token", "qq-token-" + openId);
				if (openId.isEmpty() || qqToken == null || !qqToken.isSessionValid()
						|| !openId.equals(qqToken.getOpenId())
						|| !token.equals(qqToken.getAccessToken())) {
					listener.onError(new UiError(100030, "invalid openid or access token", null));
					return;
				}
				String gender = System.getProperty("qq.gender", "男");
				if (gender.equals("m")) {
					gender = "男";
				} else if (gender.equals("f")) {
					gender = "女";
				}
				String avatar = System.getProperty("qq.avatar", "");
				try {
					JSONObject user = new JSONObject();
					user.put("ret", 0);
					user.put("msg", "");
					user.put("nickname", System.getProperty("qq.nickname", "qq" + openId));
					user.put("gender", gender);
					// Every figureurl size gets the same URL here; the real answer gives a
					// different image size for each.
					user.put("figureurl", avatar);
					user.put("figureurl_1", avatar);
					user.put("figureurl_2", avatar);
					user.put("figureurl_qq_1", avatar);
					user.put("figureurl_qq_2", avatar);
					listener.onComplete(user);
				} catch (JSONException e) {
					listener.onError(new UiError(-1, e.toString(), null));
				}
			}
		});
	}
}
