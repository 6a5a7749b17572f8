package com.fenvoza.campus_ads.message;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.fenvoza.campus_ads.MainActivity;
import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.ysclasses.YSFunctions;
import com.fenvoza.campus_ads.ysclasses.YSGlobal;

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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the counts into MessageFragment.messageNums off the UI thread, then updates the tab icon
 * and list badges on the UI thread.
 */
public class MyAsyncTaskMessage extends AsyncTask<String, Integer, String> {

	@Override
	protected String doInBackground(String... params) {
		loadData();
		return "";
	}
	
	@Override
	protected void onPostExecute(String result) {
		Drawable img_off = null;
		// Reads MainActivity.ysInstance and MessageFragment.messageNums, which onCreateView or
		// loadData create.
		Resources res = MainActivity.ysInstance.getResources();
		// The badge icon shows when the last-row count is positive, or when any of the other three
		// is positive while logged in. This is the same rule the list badges use.
		boolean bMessage = ((MessageFragment.messageNums.pingNum > 0 || MessageFragment.messageNums.fansNum>0 ||MessageFragment.messageNums.zanNum>0) && YSGlobal.bLogin) || MessageFragment.messageNums.guanNum>0;
		if(bMessage) {
			img_off = res.getDrawable(R.drawable.t1_msg);
		} else {
			img_off = res.getDrawable(R.drawable.t1);
		}
		// setCompoundDrawables draws nothing unless bounds are set first.
		img_off.setBounds(0, 0, img_off.getMinimumWidth(),img_off.getMinimumHeight());
		MainActivity.radioButtonMsg.setCompoundDrawables(null,img_off, null,null);
		// Needs MessageFragment.adapter to have been created by onCreateView.
		MessageFragment.refresh();
		super.onPostExecute(result);
	}
	
	private void loadData() {
		HttpClient httpClient=new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 3000);
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000);
		ConnManagerParams.setTimeout(httpClient.getParams(), 3000);
		HttpPost httpPost=new HttpPost("http://www.server.example:9999/MessageNum.ashx");
		List<NameValuePair> myParams = new ArrayList<NameValuePair>();
		String strUserId = YSFunctions.getSharedPreferences(MainActivity.ysInstance, "ysUserID");
		// Same first-run rule as MessageFragment.initTime: reuse the stored begin time, or store
		// the current time.
		MessageFragment.strTimeBegin = YSFunctions.getSharedPreferences(MainActivity.ysInstance, "key_guanBeginTime");
		if(null == MessageFragment.strTimeBegin || MessageFragment.strTimeBegin.isEmpty()) {
			MessageFragment.strTimeBegin = YSFunctions.getCurrentTime();
			YSFunctions.setSharedPreferences(MainActivity.ysInstance, "key_guanBeginTime", MessageFragment.strTimeBegin);
		}
		myParams.add(new BasicNameValuePair("userId", strUserId));
		myParams.add(new BasicNameValuePair("beginTime", MessageFragment.strTimeBegin));
		myParams.add(new BasicNameValuePair("osType", "ysANDROID"));
		HttpEntity entity;
		try {
			entity = new UrlEncodedFormEntity(myParams, "UTF-8");
			httpPost.setEntity(entity);
			HttpResponse httpResponse=httpClient.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {		
				String result=EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
				if(result != null) {
					try {
						// A missing key throws at that field. Fields assigned before it keep their
						// new values and later ones keep their old ones. On a network error or a
						// non-200 status, all counts stay unchanged.
						JSONObject numDir = new JSONObject(result);
						if(null == MessageFragment.messageNums) {
							MessageFragment.messageNums = new MessageNums();
						}
						MessageFragment.messageNums.fansNum = numDir.getInt("ysFansNum");
						MessageFragment.messageNums.pingNum = numDir.getInt("ysPingNum");
						MessageFragment.messageNums.zanNum = numDir.getInt("ysZanNum");
						MessageFragment.messageNums.guanNum = numDir.getInt("ysGuanNum");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
