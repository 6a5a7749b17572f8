/*
 * Screen for adding one saved address. The save button checks that both fields are filled and that
 * MainActivity.sNetOk holds after the network check, then disables itself and runs MyAsyncTask,
 * which posts the user id, title, address text and MainActivity's coordinates as a UTF-8 form;
 * onPostExecute re-enables the button and either closes the screen with a slide or shows a failure
 * warning.
 */
package com.fenvoza.campus_ads;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.fenvoza.campus_ads.mine.AddressOpFragment;
import com.fenvoza.campus_ads.tables.tb_address_Macro;
import com.fenvoza.campus_ads.ysclasses.YSFunctions;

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

/**
 * 地址添加：标题和地址，连同当前位置保存到 AddressAdd.ashx（2101 成功，2001 失败）。
 */
public class AddressAddActivity extends Activity {

	private EditText txtTitle = null;
	private EditText txtValue = null;
	private Button btnSave = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature has to be requested before setContentView adds the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_add);

		txtTitle = (EditText) findViewById(R.id.address_add_title);
		txtValue = (EditText) findViewById(R.id.address_add_value);

		handlerBack();
		handlerSave();
	}

	/**
	 * A pair stored in AnimCommon is used only when both ids are non-zero, then cleared so it
	 * plays once.
	 */
	protected void onPause() {
		if (AnimCommon.in != 0 && AnimCommon.out != 0) {
			super.overridePendingTransition(AnimCommon.in, AnimCommon.out);
			AnimCommon.clear();
		}
		super.onPause();
	}

	// 返回
	private void handlerBack() {
		Button back = (Button) findViewById(R.id.address_add_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				YSFunctions.hideKeyboard(AddressAddActivity.this, txtTitle);
				YSFunctions.hideKeyboard(AddressAddActivity.this, txtValue);
				finish();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
		});
	}

	// 保存
	private void handlerSave() {
		btnSave = (Button) findViewById(R.id.address_add_save);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				YSFunctions.hideKeyboard(AddressAddActivity.this, txtTitle);
				YSFunctions.hideKeyboard(AddressAddActivity.this, txtValue);
				// Trimmed text is checked, so whitespace alone counts as empty; the title is
				// checked first, so only one warning shows.
				if (txtTitle.getText().toString().trim().isEmpty()) {
					YSFunctions.popWarnView(AddressAddActivity.this, "请输入地址标题!");
				} else if (txtValue.getText().toString().trim().isEmpty()) {
					YSFunctions.popWarnView(AddressAddActivity.this, "请输入地址!");
				} else {
					YSFunctions.checkNetWork(AddressAddActivity.this);
					if (MainActivity.sNetOk) {
						// Disabled so a second tap cannot send another post while this one runs;
						// onPostExecute enables it again on every result.
						btnSave.setEnabled(false);
						new MyAsyncTask().execute();
					}
				}
			}
		});
	}

	public class MyAsyncTask extends AsyncTask<Integer, Integer, String> {

		/**
		 * These initializers run when the task is built on the UI thread, so the untrimmed field
		 * text is captured before doInBackground starts.
		 */
		String strTitle = txtTitle.getText().toString();
		String strContent = txtValue.getText().toString();

		@Override
		protected String doInBackground(Integer... params) {

			// Each limit is 3000 ms: connecting, waiting for data, and waiting for a pooled
			// connection.
			HttpClient httpClient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
					3000);
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000);
			ConnManagerParams.setTimeout(httpClient.getParams(), 3000);

			HttpPost httpPost = new HttpPost(
					"http://www.listings-host.example:9999/AddressAdd.ashx");
			List<NameValuePair> myParams = new ArrayList<NameValuePair>();
			myParams.add(new BasicNameValuePair("userId", YSFunctions
					.getSharedPreferences(AddressAddActivity.this, "ysUserID")));
			myParams.add(new BasicNameValuePair(
					tb_address_Macro.YSAddressTitle, strTitle));
			myParams.add(new BasicNameValuePair(
					tb_address_Macro.YSAddressContent, strContent));
			// Coordinates are read at send time from MainActivity's statics, so they are whatever
			// was last stored there.
			myParams.add(new BasicNameValuePair(
					tb_address_Macro.YSAddressLongitude, String
							.valueOf(MainActivity.longitude)));
			myParams.add(new BasicNameValuePair(
					tb_address_Macro.YSAddressLatitude, String
							.valueOf(MainActivity.latitude)));
			myParams.add(new BasicNameValuePair("osType", "ysANDROID"));

			try {
				HttpEntity entity = new UrlEncodedFormEntity(myParams, "UTF-8");
				httpPost.setEntity(entity);
				HttpResponse httpResponse = httpClient.execute(httpPost);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					return EntityUtils.toString(httpResponse.getEntity(),
							"UTF-8");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Any exception or non-200 status ends here; the empty string is never null and never
			// equals the success code, so onPostExecute shows the failure warning.
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			btnSave.setEnabled(true);
			// Only an exact body match counts as success; a body with extra whitespace or any
			// other code takes the failure branch.
			if (result.equals("2101")) {
				YSFunctions.popView(AddressAddActivity.this, "添加地址成功!");
				AddressOpFragment.setRefreshOK();
				finish();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			} else {
				YSFunctions.popWarnView(AddressAddActivity.this, "添加地址失败!");
			}
			super.onPostExecute(result);
		}
	}
}
