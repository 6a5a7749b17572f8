/*
 * Shows a pull-to-refresh feed of topics fetched from a server, topped by a header with the
 * current user's background image, avatar, nickname, follow and fan counts and signature. Topics
 * live in one static list that MyListAdapter renders directly. MyAsyncTask posts a request using a
 * time cursor and parses the JSON reply on a worker thread; onPostExecute then merges the new
 * topics into the list on the UI thread. Other screens can queue a reload or a deletion through
 * static fields, which onResume applies. Replacing the background runs camera or gallery, then the
 * system crop, then saving, then upload, chained through onActivityResult request codes.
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
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.fenvoza.campus_ads.AnimCommon;
import com.fenvoza.campus_ads.FriendQuanDetailActivity;
import com.fenvoza.campus_ads.MainActivity;
import com.fenvoza.campus_ads.MineActivity;
import com.fenvoza.campus_ads.MyPageActivity;
import com.fenvoza.campus_ads.NewTopicActivity;
import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.ShowBigImageActivity;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsQuanFragment extends Fragment {

	/**
	 * Host activity, set by the one-argument constructor or by onAttach. Every inflation,
	 * preference read and activity launch in this class goes through it, so it must be set before
	 * onCreateView runs.
	 */
	private Activity sActivity;
	private FragmentManager fragmentManager;

	public static String Class_Name = "FriendsQuanFragment";

	/**
	 * Each constructor overwrites this, so getInstance() returns the most recently built fragment.
	 */
	static FriendsQuanFragment ysInstance = null;
	/**
	 * Static, so the feed outlives any one fragment instance. initListView only starts a network
	 * load when this list is empty, and MyListAdapter wraps this same list object.
	 */
	private static List<OneTopicInfo> listTopic = new ArrayList<OneTopicInfo>();
	/**
	 * Set by the static reloadData() or by pull-down. The background loadData consumes it and
	 * turns it into bClear, so the list is cleared on the UI thread just before fresh topics are
	 * merged.
	 */
	static boolean bReload = false;
	/**
	 * Topic ID set from outside. On the next onResume, every topic with this ID is removed and the
	 * field is reset to empty; an empty value means nothing is pending.
	 */
	public static String strDeleteTopicID = "";

	public FriendsQuanFragment() {
		ysInstance = this;
	}

	/**
	 * Clears any pending deletion, so a freshly built fragment never removes a topic that was
	 * queued for an earlier instance.
	 */
	public FriendsQuanFragment(Activity activity) {
		this.sActivity = activity;
		this.fragmentManager = this.sActivity.getFragmentManager();
		ysInstance = this;
		FriendsQuanFragment.strDeleteTopicID = "";
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.sActivity = activity;
		this.fragmentManager = activity.getFragmentManager();
	}

	/**
	 * Builds a fragment only when none exists yet. Otherwise the activity argument is ignored and
	 * the existing instance is returned.
	 */
	public static FriendsQuanFragment getInstance(Activity activity) {
		if (ysInstance == null) {
			ysInstance = new FriendsQuanFragment(activity);
		}
		return ysInstance;
	}

	/**
	 * Returns null until one of the constructors has run.
	 */
	public static FriendsQuanFragment getInstance() {
		return ysInstance;
	}

	/**
	 * Chooses which screen createFragment opens: Fragment_Head for a user page, Fragment_Detail
	 * for topic detail.
	 */
	public enum FregmentType {
		Fragment_Location, Fragment_Head, Fragment_Detail
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_friends_quan, container,
				false);
		// The progress bar and the empty-list label are looked up before initListView, because
		// initListView may start a load and onPostExecute then touches both.
		this.progressBar = (ProgressBar) view
				.findViewById(R.id.friend_quan_progressBar);

		this.haveLoadAllView = (View) LayoutInflater.from(sActivity).inflate(
				R.layout.topic_load_all, null);

		this.labNoTopic = (TextView) view.findViewById(R.id.friend_quan_no);
		this.labNoTopic.setVisibility(View.INVISIBLE);
		this.labNoTopic.setText("%>_<%暂无帖子");

		initListView(view);
		handlerBack(view);
		handlerNewTopic(view);
		// Adding the header needs the listView that initListView sets up. It is also added before
		// setAdapter, which older Android versions require for ListView headers.
		handlerHeaderView();
		listView.setAdapter(adapter);
		return view;
	}

	/**
	 * Paging cursor, sent as beginTime. It starts at the current time, and loadData advances it to
	 * each parsed topic's ysTopicTime, so a pull-up continues from the last topic received.
	 * reloadData resets it to the current time.
	 */
	String strTimeBegin = YSFunctions.getCurrentTime();
	/**
	 * Fixed topicType value sent with every feed request.
	 */
	String strTopicType = "A";
	String strUrl = "http://www.unitopic.example:9999/TopicList.ashx";

	// ************************** header View start***********************************************
	View headView = null;
	ImageView imgBg = null;

	// ************************** header View end***********************************************

	public static final int PHOTO_REQUEST_TAKEPHOTO = 8001;// 拍照
	/**
	 * These three request codes form a chain in onActivityResult: a camera or gallery result
	 * starts the crop, and the crop result is saved and uploaded.
	 */
	public static final int PHOTO_REQUEST_GALLERY = 8002;// 从相册中选择
	public static final int PHOTO_REQUEST_CUT = 8003;// 结果
	/**
	 * Both paths are chosen once, when the fragment is built. The camera writes its picture to
	 * tempFile through EXTRA_OUTPUT, and the crop writes its result to fileCut.
	 */
	private File tempFile = new File(YSImageHandler.getFileName());// 创建File对象用于存储拍照的图片
	private File fileCut = new File(YSImageHandler.getFileName());// 创建File对象用于存储裁剪后的图片
	private MyArrayAdapter adapterPhoto = null;

	/**
	 * Dispatches on requestCode alone. The camera case always crops tempFile, because the photo
	 * was written there rather than returned in data.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PHOTO_REQUEST_TAKEPHOTO:// 当选择拍照时调用
			startPhotoZoom(Uri.fromFile(tempFile));
			break;

		case PHOTO_REQUEST_GALLERY:// 当选择从本地获取图片时
			// 做非空判断，当我们觉得不满意想重新剪裁的时候便不会报异常
			if (data != null)
				startPhotoZoom(data.getData());
			break;
		case PHOTO_REQUEST_CUT:// 返回的结果
			this.sentPicToNext(data);
			break;
		}
	}

	/**
	 * Refreshes the header counts, applies a queued reload, then applies a queued deletion, in
	 * that order.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// 更新关注数和粉丝数
		this.updateFocus();
		if (FriendsQuanFragment.bReload) {
			this.reloadData(0);
		}
		if (!FriendsQuanFragment.strDeleteTopicID.isEmpty()) {
			for (int i = 0; i < listTopic.size(); i++) {
				OneTopicInfo block = listTopic.get(i);
				if (block.ysTopicID.equals(FriendsQuanFragment.strDeleteTopicID)) {
					listTopic.remove(i);
					// Stepping back one index after a removal makes the loop recheck the element
					// that shifted into slot i. This way every topic with the ID is removed, not
					// just the first.
					i = i - 1;
				}
			}
			// Shows the empty label once the deletion leaves no topics.
			if (listTopic.size() == 0) {
				labNoTopic.setVisibility(View.VISIBLE);
			}
			adapter.notifyDataSetChanged();
			FriendsQuanFragment.strDeleteTopicID = "";
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Opens MineActivity on its follow list for the current user, whose ID comes from shared
	 * preferences.
	 */
	private class FocusOnClick implements OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(sActivity, MineActivity.class);
			intent.putExtra(MineActivity.TAG_INDEX_FRAGMENT,
					MineActivity.KEY_MINE_FOCUS_FRAGMENT);
			intent.putExtra(MyPageFragment.User_ID,
					YSFunctions.getSharedPreferences(sActivity, "ysUserID"));
			startActivity(intent);
			AnimCommon
					.set(R.anim.push_left_in, R.anim.push_left_out);
		}
	}

	/**
	 * Same as FocusOnClick, but opens the fans list.
	 */
	private class FansOnClick implements OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(sActivity, MineActivity.class);
			intent.putExtra(MineActivity.TAG_INDEX_FRAGMENT,
					MineActivity.KEY_MINE_FANS_FRAGMENT);
			intent.putExtra(MyPageFragment.User_ID,
					YSFunctions.getSharedPreferences(sActivity, "ysUserID"));
			startActivity(intent);
			AnimCommon
					.set(R.anim.push_left_in, R.anim.push_left_out);
		}
	}

	/**
	 * Re-reads the stored follow and fan counts on every resume and re-attaches the click
	 * handlers. headView must already exist, which holds because onCreateView runs before
	 * onResume.
	 */
	private void updateFocus() {
		TextView labFocusTitle = (TextView) headView
				.findViewById(R.id.friends_quan_upside_focusTitle);
		labFocusTitle.setOnClickListener(new FocusOnClick());
		TextView labFocus = (TextView) headView
				.findViewById(R.id.friends_quan_upside_focusValue);
		labFocus.setOnClickListener(new FocusOnClick());
		labFocus.setText(String.valueOf(YSFunctions.getSharedPreferencesInt(
				sActivity, "ysFocusCount")));
		TextView labFansTitle = (TextView) headView
				.findViewById(R.id.friends_quan_upside_fansTitle);
		labFansTitle.setOnClickListener(new FansOnClick());
		TextView labFans = (TextView) headView
				.findViewById(R.id.friends_quan_upside_fansValue);
		labFans.setOnClickListener(new FansOnClick());
		labFans.setText(String.valueOf(YSFunctions.getSharedPreferencesInt(
				sActivity, "ysFansCount")));
	}

	/**
	 * Opens the topic detail screen for listTopic.get(position), read at call time. So position
	 * must still index the same topic when the click happens.
	 */
	private void createActivity(int position) {
		Intent intent = new Intent(sActivity, FriendQuanDetailActivity.class);
		intent.putExtra(FriendQuanDetailActivity.TAG_INDEX_FRAGMENT, FriendQuanDetailActivity.KEY_FRIENDS_QUAN_DETAIL_FRAGMENT);
		intent.putExtra(CityMeiDetailFragment.TAG_TOPIC,
				FriendsQuanFragment.listTopic.get(position));
		intent.putExtra(CityHuiDetailFragment.TAG_HEAD_CAN, true);
		startActivity(intent);
		// 设置切换动画，从右边进入，左边退出
		AnimCommon
				.set(R.anim.push_left_in, R.anim.push_left_out);
	}

	/**
	 * Removes only the first topic whose user ID and topic ID both match, then refreshes the list.
	 */
	public void removeTopic(OneTopicInfo topicInfo) {
		for (int i = 0; i < FriendsQuanFragment.listTopic.size(); i++) {
			OneTopicInfo oneTopicInfo = FriendsQuanFragment.listTopic.get(i);
			if (oneTopicInfo.ysUserID.equals(topicInfo.ysUserID)
					&& oneTopicInfo.ysTopicID.equals(topicInfo.ysTopicID)) {
				FriendsQuanFragment.listTopic.remove(i);
				break;
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Matches on topic ID alone and removes only the first match.
	 */
	public void removeTopic(String strTopicID) {
		for (int i = 0; i < FriendsQuanFragment.listTopic.size(); i++) {
			OneTopicInfo oneTopicInfo = FriendsQuanFragment.listTopic.get(i);
			if (oneTopicInfo.ysTopicID.equals(strTopicID)) {
				FriendsQuanFragment.listTopic.remove(i);
				break;
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Only raises the flag. The fetch happens on the next onResume or pull-down of a live
	 * fragment.
	 */
	public static void reloadData() {
		bReload = true;
	}

	/**
	 * Does not notify the adapter; callers must call notifyDataSetChanged or rely on a following
	 * merge.
	 */
	public static void clearListData() {
		FriendsQuanFragment.listTopic.clear();
	}

	/**
	 * Does nothing unless bReload is set. It resets the cursor to the current time so the fetch
	 * starts from the newest topics, and leaves the flag raised for the background loadData to
	 * consume.
	 */
	private void reloadData(int nIndex) {
		if (this.bReload) {
			this.bReload = true;
			this.strTimeBegin = YSFunctions.getCurrentTime();
			this.adapter.loadData();
		}
	}

	ProgressBar progressBar = null;
	TextView labNoTopic = null;
	View haveLoadAllView = null;
	/**
	 * Set when a load brings back a single topic that is already listed. onPostExecute then shows
	 * the all-loaded toast once and resets the flag.
	 */
	boolean bHaveLoadAll = false;
	private MyListAdapter adapter = null;
	private PullToRefreshListView listView = null;

	/**
	 * Because the adapter wraps the static list, a recreated fragment shows the cached feed at
	 * once; only an empty list triggers the first load under the progress bar.
	 */
	private void initListView(View v) {
		adapter = new MyListAdapter(sActivity, 0, listTopic);
		listView = (PullToRefreshListView) v
				.findViewById(R.id.friends_quan_listView1);
		if (listTopic.size() == 0) {
			progressBar.setVisibility(View.VISIBLE);
			listTopic.clear();
			adapter.loadData();
		} else {
			progressBar.setVisibility(View.INVISIBLE);
		}
		// BOTH enables pull-down, which reloads from the current time and clears the list, and
		// pull-up, which fetches the next page from the current cursor without clearing.
		listView.setMode(Mode.BOTH);
		// set ListView Head or Footer flag
		initIndicator();
		listView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				Log.d("TAG", "onPullDownToRefresh");
				// The flag is raised first because reloadData(0) ignores the call otherwise.
				bReload = true;
				reloadData(0);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				Log.d("TAG", "onPullUpToRefresh");
				// Keeps the current strTimeBegin, so the request continues after the last topic
				// already received.
				adapter.loadData();
			}
		});
	}

	/**
	 * The proxy for (true, false) sets the header's pull-down labels; the proxy for (false, true)
	 * sets the footer's pull-up labels.
	 */
	private void initIndicator() {
		ILoadingLayout startLabels = listView.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("继续下拉...");// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel("正在刷新...");// 刷新时
		startLabels.setReleaseLabel("松开刷新...");// 下拉达到一定距离时，显示的提示

		ILoadingLayout endLabels = listView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("继续上拉...");// 刚上拉时，显示的提示
		endLabels.setRefreshingLabel("正在刷新...");// 刷新时
		endLabels.setReleaseLabel("松开刷新...");// 上拉达到一定距离时，显示的提示
	}

	
	private void handlerBack(View view) {
		// 顶部ActionBar的返回按钮
		ImageView back = (ImageView) view.findViewById(R.id.friends_quan_back);
		// Finishes the whole host activity with a slide-right transition, rather than popping a
		// fragment.
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 关闭此Activity
				sActivity.finish();
				sActivity.overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
		});
	}

	private void handlerNewTopic(View view) {
		// 顶部ActionBar的发表按钮
		ImageView newTopic = (ImageView) view.findViewById(R.id.friend_quan_new_topic);
		// Opens NewTopicActivity on its friends-feed entry point.
		newTopic.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			    Intent intent = new Intent(sActivity, NewTopicActivity.class);
			    intent.putExtra(NewTopicActivity.TAG_INDEX_FRAGMENT, NewTopicActivity.KEY_FRIENDS_QUAN);
			    startActivity(intent);
			    // 设置切换动画，从右边进入，左边退出
			    AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
	}

	// 异步读取数据的线程
	public class MyAsyncTask extends AsyncTask<Object, Integer, String> {
		/**
		 * params[0] selects the job: 0 loads a feed page, 1 sends a like toggle for the topic in
		 * params[1]. Job 1 returns the server's reply text; job 0 always returns an empty string.
		 */
		@Override
		protected String doInBackground(Object... params) {
			nIndex = (int) params[0];
			if (params.length > 1)
				topic = (OneTopicInfo) params[1];
			String strReturn = "";

			if (this.nIndex == 0) {
				strReturn = loadData();
			} else if (this.nIndex == 1) {
				strReturn = updateZanToServer();
			}

			return strReturn;
		}

		/**
		 * Per-task state is written on the worker thread and read in onPostExecute. listLoaded
		 * collects parsed topics, so listTopic itself only changes on the UI thread.
		 */
		int nIndex = -1;
		OneTopicInfo topic = null;
		List<OneTopicInfo> listLoaded = new ArrayList<OneTopicInfo>();
		/**
		 * Copied from bReload inside loadData, so the clearing happens on the UI thread at merge
		 * time.
		 */
		boolean bClear = false;
		int nTopicCount = 0;

		/**
		 * A reload clears first, so isExistID finds nothing and every loaded topic is added. For a
		 * pull-up, suppose the list holds topics A, B, C and the reply has only C: nTopicCount is
		 * 1 and C already exists, so nothing is added and the all-loaded toast shows. Any other
		 * reply adds only the topics not already listed.
		 */
		@Override
		protected void onPostExecute(String result) {
			if (this.nIndex == 0) {
				if (bClear) {
					clearListData();
				}
				// 如果加载到一条数据，并且数据已存在，则加载完成
				if (nTopicCount == 1 && listLoaded.size() == 1
						&& isExistID(listLoaded.get(0))) {
					bHaveLoadAll = true;
				} else {
					for (OneTopicInfo loaded : listLoaded) {
						if (!isExistID(loaded))
							listTopic.add(loaded);
					}
				}
				if (adapter != null) {
					listView.onRefreshComplete();
					if (listTopic.size() == 0) {
						labNoTopic.setVisibility(View.VISIBLE);
					} else {
						labNoTopic.setVisibility(View.INVISIBLE);
					}

					if (bHaveLoadAll) {
						bHaveLoadAll = false;
						YSFunctions.popView(sActivity, "已加载全部帖子");
					}
					adapter.notifyDataSetChanged();
				}
			} else if (this.nIndex == 1) {
				// Replies 2001 and 2101 are left silent. 5003 shows a warning that the topic no
				// longer exists and drops that topic object from the list; any other reply is
				// ignored.
				if (!result.equals("2001") && !result.equals("2101")) {
					if (result.equals("5003")) {
						YSFunctions.popWarnView(sActivity, "操作失败,因为帖子已经不存在!");
						listTopic.remove(this.topic);
						adapter.notifyDataSetChanged();
					}
				}
			}

			// Reached for both jobs, so the progress bar is hidden after a like request as well as
			// after a load.
			progressBar.setVisibility(View.INVISIBLE);
			super.onPostExecute(result);
		}

		/**
		 * Linear scan that matches on both user ID and topic ID; a matching topic ID alone is not
		 * enough.
		 */
		Boolean isExistID(OneTopicInfo topicT) {
			Boolean exists = false;
			for (int i = 0; i < listTopic.size(); i++) {
				OneTopicInfo topic = listTopic.get(i);
				if (topicT.ysUserID.equals(topic.ysUserID)
						&& topicT.ysTopicID.equals(topic.ysTopicID)) {
					exists = true;
					break;
				}
			}
			return exists;
		}

		/**
		 * Posts userId, topicType, beginTime and osType as a UTF-8 form. It uses three-second
		 * connect, socket and connection-manager timeouts.
		 */
		private String loadData() {
			// /////////////////////////////////////
			// 1，声明HttpClient对象
			HttpClient httpClient = new DefaultHttpClient();
			// 2，设置连接超时
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
					3000); // 设置连接超时和 Socket 超时
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000);
			// On a non-200 status or an I/O error, listLoaded stays empty and bReload stays set.
			// onPostExecute then adds nothing, and the next load will still clear the list.
			ConnManagerParams.setTimeout(httpClient.getParams(), 3000); // 设置连接管理器的超时
			// 3，声明请求连接
			HttpPost httpPost = new HttpPost(strUrl);
			// 4，声明参数
			List<NameValuePair> myParams = new ArrayList<NameValuePair>();
			String strUserId = YSFunctions.getSharedPreferences(sActivity,
					"ysUserID");
			myParams.add(new BasicNameValuePair("userId", strUserId));
			myParams.add(new BasicNameValuePair("topicType", strTopicType));
			myParams.add(new BasicNameValuePair("beginTime", strTimeBegin));
			myParams.add(new BasicNameValuePair("osType", "ysANDROID"));
			try {
				HttpEntity entity = new UrlEncodedFormEntity(myParams, "UTF-8");
				httpPost.setEntity(entity);
				HttpResponse httpResponse = httpClient.execute(httpPost);
				// 判断是否连接成功
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					// 获得响应消息
					String result = EntityUtils.toString(
							httpResponse.getEntity(), "UTF-8");

					try {
						// If the reply isn't a JSON array, nothing is parsed. If an element later
						// lacks a required key, topics already added stay, and parsing stops at
						// that element.
						JSONArray arrTopics = new JSONArray(result);
						nTopicCount = arrTopics.length();
						// The reload flag is consumed only after a valid array arrives, so a
						// failed reload is retried as a reload.
						if (bReload) {
							bClear = true;
							bReload = false;
						}
						for (int i = 0; i < arrTopics.length(); i++) {
							JSONObject topicDir = arrTopics.getJSONObject(i);
							// 从JsonObject中获取数据,并加入到列表中
							OneTopicInfo topic = new OneTopicInfo();
							topic.ysUserNickname = topicDir
									.getString("ysUserNickname");
							topic.ysTopicID = topicDir.getString("ysTopicID");
							topic.ysTopicType = topicDir
									.getString("ysTopicType");
							topic.ysUserID = topicDir.getString("ysUserID");
							topic.ysUserSex = topicDir.getString("ysUserSex");
							topic.ysTopicContent = topicDir
									.getString("ysTopicContent");
							topic.ysTopicTime = topicDir
									.getString("ysTopicTime");
							// Overwritten for each topic, so after the loop the cursor holds the
							// time of the last topic in the array.
							strTimeBegin = topic.ysTopicTime;
							topic.ysTopicPlace = topicDir
									.getString("ysTopicPlace");
							topic.ysTopicLongitude = (float) topicDir
									.getDouble("ysTopicLongitude");
							topic.ysTopicLatitude = (float) topicDir
									.getDouble("ysTopicLatitude");
							topic.ysPhoneType = topicDir
									.getString("ysPhoneType");
							topic.ysZanCount = topicDir.getInt("ysZanCount");
							topic.ysPingCount = topicDir.getInt("ysPingCount");
							topic.ysZhuanCount = topicDir
									.getInt("ysZhuanCount");
							topic.ysReadCount = topicDir.getInt("ysReadCount");
							topic.ysReportCount = topicDir
									.getInt("ysReportCount");
							topic.ysIsLimited = topicDir
									.getBoolean("ysIsLimited");
							// Reset to 0 for every parsed topic.
							topic.cellHeight = 0;
							topic.ysTopicSubType = topicDir
									.getString("ysTopicSubType");
							topic.ysImageCount = topicDir.getInt("ysImageCount");
							topic.bZan = topicDir.getBoolean("ysIsZan");
							topic.imgWidth = topicDir.getInt("imgWidth");
							topic.imgHeight = topicDir.getInt("imgHeight");

							// 将默认路径改为本地存储路径
							String strUserPhotoURL = String.format("%s%s",
									"http://www.unitopic.example:9999/",
									topicDir.get("ysUserPhoto"));
							// The local avatar path is the temp files directory plus the last
							// segment of the full URL. For example, a ysUserPhoto of
							// photos/u1/head.jpg is cached as temp/head.jpg.
							String[] arrTemp = strUserPhotoURL.split("/");
							String strUserPhoto = String.format("%s%s",
									"/data/data/com.fenvoza.campus_ads/files/temp/",
									arrTemp[arrTemp.length - 1]);
							topic.ysUserPhoto = strUserPhoto;
							topic.ysUserPhotoURL = strUserPhotoURL;

							// 将默认路径改为本地存储路径
							String strTopicImageURL = String
									.format("%s%s", "http://www.unitopic.example:9999/",
											topicDir.get("ysTopicImage"));
							topic.topicImageURL = strTopicImageURL;
							// Local image prefixes combine the third-to-last and last URL
							// segments. For example, topics/42/2/p gives temp/42pb and temp/42ptb.
							// The grid then appends the index and ".jpg", so image 0 is cached as
							// temp/42ptb0.jpg and downloaded from topicImageURL plus tb0.jpg.
							arrTemp = strTopicImageURL.split("/");
							String strTopicImage = String.format("%s%s%sb",
									"/data/data/com.fenvoza.campus_ads/files/temp/",
									arrTemp[arrTemp.length - 3],
									arrTemp[arrTemp.length - 1]);
							String strTopicImageTemp = String.format("%s%s%stb",
									"/data/data/com.fenvoza.campus_ads/files/temp/",
									arrTemp[arrTemp.length - 3],
									arrTemp[arrTemp.length - 1]);
							topic.ysTopicImage = strTopicImage;
							topic.ysTopicImageTemp = strTopicImageTemp;

							// The topic is added only after all its fields parse, so a bad element
							// never yields a half-filled entry.
							listLoaded.add(topic);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			} catch (ClientProtocolException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return "";
		}

		/**
		 * Runs after handlerZan has already flipped bZan on the UI thread. True here therefore
		 * means a like was just added: zanType is "1" and the count goes up. False sends "0" and
		 * lowers the count. The count changes before the request, whatever its result.
		 */
		private String updateZanToServer() {
			// /////////////////////////////////////
			// 1，声明HttpClient对象
			HttpClient httpClient = new DefaultHttpClient();
			// 2，设置连接超时
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
					3000); // 设置连接超时和 Socket 超时
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000);
			ConnManagerParams.setTimeout(httpClient.getParams(), 3000); // 设置连接管理器的超时
			// 3，声明请求连接
			HttpPost httpPost = new HttpPost(
					"http://www.unitopic.example:9999/NewZan.ashx");
			// 4，声明参数
			List<NameValuePair> myParams = new ArrayList<NameValuePair>();
			String strTopicID = topic.ysTopicID;
			String strTopicUserID = topic.ysUserID;
			String strUserID = YSFunctions.getSharedPreferences(sActivity,
					"ysUserID");
			String strZanType = "0";
			if (topic.bZan) {
				strZanType = "1";
				topic.ysZanCount++;
			} else {
				topic.ysZanCount--;
			}

			myParams.add(new BasicNameValuePair("topicType", topic.ysTopicType));
			myParams.add(new BasicNameValuePair("topicID", strTopicID));
			myParams.add(new BasicNameValuePair("topicUserID", strTopicUserID));
			myParams.add(new BasicNameValuePair("userId", strUserID));
			myParams.add(new BasicNameValuePair("zanType", strZanType));
			myParams.add(new BasicNameValuePair("osType", "ysANDROID"));

			try {
				HttpEntity entity = new UrlEncodedFormEntity(myParams, "UTF-8");
				httpPost.setEntity(entity);
				HttpResponse httpResponse = httpClient.execute(httpPost);
				// 判断是否连接成功
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					// 获得响应消息
					String result = EntityUtils.toString(
							httpResponse.getEntity(), "UTF-8");
					// Returns the raw body for onPostExecute to check against the known reply
					// codes. A non-200 status or an error returns an empty string, which
					// onPostExecute ignores.
					return result;
				}
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			} catch (ClientProtocolException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return "";
		}
	}

	// 列表数据
	public class MyListAdapter extends ArrayAdapter<OneTopicInfo> {

		private LayoutInflater mInflater;
		private List<OneTopicInfo> mList;

		/**
		 * Keeps a reference to the list it is given (listTopic), so getCount and getItem always
		 * read the live list.
		 */
		public MyListAdapter(Context context, int resource,
				List<OneTopicInfo> list) {
			super(context, resource, list);
			mInflater = LayoutInflater.from(context);
			this.mList = list;
		}

		@Override
		public int getCount() {
			return (mList == null ? 0 : mList.size());
		}

		@Override
		public OneTopicInfo getItem(int position) {
			return mList.get(position);
		}

		/**
		 * Rows are recycled through ViewHolder, so every value, visibility and listener is reset
		 * on each call. Otherwise a recycled row would keep the previous topic's state and click
		 * targets.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.i("message", "This is position:" + position);
			// Screen width feeds the grid height calculation below.
			int nScreenWidth = YSDeviceInfo.getScreenWidth(sActivity);
			ViewHolder holder;
			if (convertView == null) {
				Log.d("message", "convertView == null,Then inflate and findViewById");
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.list_item_friends_quan,
						null);
				holder.imgHead = (ImageView) convertView
						.findViewById(R.id.list_item_friends_quan_imgHead);
				holder.nickname = (TextView) convertView
						.findViewById(R.id.list_item_friends_quan_nickname);
				holder.imgMore = (ImageView) convertView
						.findViewById(R.id.list_item_friends_quan_more);
				holder.imgDelete = (ImageView) convertView
						.findViewById(R.id.list_item_friends_quan_delete);
				holder.labTime = (TextView) convertView
						.findViewById(R.id.list_item_friends_quan_time);
				holder.labPhoneType = (TextView) convertView
						.findViewById(R.id.list_item_friends_quan_phoneDes);
				holder.labTopicContent = (TextView) convertView
						.findViewById(R.id.list_item_friends_quan_topicContent);

				holder.gridView = (GridView) convertView
						.findViewById(R.id.list_item_friends_quan_gridview);

				holder.linearZan = (LinearLayout) convertView
						.findViewById(R.id.list_item_friends_quan_zan);
				holder.linearPing = (LinearLayout) convertView
						.findViewById(R.id.list_item_friends_quan_ping);
				holder.imgZan = (ImageView) convertView
						.findViewById(R.id.list_item_friends_quan_zan_icon);
				holder.imgPing = (ImageView) convertView
						.findViewById(R.id.list_item_friends_quan_ping_icon);
				holder.labZanCount = (TextView) convertView
						.findViewById(R.id.list_item_friends_quan_zan_text);
				holder.labPingCount = (TextView) convertView
						.findViewById(R.id.list_item_friends_quan_ping_text);
				holder.layoutDetail = (LinearLayout) convertView
						.findViewById(R.id.list_item_friends_quan_detail);
				convertView.setTag(holder);
			} else {
				Log.d("message", "convertView != null,Then findViewById(get Holder)");
				holder = (ViewHolder) convertView.getTag();
			}

			if (convertView != null) {
				Log.d("message", "convertView != null,Then SetValue");

				OneTopicInfo topic = getItem(position);
				// 给ImageView设置TAG为当前位置
				holder.imgHead.setTag(position);
				// Tries the locally cached avatar first. If it's missing, the default head shows
				// and a download task is started with the view, local path, URL, 0 and the
				// position.
				Bitmap bmp = BitmapFactory.decodeFile(topic.ysUserPhoto);

				if (bmp != null) {
					holder.imgHead.setImageBitmap(bmp);

				} else {
					holder.imgHead.setImageResource(R.drawable.default_head);
					new com.fenvoza.campus_ads.ysclasses.ImageDownloadTask().execute(holder.imgHead,
							topic.ysUserPhoto, topic.ysUserPhotoURL, (Integer) 0, (Integer) position);
				}

				holder.nickname.setText(topic.ysUserNickname);

				// Only the author of a topic sees the delete icon in place of the more icon.
				String strUserID = YSFunctions.getSharedPreferences(sActivity,
						"ysUserID");
                /*
                 * topic.ysUserID)：帖子的发表者ID 判断topic.ysUserID是否就是我自己，
				 * 如果是，则显示删除按钮，否则显示更多图标
				 */
				if (strUserID.equals(topic.ysUserID)) {
					holder.imgMore.setVisibility(View.INVISIBLE);
					holder.imgDelete.setVisibility(View.VISIBLE);
				} else {
					holder.imgDelete.setVisibility(View.INVISIBLE);
					holder.imgMore.setVisibility(View.VISIBLE);
				}

				// ysTopicTime is parsed as yyyy-MM-dd HH:mm:ss and shown as the span from then
				// until now.
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				Date dateBegin = null;
				try {
					dateBegin = sdf.parse(topic.ysTopicTime);
				} catch (java.text.ParseException e) {
					e.printStackTrace();
				}
				String timeSpace = YSFunctions.getTimeSpace(dateBegin,
						new Date());
				holder.labTime.setText(timeSpace);
				holder.labPhoneType.setText(topic.ysPhoneType);
				holder.labTopicContent.setText(topic.ysTopicContent);

				// The grid adapter takes a one-element list holding the topic. It reads the topic
				// from element 0 and uses ysImageCount as its item count.
				List<Object> listTopicGrid = new ArrayList<Object>();
				listTopicGrid.add(topic);
				holder.adapter = new MyGridAdapter(sActivity, 0, listTopicGrid);
				// 动态设置GridView的高度，通过计算得到
				if (topic.ysImageCount == 1) {
					ViewGroup.LayoutParams layoutParams = holder.gridView
							.getLayoutParams();
					layoutParams.height = topic.imgHeight;
					holder.gridView.setLayoutParams(layoutParams);
					holder.gridView.setColumnWidth(topic.imgWidth);
					holder.gridView.setNumColumns(1);
				} else {
					ViewGroup.LayoutParams layoutParams = holder.gridView
							.getLayoutParams();
					// Other counts use three columns with a row count rounded up, each row a third
					// of the screen wide, minus 20. For example, 5 images on a 1080-pixel screen
					// give 5 / 3 = 1 plus 1 for the remainder, so 2 rows: 360 × 2 − 20 = 700.
					int n = topic.ysImageCount / 3;
					if (topic.ysImageCount % 3 != 0) {
						n = n + 1;
					}
					n = (nScreenWidth / 3) * n;
					n = n - 20;
					layoutParams.height = n;
					holder.gridView.setLayoutParams(layoutParams);
					holder.gridView.setNumColumns(3);
				}

				holder.gridView.setAdapter(holder.adapter);

				// A liked topic shows the filled icon with a red count; an unliked one shows the
				// empty icon with a black count.
				if (topic.bZan) {
					holder.imgZan.setImageResource(R.drawable.friendquan_zan_ok);
					holder.labZanCount.setTextColor(Color.rgb(255, 0, 0));
				} else {
					holder.imgZan.setImageResource(R.drawable.friendquan_zan_no);
					holder.labZanCount.setTextColor(Color.rgb(0, 0, 0));
				}

				holder.labZanCount.setText(String.valueOf(topic.ysZanCount));
				holder.labPingCount.setText(String.valueOf(topic.ysPingCount));

				// Handlers are rebound on every call because the row may be recycled from another
				// position.
				handlerHead(holder.imgHead, position);
				handlerZan(holder.linearZan, holder.imgZan, holder.labZanCount,
						position);
				handlerPingLun(holder.linearPing, position);
				handlerMore(holder.imgMore, position);
				handlerDelete(holder.imgDelete, position);
				handlerDetail(holder.layoutDetail, holder.labTopicContent,
						position);
			}

			return convertView;
		}

		/**
		 * Always starts a feed load (job 0) and shows the progress bar until onPostExecute hides
		 * it.
		 */
		public void loadData() {
			YSFunctions.checkNetWork(sActivity);
			progressBar.setVisibility(View.VISIBLE);
			new MyAsyncTask().execute(0);
		}

		private class ViewHolder {
			public ImageView imgHead;
			public ImageView imgMore;
			public ImageView imgDelete;
			public TextView nickname;
			public TextView labTime;
			public TextView labPhoneType;
			public TextView labTopicContent;
			public GridView gridView;
			public LinearLayout linearZan;
			public LinearLayout linearPing;
			public LinearLayout layoutDetail;
			public ImageView imgZan;
			public ImageView imgPing;
			public TextView labZanCount;
			public TextView labPingCount;

			/**
			 * Each row gets a new grid adapter on every bind, held here beside its views.
			 */
			public MyGridAdapter adapter;
		}

		// 头像点击触发的事件
		private void handlerHead(ImageView imgView, int index) {
			final int position = index;
			imgView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// 假如我点击我自己，则消息无响应
					 OneTopicInfo topicInfo = listTopic.get(position);
					 String userID = YSFunctions.getSharedPreferences(sActivity,
					 "ysUserID");
					 if (!userID.equals(topicInfo.ysUserID)) {
						 Intent intent = new
						 Intent(sActivity,MyPageActivity.class);
						 intent.putExtra("tag_topic", topicInfo);
						 startActivity(intent);
						// 设置切换动画，从右边进入，左边退出
						AnimCommon.set(R.anim.push_left_in,
								R.anim.push_left_out);
					 }
				}
			});
		}

		
		/**
		 * Option list for the more dialog. Inside MyListAdapter this name refers to this class,
		 * not the outer MyArrayAdapter. The last item uses the cancel layout; every other item
		 * uses the middle layout.
		 */
		private class MyArrayAdapter extends ArrayAdapter<String> {

			public MyArrayAdapter(Context context, int resource, String[] list) {
				super(context, resource, list);
			}

			@Override
			public boolean isEnabled(int position) {
				return super.isEnabled(position);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view;
				// Views are inflated fresh on every call, and convertView is not reused.
				if (position != this.getCount() - 1) {
					view = (View) LayoutInflater.from(sActivity).inflate(
							R.layout.list_item_middle, null);
					TextView textView = (TextView) view
							.findViewById(R.id.list_item_middle_text);
					textView.setText(this.getItem(position));
				} else {
					view = (View) LayoutInflater.from(sActivity).inflate(
							R.layout.list_item_cancel, null);
					TextView textView = (TextView) view
							.findViewById(R.id.list_item_cancel_text);
					textView.setText(this.getItem(position));
				}

				return view;
			}

		}

		/**
		 * The topic object is captured at bind time rather than its index, so the click stays tied
		 * to that topic even if the list shifts.
		 */
		private void handlerZan(LinearLayout linearLayout,
				final ImageView zanIcon, final TextView zanCount,
				int position) {
			final OneTopicInfo topic = getItem(position);
			linearLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The count shown is the old value plus or minus one, computed before the
					// flip. For example, 5 likes unliked shows 6; the background task then makes
					// the stored count 6 to match.
					if (!topic.bZan) {
						zanIcon.setImageResource(R.drawable.friendquan_zan_ok);
						zanCount.setText(String.valueOf(topic.ysZanCount + 1));
						zanCount.setTextColor(Color.rgb(255, 0, 0));
						// start anim
						Animation anim_zoom_alpha = AnimationUtils
								.loadAnimation(sActivity, R.anim.zan_zoom_alpha);
						zanIcon.startAnimation(anim_zoom_alpha);
						// end anim
					} else {
						zanIcon.setImageResource(R.drawable.friendquan_zan_no);
						zanCount.setText(String.valueOf(topic.ysZanCount - 1));
						zanCount.setTextColor(Color.rgb(0, 0, 0));
					}
					// Flipping before the task starts is required, because updateZanToServer reads
					// bZan as the new state.
					topic.bZan = !topic.bZan;
					// 向服务器发送消息，更新服务器信息
					new MyAsyncTask().execute(1, topic);
				}
			});

		}

		/**
		 * Tapping the comment area opens the same detail screen as tapping the topic content.
		 */
		private void handlerPingLun(LinearLayout linearLayout, int position) {
			getItem(position);
			final int index = position;
			linearLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					createActivity(index);
				}
			});

		}

		/**
		 * Shows a user page or a topic detail fragment in fragment_container_friendquan. An empty
		 * container gets a plain add; otherwise the fragment is swapped with slide animations and
		 * pushed onto the back stack.
		 */
		private void createFragment(FregmentType index, int position) {
			Fragment fragment = fragmentManager
					.findFragmentById(R.id.fragment_container_friendquan);
			Fragment newFragment = null;
			if (index == FregmentType.Fragment_Head) {
				// 如果是FriendsQuanFragment中头像点击事件，就转向到MyPageFragment页面
				// 在开头的时候就做一个判断，如果是我自己，则直接退出，不弹出MyPageFragment页面；
				// 如果不是我自己，就转向MyPageFragment页面
				OneTopicInfo topicInfo = listTopic.get(position);
				// Returns before building anything when the topic belongs to the current user.
				if (YSFunctions.isMySelf(sActivity, topicInfo.ysUserID))
					return;

				newFragment = new MyPageFragment(sActivity);
				Bundle args = new Bundle();
				args.putString(MyPageFragment.User_ID, topicInfo.ysUserID);
				args.putSerializable(MyPageFragment.User_Name,
						topicInfo.ysUserNickname);
				args.putSerializable(MyPageFragment.User_Photo,
						topicInfo.ysUserPhoto);
				args.putSerializable(MyPageFragment.User_PhotoURL,
						topicInfo.ysUserPhotoURL);
				args.putInt(MyPageFragment.Fragment_Index, MyPageFragment.Fragment_FriendQuan);
				newFragment.setArguments(args);
			} else if (index == FregmentType.Fragment_Detail) {
				// 如果是FriendsQuanFragment中评论点击事件，就转向到FriendsQuanDetailFragment页面
				newFragment = new FriendsQuanDetailFragment(sActivity);
				Bundle args = new Bundle();
				args.putSerializable(FriendsQuanDetailFragment.TAG_TOPIC,
						listTopic.get(position));
				args.putBoolean(CityHuiDetailFragment.TAG_HEAD_CAN, true);
				newFragment.setArguments(args);
			}

			if (fragment == null) {
				fragmentManager.beginTransaction()
						.add(R.id.fragment_container_friendquan, newFragment)
						.commit();
			} else {
				FragmentTransaction transaction = fragmentManager
						.beginTransaction();
				transaction.setCustomAnimations(
						R.animator.fragment_slide_left_enter,
						R.animator.fragment_slide_left_exit,
						R.animator.fragment_slide_right_enter,
						R.animator.fragment_slide_right_exit);
				// Replace whatever is in the fragment_container view with this
				// fragment, and add the transaction to the backstack
				transaction.replace(R.id.fragment_container_friendquan,
						newFragment);
				transaction.addToBackStack(null);
				// Commit the transaction
				transaction.commit();
			}
		}

		// 以下是收藏、举报的弹出框
		private void handlerMore(ImageView view, int position) {
			getItem(position);
			final int topicIndex = position;
			// Builds a favorite / report / cancel dialog on each click, using this adapter's own
			// MyArrayAdapter.
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String[] strs = { "收藏", "举报", "取消" };
					final AlertDialog dialog = new AlertDialog.Builder(
							sActivity).create();
					LinearLayout ll = (LinearLayout) LayoutInflater.from(
							sActivity).inflate(
							R.layout.listview_favorite_report, null);
					ListView listview = (ListView) ll
							.findViewById(R.id.listview_favorite_report_listview);
					MyArrayAdapter adapterSex = new MyArrayAdapter(sActivity,
							0, strs);
					listview.setAdapter(adapterSex);
					listview.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int index, long id) {
							// If the user is not logged in, favorite or report opens the login
							// flow and closes the dialog instead of acting. Cancel simply closes
							// it.
							if (!YSGlobal.bLogin) {
								if (index == 0 || index == 1) {
									YSFunctions.login(sActivity);
									dialog.cancel();
									return;
								}
							}

							switch (index) {
							case 0:
								handlerFavorite(topicIndex);
								break;
							case 1:
								handlerReport(topicIndex);
								break;
							case 2:
								break;
							}
							dialog.cancel();
						}
					});
					dialog.setView(ll);
					dialog.show();
				}
			});
		}

		// 点击帖子内容或帖子图片，进入到帖子的详细显示及评论页面
		private void handlerDetail(LinearLayout view, TextView labTopicContent,
				int position) {
			// The same listener is put on both the detail container and the content text, so
			// tapping either opens the detail screen.
			final int index = position;
			View.OnClickListener myClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					createActivity(index);
				}
			};
			view.setOnClickListener(myClickListener);
			labTopicContent.setOnClickListener(myClickListener);
		}

		/**
		 * Report and favorite both hand the topic to the YSHandlerTopic singleton, tagged with
		 * this class's name.
		 */
		private void handlerReport(int position) {
			OneTopicInfo topic = getItem(position);
			YSHandlerTopic.getInstance().doReport(topic,
					FriendsQuanFragment.Class_Name, sActivity);
		}

		private void handlerFavorite(int position) {
			OneTopicInfo topic = getItem(position);
			YSHandlerTopic.getInstance().doFavorite(topic,
					FriendsQuanFragment.Class_Name, sActivity);
		}

		private void handlerDelete(ImageView view, int position) {
			// Both the topic and its bind-time index are captured. The server-side delete uses the
			// topic; the local removal uses the index.
			final OneTopicInfo topic = getItem(position);
			final int index = position;
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog dialog = new AlertDialog.Builder(sActivity)
							.create();
					dialog.setTitle("提醒");
					dialog.setMessage("确定要删除该条帖子？");
					dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									YSHandlerTopic.getInstance().doDelete(
											topic, FriendsQuanFragment.Class_Name,
											sActivity);
									// 更新发表总的个数
									Integer topicCount = YSFunctions
											.getSharedPreferencesInt(sActivity,
													"ysTopicCount1");
									// The stored post count is clamped so it never goes below
									// zero. For example, 0 is raised to 1 and then stored as 0,
									// while 3 is stored as 2.
									if (topicCount < 1) {
										topicCount = 1;
									}
									YSFunctions.setSharedPreferences(sActivity,
											"ysTopicCount1", topicCount - 1);
									// Removes by the index captured at bind time, then shows the
									// empty label if the list is now empty.
									listTopic.remove(index);
									if (listTopic.size() == 0) {
										labNoTopic.setVisibility(View.VISIBLE);
									}
									adapter.notifyDataSetChanged();
									dialog.dismiss();
								}
							});
					dialog.show();
				}
			});
		}

		/**
		 * Argument order is topic, view, index, matching how ImageDownloadTask reads its
		 * parameters.
		 */
		public void setViewImage(ImageView v, Object block, int index) {
			new ImageDownloadTask().execute(block, v, (Integer) index);
		}

		// 下载图片的线程类
		private class ImageDownloadTask extends
				AsyncTask<Object, Object, Bitmap> {
			/**
			 * An index of 0 selects the avatar; any other value selects the first topic thumbnail.
			 * Each branch checks the local cache file before going to the network.
			 */
			private ImageView imageView = null;
			private int index = -1;

			@Override
			protected Bitmap doInBackground(Object... params) {
				Bitmap bitmap = null;

				imageView = (ImageView) params[1];
				OneTopicInfo topic = (OneTopicInfo) params[0];
				index = (Integer) params[2];

				try {
					URL url = null;
					// 文件路径，判断该文件是否存在，存在则返回，否则，则通过网络获取后存储
					if (index == 0) {
						File file = new File(topic.ysUserPhoto);
						if (!file.exists()) {
							url = new URL(topic.ysUserPhotoURL);
							InputStream is = url.openStream();
							try {
								byte[] data = YSImageHandler
										.readInputStream(is);
								bitmap = BitmapFactory.decodeByteArray(data, 0,
										data.length);
								// 如果网络正常并且bitmap不空，则存储图片到文件
								if (MainActivity.sNetOk && bitmap != null) {
									// The downloaded avatar is written to its cache path only when
									// MainActivity.sNetOk is set and decoding succeeded.
									YSFunctions.saveBitmap(bitmap,
											topic.ysUserPhoto);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							bitmap = BitmapFactory
									.decodeFile(topic.ysUserPhoto);
						}
					} else {
						File file = new File(topic.ysTopicImageTemp + "0"
								+ ".jpg");
						if (!file.exists()) {
							// The thumbnail URL is topicImageURL plus tb0.jpg, cached at
							// ysTopicImageTemp plus 0.jpg.
							url = new URL(topic.topicImageURL + "tb" + "0"
									+ ".jpg");
							bitmap = BitmapFactory
									.decodeStream(url.openStream());
							YSFunctions.saveBitmap(bitmap,
									topic.ysTopicImageTemp + "0" + ".jpg");
						} else {
							bitmap = BitmapFactory.decodeFile(topic.ysTopicImageTemp + "0"
									+ ".jpg");
						}
					}

				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				// The view is updated only when a bitmap was produced; on failure it keeps
				// whatever it already shows.
				if (result != null)
					imageView.setImageBitmap(result);
			}
		}
	}

	/**
	 * Click listener whose body is empty, so it has no effect on any view it is set on.
	 */
	class YSImageTapBig implements OnClickListener {
		@Override
		public void onClick(View v) {
		}
	}

	// 图片网格数据
	public class MyGridAdapter extends ArrayAdapter<Object> {

		private LayoutInflater mInflater;
		private OneTopicInfo topic;

		/**
		 * Expects at least one element, with a OneTopicInfo first; any other elements are ignored.
		 */
		public MyGridAdapter(Context context, int resource,
				List<Object> objects) {
			super(context, resource, objects);
			mInflater = LayoutInflater.from(context);
			topic = (OneTopicInfo) objects.get(0);
		}

		@Override
		public int getCount() {
			return topic.ysImageCount;
		}

		@Override
		public Integer getItem(int position) {
			// Items are just their own positions, which serve as image indexes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.i("message", "This is position:" + position);
			Display display = sActivity.getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int nScreenWidth = size.x;
			ViewHolder holder;
			if (convertView == null) {
				Log.d("message", "convertView == null,Then inflate and findViewById");
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.list_item_image, null);
				holder.imgTopic = (ImageView) convertView
						.findViewById(R.id.list_item_image_image);

				convertView.setTag(holder);
			} else {
				Log.d("message", "convertView != null,Then findViewById(get Holder)");
				holder = (ViewHolder) convertView.getTag();
			}

			if (convertView != null) {
				Log.d("message", "convertView != null,Then SetValue");
				handlerImageClick(holder.imgTopic, position);
				// A lone image is sized to the server's dimensions, matching the grid sizing set
				// in MyListAdapter.getView.
				if (topic.ysImageCount == 1) {
					ViewGroup.LayoutParams layoutParams = holder.imgTopic
							.getLayoutParams();
					layoutParams.height = topic.imgHeight;
					layoutParams.width = topic.imgWidth;
					holder.imgTopic.setLayoutParams(layoutParams);
				}

				// Image n is cached at ysTopicImageTemp plus n and ".jpg"; for example, position 2
				// reads the file ending tb2.jpg.
				Bitmap bmp = BitmapFactory.decodeFile(topic.ysTopicImageTemp + position
						+ ".jpg");

				if (bmp != null) {
					holder.imgTopic.setImageBitmap(bmp);

				} else {
					// The position is passed in the block slot, because this grid's task reads
					// params[0] as the image index; the trailing 0 is not read.
					setViewImage(holder.imgTopic, position, 0);
				}
			}

			return convertView;
		}

		private class ViewHolder {

			public ImageView imgTopic;
		}

		public void setViewImage(ImageView v, Object block, int index) {
			new ImageDownloadTask().execute(block, v, (Integer) index);
		}

		// 下载图片的线程类
		private class ImageDownloadTask extends
				AsyncTask<Object, Object, Bitmap> {
			private ImageView imageView = null;

			@Override
			protected Bitmap doInBackground(Object... params) {
				Bitmap bitmap = null;

				imageView = (ImageView) params[1];
				Integer index = (Integer) params[0];

				try {
					// 文件路径
					File file = new File(topic.ysTopicImageTemp + index + ".jpg");
					// On a cache miss, downloads topicImageURL plus tb, the index and ".jpg". It
					// saves the result only when MainActivity.sNetOk is set and decoding
					// succeeded.
					if (!file.exists()) {
						URL url = new URL(topic.topicImageURL + "tb" + index
								+ ".jpg");
						InputStream is = url.openStream();
						try {
							byte[] data = YSImageHandler.readInputStream(is);
							bitmap = BitmapFactory.decodeByteArray(data, 0,
									data.length);
							if (MainActivity.sNetOk && bitmap != null) {
								YSFunctions.saveBitmap(bitmap,
										topic.ysTopicImageTemp + index + ".jpg");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						bitmap = BitmapFactory.decodeFile(topic.ysTopicImageTemp + index
								+ ".jpg");
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				if (result != null)
					imageView.setImageBitmap(result);
			}
		}

		private void handlerImageClick(ImageView imgView, int position) {
			final int index = position;
			// Opens the full-size viewer at the tapped image index, passing the whole topic in a
			// bundle.
			imgView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// 跳到大图片显示的Activity
					Intent intent = new Intent(sActivity,
							TopicBigImageActivity.class);
					intent.putExtra(TopicBigImageActivity.TAG_IMAGE_INDEX,
							index);
					Bundle bundle = new Bundle();
					bundle.putSerializable(TopicBigImageActivity.TAG_TOPIC,
							topic);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});

		}

	}

	// 保存背景图片
	private void saveBgImage() {
		// Enabling the drawing cache lets getDrawingCache return the image as currently rendered.
		// The cache is turned off only after the bitmap has been saved.
		imgBg.setDrawingCacheEnabled(true); // 开启图片缓冲
		Bitmap bmp = imgBg.getDrawingCache();
		// Each save goes to a new name from YSImageHandler.getFileName, and the path is shown in a
		// toast.
		String strFilePath = YSImageHandler.getFileName();
		YSFunctions.saveBitmap(bmp, strFilePath);
		YSFunctions.showToast(sActivity, "图片已保存在：" + strFilePath);
		imgBg.setDrawingCacheEnabled(false); // 关闭图片缓存
	}

	// 更换背景图片，弹出选择拍照，还是选择图库的方式
	private void handlerPhoto() {
		// Launches both choices through the host activity. A camera result is read from tempFile,
		// and a gallery result from the returned URI; cancel just closes the dialog.
		final AlertDialog dialog = new AlertDialog.Builder(sActivity).create();
		LinearLayout ll = (LinearLayout) LayoutInflater.from(sActivity)
				.inflate(R.layout.listview_sex, null);
		TextView labSex = (TextView) ll.findViewById(R.id.listview_sex_title);
		labSex.setText("请选择更换背景图片的方式");
		ListView listview = (ListView) ll
				.findViewById(R.id.listview_sex_listview1);
		String[] strs = { "拍照", "从手机相册选择", "取消" };
		adapterPhoto = new MyArrayAdapter(sActivity, -1, strs);
		listview.setAdapter(adapterPhoto);
		listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position == 0) {
					// 调用相机拍照并存储到tempFile
					Intent cameraintent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// 指定调用相机拍照后照片的储存路径
					cameraintent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(tempFile));
					sActivity
							.startActivityForResult(cameraintent,
									PHOTO_REQUEST_TAKEPHOTO);
				} else if (position == 1) {
					// 调用相册，只用于获取图片数据为后面做裁剪准备
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("image/*");
					sActivity.startActivityForResult(
							Intent.createChooser(intent, "选择图片"),
							PHOTO_REQUEST_GALLERY);
				}
				dialog.cancel();
			}
		});
		dialog.setView(ll);
		dialog.show();
	}

	private class MyArrayAdapter extends ArrayAdapter<String> {

		/**
		 * Holds the resource value passed to the constructor.
		 */
		private int index = -1;

		public MyArrayAdapter(Context context, int resource, String[] list) {
			super(context, resource, list);
			this.index = resource;
		}

		@Override
		public boolean isEnabled(int position) {
			return super.isEnabled(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// Inflates a fresh row on every call, without reusing convertView.
			view = (View) LayoutInflater.from(sActivity).inflate(
					R.layout.list_item_textview_middle, null);
			TextView textView = (TextView) view
					.findViewById(R.id.list_item_textview_middle_textview1);
			textView.setText(this.getItem(position));

			// 最后一项（取消）显示为红色
			if (position == this.getCount() - 1) {
				// The last item, the cancel entry, is drawn in red.
				textView.setTextColor(Color.RED);
			}
			return view;
		}

	}

	/**
	 * Inflates the profile header into the refreshable ListView; most values come from shared
	 * preferences and files saved locally.
	 */
	private void handlerHeaderView() {
		// 列表头部区域
		headView = (View) LayoutInflater.from(sActivity).inflate(
				R.layout.friends_quan_upside, null);
		listView.getRefreshableView().addHeaderView(headView);
		int nScreenWidth = YSDeviceInfo.getScreenWidth(sActivity);

		// ///////////////////////////////////////////////////////////////////////////////////
		// / 背景图片
		imgBg = (ImageView) headView.findViewById(R.id.friends_quan_upside_bg);
		// sentPicToNext writes this file, so a background set earlier reappears here. If it's
		// absent, the layout's own image stays.
		Bitmap bmpBg = BitmapFactory
				.decodeFile("/data/data/com.fenvoza.campus_ads/files/userHeadPhotoBg.jpg");
		if (bmpBg != null) {
			imgBg.setImageBitmap(bmpBg);
		}

		ViewGroup.LayoutParams layoutParams = imgBg
				.getLayoutParams();
		// Height equals screen width, so the background area is square.
		layoutParams.height = nScreenWidth;
		imgBg.setLayoutParams(layoutParams);

		// A long press offers save, replace or cancel.
		imgBg.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				String[] strs = { "保存背景图片", "更换背景图片", "取消" };
				final AlertDialog dialog = new AlertDialog.Builder(sActivity)
						.create();
				LinearLayout ll = (LinearLayout) LayoutInflater.from(sActivity)
						.inflate(R.layout.listview_favorite_report, null);
				ListView listview = (ListView) ll
						.findViewById(R.id.listview_favorite_report_listview);
				MyArrayAdapter adapterKind = new MyArrayAdapter(sActivity, -1,
						strs);
				listview.setAdapter(adapterKind);
				listview.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {
						switch (position) {
							case 0:
								saveBgImage();
								break;
							case 1:
								handlerPhoto();
								break;
						}
						dialog.cancel();
					}
				});
				dialog.setView(ll);
				dialog.show();
				// Returning false reports the long press as not consumed.
				return false;
			}
		});

		// ///////////////////////////////////////////////////////////////////////////////////
		// / 头像
		ImageView imgHead = (ImageView) headView
				.findViewById(R.id.friends_quan_upside_imgHead);
		Bitmap bmp;
		if ("/data/data/com.fenvoza.campus_ads/files/userHeadPhoto.jpg" != null) {
			bmp = BitmapFactory
					.decodeFile("/data/data/com.fenvoza.campus_ads/files/userHeadPhoto.jpg");
			// Falls back to the default head image when no avatar file exists. Then it draws the
			// result as a circle with a 3-pixel grey border.
			if (bmp == null)
				bmp = BitmapFactory.decodeResource(sActivity.getResources(),
						R.drawable.default_head);
			if (bmp != null) {
				// 将头像处理为带边框的圆形图片
				int color = Color.argb(255, 100, 100, 100);
				bmp = YSImageHandler.toCircleBitmapWithBorder(bmp, 3.0f, color);
				imgHead.setImageBitmap(bmp);
			}
		}

		// Tapping the avatar opens the full-size viewer on the stored avatar file path.
		imgHead.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(sActivity,
						ShowBigImageActivity.class);
				intent.putExtra("PHOTO", "/data/data/com.fenvoza.campus_ads/files/userHeadPhoto.jpg");
				startActivity(intent);
			}
		});

		ImageView imgSex = (ImageView) headView
				.findViewById(R.id.friends_quan_upside_sex);
		String strSex = YSFunctions.getSharedPreferences(sActivity,
				"ysUserSex");
		// Only the exact value "男" shows the boy icon; any other value, including an empty one,
		// shows the girl icon.
		if (strSex.equals("男")) {
			imgSex.setImageResource(R.drawable.boy);
		} else {
			imgSex.setImageResource(R.drawable.girl);
		}

		TextView labNickname = (TextView) headView
				.findViewById(R.id.friends_quan_upside_nickname);
		labNickname.setText(YSFunctions.getSharedPreferences(sActivity,
				"ysUserNickname"));

		// updateFocus repeats this wiring on each resume so the counts stay current.
		TextView labFocusTitle = (TextView) headView
				.findViewById(R.id.friends_quan_upside_focusTitle);
		labFocusTitle.setOnClickListener(new FocusOnClick());
		TextView labFocus = (TextView) headView
				.findViewById(R.id.friends_quan_upside_focusValue);
		labFocus.setOnClickListener(new FocusOnClick());
		labFocus.setText(String.valueOf(YSFunctions.getSharedPreferencesInt(
				sActivity, "ysFocusCount")));
		TextView labFansTitle = (TextView) headView
				.findViewById(R.id.friends_quan_upside_fansTitle);
		labFansTitle.setOnClickListener(new FansOnClick());
		TextView labFans = (TextView) headView
				.findViewById(R.id.friends_quan_upside_fansValue);
		labFans.setOnClickListener(new FansOnClick());
		labFans.setText(String.valueOf(YSFunctions.getSharedPreferencesInt(
				sActivity, "ysFansCount")));

		TextView labSignature = (TextView) headView
				.findViewById(R.id.friends_quan_upside_signature);
		String strSignature = YSFunctions.getSharedPreferences(sActivity,
				"ysUserSignature");
		// With an empty signature the label keeps its layout text.
		if (!strSignature.isEmpty())
			labSignature.setText("签名：" + strSignature);
	}

	/**
	 * 调用系统裁剪图片，裁剪结果存储到fileCut
	 * 
	 * @param uri
	 */
	private void startPhotoZoom(Uri uri) {
		// 调用系统裁剪图片
		Intent intent = new Intent("com.android.camera.action.CROP");
		// Asks for a 1:1 crop scaled to 800 × 800 JPEG. return-data is false, so the image is
		// written to fileCut instead of coming back in the result intent.
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("return-data", false);
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("outputX", 800);
		intent.putExtra("outputY", 800);
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);
		// 裁剪后输出图片的格式
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("output", Uri.fromFile(fileCut));
		// The host activity receives the result under PHOTO_REQUEST_CUT.
		sActivity.startActivityForResult(intent, PHOTO_REQUEST_CUT);
	}

	/**
	 * 保存裁剪后的图片数据 并上传至服务器
	 * 
	 * @param picdata
	 */
	private void sentPicToNext(Intent picdata) {
		// Reads the crop from fileCut and ignores picdata. Nothing happens if that file can't be
		// decoded.
		Bitmap photo = BitmapFactory.decodeFile(fileCut.getPath());
		if (photo != null) {
			// 限制图片最大的width和height都为1000像素
			photo = YSImageHandler.limteMaxSize(photo, 1000, 1000);
			// The bitmap is saved before the upload starts, because AsyncTaskUpload reads this
			// same file.
			YSFunctions.saveBitmap(photo,
					"/data/data/com.fenvoza.campus_ads/files/userHeadPhotoBg.jpg");
			// 异步上传图片到服务器，不阻塞
			new AsyncTaskUpload().execute();

			imgBg.setImageBitmap(photo);
		}
	}

	/**
	 * Sends the saved background as a multipart POST with userId, osType and a binary part named
	 * file. It returns the body on HTTP 200 and an empty string otherwise.
	 */
	public class AsyncTaskUpload extends AsyncTask<Integer, Integer, String> {

		Integer index = 0;

		@Override
		protected String doInBackground(Integer... params) {

			File file = new File(
					"/data/data/com.fenvoza.campus_ads/files/userHeadPhotoBg.jpg");

			HttpClient httpClient = new DefaultHttpClient();// 开启一个客户端 HTTP 请求
			HttpPost httpPost = new HttpPost("http://www.unitopic.example:9999/UpdateFQBgPhoto.ashx");// 创建 HTTP POST 请求
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);// 设置请求的模式
			String strUserId = YSFunctions.getSharedPreferences(sActivity,
					"ysUserID");
			builder.addTextBody("userId", strUserId);
			builder.addTextBody("osType", "ysANDROID");// 发送一个普通的 String 参数
			// 这里的file 就是要上传的文件
			builder.addBinaryBody("file", file, ContentType.DEFAULT_BINARY,
					"file");

			HttpEntity entity = builder.build();
			httpPost.setEntity(entity);

			// 发送请求
			try {
				HttpResponse httpResponse = httpClient.execute(httpPost);
				// 判断返回状态是否为200
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// 获得响应消息
					String strResult = "";
					try {
						strResult = EntityUtils.toString(
								httpResponse.getEntity(), "UTF-8");
					} catch (ParseException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return strResult;
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			// Only reply 4001 shows the success toast; other replies, including an empty one, show
			// nothing.
			if (result != null && result.equals("4001")) {
				YSFunctions.popView(sActivity, "修改背景图片成功!");
			}
			super.onPostExecute(result);
		}
	};
}
