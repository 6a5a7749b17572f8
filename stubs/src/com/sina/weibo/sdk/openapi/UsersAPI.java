// Stand-in for the Sina Weibo SDK 3.x UsersAPI (users/show). Answers, on the main looper, the account named in
// the system properties weibo.uid, weibo.nickname, weibo.gender ("m"/"f"), weibo.avatar (an image URL), when
// the uid and token are that account's; otherwise onWeiboException.
package com.sina.weibo.sdk.openapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public class UsersAPI {

	private final Oauth2AccessToken accessToken;

	public UsersAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	public void show(final long uid, final RequestListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				String accountUid = System.getProperty("weibo.uid", "");
				String token = System.getProperty("weibo.token", "weibo-token-" + accountUid);
				// Unlike the real users/show, which shows any user to a valid token, this answers
				// only for weibo.uid and its one token.
				if (accountUid.isEmpty() || !accountUid.equals(String.valueOf(uid))
						|| accessToken == null || !token.equals(accessToken.getToken())) {
					listener.onWeiboException(new WeiboException("invalid uid or access token"));
					return;
				}
				String avatar = System.getProperty("weibo.avatar", "");
				String nickname = System.getProperty("weibo.nickname", "weibo" + accountUid);
				try {
					JSONObject user = new JSONObject();
					user.put("id", uid);
					user.put("idstr", accountUid);
					user.put("screen_name", nickname);
					user.put("name", nickname);
					user.put("gender", System.getProperty("weibo.gender", "n"));
					user.put("profile_image_url", avatar);
					user.put("avatar_large", avatar);
					user.put("avatar_hd", avatar);
					listener.onComplete(user.toString());
				} catch (JSONException e) {
					listener.onWeiboException(new WeiboException(e.toString()));
				}
			}
		});
	}
}
