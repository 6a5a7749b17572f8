/*
 * Shows one user's profile page. A header holds the background image, a round head photo, sex,
 * nickname, follow and fan counts and the signature. Below it is a pull-to-refresh list of that
 * user's topics, which are loaded page by page from a server. When the shown user is the logged-in
 * user, the profile comes from shared preferences and fixed local files and loading starts at
 * once. For any other user the profile is first fetched over HTTP, and the header and the first
 * topic load follow from that reply. Each network call runs in an AsyncTask: the background step
 * does the POST, and onPostExecute updates the shared topic list, the adapter and the header on
 * the UI thread. Other screens reach the live instance through static members to drop a deleted
 * topic, ask for a reload, or sync like and comment counts.
 */
package com.fenvoza.campus_ads.find;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.fenvoza.campus_ads.AnimCommon;
import com.fenvoza.campus_ads.MainActivity;
import com.fenvoza.campus_ads.MapGDActivity;
import com.fenvoza.campus_ads.MineActivity;
import com.fenvoza.campus_ads.MyPageDetailActivity;
import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.ShowBigImageActivity;
import com.fenvoza.campus_ads.TopicBigImageActivity;
import com.fenvoza.campus_ads.YSImageHandler;
import com.fenvoza.campus_ads.ysclasses.ImageAsynShowTask;
import com.fenvoza.campus_ads.ysclasses.YSDeviceInfo;
import com.fenvoza.campus_ads.ysclasses.YSFunctions;
import com.fenvoza.campus_ads.ysclasses.YSGlobal;
import com.fenvoza.campus_ads.ysclasses.YSHandlerTopic;
import com.fenvoza.campus_ads.ysclasses.YSNumber;
import com.fenvoza.campus_ads.ysclasses.YSSize;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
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
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// "我的"页面
public class MyPageFragment extends Fragment {
	/**
	 * Request codes for startActivityForResult on the host activity, matched in onActivityResult.
	 * Camera capture and gallery pick both lead to the crop request, and the crop result leads to
	 * sentPicToNext.
	 */
	public static final int PHOTO_REQUEST_TAKEPHOTO = 8001;
	public static final int PHOTO_REQUEST_GALLERY = 8002;
	public static final int PHOTO_REQUEST_CUT = 8003;

	/**
	 * Class_Name is passed to YSHandlerTopic.doDelete when a topic is deleted from this page.
	 */
	public static String Class_Name = "MyPageFragment";
	public static String Class_Name_Detail = "MyPageFragment_Detail";

	/**
	 * Keys of the arguments Bundle read in onCreateView. For another user's page the name, photo
	 * path and photo URL seed uBlock before the server profile arrives. FocusOnClick and
	 * FansOnClick also use User_ID as the extra key for the page owner.
	 */
	public static String User_ID = "User_ID";
	public static String User_Name = "User_Name";
	public static String User_Photo = "User_Photo";
	public static String User_PhotoURL = "User_PhotoURL";

	public static String Activity_ClassString = "activity_ClassString";

	/**
	 * Key of the int argument copied into nFragmentIndex; the constants below are values it can
	 * hold.
	 */
	public static String Fragment_Index = "Fragment_Index";
	public static final int Fragment_FriendQuan = 9001;// 朋友圈
	public static final int Fragment_Mine = 9002;// 我的
	public static final int Fragment_Favorite = 9003;// 我的收藏
	public static final int Fragment_Message = 9004;// 我的消息
	public static final int Fragment_NearPeople = 9005;// 附近人的页面

	/**
	 * tempFile is where the camera writes its shot and fileCut is where the crop activity writes
	 * its output. Both are new files per request and must still be set when onActivityResult reads
	 * them.
	 */
	private File tempFile = null;
	private File fileCut = null;

	private MyListAdapter adapter = null;
	private PullToRefreshListView listView = null;

	// 数据源
	private List<OneTopicInfo> listTopic = new ArrayList<OneTopicInfo>();

	/**
	 * Paging cursor sent as beginTime. It starts at the current time and is reset to it on every
	 * full reload. After each parsed page it holds the time of the last topic, so a pull-up asks
	 * the server for topics from that point on.
	 */
	String strTimeBegin = YSFunctions.getCurrentTime();

	String strUrl = "http://www.sample-host.example:9999/TopicListMy.ashx";
	/**
	 * Set by loadData when a pull-up page holds only a topic already listed. onPostExecute shows a
	 * one-time notice and clears it again.
	 */
	boolean bHaveLoadAll = false;
	/**
	 * True for pull-down and for the first load, false for pull-up. The end-of-list check in
	 * loadData applies only when it is false.
	 */
	boolean bXiaLa = true;
	ImageView imgBg = null;

	/**
	 * Set by both the one-argument constructor and onAttach. Every dialog, preference read,
	 * inflater and intent here uses it, so it must be set before onCreateView runs.
	 */
	private Activity sActivity;
	private FragmentManager fragmentManager;
	/**
	 * Last constructed instance. Both constructors overwrite it, and getInstance() hands it to
	 * other screens without creating one.
	 */
	static MyPageFragment ysInstance = null;
	TextView labTitle = null;
	TextView labNoTopic = null;
	ProgressBar progressBar = null;

	View haveLoadAllView = null;// 已经加载全部帖子的脚部信息

	/**
	 * ID of the user whose page this is, from the User_ID argument. isMySelf compares it with the
	 * stored "ysUserID", and it is sent to the server as the page owner for topics, profile and
	 * follow calls.
	 */
	String strCurrentUserID = "";// 当前显示界面的用户ID

	/**
	 * Static, so it is shared by every instance. MyListAdapter.loadData cancels any task in it
	 * that is still running, then stores only the new one, so at most one topic-load task is
	 * tracked.
	 */
	private static List<MyAsyncTask> listTask = new ArrayList<MyAsyncTask>();
	/**
	 * Generation number of topic loads. Each load task captures it at start, and handlerFilter
	 * bumps it, so a task started earlier returns "-1" and skips both merging and the end-of-load
	 * UI steps.
	 */
	static int nIndexTask = 0;

	/**
	 * Set by reloadData() from other screens, by pull-down and by a filter change. With it set,
	 * reloadData(int) loads even for the same category, and that load clears the list before
	 * merging. onPostExecute resets it after clearing.
	 */
	static boolean bReload = false;

	/**
	 * Other screens set this to the ID of a topic deleted there. onResume removes every listed
	 * topic with that ID and then resets it to an empty string.
	 */
	public static String strDeleteTopicID = "";// 最近删除的那条帖子的topicID;

	OneTopicInfo ysTopic = null;
	Button btnFocus = null;
	/**
	 * Decides where onCreateView takes the profile from and which head photo and nickname every
	 * row shows.
	 */
	boolean bIsMySelf = false;// 是否是自己的页面
	/**
	 * Stays true unless the host activity's class name equals the exact string tested in the
	 * one-argument constructor.
	 */
	boolean bIsMineActivity = true;

	int nFragmentIndex = Fragment_FriendQuan;// 当前的FragmentIndex

	/**
	 * focusType value sent by updateFocus and, after a successful reply, the new uBlock.fansType.
	 * handlerFocus sets it from the current fansType: 0 gives 1, 1 gives 0, 2 gives 3 and 3 gives
	 * 2.
	 */
	int nFocusChange = -1;// 用于记录当前关注重置的值，1代表要关注,0代表要取消关注

	Button btnFilter = null;
	/**
	 * Category position of the last load. reloadData(int) starts a load only when the requested
	 * position differs from it or bReload is set.
	 */
	int nKind = 0;

	String[] arrKind = null;

	/**
	 * Registers itself in ysInstance but sets no activity, so sActivity comes from onAttach and
	 * fragmentManager stays null.
	 */
	public MyPageFragment() {
		ysInstance = this;
	}

	/**
	 * Runs on every attach, so an instance made by the no-argument constructor still has sActivity
	 * before onCreateView.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		sActivity = activity;
	}

	/**
	 * Resets strDeleteTopicID so a deletion recorded for an earlier page is not applied to this
	 * new one.
	 */
	public MyPageFragment(Activity activity) {
		sActivity = activity;
		if (sActivity.getClass().getName()
				.equals("com.fenvoza.guolaiban.FriendQuanActivity"))
			bIsMineActivity = false;

		fragmentManager = sActivity.getFragmentManager();

		ysInstance = this;

		strDeleteTopicID = "";
	}

	/**
	 * Creates an instance only when none has been constructed yet. After that the activity
	 * argument is ignored and the existing instance is returned.
	 */
	public static MyPageFragment getInstance(Activity activity) {
		if (ysInstance == null)
			ysInstance = new MyPageFragment(activity);
		return ysInstance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_my_page, container,
				false);

		progressBar = (ProgressBar) view
				.findViewById(R.id.my_page_progressBar);

		haveLoadAllView = LayoutInflater.from(sActivity).inflate(
				R.layout.topic_load_all, null);

		labTitle = (TextView) view.findViewById(R.id.my_page_title);
		btnFilter = (Button) view.findViewById(R.id.my_page_filter);
		labNoTopic = (TextView) view.findViewById(R.id.my_page_no);
		labNoTopic.setVisibility(View.INVISIBLE);
		labNoTopic.setText("%>_<%暂无帖子");

		// Must run before any load, because MyAsyncTask.loadData reads the topic-type ID from
		// listTopicID at index nTopicTypeIndex.
		initList();

		// Arguments must be set before the fragment is shown. A missing Bundle fails here, and
		// User_ID must be a String for the cast.
		Bundle b = getArguments();
		strCurrentUserID = (String) b.get(User_ID);
		nFragmentIndex = getArguments().getInt(Fragment_Index);

		// Own page: the profile comes from preferences, and the head and background photos come
		// from fixed files kept for the logged-in user. fansType keeps its default 0, and
		// handlerFocus hides the follow button for this case.
		if (isMySelf()) {
			bIsMySelf = true;

			uBlock.nickname = YSFunctions.getSharedPreferences(sActivity,
					"ysUserNickname");

			uBlock.headPhoto = "/data/data/com.fenvoza.campus_ads/files/userHeadPhoto.jpg";
			uBlock.headPhotoURL = "";

			uBlock.bgPhoto = "/data/data/com.fenvoza.campus_ads/files/userHeadPhotoBg.jpg";
			uBlock.sex = YSFunctions.getSharedPreferences(sActivity, "ysUserSex");

			uBlock.focusCount = YSFunctions.getSharedPreferencesInt(sActivity,
					"ysFocusCount");
			uBlock.fansCount = YSFunctions.getSharedPreferencesInt(sActivity,
					"ysFansCount");
			uBlock.signature = YSFunctions.getSharedPreferences(sActivity,
					"ysUserSignature");

			labTitle.setText(YSFunctions.getSharedPreferences(sActivity,
					"ysUserNickname"));

		} else {
			// Another user's page: only name and photo come from the arguments. Sex, counts,
			// signature, fansType and the background URL arrive through task code 8, whose result
			// builds the header and starts the first topic load.
			bIsMySelf = false;

			uBlock.nickname = b.getString(User_Name);
			uBlock.headPhoto = b.getString(User_Photo);
			uBlock.headPhotoURL = b.getString(User_PhotoURL);

			labTitle.setText(uBlock.nickname);

			// 加载用户信息
			YSFunctions.checkNetWork(sActivity);
			// The task's onPostExecute is posted to the UI thread and cannot run before this
			// method returns. So the adapter and listView created below already exist when
			// loadMyInfoResult uses them.
			new MyAsyncTask().execute((Integer) 8);

		}

		// Creates the adapter and the list. It must come before handlerHeaderView, which adds a
		// header to listView, and before adapter.loadData.
		initListView(view);

		handlerBack(view);

		// Own page: header and loading start now. Another user's page: both wait for the profile
		// reply.
		if (bIsMySelf) {
			handlerFilter();
			handlerHeaderView();
			adapter.loadData();
		}

		listView.setAdapter(adapter);

		return view;
	}

	/**
	 * Results arrive here only if the host activity passes them on, since every request is started
	 * with sActivity.startActivityForResult.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PHOTO_REQUEST_TAKEPHOTO: {
			// The shot is in tempFile. It is decoded at most 1200 by 1200 only to check that it is
			// a readable image before cropping that same file.
			Bitmap bmp = YSImageHandler.getBitmapFromFile(
					new File(tempFile.getPath()), 1200, 1200);
			if (bmp != null)
				startPhotoZoom(Uri.fromFile(tempFile));
		}
			break;

		case PHOTO_REQUEST_GALLERY: {
			if (data != null)
				if (data.getData() != null)
					startPhotoZoom(data.getData());
		}
			break;

		// The intent is only checked for null; sentPicToNext reads the cropped image from fileCut,
		// not from the intent.
		case PHOTO_REQUEST_CUT: {
			if (data != null)
				sentPicToNext(data);
		}
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// A reload asked for through reloadData() while the page was hidden fetches category 0
		// afresh here.
		if (bReload)
			reloadData(0);// 刷新这个分类的帖子

		// 如果删除帖子，需要将对应帖子删除
		if (!strDeleteTopicID.isEmpty()) {
			// After a removal, i-- keeps the index on the element shifted into the freed slot, so
			// consecutive matches all go. Example: IDs [7, 7, 9] with 7 deleted removes both 7s
			// and leaves [9].
			for (int i = 0; i < listTopic.size(); i++) {
				OneTopicInfo block = listTopic.get(i);
				if (block.ysTopicID.equals(strDeleteTopicID)) {
					listTopic.remove(i);
					i--;
				}
			}

			if (listTopic.size() == 0)
				labNoTopic.setVisibility(View.VISIBLE);

			adapter.notifyDataSetChanged();

			strDeleteTopicID = "";
		}

		// Also refreshes rows whose like or comment counts were changed through updateTopicZanNum
		// or updateTopicPingNum while the page was hidden.
		adapter.notifyDataSetChanged();
	}

	/**
	 * The adapter is backed by listTopic itself, so removing through it shrinks the shared topic
	 * list.
	 */
	public void removeTopic(OneTopicInfo topicInfo) {
		this.adapter.remove(topicInfo);
		this.adapter.notifyDataSetChanged();
	}

	/**
	 * Only raises the flag. The actual reload happens on the next onResume or the next
	 * reloadData(int) call.
	 */
	public static void reloadData() {
		bReload = true;
	}

	/**
	 * Returns null if no instance has been constructed yet.
	 */
	public static MyPageFragment getInstance() {
		return ysInstance;
	}

	/**
	 * Changes count and liked flag of every listed topic whose topic ID and author ID both match.
	 * The rows show the change after the next notifyDataSetChanged, for example the one in
	 * onResume.
	 */
	public void updateTopicZanNum(String strTopicID, String strUserID,
			boolean bAdd) {
		for (int i = 0; i < listTopic.size(); i++) {
			OneTopicInfo block = listTopic.get(i);
			if (block.ysTopicID.equals(strTopicID)
					&& block.ysUserID.equals(strUserID)) {
				if (bAdd) {
					block.ysZanCount++;
					block.bZan = true;
				} else {
					block.ysZanCount--;
					block.bZan = false;
				}
			}
		}
	}

	/**
	 * Adds one comment to each topic matching both IDs; no method here lowers the count.
	 */
	public void updateTopicPingNum(String strTopicID, String strUserID) {
		for (int i = 0; i < listTopic.size(); i++) {
			OneTopicInfo block = listTopic.get(i);
			if (block.ysTopicID.equals(strTopicID)
					&& block.ysUserID.equals(strUserID)) {
				block.ysPingCount++;
			}
		}
	}

	/**
	 * Example: a pull-down with nKind 0 calls this with 0. The position matches, but bReload is
	 * set, so the cursor is reset to now, the spinner shows and a fresh first page is requested.
	 */
	private void reloadData(int position) {
		if (bReload || position != nKind) {
			nKind = position;
			strTimeBegin = YSFunctions.getCurrentTime();
			if (progressBar != null)
				progressBar.setVisibility(View.VISIBLE);
			adapter.loadData();
		}
	}

	private void initListView(View view) {
		// The adapter wraps listTopic itself, so later edits to the list show after
		// notifyDataSetChanged.
		adapter = new MyListAdapter(sActivity, 0, listTopic);

		this.listView = (PullToRefreshListView) view
				.findViewById(R.id.my_page_listView1);

		// 加载帖子数据
		if (listTopic.size() == 0) {
			// 使用“菊花”等待
			progressBar.setVisibility(View.VISIBLE);

			listTopic.clear();
		} else
			progressBar.setVisibility(View.INVISIBLE);

		// Both ends are active: pull-down refreshes from the newest topic, and pull-up fetches the
		// next page.
		this.listView.setMode(PullToRefreshBase.Mode.BOTH);
		initIndicator();

		// Pull-down sets bReload and bXiaLa so the load replaces the list. Pull-up keeps the list
		// and the cursor, so the next page is appended after strTimeBegin.
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				Log.d("TAG", "onPullDownToRefresh");
				bReload = true;

				bXiaLa = true;
				reloadData(nKind);// 刷新某一类
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				Log.d("TAG", "onPullUpToRefresh");
				bXiaLa = false;
				adapter.loadData();
			}
		});
	}

	private void initIndicator() {
		// (true, false) gives the labels of the pull-down header, and (false, true) gives those of
		// the pull-up footer.
		ILoadingLayout startLabels = listView.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("继续下拉...");
		startLabels.setRefreshingLabel("正在刷新...");
		startLabels.setReleaseLabel("松开刷新...");

		ILoadingLayout endLabels = listView
				.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("继续上拉...");
		endLabels.setRefreshingLabel("正在刷新...");
		endLabels.setReleaseLabel("松开刷新...");
	}

	/**
	 * Finishes the host activity; overridePendingTransition is called right after finish so the
	 * slide-right animation applies.
	 */
	private void handlerBack(View view) {
		ImageView back = (ImageView) view.findViewById(R.id.my_page_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sActivity.finish();
				sActivity.overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
		});
	}

	/**
	 * Button state by fansType: 0 or 2 show "添加关注" in orange, 1 shows "已关注" in green and 3 shows
	 * "互相关注" in white. Any other value keeps the layout's text, and on the owner's own page the
	 * button is hidden.
	 */
	private void handlerFocus(View view) {
		btnFocus = (Button) view.findViewById(R.id.my_page_upside_focus);
		if (isMySelf())
			btnFocus.setVisibility(View.INVISIBLE);
		else {
			if (uBlock.fansType == 0 || uBlock.fansType == 2) {
				btnFocus.setText("添加关注");
				btnFocus.setTextColor(Color.rgb(255, 77, 0));
			} else if (uBlock.fansType == 1) {
				btnFocus.setText("已关注");
				btnFocus.setTextColor(Color.rgb(0, 128, 0));
			} else if (uBlock.fansType == 3) {
				btnFocus.setText("互相关注");
				btnFocus.setTextColor(Color.rgb(255, 255, 255));
			}

			btnFocus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!YSGlobal.bLogin)
						YSFunctions.login(sActivity);
					else {
						if (!YSGlobal.bLogin)
							YSFunctions.login(sActivity);
						else {
							// fansType 0 or 2 send a follow at once with nFocusChange 1 or 3.
							// Types 1 and 3 first ask for confirmation, because they undo a
							// follow.
							if (uBlock.fansType == 0) {
								nFocusChange = 1;
								new MyAsyncTask().execute((Integer) 9);
							} else if (uBlock.fansType == 1
									|| uBlock.fansType == 3) {
								AlertDialog dialog = new AlertDialog.Builder(
										sActivity).create();

								dialog.setTitle("提醒");
								dialog.setMessage("确定要取消该关注?");

								dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
										"取消", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										});
								dialog.setButton(DialogInterface.BUTTON_POSITIVE,
										"确定", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// nFocusChange is set only inside the confirm
												// button, so pressing cancel sends nothing and
												// leaves fansType as it was.
												if (uBlock.fansType == 1)
													nFocusChange = 0;
												else if (uBlock.fansType == 3)
													nFocusChange = 2;
												new MyAsyncTask()
														.execute((Integer) 9);
											}
										});

								dialog.show();

							} else if (uBlock.fansType == 2) {
								nFocusChange = 3;
								new MyAsyncTask().execute((Integer) 9);
							}
						}
					}
				}
			});
		}
	}

	// 更新关注数
	private void updateFans() {
		// Reads the old fansType, so updateFocusResult calls it before overwriting that field.
		// Example: fansType 1 with fansCount 10 gives 9 fans shown, and the stored "ysFocusCount"
		// of the logged-in user drops by one. Types 0 and 2 add one to both instead.
		int n = YSFunctions.getSharedPreferencesInt(sActivity, "ysFocusCount");
		if (uBlock.fansType == 0)// 添加关注
		{
			uBlock.fansCount++;
			n = n + 1;
		} else if (uBlock.fansType == 1 || uBlock.fansType == 3)// 取消关注
		{
			uBlock.fansCount--;
			n = n - 1;
		} else if (uBlock.fansType == 2)// 添加关注
		{
			uBlock.fansCount++;
			n = n + 1;
		}

		YSFunctions.setSharedPreferences(sActivity, "ysFocusCount", n++);

		labFans.setText(String.valueOf(uBlock.fansCount));
	}

	// 判断是否是自己的朋友圈
	private boolean isMySelf() {
		// Before onCreateView has read the User_ID argument, strCurrentUserID is still "" and the
		// comparison is made against that.
		String strUserID = YSFunctions.getSharedPreferences(sActivity, "ysUserID");
		return strUserID.equals(strCurrentUserID);
	}

	/**
	 * Runs from onCreateView for the own page and from loadMyInfoResult for another user. It needs
	 * uBlock filled and listView created, and it sets labFans, which updateFans depends on.
	 */
	private void handlerHeaderView() {
		handlerFilter();

		View headView = LayoutInflater.from(sActivity).inflate(
				R.layout.my_page_upside, null);
		this.listView.getRefreshableView().addHeaderView(headView);

		int screenWidth = YSDeviceInfo.getScreenWidth(sActivity);

		// 背景图
		imgBg = (ImageView) headView.findViewById(R.id.my_page_upside_bg);
		// Uses the local file when it decodes. Otherwise the ysclasses download task fetches
		// bgPhotoURL into that path; for another user loadMyInfoResult deletes the file first, so
		// a download always starts.
		Bitmap bmpBg = BitmapFactory.decodeFile(uBlock.bgPhoto);
		if (bmpBg != null)
			imgBg.setImageBitmap(bmpBg);
		else
			new com.fenvoza.campus_ads.ysclasses.ImageDownloadTask().execute(
					imgBg, uBlock.bgPhoto, uBlock.bgPhotoURL, (Integer) 0);
		ViewGroup.LayoutParams layoutParams = imgBg.getLayoutParams();
		// The height is set to the screen width, so the image area is square: a 1080 px wide
		// screen gives a 1080 px tall background.
		layoutParams.height = screenWidth;// 铺满整个屏幕
		imgBg.setLayoutParams(layoutParams);

		imgBg.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				// The owner gets save, change and cancel; everyone else gets save and cancel. In
				// both menus the last row just closes the dialog.
				if (isMySelf()) {
					String[] items = new String[] { "保存背景图片", "更换背景图片", "取消" };
					final AlertDialog dialog = new AlertDialog.Builder(sActivity)
							.create();

					LinearLayout layout = (LinearLayout) LayoutInflater.from(
							sActivity).inflate(
							R.layout.listview_favorite_report, null);
					ListView listview = (ListView) layout
							.findViewById(R.id.listview_favorite_report_listview);
					MyArrayAdapter2 adapterKind = new MyArrayAdapter2(
							sActivity, -1, items);
					listview.setAdapter(adapterKind);
					listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							switch (position) {
							case 0:
								saveBgImage();
								break;
							case 1:
								handlerPhoto();
								break;
							default:
								break;
							}
							dialog.cancel();
						}
					});

					dialog.setView(layout);
					dialog.show();
				} else {
					String[] items = new String[] { "保存背景图片", "取消" };
					final AlertDialog dialog = new AlertDialog.Builder(sActivity)
							.create();

					LinearLayout layout = (LinearLayout) LayoutInflater.from(
							sActivity).inflate(
							R.layout.listview_favorite_report, null);
					ListView listview = (ListView) layout
							.findViewById(R.id.listview_favorite_report_listview);
					MyArrayAdapter2 adapterKind = new MyArrayAdapter2(
							sActivity, -1, items);
					listview.setAdapter(adapterKind);
					listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							switch (position) {
							case 0:
								saveBgImage();
								break;
							default:
								break;
							}

							dialog.cancel();
						}
					});

					dialog.setView(layout);
					dialog.show();
				}

				// Returning false leaves the long press unconsumed.
				return false;
			}
		});

		// 头像
		ImageView imgHead = (ImageView) headView
				.findViewById(R.id.my_page_upside_imgHead);
		// Same local-then-download scheme as the background, but passing -1 where the background
		// passed 0. A decoded local file is cut to a circle with a 3 px grey border.
		Bitmap bmpHead = BitmapFactory.decodeFile(uBlock.headPhoto);
		if (bmpHead == null)
			new com.fenvoza.campus_ads.ysclasses.ImageDownloadTask().execute(
					imgHead, uBlock.headPhoto, uBlock.headPhotoURL, (Integer) (-1));
		else {
			bmpHead = YSImageHandler.toCircleBitmapWithBorder(bmpHead, 3f,
					Color.argb(255, 100, 100, 100));
			imgHead.setImageBitmap(bmpHead);
		}
		// Passes the local path, so the viewer depends on the file being present at click time.
		imgHead.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(sActivity,
						ShowBigImageActivity.class);
				intent.putExtra("PHOTO", uBlock.headPhoto);
				startActivity(intent);
			}
		});
		handlerFocus(headView);

		ImageView imgSex = (ImageView) headView
				.findViewById(R.id.my_page_upside_sex);
		// Any value other than "男" shows the girl icon. uBlock.sex must not be null here.
		if (uBlock.sex.equals("男"))
			imgSex.setImageResource(R.drawable.boy);
		else
			imgSex.setImageResource(R.drawable.girl);

		TextView labNickname = (TextView) headView
				.findViewById(R.id.my_page_upside_nickname);
		labNickname.setText(uBlock.nickname);

		LinearLayout focusLayout = (LinearLayout) headView
				.findViewById(R.id.my_page_upside_focus_linear);
		focusLayout.setOnClickListener(new FocusOnClick());

		TextView labFocus = (TextView) headView
				.findViewById(R.id.my_page_upside_focusValue);
		labFocus.setText(String.valueOf(uBlock.focusCount));

		LinearLayout fansLayout = (LinearLayout) headView
				.findViewById(R.id.my_page_upside_fans_linear);
		fansLayout.setOnClickListener(new FansOnClick());

		// Kept in a field so updateFans can rewrite the fan count after a follow change.
		labFans = (TextView) headView.findViewById(R.id.my_page_upside_fansValue);
		labFans.setText(String.valueOf(uBlock.fansCount));

		TextView labSignature = (TextView) headView
				.findViewById(R.id.my_page_upside_signature);

		// The signature must not be null. When it is empty, the label keeps its layout text.
		if (!uBlock.signature.isEmpty())
			labSignature.setText("签名：" + uBlock.signature);


	}

	/**
	 * Saves what the view currently shows, at its on-screen size, not the source file. The cache
	 * bitmap is written out before the drawing cache is turned off again.
	 */
	private void saveBgImage() {
		// 构建图片
		imgBg.setDrawingCacheEnabled(true);

		Bitmap bmp = imgBg.getDrawingCache();

		String strFilePath = YSImageHandler.getFileName();

		YSFunctions.saveBitmap(bmp, strFilePath);

		YSFunctions.showToast(sActivity, "图片已保存在：" + strFilePath);

		imgBg.setDrawingCacheEnabled(false);
	}

	/**
	 * Each time the dialog opens, the type lists are rebuilt from preferences, and the row at
	 * nTopicTypeIndex gets the check mark.
	 */
	private void handlerFilter() {
		btnFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				initList();
				final AlertDialog dialog = new AlertDialog.Builder(sActivity)
						.create();

				LinearLayout layout = (LinearLayout) LayoutInflater.from(sActivity)
						.inflate(R.layout.listview_favorite_report, null);
				ListView listview = (ListView) layout
						.findViewById(R.id.listview_favorite_report_listview);
				MyArrayAdapter adapterKind = new MyArrayAdapter(sActivity,
						nTopicTypeIndex, listTopicType);
				listview.setAdapter(adapterKind);
				listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						YSFunctions.checkNetWork(sActivity);
						if (MainActivity.sNetOk) {
							// The last row ("取消") and the current choice do nothing. Otherwise
							// nIndexTask is bumped first, so a load already in flight is ignored.
							// The list is cleared for instant feedback, and reloadData() sets
							// bReload so that reloadData(0) loads even though nKind stays 0.
							if (position != listTopicType.size() - 1
									&& position != nTopicTypeIndex) {
								btnFilter.setText(listTopicType.get(position));
								nTopicTypeIndex = position;
								nIndexTask++;
								listTopic.clear();
								adapter.notifyDataSetChanged();
								reloadData();
								reloadData(0);// 刷新所有帖子
							}
						}
						dialog.cancel();
					}
				});

				dialog.setView(layout);
				dialog.show();
			}
		});

	}

	/**
	 * Selected row in listTopicType. The same index picks the topicType ID from listTopicID in
	 * MyAsyncTask.loadData.
	 */
	int nTopicTypeIndex = 0;
	String strTopicType = "-1";
	List<String> listSchoolID = new ArrayList<String>();
	List<String> listTopicType = new ArrayList<String>();
	List<String> listTopicID = new ArrayList<String>();

	/**
	 * Rows line up by index: 0 is "-1"/"校园", 1 is "0"/"所有类别", and server types follow. Only
	 * listTopicType gets the trailing "取消", so with two stored types the ID list has 4 entries and
	 * the label list 5. Both lists are cleared only after the stored string parses as JSON, so a
	 * parse failure leaves them as they were.
	 */
	private void initList() {
		String strTemp = YSFunctions.getSharedPreferences(sActivity,
				"Key_TopicTypeList");
		try {
			JSONArray arr = new JSONArray(strTemp);
			listTopicID.clear();
			listTopicID.add("-1");
			listTopicID.add("0");
			listTopicType.clear();
			listTopicType.add("校园");
			listTopicType.add("所有类别");
			if (arr != null && arr.length() > 0)
				for (int i = 0; i < arr.length(); i++) {
					JSONObject jsonObject = arr.getJSONObject(i);
					listTopicID.add(jsonObject.getString("topicID"));
					listTopicType.add(jsonObject.getString("topicType"));
				}
			listTopicType.add("取消");

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private MyArrayAdapter2 adapterPhoto = null;

	// 更换头像
	private void handlerPhoto() {
		final AlertDialog dialog = new AlertDialog.Builder(sActivity).create();

		LinearLayout layout = (LinearLayout) LayoutInflater.from(sActivity)
				.inflate(R.layout.listview_sex, null);
		((TextView) layout.findViewById(R.id.listview_sex_title))
				.setText("请选择更换头像方式");
		ListView listview = (ListView) layout
				.findViewById(R.id.listview_sex_listview1);
		String[] items = new String[] { "拍照", "从手机相册选择", "取消" };
		adapterPhoto = new MyArrayAdapter2(sActivity, -1, items);
		listview.setAdapter(adapterPhoto);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position == 0) {
					// 拍照
					Intent cameraintent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera writes straight into this new file, and onActivityResult reads
					// tempFile back, so the field must still be set then.
					tempFile = new File(YSImageHandler.getFileName());
					cameraintent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(tempFile));
					sActivity
							.startActivityForResult(cameraintent, PHOTO_REQUEST_TAKEPHOTO);

				} else if (position == 1) {
					// 从相册选择
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("image/*");
					// A chooser over ACTION_GET_CONTENT for any image type; the picked Uri goes to
					// startPhotoZoom.
					sActivity.startActivityForResult(
							Intent.createChooser(intent, "选择图片"),
							PHOTO_REQUEST_GALLERY);
				}

				dialog.cancel();
			}
		});

		dialog.setView(layout);
		dialog.show();

	}

	// 保存到本地，并向服务器发送请求
	private void sentPicToNext(Intent picdata) {
		// Reads the crop output from fileCut and ignores the intent's content. If the file cannot
		// be decoded, nothing changes.
		Bitmap photo = BitmapFactory.decodeFile(fileCut.getPath());
		if (photo != null) {
			photo = YSImageHandler.limteMaxSize(photo, 1000, 1000);

			String strFilePath = "/data/data/com.fenvoza.campus_ads/files/userHeadPhotoBg.jpg";

			// The upload task reads this same fixed path, so the file is written before the task
			// is started. The crop file is deleted afterwards.
			YSFunctions.saveBitmap(photo, strFilePath);

			if (fileCut.exists())
				fileCut.delete();

			// 向服务器发送请求
			AsyncTaskUpload uploadTask = new AsyncTaskUpload();
			uploadTask.execute();

			imgBg.setImageBitmap(photo);
		}
	}

	// 启动系统裁剪
	private void startPhotoZoom(Uri uri) {
		// Asks a crop activity for a square 1200 by 1200 JPEG. With return-data false, the result
		// is written to fileCut through EXTRA_OUTPUT and not carried back in the intent.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("return-data", false);
		intent.putExtra("noFaceDetection", true); // no face detection

		// 设置要显示的图像大小
		intent.putExtra("outputX", 1200);
		intent.putExtra("outputY", 1200);

		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG
				.toString());
		fileCut = new File(YSImageHandler.getFileName());
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(fileCut));

		sActivity.startActivityForResult(intent, PHOTO_REQUEST_CUT);
	}

	// 上传背景图片
	public class AsyncTaskUpload extends AsyncTask<Integer, Integer, String> {
		Integer index = 0;

		@Override
		protected String doInBackground(Integer... params) {
			File file = new File(
					"/data/data/com.fenvoza.campus_ads/files/userHeadPhotoBg.jpg");
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(
					"http://www.sample-host.example:9999/UpdateFQBgPhoto.ashx");

			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			String strUserId = YSFunctions.getSharedPreferences(sActivity,
					"ysUserID");
			builder.addTextBody("userId", strUserId);
			builder.addTextBody("osType", "ysANDROID");
			builder.addBinaryBody("file", file, ContentType.DEFAULT_BINARY,
					"file");
			HttpEntity entity = builder.build();
			post.setEntity(entity);

			try {
				HttpResponse response = client.execute(post);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String resultString = "";
					try {
						resultString = EntityUtils.toString(response.getEntity(),
								"UTF-8");
					} catch (ParseException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return resultString;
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
			// Only the reply "4001" shows the success popup; every other reply is silent.
			if (result != null && result.equals("4001"))
				YSFunctions.popView(sActivity, "修改背景图片成功!");

			super.onPostExecute(result);
		}
	}

	/**
	 * Assigned in handlerHeaderView.
	 */
	TextView labFans;

	/**
	 * params[0] picks the job: 0 loads a topic page (params[1] is the generation number), 1 sends
	 * a like toggle (params[1] is the topic), 8 loads the page owner's profile and 9 sends a
	 * follow change. doInBackground only does the HTTP work and fills listNew and bClearList; the
	 * list and views are changed in onPostExecute on the UI thread.
	 */
	public class MyAsyncTask extends AsyncTask<Object, Integer, String> {
		int nIndex = -1;
		int nIndex2 = -1;
		OneTopicInfo topic = null;
		List<OneTopicInfo> listNew = new ArrayList<OneTopicInfo>();
		boolean bClearList = false;

		@Override
		protected String doInBackground(Object... params) {

			nIndex = (Integer) params[0];// 0代表加载帖子，1代表点赞

			String result = "";
			if (nIndex == 0) {
				nIndex2 = (Integer) params[1];
				result = loadData();
			} else if (nIndex == 1) {
				topic = (OneTopicInfo) params[1];
				result = updateZanToServer();
			} else if (nIndex == 8)
				result = loadMyInfo();
			else if (nIndex == 9) {
				result = updateFocus();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (nIndex == 0) {
				// Merges only results other than "-1" from the current generation. If the load
				// started as a refresh, the list is cleared first and bReload is reset. New topics
				// already listed, matched by author and topic ID, are skipped.
				if (!result.equals("-1") && adapter != null) {
					if (nIndex2 == nIndexTask) {
						if (bClearList) {
							listTopic.clear();
							bReload = false;
						}
						for (OneTopicInfo t : listNew)
							if (!isExistID(t))
								listTopic.add(t);
						adapter.notifyDataSetChanged();
					}
				}

				// 加载完毕
				if (nIndex2 == nIndexTask) {
					listView.onRefreshComplete();
					if (bHaveLoadAll) {
						bHaveLoadAll = false;
						YSFunctions.popView(sActivity, "已加载全部帖子");
					}

					if (listTopic.size() == 0)
						labNoTopic.setVisibility(View.VISIBLE);
					else
						labNoTopic.setVisibility(View.INVISIBLE);

					progressBar.setVisibility(View.INVISIBLE);
				}

			} else if (nIndex == 1) {
				// "2001" and "2101" need no action. For "5003" the topic is dropped from the list
				// with a warning, and any other reply, including "", is ignored. The count change
				// made in updateZanToServer stays either way.
				if (result.equals("2001") || result.equals("2101")) {

				} else if (result.equals("5003")) {
					YSFunctions.popWarnView(sActivity, "操作失败,因为帖子已经不存在!");
					listTopic.remove(topic);
					adapter.notifyDataSetChanged();
				}
			} else if (nIndex == 8)
				loadMyInfoResult(result);
			else if (nIndex == 9) {
				updateFocusResult(result);
			}

			super.onPostExecute(result);
		}

		/**
		 * Each connection, read and pool wait times out after 3000 ms. The request carries the
		 * page owner, the logged-in user, the selected type ID and the paging cursor.
		 */
		private String loadData() {
			// 新建HttpPost对象
			HttpClient httpClient = new DefaultHttpClient();

			// 设置HTTP连接超时和Socket缓存超时
			HttpParams httpParameters = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
			HttpConnectionParams.setSoTimeout(httpParameters, 3000);
			ConnManagerParams.setTimeout(httpParameters, 3000);

			HttpPost httpPost = new HttpPost(strUrl);
			List<NameValuePair> myParams = new ArrayList<NameValuePair>();
			String strUserId = YSFunctions.getSharedPreferences(sActivity,
					"ysUserID");

			strTopicType = listTopicID.get(nTopicTypeIndex);

			myParams.add(new BasicNameValuePair("topicUserID", strCurrentUserID));// 显示这个用户的帖子
			myParams.add(new BasicNameValuePair("userId", strUserId));// 登录用户号
			myParams.add(new BasicNameValuePair("topicType", strTopicType));
			myParams.add(new BasicNameValuePair("beginTime", strTimeBegin));
			myParams.add(new BasicNameValuePair("osType", "ysANDROID"));

			try {
				HttpEntity entity = new UrlEncodedFormEntity(myParams, "UTF-8");
				httpPost.setEntity(entity);
				HttpResponse httpResponse = httpClient.execute(httpPost);

				// Checked as soon as the response arrives and before parsing, so a load replaced
				// by a filter change leaves strTimeBegin and listNew untouched.
				if (nIndex2 != nIndexTask)// 表示已经重新加载，本次数据无效
					return "-1";

				httpResponse.toString();

				// Takes bReload as it is at response time; onPostExecute clears the list only when
				// this is true.
				bClearList = bReload;

				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String result = EntityUtils.toString(httpResponse.getEntity(),
							"UTF-8");
					try {

						// 表示该值是帖子的个数，或者错误
						if (result.length() < 8 && !result.isEmpty()) {
							int nCount = Integer.parseInt(result);
							YSFunctions.setSharedPreferences(sActivity,
									"ysTopicCount", nCount);
							return "";
						} else {
							JSONArray arrTopics = new JSONArray(result);

							// The first element's ysCount1 is stored as "ysTopicCount".
							if (arrTopics.length() > 0) {
								JSONObject topicDir = arrTopics.getJSONObject(0);
								YSFunctions.setSharedPreferences(sActivity,
										"ysTopicCount", topicDir.getInt("ysCount1"));
							}

							for (int i = 0; i < arrTopics.length(); i++) {
								JSONObject topicDir = arrTopics.getJSONObject(i);

								OneTopicInfo topic = new OneTopicInfo();

								topic.ysUserNickname = topicDir
										.getString("ysUserNickname");
								topic.ysTopicID = topicDir.getString("ysTopicID");
								topic.ysTopicType = topicDir.getString("ysTopicType");
								topic.ysUserID = topicDir.getString("ysUserID");
								topic.ysUserSex = topicDir.getString("ysUserSex");
								topic.ysTopicContent = topicDir
										.getString("ysTopicContent");
								topic.ysTopicTime = topicDir.getString("ysTopicTime");
								// Overwritten for every topic, so after the loop the cursor holds
								// the time of the last topic in the page.
								strTimeBegin = topic.ysTopicTime;
								topic.ysTopicPlace = topicDir
										.getString("ysTopicPlace");
								topic.ysTopicLongitude = (float) topicDir
										.getDouble("ysTopicLongitude");
								topic.ysTopicLatitude = (float) topicDir
										.getDouble("ysTopicLatitude");
								topic.ysPhoneType = topicDir.getString("ysPhoneType");
								topic.ysZanCount = topicDir.getInt("ysZanCount");
								topic.ysPingCount = topicDir.getInt("ysPingCount");
								topic.ysZhuanCount = topicDir.getInt("ysZhuanCount");
								topic.ysReadCount = topicDir.getInt("ysReadCount");
								topic.ysReportCount = topicDir
										.getInt("ysReportCount");
								topic.ysIsLimited = topicDir.getBoolean("ysIsLimited");
								topic.cellHeight = 0f;
								topic.ysImageCount = topicDir
										.getInt("ysImageCount");
								topic.bZan = topicDir.getBoolean("ysIsZan");
								topic.imgWidth = topicDir.getInt("imgWidth");
								topic.imgHeight = topicDir.getInt("imgHeight");

								// The local head path keeps only the last URL segment. Example:
								// ysUserPhoto "a/b/c.jpg" gives a path ending in
								// ".../temp/headc.jpg".
								String strUserPhotoURL = String.format("%s%s",
										"http://www.sample-host.example:9999/",
										topicDir.get("ysUserPhoto"));
								String[] arrTemp = strUserPhotoURL.split("/");
								String strUserPhoto = String
										.format(
												"%s%s",
												"/data/data/com.fenvoza.campus_ads/files/temp/head",
												arrTemp[arrTemp.length - 1]);// 本地路径；

								topic.ysUserPhoto = strUserPhoto;
								topic.ysUserPhotoURL = strUserPhotoURL;

								String strTopicImageURL = String.format("%s%s",
										"http://www.sample-host.example:9999/",
										topicDir.get("ysTopicImage"));
								topic.topicImageURL = strTopicImageURL;// 大图路径

								// Example: with ysTopicImage "x/u1/img/p5", the URL splits into
								// [..., "x", "u1", "img", "p5"], so segments length-3 and length-1
								// are "u1" and "p5". That gives ".../temp/u1p5b" for the large
								// image and ".../temp/u1p5tb" as the thumbnail prefix.
								arrTemp = strTopicImageURL.split("/");

								String strTopicImage = String
										.format(
												"%s%s%sb",
												"/data/data/com.fenvoza.campus_ads/files/temp/",
												arrTemp[arrTemp.length - 3],
												arrTemp[arrTemp.length - 1]);

								String strTopicImageTemp = String
										.format(
												"%s%s%stb",
												"/data/data/com.fenvoza.campus_ads/files/temp/",
												arrTemp[arrTemp.length - 3],
												arrTemp[arrTemp.length - 1]);

								topic.ysTopicImage = strTopicImage;
								topic.ysTopicImageTemp = strTopicImageTemp;

								// 表示到列表底部了,只有在上拉时才会触发这个
								if (arrTopics.length() == 1 && !bClearList
										&& isExistID(topic) && !bXiaLa) {
									bHaveLoadAll = true;
									break;
								} else {
									listNew.add(topic);
								}
							}

							// "0" also covers an empty array; it is merged as no new topics.
							return "0";

						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// "-1" covers a non-200 status, a JSON error and an I/O error. onPostExecute then
			// merges nothing, but the current generation still ends its refresh.
			return "-1";
		}

		/**
		 * The click handler has already flipped bZan, so the count follows the new state here.
		 * Example: count 5 and not liked becomes bZan true, count 6 and zanType "1"; unliking from
		 * 6 gives count 5 and zanType "0".
		 */
		private String updateZanToServer() {
			// 新建HttpPost对象
			HttpClient httpClient = new DefaultHttpClient();

			// 设置HTTP连接超时和Socket缓存超时
			HttpParams httpParameters = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
			HttpConnectionParams.setSoTimeout(httpParameters, 3000);
			ConnManagerParams.setTimeout(httpParameters, 3000);
			HttpPost httpPost = new HttpPost(
					"http://www.sample-host.example:9999/NewZan.ashx");

			List<NameValuePair> myParams = new ArrayList<NameValuePair>();
			String strTopicID = topic.ysTopicID;
			String strTopicUserID = topic.ysUserID;// 发帖子的人ID
			String strUserID = YSFunctions.getSharedPreferences(sActivity,
					"ysUserID");// 我的ID
			String strZanType = "0";

			if (topic.bZan) {
				strZanType = "1";
				topic.ysZanCount++;
			} else
				topic.ysZanCount--;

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

				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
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
		 * Sends the page owner as userId and the logged-in user as userIdFans. The reply body is
		 * returned on HTTP 200, and "" otherwise.
		 */
		private String loadMyInfo() {
			// 新建HttpPost对象
			HttpClient httpClient = new DefaultHttpClient();

			// 设置HTTP连接超时和Socket缓存超时
			HttpParams httpParameters = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
			HttpConnectionParams.setSoTimeout(httpParameters, 3000);
			ConnManagerParams.setTimeout(httpParameters, 3000);

			String strUrl = "http://www.sample-host.example:9999/SimpleUserInfo.ashx";
			HttpPost httpPost = new HttpPost(strUrl);

			List<NameValuePair> myParams = new ArrayList<NameValuePair>();
			String strFansID = YSFunctions.getSharedPreferences(sActivity,
					"ysUserID");

			myParams.add(new BasicNameValuePair("userId", strCurrentUserID));// 被加关注的人的ID
			myParams.add(new BasicNameValuePair("userIdFans", strFansID));// 加关注的人的ID
			myParams.add(new BasicNameValuePair("osType", "ysANDROID"));

			try {
				HttpEntity entity = new UrlEncodedFormEntity(myParams, "UTF-8");

				httpPost.setEntity(entity);
				HttpResponse httpResponse = httpClient.execute(httpPost);

				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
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

		// 加载用户详细信息结果
		private void loadMyInfoResult(String result) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				if (jsonObject != null) {

					uBlock.signature = jsonObject.getString("ysUserSignature");
					uBlock.sex = jsonObject.getString("ysUserSex");
					uBlock.fansCount = jsonObject.getInt("ysFansCount");
					uBlock.focusCount = jsonObject.getInt("ysFocusCount");
					uBlock.fansType = jsonObject.getInt("ysFocusType");

					// 如果存在，先删除
					File imgFile = new File(
							"/data/data/com.fenvoza.campus_ads/files/userHeadPhotoBgPeople.jpg");

					// Deletes the cached background of the last other user viewed, so
					// handlerHeaderView downloads this user's background afresh.
					if (imgFile.exists())
						imgFile.delete();

					String strPhotoBgURL = "http://www.sample-host.example:9999/"
							+ jsonObject.getString("ysUserPhoto");
					// Example: ysUserPhoto "head/u7.jpg" gives a background URL ending in
					// "head/u7bg.jpg".
					strPhotoBgURL = strPhotoBgURL.replaceAll(".jpg", "bg.jpg");

					uBlock.bgPhotoURL = strPhotoBgURL;

					uBlock.bgPhoto = "/data/data/com.fenvoza.campus_ads/files/userHeadPhotoBgPeople.jpg";

					// Builds the header now that uBlock is complete, then starts the first topic
					// load. adapter already exists because initListView ran in onCreateView.
					handlerHeaderView();
					adapter.loadData();

				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * focusType carries nFocusChange. The reply body is returned on HTTP 200, and "" on
		 * failure.
		 */
		private String updateFocus() {
			// 设置要添加关注用户的ID
			HttpClient httpClient = new DefaultHttpClient();

			// 设置HTTP连接超时和Socket缓存超时
			HttpParams httpParameters = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
			HttpConnectionParams.setSoTimeout(httpParameters, 3000);
			ConnManagerParams.setTimeout(httpParameters, 3000);
			HttpPost httpPost = new HttpPost(
					"http://www.sample-host.example:9999/FocusAdd.ashx");

			List<NameValuePair> myParams = new ArrayList<NameValuePair>();
			String strUserID = strCurrentUserID;// 被添加关注的人
			String strUserIDFans = YSFunctions.getSharedPreferences(sActivity,
					"ysUserID");// 关注人
			String strFocusType = String.valueOf(nFocusChange);

			myParams.add(new BasicNameValuePair("userId", strUserID));
			myParams.add(new BasicNameValuePair("userIdFans", strUserIDFans));
			myParams.add(new BasicNameValuePair("focusType", strFocusType));
			myParams.add(new BasicNameValuePair("osType", "ysANDROID"));

			try {
				HttpEntity entity = new UrlEncodedFormEntity(myParams, "UTF-8");

				httpPost.setEntity(entity);
				HttpResponse httpResponse = httpClient.execute(httpPost);

				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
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

		// 添加关注返回结果
		private void updateFocusResult(String result) {
			// "2001" and "" stop here with nothing changed; any other reply counts as success.
			if (result.equals("2001") || result.isEmpty()) {
				return;
			} else {
				// The label follows the old fansType: 0 becomes "已关注", 1 or 3 become "添加关注", and 2
				// becomes "互相关注".
				if (uBlock.fansType == 0)// 添加关注
				{
					YSFunctions.popView(sActivity, "关注成功");
					btnFocus.setText("已关注");
					btnFocus.setTextColor(Color.rgb(0, 128, 0));
				} else if (uBlock.fansType == 1 || uBlock.fansType == 3)// 取消关注
				{
					YSFunctions.popView(sActivity, "取消关注成功");
					btnFocus.setText("添加关注");
					btnFocus.setTextColor(Color.rgb(255, 77, 0));
				} else if (uBlock.fansType == 2)// 添加关注
				{
					YSFunctions.popView(sActivity, "关注成功");
					btnFocus.setText("互相关注");
					btnFocus.setTextColor(Color.rgb(255, 255, 255));
				}
			}

			// updateFans must run before the assignment, because it decides between adding and
			// subtracting from the old fansType.
			updateFans();
			uBlock.fansType = nFocusChange;

			// If the reply is a JSON object, its counts are stored and replace the "ysFocusCount"
			// that updateFans just adjusted. A non-JSON reply is only logged.
			try {
				JSONObject jsonObject = new JSONObject(result);
				if (jsonObject != null) {
					YSFunctions.setSharedPreferences(sActivity, "ysTopicCount",
							jsonObject.getInt("ysTopicCount"));
					YSFunctions.setSharedPreferences(sActivity, "ysFansCount",
							jsonObject.getInt("ysFansCount"));
					YSFunctions.setSharedPreferences(sActivity, "ysFocusCount",
							jsonObject.getInt("ysFocusCount"));
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * A topic counts as present when both author ID and topic ID match a listed one; the
		 * search is a linear scan of listTopic.
		 */
		Boolean isExistID(OneTopicInfo topicT) {
			Boolean b = false;
			for (int i = 0; i < listTopic.size(); i++) {
				OneTopicInfo topic = listTopic.get(i);
				if (topicT.ysUserID.equals(topic.ysUserID)
						&& topicT.ysTopicID.equals(topic.ysTopicID)) {
					b = true;
					break;
				}
			}
			return b;
		}
	}

	/**
	 * The resource argument is used as the checked row index: getView is overridden and inflates
	 * its own row, so it is never a layout here. Example: with nTopicTypeIndex 1, the "所有类别" row
	 * gets the check mark.
	 */
	private class MyArrayAdapter extends ArrayAdapter<String> {
		private int index = -1;

		public MyArrayAdapter(Context context, int resource, List<String> items) {
			super(context, resource, items);
			index = resource;
		}

		@Override
		public boolean isEnabled(int position) {
			return super.isEnabled(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(sActivity).inflate(
					R.layout.list_item_textview_middle, null);
			TextView textView = (TextView) view
					.findViewById(R.id.list_item_textview_middle_textview1);

			textView.setText(getItem(position));

			// Rows 0 and 1, the two fixed types, are blue, and the last row, cancel, is red.
			if (position == 0 || position == 1) {
				textView.setTextColor(0xff007aff);
			} else if (position == this.getCount() - 1) {
				textView.setTextColor(Color.RED);
			}

			if (index != -1) {
				if (position == index) {
					ImageView img = (ImageView) view
							.findViewById(R.id.list_item_textview_middle_check);
					img.setImageResource(R.drawable.check1);
				}
			}

			return view;
		}
	}

	private class MyArrayAdapter2 extends ArrayAdapter<String> {

		private int index = -1;

		/**
		 * Receives -1, and the last row is drawn red. A new row is inflated on each call, with
		 * convertView ignored.
		 */
		public MyArrayAdapter2(Context context, int resource, String[] items) {
			super(context, resource, items);
			index = resource;
		}

		@Override
		public boolean isEnabled(int position) {
			return super.isEnabled(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(sActivity).inflate(
					R.layout.list_item_middle, null);
			TextView textView = (TextView) view
					.findViewById(R.id.list_item_middle_text);

			textView.setText(getItem(position));

			if (position == this.getCount() - 1) {
				textView.setTextColor(Color.RED);
			}

			return view;
		}

	}

	/**
	 * Opens MineActivity on the follow list of the page owner and sets a push-left transition
	 * through AnimCommon.
	 */
	private class FocusOnClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(sActivity, MineActivity.class);
			intent.putExtra(MineActivity.TAG_INDEX_FRAGMENT,
					MineActivity.KEY_MINE_FOCUS_FRAGMENT);
			intent.putExtra(User_ID, strCurrentUserID);
			startActivity(intent);

			AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
		}
	}

	/**
	 * Same as FocusOnClick, but opens the fan list fragment.
	 */
	private class FansOnClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(sActivity, MineActivity.class);
			intent.putExtra(MineActivity.TAG_INDEX_FRAGMENT,
					MineActivity.KEY_MINE_FANS_FRAGMENT);
			intent.putExtra(User_ID, strCurrentUserID);
			startActivity(intent);

			AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
		}

	}

	/**
	 * Grid of one topic's image thumbnails. The list passed in must hold that topic first; the
	 * cell count is its ysImageCount, and getItem returns the position itself.
	 */
	public class MyGridAdapter extends ArrayAdapter<Object> {

		private LayoutInflater mInflater;
		private OneTopicInfo topic;

		public MyGridAdapter(Context context, int resource, List<Object> objects) {
			super(context, resource, objects);
			mInflater = LayoutInflater.from(context);
			topic = (OneTopicInfo) objects.get(0);// 只有一个
		}

		@Override
		public int getCount() {
			return topic.ysImageCount;
		}

		@Override
		public Integer getItem(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Log.i("message", "This is position:" + position);

			YSDeviceInfo.getScreenWidth(sActivity);

			ViewHolder holder = null;
			if (convertView == null) {
				Log.d("message", "convertView == null,Then inflate and findViewById");
				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.list_item_image, null);

				holder.imgTopic = (ImageView) convertView
						.findViewById(R.id.list_item_image_image);
				holder.labText = (TextView) convertView
						.findViewById(R.id.list_item_image_text);

				// The image view carries its label as tag, so the download task can hide the
				// placeholder text once the image is set.
				holder.imgTopic.setTag(holder.labText);

				// 保存
				convertView.setTag(holder);
			} else {
				Log.d("message", "convertView != null,Then findViewById(get Holder)");
				holder = (ViewHolder) convertView.getTag();
			}

			if (convertView != null) {
				Log.d("message", "convertView != null,Then SetValue");

				// A single image gets the size computed by YSFunctions.getTopicNewSize;
				// multi-image cells keep the layout size.
				if (topic.ysImageCount == 1) {
					YSSize sz = YSFunctions.getTopicNewSize(topic);
					ViewGroup.LayoutParams layoutParams = holder.imgTopic
							.getLayoutParams();
					layoutParams.width = sz.getWidth();
					layoutParams.height = sz.getHeight();

					holder.imgTopic.setLayoutParams(layoutParams);// 设置图片大小
				}

				handlerImageClick(holder.imgTopic, position);

				holder.labText.setVisibility(View.VISIBLE);

				// Until an image arrives, a random text from MainActivity.listImageText is shown
				// in a random colour. It is hidden when that list is empty.
				if (MainActivity.listImageText.size() > 0) {
					holder.labText
							.setText(MainActivity.listImageText.get((int) (Math
									.random()
									* MainActivity.listImageText.size() - 1)));

					holder.labText.setTextColor(Color.rgb(
							(int) (Math.random() * 255),
							(int) (Math.random() * 255),
							(int) (Math.random() * 255)));

				} else
					holder.labText.setVisibility(View.INVISIBLE);

				// Thumbnail cache name is the prefix plus the position, for example
				// ".../temp/u1p5tb2.jpg" for the third image. A cached file is shown directly, and
				// a missing one is downloaded.
				String strImageName = topic.ysTopicImageTemp + position + ".jpg";
				File fileImage = new File(strImageName);
				if (fileImage.exists())
					new ImageAsynShowTask().execute(holder.imgTopic, strImageName);

				else {
					setViewImage(holder.imgTopic, position, 0);
				}
			}

			return convertView;
		}

		// topic 图片的点击
		private void handlerImageClick(ImageView imageView, final int position) {
			final int index = position;
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(sActivity, TopicBigImageActivity.class);
					intent
							.putExtra(
									TopicBigImageActivity.TAG_IMAGE_INDEX,
									index);
					Bundle bundle = new Bundle();
					bundle.putSerializable(
							TopicBigImageActivity.TAG_TOPIC, topic);
					intent.putExtras(bundle);

					startActivity(intent);
				}
			});
		}

		/**
		 * The task reads params[0] as the image position and params[1] as the target view.
		 */
		public void setViewImage(ImageView v, Object block, int index) {
			new ImageDownloadTask().execute(block, v, index);
		}

		// 下载图片
		private class ImageDownloadTask extends AsyncTask<Object, Object, Bitmap> {
			private ImageView imageView = null;

			@Override
			protected Bitmap doInBackground(Object... params) {
				Bitmap bmp = null;
				imageView = (ImageView) params[1];

				Integer index = (Integer) params[0];
				try {
					File file = new File(topic.ysTopicImageTemp + index + ".jpg");
					if (!file.exists()) {

						URL url = new URL(topic.topicImageURL + "tb" + index + ".jpg");
						InputStream inputStream = url.openStream();

						try {
							byte[] imgData = YSImageHandler.readInputStream(inputStream);
							bmp = BitmapFactory.decodeByteArray(imgData, 0,
									imgData.length);

							if (MainActivity.sNetOk && bmp != null) {
								String strFilePath = topic.ysTopicImageTemp + index
										+ ".jpg";

								YSFunctions.saveBitmap(bmp, strFilePath);
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					} else
						bmp = BitmapFactory.decodeFile(topic.ysTopicImageTemp
								+ index + ".jpg");
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				return bmp;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				imageView.setImageBitmap(result);

				TextView txt = (TextView) imageView.getTag();
				txt.setVisibility(View.INVISIBLE);
			}
		}

		private class ViewHolder {
			public ImageView imgTopic;
			public TextView labText;
		}

	}

	/**
	 * mList is the same object as listTopic, so count and items always reflect the shared list.
	 */
	public class MyListAdapter extends ArrayAdapter<OneTopicInfo> {

		private LayoutInflater mInflater;
		private List<OneTopicInfo> mList;

		public MyListAdapter(Context context, int resource,
				List<OneTopicInfo> objects) {
			super(context, resource, objects);
			mInflater = LayoutInflater.from(context);
			mList = objects;
		}

		@Override
		public int getCount() {
			return mList == null ? 0 : mList.size();
		}

		@Override
		public OneTopicInfo getItem(int position) {
			return mList.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Log.i("message", "This is position:" + position);

			int screenWidth = YSDeviceInfo.getScreenWidth(sActivity);

			ViewHolder holder = null;
			if (convertView == null) {
				Log.d("message", "convertView == null,Then inflate and findViewById");
				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.list_item_city_hui, null);
				holder.imgHead = (ImageView) convertView
						.findViewById(R.id.list_item_city_hui_head);
				holder.nickname = (TextView) convertView
						.findViewById(R.id.list_item_city_hui_nickname);
				holder.imgMore = (ImageView) convertView
						.findViewById(R.id.list_item_city_hui_more);
				holder.imgDelete = (ImageView) convertView
						.findViewById(R.id.list_item_city_hui_delete);
				holder.labTime = (TextView) convertView
						.findViewById(R.id.list_item_city_hui_time);
				holder.labDistance = (TextView) convertView
						.findViewById(R.id.list_item_city_hui_distance);
				holder.labTopicContent = (TextView) convertView
						.findViewById(R.id.list_item_city_hui_content);
				holder.gridView = (GridView) convertView
						.findViewById(R.id.list_item_city_hui_gridview);
				holder.imgLocation = (ImageView) convertView
						.findViewById(R.id.list_item_city_hui_location_icon);
				holder.labLocation = (TextView) convertView
						.findViewById(R.id.list_item_city_hui_location_text);
				holder.linearZan = (LinearLayout) convertView
						.findViewById(R.id.list_item_city_hui_zan);
				holder.linearPing = (LinearLayout) convertView
						.findViewById(R.id.list_item_city_hui_ping);
				holder.imgZan = (ImageView) convertView
						.findViewById(R.id.list_item_city_hui_zan_icon);
				holder.imgPing = (ImageView) convertView
						.findViewById(R.id.list_item_city_hui_ping_icon);
				holder.labZanCount = (TextView) convertView
						.findViewById(R.id.list_item_city_hui_zan_text);
				holder.labPingCount = (TextView) convertView
						.findViewById(R.id.list_item_city_hui_ping_text);
				holder.labReadCount = (TextView) convertView
						.findViewById(R.id.list_item_city_hui_read_num);
				holder.layoutDetail = (LinearLayout) convertView
						.findViewById(R.id.list_item_city_hui_detail);

				// 保存
				convertView.setTag(holder);
			} else {
				Log.d("message", "convertView != null,Then findViewById(get Holder)");
				holder = (ViewHolder) convertView.getTag();
			}

			if (convertView != null) {
				Log.d("message", "convertView != null,Then SetValue");

				OneTopicInfo topic = getItem(position);

				// The position tag is also passed to the head download task.
				holder.imgHead.setTag(position);
				Bitmap bmp = null;
				// On the own page every row shows the owner's local head photo and stored
				// nickname. Otherwise uBlock's values are used, with a download when the local
				// file does not decode.
				if (bIsMySelf) {
					bmp = BitmapFactory
							.decodeFile("/data/data/com.fenvoza.campus_ads/files/userHeadPhoto.jpg");

					holder.nickname.setText(YSFunctions.getSharedPreferences(
							sActivity, "ysUserNickname"));
				} else {
					holder.nickname.setText(uBlock.nickname);
					bmp = BitmapFactory.decodeFile(uBlock.headPhoto);
					if (bmp == null)
						new com.fenvoza.campus_ads.ysclasses.ImageDownloadTask()
								.execute(holder.imgHead, uBlock.headPhoto,
										uBlock.headPhotoURL, (Integer) (-1), position);
				}

				if (bmp != null) {
					bmp = YSImageHandler.toCircleBitmapWithBorder(bmp, 0f, 0);
					holder.imgHead.setImageBitmap(bmp);
				}

				String strUserID = YSFunctions.getSharedPreferences(sActivity,
						"ysUserID");
				// Topics by the logged-in user show the delete icon, and all others show the
				// more-menu icon.
				if (strUserID.equals(topic.ysUserID)) {
					holder.imgMore.setVisibility(View.INVISIBLE);
					holder.imgDelete.setVisibility(View.VISIBLE);
				} else {
					holder.imgDelete.setVisibility(View.INVISIBLE);
					holder.imgMore.setVisibility(View.VISIBLE);
				}

				// 设置时间
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date dateBegin = null;
				try {
					dateBegin = sdf.parse(topic.ysTopicTime);
				} catch (java.text.ParseException e) {
					e.printStackTrace();
				}
				String timeSpace = YSFunctions.getTimeSpace(dateBegin, new Date());

				holder.labTime.setText(timeSpace);

				// 设置距离
				String strDistance = YSFunctions.getDistance(
						MineActivity.latitude, MineActivity.longitude,
						topic.ysTopicLatitude, topic.ysTopicLongitude);
				if (topic.ysTopicType.equals("A"))// 如果是公告，则不显示"距离：我在***"
				{
					holder.labDistance.setVisibility(View.INVISIBLE);
				} else
					holder.labDistance.setVisibility(View.VISIBLE);

				holder.labDistance.setText(strDistance);

				String strContent = topic.ysTopicContent;
				// Plain text is set first, so content without emotion codes shows as it is.
				holder.labTopicContent.setText(strContent);

				// 设置表情内容，依次处理每一类表情代码
				String strContentOld = strContent;
				SpannableString spannableString = new SpannableString(
						strContentOld);

				// Codes are 7 characters, "/smi" plus 3 more. strContent is the unscanned tail and
				// nIndex2 the matching offset in the original text. Example: "ab/smi001cd/smi002"
				// puts spans at 2 to 9, then the tail is "cd/smi002", and 9 plus 2 gives 11 to 18.
				// The length test skips a code cut off at the end.
				int nIndex2 = 0;
				int nIndex = strContent.indexOf("/smi");
				while (nIndex != -1 && nIndex + 7 <= strContent.length()) {
					nIndex2 += nIndex;
					handlerEmotion(holder.labTopicContent, strContent.substring(
							nIndex, nIndex + 7), nIndex2, strContentOld,
							spannableString);
					strContent = strContent.substring(nIndex + 7,
							strContent.length());

					nIndex2 += 7;

					nIndex = strContent.indexOf("/smi");
				}

				// The same scan repeats from the start of the original text for "/blu", "/emo",
				// "/man" and "/boy". All spans build up in one SpannableString.
				nIndex2 = 0;
				strContent = strContentOld;
				nIndex = strContent.indexOf("/blu");
				while (nIndex != -1 && nIndex + 7 <= strContent.length()) {
					nIndex2 += nIndex;
					handlerEmotion(holder.labTopicContent, strContent.substring(
							nIndex, nIndex + 7), nIndex2, strContentOld,
							spannableString);
					strContent = strContent.substring(nIndex + 7,
							strContent.length());

					nIndex2 += 7;

					nIndex = strContent.indexOf("/blu");
				}

				nIndex2 = 0;
				strContent = strContentOld;
				nIndex = strContent.indexOf("/emo");
				while (nIndex != -1 && nIndex + 7 <= strContent.length()) {
					nIndex2 += nIndex;
					handlerEmotion(holder.labTopicContent, strContent.substring(
							nIndex, nIndex + 7), nIndex2, strContentOld,
							spannableString);
					strContent = strContent.substring(nIndex + 7,
							strContent.length());

					nIndex2 += 7;

					nIndex = strContent.indexOf("/emo");
				}

				nIndex2 = 0;
				strContent = strContentOld;
				nIndex = strContent.indexOf("/man");
				while (nIndex != -1 && nIndex + 7 <= strContent.length()) {
					nIndex2 += nIndex;
					handlerEmotion(holder.labTopicContent, strContent.substring(
							nIndex, nIndex + 7), nIndex2, strContentOld,
							spannableString);
					strContent = strContent.substring(nIndex + 7,
							strContent.length());

					nIndex2 += 7;

					nIndex = strContent.indexOf("/man");
				}

				nIndex2 = 0;
				strContent = strContentOld;
				nIndex = strContent.indexOf("/boy");
				while (nIndex != -1 && nIndex + 7 <= strContent.length()) {
					nIndex2 += nIndex;
					handlerEmotion(holder.labTopicContent, strContent.substring(
							nIndex, nIndex + 7), nIndex2, strContentOld,
							spannableString);
					strContent = strContent.substring(nIndex + 7,
							strContent.length());

					nIndex2 += 7;

					nIndex = strContent.indexOf("/boy");
				}

				// 处理图片
				List<Object> listTopicGrid = new ArrayList<Object>();
				listTopicGrid.add(topic);
				// A new grid adapter is built for each bind, because recycled rows can show a
				// different topic.
				holder.adapter = new MyGridAdapter(sActivity, 0, listTopicGrid);
				if (topic.ysImageCount == 1) {
					YSSize sz = YSFunctions.getTopicNewSize(topic);
					ViewGroup.LayoutParams layoutParams = holder.gridView
							.getLayoutParams();
					layoutParams.height = sz.getHeight();

					holder.gridView.setLayoutParams(layoutParams);// 设置图片大小
					holder.gridView.setColumnWidth(sz.getWidth());
					holder.gridView.setNumColumns(1);
				} else {
					ViewGroup.LayoutParams layoutParams = holder.gridView
							.getLayoutParams();
					// Multiple images use 3 columns with ceil(count / 3) rows. Example: 5 images
					// on a 1080 px screen gives 2 rows and a height of 360 * 2 - 20 = 700.
					int n = topic.ysImageCount / 3;
					if (topic.ysImageCount % 3 != 0)
						n = n + 1;

					int newHeight = screenWidth / 3 * n - 20;
					layoutParams.height = newHeight;

					holder.gridView.setLayoutParams(layoutParams);// 设置图片大小
					holder.gridView.setNumColumns(3);
				}

				holder.gridView.setAdapter(holder.adapter);

				// 设置位置
				String strLocation = topic.ysTopicPlace;
				// An empty place string shows "无法定位".
				if (strLocation.isEmpty())
					strLocation = "无法定位";
				holder.labLocation.setText(strLocation);

				// 点赞
				if (topic.bZan) {
					holder.imgZan.setImageResource(R.drawable.mei_zan_ok);
					holder.labZanCount.setTextColor(Color.rgb(255, 0, 0));
				} else {
					holder.imgZan.setImageResource(R.drawable.mei_zan_no);
					holder.labZanCount.setTextColor(Color.rgb(0, 0, 0));
				}

				holder.labZanCount.setText(String.valueOf(topic.ysZanCount));

				// 评论
				holder.labPingCount.setText(String.valueOf(topic.ysPingCount));

				holder.labReadCount.setText(YSFunctions
						.convertReadNum(topic.ysReadCount));

				// 设置点击事件
				handlerLocation(holder.labLocation, position);
				handlerZan(holder.linearZan, holder.imgZan, holder.labZanCount,
						position);
				handlerPingLun(holder.linearPing, position);
				handlerMore(holder.imgMore, position);
				handlerDelete(holder.imgDelete, position);
				handlerDetail(holder.layoutDetail, holder.labTopicContent, position);
			}

			return convertView;
		}

		/**
		 * Looks up the drawable field named like the code without its slash, for example "smi001".
		 * An unknown name returns without a span, so the code stays as text. The image is scaled
		 * to a square of YSNumber.Emotion_WH_TextView dp and covers exactly the code's 7
		 * characters.
		 */
		private void handlerEmotion(TextView txtText, String strEmotion,
				int index, String strText, SpannableString spannableString) {
			Field field;
			int resourceId = 0;
			try {
				field = R.drawable.class.getDeclaredField(strEmotion.substring(1));
				resourceId = Integer.parseInt(field.get(null).toString());
			} catch (NoSuchFieldException e1) {
				e1.printStackTrace();
				return;
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}

			// 表情图片
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
					resourceId);
			bitmap = YSFunctions.zoomImage(bitmap, YSFunctions.dip2px(sActivity,
					YSNumber.Emotion_WH_TextView), YSFunctions.dip2px(sActivity,
					YSNumber.Emotion_WH_TextView));
			// 根据Bitmap对象创建ImageSpan对象
			ImageSpan imageSpan = new ImageSpan(sActivity, bitmap);

			// 将相应的表情替换掉文本
			spannableString.setSpan(imageSpan, index, index + strEmotion.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			txtText.setText(spannableString);

		}

		/**
		 * Cancels every tracked task still running, then starts a page load tagged with the
		 * current nIndexTask and tracks only that task.
		 */
		public void loadData() {
			MyAsyncTask task = null;
			MyAsyncTask oldTask = null;

			for (int i = 0; i < listTask.size(); i++) {
				oldTask = listTask.get(i);

				if (oldTask.getStatus() == AsyncTask.Status.RUNNING)
					oldTask.cancel(true);
			}

			listTask.clear();

			task = new MyAsyncTask();
			task.execute((Integer) 0, nIndexTask);
			listTask.add(task);
		}

		public void loadMoreData() {

		}

		/**
		 * Caches a row's views, so findViewById runs only when a row is first inflated.
		 */
		private class ViewHolder {
			public ImageView imgHead;
			public TextView nickname;
			public ImageView imgMore;
			public ImageView imgDelete;
			public TextView labTime;
			public TextView labDistance;
			public TextView labTopicContent;
			public GridView gridView;
			public ImageView imgLocation;
			public TextView labLocation;
			public LinearLayout linearZan;
			public LinearLayout linearPing;
			public ImageView imgZan;
			public ImageView imgPing;
			public TextView labZanCount;
			public TextView labPingCount;
			public TextView labReadCount;
			public LinearLayout layoutDetail;
			public MyGridAdapter adapter;

		}

		/**
		 * The detail area and the content text both open the topic's detail screen.
		 */
		private void handlerDetail(LinearLayout view, TextView view2,
				final int position) {
			final int index = position;
			View.OnClickListener myClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					createFragment(FregmentType.Fragment_Detail, index);
				}
			};

			view.setOnClickListener(myClickListener);
			view2.setOnClickListener(myClickListener);
		}

		/**
		 * Opens the map screen at the topic's coordinates, titled with its place and with type 1.
		 */
		private void handlerLocation(TextView labLocation, final int position) {
			final OneTopicInfo topic = getItem(position);
			labLocation.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Intent intent = new Intent(sActivity, MapGDActivity.class);
					intent.putExtra(MapGDActivity.TAG_Latitude,
							topic.ysTopicLatitude);
					intent.putExtra(MapGDActivity.TAG_Longitude,
							topic.ysTopicLongitude);
					intent.putExtra(MapGDActivity.TAG_Title, topic.ysTopicPlace);
					intent.putExtra(MapGDActivity.TAG_Type, 1);

					startActivity(intent);

					AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
				}
			});
		}

		/**
		 * The icon and count change at once, shown as count plus or minus one, and then bZan
		 * flips. The stored count itself changes in updateZanToServer. Logged-out users are sent
		 * to login first.
		 */
		private void handlerZan(final LinearLayout linearLayout,
				final ImageView imgZan, final TextView labZan, final int position) {
			final OneTopicInfo topic = getItem(position);
			final ImageView imgZan2 = imgZan;
			final TextView labZan2 = labZan;

			linearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!YSGlobal.bLogin)
						YSFunctions.login(sActivity);
					else {
						if (!topic.bZan) {
							imgZan2.setImageResource(R.drawable.mei_zan_ok);
							labZan2.setText(String.valueOf(topic.ysZanCount + 1));
							labZan2.setTextColor(Color.rgb(255, 0, 0));
							Animation anim_zoom_alpha = AnimationUtils
									.loadAnimation(sActivity, R.anim.zan_zoom_alpha);
							imgZan2.startAnimation(anim_zoom_alpha);
						} else {

							imgZan2.setImageResource(R.drawable.mei_zan_no);
							labZan2.setText(String.valueOf(topic.ysZanCount - 1));
							labZan2.setTextColor(Color.rgb(0, 0, 0));
						}

						topic.bZan = !topic.bZan;

						new MyAsyncTask().execute((Integer) 1, topic);

					}
				}
			});

		}

		/**
		 * Commenting needs a login; it then opens the same detail screen as handlerDetail.
		 */
		private void handlerPingLun(LinearLayout linearLayout, int position) {
			getItem(position);

			final int index = position;
			linearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!YSGlobal.bLogin)
						YSFunctions.login(sActivity);
					else {
						createFragment(FregmentType.Fragment_Detail, index);
					}
				}
			});
		}

		/**
		 * Before opening the detail screen, it writes the head photo and nickname into the listed
		 * topic: the logged-in user's own values for own topics, and uBlock's values otherwise.
		 * The topic goes under CityMeiDetailFragment.TAG_TOPIC, with parent type 1.
		 */
		private void createFragment(FregmentType index, int position) {
			Intent intent = null;

			intent = new Intent(sActivity, MyPageDetailActivity.class);

			OneTopicInfo topicInfo = listTopic.get(position);
			if (YSFunctions.isMySelf(sActivity, topicInfo.ysUserID)) {
				topicInfo.ysUserPhoto = "/data/data/com.fenvoza.campus_ads/files/userHeadPhoto.jpg";
				topicInfo.ysUserNickname = YSFunctions.getSharedPreferences(
						sActivity, "ysUserNickname");
			} else {
				topicInfo.ysUserPhoto = uBlock.headPhoto;
				topicInfo.ysUserPhotoURL = uBlock.headPhotoURL;
				topicInfo.ysUserNickname = uBlock.nickname;
			}

			intent.putExtra(CityMeiDetailFragment.TAG_TOPIC, topicInfo);
			intent.putExtra(CityHuiDetailFragment.TAG_PARENT_TYPE, 1);// 标识父类为Activity。
			startActivity(intent);

			AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
		}

		/**
		 * Menu of favorite, report and cancel. For a logged-out user, favorite and report lead to
		 * login; otherwise the chosen action runs on the bound topic.
		 */
		private void handlerMore(ImageView view, int position) {
			final int topicIndex = position;
			getItem(position);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String[] items = new String[] { "收藏", "举报", "取消" };
					final AlertDialog dialog = new AlertDialog.Builder(sActivity)
							.create();

					LinearLayout layout = (LinearLayout) LayoutInflater.from(
							sActivity).inflate(
							R.layout.listview_favorite_report, null);
					ListView listview = (ListView) layout
							.findViewById(R.id.listview_favorite_report_listview);
					MyArrayAdapter adapterSex = new MyArrayAdapter(sActivity, 0,
							items);
					listview.setAdapter(adapterSex);
					listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							if (!YSGlobal.bLogin)
								if (position == 0 || position == 1) {
									YSFunctions.login(sActivity);
									dialog.cancel();
								} else {
									switch (position) {
									case 0:
										handlerFavorite(topicIndex);
										break;

									case 1:
										handlerReport(topicIndex);
										break;

									default:
										break;
									}
									dialog.cancel();
								}
							else {
								switch (position) {
								case 0:
									handlerFavorite(topicIndex);
									break;

								case 1:
									handlerReport(topicIndex);
									break;

								default:
									break;
								}
								dialog.cancel();
							}
						}
					});
					dialog.setView(layout);
					dialog.show();

				}
			});
		}

		/**
		 * After confirmation it asks YSHandlerTopic to delete the topic and removes the row at the
		 * index bound when the row was drawn. It then lowers the stored per-type counter: "A" to
		 * "D" map to "ysTopicCount1" to "ysTopicCount4".
		 */
		private void handlerDelete(ImageView view, int index) {
			final OneTopicInfo topic = getItem(index);
			final int nIndex = index;
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final AlertDialog dialog = new AlertDialog.Builder(sActivity)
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
									YSHandlerTopic.getInstance().doDelete(topic,
											Class_Name, sActivity);
									listTopic.remove(nIndex);
									if (listTopic.size() == 0)
										labNoTopic.setVisibility(View.VISIBLE);

									int n = 0;
									String str1 = "";
									String strTopicType = topic.ysTopicType;
									if (strTopicType.equals("A")) {
										n = YSFunctions.getSharedPreferencesInt(
												sActivity, "ysTopicCount1");
										str1 = "ysTopicCount1";
									} else if (strTopicType.equals("B")) {
										n = YSFunctions.getSharedPreferencesInt(
												sActivity, "ysTopicCount2");
										str1 = "ysTopicCount2";
									} else if (strTopicType.equals("C")) {
										n = YSFunctions.getSharedPreferencesInt(
												sActivity, "ysTopicCount3");
										str1 = "ysTopicCount3";
									} else if (strTopicType.equals("D")) {
										n = YSFunctions.getSharedPreferencesInt(
												sActivity, "ysTopicCount4");
										str1 = "ysTopicCount4";
									}

									n--;

									YSFunctions.setSharedPreferences(sActivity,
											str1, n);
									adapter.notifyDataSetChanged();
									dialog.dismiss();
								}
							});
					dialog.show();
				}
			});
		}

		/**
		 * Hands the bound topic to YSHandlerTopic for a report.
		 */
		private void handlerReport(int index) {// 举报
			OneTopicInfo topic = getItem(index);
			YSHandlerTopic.getInstance().doReport(topic, "", sActivity);
		}

		/**
		 * Hands the bound topic to YSHandlerTopic to be added to favorites.
		 */
		private void handlerFavorite(int index) {
			OneTopicInfo topic = getItem(index);
			YSHandlerTopic.getInstance().doFavorite(topic, "", sActivity);
		}

		/**
		 * The task reads params[0] as the topic, params[1] as the view and params[2] as the mode.
		 */
		public void setViewImage(ImageView v, Object block, int index) {
			new ImageDownloadTask().execute(block, v, index);
		}

		// 下载图片
		private class ImageDownloadTask extends AsyncTask<Object, Object, Bitmap> {
			private ImageView imageView = null;
			private int index = -1;

			@Override
			protected Bitmap doInBackground(Object... params) {
				Bitmap bmp = null;
				imageView = (ImageView) params[1];

				OneTopicInfo topic = (OneTopicInfo) params[0];
				index = (Integer) params[2];
				try {
					if (index == 0) {
						File file = new File(topic.ysUserPhoto);
						if (!file.exists()) {
							URL url = new URL(topic.ysUserPhotoURL);
							InputStream inputStream = url.openStream();

							try {
								byte[] imgData = YSImageHandler
										.readInputStream(inputStream);
								bmp = BitmapFactory.decodeByteArray(imgData, 0,
										imgData.length);

								if (MainActivity.sNetOk && bmp != null) {
									String strFilePath = topic.ysUserPhoto;

									YSFunctions.saveBitmap(bmp, strFilePath);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else
							bmp = BitmapFactory.decodeFile(topic.ysUserPhoto);
					} else {
						// 查看是否存在图片
						File file = new File(topic.ysTopicImageTemp + "0.jpg");
						if (!file.exists()) {
							URL url = new URL(topic.topicImageURL + "tb" + 0 + ".jpg");
							InputStream inputStream = url.openStream();
							bmp = BitmapFactory.decodeStream(inputStream);

							String strFilePath = topic.ysTopicImageTemp + 0 + ".jpg";
							YSFunctions.saveBitmap(bmp, strFilePath);
						} else
							bmp = BitmapFactory.decodeFile(topic.ysTopicImageTemp
									+ "0" + ".jpg");
					}

				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				return bmp;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				if (result != null)
					imageView.setImageBitmap(result);
			}
		}

		/**
		 * The last row uses the cancel layout, and the rest use the plain middle layout.
		 */
		private class MyArrayAdapter extends ArrayAdapter<String> {

			public MyArrayAdapter(Context context, int resource, String[] objects) {
				super(context, resource, objects);
			}

			@Override
			public boolean isEnabled(int position) {
				return super.isEnabled(position);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view;
				if (position != this.getCount() - 1) {
					view = LayoutInflater.from(sActivity).inflate(
							R.layout.list_item_middle, null);
					TextView textView = (TextView) view
							.findViewById(R.id.list_item_middle_text);

					textView.setText(getItem(position));
				} else {
					view = LayoutInflater.from(sActivity).inflate(
							R.layout.list_item_cancel, null);
					TextView textView = (TextView) view
							.findViewById(R.id.list_item_cancel_text);

					textView.setText(getItem(position));
				}

				return view;
			}

		}

	}

	// 保存用户信息
	class PersonalBlock {
		/**
		 * Profile of the page owner, shared by the header, the rows, the follow button and
		 * createFragment.
		 */
		String userID;
		String nickname;
		String headPhoto;
		String headPhotoURL;
		String bgPhoto;
		String bgPhotoURL;
		String sex;
		/**
		 * Follow state code from the profile reply; handlerFocus and updateFocusResult map values
		 * 0 to 3 to labels and next values.
		 */
		int fansType;// 关注信息
		int focusCount;// 关注数
		int fansCount;// 粉丝数
		String signature;// 签名
	}

	/**
	 * Filled in onCreateView, then completed by loadMyInfoResult for another user's page.
	 */
	PersonalBlock uBlock = new PersonalBlock();

	/**
	 * In the shown calls only Fragment_Detail is passed.
	 */
	public enum FregmentType {
		Fragment_Location,
		Fragment_Head,
		Fragment_Detail
	}

	class YSImageTapBig implements View.OnClickListener {
		@Override
		public void onClick(View v) {

		}
	}
}
