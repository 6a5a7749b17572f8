/*
 * Signs a user in by phone number and password, by QQ, or by Sina Weibo, then loads the account's
 * profile and images and closes the host activity. The phone path posts the credentials, stores
 * the returned ID and fetches the profile. The QQ and Weibo paths first authorize through the
 * platform SDK, save its token and ID, and then ask the app server whether the account exists. A
 * new social account has its nickname, gender and avatar fetched from the platform and uploaded; a
 * known account, like a phone user, has its profile downloaded and its avatar and background saved
 * to files. The work is passed between the UI thread, worker threads that post to Handlers, and
 * MyAsyncTask, whose integer argument picks the step; every step reads strLoginType to decide
 * which stored ID to send.
 */
package com.fenvoza.campus_ads.mine;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.desarrollodroide.libraryfragmenttransactionextended.FragmentTransactionExtended;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.sina.weibo.sdk.openapi.models.User;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.fenvoza.campus_ads.MainActivity;
import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.YSImageHandler;
import com.fenvoza.campus_ads.ysclasses.UpdateUserInfo;
import com.fenvoza.campus_ads.ysclasses.YSFunctions;
import com.fenvoza.campus_ads.ysclasses.YSGlobal;
import com.fenvoza.campus_ads.ysclasses.YSNumber;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment {

	private static int TAG_HEADPHOTO = 1;

	private Activity sActivity;
	/**
	 * Opened in onCreateView on the "userInfo" file; it holds the tokens, platform IDs and profile
	 * fields written during login.
	 */
	private SharedPreferences sharedPreferences;

	// 用户选择的登陆类型 0手机号;1QQ;2SinaWeiBo
	private String strLoginType = "0";

	private Handler ysMyHandler = null;

	/**
	 * Takes the host activity at construction so createFragment can use its FragmentManager;
	 * onAttach sets the same two fields again when the framework attaches the fragment.
	 */
	public LoginFragment(Activity activity) {
		sActivity = activity;
		fragmentManager = sActivity.getFragmentManager();
	}

	/**
	 * The framework re-creates fragments through this no-argument constructor; sActivity and
	 * fragmentManager are then filled in by onAttach.
	 */
	public LoginFragment() {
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
		View view = inflater.inflate(R.layout.fragment_login, container, false);

		// 共享配置
		sharedPreferences = sActivity.getSharedPreferences("userInfo",
				Context.MODE_PRIVATE);

		// 控件赋值
		txtPwd = (EditText) view.findViewById(R.id.fragment_login_pwd);
		txtPhone = (EditText) view.findViewById(R.id.fragment_login_pyshone);
		linearLayoutLoad = (LinearLayout) view
				.findViewById(R.id.fragment_login_load);
		labLoadText = (TextView) view.findViewById(R.id.fragment_login_load_text);

		// QQ登陆
		handlerMyImages();
		// The SDK objects and Handlers are built here, before any button listener below is wired,
		// so a click or SDK callback never finds ysTencent, ysAuthInfo or the handlers still null.
		QQInit();
		QQHandlerUserInfo();

		// 新浪微博
		initSinaWeibo();
		handlerSinaWeiboUserInfo();

		// 手机号登陆
		handlerBack(view);
		handlerForgetPwd(view);
		handlerRegister(view);
		handlerPhoneLogin(view);

		// QQ和新浪微博
		ImageView imgQQLogin = (ImageView) view.findViewById(R.id.imgQQLogin);
		// Both images share one listener class, which tells them apart by view ID.
		imgQQLogin.setOnClickListener(new QQSinaListener());
		ImageView imgSinaWeiboLogin = (ImageView) view
				.findViewById(R.id.imgSinaWeiboLogin);
		imgSinaWeiboLogin.setOnClickListener(new QQSinaListener());

		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// ysSsoHandler is only set once the Weibo image is clicked; forwarding the activity result
		// lets the Weibo SDK finish authorization and call YSSinaAuthListener.
		if (ysSsoHandler != null) {
			ysSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}


	// 返回
	private void handlerBack(View view) {
		ImageView back = (ImageView) view.findViewById(R.id.fragment_login_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing the host activity is also how a completed login leaves this screen,
				// through createHaveLoginFragment.
				sActivity.finish();
				sActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
	}

	// 手机号码密码登陆
	EditText txtPhone = null;
	EditText txtPwd = null;
	LinearLayout linearLayoutLoad = null;
	TextView labLoadText = null;
	private void handlerPhoneLogin(View view) {
		Button btnLogin = (Button) view.findViewById(R.id.fragment_login_btnLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				YSFunctions.hideKeyboard(sActivity, txtPhone);
				YSFunctions.hideKeyboard(sActivity, txtPwd);
				// The phone entry must be exactly 11 characters, so a 10-character entry is
				// rejected, and the password must reach YSNumber.Num_Pwd_Min characters; network
				// work starts only after both checks pass.
				if (txtPhone.length() != 11) {
					YSFunctions.popWarnView(sActivity, "手机号格式不正确!");
				} else if (txtPwd.length() < YSNumber.Num_Pwd_Min) {
					YSFunctions.popWarnView(sActivity, "请输入6-15位的密码!");
				} else {
					// strPhone and strPwd are captured here because later steps read them:
					// getUserInfo sends strPhone as the login ID and phoneLoginResult stores
					// strPwd.
					strLoginType = "0";
					strPhone = txtPhone.getText().toString();
					strPwd = txtPwd.getText().toString();
					// Step 4 runs phoneLogin on a background thread, and its reply goes to
					// phoneLoginResult; the overlay shown next stays up until a later step hides
					// it.
					new MyAsyncTask().execute(4);
					linearLayoutLoad.setVisibility(LinearLayout.VISIBLE);
					labLoadText.setText("登录中...");
				}
			}
		});
	}

	// 处理忘记密码按键
	private void handlerForgetPwd(View view) {Button btn = (Button) view.findViewById(R.id.fragment_login_btnForgetPwd);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createFragment(0);
			}
		});
	}

	// 处理注册按键
	private void handlerRegister(View view) {
		Button btn = (Button) view.findViewById(R.id.fragment_login_btnRegister);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createFragment(1);
			}
		});
	}

	private FragmentManager fragmentManager;

	// 创建新的Fragment
	private void createFragment(int index) {
		// What is in the mine container decides the transaction: if it is empty, the new page is
		// simply added; otherwise FragmentTransactionExtended swaps the two with an animated
		// transition. Callers pass 0 for password recovery and 1 for registration.
		Fragment fragment = fragmentManager
				.findFragmentById(R.id.fragment_container_mine);
		Fragment newFragment = null;
		if (index == 0) {
			// 忘记密码
			newFragment = new RegisterFragment(sActivity, RegisterFragment.Type_FindPwd);
		} else if (index == 1) {
			// 注册
			newFragment = new RegisterFragment(sActivity, RegisterFragment.Type_Register);
		}

		if (fragment == null) {
			fragmentManager.beginTransaction()
					.add(R.id.fragment_container_mine, newFragment).commit();
		} else {
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			FragmentTransactionExtended fragmentTransactionExtended = new FragmentTransactionExtended(
					sActivity, fragmentTransaction, fragment, newFragment,
					R.id.fragment_container_mine);
			fragmentTransactionExtended.addTransition(7);
			fragmentTransactionExtended.commit();
		}
	}

	// 处理自己的用户信息
	private void handlerMyImages() {
		ysMyHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					JSONObject response = (JSONObject) msg.obj;
					if (response.has("nickname")) {
						try {
							String strNickname = response.getString("nickname");
							String strSex = response.getString("gender");

							SharedPreferences.Editor editor = sharedPreferences
									.edit();
							editor.putString("ysUserNickname", strNickname);
							editor.putString("ysUserSex", strSex);
							editor.putString("ysLoginID",
									YSFunctions.getSharedPreferences(sActivity,
											"QQ_PARAM_OPEN_ID"));
							editor.putString("ysUserType", "1");
							editor.commit();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} else if (msg.what == 1) {
					Bitmap bitmap = (Bitmap) msg.obj;
					// 处理头像
					bitmap = YSImageHandler.limteMaxSize(bitmap,
							YSNumber.Image_Head_Max_WH, YSNumber.Image_Head_Max_WH);
					YSFunctions.saveBitmap(bitmap,
							"/data/data/com.fenvoza.campus_ads/files/userHeadPhoto.jpg");
					// 生成背景
					YSImageHandler.xuHuaUserBg(bitmap);
				new MyAsyncTask().execute(2);
				}
			}
		};
	}

	// 从我的服务器获取用户信息
	private void getUserInfoFromMyServer() {
		// Step 3 fetches the profile with getUserInfo; getUserInfoResult then parses it and starts
		// the image download.
		new MyAsyncTask().execute(3);
		linearLayoutLoad.setVisibility(LinearLayout.VISIBLE);
		labLoadText.setText("数据加载中...");
	}

	private void sendQQUserInfoToMyServer() {
	}

	private void createHaveLoginFragment() {
		// Both the upload path and AsyncTaskImage end here, leaving the login screen by finishing
		// the host activity with the slide-out animation.
		sActivity.finish();
		sActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	// -----------------------以下QQ登陆
	private Tencent ysTencent = null;
	private QQBaseUiListener ysListener = null;;
	private UserInfo ysQQUserInfo = null;
	private Handler ysQQHandler = null;

	// 第三方登陆
	private void QQInit() {
		// Built once per view. QQSinaListener passes ysListener to every login call, so each QQ
		// authorization result lands in QQBaseUiListener.
		ysTencent = Tencent.createInstance("YOUR_QQ_APP_ID",
				sActivity.getApplicationContext());
		ysListener = new QQBaseUiListener();
	}

	/**
	 * Receives the QQ authorization JSON. If a key is missing, getString throws and the empty
	 * catch ends the flow with no message; an empty value also stops it. Only when the token,
	 * expiry and open ID are all present are they set on the Tencent object and saved, with
	 * user_login, before the server check starts.
	 */
	public void QQinitOpenidAndToken(JSONObject jsonObject) {
		try {
			String token = jsonObject.getString("access_token");
			String expires = jsonObject.getString("expires_in");
			String openId = jsonObject.getString("openid");
			if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
					&& !TextUtils.isEmpty(openId)) {
				ysTencent.setAccessToken(token, expires);
				ysTencent.setOpenId(openId);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("QQ_PARAM_ACCESS_TOKEN", token);
				editor.putString("QQ_PARAM_OPEN_ID", openId);
				editor.putString("QQ_PARAM_EXPIRES_IN", expires);
				editor.putBoolean("user_login", true);
				editor.commit();
				// 向我的服务器验证用户（如果没有，则创建）
				QQSinaVertifyrAutor();
			}
		} catch (Exception e) {
		}
	}

	private void QQSinaVertifyrAutor() {
		// 进行验证,验证成功后分两种情况：
		// （1）如果是新用户，则需要登陆；
		// （2）如果是旧用户，则将用户信息返回
		linearLayoutLoad.setVisibility(LinearLayout.VISIBLE);
		labLoadText.setText("数据加载中...");
		// Step 1 posts the platform ID to the server, and onPostExecute branches on the reply to
		// either register a new account or load an existing one. The QQ and Weibo flows both pass
		// through here and differ only in strLoginType.
		new MyAsyncTask().execute(1);
	}

	// 获取QQ用户信息
	private void QQGetUserInfoFromServer() {
		// The profile is requested only while the QQ session is valid; otherwise nothing is sent
		// and the overlay stays as it is.
		if (ysTencent != null && ysTencent.isSessionValid()) {
			IUiListener listener = new IUiListener() {
				@Override
				public void onError(UiError e) {
				}

				@Override
				public void onComplete(final Object response) {
					// Message 0 carries the profile and is queued before the download thread even
					// starts. The UI thread therefore stores the nickname and gender before
					// message 1 starts the upload that reads them.
					Message msg = new Message();
					msg.obj = response;
					msg.what = 0;
					ysQQHandler.sendMessage(msg);

					new Thread() {
						@Override
						public void run() {
							JSONObject json = (JSONObject) response;
							// The avatar is downloaded off the UI thread because openStream
							// blocks. figureurl_qq_1 is used only when figureurl_qq_2 is null or
							// empty. On a JSON or IO error the bitmap stays null, but message 1 is
							// still sent.
							if (json.has("figureurl")) {
								Bitmap bitmap = null;
								try {
									String strPhotoUrl = json
											.getString("figureurl_qq_2");
									if (strPhotoUrl == null
											|| strPhotoUrl.isEmpty()) {
										strPhotoUrl = json
												.getString("figureurl_qq_1");
									}
									InputStream is = new java.net.URL(
											strPhotoUrl).openStream();
									bitmap = BitmapFactory.decodeStream(is);
								} catch (JSONException e) {
								} catch (IOException e) {
								}
								Message msg = new Message();
								msg.obj = bitmap;
								msg.what = 1;
								ysQQHandler.sendMessage(msg);
							}
						}
					}.start();
				}

				@Override
				public void onCancel() {
				}
			};

			// UserInfo uses the token held by ysTencent, which QQinitOpenidAndToken set earlier.
			ysQQUserInfo = new UserInfo(sActivity, ysTencent.getQQToken());
			ysQQUserInfo.getUserInfo(listener);
		}
	}

	// 处理用户信息（QQ）
	private void QQHandlerUserInfo() {
		// Created on the UI thread in onCreateView, so handleMessage runs there and can touch
		// views and start AsyncTasks. Message 0 stores the QQ nickname and gender, the open ID as
		// login ID, and user type 1, but only if the response has a nickname. Message 1 handles
		// the avatar.
		ysQQHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					JSONObject response = (JSONObject) msg.obj;
					if (response.has("nickname")) {
						try {
							String strNickname = response.getString("nickname");
							String strSex = response.getString("gender");
							YSFunctions.setSharedPreferences(sActivity, "ysUserNickname", strNickname);
							YSFunctions.setSharedPreferences(sActivity, "ysUserSex", strSex);
							YSFunctions.setSharedPreferences(sActivity, "ysLoginID", YSFunctions.getSharedPreferences(sActivity, "QQ_PARAM_OPEN_ID"));
							YSFunctions.setSharedPreferences(sActivity,"ysUserType", "1");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} else if (msg.what == 1) {
					// Unlike the Weibo path, this saves the avatar at its received size, then
					// passes it to YSImageHandler.xuHuaUserBg and starts upload step 2.
					Bitmap bitmap = (Bitmap) msg.obj;
					YSFunctions.saveBitmap(bitmap,
							"/data/data/com.fenvoza.campus_ads/files/userHeadPhoto.jpg");
					// 生成背景
					YSImageHandler.xuHuaUserBg(bitmap);
					
					new MyAsyncTask().execute(2);
				}
			}
		};
	}

	
	// 取消 和 失败
	private class QQBaseUiListener implements IUiListener {
		@Override
		public void onCancel() {
		}

		@Override
		public void onComplete(Object response) {
			// A null response and an empty JSON object both end the login with a toast; any other
			// response goes to QQinitOpenidAndToken. The cancel and error callbacks do nothing, so
			// the screen stays as it was.
			if (null == response) {
				Toast.makeText(sActivity, "返回为空,登录失败", Toast.LENGTH_LONG).show();
				return;
			}
			JSONObject jsonResponse = (JSONObject) response;
			if (null != jsonResponse && jsonResponse.length() == 0) {
				Toast.makeText(sActivity, "返回为空,登录失败", Toast.LENGTH_LONG).show();
				return;
			}
			QQinitOpenidAndToken(jsonResponse);
		}

		@Override
		public void onError(UiError e) {
		}
	}

	// ------------------以下新浪微博
	public static final String APP_KEY = "YOUR_WEIBO_APP_KEY"; // 应用的APP_KEY
	public static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html"; // 应用的回调页
	public static final String SCOPE = "email,direct_messages_read,direct_messages_write,"
			+ "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
			+ "follow_app_official_microblog," + "invitation_write"; // 应用申请的高级权限
	/**
	 * Static so onActivityResult can reach it; it is replaced on every Weibo click.
	 */
	public static SsoHandler ysSsoHandler = null;
	private AuthInfo ysAuthInfo = null;
	private Oauth2AccessToken ysAccessToken = null;

	private UsersAPI ysUserInfo = null;
	private Handler ysSinaWeiboHandler = null;

	// 初始化新浪微博
	private void initSinaWeibo() {
		// AuthInfo bundles the app key, redirect page and permission scope; it is built once here
		// and reused by each SsoHandler.
		ysAuthInfo = new AuthInfo(sActivity, APP_KEY, REDIRECT_URL, SCOPE);
	}

	// 获取用户信息（SinaWeibo）
	private void sinaWeiboGetUserInfo() {
		// The UID string from the access token is parsed as a long, so a non-numeric UID throws
		// NumberFormatException here. If the request fails, the overlay is hidden and a retry
		// warning is shown.
		ysUserInfo = new UsersAPI(sActivity, APP_KEY, ysAccessToken);
		long uid = Long.parseLong(ysAccessToken.getUid());
		ysUserInfo.show(uid, new RequestListener() {
			@Override
			public void onWeiboException(WeiboException exception) {
				linearLayoutLoad.setVisibility(LinearLayout.INVISIBLE);
				YSFunctions.popWarnView(sActivity, "登录失败，请重试");
			}

			@Override
			public void onComplete(String response) {
				// As in the QQ path, message 0 with the parsed User is queued before the download
				// thread starts, so the profile is stored before message 1 starts the upload.
				final User user = User.parse(response);
				Message msg = new Message();
				msg.obj = user;
				msg.what = 0;
				ysSinaWeiboHandler.sendMessage(msg);

				new Thread() {
					@Override
					public void run() {
						Bitmap bitmap = null;
						try {
							// Takes the largest avatar on offer. avatar_large is used only if
							// avatar_hd is null or empty, and profile_image_url only if both are.
							// An IOException leaves the bitmap null, but message 1 is still sent.
							String strPhotoUrl = user.avatar_hd;
							if (strPhotoUrl == null || strPhotoUrl.isEmpty()) {
								strPhotoUrl = user.avatar_large;
							}
							if (strPhotoUrl == null || strPhotoUrl.isEmpty()) {
								strPhotoUrl = user.profile_image_url;
							}
							InputStream is = new java.net.URL(strPhotoUrl)
									.openStream();
							bitmap = BitmapFactory.decodeStream(is);
						} catch (IOException e) {
						}

						Message msg = new Message();
						msg.obj = bitmap;
						msg.what = 1;
						ysSinaWeiboHandler.sendMessage(msg);
					}
				}.start();
			}
		});
	}

	// 处理用户信息（SinaWeibo）
	private void handlerSinaWeiboUserInfo() {
		ysSinaWeiboHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Message 0 stores the Weibo profile only when screen_name is non-empty. Gender
				// "m" is stored as male and "f" as female, both in Chinese, and any other value as
				// unknown. The login ID is the SinaWeibo_userID saved by YSSinaAuthListener, and
				// the user type is 2.
				if (msg.what == 0) {
					User user = (User) msg.obj;
					if (user.screen_name != null && !user.screen_name.isEmpty()) {
						String strNickname = user.screen_name;
						String strSex = user.gender;
						if (strSex.equals("m")) {
							strSex = "男";
						} else if (strSex.equals("f")) {
							strSex = "女";
						} else
							strSex = "未知";

						SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putString("ysUserSex", strSex);
						editor.putString("ysUserNickname", strNickname);
						editor.putString("ysLoginID", sharedPreferences.getString("SinaWeibo_userID", ""));
						editor.putString("ysUserType", "2");
						editor.commit();
					}
				} else if (msg.what == 1) {
					// Message 1 scales the avatar to at most YSNumber.Image_Head_Max_WH on each
					// side and saves it over the avatar file that sendQQWeiboInfo uploads. It then
					// passes it to YSImageHandler.xuHuaUserBg and starts step 2.
					Bitmap bitmap = (Bitmap) msg.obj;
					// 处理头像
					bitmap = YSImageHandler.limteMaxSize(bitmap,
							YSNumber.Image_Head_Max_WH, YSNumber.Image_Head_Max_WH);
					YSFunctions.saveBitmap(bitmap,
							"/data/data/com.fenvoza.campus_ads/files/userHeadPhoto.jpg");
					// 生成背景
					YSImageHandler.xuHuaUserBg(bitmap);
					
					new MyAsyncTask().execute(2);
				}
			}
		};
	}

	// 授权验证回调类，成功则获取用户信息
	class YSSinaAuthListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			// The Weibo SDK calls this after authorization. A valid token has its token, UID and
			// expiry time stored before the server check, because the later steps look up
			// SinaWeibo_userID by key rather than reading this object.
			ysAccessToken = Oauth2AccessToken.parseAccessToken(values);
			if (ysAccessToken.isSessionValid()) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("SinaWeibo_accessToken",
						ysAccessToken.getToken());
				editor.putString("SinaWeibo_userID", ysAccessToken.getUid());
				editor.putString("SinaWeibo_expirationDate", Long.valueOf(
						ysAccessToken.getExpiresTime()).toString());
				editor.commit();

				// 向我的服务器验证用户（如果没有，则创建）
				QQSinaVertifyrAutor();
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

	// 监听按钮事件（QQ和SinaWeibo）
	private class QQSinaListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Each click first resets user data through UpdateUserInfo and checks the network;
			// nothing more happens unless MainActivity.sNetOk is then true. strLoginType is set
			// before authorization starts, because every later step reads it.
			UpdateUserInfo.sActivity = sActivity;
			UpdateUserInfo.initUserInfo();
			UpdateUserInfo.initUserInfoOther();
			YSFunctions.checkNetWork(sActivity);
			if (MainActivity.sNetOk) {
				switch (v.getId()) {
				case R.id.imgQQLogin:
					strLoginType = "1";
					// With an invalid session the existing instance logs in. With a still-valid
					// one, a fresh Tencent instance is created first, so a new login runs in
					// either case.
					if (!ysTencent.isSessionValid()) {
						ysTencent.login(sActivity, "all", ysListener);
					} else {
						ysTencent = Tencent.createInstance("YOUR_QQ_APP_ID",
								sActivity.getApplicationContext());
						ysTencent.login(sActivity, "all", ysListener);
					}
					break;
				case R.id.imgSinaWeiboLogin:
					strLoginType = "2";
					// A new SsoHandler is made per click; its static reference is what
					// onActivityResult forwards the result to.
					ysSsoHandler = new SsoHandler(sActivity, ysAuthInfo);
					ysSsoHandler.authorize(new YSSinaAuthListener());
					break;
				default:
					break;
				}
			}
		}
	}

	// ----------------------和我服务器接口的相关操作
	String strPwd = "";
	/**
	 * Set together with strPwd by the phone login click and read by later steps: getUserInfo sends
	 * this as the login ID, and phoneLoginResult stores strPwd.
	 */
	String strPhone = "";
	/**
	 * Runs one server step per execution, chosen by its Integer argument: 1 checks a QQ or Weibo
	 * account, 2 uploads a new account's profile and avatar, 3 fetches the profile, and 4 checks
	 * phone and password. index is saved in doInBackground so onPostExecute, on the UI thread,
	 * knows which reply it has. Each HTTP helper returns the body on status 200 and an empty
	 * string otherwise, and every branch treats the empty string as failure.
	 */
	public class MyAsyncTask extends AsyncTask<Integer, Integer, String> {
		Integer index = 0;

		@Override
		protected String doInBackground(Integer... params) {
			index = params[0];
			String result = "";
			if (index == 1) {
				result = vertifyQQWeibo();
			} else if (index == 2) {
				try {
					// Before the upload, the bundled background2 image is written as the user's
					// background file, so a new account starts with that background.
					Bitmap bgBitmap = BitmapFactory.decodeResource(sActivity.getResources(), R.drawable.background2);
					YSFunctions.saveBitmap(bgBitmap, "/data/data/com.fenvoza.campus_ads/files/userHeadPhotoBg.jpg");
					result = sendQQWeiboInfo();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if (index == 3) {
				result = getUserInfo();
			}else if(index==4){
				result=phoneLogin();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (index == 1) {
				// Step 1 reply: "3005" marks a new account, whose platform profile is fetched
				// next, and "3004" a known account, whose profile is loaded from the server. Any
				// other body, including the empty string from a failed request, hides the overlay
				// and shows a retry warning.
				if (result.equals("3005")) {
					// 新用户，需要登陆
					if (strLoginType.equals("1")) {
						// QQ用户
						QQGetUserInfoFromServer();
					} else if (strLoginType.equals("2")) {
						// 微博用户
						sinaWeiboGetUserInfo();
					}
				} else if (result.equals("3004")) {
					// 旧用户
					if (strLoginType.equals("1")) {
						// QQ用户
					} else if (strLoginType.equals("2")) {
						// 微博用户
					}
					getUserInfoFromMyServer();
				} else {
					linearLayoutLoad.setVisibility(LinearLayout.INVISIBLE);
					YSFunctions.popWarnView(sActivity, "登录失败，请重试");
				}
			} else if (index == 2) {
				// Step 2 reply: "2000" and "2001" both fail. An eleven-character body is taken as
				// the new user ID and saved with the login flag and type (2 for Weibo, 1
				// otherwise) before the activity closes. Any other length, such as the empty
				// string from a failed upload, also fails.
				if (result.equals("2000")) {
					linearLayoutLoad.setVisibility(LinearLayout.INVISIBLE);
					YSFunctions.popWarnView(sActivity, "登录失败");
				} else if (result.equals("2001")) {
					linearLayoutLoad.setVisibility(LinearLayout.INVISIBLE);
					YSFunctions.popWarnView(sActivity, "登录失败");
				} else if (result.length() == 11) {
					// 登陆成功
					YSFunctions.setSharedPreferences(sActivity, "ysUserID", result);
					YSFunctions.setSharedPreferences(sActivity, "user_login", true);
					YSFunctions.setSharedPreferences(sActivity, "user_login", true);
					int n = 1;
					if (strLoginType.equals("2")) {
						n = 2;
					}
					YSFunctions.setSharedPreferences(sActivity,
							"user_login_type", n);
					YSGlobal.bLogin = true;
					
					
					// 创建Fragment
					createHaveLoginFragment();
					Toast.makeText(sActivity, "登录成功",  Toast.LENGTH_SHORT).show();
				} else {
					linearLayoutLoad.setVisibility(LinearLayout.INVISIBLE);
					YSFunctions.popWarnView(sActivity, "登录失败");
				}
			} else if (index == 3) {
				getUserInfoResult(result);
			}else if(index==4){
				phoneLoginResult(result);
			}
			super.onPostExecute(result);
		}

		public String getJsonString(Context context) {
			return "";
		}

		// 将QQ或者微博登陆信息上传到服务器进行验证
		private String vertifyQQWeibo() {
			// Connecting, socket reads and waiting for a pooled connection are each limited to
			// 3000 ms, so an unreachable server fails the step instead of holding the task
			// indefinitely.
			HttpClient httpClient = new DefaultHttpClient();
			// 设置HTTP连接超时和Socket缓存超时
			int timeoutConnection = 3000;
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
					timeoutConnection);
			int timeoutSocket = 3000;
			HttpConnectionParams.setSoTimeout(httpClient.getParams(),
					timeoutSocket);
			ConnManagerParams.setTimeout(httpClient.getParams(), 3000);

			// 连接到服务器的哪个页面
			String strUlr = "http://www.server.example:9999/" + "QQWeiboVerify.ashx";
			HttpPost httpPost = new HttpPost(strUlr);

			List<NameValuePair> myParams = new ArrayList<NameValuePair>();
			String strLoginId = "";
			// The ID sent depends on strLoginType: the QQ open ID for "1" and the Weibo UID for
			// "2". Any other value sends an empty ID.
			if (strLoginType.equals("1")) {
				strLoginId = YSFunctions.getSharedPreferences(sActivity,
						"QQ_PARAM_OPEN_ID");
			} else if (strLoginType.equals("2")) {
				strLoginId = YSFunctions.getSharedPreferences(sActivity,
						"SinaWeibo_userID");
			}
			// 需要上传到服务器的内容
			myParams.add(new BasicNameValuePair("loginId", strLoginId));
			myParams.add(new BasicNameValuePair("loginType", strLoginType));
			myParams.add(new BasicNameValuePair("osType",
					"ysANDROID"));

			try {
				HttpEntity entity = new UrlEncodedFormEntity(myParams, "UTF-8");
				httpPost.setEntity(entity);
				HttpResponse httpResponse = httpClient.execute(httpPost);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					String strResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
					return strResult;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return "";
		}

		// 发送用户信息，图片
		private String sendQQWeiboInfo() throws ClientProtocolException, IOException {
			// Reads the avatar file that the QQ or Weibo handler wrote just before starting this
			// step.
			File file = new File("/data/data/com.fenvoza.campus_ads/files/userHeadPhoto.jpg");
			HttpClient client = new DefaultHttpClient();

			// 连接到服务器的哪个页面
			String strUlr = "http://www.server.example:9999/" + "QQWeiboLogin.ashx";
			HttpPost post = new HttpPost(strUlr);

			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			// The nickname and sex go as text/plain UTF-8 parts, so non-ASCII values such as the
			// Chinese gender words are sent as UTF-8. The other fields use the addTextBody
			// defaults, and the avatar goes as a binary part named file.
			builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

			String strNickname = sharedPreferences.getString("ysUserNickname",
					"");
			String strSex = sharedPreferences.getString("ysUserSex", "");
			// Same choice of ID as in vertifyQQWeibo, read here from this fragment's preferences
			// file.
			String strLoginId = "";
			if (strLoginType.equals("1")) {
				strLoginId = sharedPreferences.getString("QQ_PARAM_OPEN_ID", "");
			} else if (strLoginType.equals("2")) {
				strLoginId = sharedPreferences.getString("SinaWeibo_userID", "");
			}
			// 需要上传到服务器的内容
			builder.addTextBody("loginId", strLoginId);
			ContentType contentType = ContentType.create("text/plain", "UTF-8");
			StringBody nicknameBody = new StringBody(strNickname, contentType);
			builder.addPart("nickname", nicknameBody);
			StringBody sexBody = new StringBody(strSex, contentType);
			builder.addPart("sex", sexBody);
			builder.addTextBody("osType", "ysANDROID");
			builder.addTextBody("loginType", strLoginType);
			builder.addTextBody("serverUrl", "http://www.server.example:9999/");
			builder.addBinaryBody("file", file,
					ContentType.DEFAULT_BINARY, "file");

			HttpEntity entity = builder.build();
			post.setEntity(entity);
			try {
				HttpResponse response = client.execute(post);
				if (response.getStatusLine().getStatusCode() == 200) {
					String strResult = EntityUtils.toString(response.getEntity(), "UTF-8");
					return strResult;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return "";
		}

		// 登陆成功后，获取用户信息
		private String getUserInfo() {

			HttpClient httpClient = new DefaultHttpClient();
			// 设置HTTP连接超时和Socket缓存超时
			int timeoutConnection = 3000;
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
					timeoutConnection);
			int timeoutSocket = 3000;
			HttpConnectionParams.setSoTimeout(httpClient.getParams(),
					timeoutSocket);
			ConnManagerParams.setTimeout(httpClient.getParams(), 3000);

			// 连接到服务器的哪个页面
			String strUlr = "http://www.server.example:9999/" + "LoginUserInfo.ashx";
			HttpPost httpPost = new HttpPost(strUlr);

			List<NameValuePair> myParams = new ArrayList<NameValuePair>();
			String strLoginId = "";
			// For phone logins ("0") the ID is strPhone, and the password is read back from
			// ysUserPwd, which phoneLoginResult stored just before starting this step. The local
			// strPwd hides the field of the same name.
			if(strLoginType.equals("0")){
				strLoginId=strPhone;
				String strPwd=YSFunctions.getSharedPreferences(sActivity, "ysUserPwd");
				myParams.add(new BasicNameValuePair("pwd", strPwd));
			}else 	if (strLoginType.equals("1")) {
				strLoginId = YSFunctions.getSharedPreferences(sActivity,
						"QQ_PARAM_OPEN_ID");
			} else if (strLoginType.equals("2")) {
				strLoginId = YSFunctions.getSharedPreferences(sActivity,
						"SinaWeibo_userID");
			}
			// 需要上传到服务器的内容
			myParams.add(new BasicNameValuePair("loginId", strLoginId));
			myParams.add(new BasicNameValuePair("loginType", strLoginType));
			myParams.add(new BasicNameValuePair("osType",
					"ysANDROID"));
			
			try {
				HttpEntity entity = new UrlEncodedFormEntity(myParams, "UTF-8");
				httpPost.setEntity(entity);
				HttpResponse httpResponse = httpClient.execute(httpPost);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					HttpEntity httpEntity = httpResponse.getEntity();
					String strResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
					return strResult;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return "";
		}

		// 获取用户信息之后的处理过程
		private void getUserInfoResult(String result) {
			try {
				// 初始化
				UpdateUserInfo.sActivity = sActivity;
				UpdateUserInfo.initUserInfo();
				UpdateUserInfo.initUserInfoOther();
				// The body must be a JSON array whose first two elements are objects: element 0 is
				// the main profile and element 1 the extra profile, both passed to
				// UpdateUserInfo.setUserInfo. An empty or malformed body throws JSONException,
				// which hides the overlay without a message.
				JSONArray array = new JSONArray(result);
				final JSONObject userInfo = array.getJSONObject(0);
				final JSONObject userInfoOther = array.getJSONObject(1);
				// 获取用户信息
				UpdateUserInfo.sActivity = sActivity;
				UpdateUserInfo.setUserInfo(userInfo, userInfoOther);

				// 更新个人信息
				YSGlobal.bLogin = YSFunctions.getSharedPreferencesBolean(sActivity, "user_login");
				// YSGlobal's login flag and type are reloaded from preferences, so they reflect
				// what the earlier login steps saved.
				YSGlobal.nLoginType = YSFunctions.getSharedPreferencesInt(sActivity, "user_login_type");

				// 生成背景
				Bitmap bgBitmap = BitmapFactory.decodeResource(sActivity.getResources(), R.drawable.background2);
				// The bundled background is written first, so a background file exists even if
				// AsyncTaskImage cannot download one.
				YSFunctions.saveBitmap(bgBitmap, "/data/data/com.fenvoza.campus_ads/files/userHeadPhotoBg.jpg");

				// AsyncTaskImage finishes the flow: it downloads the avatar and background and
				// then closes the login screen.
				new AsyncTaskImage().execute();
			} catch (JSONException e) {
				linearLayoutLoad.setVisibility(LinearLayout.INVISIBLE);
				e.printStackTrace();
			}
		}
		
		
		//////////////////////手机号码登陆  ///////////////////////////////////
		// 将手机号和密码上传到服务器进行验证
		private String phoneLogin() {
			HttpClient httpClient = new DefaultHttpClient();
			// 设置HTTP连接超时和Socket缓存超时
			int timeoutConnection = 3000;
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
					timeoutConnection);
			int timeoutSocket = 3000;
			HttpConnectionParams.setSoTimeout(httpClient.getParams(),
					timeoutSocket);
			ConnManagerParams.setTimeout(httpClient.getParams(), 3000);

			// 连接到服务器的哪个页面
			String strUlr = "http://www.server.example:9999/" + "PhoneLogin.ashx";
			HttpPost httpPost = new HttpPost(strUlr);

			List<NameValuePair> myParams = new ArrayList<NameValuePair>();
			// 需要上传到服务器的内容
			myParams.add(new BasicNameValuePair("phone", txtPhone.getText().toString()));
			myParams.add(new BasicNameValuePair("pwd", txtPwd.getText().toString()));
			myParams.add(new BasicNameValuePair("osType","ysANDROID"));

			try {
				HttpEntity entity = new UrlEncodedFormEntity(myParams, "UTF-8");
				httpPost.setEntity(entity);
				HttpResponse httpResponse = httpClient.execute(httpPost);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					HttpEntity httpEntity = httpResponse.getEntity();
					String strResult = EntityUtils.toString( httpResponse.getEntity(), "UTF-8");
					return strResult;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return "";
		}
		
		//登陆结果处理
		private void phoneLoginResult(String result){
			// An eleven-character body is the user ID. It is saved with the password and login
			// type 0, the bundled background is written, and step 3 loads the profile with the
			// overlay kept up. Otherwise "3002" reports an unregistered number, "3003" a wrong
			// password, and anything else, including the empty string from a failed request, a
			// generic failure.
			if(result!=null){
				//成功的话，返回的是ID
				if(result.length()==11){
					String strUserID  = result;
					YSFunctions.setSharedPreferences(sActivity, "ysUserID", strUserID);
					YSFunctions.setSharedPreferences(sActivity, "ysUserPwd", strPwd);
					YSFunctions.setSharedPreferences(sActivity, "user_login", true);
					YSFunctions.setSharedPreferences(sActivity, "user_login_type", 0);
					
					// 生成背景
					Bitmap bgBitmap = BitmapFactory.decodeResource(sActivity.getResources(),R.drawable.background2);
					YSFunctions.saveBitmap(bgBitmap,"/data/data/com.fenvoza.campus_ads/files/userHeadPhotoBg.jpg");
					
					//加载个人信息
					new MyAsyncTask().execute(3);
					linearLayoutLoad.setVisibility(LinearLayout.VISIBLE);
					labLoadText.setText("数据加载中...");
				}else{
					//处理错误码
					linearLayoutLoad.setVisibility(LinearLayout.INVISIBLE);
					if(result.equals("3002")){
						YSFunctions.popWarnView(sActivity, "该手机号尚未注册！");
					}else if(result.equals("3003")){
						YSFunctions.popWarnView(sActivity, "登录密码错误！");
					}else
						YSFunctions.popWarnView(sActivity, "登录失败！");
				}
			}
		}
	}
	
	/**
	 * Downloads the server-side avatar and background for an account whose profile was just
	 * loaded, then marks the user logged in and closes the login screen.
	 */
	public class AsyncTaskImage extends AsyncTask<Integer, Integer, String> {
		Integer index=0;
		@Override
		protected String doInBackground(Integer... params) {
			String result = "";
			// 处理头像
			String strPhotoUrl = "http://www.server.example:9999/"
					+ YSFunctions.getSharedPreferences(sActivity, "ysUserPhoto");
			// The photo path stored as ysUserPhoto is appended to the server base, and the
			// background URL replaces every ".jpg" in it with "bg.jpg"; for example, a path
			// "u/5.jpg" becomes "u/5bg.jpg".
			String strPhotoUrlBg = strPhotoUrl;
			strPhotoUrlBg = strPhotoUrlBg.replace(".jpg", "bg.jpg");
			
			InputStream is = null;
			InputStream isBg = null;
			// Both streams are opened in one try block, so if the avatar URL fails the background
			// is not attempted either; a null stream skips its save.
			try {
				is = new URL(strPhotoUrl).openStream();
				isBg = new URL(strPhotoUrlBg).openStream();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// 头像
			if (is != null) {
				// The avatar is saved and passed to YSImageHandler.xuHuaUserBg, and after that the
				// downloaded background is written to the background file.
				Bitmap bitmap = BitmapFactory.decodeStream(is);
				YSFunctions.saveBitmap(bitmap, "/data/data/com.fenvoza.campus_ads/files/userHeadPhoto.jpg");
				// 生成背景
				YSImageHandler.xuHuaUserBg(bitmap);
			}
			// 背景
			if (isBg != null) {
				Bitmap bitmapBg = BitmapFactory.decodeStream(isBg);
				YSFunctions.saveBitmap(bitmapBg, "/data/data/com.fenvoza.campus_ads/files/userHeadPhotoBg.jpg");
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// 标志其用户已经登陆
			SharedPreferences.Editor editor = sharedPreferences.edit();
			// Runs on the UI thread after the downloads, whatever they achieved. user_login is
			// written both to this fragment's preferences and through YSFunctions, and the login
			// type is set to 2 for Weibo and 1 otherwise, before YSGlobal is marked logged in.
			editor.putBoolean("user_login", true);
			editor.commit();
			// 创建Fragment
			createHaveLoginFragment();
			linearLayoutLoad.setVisibility(LinearLayout.INVISIBLE);
			Toast.makeText(sActivity, "登录成功",  Toast.LENGTH_SHORT).show();
			YSFunctions.setSharedPreferences(sActivity, "user_login", true);
			int n = 1;
			if(strLoginType.equals("2"))
				n = 2;
			YSFunctions.setSharedPreferences(sActivity, "user_login_type", n);
			YSGlobal.bLogin = true;
			super.onPostExecute(result);
		}
	}
}
