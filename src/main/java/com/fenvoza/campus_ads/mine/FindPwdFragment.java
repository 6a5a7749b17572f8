/*
 * Lets the user set a new password for the phone number passed in the fragment arguments. The
 * submit button compares both fields and checks a minimum length before MyAsyncTask posts the
 * phone, the new password and the OS type to the server. The reply decides which message is shown,
 * and the hosting activity is then closed whatever the reply was.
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

import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.ysclasses.YSFunctions;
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

public class FindPwdFragment extends Fragment{
	
	private EditText txtPwd = null;
	
	private EditText txtPwd2 = null;
	
	/**
	 * Filled in onCreate from the argument stored under RegisterFragment.Key_Phone and sent with
	 * the request.
	 */
	String strPhone = "";
	
	private SharedPreferences sharedPreferences;
	private Activity sActivity;
	private FragmentManager fragmentManager;

	public FindPwdFragment() {
	}

	public FindPwdFragment(Activity activity) {
		sActivity = activity;
		fragmentManager = sActivity.getFragmentManager();
	}

	/**
	 * Falls back to getActivity when the empty constructor was used. getArguments must not be null
	 * here, so arguments have to be set on the fragment before it is created.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		if (sActivity == null) {
			sActivity = getActivity();
			fragmentManager = sActivity.getFragmentManager();
		}
		strPhone = getArguments().getString(RegisterFragment.Key_Phone);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_find_pwd, container,
				false);
		
		sharedPreferences = sActivity.getSharedPreferences("userInfo", 0);

		ImageView back = (ImageView) view.findViewById(R.id.find_pwd_back);
		back.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The keyboard is hidden for both fields before the back stack is popped,
						// which returns to the previous fragment instead of closing the activity.
						YSFunctions.hideKeyboard(sActivity, txtPwd);
						YSFunctions.hideKeyboard(sActivity, txtPwd2);
						fragmentManager.popBackStack();
					}
		});
		
		txtPwd = (EditText) view.findViewById(R.id.find_pwd_pwd);
		txtPwd2 = (EditText) view.findViewById(R.id.find_pwd_pwd2);
		
		Button btnSubmit = (Button) view.findViewById(R.id.find_pwd_submit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {		
				// The checks run in order: a mismatch is reported first, then a length below
				// YSNumber.Num_Pwd_Min, and a request is sent only when both pass. Each press that
				// passes starts a new task.
				if(txtPwd.getText().toString().equals(txtPwd2.getText().toString()) == false){
					YSFunctions.popWarnView(sActivity, "两次密码不一致!");
				}else if(txtPwd.getText().length() < YSNumber.Num_Pwd_Min){
					YSFunctions.popWarnView(sActivity, "请输入6-15位的密码!");	
				}else {
					// 向服务器提交
					new MyAsyncTask().execute();
				}
			}
		});			
		
		return view;
	}
		
	public class MyAsyncTask extends AsyncTask<Integer, Integer, String> {

		/**
		 * Reads the password field again here, so it sends whatever the field holds when the task
		 * runs. It uses 3-second timeouts and returns the body on status 200, "" otherwise.
		 */
		@Override
		protected String doInBackground(Integer... params) {

			HttpClient httpClient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
					3000);
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000);
			ConnManagerParams.setTimeout(httpClient.getParams(), 3000);

			HttpPost httpPost = new HttpPost(
					"http://www.unibanner.example:9999/PhoneFindPwd.ashx");
			List<NameValuePair> myParams = new ArrayList<NameValuePair>();
			myParams.add(new BasicNameValuePair("phone", strPhone));
			myParams.add(new BasicNameValuePair("pwd", txtPwd.getText().toString()));
			myParams.add(new BasicNameValuePair("osType", "ysANDROID"));

			try {
				HttpEntity entity = new UrlEncodedFormEntity(myParams, "UTF-8");
				httpPost.setEntity(entity);
				HttpResponse httpResponse = httpClient.execute(httpPost);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					HttpEntity jsonEntity = httpResponse.getEntity();
					String json = EntityUtils.toString(jsonEntity, "UTF-8");	
					return json;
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

		public String getJsonString(Context context) {

			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			// The replies "2001" and "2101" each show a message; any other reply, including ""
			// from a failed request, shows none.
			if (result.equals("2001")) {
				YSFunctions.popWarnView(sActivity, "密码修改失败!");
			} else if (result.equals("2101")) {
				YSFunctions.popView(sActivity, "修改密码成功，请从新登录！");
			}
			
			// The activity is finished for every reply, so a failed request also closes the
			// screen.
			sActivity.finish();
			sActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			
			super.onPostExecute(result);
		}
	}
}
