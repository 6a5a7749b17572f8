/*
 * Shows the logged-in user's favorited topics in a pull-to-refresh list. Pages are fetched with
 * form POSTs and parsed from a JSON array into OneTopicInfo rows. onCreateView builds the type
 * filter from shared preferences, wires the list adapter and starts the first load. Pull-down, the
 * filter dialog and a pending reload flag restart from the current time, while pull-up continues
 * from the time of the last parsed topic. MyAsyncTask runs both loads and deletes, and its
 * onPostExecute merges a page into listTopic only while its generation number still equals
 * nIndexTask. Each row turns emoticon codes into image spans and shows a grid of thumbnails that
 * are cached as files and downloaded when missing.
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
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.fenvoza.campus_ads.MyPageActivity;
import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.TopicBigImageActivity;
import com.fenvoza.campus_ads.YSImageHandler;
import com.fenvoza.campus_ads.ysclasses.ImageAsynShowTask;
import com.fenvoza.campus_ads.ysclasses.YSDeviceInfo;
import com.fenvoza.campus_ads.ysclasses.YSFunctions;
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
import org.apache.http.HttpStatus;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that lists the user's favorited topics, pages them from the server with pull-up and
 * reloads them with pull-down. The task list and owning activity are static, so they outlive the
 * view and are shared with every instance.
 */
public class FavoriteFragment extends Fragment {

	/**
	 * Both constructors assign this field, so it holds the most recently constructed fragment
	 * rather than only the one getInstance created.
	 */
	static FavoriteFragment ysInstance = null;

    public static String Class_Name = "FavoriteFragment";

	/**
	 * Creates an instance only when none exists. Otherwise it returns the existing one and ignores
	 * the activity argument, so the static activity keeps whatever value was last stored.
	 */
	public static FavoriteFragment getInstance(Activity activity) {
		
		if (ysInstance == null) {
			ysInstance = new FavoriteFragment(activity);
		}
		return ysInstance;
	}

	/**
	 * Set by the one-argument constructor and by onAttach, and used everywhere as the Context for
	 * adapters, dialogs, preferences and network checks. Being static, the last attached activity
	 * is the one every instance uses.
	 */
	private static Activity sActivity = null;
	private static FragmentManager fragmentManager = null;

	/**
	 * Backing list of the list adapter, one for each opening of the screen, so it always holds the
	 * logged-in user's favorites. initListView only fetches when it is empty.
	 */
	private List<OneTopicInfo> listTopic = new ArrayList<OneTopicInfo>();
	/**
	 * loadData cancels every running task in this list and then clears it, so it tracks at most
	 * one load task. Delete tasks are never added to it.
	 */
	private static List<MyAsyncTask> listTask = new ArrayList<MyAsyncTask>();
	
	/**
	 * Generation counter for load requests. Each load task records the value when it starts, and
	 * its page is dropped unless the value is unchanged. Example: a task starts at 0, the user
	 * picks a new type and the counter becomes 1, so the old task returns "-1" after its response
	 * arrives and its result is ignored.
	 */
	static int nIndexTask = 0;
	/**
	 * When true, the next applied page first clears listTopic. It is set by the static reloadData,
	 * pull-down and the filter dialog, and cleared in onPostExecute. It also blocks the all-loaded
	 * check in the parser.
	 */
	static boolean bReload = false;
	

	/**
	 * Stores the activity and its FragmentManager in the static fields before any view exists, so
	 * the adapters built in onCreateView can use them.
	 */
	public FavoriteFragment(Activity _activity) {
		sActivity = _activity;
		fragmentManager = sActivity.getFragmentManager();
		ysInstance = this;
	}

	/**
	 * Leaves the static activity and manager to onAttach, which runs before onCreateView.
	 */
	public FavoriteFragment() {
		ysInstance = this;
	}

	/**
	 * Refreshes the static activity and manager on every attach, so a re-created fragment uses its
	 * current host for dialogs and transactions.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		sActivity = activity;
		fragmentManager = activity.getFragmentManager();
	}

	private MyListAdapter adapter = null;
	private PullToRefreshListView listView = null;
	/**
	 * Cursor sent as beginTime. It starts at creation time, reloadData resets it to now, and the
	 * parser advances it to each topic's time, so a pull-up asks for rows after the last one
	 * shown.
	 */
	String strTimeBegin = YSFunctions.getCurrentTime();
	String strUrl = "http://www.app-host.example:9999/TopicListFavorite.ashx";
	Boolean bLoadAll = false;
	ProgressBar progressBar = null;
	Button btnFilter = null;
	TextView labNoTopic = null;
	/**
	 * reloadData compares its argument against this value and then stores it. It also chooses
	 * which empty-list text is shown.
	 */
	int nKind = 0;
	/**
	 * Set by the parser when the server reports no rows or repeats the single last row.
	 * onPostExecute shows a one-time notice and resets it.
	 */
	boolean bHaveLoadAll = false;
	/**
	 * True for pull-down and false for pull-up. The repeated-row check in the parser only applies
	 * while pulling up.
	 */
	boolean bXiaLa = true;
	/**
	 * Index shared by listTopicID and listTopicType. Position 0 sends topic type "-1".
	 */
	int nTopicTypeIndex = 0;
	String strTopicType = "-1";
	
	List<String>
	 listSchoolID = new ArrayList<String>();
	 /**
	  * initList fills listTopicType and listTopicID in step, so an index picks a label and its id.
	  * The label list has one more entry at the end, which the dialog treats as the cancel row.
	  */
	 List<String>
	 listTopicType = new ArrayList<String>();
	 List<String>
	 listTopicID = new ArrayList<String>();
	 
	/**
	 * progressBar and labNoTopic are looked up before initListView, because it toggles both and
	 * starts a load that shows the progress bar. initList runs before the first load because the
	 * request reads listTopicID at nTopicTypeIndex.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_favorite, container,
				false);

		progressBar = (ProgressBar) view
				.findViewById(R.id.favorite_progressBar);
		labNoTopic = (TextView) view.findViewById(R.id.favorite_no_topic);
		
		initList();
		initListView(view);
		handlerBack(view);
		handlerFilter(view);

		listView.setAdapter(adapter);
		
		return view;
	}
	/**
	 * A reload requested through the static reloadData while the screen was hidden starts here.
	 * notifyDataSetChanged then redraws rows whose data may have changed while another screen was
	 * open.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(bReload){
			reloadData(nKind);
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Only raises the flag. The fetch happens at the next onResume, which passes the current
	 * nKind, or at the next load.
	 */
	public static void reloadData() {
		bReload = true;
	}
	/**
	 * ArrayAdapter.remove edits listTopic itself, because the adapter was built on that list.
	 */
	public void removeTopic(OneTopicInfo topic){
		adapter.remove(topic);		
		adapter.notifyDataSetChanged();
		
	}
	/**
	 * The adapter wraps listTopic directly, so any change to that list appears after
	 * notifyDataSetChanged.
	 */
	private void initListView(View view) {
		adapter = new MyListAdapter(sActivity, 0, listTopic);
		listView = (PullToRefreshListView) view
				.findViewById(R.id.favorite_listView);
		labNoTopic.setVisibility(View.INVISIBLE);
		// Only an empty list triggers the first fetch. Rows kept from an earlier view are shown
		// without a request.
		if (listTopic.size() == 0) {
			progressBar.setVisibility(View.VISIBLE);
			listTopic.clear();
			adapter.loadData();
		} else {
			progressBar.setVisibility(View.INVISIBLE);
		}
		// BOTH enables the header for reloading and the footer for paging.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		initIndicator();
		// Pull-down sets bReload so the reply replaces the list. Pull-up leaves bReload untouched
		// and calls loadData directly, so the page is appended using the cursor left by the
		// previous page.
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				Log.d("TAG", "onPullDownToRefresh");
				bReload = true;
				bXiaLa = true;
				reloadData(nKind);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				Log.d("TAG", "onPullUpToRefresh");
				bXiaLa = false;
				adapter.loadData();
			}
		});

	}

	/**
	 * The (true, false) proxy sets the header labels and the (false, true) proxy sets the footer
	 * labels.
	 */
	private void initIndicator() {
		ILoadingLayout startLabels = listView.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("继续下拉...");// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel("正在刷新...");// 刷新时
		startLabels.setReleaseLabel("松开刷新...");// 下来达到一定距离时，显示的提示

		ILoadingLayout endLabels = listView
				.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("继续上拉...");// 刚上拉时，显示的提示
		endLabels.setRefreshingLabel("正在刷新...");// 刷新时
		endLabels.setReleaseLabel("松开刷新...");// 上拉达到一定距离时，显示的提示

	}

	/**
	 * Finishes the static activity with a slide-right transition instead of popping this fragment.
	 */
	private void handlerBack(View view) {
		ImageView back = (ImageView) view.findViewById(R.id.favorite_back);

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sActivity.finish();
				sActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});

	}

	/**
	 * Each tap rebuilds the type lists from preferences, so newly stored types appear. The dialog
	 * marks the current nTopicTypeIndex with a check.
	 */
	private void handlerFilter(View view) {
		btnFilter = (Button) view.findViewById(R.id.favorite_filter);
		btnFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				initList();
				final AlertDialog dialog = new AlertDialog.Builder(sActivity)
						.create();
				LinearLayout layout = (LinearLayout) LayoutInflater.from(
						sActivity).inflate(
						R.layout.listview_favorite_report, null);

				ListView listview = (ListView) layout
						.findViewById(R.id.listview_favorite_report_listview);

				MyArrayAdapter adapterKind = new MyArrayAdapter(sActivity,
						nTopicTypeIndex, listTopicType);
				listview.setAdapter(adapterKind);
				listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								
								YSFunctions.checkNetWork(sActivity);
								// The tap is ignored when offline, when the last (cancel) row is
								// chosen, or when the current type is chosen again. Example: three
								// stored types give six labels, and position 5 only closes the
								// dialog. Otherwise the counter is raised so in-flight pages are
								// dropped, the list is emptied and a reload starts.
								if(MainActivity.sNetOk&&position != listTopicType.size()-1&&position!=nTopicTypeIndex)
								{
									btnFilter.setText(listTopicType.get(position));
									nTopicTypeIndex = position;
									nIndexTask++;
									listTopic.clear();
									adapter.notifyDataSetChanged();
									
									bReload = true;
									reloadData(0);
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
	 * Parses the JSON array stored under "Key_TopicTypeList". It prepends ids "-1" and "0" with
	 * two fixed labels and appends a trailing label after the stored types. If the stored text
	 * cannot be parsed, the catch runs before either list is cleared, so both keep their previous
	 * contents.
	 */
	private void initList(){		
		String strTemp = YSFunctions.getSharedPreferences(sActivity, "Key_TopicTypeList");
		JSONArray arr = null;
		try {
			arr  = new JSONArray(strTemp);
			
			listTopicID.clear();
			listTopicID.add("-1");
			listTopicID.add("0");
			
			listTopicType.clear();
			listTopicType.add("校园");
			listTopicType.add("所有类别");
			if(arr!=null&&arr.length()>0){
				for (int i = 0; i < arr.length(); i++) {
					JSONObject jsonObject = arr.getJSONObject(i);
					listTopicID.add(jsonObject.getString("topicID"));
					listTopicType.add(jsonObject.getString("topicType"));
				}
			}
			listTopicType.add("取消");

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Only Fragment_Detail builds a fragment, passing the topic at position. The fragment is added
	 * when the container is empty; otherwise it replaces the current one with slide animations and
	 * is pushed onto the back stack.
	 */
	private void createFragment(FregmentType index,int position) {

		Fragment fragment = fragmentManager
				.findFragmentById(R.id.fragment_container_friendquan);
		Fragment newFragment = null;

		if (index == FregmentType.Fragment_Detail) {
			newFragment = new CityHuiDetailFragment(sActivity);
			Bundle args = new Bundle();
			args.putSerializable(CityHuiDetailFragment.TAG_TOPIC, listTopic.get(position));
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
			transaction.replace(R.id.fragment_container_friendquan, newFragment);
			transaction.addToBackStack(null);
			transaction.commit();
		}

	}
	/**
	 * Loads only when the kind changes or a reload is pending. It forces bReload so the reply
	 * replaces the list, and resets the cursor to now so the newest favorites come first.
	 */
	private void reloadData(int position) {
		if(position!=nKind||bReload){				
			bReload = true;
			nKind = position;
			strTimeBegin = YSFunctions.getCurrentTime();
			if (progressBar != null)
				progressBar.setVisibility(View.VISIBLE);
			adapter.loadData();
		}
	}
	/**
	 * Called after each applied page or delete reply, this is the path that shows the empty label;
	 * the list adapter's getCount only hides it.
	 */
	private void updateNoText(){
		if (listTopic.size() == 0) {
			labNoTopic.setVisibility(View.VISIBLE);
			if(nKind==0)
				labNoTopic.setText("%>_<%暂无帖子收藏");
			else
				labNoTopic.setText("%>_<%暂无该类型的帖子收藏");
		}
		else {
			labNoTopic.setVisibility(View.INVISIBLE);
		}
	}

	// 类别筛选对话框的列表，resource 为当前选中的类别序号
	private static class MyArrayAdapter extends ArrayAdapter<String> {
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
		public View getView(int position, View convertView,
				ViewGroup parent) {
			// A new row is inflated for every call, and convertView is not reused.
			View view = LayoutInflater.from(sActivity).
					inflate(R.layout.list_item_textview_middle, null);
			TextView textView = (TextView) view
					.findViewById(R.id.list_item_textview_middle_textview1);
			textView.setText(getItem(position));
			// The two fixed entries at the top are blue and the last entry is red.
			if (position == 0 || position == 1) {
				textView.setTextColor(0xFF007AFF);
			} else if (position == getCount() - 1) {
				textView.setTextColor(Color.RED);
			}
			// The check mark goes only on the selected position, and never on the last row.
			if (position != -1 && position == index && position != getCount() - 1) {
				((ImageView) view.findViewById(R.id.list_item_textview_middle_check))
						.setImageResource(R.drawable.check1);
			}
			return view;
		}
	}

	/**
	 * Wraps listTopic, binds each favorite row, and owns the load entry point and the per-row
	 * click handlers.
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

		/**
		 * Besides counting, this sets the empty-label text when there are no rows and hides the
		 * label when there are some. It never makes the label visible; updateNoText and the delete
		 * handler do that.
		 */
		@Override
		public int getCount() {
			if (mList.size() == 0) {
				if(nKind==0)
					labNoTopic.setText("%>_<%暂无帖子收藏");
				else
					labNoTopic.setText("%>_<%暂无该类型的帖子收藏");
			} else {
				labNoTopic.setVisibility(View.INVISIBLE);
			}

			return (mList == null ? 0 : mList.size());

		}

		public OneTopicInfo getItem(int position) {
			return mList.get(position);
		}

		/**
		 * Uses the ViewHolder stored in the tag, so a recycled row skips the inflate and view
		 * lookups and only rebinds values.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			Log.i("message", "This is position:" + position);
			int screenWidth = YSDeviceInfo.getScreenWidth(sActivity);
			ViewHolder holder = null;
			if (convertView == null) {
				Log.d("message",
						"convertView == null,Then inflate and findViewById");
				// 获得ViewHolder对象
				holder = new ViewHolder();
				// 导入布局并赋值给convertview
				convertView = mInflater.inflate(R.layout.list_item_favorite,
						null);

				holder.imgHead = (ImageView) convertView
						.findViewById(R.id.list_item_favorite_head);
				holder.nickname = (TextView) convertView
						.findViewById(R.id.list_item_favorite_nickname);
				holder.imgDelete = (ImageView) convertView.findViewById(R.id.list_item_favorite_delete);
				
				holder.labTime = (TextView) convertView
						.findViewById(R.id.list_item_favorite_time);
				holder.labDistance = (TextView) convertView
						.findViewById(R.id.list_item_favorite_distance);
				holder.labTopicContent = (TextView) convertView
						.findViewById(R.id.list_item_favorite_content);
				holder.gridView = (GridView) convertView
						.findViewById(R.id.list_item_favorite_gridview);

				holder.imgLocation = (ImageView) convertView
						.findViewById(R.id.list_item_favorite_location_icon);
				holder.labLocation = (TextView) convertView
						.findViewById(R.id.list_item_favorite_location_text);
				holder.labZanCount = (TextView) convertView
						.findViewById(R.id.list_item_favorite_zan_text);
				holder.labPingCount = (TextView) convertView
						.findViewById(R.id.list_item_favorite_ping_text);
				holder.labReadCount = (TextView) convertView
						.findViewById(R.id.list_item_favorite_read_text);

				convertView.setTag(holder);

			} else {
				Log.d("message",
						"convertView != null,Then findViewById(get Holder)");
				holder = (ViewHolder) convertView.getTag();
			}

			if (convertView != null) {
				Log.d("message", "convertView != null,Then SetValue");

				OneTopicInfo topic = getItem(position);

				// Shows the cached head file when it decodes. Otherwise it shows the default head
				// and starts the ysclasses download task; the fully qualified name selects that
				// class instead of this adapter's nested ImageDownloadTask, which takes different
				// parameters.
				holder.imgHead.setTag(position);
				Bitmap bmp = BitmapFactory.decodeFile(topic.ysUserPhoto);
				if (bmp != null) {
					bmp = YSImageHandler.toCircleBitmapWithBorder(bmp, 0, 0);
					holder.imgHead.setImageBitmap(bmp);
				} else {
					bmp = BitmapFactory.decodeResource(sActivity.getResources(),
							R.drawable.default_head);
					bmp = YSImageHandler.toCircleBitmapWithBorder(bmp, 0, 0);
					holder.imgHead.setImageBitmap(bmp);
					new com.fenvoza.campus_ads.ysclasses.ImageDownloadTask().execute(holder.imgHead, topic.ysUserPhoto,
							topic.ysUserPhotoURL, -1,position);

				}
				holder.nickname.setText(topic.ysUserNickname);
				YSFunctions.getSharedPreferences(sActivity,
						"ysUserID");
				// If parsing fails, labTime keeps whatever text the recycled row already had.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date dateBegin = null;
				try {
					dateBegin = sdf.parse(topic.ysTopicTime);
				} catch (ParseException e) {
					e.printStackTrace();
				}

				if (dateBegin != null) {
					String timeSpace = YSFunctions.getTimeSpace(dateBegin,
							new Date());
					holder.labTime.setText(timeSpace);
				}

				// The plain text is set first, so content without codes displays as is.
				// handlerEmotion replaces it with the span text only when a code is found.
				String strContent = topic.ysTopicContent;
				holder.labTopicContent.setText(strContent);
				String strContentOld = strContent;
				// Each loop finds 7-character codes with one prefix. nIndex2 maps the position in
				// the remaining substring back to the original text. Example: in
				// "hi/smi001x/smi002" the first match is at 2 (span 2–9), the rest is "x/smi002"
				// with a match at 1, so nIndex2 = 9 + 1 = 10.
				int nIndex, nIndex2 = 0;
				SpannableString spannableString = new SpannableString(
						strContentOld);
				// 依次把各类表情代码替换为图片
				for (;;) {

					nIndex = strContent.indexOf("/smi");
					if (nIndex == -1 || nIndex + 7 > strContent.length())
						break;
					nIndex2 += nIndex;

					handlerEmotion(holder.labTopicContent,
							strContent.substring(nIndex, nIndex + 7), nIndex2,
							strContentOld, spannableString);

					strContent = strContent.substring(nIndex + 7,
							strContent.length());
					nIndex2 += 7;

				}
				// Each prefix scan restarts from the original text at offset 0. All scans write
				// into the same SpannableString, so spans from every prefix accumulate.
				strContent = strContentOld;
				nIndex2 = 0;
				for (;;) {

					nIndex = strContent.indexOf("/blu");
					if (nIndex == -1 || nIndex + 7 > strContent.length())
						break;
					nIndex2 += nIndex;

					handlerEmotion(holder.labTopicContent,
							strContent.substring(nIndex, nIndex + 7), nIndex2,
							strContentOld, spannableString);

					strContent = strContent.substring(nIndex + 7,
							strContent.length());
					nIndex2 += 7;

				}
				strContent = strContentOld;
				nIndex2 = 0;
				for (;;) {

					nIndex = strContent.indexOf("/emo");
					if (nIndex == -1 || nIndex + 7 > strContent.length())
						break;
					nIndex2 += nIndex;

					handlerEmotion(holder.labTopicContent,
							strContent.substring(nIndex, nIndex + 7), nIndex2,
							strContentOld, spannableString);

					strContent = strContent.substring(nIndex + 7,
							strContent.length());
					nIndex2 += 7;

				}
				strContent = strContentOld;
				nIndex2 = 0;
				for (;;) {

					nIndex = strContent.indexOf("/man");
					if (nIndex == -1 || nIndex + 7 > strContent.length())
						break;
					nIndex2 += nIndex;

					handlerEmotion(holder.labTopicContent,
							strContent.substring(nIndex, nIndex + 7), nIndex2,
							strContentOld, spannableString);

					strContent = strContent.substring(nIndex + 7,
							strContent.length());
					nIndex2 += 7;

				}
				strContent = strContentOld;
				nIndex2 = 0;
				for (;;) {

					nIndex = strContent.indexOf("/boy");
					if (nIndex == -1 || nIndex + 7 > strContent.length())
						break;
					nIndex2 += nIndex;

					handlerEmotion(holder.labTopicContent,
							strContent.substring(nIndex, nIndex + 7), nIndex2,
							strContentOld, spannableString);

					strContent = strContent.substring(nIndex + 7,
							strContent.length());
					nIndex2 += 7;

				}

				// The grid adapter gets a one-element list holding the topic and takes its image
				// count from it.
				List<Object> listTopicGrid = new ArrayList<Object>();
				listTopicGrid.add(topic);
				holder.adapter = new MyGridAdapter(sActivity, 0,listTopicGrid);
				// A single image uses the scaled size from getTopicNewSize for one column.
				// Otherwise there are three columns and rows = ceil(count/3). Example: width 1080
				// and 5 images give n = 2, so the height is 1080/3*2 - 20 = 700.
				if(topic.ysImageCount == 1){
					YSSize sz = YSFunctions.getTopicNewSize(topic);
					ViewGroup.LayoutParams layoutParams = holder.gridView.getLayoutParams();
					layoutParams.height = sz.getHeight();
					holder.gridView.setLayoutParams(layoutParams);
					holder.gridView.setColumnWidth(sz.getWidth());
					holder.gridView.setNumColumns(1);
				}
				else{
					ViewGroup.LayoutParams layoutParams = holder.gridView.getLayoutParams();
					int n = topic.ysImageCount/3;
					if(topic.ysImageCount%3!=0)
						n++;
					int newHeight = screenWidth/3*n-20;
					layoutParams.height = newHeight;
					holder.gridView.setLayoutParams(layoutParams);
					holder.gridView.setNumColumns(3);
				}
				holder.gridView.setAdapter(holder.adapter);
				String strLocation = topic.ysTopicPlace;
				// An empty place name is replaced by a fixed fallback label.
				if (strLocation.isEmpty()) {
					strLocation = "无法定位";
				}
				holder.labLocation.setText(strLocation);
				holder.labZanCount.setText(String.valueOf(topic.ysZanCount));
				holder.labPingCount.setText(String.valueOf(topic.ysPingCount));
				holder.labReadCount.setText(YSFunctions.convertReadNum(topic.ysReadCount));

				
				// Listeners are rebound on every call because a recycled row may now show a
				// different position.
				handlerImgHead(holder.imgHead, position);
				handlerLocation(holder.labLocation, position);
				handlerDelete(holder.imgDelete,position);
			}
			return convertView;
		}
		/**
		 * Looks up a drawable field named after the code without its slash, so "/smi001" looks up
		 * "smi001". A missing field returns without a span. Other reflection failures leave
		 * resourceId at 0. The bitmap is scaled to a square of Emotion_WH_TextView dp and spans
		 * exactly the code's characters.
		 */
		private void handlerEmotion(TextView txtText, String strEmotion,
				int index, String strText, SpannableString spannableString) {

			Field field;
			int resourceId = 0;
			try {
				field = R.drawable.class.getDeclaredField(
						strEmotion.substring(1));
				try {
					resourceId = Integer.parseInt(field.get(null).toString());
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
				return;
			}

			Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
					resourceId);
			bitmap = YSFunctions.zoomImage(
					bitmap,
					YSFunctions.dip2px(sActivity,
							YSNumber.Emotion_WH_TextView),
					YSFunctions.dip2px(sActivity,
							YSNumber.Emotion_WH_TextView));
			ImageSpan imageSpan = new ImageSpan(sActivity, bitmap);
			spannableString.setSpan(imageSpan, index,
					index + strEmotion.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			txtText.setText(spannableString);
		}

		/**
		 * checkNetWork updates MainActivity.sNetOk, which other handlers read. Only tasks in the
		 * RUNNING state are cancelled; the list is cleared either way. The new task runs in mode 0
		 * with the current generation.
		 */
		public void loadData() {
			YSFunctions.checkNetWork(sActivity);
			progressBar.setVisibility(View.VISIBLE);
			for(int i=0;i<listTask.size();i++){
				MyAsyncTask task = listTask.get(i);
				if(task.getStatus() == AsyncTask.Status.RUNNING)
					task.cancel(true);
			}
			listTask.clear();
			MyAsyncTask task = new MyAsyncTask();
			task.execute(0,nIndexTask);
			listTask.add(task);
		}
		
		/**
		 * Looks up the row by position at click time. Taps on the user's own head do nothing;
		 * other users open MyPageActivity with the topic.
		 */
		private void handlerImgHead(ImageView imgView, int position) {
			final int index = position;
			imgView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					OneTopicInfo topicInfo = listTopic.get(index);
					if(!YSFunctions.isMySelf(sActivity, topicInfo.ysUserID)){
						Intent intent = new Intent(sActivity, MyPageActivity.class);
						intent.putExtra("tag_topic", topicInfo);
						startActivity(intent);					
						AnimCommon.set(R.anim.push_left_in,R.anim.push_left_out);
					}
				}
			});
		}

		/**
		 * The topic is captured when the row is bound. The map opens at its coordinates with type
		 * 1 and the place name as its title.
		 */
		private void handlerLocation(TextView labLocation, int position) {
			final OneTopicInfo topic = getItem(position);
			labLocation.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Intent intent = new Intent(sActivity, MapGDActivity.class);
					intent.putExtra(MapGDActivity.TAG_Latitude, topic.ysTopicLatitude);
					intent.putExtra(MapGDActivity.TAG_Longitude, topic.ysTopicLongitude);
					intent.putExtra(MapGDActivity.TAG_Title, topic.ysTopicPlace);
					intent.putExtra(MapGDActivity.TAG_Type, 1);
					startActivity(intent);
					AnimCommon.set(R.anim.push_left_in,R.anim.push_left_out);

				}
			});
		}

		/**
		 * Opens MyPageFragment for the topic's author, passing the Fragment_Favorite index. It
		 * follows the same add-or-replace logic as the outer createFragment, but uses the mine
		 * container.
		 */
		private void createFragment(int index) {

			Fragment fragment = fragmentManager
					.findFragmentById(R.id.fragment_container_mine);
			Fragment newFragment = null;

			newFragment = new MyPageFragment(sActivity);
			Bundle args = new Bundle();
			OneTopicInfo topic = listTopic.get(index);
			args.putString(MyPageFragment.User_ID, topic.ysUserID);
			args.putSerializable(MyPageFragment.User_Name, topic.ysUserNickname);
			args.putSerializable(MyPageFragment.User_Photo, topic.ysUserPhoto);
			args.putSerializable(MyPageFragment.User_PhotoURL, topic.ysUserPhotoURL);
			args.putInt(MyPageFragment.Fragment_Index, MyPageFragment.Fragment_Favorite);
			newFragment.setArguments(args);
			
			if (fragment == null) {

				fragmentManager
						.beginTransaction()
						.add(R.id.fragment_container_mine, newFragment)
						.commit();
			} else {

				FragmentTransaction transaction = fragmentManager
						.beginTransaction();
				transaction.setCustomAnimations(
						R.animator.fragment_slide_left_enter,
						R.animator.fragment_slide_left_exit,
						R.animator.fragment_slide_right_enter,
						R.animator.fragment_slide_right_exit);
				transaction.replace(R.id.fragment_container_mine, newFragment);
				transaction.addToBackStack(null);
				transaction.commit();

			}
		}
		/**
		 * Confirming removes the row by position at once, then posts the delete in mode 1 with the
		 * topic captured at bind time. On reply code "2103" the task removes that object again and
		 * refreshes the empty label.
		 */
		private void handlerDelete(ImageView view, int position) {
			final OneTopicInfo topic = getItem(position);
			final int index = position;
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDeleteDialog();
				}
				void showDeleteDialog(){
					final AlertDialog dialog = new AlertDialog.Builder(sActivity).create();
					dialog.setTitle("提醒");
					dialog.setMessage("确定要删除该条收藏的帖子？");
					dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消",
							new DialogInterface.OnClickListener() { 
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
					dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定",
							new DialogInterface.OnClickListener()   {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									listTopic.remove(index);
									if(listTopic.size()==0)
										labNoTopic.setVisibility(View.VISIBLE);
									adapter.notifyDataSetChanged();
									
									// 发送post请求，删除该条收藏
									MyAsyncTask task = new MyAsyncTask();
									task.execute(1,topic);
									dialog.dismiss();
								}
							});
					dialog.show();
				}
			});
		}

		/**
		 * The nested task expects (topic, view, index). Index 0 loads the author photo and any
		 * other value loads the first thumbnail.
		 */
		public void setViewImage(ImageView v, Object block, int index) {
			ImageDownloadTask task = new ImageDownloadTask();
			task.execute(block, v, index);
		}

		/**
		 * The last row uses the cancel layout and every other row uses the plain middle layout.
		 */
		private class MyArrayAdapter extends ArrayAdapter<String> {
			public MyArrayAdapter(Context context,
					int resource, String[] objects) {
				super(context, resource, objects);
			}

			@Override
			public boolean isEnabled(int position) {

				return super.isEnabled(position);
			}

			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {
				View view;
				if (position != getCount() - 1) {
					view = LayoutInflater.from(sActivity).
							inflate(R.layout.list_item_middle, null);
					TextView textView = (TextView) view
							.findViewById(R.id.list_item_middle_text);
					textView.setText(getItem(position));
				} else {
					view = LayoutInflater.from(sActivity).
							inflate(R.layout.list_item_cancel, null);
					TextView textView = (TextView) view
							.findViewById(R.id.list_item_cancel_text);
					textView.setText(getItem(position));
				}
				return view;
			}
		}

		private class ViewHolder {
			public MyGridAdapter adapter;
			public TextView labLocation;
			public ImageView imgHead;
			public ImageView imgDelete;
			public TextView nickname;
			public TextView labTime;
			public TextView labDistance;
			public TextView labTopicContent;
			public GridView gridView;
			public ImageView imgLocation;
			public TextView labPingCount;
			public TextView labZanCount;
			public TextView labReadCount;

		}

		/**
		 * Checks for a cached file first and downloads only when the file is missing. Downloaded
		 * author photos are saved only when the network flag is set and decoding succeeded.
		 * onPostExecute leaves the view unchanged on a null result.
		 */
		private class ImageDownloadTask extends
				AsyncTask<Object, Object, Bitmap> {
			private ImageView imageView = null;
			private int index = -1;
			@Override
			protected Bitmap doInBackground(Object... params) {
				Bitmap bmp = null;
				imageView = (ImageView) params[1];
				OneTopicInfo topic = (OneTopicInfo)params[0];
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
								// 将byte转化为bitmap
								bmp = BitmapFactory.decodeByteArray(imgData, 0,
										imgData.length);
								if(MainActivity.sNetOk&&bmp!=null)
								//存入该路径中
									YSFunctions.saveBitmap(bmp, topic.ysUserPhoto);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {

							bmp = BitmapFactory.decodeFile(topic.ysUserPhoto);
						}
					} else {
						// Thumbnail 0 is cached at the temp prefix plus "0.jpg" and fetched from
						// the image URL plus "tb0.jpg".
						File file = new File(topic.ysTopicImageTemp+"0.jpg");
						if (!file.exists()) {
							URL imgUrl = new URL(topic.topicImageURL+"tb0.jpg");

							InputStream inputStream = imgUrl.openStream();

							bmp = BitmapFactory.decodeStream(inputStream);

							YSFunctions.saveBitmap(bmp,topic.ysTopicImageTemp+"0.jpg");
						} else {
							bmp = BitmapFactory.decodeFile(topic.ysTopicImageTemp+"0.jpg");
						}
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

	}
	/**
	 * Shows one topic's thumbnails. getCount is the topic's image count, whatever list was passed
	 * in, and getItem returns the position itself.
	 */
	public class MyGridAdapter extends ArrayAdapter<Object> {
	    private LayoutInflater mInflater;
	    private OneTopicInfo topic;
	    
	    public MyGridAdapter(Context context, int resource,
				List<Object> objects) {
			super(context, resource, objects);
	            mInflater = LayoutInflater.from(context);
			topic = (OneTopicInfo) objects.get(0); 
		}
	    
	    public int getCount() {  
	    	
            return topic.ysImageCount;
        }  
	    public Integer getItem(int position) {  
	        return position;  
	    }
	    public View getView(final int position, View convertView, ViewGroup parent) {
	    	Log.i("message", "This is position:" + position);
	    	YSDeviceInfo.getScreenWidth(sActivity);

	    	ViewHolder holder;
	    	if (convertView == null) {
	    	    Log.d("message", "convertView == null,Then inflate and findViewById");
		        // 获得ViewHolder对象
	    	    holder = new ViewHolder();
		        // 导入布局并赋值给convertview
	    	    convertView = mInflater.inflate(R.layout.list_item_image, null);

	    	    holder.imgTopic = (ImageView) convertView.findViewById(R.id.list_item_image_image);
	    	    holder.labText = (TextView) convertView.findViewById(R.id.list_item_image_text);
	    	    // The caption view is kept in the image's tag, so the download task can hide it
	    	    // once a thumbnail arrives.
	    	    holder.imgTopic.setTag(holder.labText); 
	    	    convertView.setTag(holder);

	    	}else{
	    		Log.d("message", "convertView != null,Then findViewById(get Holder)");
	    		holder = (ViewHolder) convertView.getTag();
	    	}

	    	if (convertView != null) {
	    		Log.d("message", "convertView != null,Then SetValue");

	    		// A single image takes the same scaled size the row gave the grid column.
	    		if(topic.ysImageCount==1){
	    			YSSize sz = YSFunctions.getTopicNewSize(topic);
		    		ViewGroup.LayoutParams layoutParams = holder.imgTopic.getLayoutParams();
		    		layoutParams.width = sz.getWidth();
		    		layoutParams.height = sz.getHeight();
		    		holder.imgTopic.setLayoutParams(layoutParams);
	    		}
	    		handlerImageClick(holder.imgTopic, position);
				holder.labText.setVisibility(View.VISIBLE);
	    		// Shows a random caption from MainActivity.listImageText in a random color as a
	    		// placeholder. It is hidden when there are no captions or when the download
	    		// finishes.
	    		if(MainActivity.listImageText.size()>0){
		    		holder.labText.setText(MainActivity.listImageText.get((int)(Math.random()*MainActivity.listImageText.size()-1)));
		    		holder.labText.setTextColor(Color.rgb((int)(Math.random()*255), (int)(Math.random()*255), (int)(Math.random()*255)));
		    	}
		    	else
		    		holder.labText.setVisibility(View.INVISIBLE);

	    		// Example: for temp prefix P and position 2, file P + "2.jpg" is shown if it
	    		// exists. Otherwise the thumbnail at the image URL plus "tb2.jpg" is downloaded
	    		// and saved to that file.
	    		String strImageName = topic.ysTopicImageTemp+position+".jpg";
	    		File fileImage = new File(strImageName);
		    	if(fileImage.exists())
		    		new ImageAsynShowTask().execute(holder.imgTopic,strImageName);
		    	else
		    		setViewImage(holder.imgTopic,position,0);	            
	        } 
        	return convertView;

	    }

		/**
		 * Passes the tapped position and the whole topic, so the full-size viewer can open at that
		 * image.
		 */
		private void handlerImageClick(ImageView imgView, int position) {
			final int index = position;
			imgView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(sActivity, TopicBigImageActivity.class);
					intent.putExtra(TopicBigImageActivity.TAG_IMAGE_INDEX, index);
					Bundle bundle=new Bundle();
					bundle.putSerializable(TopicBigImageActivity.TAG_TOPIC, topic);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
		}
	     
	    public void setViewImage(ImageView v, Object block,int index) {
	    	ImageDownloadTask task = new ImageDownloadTask();
	    	task.execute(block,v,index);
	    }

	    private class ViewHolder {
	    	public ImageView imgTopic;
	    	public TextView labText;
	    }
	    
	    /**
	     * Parameters are (index, view). Unlike the row task, onPostExecute sets the result even
	     * when it is null and always hides the caption.
	     */
	    private class ImageDownloadTask extends AsyncTask<Object, Object, Bitmap> {
			private ImageView imageView = null;
			@Override
			protected Bitmap doInBackground(Object... params) {
				Bitmap bmp = null;
				imageView = (ImageView) params[1];
				Integer index = (Integer) params[0];
				try {
					File file = new File(topic.ysTopicImageTemp+index+".jpg");
					if (!file.exists()) {							
						URL url = new URL(topic.topicImageURL+"tb"+index+".jpg");
						InputStream inputStream = url.openStream();
						try {								
							byte[] imgData = YSImageHandler.readInputStream(inputStream);
							//将byte转化为bitmap
							bmp = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
							if(MainActivity.sNetOk&&bmp!=null)
								//存入该路径中
								YSFunctions.saveBitmap(bmp, topic.ysTopicImageTemp+index+".jpg");
							
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						bmp= BitmapFactory.decodeFile(topic.ysTopicImageTemp+index+".jpg");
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
                ((TextView)imageView.getTag()).setVisibility(View.INVISIBLE);
			}

		}
	    
	}
	/**
	 * Mode 0 loads a page and carries a generation number. Mode 1 deletes one favorite. listNew is
	 * filled in doInBackground and read in onPostExecute on the UI thread.
	 */
	public class MyAsyncTask extends AsyncTask<Object, Integer, String> {
		int nIndex = -1;
		int nIndex2 = -1;
		OneTopicInfo topic = null;
		List<OneTopicInfo> listNew = new ArrayList<OneTopicInfo>();
		@Override
		protected String doInBackground(Object... params) {
			nIndex = (Integer)params[0];
			// 向服务发送Post请求
			String result = "";
			
			if(nIndex==0){//加载数据请求
				nIndex2 = (Integer)params[1];
				result = loadData();
			}else if(nIndex==1){//删除帖子收藏
				topic = (OneTopicInfo)params[1];
				result = deleteTopic();
			}

			return result;

		}

		@Override
		protected void onPostExecute(String result) {

			// A page is applied only if it is not "-1" and its generation is current. bReload
			// clears the list first, and isExistID skips rows already shown. A stale task also
			// leaves the refresh indicator and progress bar alone, so only the current task ends
			// them.
			if(nIndex==0){
				if (!result.equals("-1")&&adapter != null && nIndex2 == nIndexTask) {
					// 重新加载时先清空列表
					if(bReload){
						listTopic.clear();
						bReload = false;
					}
					for (int i = 0; i < listNew.size(); i++) {
						if (!isExistID(listNew.get(i)))
							listTopic.add(listNew.get(i));
					}
					adapter.notifyDataSetChanged();
				}

				if(nIndex2 == nIndexTask){
					// 停止刷新
					listView.onRefreshComplete();
					
					if(bHaveLoadAll){
						bHaveLoadAll = false;
						if(listTopic.size()!=0)
							YSFunctions.popView(sActivity, "已加载全部帖子");
					}
					
					updateNoText();
					
					progressBar.setVisibility(View.INVISIBLE);
				}
			}else if(nIndex==1){				
				// Each of three reply codes shows its own message, but only "2103" changes the
				// list. Any other reply, including the empty string from a failed request, shows
				// nothing.
				if(result.equals("2003")){
					YSFunctions.popWarnView(sActivity, "该收藏帖子已经不存在");
				}else if(result.equals("2103")){
					YSFunctions.popView(sActivity, "删除帖子收藏成功!");
					
					listTopic.remove(topic);
					adapter.notifyDataSetChanged();
					
					updateNoText();
				}else if(result.equals("5003")){
					YSFunctions.popWarnView(sActivity, "操作失败,因为帖子已经不存在!");					
				}
			}
			super.onPostExecute(result);
		}

		/**
		 * Connect, socket and connection-manager timeouts are all 3000 ms. The type id is read
		 * from listTopicID at nTopicTypeIndex when the request is built, not when the task starts.
		 */
		private String loadData(){
			// 定义HttpClient
			HttpClient httpClient = new DefaultHttpClient();
			
			HttpConnectionParams.setConnectionTimeout(
	                httpClient.getParams(), 3000); 
	        //请求超时
	        HttpConnectionParams.setSoTimeout(
	                httpClient.getParams(), 3000); 
	        ConnManagerParams.setTimeout(httpClient.getParams(), 3000);
			// 实例化HTTPPost
			HttpPost httpPost = new HttpPost(strUrl);

			// 建立一个NameValuePair数组，用于存储欲传送的参数
			List<NameValuePair> myParams = new ArrayList<NameValuePair>();

			// 添加参数
			String strUserId = YSFunctions.getSharedPreferences(sActivity, "ysUserID");
			strTopicType = listTopicID.get(nTopicTypeIndex);
			myParams.add(new BasicNameValuePair("userId", strUserId));
				myParams.add(new BasicNameValuePair("topicType", strTopicType));
			
			myParams.add(new BasicNameValuePair("beginTime", strTimeBegin));
			myParams.add(new BasicNameValuePair("osType", "ysANDROID"));

			try {
				// 添加请求参数到请求对象
				HttpEntity entity = new UrlEncodedFormEntity(myParams,
						HTTP.UTF_8);
				httpPost.setEntity(entity);
				// 发送请求并等待响应
				HttpResponse httpResponse = httpClient.execute(httpPost);
				// 判断是否终止任务
				if (nIndex2 != nIndexTask) {
					return "-1";
				}
				int nResult = httpResponse.getStatusLine().getStatusCode();
				// 若状态码为200 ok
				if (nResult  == HttpStatus.SC_OK) {
					// 获取响应数据
					String result = EntityUtils.toString(httpResponse.getEntity(),HTTP.UTF_8);
				
					try {
						// The literal body "无数据" means no more rows. It marks everything as loaded
						// and returns "1" with no rows, so a pending reload still empties the list.
						if(!result.equals("无数据")){
						JSONArray arrTopics = new JSONArray(result);
						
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
							// Overwritten for every parsed topic, so after the loop it holds the
							// last row's time and the next pull-up continues from there.
							strTimeBegin = topic.ysTopicTime;
							topic.ysTopicPlace = topicDir.getString("ysTopicPlace");
							topic.ysTopicLongitude = (float)topicDir.getDouble("ysTopicLongitude");
							topic.ysTopicLatitude = (float)topicDir.getDouble("ysTopicLatitude");
							topic.ysPhoneType = topicDir.getString("ysPhoneType");
							topic.ysZanCount = topicDir.getInt("ysZanCount");
							topic.ysPingCount = topicDir.getInt("ysPingCount");
							topic.ysZhuanCount = topicDir.getInt("ysZhuanCount");
							topic.ysReadCount = topicDir.getInt("ysReadCount");
							topic.ysReportCount = topicDir.getInt("ysReportCount");
							topic.ysIsLimited = topicDir.getBoolean("ysIsLimited");
							
							topic.cellHeight = 0;
							topic.ysImageCount = topicDir.getInt("ysImageCount");	    							
							topic.bZan = topicDir.getBoolean("ysIsZan");	    							
							topic.imgWidth = topicDir.getInt("imgWidth");
							topic.imgHeight = topicDir.getInt("imgHeight");
							// Author photo URL is the host plus ysUserPhoto. The local file is the
							// temp directory plus "head" and the URL's last segment, so a photo
							// path ending in "7.jpg" is cached as "head7.jpg".
							String strUserPhotoURL = String.format("%s%s","http://www.app-host.example:9999/",topicDir.get("ysUserPhoto"));
							String[] arrTemp = strUserPhotoURL.split("/");
							String strUserPhoto =  String.format("%s%s","/data/data/com.fenvoza.campus_ads/files/temp/head",arrTemp[arrTemp.length-1]);
							topic.ysUserPhoto = strUserPhoto;
							topic.ysUserPhotoURL = strUserPhotoURL;
							 
							String strTopicImageURL = String.format("%s%s","http://www.app-host.example:9999/",topicDir.get("ysTopicImage"));

							topic.topicImageURL = strTopicImageURL;
							arrTemp = strTopicImageURL.split("/");
							// Built from the third-from-last and last path segments. Example:
							// ysTopicImage "topic/12/img/5" gives "125b" for the large image and
							// "125tb" as the thumbnail prefix. Thumbnails then become "125tb0.jpg"
							// and onward locally, and "…/5tb0.jpg" remotely.
							String strTopicImage =  String.format("%s%s%sb","/data/data/com.fenvoza.campus_ads/files/temp/",arrTemp[arrTemp.length-3],arrTemp[arrTemp.length-1]);
							String strTopicImageTemp =  String.format("%s%s%stb","/data/data/com.fenvoza.campus_ads/files/temp/",arrTemp[arrTemp.length-3],arrTemp[arrTemp.length-1]);
							topic.ysTopicImage = strTopicImage;
							topic.ysTopicImageTemp = strTopicImageTemp;
							// A page of exactly one topic that is already listed, during a pull-up
							// that is not a reload, is treated as the end. The flag is set and the
							// loop stops before adding it, so listNew stays empty.
							if(arrTopics.length() == 1&& !bReload && isExistID(topic) && !bXiaLa){// 加载全部帖子
								bHaveLoadAll = true;
    							break;
    						}
							
							// Topics already in the list are skipped when the page is applied, so
							// overlapping pages add no duplicate rows.
							listNew.add(topic);
								
						}
						
						// "0" marks a parsed page. A JSON error falls through to "-1", which
						// onPostExecute treats as nothing to apply.
						return "0";
						}else{
							bHaveLoadAll = true;
							return "1";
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
			return "-1";
		}
		
		/**
		 * Posts the topic id, its owner's id, the current user's id and the topic type to a
		 * separate endpoint, held in a local that shadows the field. It returns the raw body on
		 * status 200 and "" on anything else.
		 */
		private String deleteTopic() {
			// 定义HttpClient
			HttpClient httpClient = new DefaultHttpClient();
			
			HttpConnectionParams.setConnectionTimeout(
	                httpClient.getParams(), 3000); 
	        //请求超时
	        HttpConnectionParams.setSoTimeout(
	                httpClient.getParams(), 3000); 
	        ConnManagerParams.setTimeout(httpClient.getParams(), 3000);
	        String strUrl = "http://www.app-host.example:9999/TopicFavoriteDelete.ashx";
			// 实例化HTTPPost
			HttpPost httpPost = new HttpPost(strUrl);

			// 建立一个NameValuePair数组，用于存储欲传送的参数
			List<NameValuePair> myParams = new ArrayList<NameValuePair>();
			String strUserId = YSFunctions.getSharedPreferences(sActivity, "ysUserID");

			// 添加参数
			myParams.add(new BasicNameValuePair("topicID", topic.ysTopicID));
			myParams.add(new BasicNameValuePair("topicUserID", topic.ysUserID));
			myParams.add(new BasicNameValuePair("userId", strUserId));
			myParams.add(new BasicNameValuePair("topicType", topic.ysTopicType));
			myParams.add(new BasicNameValuePair("osType", "ysANDROID"));

			try {
				// 添加请求参数到请求对象
				HttpEntity entity = new UrlEncodedFormEntity(myParams,
						HTTP.UTF_8);
				httpPost.setEntity(entity);
				// 发送请求并等待响应
				HttpResponse httpResponse = httpClient.execute(httpPost);
				// 若状态码为200 ok
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					// 获取响应数据
					String result = EntityUtils.toString(httpResponse.getEntity(),
							"UTF-8");
					return result;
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
		 * A topic counts as present only when both the user id and the topic id match an entry,
		 * found by a linear scan of listTopic.
		 */
		Boolean isExistID(OneTopicInfo topicT){
			Boolean b = false;
	    	for(int i=0;i<listTopic.size();i++){
	    		OneTopicInfo topic = listTopic.get(i);
	    		if(topicT.ysUserID.equals(topic.ysUserID)&&topicT.ysTopicID.equals(topic.ysTopicID)){						
	    			b = true;
					break;
					}
	    	}
	    	return b;
		}
	}
	/**
	 * The outer createFragment builds a fragment only for Fragment_Detail.
	 */
	public enum FregmentType {
		Fragment_Location, Fragment_Head, Fragment_Detail;
	}

}
