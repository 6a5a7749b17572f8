/*
 * Shows one campus post with its comment thread, and lets the user like, comment, reply, insert
 * emoticons, favorite, report or delete it. onCreateView reads the post's IDs from the arguments
 * and starts MyAsyncTask in mode 8 to fetch the post. Only when that fetch succeeds are the
 * header, the list and the comment adapter built; MyAsyncTask mode 0 then pages comments in by the
 * time of the last one received. Every network call goes through MyAsyncTask, whose first
 * parameter picks both the request and the handler that runs on the UI thread. Emoticons travel as
 * seven-character text tags such as /smi007, which are shown as ImageSpans looked up by drawable
 * name.
 */
package com.fenvoza.campus_ads.message;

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
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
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
import com.fenvoza.campus_ads.FriendQuanActivity3;
import com.fenvoza.campus_ads.MainActivity;
import com.fenvoza.campus_ads.MapGDActivity;
import com.fenvoza.campus_ads.MyPageActivity;
import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.TopicBigImageActivity;
import com.fenvoza.campus_ads.YSImageHandler;
import com.fenvoza.campus_ads.YSStrings;
import com.fenvoza.campus_ads.find.OneTopicInfo;
import com.fenvoza.campus_ads.find.PingLunBlock;
import com.fenvoza.campus_ads.others.InputMethodLayout;
import com.fenvoza.campus_ads.others.InputMethodLayout.onKeyboardsChangeListener;
import com.fenvoza.campus_ads.photo.zoom.ViewPagerFixed;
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

public class TopicDetail extends Fragment {

	/**
	 * Argument keys read in onCreateView: the viewing user's ID, the post author's ID, the post
	 * ID, the post type, and an int origin type. The origin type decides which list is told when
	 * the post turns out to be deleted.
	 */
	public static String TAG_User_ID_Zan = "TAG_User_ID_Zan";
	public static String TAG_User_ID = "TAG_User_ID";
	public static String TAG_Topic_ID = "TAG_Topic_ID";
	public static String TAG_Topic_Type = "TAG_Topic_Type";
	public static String TAG_Type = "TAG_Type";
	/**
	 * Passed to YSHandlerTopic.doDelete so the delete handler knows which screen asked for it.
	 */
	public static String Class_Name="TopicDetail";
	
	private Activity sActivity;
	private FragmentManager fragmentManager;
	private PingListAdapter adapter = null;
	private PullToRefreshListView listView = null;
	/**
	 * Backing list of PingListAdapter. loadPingResult appends pages to it and sendNewPinglunResult
	 * inserts at the front. A lone entry without a user ID is treated as an empty-list placeholder
	 * and is removed before real comments are added.
	 */
	private List<PingLunBlock> listPing = new ArrayList<PingLunBlock>();
	/**
	 * Paging cursor for comments, sent as beginTime. It advances to each received comment's time,
	 * and is reset to the current time on pull-down and after a successful send.
	 */
	String strTimeBegin = YSFunctions.getCurrentTime();
	OneTopicInfo ysTopicInfo = new OneTopicInfo();
	String strCurrentUserID="";
	
	ImageView imgMore = null;
	ProgressBar progressBar = null;
	ViewHolder viewHolder = null;
	View upView = null;
	EditText txtPinglun = null;
	Button btnSend = null;
	/**
	 * User ID the next comment replies to, sent as topicUserIDAt; "0" means a plain comment.
	 * Tapping a comment sets it, and it is reset after a successful send.
	 */
	String strAtUserID = "0";
	/**
	 * Stays -1 until read from the arguments. 0 and 1 select whether NewPingLunFragment or
	 * NewZanFragment receives the ID of a post found to be deleted; other values notify neither.
	 */
	int nType = -1;
	/**
	 * Height from the layout, captured before the text watcher grows the box, so that a successful
	 * send can shrink it back.
	 */
	int inputHeight = 0;
	/**
	 * Set by loadPingResult when a pull-up finds nothing new; onPostExecute shows the all-loaded
	 * toast once and clears it.
	 */
	boolean bHaveLoadAll = false;
	/**
	 * True for pull-down loads and for the first load, false for pull-up loads. The all-loaded
	 * check in loadPingResult only fires when this is false.
	 */
	boolean bXiaLa = true;
	LinearLayout linearEmotion = null;
	LinearLayout linearEmotionBottom = null;
	private ViewPagerFixed mViewPager = null;
	ImageView imgEmotion1 = null;
	ImageView imgEmotion2 = null;
	ImageView imgEmotion3 = null;
	ImageView imgEmotion4 = null;
	ImageView imgEmotion5 = null;
	EmotionOnclickListener emotionOnclickListener=null;
	/**
	 * Pages for mViewPager, one GridView of 21 cells per page. EmotionOnclickListener rebuilds
	 * them each time a category icon is tapped.
	 */
	private List<View> listEmotionView = new ArrayList<View>();
	
	/**
	 * Static, so it is shared by every instance of this fragment. A pull-down sets it so that
	 * loadPingResult clears the list before adding the fresh page, and that method clears it
	 * afterwards.
	 */
	static boolean bReload = false;
	
	private InputMethodLayout layout;

	/**
	 * No-argument constructor used when the framework recreates the fragment; sActivity and
	 * fragmentManager are then filled in by onAttach.
	 */
	public TopicDetail() {
	}

	/**
	 * Sets the host early; onAttach later overwrites both fields with the activity actually
	 * attached.
	 */
	public TopicDetail(Activity sActivity) {
		this.sActivity = sActivity;
		this.fragmentManager = sActivity.getFragmentManager();
	}

	/**
	 * Runs before onCreateView, so sActivity is set there whichever constructor was used.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.sActivity = activity;
		this.fragmentManager = activity.getFragmentManager();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_topic_detail, container,
				false);

		layout = (InputMethodLayout) view.findViewById(R.id.input_method_layout);
		// The layout reports keyboard state changes. Only state -3 has an effect here, making the
		// emoticon bar visible; the focus listener and the send button are what hide it again.
		layout.setOnkeyboarddStateListener(new onKeyboardsChangeListener() {
			
			@Override
			public void onKeyBoardStateChange(int state) {
				
				switch (state) {
				case -3:
					linearEmotion.setVisibility(View.VISIBLE);
					break;
				}
				
			}
		});
		
		// Header row holding the post itself. initViewHolder attaches it to the list, which is why
		// comment positions in the list are offset.
		upView = LayoutInflater.from(sActivity).inflate(
				R.layout.list_item_city_hui_detail_up, null);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		listView = (PullToRefreshListView) view
				.findViewById(R.id.topic_detail_listview);

		// Only these IDs come from the arguments. The rest of the post, including its nickname,
		// content, counts and image paths, is filled in by loadTopicInfoResult.
		strCurrentUserID = getArguments().getString(TAG_User_ID_Zan);
		ysTopicInfo.ysUserID = getArguments().getString(TAG_User_ID);
		ysTopicInfo.ysTopicID = getArguments().getString(TAG_Topic_ID);
		ysTopicInfo.ysTopicType = getArguments().getString(TAG_Topic_Type);
		nType = getArguments().getInt(TAG_Type);
		// Mode 8 fetches the post. The adapter and viewHolder are created only in its result
		// handler, so they are still null when the handlers below are wired.
		new MyAsyncTask().execute(8);

		handlerBack(view);
		handlerPinglunInput(view);
		handlerEmotion(view);
		handlerSend(view);
		handlerMore(view);

		return view;
	}

	/**
	 * Called once, after the post has loaded. initViewHolder adds the header row before
	 * setAdapter, which ListView needs on platforms before KitKat.
	 */
	private void initViews() {
		initListView();
		initViewHolder();

		listView.setAdapter(adapter);
	}

	/**
	 * On Enter key down, hides the soft keyboard and consumes the event so no newline is typed;
	 * every other key passes through.
	 */
	private OnKeyListener onKeyListener = new OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {

			if ((keyCode == KeyEvent.KEYCODE_ENTER)
					&& (event.getAction() == KeyEvent.ACTION_DOWN)) {

				InputMethodManager imm = (InputMethodManager) sActivity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(v.getApplicationWindowToken(),
							0);

				}
				return true;
			}
			return false;
		}
	};

	/**
	 * Creates the comment adapter on listPing. If no comments are loaded yet, it shows the
	 * progress bar and starts a load. That load can run at the same time as the one started in
	 * loadTopicInfoResult, and isExistID keeps a comment from being added twice.
	 */
	private void initListView() {
		adapter = new PingListAdapter(sActivity, 0, listPing);

		if (listPing.size() == 0) {
			progressBar.setVisibility(View.VISIBLE);
			listPing.clear();
			adapter.loadData();
		} else {
			progressBar.setVisibility(View.INVISIBLE);
		}

		handlerListViewScroll();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position,
					long id) {
				// the first two rows are the refresh header and the topic header
				if (position < 2) {
					return;
				}
				// Subtracts the two header rows to index listPing. Tapping someone else's comment
				// makes its author the reply target and puts their nickname in the hint; tapping
				// one's own comment clears the target.
				PingLunBlock block = listPing.get(position - 2);
				String strUserID = YSFunctions.getSharedPreferences(sActivity, "ysUserID");
				if (!block.ysPingUserID.equals(strUserID)) {
					strAtUserID = block.ysPingUserID;
					txtPinglun.setHint("回复" + block.ysPingUserNickname);
				} else {
					strAtUserID = "0";
					txtPinglun.setHint("请输入评论内容");
				}

			}
		});
		// 设置下拉刷新模式
		listView.setMode(Mode.BOTH);
		initIndicator();
		// 设置刷新监听事件
		listView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				Log.d("TAG", "onPullDownToRefresh");
				bReload=true;
				bXiaLa = true;
				reloadData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				Log.d("TAG", "onPullUpToRefresh");
				bXiaLa = false;
				adapter.loadData();
			}
		});
	}

	/**
	 * Any scroll state change, such as starting a drag or a fling, hides the keyboard so the list
	 * is not covered while browsing.
	 */
	private void handlerListViewScroll() {
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				YSFunctions.hideKeyboard(sActivity, txtPinglun);

			}

			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
			}
		});
	}

	/**
	 * The start proxy covers the pull-down indicator and the end proxy covers the pull-up
	 * indicator; both get pull, refreshing and release labels.
	 */
	private void initIndicator() {
		ILoadingLayout startLabels = listView.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("继续下拉...");// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel("正在刷新...");// 刷新时
		startLabels.setReleaseLabel("松开刷新...");// 下来达到一定距离时，显示的提示

		ILoadingLayout endLabels = listView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("继续上拉...");
		endLabels.setRefreshingLabel("正在刷新...");
		endLabels.setReleaseLabel("松开刷新...");
	}

	/**
	 * Acts only when bReload is set, which both pull-down paths do first. Resetting strTimeBegin
	 * to now makes the request return the newest page, and loadPingResult replaces the list with
	 * it.
	 */
	private void reloadData() {
		
		if (bReload) {
			bReload = true;
			strTimeBegin = YSFunctions.getCurrentTime();
			adapter.loadData();
		}
		
	}

	/**
	 * Hides the keyboard before finishing so it does not stay up over the previous screen, then
	 * plays the slide-out transition.
	 */
	private void handlerBack(View view) {
		ImageView back = (ImageView) view.findViewById(R.id.topic_detail_back);

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				YSFunctions.hideKeyboard(sActivity, txtPinglun);
				sActivity.finish();
				sActivity.overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
		});

	}

	/**
	 * The author sees a delete confirmation. Anyone else gets a favorite / report / cancel menu.
	 */
	private void handlerMore(View view) {
		imgMore = (ImageView) view.findViewById(R.id.topic_detail_more);

		imgMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				String strUserID = YSFunctions.getSharedPreferences(sActivity, "ysUserID");
				// Author check compares the stored login ID with the post's author ID loaded from
				// the arguments.
				if (strUserID.equals(ysTopicInfo.ysUserID)) {
					AlertDialog dialog = new AlertDialog.Builder(sActivity).create();
					dialog.setTitle("提醒");
					dialog.setMessage("确定要删除该条帖子？");
					dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消",new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定",new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Deletion is handed to the YSHandlerTopic singleton together with
							// Class_Name. The back stack is popped right away, without waiting for
							// a result.
							YSHandlerTopic topic = YSHandlerTopic.getInstance();
							topic.doDelete(ysTopicInfo,Class_Name,sActivity);
							
							dialog.dismiss();
							fragmentManager.popBackStack();
						}
					});
					dialog.show();
					
					
				} else {
					final String items[] = { "收藏", "举报", "取消" };
					final AlertDialog dialog = new AlertDialog.Builder(sActivity).create();
					LinearLayout layout = (LinearLayout) LayoutInflater.from(sActivity).inflate(R.layout.listview_favorite_report, null);
					ListView listview = (ListView) layout.findViewById(R.id.listview_favorite_report_listview);
					MyArrayAdapter adapterSex = new MyArrayAdapter(sActivity, 0,items);
					listview.setAdapter(adapterSex);
					listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

							// Favorite and report need a login. Without one, the login flow starts
							// and the menu closes; cancel is always allowed.
							if (!YSGlobal.bLogin && (position == 0 || position == 1)) {
								YSFunctions.login(sActivity);
								dialog.cancel();
								return;
							}
							
							switch (position) {
							case 0:
								handlerFavorite(position);
								break;
							case 1:
								handlerReport(position);
								break;
							case 2:
								break;
							}

							dialog.cancel();

						}
					});
					dialog.setView(layout);
					dialog.show();
				}

			}
		});

	}

	/**
	 * Each of the five category icons starts with tag 0, meaning its panel is closed, and shares
	 * the toggle logic in EmotionOnclickListener.
	 */
	private void handlerEmotion(View view) {
		
		linearEmotion = (LinearLayout) view.findViewById(R.id.topic_detail_emotion);
		linearEmotionBottom = (LinearLayout) view.findViewById(R.id.topic_detail_emotion_bottom);
		
		mViewPager = (ViewPagerFixed) view.findViewById(R.id.topic_detail_emotion_viewpager);

		imgEmotion1 = (ImageView) view.findViewById(R.id.topic_detail_emotion1);
		imgEmotion1.setTag(0);
		imgEmotion1.setOnClickListener(new EmotionOnclickListener());
		imgEmotion2 = (ImageView) view.findViewById(R.id.topic_detail_emotion2);
		imgEmotion2.setTag(0);
		imgEmotion2.setOnClickListener(new EmotionOnclickListener());
		imgEmotion3 = (ImageView) view.findViewById(R.id.topic_detail_emotion3);
		imgEmotion3.setTag(0);
		imgEmotion3.setOnClickListener(new EmotionOnclickListener());
		imgEmotion4 = (ImageView) view.findViewById(R.id.topic_detail_emotion4);
		imgEmotion4.setTag(0);
		imgEmotion4.setOnClickListener(new EmotionOnclickListener());
		imgEmotion5 = (ImageView) view.findViewById(R.id.topic_detail_emotion5);
		imgEmotion5.setTag(0);
		imgEmotion5.setOnClickListener(new EmotionOnclickListener());

	}
	
	/**
	 * A new adapter is set on each category change so the pager picks up the rebuilt
	 * listEmotionView; the page listener only logs.
	 */
	private void initPager(){
		mViewPager.setAdapter(new PagerAdapter(){
			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				return arg0 == arg1;
			}
			
			@Override
			public int getCount() {
				return listEmotionView.size();
			}
			
			// Pages are prebuilt in listEmotionView, so instantiating one only attaches the stored
			// view. The view itself is returned as the key that isViewFromObject compares.
			@Override
			public Object instantiateItem(View container, final int position) {
				((ViewPager)container).addView(listEmotionView.get(position));
				return listEmotionView.get(position);
			}
			
			// Removes the child that is the stored page. Positions past the end are skipped,
			// because listEmotionView is rebuilt, and may shrink, on every category tap.
			@Override
			public void destroyItem(View container, int position, Object object) {
				if(listEmotionView.size() > position){
					ViewPager vp = (ViewPager)container;
					for(int i=0;i<vp.getChildCount();i++){

						View view = vp.getChildAt(i);
						if(listEmotionView.get(position) == view){
							vp.removeView(view);
						}
					}
					
				}
			}
			
		});
				
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
				Log.d("viewPager", "--------changed:"+arg0);
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				Log.d("viewPager", "-------scrolled position:"+arg0);
				Log.d("viewPager", "-------scrolled positionOffset:"+arg1);
				Log.d("viewPager", "-------scrolled positionOffsetPixels:"+arg2);
			}

			@Override
			public void onPageSelected(int arg0) {
				Log.d("viewPager", "------selected:"+arg0);
			}
		});
	}

	/**
	 * Handles taps on the five category icons. It resets every icon, builds the pages for the
	 * tapped category, and then toggles the panel between open and closed.
	 */
	class EmotionOnclickListener implements OnClickListener {
		@Override
		public void onClick(View v) {

			imgEmotion1.setImageResource(R.drawable.smi000);
			imgEmotion2.setImageResource(R.drawable.blu000);
			imgEmotion3.setImageResource(R.drawable.emo000);
			imgEmotion4.setImageResource(R.drawable.man000);
			imgEmotion5.setImageResource(R.drawable.boy000);
			
			ImageView imgView = (ImageView)v;
			int nEmotionNum = 0;
			String strEmotionType = "";

			// Each category has a fixed count of emoticon drawables, named with the prefix plus a
			// three-digit number starting at 000.
			if (v == imgEmotion1) {
				nEmotionNum = 27;
				strEmotionType = "smi";
			} else if (v == imgEmotion2) {
				nEmotionNum = 80;
				strEmotionType = "blu";
			} else if (v == imgEmotion3) {
				nEmotionNum = 100;
				strEmotionType = "emo";
			} else if (v == imgEmotion4) {
				nEmotionNum = 46;
				strEmotionType = "man";
			} else if (v == imgEmotion5) {
				nEmotionNum = 35;
				strEmotionType = "boy";
			}

			// Page count is the ceiling of count / 21. For smi with 27: 27 / 21 = 1 and 27 % 21 =
			// 6, which is not zero, so j becomes 2 pages.
			int i = nEmotionNum % 21;
			int j = nEmotionNum / 21;

			if (i != 0) {
				j++;
			}

			listEmotionView.clear();
			for (int k = 0; k < j; k++) {

				LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(sActivity).inflate(R.layout.fragment_emotion, null);
				GridView gridView = (GridView) linearLayout.findViewById(R.id.emotion_gridview);
				List<String> listTemp = new ArrayList<String>();
				listTemp.add(strEmotionType);
				
				// Each page starts 20 numbers after the previous one and is given min(remaining,
				// 21) as its valid count; remaining then drops by 20. For 27, page 0 starts at 0
				// with 21 and page 1 starts at 20 with 7, showing numbers 020 to 026.
				int nNum2 = nEmotionNum < 21 ? nEmotionNum : 21;
				EmotionGridAdapter adapter = new EmotionGridAdapter(sActivity, k * 20, nNum2, listTemp);
				nEmotionNum = nEmotionNum - 21 + 1;
				gridView.setAdapter(adapter);

				listEmotionView.add(linearLayout);
			}
			
			// Tags are autoboxed through Integer.valueOf, whose cached instance for 0 makes this
			// reference comparison match a tag set to 0. Opening a category marks every other one
			// closed, marks this one open, shows the text icon and hides the keyboard. Tapping the
			// open one closes the panel and brings the keyboard back.
			if (v.getTag() == Integer.valueOf(0)) {
				imgEmotion1.setTag(0);
				imgEmotion2.setTag(0);
				imgEmotion3.setTag(0);
				imgEmotion4.setTag(0);
				imgEmotion5.setTag(0);
				
				v.setTag(1);
				imgView.setImageResource(R.drawable.icon_text);
				linearEmotionBottom.setVisibility(View.VISIBLE);
				YSFunctions.hideKeyboard(sActivity, txtPinglun);
				
			} else {
				v.setTag(0);
				linearEmotionBottom.setVisibility(View.GONE);
				YSFunctions.showKeyboard(sActivity, txtPinglun);
			}

			// Old page views are detached before the new adapter is set, so pages from the
			// previous category are not left in the pager.
			mViewPager.removeAllViews();
			initPager();

		}

	}

	/**
	 * Fills one 21-cell emoticon page. The resource argument is the page's starting number, size
	 * is how many cells hold real emoticons, and the list's first element is the category prefix.
	 */
	public class EmotionGridAdapter extends ArrayAdapter<String> {
		private LayoutInflater mInflater;
		private int nIndex = 0;
		private int nNum = 0;
		String strType = "";

		private class ViewHolder {
			public ImageView imgEmotion;
		}

		private List<String> list;

		public EmotionGridAdapter(Context context, int resource,int size, List<String> objects) {
			super(context, resource, objects);
			this.mInflater = LayoutInflater.from(context);
			list = objects;
			nIndex = resource;
			nNum = size;
			strType = list.get(0);
		}

		@Override
		public int getCount() {
			// Always 21 cells, so a short last page is padded with "empty" cells and the delete
			// key stays in the same place.
			return 21;
		}

		/**
		 * The last cell of each page is the delete key. With p = nIndex / 20 + 1, the test matches
		 * when value + p equals 21 * p. On page 0 (nIndex 0, p 1), position 20 gives 21; on page 1
		 * (nIndex 20, p 2), position 20 gives 42. Cells at or past nNum become "empty". Valid
		 * cells get the prefix plus a zero-padded three-digit number, such as smi007 or blu045.
		 */
		@Override
		public String getItem(int position) {

			String string = strType;
			int value = position + nIndex;
			if (value==0 || (value + nIndex / 20 + 1) % 21 != 0 || nIndex / 20 + 1 != (value + nIndex / 20 + 1) / 21) {
				if (position >= nNum) {
					string = "empty";
				} else if (value < 10) {
					string += "00" + value;
				} else if (value < 100) {
					string += "0" + value;
				} else {
					string += value;
				}
			} else {
				string = "emo_del";
			}

			return string;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.list_item_image_emotion, null);
				holder.imgEmotion = (ImageView) convertView.findViewById(R.id.list_item_image_emotion_image);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (convertView != null) {
				handlerImageClick(holder.imgEmotion, position);

				Field field = null;
				try {
					// Looks up the cell name as an R.drawable constant by reflection. Every name
					// getItem can return, including "empty" and "emo_del", is therefore expected
					// to exist as a drawable.
					field = R.drawable.class.getDeclaredField(getItem(position));
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				}

				int resourceId = 0;
				try {
					resourceId = Integer.parseInt(field.get(null).toString());
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}

				holder.imgEmotion.setImageResource(resourceId);

			}

			return convertView;
		}

		/**
		 * Position 20 is the delete key. Every other non-empty cell appends "/" plus its name,
		 * with an ImageSpan covering all seven characters. The box then shows the picture, while
		 * getText still carries the tag that is sent to the server.
		 */
		private void handlerImageClick(ImageView imageView, int position) {
			final int index = position;

			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if (index !=0 && (index + 1) % 21 == 0) {
						String strTextTemp = txtPinglun.getText().toString();
						// Deletes only a whole tag. When the last six characters name a drawable,
						// the last seven are removed, slash included: "ok/smi003" ends in smi003
						// and becomes "ok". Plain trailing text is left as it is.
						if (strTextTemp.length() >= 7 && isEmotion(strTextTemp.substring(strTextTemp.length() - 6))) {
							txtPinglun.getEditableText().delete(txtPinglun.getText().toString().length() - 7, txtPinglun.getText().toString().length());
						}
					} else {

						if (!getItem(index).equals("empty")) {
							Field field = null;
							try {
								field = R.drawable.class.getDeclaredField(getItem(index));
							} catch (NoSuchFieldException e) {
								e.printStackTrace();
							}

							int resourceId = 0;
							try {
								resourceId = Integer.parseInt(field.get(null).toString());
							} catch (NumberFormatException e) {
								e.printStackTrace();
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							}

							Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resourceId);
							// Scaled to 25 dp square before being wrapped, so the picture fits the
							// input line.
							bitmap = YSFunctions.zoomImage(bitmap,
									YSFunctions.dip2px(sActivity, 25),
									YSFunctions.dip2px(sActivity, 25));
							ImageSpan imageSpan = new ImageSpan(sActivity,
									bitmap);

							SpannableString spannableString = new SpannableString(
									"/" + getItem(index));
							spannableString.setSpan(imageSpan, 0,
									spannableString.length(),
									Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

							txtPinglun.append(spannableString);
						}

					}

				}
			});

		}

		/**
		 * Starts a background load of thumbnail number o into v.
		 */
		public void setViewImage(ImageView v, Object o, int type) {

			new ImageDownloadTask().execute(o, v, type);

		}

		/**
		 * Loads a post thumbnail by index. It decodes the cached file under ysTopicImageTemp if
		 * present; otherwise it downloads topicImageURL + "tb" + index + ".jpg". A download is
		 * saved to the cache only when MainActivity.sNetOk is set and decoding succeeded. Any
		 * failure yields null.
		 */
		private class ImageDownloadTask extends AsyncTask<Object, Object, Bitmap> {
			private ImageView imageView = null;

			@Override
			protected Bitmap doInBackground(Object... params) {
				Bitmap bmp = null;

				imageView = (ImageView) params[1];
				Integer index = (Integer) params[0];

				try {
					File file = new File(ysTopicInfo.ysTopicImageTemp + index + ".jpg");
					if (!file.exists()) {
						String strImgUrl = ysTopicInfo.topicImageURL + "tb" + index + ".jpg";
						URL url = new URL(strImgUrl);
						InputStream inputStream = url.openStream();
						try {
							byte[] imgData = YSImageHandler 
									.readInputStream(inputStream);
							bmp = BitmapFactory.decodeByteArray(imgData, 0,imgData.length);
							if (MainActivity.sNetOk && bmp!=null) {
								YSFunctions.saveBitmap(bmp, ysTopicInfo.ysTopicImageTemp + index + ".jpg");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						bmp = BitmapFactory.decodeFile(ysTopicInfo.ysTopicImageTemp + index + ".jpg");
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
				// A null result means nothing was loaded, so the image already shown is kept.
				if (result!=null) {
					imageView.setImageBitmap(result);
				}
			}
		}

	}

	/**
	 * Wires the comment box. inputHeight is read first, before any text changes the layout height.
	 */
	private void handlerPinglunInput(View view) {
		txtPinglun = (EditText) view.findViewById(R.id.topic_detail_input);
		inputHeight = txtPinglun.getLayoutParams().height;
		txtPinglun.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
				
				// Consumes editor actions raised by the Enter key, so Enter neither submits nor
				// moves focus.
				return event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
			}
		});
		// Tapping the box returns to typing: the emoticon panel closes and every category icon
		// goes back to its default icon and the closed tag.
		txtPinglun.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				linearEmotionBottom.setVisibility(View.GONE);

				imgEmotion1.setImageResource(R.drawable.smi000);
				imgEmotion2.setImageResource(R.drawable.emo000);
				imgEmotion3.setImageResource(R.drawable.blu000);
				imgEmotion4.setImageResource(R.drawable.man000);
				imgEmotion5.setImageResource(R.drawable.boy000);
				imgEmotion1.setTag(0);
				imgEmotion2.setTag(0);
				imgEmotion3.setTag(0);
				imgEmotion4.setTag(0);
				imgEmotion5.setTag(0);
			}
		});
		
		txtPinglun.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Shows a toast when the length reaches exactly 200.
				if (s.length() == 200) {
					YSFunctions.showToast(sActivity, "已达到最大评论字数!");
				}
				
				ViewGroup.LayoutParams layoutParams = txtPinglun.getLayoutParams();
				int lineNum = txtPinglun.getLineCount();
				// Grows the box for two to four lines, with height = lineHeight * lines + 10; a 40
				// px line and three lines give 130 px. For one line or five and more, the height
				// is left unchanged.
				if (lineNum>1 && lineNum<5) {
					layoutParams.height = txtPinglun.getLineHeight() * lineNum + 10;
					txtPinglun.setLayoutParams(layoutParams);
				}
				Log.d("PingLun", "行数："+txtPinglun.getLineCount());
				Log.d("PingLun", "行高："+txtPinglun.getLineHeight());
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
		
		// Gaining focus hides only the emoticon grid. Losing focus hides the grid and the bar
		// above it.
		txtPinglun.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					linearEmotionBottom.setVisibility(View.GONE);
				} else {
					linearEmotion.setVisibility(View.GONE);
					linearEmotionBottom.setVisibility(View.GONE);
				}
			}
		});
		
		txtPinglun.setOnKeyListener(onKeyListener);
	
	}

	/**
	 * Closes both emoticon areas on every tap. Empty text gets a warning; otherwise the keyboard
	 * hides and mode 2 sends the comment.
	 */
	private void handlerSend(View view) {
		btnSend = (Button) view.findViewById(R.id.topic_detail_send);
		btnSend.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				linearEmotion.setVisibility(View.GONE);
				linearEmotionBottom.setVisibility(View.GONE);
				
				if (txtPinglun.getText().toString().isEmpty()) {
					YSFunctions.popWarnView(sActivity, "评论内容不能为空！");
				} else {
					YSFunctions.hideKeyboard(sActivity, txtPinglun);
					// sendNewPinglun reads the text from txtPinglun again in the background. The
					// box is only cleared after a successful result.
					new MyAsyncTask().execute(2,ysTopicInfo);
				}

			}
		});

	}

	/**
	 * Both menu actions delegate to the YSHandlerTopic singleton with the loaded post and an empty
	 * caller name; the menu position is not used.
	 */
	private void handlerReport(int position) {
		
		YSHandlerTopic topic = YSHandlerTopic.getInstance();
		topic.doReport(ysTopicInfo,"", sActivity);

	}

	private void handlerFavorite(int position) {
		
		YSHandlerTopic topic = YSHandlerTopic.getInstance();
		topic.doFavorite(ysTopicInfo, "",sActivity);
		
	}

	/**
	 * Menu adapter that inflates a fresh row on every call, with no recycling, and paints the last
	 * entry red.
	 */
	private class MyArrayAdapter extends ArrayAdapter<String> {

		private int index = -1;
		
		public MyArrayAdapter(Context context, int resource,
				String[] objects) {
			super(context, resource, objects);
			index = resource;
		}

		@Override
		public boolean isEnabled(int position) {
			return super.isEnabled(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(sActivity).inflate(R.layout.list_item_middle, null);
			TextView textView = (TextView) view.findViewById(R.id.list_item_middle_text);
			textView.setText(getItem(position));
			if (position==getCount()-1) {
				textView.setTextColor(Color.RED);
			}
			return view;
		}

	}

	/**
	 * Grid of the post's thumbnails. The list's first element is the post, and the cell count
	 * comes from its ysImageCount rather than from the list size.
	 */
	public class MyGridAdapter extends ArrayAdapter<Object> {

		private LayoutInflater mInflater;
		private OneTopicInfo topic = null;

		public MyGridAdapter(Context context, int resource,
				List<Object> objects) {
			super(context, resource, objects);
			this.mInflater = LayoutInflater.from(context);
			topic = (OneTopicInfo) objects.get(0);
		}

		@Override
		public int getCount() {
			return topic.ysImageCount;
		}

		@Override
		public Integer getItem(int position) {
			// The item is just the position, which doubles as the image index in file names and
			// URLs.
			return position;
		}

		// 先执行这个函数，返回一个view，然后在填充
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.i("message", "This is position:" + position);
			YSDeviceInfo.getScreenWidth(sActivity);
			ViewHolder holder = null;
			if (convertView == null) {
				// 若当前convertView为null，则需要inflate然后findViewById，并将这些结果存放到holder中
				// 把holder设置为convertView的tag,方便下次复用时直接取出来使用
				Log.d("message", "convertView == null,Then inflate and findViewById");
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.list_item_image, null);
				holder.imgTopic = (ImageView) convertView.findViewById(R.id.list_item_image_image);
				holder.labText = (TextView)convertView.findViewById(R.id.list_item_image_text);
				holder.imgTopic.setTag(holder.labText);
				convertView.setTag(holder);
			} else {
				// 若convertView不为null则通过holder直接取出存放的结果
				Log.d("message", "convertView != null,Then findViewById(get Holder)");
				holder = (ViewHolder) convertView.getTag();
			}
			if (convertView != null) {
				// 赋值,优化性能
				Log.d("message", "convertView != null,Then SetValue");

				// A single image gets a cell sized by YSFunctions.getTopicNewSize, matching the
				// one-column grid set up in updateViewHolder.
				if (topic.ysImageCount == 1) {
					YSSize sz = YSFunctions.getTopicNewSize(topic);
					ViewGroup.LayoutParams layoutParams = holder.imgTopic.getLayoutParams();
					layoutParams.width = sz.getWidth();
					layoutParams.height = sz.getHeight();
					
					holder.imgTopic.setLayoutParams(layoutParams);
				}

				handlerImageClick(holder.imgTopic, position);

				holder.labText.setVisibility(View.VISIBLE);
				// 设置文字
				if (MainActivity.listImageText.size() > 0) {
					holder.labText.setText(MainActivity.listImageText.get((int) (Math.random()*MainActivity.listImageText.size() - 1)));
					holder.labText.setTextColor(Color.rgb((int)(Math.random()*255), (int)(Math.random()*255), (int)(Math.random()*255)));
				} else {
					holder.labText.setVisibility(View.INVISIBLE);
				}
				
				// A cached thumbnail hides the caption. Otherwise the caption stays visible as a
				// placeholder while ImageDownloadTask fetches the image.
				Bitmap bmp = BitmapFactory.decodeFile(topic.ysTopicImageTemp	+ position + ".jpg");
				if (bmp!=null) {
					holder.imgTopic.setImageBitmap(bmp);
					holder.labText.setVisibility(View.INVISIBLE);
				} else {
					setViewImage(holder.imgTopic,position,0);
				}

			}

			return convertView;
		}

		/**
		 * Opens TopicBigImageActivity at the tapped index, passing the whole post as a
		 * serializable extra.
		 */
		private void handlerImageClick(ImageView imageView, int position) {
			final int index = position;

			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Intent intent = new Intent(sActivity,TopicBigImageActivity.class);
					intent.putExtra(TopicBigImageActivity.TAG_IMAGE_INDEX,index);
					Bundle bundle = new Bundle();
					bundle.putSerializable(TopicBigImageActivity.TAG_TOPIC,topic);
					intent.putExtras(bundle);
					
					startActivity(intent);
					
				}
			});

		}

		public void setViewImage(ImageView v, Object o, int type){
			
			new ImageDownloadTask().execute(o, v, type);

		}
		
		/**
		 * Same cache-then-download steps as the emoticon adapter's task, keyed by this grid's
		 * post.
		 */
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
						String strImgUrl = topic.topicImageURL + "tb" + index + ".jpg";
						URL url = new URL(strImgUrl);
						InputStream inputStream = url.openStream();
						try {
							byte[] imgData = YSImageHandler.readInputStream(inputStream);
							bmp = BitmapFactory.decodeByteArray(imgData, 0,imgData.length);
							if (MainActivity.sNetOk && bmp!=null) {
								YSFunctions.saveBitmap(bmp, topic.ysTopicImageTemp + index + ".jpg");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						bmp = BitmapFactory.decodeFile(topic.ysTopicImageTemp + index + ".jpg");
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
				imageView.setImageBitmap(result);
			}
		}

		private class ViewHolder {
			public ImageView imgTopic;
			public TextView labText;
		}

	}

	/**
	 * Comment list adapter. Besides binding rows, it exposes loadData for paging and turns
	 * emoticon tags and reply prefixes in comment text into styled spans.
	 */
	public class PingListAdapter extends ArrayAdapter<PingLunBlock> {
		private List<PingLunBlock> mList;
		private LayoutInflater mInflater;

		public PingListAdapter(Context context, int resource,List<PingLunBlock> objects) {
			super(context, resource, objects);
			this.mList = objects;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mList == null ? 0 : mList.size();
		}

		@Override
		public PingLunBlock getItem(int position) {
			return mList.get(position);
		}

		// 先执行这个函数，返回一个view，然后在填充
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.i("message", "This is position:" + position);

			PingLunBlock ping = getItem(position);

			// A row without a user ID is the empty-list placeholder. It gets the empty layout and
			// no holder.
			if (ping.ysPingUserID==null || ping.ysPingUserID.isEmpty()) {
				convertView =  mInflater.inflate(R.layout.empty, null);
			} else {
				ViewHolder holder = null;

				if (convertView == null) {
					Log.d("message","convertView == null,Then inflate and findViewById");
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.list_item_ping, null);
					holder.imgHead = (ImageView) convertView.findViewById(R.id.list_item_ping_head);
					holder.labNickname = (TextView) convertView.findViewById(R.id.list_item_ping_nickname);
					holder.labTime = (TextView) convertView.findViewById(R.id.list_item_ping_time);
					holder.labContent = (TextView) convertView.findViewById(R.id.list_item_ping_content);

					convertView.setTag(holder);
					Log.d("", "");
				} else {
					Log.d("message",
							"convertView != null,Then findViewById(get Holder)");
					holder = (ViewHolder) convertView.getTag();
				}

				if (convertView != null) {
					// 赋值,优化性能
					Log.d("message", "convertView != null,Then SetValue");

					// 头像
					holder.imgHead.setTag(position);

					// Uses the cached avatar file if it decodes. Otherwise it shows the default
					// head rounded to radius 10 and starts the shared downloader with the view,
					// cache path, URL, 10 and the row position.
					Bitmap bmp = BitmapFactory.decodeFile(ping.ysPingUserPhoto);
					if (bmp!=null) {
						bmp = YSImageHandler.toRoundCorner(bmp, 10);
						holder.imgHead.setImageBitmap(bmp);
					} else {
						Bitmap bmp1 = BitmapFactory.decodeResource(sActivity.getResources(),R.drawable.default_head);
						bmp1 = YSImageHandler.toRoundCorner(bmp1, 10);
						holder.imgHead.setImageBitmap(bmp1);
						
						new com.fenvoza.campus_ads.ysclasses.ImageDownloadTask().execute(holder.imgHead,ping.ysPingUserPhoto,ping.ysPingUserPhotoURL,10, position);	
					}
					
					// 昵称
					holder.labNickname.setText(ping.ysPingUserNickname);
					
					// 时间
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
					Date dateBegin = null;
					try {
						dateBegin = sdf.parse(ping.ysDiscussTime);
					} catch (ParseException e) {
						e.printStackTrace();
					} 
					Date dateEnd = new Date();
					// Shown as the time elapsed from the parsed timestamp to now; an unparseable
					// time leaves dateBegin null.
					String timeSpace = YSFunctions.getTimeSpace(dateBegin,dateEnd);
					holder.labTime.setText(timeSpace);
					
					String strContent = "";
					boolean bHuifu =false;
					// A comment with a reply target is shown as 回复, then the target's nickname,
					// ":" and the content. The bold span starts at 2, just past the two-character
					// prefix, and covers exactly the nickname.
					if (!ping.ysAtUserID.equals("0")) {
						strContent = "回复" + ping.ysAtUserNickname + ":" + ping.ysDiscussContent;
						bHuifu = true;
					} else {
						strContent = ping.ysDiscussContent;
					}
					holder.labContent.setText(strContent);
					String strContentOld = strContent;
					
					SpannableString spannableString = new SpannableString(strContentOld);
					if (bHuifu) {
						StyleSpan span = new StyleSpan(Typeface.BOLD);
						spannableString.setSpan(span, 2, 2+ping.ysAtUserNickname.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					holder.labContent.setText(spannableString);
					
					// Finds each /smi tag and spans it. nIndex is relative to the rest of the
					// text, and nIndex2 tracks the absolute offset. For "hi/smi001 x/smi002", the
					// first tag is found at 2, giving span 2 to 9. The rest " x/smi002" gives 2
					// again, and 9 + 2 = 11 gives span 11 to 18. The loop stops when no tag
					// remains or fewer than seven characters follow it.
					int nIndex2 = 0;
					while (true) {
						int nIndex = strContent.indexOf("/smi");
						if (nIndex==-1 || nIndex+7 > strContent.length()) {
							nIndex2 = 0;
							break;
						}
						nIndex2 += nIndex;
						handlerEmotion(holder.labContent,strContent.substring(nIndex,nIndex+7),nIndex2,strContentOld,spannableString);
						strContent = strContent.substring(nIndex+7,strContent.length());
						nIndex2 += 7;
					}
					
					// Each category rescans the full text from the start, and nIndex2 starts again
					// at 0 because every loop resets it on exit. All spans go onto the same
					// SpannableString.
					strContent = strContentOld;
					while (true) {
						int nIndex = strContent.indexOf("/blu");
						if (nIndex==-1 || nIndex+7 > strContent.length()) {
							nIndex2 = 0;
							break;
						}
						nIndex2 += nIndex;
						handlerEmotion(holder.labContent,strContent.substring(nIndex,nIndex+7),nIndex2,strContentOld,spannableString);
						strContent = strContent.substring(nIndex+7,strContent.length());
						nIndex2 += 7;
					}
					
					strContent = strContentOld;
					while (true) {
						int nIndex = strContent.indexOf("/emo");
						if (nIndex==-1 || nIndex+7 > strContent.length()) {
							nIndex2 = 0;
							break;
						}
						nIndex2 += nIndex;
						handlerEmotion(holder.labContent,strContent.substring(nIndex,nIndex+7),nIndex2,strContentOld,spannableString);
						strContent = strContent.substring(nIndex+7,strContent.length());
						nIndex2 += 7;
					}

					strContent = strContentOld;
					while (true) {
						int nIndex = strContent.indexOf("/man");
						if (nIndex==-1 || nIndex+7 > strContent.length()) {
							nIndex2 = 0;
							break;
						}
						nIndex2 += nIndex;
						handlerEmotion(holder.labContent,strContent.substring(nIndex,nIndex+7),nIndex2,strContentOld,spannableString);
						strContent = strContent.substring(nIndex+7,strContent.length());
						nIndex2 += 7;
					}

					strContent = strContentOld;
					while (true) {
						int nIndex = strContent.indexOf("/boy");
						if (nIndex==-1 || nIndex+7 > strContent.length()) {
							nIndex2 = 0;
							break;
						}
						nIndex2 += nIndex;
						handlerEmotion(holder.labContent,strContent.substring(nIndex,nIndex+7),nIndex2,strContentOld,spannableString);
						strContent = strContent.substring(nIndex+7,strContent.length());
						nIndex2 += 7;
					}
				
					// Wired on every bind, so a recycled row's avatar always points at the comment
					// it now shows.
					handlerHeadImage(holder.imgHead,position);
				}
				
			}

			return convertView;
		}
		
		/**
		 * Puts an ImageSpan, sized YSNumber.Emotion_WH_TextView dp square, over the
		 * seven-character tag at index. The slash is dropped for the drawable lookup, and an
		 * unknown name returns early, leaving the text as typed. The shared SpannableString is set
		 * on the view after each span.
		 */
		private void handlerEmotion(TextView txtText,String strEmotion,int index,String strText,SpannableString spannableString){
		
			Field field = null;
			try {
				field = R.drawable.class.getDeclaredField(strEmotion.substring(1));
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
				return ;
			}
			
			int resourceId = 0;
			try {
				resourceId = Integer.parseInt(field.get(null).toString());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resourceId);
			bitmap = YSFunctions.zoomImage(bitmap, YSFunctions.dip2px(sActivity, YSNumber.Emotion_WH_TextView), YSFunctions.dip2px(sActivity, YSNumber.Emotion_WH_TextView));
			ImageSpan imageSpan = new ImageSpan(sActivity,bitmap);
			
			spannableString.setSpan(imageSpan, index, index+strEmotion.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			txtText.setText(spannableString);
		}

		/**
		 * Shows the progress bar and starts mode 0. onPostExecute hides the bar again and ends the
		 * pull-to-refresh state.
		 */
		public void loadData() {
			progressBar.setVisibility(View.VISIBLE);
			new MyAsyncTask().execute(0,ysTopicInfo);
		}
		
		/**
		 * Tapping another user's avatar opens MyPageActivity with a post record that carries only
		 * that user's ID, nickname and photo paths. Tapping one's own avatar does nothing.
		 */
		public void handlerHeadImage(ImageView imgView,int position) {

			final PingLunBlock block = listPing.get(position);
			imgView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!YSFunctions.isMySelf(sActivity, block.ysPingUserID)) {
						// 去朋友圈
						OneTopicInfo topic = new OneTopicInfo();
						topic.ysUserID = block.ysPingUserID;
						topic.ysUserNickname = block.ysPingUserNickname;
						topic.ysUserPhoto = block.ysPingUserPhoto;
						topic.ysUserPhotoURL = block.ysPingUserPhotoURL;

						Intent intent = new Intent(sActivity,MyPageActivity.class);
						intent.putExtra("tag_topic", topic);
						startActivity(intent);
						AnimCommon.set(R.anim.push_left_in,R.anim.push_left_out);

					}
				}
			});
		}

		private class ViewHolder {
			public ImageView imgHead;
			public TextView labNickname;
			public TextView labTime;
			public TextView labContent;

		}

	}

	/**
	 * One task per request. params[0] picks the request: 0 loads comments, 1 sends the like state,
	 * 2 sends a comment, 8 loads the post. The request runs in doInBackground, and the matching
	 * result method runs on the UI thread in onPostExecute, which then hides the progress bar. An
	 * AsyncTask runs only once, so every caller creates a new task.
	 */
	public class MyAsyncTask extends AsyncTask<Object, Integer, String> {

		int nIndex = -1;

		@Override
		protected String doInBackground(Object... params) {

			nIndex = (Integer) params[0];

			String result = "";

			if (nIndex == 0) {
				result = loadPing();
			} else if (nIndex == 1) {
				result = updateZanToServer();
			} else if (nIndex == 2) {
				result = sendNewPinglun();
			} else if (nIndex == 8) {
				result = loadTopicInfo();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			if (nIndex == 0) {
				loadPingResult(result);
				
				listView.onRefreshComplete();
				
				// Shows the all-loaded toast once per detection, because the flag is cleared here.
				if (bHaveLoadAll) {
					bHaveLoadAll = false;
					YSFunctions.popView(sActivity, "已加载全部评论");
				}
				
			} else if (nIndex == 1) {
				updateZanToServerResult(result);
			} else if (nIndex == 2) {
				sendNewPinglunResult(result);
			} else if (nIndex == 8) {
				loadTopicInfoResult(result);
			}

			progressBar.setVisibility(View.INVISIBLE);

			super.onPostExecute(result);

		}

		/**
		 * POSTs the viewer, post ID, author and type with 3-second connection, socket and
		 * connection-manager timeouts. The return value tells the outcome: null on a protocol or
		 * I/O failure, the body on HTTP 200, and "" otherwise.
		 */
		private String loadTopicInfo() {
			HttpClient httpClient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),3000);
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000);
			ConnManagerParams.setTimeout(httpClient.getParams(), 3000);
			HttpPost httpPost = new HttpPost("http://www.schoolnotes.example:9999/TopicOne.ashx");
			List<NameValuePair> myParams = new ArrayList<NameValuePair>();
			String strTopicUserID = ysTopicInfo.ysUserID;
			
			// The viewer ID is re-read from preferences, replacing the value taken from the
			// arguments.
			strCurrentUserID = YSFunctions.getSharedPreferences(sActivity, "ysUserID");
			
			myParams.add(new BasicNameValuePair("userId", strCurrentUserID));
			myParams.add(new BasicNameValuePair("topicID", ysTopicInfo.ysTopicID));
			myParams.add(new BasicNameValuePair("topicUserID", strTopicUserID));
			myParams.add(new BasicNameValuePair("topicType", ysTopicInfo.ysTopicType));
			myParams.add(new BasicNameValuePair("osType", "ysANDROID"));

			try {
				HttpEntity entity = new UrlEncodedFormEntity(myParams, "UTF-8");
				httpPost.setEntity(entity);

				HttpResponse httpResponse = httpClient.execute(httpPost);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					String str = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
					return str;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}

			return "";
		}

		private void loadTopicInfoResult(String result) {

			// A null result means the request itself failed, so the screen shows the no-network
			// message and closes.
			if (result == null) {
				YSFunctions.popWarnView(sActivity, YSStrings.String_NetLose);
				sActivity.finish();
				sActivity.overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
				return;
			}

			try {
				// An empty result is treated as a deleted post. Its ID is stored in a static field
				// of the list selected by nType, and the screen closes.
				if (result.isEmpty()) {
					YSFunctions.popWarnView(sActivity, "该帖子已经不存在");
					if (nType==0) {
						NewPingLunFragment.strDeleteTopicID = ysTopicInfo.ysTopicID;
					} else if (nType ==1 ) {
						NewZanFragment.strDeleteTopicID = ysTopicInfo.ysTopicID;
					}
					sActivity.finish();
					sActivity.overridePendingTransition(R.anim.push_right_in,
							R.anim.push_right_out);
				} else {
					JSONObject topicDir = new JSONObject(result);
					ysTopicInfo.ysUserNickname = topicDir.getString("ysUserNickname");
					ysTopicInfo.ysUserSex = topicDir.getString("ysUserSex");
					ysTopicInfo.ysTopicContent = topicDir.getString("ysTopicContent");
					ysTopicInfo.ysTopicTime = topicDir.getString("ysTopicTime");
					ysTopicInfo.ysTopicPlace = topicDir.getString("ysTopicPlace");
					ysTopicInfo.ysTopicLongitude = (float) topicDir.getDouble("ysTopicLongitude");
					ysTopicInfo.ysTopicLatitude = (float) topicDir.getDouble("ysTopicLatitude");
					ysTopicInfo.ysPhoneType = topicDir.getString("ysPhoneType");
					ysTopicInfo.ysZanCount = topicDir.getInt("ysZanCount");
					ysTopicInfo.ysPingCount = topicDir.getInt("ysPingCount");
					ysTopicInfo.ysZhuanCount = topicDir.getInt("ysZhuanCount");
					ysTopicInfo.ysReadCount = topicDir.getInt("ysReadCount");
					ysTopicInfo.ysReportCount = topicDir.getInt("ysReportCount");
					ysTopicInfo.ysIsLimited = topicDir.getBoolean("ysIsLimited");
					ysTopicInfo.cellHeight = 0;
					ysTopicInfo.ysTopicSubType = topicDir.getString("ysTopicSubType");
					ysTopicInfo.ysImageCount = topicDir.getInt("ysImageCount");
					ysTopicInfo.bZan = topicDir.getBoolean("ysIsZan");
					ysTopicInfo.imgWidth = topicDir.getInt("imgWidth");
					ysTopicInfo.imgHeight = topicDir.getInt("imgHeight");

					// Avatar paths are server-relative. The file is cached in the app's temp
					// directory under the URL's last path segment.
					String strUserPhotoURL = String.format("%s%s","http://www.schoolnotes.example:9999/",topicDir.get("ysUserPhoto"));
					String[] arrTemp = strUserPhotoURL.split("/");
					String strUserPhoto = String.format("%s%s","/data/data/com.fenvoza.campus_ads/files/temp/",arrTemp[arrTemp.length - 1]);
					ysTopicInfo.ysUserPhoto = strUserPhoto;
					ysTopicInfo.ysUserPhotoURL = strUserPhotoURL;

					String strTopicImageURL = String.format("%s%s","http://www.schoolnotes.example:9999/",topicDir.get("ysTopicImage"));
					ysTopicInfo.topicImageURL = strTopicImageURL;
					
					arrTemp = strTopicImageURL.split("/");
					
					// Cache prefixes join the third-to-last and last URL segments. For an image
					// path ending u1/x/t9, they end in u1t9b and u1t9tb; thumbnail 0 is then
					// cached as u1t9tb0.jpg and downloaded from the image URL plus tb0.jpg.
					String strTopicImage = String.format("%s%s%sb","/data/data/com.fenvoza.campus_ads/files/temp/",arrTemp[arrTemp.length - 3],arrTemp[arrTemp.length - 1]);
					String strTopicImageTemp = String.format("%s%s%stb","/data/data/com.fenvoza.campus_ads/files/temp/",arrTemp[arrTemp.length - 3],arrTemp[arrTemp.length - 1]);
					ysTopicInfo.ysTopicImage = strTopicImage;
					ysTopicInfo.ysTopicImageTemp = strTopicImageTemp;
					// Starts the first comment page and then builds the views. initListView may
					// start a second load, and isExistID drops the comments it repeats.
					new MyAsyncTask().execute(0);
					initViews();
					
				}

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Sends the post identity and the beginTime cursor. Every failure returns "", which
		 * loadPingResult treats as nothing to add.
		 */
		private String loadPing() {
			HttpClient httpClient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),3000);
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000);
			ConnManagerParams.setTimeout(httpClient.getParams(), 3000);
			HttpPost httpPost = new HttpPost("http://www.schoolnotes.example:9999/PingLunList.ashx");
			List<NameValuePair> myParams = new ArrayList<NameValuePair>();

			String strTopicID = ysTopicInfo.ysTopicID;
			String strTopicUserID = ysTopicInfo.ysUserID;
			String strTopicType = ysTopicInfo.ysTopicType;

			myParams.add(new BasicNameValuePair("topicType",strTopicType));
			myParams.add(new BasicNameValuePair("topicUserID",strTopicUserID));
			myParams.add(new BasicNameValuePair("topicID",strTopicID));
			myParams.add(new BasicNameValuePair("beginTime",strTimeBegin));
			myParams.add(new BasicNameValuePair("osType", "ysANDROID"));

			try {
				HttpEntity entity = new UrlEncodedFormEntity(myParams, "UTF-8");
				httpPost.setEntity(entity);

				HttpResponse httpResponse = httpClient.execute(httpPost);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					String str = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
					return str;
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

		private void loadPingResult(String result) {

			try {
				if (!result.isEmpty()) {

					boolean bEmpty = false;
					// Drops a sole placeholder row before merging, remembering this so the adapter
					// can be rebuilt.
					if (listPing.size() == 1
							&& (listPing.get(0).ysPingUserID == null || listPing
									.get(0).ysPingUserID.isEmpty())) {
						bEmpty = true;
						listPing.remove(0);
					}

					// A pull-down replaces the list with this page instead of appending to it.
					if (bReload) {
						listPing.clear();
						bReload = false;
					}

					JSONArray arrBlock = new JSONArray(result);
					for (int i = 0; i < arrBlock.length(); i++) {
						JSONObject topicDir = arrBlock.getJSONObject(i);

						PingLunBlock pingLun = new PingLunBlock();

						// 单个评论
						pingLun.ysPingUserID = topicDir.getString("ysPingUserID");
						pingLun.ysPingUserNickname = topicDir.getString("ysPingUserNickname");
						pingLun.ysDiscussTime = topicDir.getString("ysDiscussTime");
						// Overwritten for every comment, so after the loop it holds the time of
						// the last comment in the page. That time is the cursor for the next
						// pull-up.
						strTimeBegin = pingLun.ysDiscussTime;
						pingLun.ysDiscussContent = topicDir.getString("ysDiscussContent");
						pingLun.ysIsHide = topicDir.getBoolean("ysIsHide");
						pingLun.ysAtUserID = topicDir.getString("ysAtUserID");
						pingLun.ysAtUserNickname = topicDir.getString("ysAtUserNickname");
						// 头像
						String strUserPhotoURL = String.format("%s%s","http://www.schoolnotes.example:9999/",topicDir.get("ysPingUserPhoto"));
						String[] arrTemp = strUserPhotoURL.split("/");
						String strUserPhoto = String.format("%s%s","/data/data/com.fenvoza.campus_ads/files/temp/",arrTemp[arrTemp.length - 1]);
						pingLun.ysPingUserPhoto = strUserPhoto;
						pingLun.ysPingUserPhotoURL = strUserPhotoURL;
						
						// A pull-up that returns a single comment already shown means the end was
						// reached. The flag triggers the toast, and the loop stops.
						if (arrBlock.length() == 1 && isExistID(pingLun) && !bXiaLa) {
							bHaveLoadAll = true;
							break;
						}
						
						if (listPing != null && !isExistID(pingLun)) {
							listPing.add(pingLun);
						} 
						
						// After a placeholder was dropped, the adapter is recreated and reattached
						// for each comment added.
						if (bEmpty) {
							adapter = new PingListAdapter(sActivity, 0, listPing);
							listView.setAdapter(adapter);
						}
					}
				}

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Comments carry no ID here, so the same user ID plus an identical time string identifies
		 * one. A linear scan over listPing, returning false for an empty list.
		 */
		private Boolean isExistID(PingLunBlock pinglunT){
			Boolean b = false;
			for (int i = 0; i < listPing.size(); i++) {
				PingLunBlock pinglun = listPing.get(i);
				if (pinglunT.ysPingUserID.equals(pinglun.ysPingUserID) &&
						pinglunT.ysDiscussTime.equals(pinglun.ysDiscussTime)) {
					b = true;
					break;
				}
			}
			return b;
		}
		
		/**
		 * Runs after the click handler has already flipped bZan, so bZan holds the new state. A
		 * like sends zanType 1 and adds one to the stored count; an unlike sends 0 and subtracts
		 * one. With 5 likes, liking shows and stores 6, and unliking then shows and stores 5.
		 */
		private String updateZanToServer() {
			HttpClient httpClient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
					3000);
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000);
			ConnManagerParams.setTimeout(httpClient.getParams(), 3000);
			HttpPost httpPost = new HttpPost("http://www.schoolnotes.example:9999/NewZan.ashx");
			List<NameValuePair> myParams = new ArrayList<NameValuePair>();
			String strTopicID = ysTopicInfo.ysTopicID;
			String strTopicUserID = ysTopicInfo.ysUserID;
			String strUserID = YSFunctions.getSharedPreferences(sActivity, "ysUserID");

			String strZanType = "0";
			if (ysTopicInfo.bZan) {
				strZanType = "1";
				ysTopicInfo.ysZanCount = ysTopicInfo.ysZanCount + 1;
			} else {
				ysTopicInfo.ysZanCount = ysTopicInfo.ysZanCount - 1;
			}

			myParams.add(new BasicNameValuePair("topicType", ysTopicInfo.ysTopicType));
			myParams.add(new BasicNameValuePair("topicID", strTopicID));
			myParams.add(new BasicNameValuePair("topicUserID", strTopicUserID));
			myParams.add(new BasicNameValuePair("userId", strUserID));
			myParams.add(new BasicNameValuePair("zanType", strZanType));
			myParams.add(new BasicNameValuePair("osType", "ysANDROID"));

			try {
				HttpEntity entity = new UrlEncodedFormEntity(myParams, "UTF-8");
				httpPost.setEntity(entity);

				HttpResponse httpResponse = httpClient.execute(httpPost);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					String str = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
					return str;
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
		 * Only the deleted-post response does anything: it records the post ID for the originating
		 * list and closes the screen. The other two codes are accepted silently.
		 */
		private void updateZanToServerResult(String result) {
			
			if (result.equals("2001")) {
				
			} else if (result.equals("2101")) {

			} else if (result.equals("5003")) {
				YSFunctions.popWarnView(sActivity, "操作失败,因为帖子已经不存在!");
				if (nType==0) {
					NewPingLunFragment.strDeleteTopicID = ysTopicInfo.ysTopicID;
				} else if (nType ==1 ) {
					NewZanFragment.strDeleteTopicID = ysTopicInfo.ysTopicID;
				}
				sActivity.finish();
				sActivity.overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
			
		}
		
		/**
		 * The comment text is read from the box here, together with the current reply target
		 * strAtUserID.
		 */
		private String sendNewPinglun() {
			HttpClient httpClient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),3000);
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000);
			ConnManagerParams.setTimeout(httpClient.getParams(), 3000);
			
			HttpPost httpPost = new HttpPost("http://www.schoolnotes.example:9999/NewPingLun.ashx");
			List<NameValuePair> myParams = new ArrayList<NameValuePair>();
			String strTopicID = ysTopicInfo.ysTopicID;
			String strTopicUserID = ysTopicInfo.ysUserID;
			String strTopicType = ysTopicInfo.ysTopicType;
			String strUserID = YSFunctions.getSharedPreferences(sActivity, "ysUserID");
			
			myParams.add(new BasicNameValuePair("topicType", strTopicType));
			myParams.add(new BasicNameValuePair("topicID", strTopicID));
			myParams.add(new BasicNameValuePair("topicUserID", strTopicUserID));
			myParams.add(new BasicNameValuePair("userId", strUserID));
			myParams.add(new BasicNameValuePair("topicUserIDAt", strAtUserID));
			myParams.add(new BasicNameValuePair("pingText",txtPinglun.getText().toString()));
			myParams.add(new BasicNameValuePair("osType", "ysANDROID"));

			try {
				HttpEntity entity = new UrlEncodedFormEntity(myParams, "UTF-8");
				httpPost.setEntity(entity);

				HttpResponse httpResponse = httpClient.execute(httpPost);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					String str = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
					Log.d("Result", str);
					return str;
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
		 * Branches on the server's reply code: a failure message, success, a message that the
		 * account is restricted from posting, or the deleted-post path. Any other result,
		 * including "" from a failed request, changes nothing.
		 */
		private void sendNewPinglunResult(String result) {
			
			adapter.notifyDataSetChanged();

			if (result.equals("2001")) {
				YSFunctions.popWarnView(sActivity, "评论失败!");
			} else if (result.equals("2101")) {
				// On success the comment is added locally instead of reloading the list. It uses
				// the stored user's photo path, nickname, the current time and the typed text.
				String strUserID = YSFunctions.getSharedPreferences(sActivity, "ysUserID");
				// 评论成功,把输入文字插入
				PingLunBlock block = new PingLunBlock();
				block.ysPingUserPhoto = "/data/data/com.fenvoza.campus_ads/files/userHeadPhoto.jpg";
				block.ysPingUserPhotoURL = "";
				block.ysPingUserID = strUserID;
				block.ysPingUserNickname = YSFunctions.getSharedPreferences(sActivity, "ysUserNickname");
				block.ysDiscussTime = YSFunctions.getCurrentTime();
				block.ysDiscussContent = txtPinglun.getText().toString();
				block.ysIsHide = false;
				block.ysAtUserID = strAtUserID;
				// The reply nickname is found by scanning all loaded comments; the last one
				// written by the target user wins.
				if (strAtUserID.equals("0")) {
					block.ysAtUserNickname = "";
				} else {
					for (int i = 0; i < listPing.size(); i++) {
						PingLunBlock temp = listPing.get(i);
						if (temp.ysPingUserID.equals(strAtUserID)) {
							block.ysAtUserNickname = temp.ysPingUserNickname;
						}
					}
				}

				if (listPing.size()==1 && listPing.get(0).ysPingUserID==null) {
					listPing.remove(0);
				}
				
				// The new comment goes to the front. When it is the only row, the adapter is
				// recreated so the list binds to it.
				listPing.add(0, block);
				if (listPing.size()==1 && listPing.get(0).ysPingUserID!=null) {
					adapter = new PingListAdapter(sActivity, 0, listPing);
					listView.setAdapter(adapter);
				}
				adapter.notifyDataSetChanged();
				
				// Resets the reply target, moves the paging cursor to now, and restores the box's
				// text, hint and original height.
				strAtUserID = "0";
				strTimeBegin = YSFunctions.getCurrentTime();
				txtPinglun.setText("");
				txtPinglun.setHint("请输入评论内容");
				ViewGroup.LayoutParams layoutParams = txtPinglun.getLayoutParams();
				layoutParams.height = inputHeight;
				txtPinglun.setLayoutParams(layoutParams);
				
				YSFunctions.popView(sActivity, "评论成功!");

				ysTopicInfo.ysPingCount++;
				// The comment counter in the header is bumped locally rather than reloaded.
				viewHolder.labPingCount.setText(String.valueOf(ysTopicInfo.ysPingCount));

			} else if (result.equals("7001")) {
				YSFunctions.popWarnView(sActivity, "您已被管理员限制发帖，请联系客服");
			} else if (result.equals("5003")) {
				YSFunctions.popWarnView(sActivity, "操作失败,因为帖子已经不存在!");
				if (nType==0) {
					NewPingLunFragment.strDeleteTopicID = ysTopicInfo.ysTopicID;
				} else if (nType ==1 ) {
					NewZanFragment.strDeleteTopicID = ysTopicInfo.ysTopicID;
				}
				sActivity.finish();
				sActivity.overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}

		}
	}

	/**
	 * Binds the post header's views, adds it as a list header, then fills it and wires the
	 * location, like and comment taps.
	 */
	private void initViewHolder() {
		Log.d("message", "convertView == null,Then inflate and findViewById");
		viewHolder = new ViewHolder();

		// 抬头
		viewHolder.imgHead = (ImageView) upView.findViewById(R.id.list_item_city_hui_detail_head);
		viewHolder.nickname = (TextView) upView.findViewById(R.id.list_item_city_hui_detail_nickname);
		viewHolder.labTime = (TextView) upView.findViewById(R.id.list_item_city_hui_detail_time);
		viewHolder.labDistance = (TextView) upView.findViewById(R.id.list_item_city_hui_detail_distance);

		viewHolder.labTopicContent = (TextView) upView.findViewById(R.id.list_item_city_hui_detail_content);
		viewHolder.gridView = (GridView) upView.findViewById(R.id.list_item_city_hui_detail_gridview);

		// 底行
		viewHolder.imgLocation = (ImageView) upView.findViewById(R.id.list_item_city_hui_detail_location_icon);
		viewHolder.labLocation = (TextView) upView.findViewById(R.id.list_item_city_hui_detail_location_text);
		viewHolder.linearZan = (LinearLayout) upView.findViewById(R.id.list_item_city_hui_detail_zan);
		viewHolder.linearPing = (LinearLayout) upView.findViewById(R.id.list_item_city_hui_detail_ping);
		viewHolder.imgZan = (ImageView) upView.findViewById(R.id.list_item_city_hui_detail_zan_icon);
		viewHolder.imgPing = (ImageView) upView.findViewById(R.id.list_item_city_hui_detail_ping_icon);
		viewHolder.labZanCount = (TextView) upView.findViewById(R.id.list_item_city_hui_detail_zan_text);
		viewHolder.labPingCount = (TextView) upView.findViewById(R.id.list_item_city_hui_detail_ping_text);
		viewHolder.labReadCount = (TextView) upView.findViewById(R.id.list_item_city_hui_detail_read_num);

		// 加入头部
		listView.getRefreshableView().addHeaderView(upView);

		updateViewHolder();
		handlerLocation(viewHolder.labLocation, 0);
		handlerZan(viewHolder.linearZan, 0);
		handlerPingLun(viewHolder.linearPing, 0);
	}

	/**
	 * Fills the header from ysTopicInfo. It sets the avatar, nickname, relative time, content with
	 * emoticon spans, the image grid, place, like state and counts.
	 */
	private void updateViewHolder() {
		int screenWidth = YSDeviceInfo.getScreenWidth(sActivity);

		// A cached avatar is drawn as a circle. Otherwise the fragment's ImageDownloadTask loads
		// it in mode 0, without resizing.
		Bitmap bmp = BitmapFactory.decodeFile(ysTopicInfo.ysUserPhoto);
		if (bmp!=null) {
			bmp = YSImageHandler.toCircleBitmapWithBorder(bmp,0,0);
			viewHolder.imgHead.setImageBitmap(bmp);
		} else {
			new ImageDownloadTask().execute(viewHolder.imgHead,ysTopicInfo.ysUserPhoto,ysTopicInfo.ysUserPhotoURL,0);
		}

		viewHolder.nickname.setText(ysTopicInfo.ysUserNickname);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
		Date dateBegin = null;
		try {
			dateBegin = sdf.parse(ysTopicInfo.ysTopicTime);
		} catch (ParseException e) {
			e.printStackTrace();
		} 
		Date dateEnd = new Date();

		String timeSpace = YSFunctions.getTimeSpace(dateBegin,dateEnd);
		viewHolder.labTime.setText(timeSpace);

		String strDistance = YSFunctions.getDistance(FriendQuanActivity3.latitude,
				FriendQuanActivity3.longitude, ysTopicInfo.ysTopicLatitude,
				ysTopicInfo.ysTopicLongitude);
		viewHolder.labDistance.setText(strDistance);
		// The distance from FriendQuanActivity3's stored position is computed and set, but the
		// label stays invisible.
		viewHolder.labDistance.setVisibility(View.INVISIBLE);

		String strContent = ysTopicInfo.ysTopicContent;
		viewHolder.labTopicContent.setText(strContent);
		
		String strContentOld = strContent;
		SpannableString spannableString = new SpannableString(strContentOld);
		
		// Same tag scan as in PingListAdapter, here spanning the post content; each loop resets
		// nIndex2 to 0 when it ends.
		int nIndex2 = 0;
		while (true) {
			int nIndex = strContent.indexOf("/smi");
			if (nIndex==-1 || nIndex+7 > strContent.length()) {
				nIndex2 = 0;
				break;
			}
			nIndex2 += nIndex;
			handlerEmotion(viewHolder.labTopicContent,strContent.substring(nIndex,nIndex+7),nIndex2,strContentOld,spannableString);
			strContent = strContent.substring(nIndex+7,strContent.length());
			nIndex2 += 7;
		}
		
		strContent = strContentOld;
		while (true) {
			int nIndex = strContent.indexOf("/blu");
			if (nIndex==-1 || nIndex+7 > strContent.length()) {
				nIndex2 = 0;
				break;
			}
			nIndex2 += nIndex;
			handlerEmotion(viewHolder.labTopicContent,strContent.substring(nIndex,nIndex+7),nIndex2,strContentOld,spannableString);
			strContent = strContent.substring(nIndex+7,strContent.length());
			nIndex2 += 7;
		}
		
		strContent = strContentOld;
		while (true) {
			int nIndex = strContent.indexOf("/emo");
			if (nIndex==-1 || nIndex+7 > strContent.length()) {
				nIndex2 = 0;
				break;
			}
			nIndex2 += nIndex;
			handlerEmotion(viewHolder.labTopicContent,strContent.substring(nIndex,nIndex+7),nIndex2,strContentOld,spannableString);
			strContent = strContent.substring(nIndex+7,strContent.length());
			nIndex2 += 7;
		}

		strContent = strContentOld;
		while (true) {
			int nIndex = strContent.indexOf("/man");
			if (nIndex==-1 || nIndex+7 > strContent.length()) {
				nIndex2 = 0;
				break;
			}
			nIndex2 += nIndex;
			handlerEmotion(viewHolder.labTopicContent,strContent.substring(nIndex,nIndex+7),nIndex2,strContentOld,spannableString);
			strContent = strContent.substring(nIndex+7,strContent.length());
			nIndex2 += 7;
		}

		strContent = strContentOld;
		while (true) {
			int nIndex = strContent.indexOf("/boy");
			if (nIndex==-1 || nIndex+7 > strContent.length()) {
				nIndex2 = 0;
				break;
			}
			nIndex2 += nIndex;
			handlerEmotion(viewHolder.labTopicContent,strContent.substring(nIndex,nIndex+7),nIndex2,strContentOld,spannableString);
			strContent = strContent.substring(nIndex+7,strContent.length());
			nIndex2 += 7;
		}
		
		List<Object> listTopicGrid = new ArrayList<Object>();
		listTopicGrid.add(ysTopicInfo);
		viewHolder.adapter = new MyGridAdapter(sActivity, 0,listTopicGrid);

		// One image gets a single column sized by getTopicNewSize. Otherwise there are three
		// columns over ceil(count / 3) rows, with height = screenWidth / 3 * rows - 20. Five
		// images on a 1080 px screen give 2 rows and 360 * 2 - 20 = 700.
		if (ysTopicInfo.ysImageCount == 1) {
			YSSize sz = YSFunctions.getTopicNewSize(ysTopicInfo);
			
			ViewGroup.LayoutParams layoutParams = viewHolder.gridView.getLayoutParams();
			layoutParams.height = sz.getHeight();
			viewHolder.gridView.setLayoutParams(layoutParams);
			viewHolder.gridView.setColumnWidth(sz.getWidth());
			viewHolder.gridView.setNumColumns(1);

		} else {
			ViewGroup.LayoutParams layoutParams = viewHolder.gridView.getLayoutParams();
			int n = ysTopicInfo.ysImageCount / 3;
			if (ysTopicInfo.ysImageCount % 3 != 0) {
				n = n + 1;
			}
			int newHeight = screenWidth / 3 * n - 20;
			layoutParams.height = newHeight;
			viewHolder.gridView.setLayoutParams(layoutParams);
			viewHolder.gridView.setNumColumns(3);
		}

		viewHolder.gridView.setAdapter(viewHolder.adapter);

		String strLocation = ysTopicInfo.ysTopicPlace;
		// An empty place string shows the "cannot locate" text instead.
		if (strLocation.isEmpty()) {
			strLocation = "无法定位";
		}
		viewHolder.labLocation.setText(strLocation);

		if (ysTopicInfo.bZan) {
			viewHolder.imgZan.setImageResource(R.drawable.mei_zan_ok);
			viewHolder.labZanCount.setTextColor(Color.rgb(255, 0, 0));
		} else {
			viewHolder.imgZan.setImageResource(R.drawable.mei_zan_no);
			viewHolder.labZanCount.setTextColor(Color.rgb(0, 0, 0));
		}

		viewHolder.labZanCount.setText(String.valueOf(ysTopicInfo.ysZanCount));
		viewHolder.labPingCount.setText(String.valueOf(ysTopicInfo.ysPingCount));
		viewHolder.labReadCount.setText(YSFunctions.convertReadNum(ysTopicInfo.ysReadCount));
	
	}
	
	/**
	 * Fragment-level copy of the adapter's span helper, used for the post content. An unknown
	 * drawable name returns early and leaves the tag as plain text.
	 */
	private void handlerEmotion(TextView txtText,String strEmotion,int index,String strText,SpannableString spannableString){
		
		Field field = null;
		try {
			field = R.drawable.class.getDeclaredField(strEmotion.substring(1));
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
			return ;
		}
		
		int resourceId = 0;
		try {
			resourceId = Integer.parseInt(field.get(null).toString());
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resourceId);
		bitmap = YSFunctions.zoomImage(bitmap, YSFunctions.dip2px(sActivity, YSNumber.Emotion_WH_TextView), YSFunctions.dip2px(sActivity, YSNumber.Emotion_WH_TextView));
		ImageSpan imageSpan = new ImageSpan(sActivity,bitmap);
		
		spannableString.setSpan(imageSpan, index, index+strEmotion.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		txtText.setText(spannableString);
	}

	/**
	 * Opens MapGDActivity at the post's coordinates, with the place as title and type 0.
	 */
	private void handlerLocation(TextView labLocation,int position) {

		labLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(sActivity, MapGDActivity.class);

				intent.putExtra(MapGDActivity.TAG_Latitude,ysTopicInfo.ysTopicLatitude);
				intent.putExtra(MapGDActivity.TAG_Longitude,ysTopicInfo.ysTopicLongitude);
				intent.putExtra(MapGDActivity.TAG_Title,ysTopicInfo.ysTopicPlace);
				intent.putExtra(MapGDActivity.TAG_Type, 0);

				startActivity(intent);
				AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);

			}
		});

	}

	/**
	 * Updates the icon, color and count at once from the stored count, before flipping bZan. Mode
	 * 1 then sends the new state and adjusts the stored count to match. Only a like plays the zoom
	 * animation.
	 */
	private void handlerZan(LinearLayout linearLayout, int position) {

		linearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (!ysTopicInfo.bZan) {

					viewHolder.imgZan.setImageResource(R.drawable.mei_zan_ok);
					viewHolder.labZanCount.setText(String.valueOf(ysTopicInfo.ysZanCount + 1));
					viewHolder.labZanCount.setTextColor(Color.rgb(255, 0, 0));

					// 赞 动画
					Animation anim_zoom_alpha = AnimationUtils.loadAnimation(sActivity,	R.anim.zan_zoom_alpha);
					viewHolder.imgZan.startAnimation(anim_zoom_alpha);

				} else {

					viewHolder.imgZan.setImageResource(R.drawable.mei_zan_no);
					viewHolder.labZanCount.setText(String.valueOf(ysTopicInfo.ysZanCount - 1));
					viewHolder.labZanCount.setTextColor(Color.rgb(0, 0, 0));
				}

				ysTopicInfo.bZan = !ysTopicInfo.bZan;

				new MyAsyncTask().execute(1,ysTopicInfo);

			}
		});

	}

	/**
	 * Tapping the comment icon just opens the keyboard on the comment box.
	 */
	private void handlerPingLun(LinearLayout linearLayout, int position) {

		linearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				YSFunctions.showKeyboard(sActivity, txtPinglun);
				
			}
		});

	}

	/**
	 * True when R.drawable has a field with this exact name. The delete key uses it to tell an
	 * emoticon tag from ordinary text.
	 */
	private boolean isEmotion(String strEmotion) {
		boolean bResult = true;

		try {
			R.drawable.class.getDeclaredField(strEmotion);
		} catch (NoSuchFieldException e) {
			bResult = false;
			e.printStackTrace();
		}

		return bResult;
	}

	/**
	 * View references for the post header row, filled once by initViewHolder.
	 */
	private class ViewHolder {
		public ImageView imgHead;
		public TextView nickname;
		public TextView labTime;
		public TextView labDistance;
		public TextView labTopicContent;
		public GridView gridView;
		public MyGridAdapter adapter;
		public ImageView imgLocation;
		public TextView labLocation;
		public LinearLayout linearZan;
		public LinearLayout linearPing;
		public ImageView imgZan;
		public ImageView imgPing;
		public TextView labZanCount;
		public TextView labPingCount;
		public TextView labReadCount;
	}

	/**
	 * Generic image loader taking the view, the local cache path, the URL, a mode, and, for mode
	 * 1, a progress bar. It reads the file if present, otherwise downloads and caches the image
	 * when MainActivity.sNetOk is set.
	 */
	private class ImageDownloadTask extends AsyncTask<Object, Object, Bitmap> {
		private ImageView imageView = null;
		private String strImgName;
		private String strImgUrl;
		int index = -1;
		private ProgressBar progressBar = null;

		@Override
		protected Bitmap doInBackground(Object... params) {
			Bitmap bmp = null;

			imageView = (ImageView) params[0];
			strImgName = (String) params[1];
			strImgUrl = (String) params[2];
			index = (Integer) params[3];

			if (index == 1) {
				progressBar = (ProgressBar) params[4];
			}

			try {
				File file = new File(strImgName);
				if (!file.exists()) {
					URL url = new URL(strImgUrl);
					InputStream inputStream = url.openStream();// 联网读取图片
					try {
						byte[] imgData = YSImageHandler.readInputStream(inputStream);
						bmp = BitmapFactory.decodeByteArray(imgData, 0,imgData.length);
						if (MainActivity.sNetOk && bmp!=null) {
							YSFunctions.saveBitmap(bmp,strImgName);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					bmp = BitmapFactory.decodeFile(strImgName);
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

			// Mode 1 fits the image to the screen width and keeps its aspect ratio. A 540 x 300
			// bitmap on a 1080 px screen gets height 1080 / 540 * 300 = 600. The bar passed in is
			// then hidden.
			if (index == 1) {
				int screenWidth = YSDeviceInfo.getScreenWidth(sActivity);
				ViewGroup.LayoutParams params = imageView.getLayoutParams();
				params.height = (int) (screenWidth * 1.0 / result.getWidth() * result.getHeight());
				params.width = screenWidth;
				imageView.setLayoutParams(params);

				progressBar.setVisibility(View.INVISIBLE);
			}

			imageView.setImageBitmap(result);

		}
	}

}
