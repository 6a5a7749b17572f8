/*
 * Lets a logged-in user change their password. The submit handler checks the old password against
 * the value stored under ysUserPwd, then that the two new entries match, then a minimum length.
 * After hiding the keyboard and checking the network, it runs MyAsyncTask, which posts the stored
 * login ID and the new password as a form. onPostExecute reads the response text: 2101 clears the
 * login flags and closes the activity, and 2001 shows a retry warning. The static activity and
 * preference fields are shared across every instance of the fragment.
 */
package com.fenvoza.campus_ads.mine;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.fenvoza.campus_ads.MainActivity;
import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.ysclasses.YSFunctions;
import com.fenvoza.campus_ads.ysclasses.YSGlobal;
import com.fenvoza.campus_ads.ysclasses.YSNumber;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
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
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class ModifyPwdFragment extends Fragment {
	/**
	 * These are static, so the most recently attached instance sets the activity used by all
	 * listeners and tasks.
	 */
	private static Activity sActivity;
	private EditText txtOldPwd = null;
	private EditText txtPwd = null;
	private EditText txtPwd2 = null;
	private static SharedPreferences sharedPreferences;
	private static FragmentManager fragmentManager;

	public ModifyPwdFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		sActivity = activity;
		fragmentManager = sActivity.getFragmentManager();
	}

	public ModifyPwdFragment(Activity activity) {
		sActivity = activity;
		fragmentManager = sActivity.getFragmentManager();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_modify_pwd, container,
				false);

		// 获取一个sharedPreferences对象
		sharedPreferences = sActivity.getSharedPreferences("userInfo",
				Activity.MODE_PRIVATE);

		// Hides the keyboard for all three fields before finishing, then plays the right-push exit
		// animation.
		ImageView back = (ImageView) view.findViewById(R.id.modify_pwd_back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				YSFunctions.hideKeyboard(sActivity, txtOldPwd);
				YSFunctions.hideKeyboard(sActivity, txtPwd);
				YSFunctions.hideKeyboard(sActivity, txtPwd2);
				sActivity.finish();
				sActivity.overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
		});

		txtOldPwd = (EditText) view.findViewById(R.id.modify_pwd_old);
		txtPwd = (EditText) view.findViewById(R.id.modify_pwd_pwd);
		txtPwd2 = (EditText) view.findViewById(R.id.modify_pwd_pwd2);

		Button btnSubmit = (Button) view.findViewById(R.id.modify_pwd_submit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// 将存在SharedPreferences的密码赋给strOldPwd
				String strOldPwd = YSFunctions.getSharedPreferences(sActivity,
						"ysUserPwd");

				// Checks run in order, and only the first failure is reported. A wrong old
				// password hides any mismatch between the new entries. The length test reads only
				// txtPwd, which is enough because by then both new entries are equal.
				if (!txtOldPwd.getText().toString().equals(strOldPwd)) {
					YSFunctions.popWarnView(sActivity, "当前密码不正确!");
				} else if (!txtPwd.getText().toString()
						.equals(txtPwd2.getText().toString())) {
					YSFunctions.popWarnView(sActivity, "两次密码不一致!");
				} else if (txtPwd.getText().length() < YSNumber.Num_Pwd_Min) {
					YSFunctions.popWarnView(sActivity, "请输入6-15位的密码!");
				} else {
					// 隐藏键盘
					YSFunctions.hideKeyboard(sActivity, txtOldPwd);
					YSFunctions.hideKeyboard(sActivity, txtPwd);
					YSFunctions.hideKeyboard(sActivity, txtPwd2);

					// 检测网络
					YSFunctions.checkNetWork(sActivity);
					// The request starts only if MainActivity.sNetOk is true after checkNetWork.
					// Otherwise the click has no further effect.
					if (MainActivity.sNetOk) {
						new MyAsyncTask().execute();
					}

				}

			}
		});

		return view;
	}

	public class MyAsyncTask extends AsyncTask<Integer, Integer, String> {

		@Override
		protected String doInBackground(Integer... params) {
			String result = "";
			// A fresh client per request, with a 3000 ms limit on connecting and reading, and a
			// 3000 ms wait for a pooled connection.
			HttpClient httpClient = new DefaultHttpClient();
			// 设置连接时间和响应时间
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
					3000);
			HttpConnectionParams.setSoTimeout(httpClient.getParams(),
					3000);
			// 对于尚未取得连接的ConnectionManager的连接请求的超时时间（以毫秒为单位)
			ConnManagerParams.setTimeout(httpClient.getParams(),
					3000L);
			
			HttpPost httpPost = new HttpPost("http://service.example:9999/PhoneFindPwd.ashx");
			
			List<NameValuePair> myParams = new ArrayList<NameValuePair>();
			String strPhone = YSFunctions.getSharedPreferences(
					sActivity, "ysLoginID");
			// The phone field comes from the stored login ID and pwd from the new-password field.
			// The old password is not sent.
			myParams.add(new BasicNameValuePair("phone", strPhone));
			myParams.add(new BasicNameValuePair("pwd", txtPwd.getText()
					.toString()));
			myParams.add(new BasicNameValuePair("osType", "ysANDROID"));
			HttpEntity entity;
			try {
				entity = new UrlEncodedFormEntity(myParams, "UTF-8");
				httpPost.setEntity(entity);
				HttpResponse httpResponse = httpClient.execute(httpPost);
				// Any status other than 200 leaves result empty. Each caught exception is printed
				// and also returns the empty string.
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					result = EntityUtils.toString(httpResponse.getEntity(),
							"UTF-8");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// The result is never null, so equals is called on a string. An empty string, or any
			// code other than 2101 or 2001, shows no message.
			if (result.equals("2101")) {
				YSFunctions.popView(sActivity, "修改密码成功，请从新登录！");
				// Clears both the stored flag and the in-memory YSGlobal.bLogin flag, so that the
				// new password has to be used to log in again.
				YSFunctions.setSharedPreferences(sActivity, "user_login", false);
				YSGlobal.bLogin = false;	
				sActivity.finish();
				sActivity.overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			
			} else if (result.equals("2001")) {
				// On this code the screen stays open, so the user can correct the entries and
				// submit again.
				YSFunctions.popWarnView(sActivity, "密码修改失败,请重试");
			}

			super.onPostExecute(result);
		}

		public String getJsonString(Context context) {
			String result = "";
			return result;
		}
	}
}
