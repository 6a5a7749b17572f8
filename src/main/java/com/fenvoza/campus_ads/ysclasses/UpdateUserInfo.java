/*
 * Keeps the signed-in user's profile in shared preferences and sends single-field updates to a
 * server. updateField starts an AsyncTask. On a background thread, the task POSTs the field
 * together with the stored user id. It then reports a Boolean back to ysHandler as a Message with
 * what = 1. initUserInfo and initUserInfoOther reset the stored keys to defaults, and setUserInfo
 * fills them from two JSON objects. Every preference call goes through the static sActivity, so it
 * has to be assigned before any method here runs.
 */
package com.fenvoza.campus_ads.ysclasses;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUserInfo {
	/**
	 * Context for every preference read and write, including the lookup of the user id sent with
	 * each update.
	 */
	public static Activity sActivity;
	/**
	 * Receives the outcome of each update; it must be set before a task finishes, since
	 * onPostExecute calls sendMessage on it.
	 */
	public Handler ysHandler;  
	/**
	 * Sends "0" as the field value type.
	 */
	public void updateField(String strField, String strFieldValue, String url) {
		updateField(strField, strFieldValue, url,"0");
	}
	
	/**
	 * Returns at once; the result arrives later through ysHandler, and several calls can run at
	 * the same time, each with its own task.
	 */
	public void updateField(String strField, String strFieldValue, String url,String strFieldValueType) {
		MyAsyncTask task = new MyAsyncTask();// 开启线程来发起网络请求  
		// The order matters: doInBackground reads index 0 as the field, 1 as the value, 2 as the
		// URL and 3 as the value type.
		task.execute(new String[] { strField, strFieldValue, url,strFieldValueType });  
	}
	  
	public class MyAsyncTask extends AsyncTask<String, Integer, Boolean>{ 
		@Override
		protected Boolean doInBackground(String... params) {  
			boolean bResult = UpdateField(params[0], params[1], params[2],params[3]); 
			return bResult;
		}

		@Override 
		protected void onPostExecute(Boolean result) {  				 
			// Runs on the UI thread, so the handler receives msg.obj as a Boolean that is true
			// only when the server accepted the change.
			Message msg = new Message();
			msg.obj = result;
			msg.what = 1;//标志是哪个线程传data数据回来
			ysHandler.sendMessage(msg);//将Message对象发送出去
			super.onPostExecute(result); 
		}
		  
		/**
		 * Builds a UTF-8 form with userId, field, fieldValue, fieldValueType and the fixed osType
		 * "ysANDROID", then POSTs it to url. It returns true only for HTTP 200 with a body of
		 * exactly "2101". Any other status, any other body (including "2001"), or any encoding,
		 * protocol or I/O exception yields false.
		 */
		private boolean  UpdateField(String strField, String strFieldValue, String url,String strFieldValueType) {
			HttpClient httpClient = new DefaultHttpClient(); 
			// Each timeout is 3000 ms: connecting, waiting for data on the socket, and getting a
			// connection from the connection manager. A slow server therefore fails within a few
			// seconds instead of hanging the task.
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 3000); // 连接时间
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000); // 数据传输时间
			ConnManagerParams.setTimeout(httpClient.getParams(), 3000); 
			HttpPost httpPost = new HttpPost(url);  
			List<NameValuePair> myParams = new ArrayList<NameValuePair>();
			// The user id is read from the "ysUserID" preference at send time, so it reflects the
			// most recent setUserInfo or initUserInfo.
			String strUserId = YSFunctions.getSharedPreferences(sActivity, "ysUserID");
			myParams.add(new BasicNameValuePair("userId",strUserId));
			myParams.add(new BasicNameValuePair("field",strField));
			myParams.add(new BasicNameValuePair("fieldValue",strFieldValue));
			myParams.add(new BasicNameValuePair("fieldValueType",strFieldValueType)); 
			myParams.add(new BasicNameValuePair("osType","ysANDROID")); 
			
			try {
				HttpEntity entity =  new UrlEncodedFormEntity(myParams, HTTP.UTF_8); 
				httpPost.setEntity(entity);
				HttpResponse httpResponse = httpClient.execute(httpPost);
				if (httpResponse.getStatusLine().getStatusCode() == 200) { 
					// The body is read as UTF-8 and compared exactly. For example, "2101" followed
					// by a newline does not equal "2101" and gives false.
					String result = EntityUtils.toString(httpResponse.getEntity(),HTTP.UTF_8);
					
					if(result.equals("2001"))
					{
						return false;
					}
					else if(result.equals("2101"))
					{
						return true;
					} 
					return false;
				} else {
					 Log.d("", "");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}
	}
	
	/**
	 * Resets the core profile keys to defaults: empty strings, zero counts, and the literal "男"
	 * for sex. It mirrors the keys that setUserInfo fills from the first JSON object, plus
	 * "ysReportCount".
	 */
	public static void initUserInfo()
	{
		YSFunctions.setSharedPreferences(sActivity,"ysUserID", "");	//1
		YSFunctions.setSharedPreferences(sActivity,"ysLoginID", "");	//2
		YSFunctions.setSharedPreferences(sActivity,"ysUserType", 0);	//3
		YSFunctions.setSharedPreferences(sActivity,"ysUserPwd", "");	//4
		YSFunctions.setSharedPreferences(sActivity,"ysUserPhone", "");	//5
		YSFunctions.setSharedPreferences(sActivity,"ysUserPhoto", "");	//6
		YSFunctions.setSharedPreferences(sActivity,"ysUserNickname", "");	//7
		YSFunctions.setSharedPreferences(sActivity,"ysUserSignature", "");	//8
		YSFunctions.setSharedPreferences(sActivity,"ysTopicCount", 0);	//9
		YSFunctions.setSharedPreferences(sActivity,"ysFriendCount", 0);	//10
		YSFunctions.setSharedPreferences(sActivity,"ysFansCount", 0);	//11
		YSFunctions.setSharedPreferences(sActivity,"ysFocusCount", 0);	//12
		YSFunctions.setSharedPreferences(sActivity,"ysUserSex", "男");	//13
		YSFunctions.setSharedPreferences(sActivity,"ysUserBirthDay", "");	//14
		YSFunctions.setSharedPreferences(sActivity,"ysRegisterTime", "");	//15
		YSFunctions.setSharedPreferences(sActivity,"ysRegisterPlace", "");	//16
		YSFunctions.setSharedPreferences(sActivity,"ysRegisterLongitude", 0);	//17
		YSFunctions.setSharedPreferences(sActivity,"ysRegisterLatitude", 0);	//18
		YSFunctions.setSharedPreferences(sActivity,"ysPublishCount", 0);	//19
		YSFunctions.setSharedPreferences(sActivity,"ysIsLimitedDiscuss", 0);	//20
		// This default is stored as the string "0", while setUserInfo stores the same key from
		// getInt.
		YSFunctions.setSharedPreferences(sActivity,"ysReportCount", "0");	//21
	}
	
	/**
	 * Clears the sixteen extra profile keys; height and weight are reset to 0 and the others to
	 * empty strings.
	 */
	public static void initUserInfoOther()
	{
		YSFunctions.setSharedPreferences(sActivity,"ysRealName", "");//1
		YSFunctions.setSharedPreferences(sActivity,"ysIDNumber", "");//2
		YSFunctions.setSharedPreferences(sActivity,"ysUserQQ", "");//3
		YSFunctions.setSharedPreferences(sActivity,"ysUserEmail", "");//4
		YSFunctions.setSharedPreferences(sActivity,"ysUserJob", "");//5
		YSFunctions.setSharedPreferences(sActivity,"ysUserSchool", "");//6
		YSFunctions.setSharedPreferences(sActivity,"ysUserEducation", "");//7
		YSFunctions.setSharedPreferences(sActivity,"ysUserLoveState", "");//8
		YSFunctions.setSharedPreferences(sActivity,"ysUserHeight", 0);//9
		YSFunctions.setSharedPreferences(sActivity,"ysUserWeight", 0);//10
		YSFunctions.setSharedPreferences(sActivity,"ysBirthProvince", "");//11
		YSFunctions.setSharedPreferences(sActivity,"ysBirthCity", "");//12
		YSFunctions.setSharedPreferences(sActivity,"ysBirthTown", "");//13
		YSFunctions.setSharedPreferences(sActivity,"ysLiveProvince", "");//14
		YSFunctions.setSharedPreferences(sActivity,"ysLiveCity", "");//15
		YSFunctions.setSharedPreferences(sActivity,"ysLiveTown", "");//16
	}


	/**
	 * Copies each field of both JSON objects into the preference key of the same name, one write
	 * after another. The getters throw JSONException when a key is missing or cannot be converted.
	 * Because writes already made are not undone, a missing later key leaves the stored profile
	 * partly updated.
	 */
	public static void setUserInfo(JSONObject userArray,JSONObject userOtherArray) throws JSONException
	{
		YSFunctions.setSharedPreferences(sActivity,"ysUserID", userArray.getString("ysUserID"));
		YSFunctions.setSharedPreferences(sActivity,"ysLoginID", userArray.getString("ysLoginID"));
		YSFunctions.setSharedPreferences(sActivity,"ysUserType", userArray.getInt("ysUserType"));									
		YSFunctions.setSharedPreferences(sActivity,"ysUserPwd", userArray.getString("ysUserPwd"));
		YSFunctions.setSharedPreferences(sActivity,"ysUserPhone", userArray.getString("ysUserPhone"));									
		YSFunctions.setSharedPreferences(sActivity,"ysUserPhoto", userArray.getString("ysUserPhoto"));									
		YSFunctions.setSharedPreferences(sActivity,"ysUserNickname", userArray.getString("ysUserNickname"));									
		YSFunctions.setSharedPreferences(sActivity,"ysUserSignature", userArray.getString("ysUserSignature"));									
		YSFunctions.setSharedPreferences(sActivity,"ysTopicCount", userArray.getInt("ysTopicCount"));									
		YSFunctions.setSharedPreferences(sActivity,"ysFriendCount", userArray.getInt("ysFriendCount"));									
		YSFunctions.setSharedPreferences(sActivity,"ysFansCount", userArray.getInt("ysFansCount"));									
		YSFunctions.setSharedPreferences(sActivity,"ysFocusCount", userArray.getInt("ysFocusCount"));									
		YSFunctions.setSharedPreferences(sActivity,"ysUserSex", userArray.getString("ysUserSex"));									
		YSFunctions.setSharedPreferences(sActivity,"ysUserBirthDay", userArray.getString("ysUserBirthDay"));									
		YSFunctions.setSharedPreferences(sActivity,"ysRegisterTime", userArray.getString("ysRegisterTime"));									
		YSFunctions.setSharedPreferences(sActivity,"ysRegisterPlace", userArray.getString("ysRegisterPlace"));									
		// Coordinates are read as double and narrowed to float before storing, so they keep about
		// seven significant digits.
		YSFunctions.setSharedPreferences(sActivity,"ysRegisterLongitude", (float) userArray.getDouble("ysRegisterLongitude"));									
		YSFunctions.setSharedPreferences(sActivity,"ysRegisterLatitude", (float) userArray.getDouble("ysRegisterLatitude"));									
		YSFunctions.setSharedPreferences(sActivity,"ysPublishCount", userArray.getInt("ysPublishCount"));									
		// Stored as a boolean from the JSON value, whereas initUserInfo writes 0 to this key.
		YSFunctions.setSharedPreferences(sActivity,"ysIsLimitedDiscuss", userArray.getBoolean("ysIsLimitedDiscuss"));									
		YSFunctions.setSharedPreferences(sActivity,"ysReportCount", userArray.getInt("ysReportCount")); 	
		
		YSFunctions.setSharedPreferences(sActivity,"ysRealName", userOtherArray.getString("ysRealName"));
		YSFunctions.setSharedPreferences(sActivity,"ysIDNumber", userOtherArray.getString("ysIDNumber"));
		YSFunctions.setSharedPreferences(sActivity,"ysUserQQ", userOtherArray.getString("ysUserQQ"));
		YSFunctions.setSharedPreferences(sActivity,"ysUserEmail", userOtherArray.getString("ysUserEmail"));
		YSFunctions.setSharedPreferences(sActivity,"ysUserJob", userOtherArray.getString("ysUserJob"));
		YSFunctions.setSharedPreferences(sActivity,"ysUserSchool", userOtherArray.getString("ysUserSchool"));
		YSFunctions.setSharedPreferences(sActivity,"ysUserEducation", userOtherArray.getString("ysUserEducation"));
		YSFunctions.setSharedPreferences(sActivity,"ysUserLoveState", userOtherArray.getString("ysUserLoveState"));
		YSFunctions.setSharedPreferences(sActivity,"ysUserHeight", userOtherArray.getInt("ysUserHeight"));
		YSFunctions.setSharedPreferences(sActivity,"ysUserWeight", userOtherArray.getInt("ysUserWeight"));
		
		YSFunctions.setSharedPreferences(sActivity,"ysBirthProvince", userOtherArray.getString("ysBirthProvince"));
		YSFunctions.setSharedPreferences(sActivity,"ysBirthCity", userOtherArray.getString("ysBirthCity"));
		YSFunctions.setSharedPreferences(sActivity,"ysBirthTown", userOtherArray.getString("ysBirthTown"));
		YSFunctions.setSharedPreferences(sActivity,"ysLiveProvince", userOtherArray.getString("ysLiveProvince"));
		YSFunctions.setSharedPreferences(sActivity,"ysLiveCity", userOtherArray.getString("ysLiveCity"));
		YSFunctions.setSharedPreferences(sActivity,"ysLiveTown", userOtherArray.getString("ysLiveTown"));
	}
}
