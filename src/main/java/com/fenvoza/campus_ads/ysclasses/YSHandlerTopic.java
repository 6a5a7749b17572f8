/*
 * Sends report, favorite and delete requests for a topic to the server in the background and
 * reacts to the server's reply code on the UI thread. Callers go through the shared instance's
 * doReport, doFavorite or doDelete, and each of these starts a new MyAsyncTask with the topic, the
 * caller's class name, the activity and an operation number of 0, 1 or 2. The task posts a UTF-8
 * form and returns the response body as a string. That string is empty on a non-200 status or a
 * caught encoding, protocol or I/O error. The task then passes the string to the matching reply
 * handler. When the topic is gone or deleted, the handlers store its ID in static strDeleteTopicID
 * fields of the list pages, remove it from open lists and close detail pages.
 */
package com.fenvoza.campus_ads.ysclasses;

import android.app.Activity;
import android.os.AsyncTask;

import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.find.CityHuiDetailFragment;
import com.fenvoza.campus_ads.find.CityHuiFragment;
import com.fenvoza.campus_ads.find.CityHuiFragment3;
import com.fenvoza.campus_ads.find.CityMeiDetailFragment;
import com.fenvoza.campus_ads.find.CityMeiFragment;
import com.fenvoza.campus_ads.find.CityYuDetailFragment;
import com.fenvoza.campus_ads.find.CityYuFragment;
import com.fenvoza.campus_ads.find.FriendsQuanDetailFragment;
import com.fenvoza.campus_ads.find.FriendsQuanFragment;
import com.fenvoza.campus_ads.find.MyPageFragment;
import com.fenvoza.campus_ads.find.OneTopicInfo;
import com.fenvoza.campus_ads.message.NewPingLunFragment;
import com.fenvoza.campus_ads.message.NewZanFragment;
import com.fenvoza.campus_ads.message.TopicDetail;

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

/*
 * 处理帖子相关的方法
 * */

public class YSHandlerTopic {
	/**
	 * Created on the first getInstance call. The class keeps no other state, so all per-request
	 * state lives in each MyAsyncTask.
	 */
	private static YSHandlerTopic ysInstance = null;

	public static YSHandlerTopic getInstance(){
		if(ysInstance == null){
			ysInstance = new YSHandlerTopic();
		}
		return ysInstance;
	}
	
	/**
	 * Operation 0 is report. Inside the task, fatherActivity is cast to String, so it must be the
	 * caller's class name or doInBackground throws ClassCastException.
	 */
	public void doReport(OneTopicInfo topicInfo, Object fatherActivity, Activity childActivity){	//处理举报帖子
		new MyAsyncTask().execute(topicInfo, fatherActivity, childActivity, 0);
	}
	/**
	 * Operation 1 is favorite. Like doReport, fatherActivity must really be a String class name.
	 */
	public void doFavorite(OneTopicInfo topicInfo, Object fatherActivity, Activity childActivity){	//处理收藏帖子
		new MyAsyncTask().execute(topicInfo, fatherActivity, childActivity, 1);
	}

	/**
	 * Operation 2 is delete. Each call builds a new task, because an AsyncTask instance can be
	 * executed only once.
	 */
	public void doDelete(OneTopicInfo topicInfo, String className, Activity childActivity){	//处理删除帖子
		new MyAsyncTask().execute(topicInfo, className, childActivity, 2);
	}
	
	
	/**
	 * Fields are set in doInBackground and read in onPostExecute. AsyncTask runs these in that
	 * order, so the reply handlers see the topic, class name, activity and type of this request.
	 */
	public class MyAsyncTask extends AsyncTask<Object, Integer, String> {
		Activity activity = null;
		String className = null;
		OneTopicInfo topic = null;
		int type = -1;
		
		@Override
		protected String doInBackground(Object... params) {
			// The parameter order is fixed by the three callers: topic, class name, activity, then
			// the operation number as an Integer.
			topic = (OneTopicInfo)params[0];
			className = (String)params[1];
			activity = (Activity)params[2];
			type = (Integer)params[3];
			
			// Stays empty for an operation number other than 0, 1 or 2, and onPostExecute then
			// calls no handler.
			String result = "";
			if(type == 0){
				result = doReport((OneTopicInfo)params[0], params[1], (Activity)params[2]);
			}else if(type == 1){
				result = doFavorite((OneTopicInfo)params[0], params[1], (Activity)params[2]);
			}else if(type == 2){
				result = doDelete((OneTopicInfo)params[0], params[1], (Activity)params[2]);
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread, which lets the handlers show popups and finish the activity.
			if(type == 0){
				handlerReportReturn(result);
			}else if(type == 1){
				handlerFavoriteReturn(result);
			}else if(type == 2){
				handlerDeleteReturn(result);
			}
			super.onPostExecute(result);
		}

		/*
		 * 后台进行举报帖子的处理
		 * 返回结果 5002：已经举报过这条帖子了；2101：成功举报帖子
		 */
		private String doReport(OneTopicInfo topic, Object fatherActivity, Activity childActivity){
			// Uses a new client per request with 3000 ms connect, socket-read and
			// connection-manager timeouts. A server that does not answer ends in an IOException
			// and an empty result.
			HttpClient httpClient = new DefaultHttpClient(); 
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 3000); 
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000); 
			ConnManagerParams.setTimeout(httpClient.getParams(), 3000); 

			HttpPost httpPost = new HttpPost("http://www.app-server.example:9999/TopicReport.ashx");
			List<NameValuePair> myParams = new ArrayList<NameValuePair>();

			String strTopicID = topic.ysTopicID;
			String strTopicUserID = topic.ysUserID;
			// The signed-in user's ID is read from shared preferences through the child activity.
			String strUserID = YSFunctions.getSharedPreferences(childActivity, "ysUserID");
			String strTopicType = topic.ysTopicType;
			
			myParams.add(new BasicNameValuePair("topicID", strTopicID));
			myParams.add(new BasicNameValuePair("topicUserID", strTopicUserID));
			myParams.add(new BasicNameValuePair("userId", strUserID));
			myParams.add(new BasicNameValuePair("topicType", strTopicType));
			myParams.add(new BasicNameValuePair("osType", "ysANDROID"));		//ANDROID

			try {
				HttpEntity entity = new UrlEncodedFormEntity(myParams, "UTF-8");
				httpPost.setEntity(entity);	
				HttpResponse httpResponse = httpClient.execute(httpPost);	//执行
				// Only status 200 returns the body. Any other status falls through to the empty
				// return, just like a caught exception.
				if(httpResponse.getStatusLine().getStatusCode() == 200){
					String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8"); 
					return result;
				}
			}catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}catch (ClientProtocolException e) {
				e.printStackTrace();
			}catch (IOException e) {
				e.printStackTrace();
			}
			return "";
		}

		private void handlerReportReturn(String result){
			// An empty result (failed request) and "2001" match no branch, so the user sees no
			// popup at all.
			if(!result.equals("2001")){
				if(result.equals("2101")){	//成功举报帖子
					YSFunctions.popView(activity, "举报帖子成功！");
				}else if(result.equals("5002")){	//已经举报过了
					YSFunctions.popWarnView(activity, "您已经举报过了此贴！");
				}else if(result.equals("5003")){	//已经删除过了
					// "5003" reuses the shared not-found handling, which records the ID, may
					// remove the topic from a list and may close a detail page.
					handlerNoTopic();
				}
			}
		}

		/*
		 * 后台进行收藏帖子的处理
		 * 结果 5002：已经收藏过这条帖子了；2101：收藏帖子成功
		 */
		public String doFavorite(OneTopicInfo topic, Object fatherActivity, Activity childActivity){
			HttpClient httpClient = new DefaultHttpClient(); 
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 3000); 
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000); 
			ConnManagerParams.setTimeout(httpClient.getParams(), 3000); 
			
			// Sends the same five form fields as a report, only to the favorite endpoint.
			HttpPost httpPost = new HttpPost("http://www.app-server.example:9999/TopicFavorite.ashx");
			List<NameValuePair> myParams = new ArrayList<NameValuePair>();

			String strTopicID = topic.ysTopicID;
			String strTopicUserID = topic.ysUserID;
			String strUserID = YSFunctions.getSharedPreferences(childActivity, "ysUserID");
			String strTopicType = topic.ysTopicType;
			
			myParams.add(new BasicNameValuePair("topicID", strTopicID));
			myParams.add(new BasicNameValuePair("topicUserID", strTopicUserID));
			myParams.add(new BasicNameValuePair("userId", strUserID));
			myParams.add(new BasicNameValuePair("topicType", strTopicType));
			myParams.add(new BasicNameValuePair("osType", "ysANDROID"));		//ANDROID

			try {
				HttpEntity entity = new UrlEncodedFormEntity(myParams, "UTF-8");
				httpPost.setEntity(entity);		//把封装好的myParams数组设为httppost的内容
				HttpResponse httpResponse = httpClient.execute(httpPost);		//执行
				// As with a report, a non-200 status or an exception gives an empty string.
				if(httpResponse.getStatusLine().getStatusCode() == 200){
					String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8"); 
					return result;
				}
			}catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}catch (ClientProtocolException e) {
				e.printStackTrace();
			}catch (IOException e) {
				e.printStackTrace();
			}
			return "";
		}

		private void handlerFavoriteReturn(String result){
			// Same reply codes as a report: "2101" succeeded, "5002" already favorited, "5003"
			// topic gone. Other replies show nothing.
			if(!result.equals("2001")){
				if(result.equals("2101")){	//成功收藏帖子
					YSFunctions.popView(activity, "收藏帖子成功！");
				}else if(result.equals("5002")){	//已经收藏过了
					YSFunctions.popWarnView(activity, "您已经收藏过了此贴！");
				}else if(result.equals("5003")){	//已经删除过了
					handlerNoTopic();
				}
			}
		}

		/*
		 * 处理后台返回的不存在信息
		 * */
		private void handlerNoTopic(){
			// Acts only when className matches one of the nine listed detail or list pages. Any
			// other name shows no popup and changes nothing. className must be non-null here, or
			// equals throws.
			if(className.equals(TopicDetail.Class_Name) || className.equals(FriendsQuanDetailFragment.Class_Name) || className.equals(CityMeiDetailFragment.Class_Name)|| className.equals(CityHuiDetailFragment.Class_Name)|| className.equals(CityYuDetailFragment.Class_Name)||
			   className.equals(FriendsQuanFragment.Class_Name) || className.equals(CityMeiFragment.Class_Name)|| className.equals(CityHuiFragment3.Class_Name)|| className.equals(CityYuFragment.Class_Name)){
				//标记deleteTopicID，关闭当前Activity（如果是在detail），就从缓存中移除帖子
				if(className.equals(TopicDetail.Class_Name)){
					// The TopicDetail page records the ID in both message fragments' fields. The
					// other families each record it in their own list page's field, shared by that
					// family's detail and list page.
					NewZanFragment.strDeleteTopicID = topic.ysTopicID;
					NewPingLunFragment.strDeleteTopicID = topic.ysTopicID;
				}
				if(className.equals(FriendsQuanDetailFragment.Class_Name) || className.equals(FriendsQuanFragment.Class_Name)){
					FriendsQuanFragment.strDeleteTopicID = topic.ysTopicID;
				}
				if(className.equals(CityMeiFragment.Class_Name) || className.equals(CityMeiDetailFragment.Class_Name)){
					CityMeiFragment.strDeleteTopicID = topic.ysTopicID;
				}
				if(className.equals(CityHuiFragment3.Class_Name) || className.equals(CityHuiDetailFragment.Class_Name)){
					// A chained assignment gives both City Hui list classes the same ID.
					CityHuiFragment.strDeleteTopicID = CityHuiFragment3.strDeleteTopicID = topic.ysTopicID;
				}
				if(className.equals(CityYuFragment.Class_Name) || className.equals(CityYuDetailFragment.Class_Name)){
					CityYuFragment.strDeleteTopicID = topic.ysTopicID;
				}
				if(className.equals(MyPageFragment.Class_Name) || className.equals(MyPageFragment.Class_Name_Detail)){
					MyPageFragment.strDeleteTopicID = topic.ysTopicID;
				}
				
				// This same text is shown whether the request was a report or a favorite.
				YSFunctions.popWarnView(activity, "收藏失败，该帖子不存在");
				
				if(className.equals(FriendsQuanFragment.Class_Name)){
				}
				if(className.equals(CityMeiFragment.Class_Name)){
				}
				// The topic is removed from the open lists right away only when the caller is the
				// CityHuiFragment3 list.
				if(className.equals(CityHuiFragment3.Class_Name)){
					removeCityHuiTopic(topic);
				}
				if(className.equals(CityYuFragment.Class_Name)){
				}
			
				// Detail pages close with a slide-right animation and list pages stay open.
				// overridePendingTransition has to follow finish to animate that exit.
				if(className.equals(TopicDetail.Class_Name) || className.equals(FriendsQuanDetailFragment.Class_Name) || className.equals(CityMeiDetailFragment.Class_Name)|| className.equals(CityHuiDetailFragment.Class_Name)|| className.equals(CityYuDetailFragment.Class_Name)||
				   className.equals(MyPageFragment.Class_Name_Detail)){
					activity.finish();
					activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				}
			}
		}
		
		/*
		 * 删除帖子
		 * 2001：已经不存在这条贴了；其他：删除贴成功
		 */
		public String doDelete(OneTopicInfo topic, Object fatherActivity, Activity childActivity){
			// Same client and timeouts as the other requests. Unlike report and favorite, no
			// topicUserID field is sent.
			HttpClient httpClient = new DefaultHttpClient(); 
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 3000); 
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000); 
			ConnManagerParams.setTimeout(httpClient.getParams(), 3000); 
			
			HttpPost httpPost = new HttpPost("http://www.app-server.example:9999/TopicDelete.ashx");
			List<NameValuePair> myParams = new ArrayList<NameValuePair>();

			String strTopicID = topic.ysTopicID;
			String strUserID = YSFunctions.getSharedPreferences(childActivity, "ysUserID");
			String strTopicType = topic.ysTopicType;
			myParams.add(new BasicNameValuePair("topicID", strTopicID));
			myParams.add(new BasicNameValuePair("userId", strUserID));
			myParams.add(new BasicNameValuePair("topicType", strTopicType));
			myParams.add(new BasicNameValuePair("osType", "ysANDROID"));	//ANDROID

			try {
				HttpEntity entity = new UrlEncodedFormEntity(myParams, "UTF-8");
				httpPost.setEntity(entity);		//把封装好的myParams数组设为httppost的内容
				HttpResponse httpResponse = httpClient.execute(httpPost);		//执行
				if(httpResponse.getStatusLine().getStatusCode() == 200){
					String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
					return result;
				}
			}catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}catch (ClientProtocolException e) {
				e.printStackTrace();
			}catch (IOException e) {
				e.printStackTrace();
			}
			return "";
		}

		private void handlerDeleteReturn(String result){
			// "2001" means the topic no longer exists on the server. What happens next depends on
			// which page made the call.
			if(result.equals("2001")){	//已经不存在这条帖子了
				// On a detail page the ID is recorded for that page's family, a warning is shown
				// and the page closes.
				if(className.equals(TopicDetail.Class_Name) || className.equals(FriendsQuanDetailFragment.Class_Name) || className.equals(CityMeiDetailFragment.Class_Name)|| className.equals(CityHuiDetailFragment.Class_Name)|| className.equals(CityYuDetailFragment.Class_Name)||
				   className.equals(MyPageFragment.Class_Name_Detail)){		//在详情页，标记后关闭
					if(className.equals(TopicDetail.Class_Name)){
						NewZanFragment.strDeleteTopicID = topic.ysTopicID;
						NewPingLunFragment.strDeleteTopicID = topic.ysTopicID;
					}
					if(className.equals(FriendsQuanDetailFragment.Class_Name)){
						FriendsQuanFragment.strDeleteTopicID = topic.ysTopicID;
					}
					if(className.equals(CityMeiDetailFragment.Class_Name)){
						CityMeiFragment.strDeleteTopicID = topic.ysTopicID;
					}
					if(className.equals(CityHuiDetailFragment.Class_Name)){
						CityHuiFragment.strDeleteTopicID = CityHuiFragment3.strDeleteTopicID = topic.ysTopicID;
					}
					if(className.equals(CityYuDetailFragment.Class_Name)){
						CityYuFragment.strDeleteTopicID = topic.ysTopicID;
					}
					if(className.equals(MyPageFragment.Class_Name_Detail)){
						MyPageFragment.strDeleteTopicID = topic.ysTopicID;
					}
					
					YSFunctions.popWarnView(activity, "该帖子已经不存在");
					activity.finish();
					activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				}else if(className.equals(TopicDetail.Class_Name) || className.equals(FriendsQuanFragment.Class_Name) || className.equals(CityMeiFragment.Class_Name)|| className.equals(CityHuiFragment3.Class_Name)|| className.equals(CityYuFragment.Class_Name)||
			    		 className.equals(MyPageFragment.Class_Name)){		//当前页面还在主页
					YSFunctions.popWarnView(activity, "该帖子已经不存在");
				}else{
					YSFunctions.popWarnView(activity, "删除帖子失败");
				}
			}else if(result.equals("")){	//请求未成功
				YSFunctions.popWarnView(activity, "删除帖子失败");
			}else{
				updateTopicList();
				YSFunctions.popView(activity, "删除帖子成功");
			}
		}
		
		/*
		 * 帖子数量减一变化
		 * topicType：当前删除帖子的类型
		 * */
		private void reduceTopicCount(String topicType){
			// Maps topic types "A" to "D" onto the keys ysTopicCount1 to ysTopicCount4 and writes
			// back the stored count minus one. For example, type "C" with a stored 5 writes 4
			// under ysTopicCount3. There is no lower bound, so a stored 0 becomes -1.
			String strTemp = "";
			int count = 0;
			
			if(topicType.equals("A")){
				count = YSFunctions.getSharedPreferencesInt(activity, "ysTopicCount1");
				strTemp = "ysTopicCount1";
			}else if(topicType.equals("B")){
				count = YSFunctions.getSharedPreferencesInt(activity, "ysTopicCount2");
				strTemp = "ysTopicCount2";
			}else if(topicType.equals("C")){
				count = YSFunctions.getSharedPreferencesInt(activity, "ysTopicCount3");
				strTemp = "ysTopicCount3";
			}else if(topicType.equals("D")){
				count = YSFunctions.getSharedPreferencesInt(activity, "ysTopicCount4");
				strTemp = "ysTopicCount4";
			}
			count --;
			YSFunctions.setSharedPreferences(activity, strTemp, count);
		}
		
		/*
		 * 同城之惠的两个列表（发现页的 CityHuiFragment、菜单进入的 CityHuiFragment3）同名，帖子从已打开的列表中移除
		 * */
		private void removeCityHuiTopic(OneTopicInfo topic){
			// Either list is changed only if its getInstance returns non-null, so a list that is
			// not open is skipped.
			if(CityHuiFragment.getInstance() != null){
				CityHuiFragment.getInstance().removeTopic(topic);
			}
			if(CityHuiFragment3.getInstance() != null){
				CityHuiFragment3.getInstance().removeTopic(topic);
			}
		}

		/*
		 * 更新帖子列表
		 * 从列表中移除帖子，在详情页时关闭当前页面
		 * */
		private void updateTopicList(){
			// Only the four detail families are handled. The topic is removed from the matching
			// list, then the detail page closes. Other callers, TopicDetail included, change
			// nothing here.
			if(className != null){
				if(className.equals(FriendsQuanDetailFragment.Class_Name)){
					FriendsQuanFragment.getInstance(activity).removeTopic(topic);
				} else if(className.equals(CityMeiDetailFragment.Class_Name)){
					CityMeiFragment.getInstance(activity).removeTopic(topic);
				} else if(className.equals(CityHuiDetailFragment.Class_Name)){
					removeCityHuiTopic(topic);
				} else if(className.equals(CityYuDetailFragment.Class_Name)){
					CityYuFragment.getInstance(activity).removeTopic(topic);
				}
				if(className.equals(FriendsQuanDetailFragment.Class_Name) || className.equals(CityMeiDetailFragment.Class_Name)|| className.equals(CityHuiDetailFragment.Class_Name)|| className.equals(CityYuDetailFragment.Class_Name)){
					activity.finish();
					activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				}
			}
		}
	}
	
}
