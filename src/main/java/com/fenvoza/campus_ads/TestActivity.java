/*
 * Sets up Sina Weibo single sign-on. onCreate builds the app's AuthInfo and a Handler that reads a
 * Weibo User from messages whose what is 0. When MyAsyncTask runs, it creates the shared static
 * SsoHandler and starts authorization with a YSSinaAuthListener, which parses the returned access
 * token into ysAccessToken. onActivityResult forwards results to that SsoHandler so the sign-on
 * round trip can finish, and it does nothing until the task has created the handler.
 */
package com.fenvoza.campus_ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.sina.weibo.sdk.openapi.models.User;

public class TestActivity extends Activity {

	private static YSSinaAuthListener ysSinaListener;
	/**
	 * It is static so that the handler created by the task can be reached from onActivityResult.
	 */
	public static SsoHandler ysSsoHandler = null;
	private AuthInfo ysAuthInfo = null;
	public static final String APP_KEY = "YOUR_WEIBO_APP_KEY";
	public static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
	public static final String SCOPE = 
			"email,direct_messages_read,direct_messages_write,"
			+ "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
			+ "follow_app_official_microblog," + "invitation_write";
	public Oauth2AccessToken ysAccessToken = null;// 新浪微博
	public UsersAPI ysUserInfo;// 获取微博用户信息
	public Handler ysSinaWeiboHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_test);
		
		initSinaWeibo();
		handlerSinaWeiboUserInfo();
	}

	private void initSinaWeibo() {
		ysAuthInfo = new AuthInfo(this, APP_KEY, REDIRECT_URL, SCOPE);
	}

	private void handlerSinaWeiboUserInfo() {
		ysSinaWeiboHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A message with what 0 must carry a User in obj. A non-empty screen name gates
				// reading the gender, which is compared against "m" and "f".
				if (msg.what == 0) {
					User user = (User) msg.obj;
					if(user.screen_name != null && !user.screen_name.isEmpty()) {
						String screen_name = user.screen_name;
						String strSex = user.gender;
						if(strSex.equals("m")) {
						} else if(strSex.equals("f")) {
						}
					}
				} else {
				}
			}
		};
	}

	class YSSinaAuthListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			// The token is parsed from the callback bundle. When its session is not valid, the
			// bundle's "code" value is read instead, defaulting to an empty string.
			ysAccessToken = Oauth2AccessToken.parseAccessToken(values);
			if (ysAccessToken.isSessionValid()) {

			} else {
				String code = values.getString("code", "");
			}
		}

		@Override
		public void onCancel() {
		}

		@Override
		public void onWeiboException(WeiboException e) {
			e.printStackTrace();
		}

	}

	public class MyAsyncTask extends AsyncTask<Integer, Integer, String> {

		Integer index = 0;

		public MyAsyncTask() {
		}

		@Override
		protected String doInBackground(Integer... params) {

			String result = "";

			try {

				// It is stored in the static field before authorize, so onActivityResult can pass
				// the SSO result back to this same handler.
				ysSsoHandler = new SsoHandler(TestActivity.this,
						ysAuthInfo);
				ysSsoHandler.authorize(new YSSinaAuthListener());

			} catch (Exception e) {
				e.printStackTrace();
			}
			// Always returns an empty string; the authorization outcome arrives through the
			// listener, not through this result.
			return result;

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

		}

		public String getJsonString(Context context) {
			String result = "";

			return result;
		}

	}

	private void sinaWeiboGetUserInfo() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// SSO 授权回调
		if (ysSsoHandler != null) {
			// ysSsoHandler stays null until MyAsyncTask has run, so earlier results are handled
			// only by the superclass.
			ysSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
}
