/*
 * Shows one topic as the header of a pull-to-refresh list, with that topic's comments
 * (PingLunBlock rows) below it and an input box for posting a new comment or a reply. The topic
 * comes from the fragment arguments. Every server call runs through MyAsyncTask, whose first
 * parameter picks the job: 0 loads a page of comments, 1 sends the topic's zan state, 2 posts the
 * typed comment. The result is applied on the UI thread. listPing is the single backing list
 * shared by the task and PingListAdapter. strTimeBegin is the paging cursor, the static bReload
 * marks a pull-down refresh, and strAtUserID holds the reply target. onCreateView has to wire
 * views in its fixed order, because later steps read fields that earlier steps set.
 */
package com.fenvoza.campus_ads.find;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.fenvoza.campus_ads.AnimCommon;
import com.fenvoza.campus_ads.FriendQuanActivity3;
import com.fenvoza.campus_ads.MainActivity;
import com.fenvoza.campus_ads.MapGDActivity;
import com.fenvoza.campus_ads.MyPageActivity;
import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.TopicBigImageActivity;
import com.fenvoza.campus_ads.YSImageHandler;
import com.fenvoza.campus_ads.ysclasses.YSDeviceInfo;
import com.fenvoza.campus_ads.ysclasses.YSFunctions;
import com.fenvoza.campus_ads.ysclasses.YSGlobal;
import com.fenvoza.campus_ads.ysclasses.YSHandlerTopic;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityYuDetailFragment extends Fragment{
	/**
	 * Argument key under which the caller must store the OneTopicInfo; onCreateView casts the
	 * value without a null check.
	 */
	public static String TAG_TOPIC = "tag_topic";
	/**
	 * Passed as the caller name to the YSHandlerTopic delete, report and favorite calls.
	 */
	public static String Class_Name = "CityYuDetailFragment";

	/**
	 * Static, so it is shared by every instance. Pull-down sets it, and loadPingResult clears
	 * listPing and resets it once a non-empty response arrives.
	 */
	static boolean bReload = false;
	
	private Activity sActivity;
	private PingListAdapter adapter = null;
	private PullToRefreshListView listView = null;
	private List<PingLunBlock> listPing = new ArrayList<PingLunBlock>();
	/**
	 * Sent as beginTime with each load. It starts at the current time and moves to the discussion
	 * time of each comment parsed, so a pull-up asks for the page after the last received comment.
	 * Refresh and a successful post reset it to the current time.
	 */
	String strTimeBegin = YSFunctions.getCurrentTime();
	
	String strTopicType = "D";
	String strUrl = "http://www.server.example:9999/PingLunList.ashx";
	
	OneTopicInfo topic = null;
	ProgressBar progressBar = null;
	private FragmentManager fragmentManager;
	
	
	/**
	 * Android recreates fragments through the no-argument constructor, so onAttach also sets
	 * sActivity and fragmentManager; the code reads both, so they must be set before onCreateView.
	 */
	public CityYuDetailFragment(Activity activity){
		sActivity = activity;
		fragmentManager = sActivity.getFragmentManager();			
	}
	
	public CityYuDetailFragment(){
	}
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		sActivity = activity;
		fragmentManager = sActivity.getFragmentManager();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_city_yu_detail, container, false);        
        // The topic header is inflated with no parent; it gets its layout params when it is added
        // as a ListView header in initViewHolder.
        upView = (View)LayoutInflater.from(sActivity).inflate(R.layout.list_item_city_yu_detail, null);
        // Must be found before initListView, which changes its visibility and may start a load at
        // once.
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        
        // getArguments must be non-null here; a fragment created without arguments fails on the
        // next line.
        Bundle bd = getArguments();
        topic = (OneTopicInfo) bd.get(TAG_TOPIC);        
        // The header-permission flag is read with the key defined by CityHuiDetailFragment, so
        // both fragments share one argument contract.
        bCanIn = bd.getBoolean(CityHuiDetailFragment.TAG_HEAD_CAN);        
        
        initListView(view);
        handlerBack(view);
        handlerMore(view);
        
		// Runs after initListView because it adds the header to listView, and before
		// handlerPinglunInput, so txtPinglun is still null while the header is built.
		initViewHolder(view);
		handlerPinglunInput(view);
		handlerSend(view);		
		
        // The adapter is attached only after the header view was added, which older ListView
        // versions require for headers to appear.
        listView.setAdapter(adapter);
        return view;
    }
	
	private void initListView(View v) {
		adapter = new PingListAdapter(sActivity, 0, listPing);
		
		listView = (PullToRefreshListView) v.findViewById(R.id.city_yu_detail_listview);
		// An empty list means a first load: the spinner is shown and page 0 is requested. A view
		// recreated with comments already in listPing reuses them without a network call.
		if(listPing.size() == 0){ 
			progressBar.setVisibility(View.VISIBLE);
			listPing.clear();			
			adapter.loadData();
		}else
			progressBar.setVisibility(View.INVISIBLE);
		
		handlerListViewScroll();
		
		// 设置一个监听器，用于获取项目点击 
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 前两项是刷新头和帖子头
				if(position - 2 < 0 || position - 2 >= listPing.size())
					return;
				PingLunBlock block = listPing.get(position-2);
				String strUserID = YSFunctions.getSharedPreferences(sActivity, "ysUserID");
				// Tapping someone else's comment makes that user the reply target and puts their
				// nickname in the hint; tapping your own comment clears the target back to "0".
				if(!block.ysPingUserID.equals(strUserID)){
					strAtUserID = block.ysPingUserID;			
					txtPinglun.setHint("回复" + block.ysPingUserNickname);
				}else{
					strAtUserID = "0";
					txtPinglun.setHint("请输入评论内容");
				}				
			}
		});
		
		// Both directions are enabled: pull-down reloads from the current time, pull-up asks for
		// the next page from strTimeBegin.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		initIndicator();
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				Log.d("TAG", "onPullDownToRefresh");
				// The flag has to be set before reloadData, which acts only while it is true, and
				// loadPingResult uses it to drop the old rows.
				bReload = true;
				reloadData();				
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				Log.d("TAG", "onPullUpToRefresh");
				adapter.loadData();
			}
		});
	}
	
	private void handlerListViewScroll() {
		// Any change in scroll state closes the soft keyboard on the comment box.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 获取ListView滑动
				//关闭键盘 
				YSFunctions.hideKeyboard(sActivity,txtPinglun);
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}
	
	private void initIndicator() {
		// (true, false) selects the labels of the top, pull-down indicator; the second proxy below
		// selects the bottom, pull-up one.
		ILoadingLayout startLabels = listView.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("继续下拉...");// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel("正在刷新...");// 刷新时
		startLabels.setReleaseLabel("松开刷新...");// 下拉达到一定距离时，显示的提示
 
		ILoadingLayout endLabels = listView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("继续上拉...");// 刚上拉时，显示的提示
		endLabels.setRefreshingLabel("正在刷新...");// 刷新时
		endLabels.setReleaseLabel("松开刷新...");// 上拉达到一定距离时，显示的提示
	}

	/**
	 * Does nothing unless bReload is set. When it is, it moves the cursor back to the current time
	 * so the server returns the newest page, which loadPingResult then puts in place of the old
	 * rows.
	 */
	private void reloadData() {		
		if(bReload){
			bReload = true;
			strTimeBegin = YSFunctions.getCurrentTime();
			adapter.loadData();
		}
	}
	
	private void reloadData(int type) {		
	}
	

	private void handlerBack(View v) {
		ImageView back = (ImageView) v.findViewById(R.id.city_yu_detail_back);
		back.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Closes the whole host activity, not only this fragment, with a slide-right
				// transition.
				sActivity.finish();
				sActivity.overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);	
			}
		});
	}
	
	/**
	 * Read from the arguments in onCreateView.
	 */
	boolean bCanIn = false;
	ImageView imgMore = null;
	/**
	 * Set by loadPingResult when a page brings nothing new; onPostExecute shows a one-time notice
	 * and clears it.
	 */
	boolean bHaveLoadAll = false;
	/**
	 * One task per request. params[0] picks the job (0 load comments, 1 send zan, 2 post comment)
	 * and params[1] is the topic. That topic goes into the task's own field, which shadows the
	 * fragment's, and the network methods read from it. Every call in this class passes both
	 * parameters.
	 */
	public class MyAsyncTask extends AsyncTask<Object, Integer, String> {
		int nIndex = -1;
		OneTopicInfo topic = null;
		
		@Override
		protected String doInBackground(Object... params) {
			nIndex = (Integer) params[0];
			if(params.length > 1)
				topic = (OneTopicInfo) params[1];
			
			String result = "";
			// Any other index leaves the result empty, and onPostExecute then only hides the
			// progress bar.
			if(nIndex == 0)
				result = loadPing();
			else if(nIndex == 1)
				result = updateZanToServer();
			else if(nIndex == 2)
				result = sendNewPinglun();
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if(nIndex == 0){
				loadPingResult(result);				
				// Ends the pull animation whether or not the load succeeded.
				listView.onRefreshComplete();
				if(bHaveLoadAll){
					bHaveLoadAll = false;
					YSFunctions.popView(sActivity, "已加载全部评论");
				}
			}else if(nIndex == 1)
				updateZanToServerResult(result);
			else if(nIndex == 2)
				sendNewPinglunResult(result);
			
			// The spinner is hidden after every job, including zan and post requests.
			progressBar.setVisibility(View.INVISIBLE);
			super.onPostExecute(result);
		}
		
		
		
		/**
		 * Posts the topic type, owner, ID and cursor as a UTF-8 form. Connection, socket and pool
		 * timeouts are each 3000 ms. Returns the body on HTTP 200. Any other status or any I/O
		 * failure returns "", which loadPingResult treats as nothing to add.
		 */
		private String loadPing() {
			HttpClient httpClient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),3000);
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000);
			ConnManagerParams.setTimeout(httpClient.getParams(), 3000);
			HttpPost httpPost = new HttpPost(strUrl);

			List<NameValuePair> myParams = new ArrayList<NameValuePair>();
			String strTopicID = topic.ysTopicID;
			String strTopicUserID = topic.ysUserID;
			String strTopicType = topic.ysTopicType;
			
			myParams.add(new BasicNameValuePair("topicType",strTopicType));
			myParams.add(new BasicNameValuePair("topicUserID",strTopicUserID));
			myParams.add(new BasicNameValuePair("topicID", strTopicID));
			myParams.add(new BasicNameValuePair("beginTime", strTimeBegin));	
			myParams.add(new BasicNameValuePair("osType", "ysANDROID"));
			try {
				HttpEntity entity = new UrlEncodedFormEntity(myParams,"UTF-8");
				httpPost.setEntity(entity);
				HttpResponse httpResponse = httpClient.execute(httpPost);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					return EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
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
		/**
		 * Expects a JSON array of comment objects. A single row with a null or empty user ID is
		 * the empty-state placeholder that PingListAdapter draws with the empty layout; it is
		 * removed before real rows go in. A JSONException partway through keeps the rows added so
		 * far, and the cursor stays at the last parsed time.
		 */
		private void loadPingResult(String result) {
			try {
				if (!result.isEmpty()) {
					boolean bEmpty = false;
					if(listPing.size() == 1 && (listPing.get(0).ysPingUserID == null || listPing.get(0).ysPingUserID.isEmpty())){
						bEmpty = true;
						listPing.remove(0);
					}
					
					// Refresh replaces the list only after a non-empty response, so a failed
					// refresh keeps the old comments on screen.
					if(bReload){//刷新
						listPing.clear();
						bReload = false;
					}
					
					JSONArray arrBlock = new JSONArray(result);
					for (int i = 0; i < arrBlock.length(); i++) {
						JSONObject topicDir = arrBlock.getJSONObject(i);

						PingLunBlock pingLun = new PingLunBlock();
						// JSONObject.getString throws on a missing key, so every parsed row has a
						// user ID and time for isExistID to compare.
						pingLun.ysPingUserID = topicDir.getString("ysPingUserID");
						pingLun.ysPingUserNickname = topicDir.getString("ysPingUserNickname");
						pingLun.ysDiscussTime = topicDir.getString("ysDiscussTime");
						strTimeBegin = pingLun.ysDiscussTime;
						
						pingLun.ysDiscussContent = topicDir.getString("ysDiscussContent");
						pingLun.ysIsHide = topicDir.getBoolean("ysIsHide");
						
						pingLun.ysAtUserID = topicDir.getString("ysAtUserID");
						pingLun.ysAtUserNickname = topicDir.getString("ysAtUserNickname");
						
						// The photo address is a fixed server prefix plus the ysPingUserPhoto
						// field. The local cache path keeps only the last path segment, so a value
						// of "a/b/c.jpg" is cached as "c.jpg" in the temp folder.
						String strUserPhotoURL = String.format("%s%s", "http://www.server.example:9999/",topicDir.get("ysPingUserPhoto"));
						String[] arrTemp = strUserPhotoURL.split("/");
						String strUserPhoto = String.format("%s%s", "/data/data/com.fenvoza.campus_ads/files/temp/",arrTemp[arrTemp.length-1]);
						pingLun.ysPingUserPhoto = strUserPhoto;
						pingLun.ysPingUserPhotoURL = strUserPhotoURL;
						
						// A one-element page whose comment is already listed is taken as the end
						// of the data: the notice flag is set and nothing is added.
						if(arrBlock.length() == 1 && isExistID(pingLun)){
							bHaveLoadAll = true;							
							break;
						}
						
						// Rows already present, matched by user ID and time, are skipped, so
						// overlapping pages add no duplicates.
						if(listPing != null && !isExistID(pingLun)){
							listPing.add(pingLun);
						}
						
						// When the placeholder was removed, the adapter is rebuilt and reattached
						// over the same listPing.
						if(bEmpty){
							adapter = new PingListAdapter(sActivity, 0, listPing);
							listView.setAdapter(adapter);
						}
					}
				}
				// Runs even for an empty response, so the list redraws after every load.
				if(adapter != null)
					adapter.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Linear scan over listPing. Two comments count as the same only when both the user ID and
		 * the discussion time string match.
		 */
		private Boolean isExistID(PingLunBlock pinglunT){
			Boolean b = false;
			for(int i=0; i<listPing.size(); i++){
				PingLunBlock pinglun = listPing.get(i);
				if(pinglunT.ysPingUserID.equals(pinglun.ysPingUserID) &&
						pinglunT.ysDiscussTime.equals(pinglun.ysDiscussTime)){
					b = true;
					break;
				}
			}
			return b;
		}
		
		
		/**
		 * The click handler has already flipped topic.bZan, so true means the user has just liked
		 * it: zanType "1" and the count goes up by one; false sends "0" and lowers it. For
		 * example, 5 likes and not liked becomes bZan true, "1" is sent, and the count becomes 6.
		 * The count changes on the background thread before the request is sent.
		 */
		private String updateZanToServer() {
			HttpClient httpClient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),3000);
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000);
			ConnManagerParams.setTimeout(httpClient.getParams(), 3000);
			HttpPost httpPost = new HttpPost("http://www.server.example:9999/NewZan.ashx");

			List<NameValuePair> myParams = new ArrayList<NameValuePair>();
			String strTopicID = topic.ysTopicID;
			String strTopicUserID = topic.ysUserID;
			String strUserID = YSFunctions.getSharedPreferences(sActivity, "ysUserID");
			
			String strZanType = "0";
			if(topic.bZan){
				strZanType = "1";
				topic.ysZanCount ++;
			}else
				topic.ysZanCount --;
			
			myParams.add(new BasicNameValuePair("topicType",topic.ysTopicType));
			myParams.add(new BasicNameValuePair("topicID",strTopicID));
			myParams.add(new BasicNameValuePair("topicUserID",strTopicUserID));
			myParams.add(new BasicNameValuePair("userId",strUserID));
			myParams.add(new BasicNameValuePair("zanType",strZanType));
			myParams.add(new BasicNameValuePair("osType", "ysANDROID"));			
			try {
				HttpEntity entity = new UrlEncodedFormEntity(myParams,"UTF-8");
				httpPost.setEntity(entity);
				HttpResponse httpResponse = httpClient.execute(httpPost);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					return EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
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
		
		/**
		 * Only 5003 (topic no longer exists) is acted on. The user is warned, the deleted ID is
		 * stored in CityYuFragment.strDeleteTopicID, and the activity closes. 2001, 2101, an empty
		 * body and any other code change nothing.
		 */
		private void updateZanToServerResult(String result) {

			if (result.equals("2001")) {
			}else if (result.equals("2101")) {
				
			}else if (result.equals("5003")) {
				//帖子不存在了 
				YSFunctions.popWarnView(sActivity, "操作失败,因为帖子已经不存在!");
				CityYuFragment.strDeleteTopicID = topic.ysTopicID;
				sActivity.finish();
				sActivity.overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
			}
		}
		

		

		/**
		 * Reads the comment text from txtPinglun on the background thread. topicUserIDAt carries
		 * the reply target, where "0" means a plain comment.
		 */
		private String sendNewPinglun() {
			HttpClient httpClient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),3000);
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000);
			ConnManagerParams.setTimeout(httpClient.getParams(), 3000);
			HttpPost httpPost = new HttpPost("http://www.server.example:9999/NewPingLun.ashx");
			
			List<NameValuePair> myParams = new ArrayList<NameValuePair>();
			String strTopicID = topic.ysTopicID;;
			String strTopicUserID = topic.ysUserID;
			String strTopicType = topic.ysTopicType;
			String strUserID = YSFunctions.getSharedPreferences(sActivity, "ysUserID");
			myParams.add(new BasicNameValuePair("topicType",strTopicType));
			
			myParams.add(new BasicNameValuePair("topicID",strTopicID));
			myParams.add(new BasicNameValuePair("topicUserID",strTopicUserID));
			myParams.add(new BasicNameValuePair("userId",strUserID));
			myParams.add(new BasicNameValuePair("topicUserIDAt",strAtUserID));
			myParams.add(new BasicNameValuePair("pingText",txtPinglun.getText().toString()));
			myParams.add(new BasicNameValuePair("osType", "ysANDROID"));			
			try {
				HttpEntity entity = new UrlEncodedFormEntity(myParams,"UTF-8");
				httpPost.setEntity(entity);
				HttpResponse httpResponse = httpClient.execute(httpPost);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					String s = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
					Log.d("Result", s);
					return s;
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
		
		/**
		 * 2001 means failure and 5001 means the user is banned from posting. 2101 means success:
		 * the new comment is built on the device and placed at the top instead of being reloaded.
		 * An empty result from a failed request matches no branch and shows nothing.
		 */
		private void sendNewPinglunResult(String result) {
			adapter.notifyDataSetChanged();
			
			if (result.equals("2001")) //失败
				YSFunctions.popWarnView(sActivity, "评论失败!");
			else if(result.equals("2101"))
			{
				String strUserID = YSFunctions.getSharedPreferences(sActivity, "ysUserID");
				PingLunBlock block = new PingLunBlock();
				// A local comment uses the user's own cached head photo file and an empty URL, so
				// the adapter never downloads it.
				block.ysPingUserPhoto= "/data/data/com.fenvoza.campus_ads/files/userHeadPhoto.jpg";
				block.ysPingUserPhotoURL = "";
				block.ysPingUserID = strUserID;
				block.ysPingUserNickname = YSFunctions.getSharedPreferences(sActivity, "ysUserNickname");
				block.ysDiscussTime = YSFunctions.getCurrentTime();
				block.ysDiscussContent = txtPinglun.getText().toString();
				block.ysIsHide = false;
				
				block.ysAtUserID = strAtUserID;
				if(strAtUserID.equals("0")){
					block.ysAtUserNickname = "";	
				}else{
					// The reply nickname is found by scanning the loaded comments. The last
					// matching row wins, and with no match the field keeps its PingLunBlock
					// default.
					for(int i=0; i<listPing.size(); i++){
						PingLunBlock temp = listPing.get(i);
						if(temp.ysPingUserID.equals(strAtUserID))
							block.ysAtUserNickname = temp.ysPingUserNickname;
					}
				}				
				
				// The empty-state row is removed before the insert so it does not stay under the
				// first real comment.
				if(listPing.size()==1 &&  listPing.get(0).ysPingUserID == null)
					listPing.remove(0);
					
				listPing.add(0, block); 
				adapter.notifyDataSetChanged();
				
				// When the new comment is the only row, the adapter is rebuilt and reattached, as
				// loadPingResult does after removing the placeholder.
				if(listPing.size()==1 &&  listPing.get(0).ysPingUserID != null){
					adapter = new PingListAdapter(sActivity, 0, listPing);
					listView.setAdapter(adapter);
				}

				
				// Clears the reply target, moves the cursor to the current time, empties the box
				// and restores the single-line height saved in inputHeight.
				strAtUserID = "0";
				strTimeBegin = YSFunctions.getCurrentTime();
				txtPinglun.setText("");
				txtPinglun.setHint("请输入评论内容");
				ViewGroup.LayoutParams layoutParams = txtPinglun.getLayoutParams();
				layoutParams.height = inputHeight;
				txtPinglun.setLayoutParams(layoutParams);
				
				YSFunctions.popView(sActivity, "评论成功!");
				
				// The header count is raised locally; it is not reloaded from the server.
				topic.ysPingCount ++;
				viewHolder.labPingCount.setText(String.valueOf(topic.ysPingCount));
			}else if (result.equals("5001")) {//被管理员禁发
				YSFunctions.popWarnView(sActivity, "您已经被管理员禁止发帖，请联系客服!");
			}else if (result.equals("5003")) {
				//帖子不存在了 
				YSFunctions.popWarnView(sActivity, "操作失败,因为帖子已经不存在!");
				CityYuFragment.strDeleteTopicID = topic.ysTopicID;
				sActivity.finish();
				sActivity.overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
			}
		}
		
		Boolean isExistID(OneTopicInfo topicT){			
			return false;
		}
	}
	
	/**
	 * The topic owner gets a delete confirmation. Everyone else gets a favorite / report / cancel
	 * list.
	 */
	private void handlerMore(View v) {
		imgMore = (ImageView) v.findViewById(R.id.city_yu_detail_more);		
		imgMore.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				String strUserID = YSFunctions.getSharedPreferences(sActivity, "ysUserID");
				if(strUserID.equals(topic.ysUserID)){
					AlertDialog dialog = new AlertDialog.Builder(sActivity).create();
		            dialog.setTitle("提醒");
		            dialog.setMessage("确定要删除该条帖子？");
		            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int which) {
		                    dialog.dismiss();
		                }
		            });
		            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定",new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int which) {
		                	// Login is checked only when the user confirms; without a login the
		                	// dialog stays open and the login flow starts.
		                	if (!YSGlobal.bLogin){
		                		YSFunctions.login(sActivity);
		                		return;
		                	}
		                	YSHandlerTopic.getInstance().doDelete(topic, Class_Name, sActivity);
		                	dialog.dismiss();
							// The stored topic count is lowered by one but never goes below zero:
							// a stored 0 is first raised to 1 and then saved as 0.
							Integer count = YSFunctions.getSharedPreferencesInt(sActivity, "ysTopicCount4");
							if(count<1) count = 1;
							YSFunctions.setSharedPreferences(sActivity, "ysTopicCount4", count-1);
							fragmentManager.popBackStack();
		                }
		            });
		            dialog.show();
				}else{
					// Order matters: positions 0 and 1 map to favorite and report in the switch
					// below, and the last item is drawn as a cancel button by MyArrayAdapter.
					String[] items = { "收藏","举报", "取消" };
					final AlertDialog dialog = new AlertDialog.Builder(sActivity).create();			
					
					LinearLayout view = (LinearLayout) LayoutInflater.from(sActivity).inflate(R.layout.listview_favorite_report, null);
					ListView listview = (ListView) view.findViewById(R.id.listview_favorite_report_listview);
					MyArrayAdapter adapterSex = new MyArrayAdapter(sActivity, 0 ,items);
					listview.setAdapter(adapterSex);
					listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
							if (!YSGlobal.bLogin){
								// Favorite and report need a login. Cancel at position 2 works
								// without one and only closes the dialog.
								if (position == 0 || position == 1) {//收藏或者举报
									YSFunctions.login(sActivity);
									dialog.cancel();
									return;
								}
							}
							switch (position) {
							case 0:
								handlerFavorite(position);
								break;
							case 1:
								handlerReport(position);
								break;
							}
							dialog.cancel();
						}
					});
					dialog.setView(view);	
					dialog.show();
				}
			}
		});
	}
	
	/**
	 * Inflates a fresh row on every call and picks the layout by position: the last item uses the
	 * cancel layout, all others the middle layout.
	 */
	private class MyArrayAdapter extends ArrayAdapter<String> {
		private int index = -1;

		public MyArrayAdapter(Context context, int resource, String[] items) {
			super(context, resource, items);
			index = resource;
		}
		
		@Override 
		public boolean isEnabled(int position) { 
			return super.isEnabled(position);
		} 
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(position != this.getCount()-1 ){
				convertView = LayoutInflater.from(sActivity).inflate(R.layout.list_item_middle, null);
				TextView textView = (TextView) convertView.findViewById(R.id.list_item_middle_text);
				textView.setText(this.getItem(position));
			}else{
				//最后一行为取消按钮
				convertView = LayoutInflater.from(sActivity).inflate(R.layout.list_item_cancel, null);
				TextView textView = (TextView) convertView.findViewById(R.id.list_item_cancel_text);
				textView.setText(this.getItem(position));
			}			
			return convertView;
		}
	}
	
	/**
	 * Opens the topic author's page unless the author is the current user.
	 */
	private void handlerHead(ImageView imageView) {
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(YSFunctions.isMySelf(sActivity,topic.ysUserID))
					return;
				Intent intent = new Intent(sActivity,MyPageActivity.class);
				intent.putExtra("tag_topic", topic);
				startActivity(intent);
				AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out); 
			}
		});
	}
	
	/**
	 * Views of the topic header in upView. The nine pager image views are created in code rather
	 * than found in the layout.
	 */
	private class ViewHolder
	{
	    public TextView labLocation;
	    public TextView labTime;
	    public TextView nickname;
		public TextView labDistance;
	    public TextView topicContent;

		public TextView  labPageNum;
		public ImageView[] imgView = new ImageView[9];
		public ViewPager mViewPager;
		
	    public ImageView imgHead;
	    public ImageView imgLocation;
		
	    public ImageView imgZan;
	    public ImageView imgPing;
	    public TextView  labZanCount;
	    public TextView  labPingCount;
	    public LinearLayout linearZan;
	    public LinearLayout linearPing;
	}
	ViewHolder viewHolder = null;
	View upView = null;
	
	/**
	 * Needs listView and topic to be set already. Builds the holder from upView, makes the pager
	 * and its image views square at screen width, adds the header and then fills it and wires its
	 * clicks.
	 */
	private void initViewHolder(View v){
		Log.d("message", "convertView == null,Then inflate and findViewById");
		
		int screenWidth = YSDeviceInfo.getScreenWidth(sActivity);
		
		viewHolder = new ViewHolder();
		viewHolder.imgHead = (ImageView) upView.findViewById(R.id.list_item_yu_head);
		viewHolder.nickname= (TextView) upView.findViewById(R.id.list_item_yu_nickname);
	    viewHolder.labTime = (TextView) upView.findViewById(R.id.list_item_yu_time);
	    viewHolder.labDistance = (TextView) upView.findViewById(R.id.list_item_yu_distance);
	    viewHolder.topicContent = (TextView) upView.findViewById(R.id.list_item_yu_content);
	    viewHolder.labPageNum = (TextView) upView.findViewById(R.id.list_item_yu_pageNum);
	    
		// At most nine images can be paged, so topic.ysImageCount must not exceed 9 or the pager
		// and the click loop index past this array.
		for(int i=0; i<9; i++){
			viewHolder.imgView[i] = new ImageView(sActivity);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth, screenWidth);
			viewHolder.imgView[i].setLayoutParams(params);
			viewHolder.imgView[i].setScaleType(ImageView.ScaleType.FIT_CENTER);
		}		
		viewHolder.mViewPager = (ViewPager) upView.findViewById(R.id.list_item_yu_viewpager);
	    ViewGroup.LayoutParams layoutParams = viewHolder.mViewPager.getLayoutParams();
	    layoutParams.height = screenWidth;
	    layoutParams.width = screenWidth;
	    viewHolder.mViewPager.setLayoutParams(layoutParams);

	    viewHolder.labLocation = (TextView) upView.findViewById(R.id.list_item_yu_location_text);
	    viewHolder.linearZan = (LinearLayout) upView.findViewById(R.id.list_item_city_yu_zan);
	    viewHolder.linearPing = (LinearLayout) upView.findViewById(R.id.list_item_city_yu_ping);
	    viewHolder.imgZan = (ImageView) upView.findViewById(R.id.list_item_city_yu_zan_icon);
	    viewHolder.imgPing = (ImageView) upView.findViewById(R.id.list_item_city_yu_ping_icon);
	    
	    viewHolder.labZanCount = (TextView) upView.findViewById(R.id.list_item_yu_zan_text);
	    viewHolder.labPingCount = (TextView) upView.findViewById(R.id.list_item_yu_ping_text);
	    
	    // Added to the inner ListView, which makes this header position 1 after the refresh
	    // header; the item-click offset of 2 depends on that.
	    listView.getRefreshableView().addHeaderView(upView);
	    updateViewHolder();
	    handlerHead(viewHolder.imgHead);
	    //set Onlisten
		handlerLocation(viewHolder.labLocation,0);
		handlerZan(viewHolder.linearZan,0);
		handlerPingLun(viewHolder.linearPing,0);
		
		updateViewPager();
	}
	
	/**
	 * Fills the header from topic. The author photo comes from its local file if one decodes,
	 * otherwise it is downloaded. Time is shown relative to now, and distance is measured from the
	 * coordinates in FriendQuanActivity3's static fields. A liked topic shows the filled icon and
	 * a red count.
	 */
	private void updateViewHolder(){
		Bitmap bmp = BitmapFactory.decodeFile(topic.ysUserPhoto);
		
		if(bmp!=null){
			bmp = YSImageHandler.toRoundCorner(bmp, 10);
			viewHolder.imgHead.setImageBitmap(bmp);
		}else
			new ImageDownloadTask().execute(viewHolder.imgHead, topic.ysUserPhoto, topic.ysUserPhotoURL);
		viewHolder.nickname.setText(topic.ysUserNickname);
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date dateBegin = null;
		try {
			// A parse failure leaves dateBegin null, and null is still passed to getTimeSpace.
			dateBegin = sdf.parse(topic.ysTopicTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		String timeSpace = YSFunctions.getTimeSpace(dateBegin, new Date());  
		viewHolder.labTime.setText(timeSpace);
		
		String strDistance = YSFunctions.getDistance(FriendQuanActivity3.latitude, FriendQuanActivity3.longitude, topic.ysTopicLatitude, topic.ysTopicLongitude);
		viewHolder.labDistance.setText(strDistance);
		
		viewHolder.topicContent.setText(topic.ysTopicContent);
		viewHolder.labLocation.setText(topic.ysTopicPlace);
		
		viewHolder.labZanCount.setText(String.format("%d", topic.ysZanCount));
		viewHolder.labPingCount.setText(String.format("%d", topic.ysPingCount));
		
		if(topic.bZan){
			viewHolder.imgZan.setImageResource(R.drawable.mei_zan_ok);
			viewHolder.labZanCount.setTextColor(Color.rgb(255, 0, 0));
		}else{
			viewHolder.imgZan.setImageResource(R.drawable.mei_zan_no);
			viewHolder.labZanCount.setTextColor(Color.rgb(0, 0, 0));
		}
	}
	
	/**
	 * Takes (target ImageView, local file path, download URL). An existing local file is decoded
	 * directly. Otherwise the image is downloaded and decoded, and saved to the path only when
	 * MainActivity.sNetOk is set and decoding succeeded. Any failure yields null and leaves the
	 * view's current image.
	 */
	private class ImageDownloadTask extends AsyncTask<Object, Object, Bitmap> {
		private String strImgName;
		private String strImgUrl;
		private ImageView imageView = null;
		
		@Override
		protected Bitmap doInBackground(Object... params) {
			Bitmap bmp = null;
			imageView = (ImageView)params[0];
			strImgName = (String)params[1];
			strImgUrl = (String)params[2];
			try {
				File file = new File(strImgName);
				if (!file.exists()){
					InputStream inputStream = new URL(strImgUrl).openStream();
					try {
						byte[] imgData = YSImageHandler.readInputStream(inputStream);
						bmp = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
						if(MainActivity.sNetOk && bmp!=null)
							YSFunctions.saveBitmap(bmp, strImgName);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else
					bmp = BitmapFactory.decodeFile(strImgName);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null){
				imageView.setImageBitmap(result);
			}
		}
	}
		
	private void handlerReport(int position){
		YSHandlerTopic.getInstance().doReport(topic, Class_Name, sActivity);
	}
	
	private void handlerFavorite(int position){
		YSHandlerTopic.getInstance().doFavorite(topic, Class_Name, sActivity);
	}
	
	/**
	 * Updates the header before the server answers: the label shows the stored count plus or minus
	 * one, the flag flips, and the task then applies the same change to topic.ysZanCount. With 5
	 * likes, a first tap shows 6 and sends "1".
	 */
	private void handlerZan(LinearLayout linearLayout,int position) {
		linearLayout.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (!YSGlobal.bLogin){
            		YSFunctions.login(sActivity);
            		return;
            	}
				if(!topic.bZan){
					viewHolder.imgZan.setImageResource(R.drawable.mei_zan_ok);
					viewHolder.labZanCount.setText(String.valueOf(topic.ysZanCount + 1 ));
					viewHolder.labZanCount.setTextColor(Color.rgb(255, 0, 0));
					
					final Animation anim_zoom_alpha = AnimationUtils.loadAnimation(sActivity, R.anim.zan_zoom_alpha);
					viewHolder.imgZan.startAnimation(anim_zoom_alpha);

				}else{
					viewHolder.imgZan.setImageResource(R.drawable.mei_zan_no);
					viewHolder.labZanCount.setText(String.valueOf(topic.ysZanCount - 1 ));
					viewHolder.labZanCount.setTextColor(Color.rgb(0, 0, 0));
				}
				// Must flip before the task starts, because updateZanToServer reads the new value
				// to choose zanType.
				topic.bZan = !topic.bZan;
				
				new MyAsyncTask().execute(1, topic);
			}
		});
	}
	
	private void handlerPingLun(LinearLayout linearLayout,int position) {
		linearLayout.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (!YSGlobal.bLogin){
            		YSFunctions.login(sActivity);
            		return;
            	}
				// Only focuses the comment box by showing the keyboard; the post itself goes
				// through the send button.
				YSFunctions.showKeyboard(sActivity,txtPinglun);
			}
		});
	}

	private void handlerLocation(TextView labLocation,int position) {
		labLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the map at the topic's coordinates, titled with the place name, using
				// display type 2.
				Intent intent = new Intent(sActivity,MapGDActivity.class);
				intent.putExtra(MapGDActivity.TAG_Latitude,topic.ysTopicLatitude);
				intent.putExtra(MapGDActivity.TAG_Longitude,topic.ysTopicLongitude);
				intent.putExtra(MapGDActivity.TAG_Title,topic.ysTopicPlace);
				intent.putExtra(MapGDActivity.TAG_Type,2);
				startActivity(intent);
				AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out); 
			}
		});
	}

	/**
	 * The pager shows topic.ysImageCount pages, each reusing the prepared image view of the same
	 * index. A page is taken from the main image file, then from the temp file, and otherwise the
	 * thumbnail is downloaded into the temp file; page 0 reads a path ending "0.jpg" and fetches a
	 * URL ending "tb0.jpg".
	 */
	private void updateViewPager() {
		viewHolder.mViewPager.setAdapter(new PagerAdapter() {
			@Override 
            public boolean isViewFromObject(View arg0, Object arg1) { 
                return arg0==arg1; 
            } 
                 
            @Override 
            public int getCount() { 
                return topic.ysImageCount; 
            } 
      
            @Override 
            public void destroyItem(View container, int position, Object object) { 
                ((ViewPager) container).removeView(viewHolder.imgView[position]); 
            } 
      
            @Override 
            public Object instantiateItem(View container, int position) {
            	Bitmap bmpTopic = BitmapFactory.decodeFile(topic.ysTopicImage + position + ".jpg");
            	if(bmpTopic == null)
            		bmpTopic = BitmapFactory.decodeFile(topic.ysTopicImageTemp + position + ".jpg");
            	
            	ImageView imageView = (ImageView)viewHolder.imgView[position];
            	if (bmpTopic != null){
            		imageView.setImageBitmap(bmpTopic);
            	}else{
            		new ImageDownloadTask().execute(imageView, 					
												topic.ysTopicImageTemp+ position + ".jpg",
												topic.topicImageURL + "tb" + position + ".jpg");
            	}
				
                ((ViewPager) container).addView(imageView); 
                return imageView; 
            } 
        }); 
		viewHolder.mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override 
			public void onPageScrollStateChanged(int arg0) { 
				// 滑动改变后
                Log.d("message", "--------changed:" + arg0); 
            } 
      
            @Override 
            public void onPageScrolled(int arg0, float arg1, int arg2) { 
                // 当前的页面被滑动
                Log.d("message", "-------scrolled arg0:" + arg0); 
                Log.d("message", "-------scrolled arg1:" + arg1); 
                Log.d("message", "-------scrolled arg2:" + arg2); 
                
            	// The page label follows the scrolled page; with three images, the first page
            	// reads "1/3".
            	viewHolder.labPageNum.setText(String.valueOf(arg0 + 1) + "/" + topic.ysImageCount);
            } 
      
            @Override 
            public void onPageSelected(int arg0) { 
                // 新的页面被选中
                Log.d("message", "------selected:" + arg0); 
            } 
      
        }); 
		// Each image opens the full-size viewer at its own index; position is copied into a final
		// local so every listener keeps its own value.
		for(int i=0; i<topic.ysImageCount; i++){
			final int position = i;
			viewHolder.imgView[i].setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(sActivity, TopicBigImageActivity.class);
					intent.putExtra(TopicBigImageActivity.TAG_IMAGE_INDEX, position);
					Bundle bundle = new Bundle();
					bundle.putSerializable(TopicBigImageActivity.TAG_TOPIC, topic);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
		}
	}
	
	EditText txtPinglun = null;
	Button btnSend = null;
	String strAtUserID = "0";
	/**
	 * Holds the box's initial layout height so a successful send can shrink it back.
	 */
	int inputHeight = 0;
	private void handlerPinglunInput(View v) {
		// edit pinglun input     
		txtPinglun = (EditText) v.findViewById(R.id.city_yu_detail_input);  
		inputHeight = txtPinglun.getLayoutParams().height;
		txtPinglun.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {  
            @Override  
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {  
                // Consumes only Enter key events, so pressing Enter does not add a new line; IME
                // actions with no key event are left to the default handling.
                return event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;  
            }  
        });  
		
		// view add listener 
		txtPinglun.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Shows the notice only when the text length is exactly 200.
				if(s.length() == 200)
					YSFunctions.showToast(sActivity, "已达到最大评论字数!");
				
				ViewGroup.LayoutParams layoutParams = txtPinglun.getLayoutParams();
				int lineNum = txtPinglun.getLineCount();
				// Grows the box for two to four lines as line count times line height plus 10; at
				// a line height of 40, three lines give 130. One line or five or more leave the
				// height unchanged until a send resets it.
				if(lineNum > 1 && lineNum <5 ){
					layoutParams.height = txtPinglun.getLineHeight() * lineNum + 10 ;
					txtPinglun.setLayoutParams(layoutParams);
				}
				
				Log.d("PingLun", "行数："+txtPinglun.getLineCount());
				Log.d("PingLun", "行高："+txtPinglun.getLineHeight());
			}  
			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {}
			@Override
			public void afterTextChanged(Editable arg0) {}
		});
	}
	
	/**
	 * Needs a login and non-empty text, then hides the keyboard and starts the post job; the text
	 * is read again by the task.
	 */
	private void handlerSend(View v) {
		btnSend = (Button) v.findViewById(R.id.city_yu_detail_send);  
		btnSend.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (!YSGlobal.bLogin){
            		YSFunctions.login(sActivity);
            		return;
            	}
				if(txtPinglun.getText().toString().isEmpty()){
					YSFunctions.popWarnView(sActivity, "评论内容不能为空！");
					return;
				}
				YSFunctions.hideKeyboard(sActivity,txtPinglun);
				new MyAsyncTask().execute(2,topic);
			}
		});
	}
	
	/**
	 * Finds the fragment now in the friend container. With none it adds the new fragment;
	 * otherwise it replaces it with slide animations and pushes the change on the back stack.
	 */
	private void createFragment(CityHuiFragment3.FregmentType index, int position) {
		Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container_friendquan);
		Fragment newFragment = null;
		if(index != CityHuiFragment3.FregmentType.Fragment_Head && index != CityHuiFragment3.FregmentType.Fragment_Location){
			CityHuiFragment3.FregmentType type = CityHuiFragment3.FregmentType.Fragment_Detail;
		}
		
		if(fragment == null){
    		fragmentManager.beginTransaction().add(R.id.fragment_container_friendquan, newFragment).commit();
    	}else{
    		FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.setCustomAnimations(R.animator.fragment_slide_left_enter,
										    R.animator.fragment_slide_left_exit,
										    R.animator.fragment_slide_right_enter,
										    R.animator.fragment_slide_right_exit);
			transaction.replace(R.id.fragment_container_friendquan, newFragment);
			transaction.addToBackStack(null);
			transaction.commit();
    	}
	}
	
	/**
	 * Wraps listPing itself (every construction here passes it), so changes to listPing show after
	 * notifyDataSetChanged. A row with a null or empty user ID is drawn with the empty layout,
	 * which carries no tag, so it is never reused as a comment row.
	 */
	public class PingListAdapter extends ArrayAdapter<PingLunBlock>{
		private List<PingLunBlock> mList;
		private LayoutInflater mInflater;
		public PingListAdapter(Context context, int resource, List<PingLunBlock> objects) {
			super(context, resource, objects);
			mList = objects;
			mInflater = LayoutInflater.from(context);
		}
	 
		public int getCount() {
			return mList == null ? 0 : mList.size();
		}
		
		public PingLunBlock getItem(int position) {
	     	return mList.get(position);
	    }
	    
	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {	    	
	    	Log.i("message", "This is position:" + position);
	    	PingLunBlock ping = getItem(position);
	    	if(ping.ysPingUserID == null || ping.ysPingUserID.isEmpty()){
	    		convertView = mInflater.inflate(R.layout.empty, null);
	    	}else{
		    	ViewHolder holder;
		    	// Only a recycled view that carries a holder tag is reused; untagged views, such
		    	// as the empty placeholder, are inflated again.
		    	if (convertView == null || convertView.getTag() == null) {
		    		Log.d("message", "convertView == null,Then inflate and findViewById");
		    		holder = new ViewHolder();
		    		
		    		convertView = mInflater.inflate(R.layout.list_item_ping, null);
		    		holder.imgHead= (ImageView) convertView.findViewById(R.id.list_item_ping_head);
		    		holder.labNickname = (TextView) convertView.findViewById(R.id.list_item_ping_nickname);
					holder.labTime = (TextView) convertView.findViewById(R.id.list_item_ping_time);
					holder.labContent = (TextView) convertView.findViewById(R.id.list_item_ping_content);   
					
					convertView.setTag(holder);
					Log.d("", "");
		    	} else {
		    		Log.d("message", "convertView != null,Then findViewById(get Holder)");
		    		holder = (ViewHolder) convertView.getTag();
		    	}		    	
		    	
		    	if(convertView != null){
		    		Log.d("message", "convertView != null,Then SetValue");
		    		Bitmap bmp = BitmapFactory.decodeFile(ping.ysPingUserPhoto);
		    		// The head view is tagged with its row position before the download starts,
		    		// and the position is also passed to the download task.
		    		holder.imgHead.setTag(position);
		    		if(bmp!=null){
						bmp = YSImageHandler.toRoundCorner(bmp, 10);
						holder.imgHead.setImageBitmap(bmp);
					}else{
						// Until the download finishes, the default head is shown with the same
						// rounding of 10.
						Bitmap bmp1 = YSImageHandler.toRoundCorner(BitmapFactory.decodeResource(sActivity.getResources(), R.drawable.default_head),10);
						holder.imgHead.setImageBitmap(bmp1);
						new com.fenvoza.campus_ads.ysclasses.ImageDownloadTask().execute(holder.imgHead, ping.ysPingUserPhoto, ping.ysPingUserPhotoURL,10,position);
					}
		    		
					holder.labNickname.setText(ping.ysPingUserNickname); 
		    		 
		    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date dateBegin = null;
					try {
						dateBegin = sdf.parse(ping.ysDiscussTime);
					} catch (ParseException e) {
						e.printStackTrace();
					}
		    		
					String timeSpace = YSFunctions.getTimeSpace(dateBegin, new Date());  
					holder.labTime.setText(timeSpace);
					
					holder.labContent.setText(String.valueOf(ping.ysDiscussContent));
		    		
					handlerHeadImage(holder.imgHead, position);
		    	}
	    	}
	    	
	    	return convertView;
	    }
	    
	    private void handlerImageClick(ImageView imageView, int position) {
			final int index = position;
			imageView.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(sActivity, TopicBigImageActivity.class);
					intent.putExtra(TopicBigImageActivity.TAG_IMAGE_INDEX, index);
					Bundle bundle = new Bundle();
					bundle.putSerializable(TopicBigImageActivity.TAG_TOPIC, topic);
					intent.putExtras(bundle);
					startActivity(intent);				
				}
			});
		}
	    
	    private class ViewHolder
	    {
	        public TextView labNickname;
	        public TextView labTime;
	        public TextView labContent;
	        
	        public ImageView imgHead;	        
	    }
	    
	    /**
	     * Shared entry point for the first load, pull-up and refresh: checks the network, shows
	     * the spinner and starts job 0 with the fragment's topic.
	     */
	    public void loadData() {		
			YSFunctions.checkNetWork(sActivity);
			progressBar.setVisibility(View.VISIBLE);
			new MyAsyncTask().execute(0,topic);
		}
	    
	    /**
	     * Opens the commenter's page with a OneTopicInfo holding only that commenter's ID,
	     * nickname and photo fields; a tap on your own comment does nothing. The position indexes
	     * listPing directly because this adapter's list is listPing.
	     */
	    public void handlerHeadImage(ImageView imgView,int position){
	    	final PingLunBlock block = listPing.get(position);
	    	imgView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(YSFunctions.isMySelf(sActivity, block.ysPingUserID))
						return;
					
					OneTopicInfo topic = new OneTopicInfo();
					topic.ysUserID = block.ysPingUserID;
					topic.ysUserNickname  = block.ysPingUserNickname;
					topic.ysUserPhoto = block.ysPingUserPhoto;
					topic.ysUserPhotoURL = block.ysPingUserPhotoURL;
					Intent intent = new Intent(sActivity,MyPageActivity.class);
					intent.putExtra("tag_topic", topic);
					startActivity(intent);
					AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out); 
				}
			});
		}
	    
	    /**
	     * A tap routes through this adapter's createFragment with the detail type and the row
	     * index.
	     */
	    private void handlerTopic(ImageView imageView, int position) {
			final int index = position;
			
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					createFragment(CityHuiFragment3.FregmentType.Fragment_Detail,index);
				}
			});
		}
	    
		/**
		 * Unlike the header version, it passes only the coordinates, with no title or display
		 * type.
		 */
		private void handlerLocation(TextView labLocation,int position) {
			labLocation.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(sActivity,MapGDActivity.class);
					intent.putExtra(MapGDActivity.TAG_Latitude, topic.ysTopicLatitude);
					intent.putExtra(MapGDActivity.TAG_Longitude,topic.ysTopicLongitude);
					startActivity(intent);
					AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out); 
				}
			});
		}
		
		/**
		 * Starts the zan job directly, without the login check or the bZan flip that the header
		 * handler does first.
		 */
		private void handlerZan(LinearLayout linearLayout,int position) {
			linearLayout.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					new MyAsyncTask().execute(1, topic);
				}
			});
		}
		
		/**
		 * Same container lookup as the fragment's createFragment: add when empty, otherwise an
		 * animated replace that is pushed on the back stack.
		 */
		private void createFragment(CityHuiFragment3.FregmentType index, int position) {
			Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container_friendquan);
			Fragment newFragment = null;
			if(index != CityHuiFragment3.FregmentType.Fragment_Head && index != CityHuiFragment3.FregmentType.Fragment_Location){
				CityHuiFragment3.FregmentType type = CityHuiFragment3.FregmentType.Fragment_Detail;
			}
			
			if(fragment == null){
	    		fragmentManager.beginTransaction().add(R.id.fragment_container_friendquan, newFragment).commit();
	    	}else{
	    		FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.setCustomAnimations(R.animator.fragment_slide_left_enter,
											    R.animator.fragment_slide_left_exit,
											    R.animator.fragment_slide_right_enter,
											    R.animator.fragment_slide_right_exit);
				transaction.replace(R.id.fragment_container_friendquan, newFragment);
				transaction.addToBackStack(null);
				transaction.commit();
	    	}
		}
	    
		private void handlerMore(ImageView imageView,int position){
			imageView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
				}
			});
		}
		
		private void handlerReport(int position){
		}
		
		private void handlerFavorite(int position){
		}
		
		/**
		 * Shows the same delete confirmation as the header menu; the cancel button dismisses it.
		 */
		private void handlerDelete(ImageView imageView,final int position){
			imageView.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					AlertDialog dialog = new AlertDialog.Builder(sActivity).create();
		            dialog.setTitle("提醒");
		            dialog.setMessage("确定要删除该条帖子？");
		            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",new DialogInterface.OnClickListener(){
		                @Override
		                public void onClick(DialogInterface dialog, int which) {
		                    dialog.dismiss();
		                }
		            });
		            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定",new DialogInterface.OnClickListener(){
		                @Override
		                public void onClick(DialogInterface dialog, int which) {
		                }
		            });
		            dialog.show();
				}
			});
		}
	}
}
