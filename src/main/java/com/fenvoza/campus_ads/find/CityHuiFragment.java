/*
 * Shows a pull-to-refresh feed of topic posts for the user's saved city, fetched by POSTing filter
 * parameters to a server and parsed from a JSON array into OneTopicInfo items kept in a static
 * list shared by every instance. A segmented control picks one of three feed modes (strType "0",
 * "-2" or "-1"), and dialogs pick a school and a topic type; each of these changes sets bReload
 * and calls reloadData, which has MyListAdapter.loadData cancel running list fetches and start a
 * new MyAsyncTask. A generation counter, nIndexTask, is bumped on each mode switch and handed to
 * every fetch, so a response from an older generation is not merged into the list. Rows turn
 * emoticon codes into image spans, show a grid of thumbnails cached on local storage, and offer
 * like, comment, more and delete actions, while MyAsyncTask2 refreshes the scrolling banner text
 * stored in preferences.
 */
package com.fenvoza.campus_ads.find;

import android.annotation.SuppressLint;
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
import android.widget.RadioGroup;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.fenvoza.campus_ads.AnimCommon;
import com.fenvoza.campus_ads.FriendQuanActivity;
import com.fenvoza.campus_ads.FriendQuanDetailActivity;
import com.fenvoza.campus_ads.MainActivity;
import com.fenvoza.campus_ads.MapGDActivity;
import com.fenvoza.campus_ads.MyPageActivity;
import com.fenvoza.campus_ads.NewTopicActivity;
import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.TopicBigImageActivity;
import com.fenvoza.campus_ads.YSImageHandler;
import com.fenvoza.campus_ads.others.SegmentedGroup;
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

/**
 * Works as a process-wide singleton: both constructors store the new object in ysInstance, and the
 * topic list, task list, host activity and fragment manager are static, so a recreated fragment
 * sees the rows left by the previous one.
 */
@SuppressLint("ValidFragment")
public class CityHuiFragment extends Fragment implements RadioGroup.OnCheckedChangeListener
{
	/**
	 * Tag passed to YSHandlerTopic with delete, report and favorite requests to name the calling
	 * screen.
	 */
	public static String Class_Name = "CityHuiFragment";
	/**
	 * Last constructed fragment; getInstance(Activity) creates one only while this is null.
	 */
	static CityHuiFragment  ysInstance = null;
	/**
	 * Context for preferences, dialogs and intents throughout the class; set by onAttach and by
	 * the one-argument constructor.
	 */
	private static Activity sActivity = null;
	private static FragmentManager fragmentManager = null;

	/**
	 * Backing list of MyListAdapter (the adapter wraps this same object), changed in place by
	 * fetch results, delete handlers and the static update methods; a change only shows after
	 * adapter.notifyDataSetChanged.
	 */
	private static List<OneTopicInfo> listTopic = new ArrayList<OneTopicInfo>();

	static int indexDelete = -1;
	/**
	 * Generation of list fetches, raised only in onCheckedChanged. Each list fetch captures the
	 * value at start and compares it after the HTTP call and again in onPostExecute; on a mismatch
	 * the fetch's rows are dropped.
	 */
	static int nIndexTask = 0;		//AsycnTask的Index

	/**
	 * Holds the list fetch started by the latest loadData call; loadData cancels any running entry
	 * and clears the list before adding the new task, so like-update tasks never appear here.
	 */
	private static List<MyAsyncTask> listTask = new ArrayList<MyAsyncTask>();

	/**
	 * Created in initListView; the delete and remove paths call notifyDataSetChanged on it
	 * directly, so they expect initListView to have run.
	 */
	private MyListAdapter adapter = null;

	private PullToRefreshListView listView = null;		//当前显示的listView
	/**
	 * True means the next list fetch replaces the rows instead of appending them.
	 * MyAsyncTask.loadData consumes it, turning it into bClear and resetting it to false; the
	 * static reloadData() sets it from other screens so the next onResume refetches.
	 */
	static boolean bReload = false;
	/**
	 * Paging cursor sent as beginTime. reloadData resets it to the current time, and each parsed
	 * topic overwrites it with its own time, so the last row of a page becomes the cursor for the
	 * next pull-up.
	 */
	String strTimeBegin =  YSFunctions.getCurrentTime();
	String strUrl = "http://www.school-board.example:9999/TopicList.ashx";

	ProgressBar progressBar = null;
	private TextView labRunText=null;

	TextView labNoTopic=null;
	View ysView=null;
	/**
	 * Set when a pull-up returns a single row that is already listed; onPostExecute then shows the
	 * "all loaded" popup once and clears it.
	 */
	boolean bHaveLoadAll = false;

	//current List is xia la
	boolean bXiaLa = true;

	/**
	 * The mode also decides which filter buttons are visible and how MyAsyncTask.loadData maps the
	 * list selections to request parameters.
	 */
	String strType ="0";	//0:同城会；-1：校园秀；-2：我关注的
	ImageView btnSchool =null;	//选择学校类型
	Button btnTopicType=null;	//主题类型

	/**
	 * Positions into listSchoolID and listTopicID; they are also the rows BigArrayAdapter marks
	 * with a check in the picker dialogs.
	 */
	int nSchoolIndex=0;			//学校的索引
	int nTopicTypeIndex=0;		//所有类型的索引

	/**
	 * Both values are recomputed from the mode and the two indices at the start of every list
	 * fetch, so a value assigned elsewhere only lasts until then; strTopicType is also read by
	 * getView to choose the row background.
	 */
	String strSchoolID = "0";	//0:同城校园
	String strTopicType = "0";//所有|所有来源

	/**
	 * The name lists end with a "取消" entry that has no ID, so each name list is one longer than
	 * its ID list and position size()-1 in a picker means cancel. Example: two cached schools give
	 * names [同城校园, A, B, 取消] and IDs [0, idA, idB].
	 */
	List<String> listSchoolName = new ArrayList<String>();	//学校名称列表
	List<String> listSchoolID = new ArrayList<String>();	//学校编号列表
	List<String> listTopicID = new ArrayList<String>();	//主题类型编号列表
	List<String> listTopicType = new ArrayList<String>();	//主题类型列表
	List<String> listTopicColor = new ArrayList<String>();	//主题类型颜色

	/**
	 * City saved in preferences under "key_local_city"; while empty, the list and filters are not
	 * built and the fragment only shows the no-topic label or a location warning.
	 */
	String strCity = "";

	/**
	 * With an existing instance the activity argument is ignored and the stored singleton is
	 * returned.
	 */
	public static CityHuiFragment getInstance(Activity activity)
	{
		if(ysInstance == null)
			ysInstance = new CityHuiFragment(activity);
		return ysInstance;
	}

	/**
	 * Returns the last constructed fragment, or null if none has been made.
	 */
	public static CityHuiFragment getInstance()
	{
		return ysInstance;
	}

	/**
	 * No-argument form the framework uses when recreating the fragment; sActivity and
	 * fragmentManager are filled later by onAttach.
	 */
	public CityHuiFragment()
	{
		ysInstance = this;
	}

	/**
	 * Refreshes the static host references on every attach so dialogs and intents use the current
	 * activity.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		sActivity = activity;
		fragmentManager = sActivity.getFragmentManager();
	}

	/**
	 * Resetting the static strDeleteTopicID here drops any pending deletion left by an earlier
	 * instance.
	 */
	public CityHuiFragment(Activity activity)
	{
		super();
		sActivity = activity;
		fragmentManager = sActivity.getFragmentManager();
		ysInstance = this;
		strDeleteTopicID = "";
	}

	/**
	 * The segment control and new-topic button are wired on every call, but the list, filters and
	 * adapter only when a city is known; otherwise the method returns early with listView still
	 * null, and onResume or onCheckedChanged complete the setup later.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_city_hui, container, false);
		ysView = view;
		progressBar = (ProgressBar)view.findViewById(R.id.city_hui_progressBar);

		labNoTopic = (TextView)view.findViewById(R.id.city_hui_no);
		labNoTopic.setVisibility(View.INVISIBLE);
		labNoTopic.setText("%>_<%暂无帖子");

		labRunText = (TextView)view.findViewById(R.id.textView2);

		initSegment(view);
		handlerNewTopic(view);

		strCity = YSFunctions.getSharedPreferences(sActivity, "key_local_city");
		if(strCity ==null||strCity.equals(""))
		{
			labNoTopic.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			return view;
		}

		// Must precede initListView: that call may start a fetch whose background step reads
		// listTopicID and listSchoolID at the selected indices.
		initSchoolAndTopicTypeList();

		initListView(view);
		handlerSchoolName(view);
		handlerTopicType(view);

		// The adapter only exists after initListView, so it is attached here rather than inside
		// the earlier setup calls.
		listView.setAdapter(adapter);

		return view;
	}

	/**
	 * Hides the banner label entirely when the stored text is empty, and otherwise shows it.
	 */
	private void setRunText()
	{
		String strRunText = YSFunctions.getSharedPreferences(sActivity, "Key_Run_Text_Find");
		if(strRunText==null||strRunText.equals(""))
		{
			labRunText.setVisibility(View.GONE);
			return;
		}
		labRunText.setVisibility(View.VISIBLE);
		labRunText.setText(strRunText);
	}

	/**
	 * Runs in this order: re-read the city, build the list lazily, refetch if a reload was
	 * requested, apply a pending deletion, redraw, force a reload if the list is still empty, and
	 * finally refresh the banner.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		strCity = YSFunctions.getSharedPreferences(sActivity, "key_local_city");

		if(strCity ==null||strCity.equals(""))
		{
			YSFunctions.popWarnView(sActivity,"无法定位，请在\"设置\"中为校园广告栏打开定位服务");
			return;
		}

		if(listView==null)
		{
			initSchoolAndTopicTypeList();

			initListView(ysView);
			handlerSchoolName(ysView);
			handlerTopicType(ysView);

			listView.setAdapter(adapter);
		}

		if(bReload)
		{
			// Filter lists are rebuilt first because other screens may have stored new school or
			// topic-type data in preferences.
			initSchoolAndTopicTypeList();
			reloadData(0);
		}

		// A topic deleted on another screen arrives through the static strDeleteTopicID. Every
		// matching row is removed; stepping i back rechecks the slot that the removal shifted
		// down, e.g. IDs [A, B, B] with B pending leave [A].
		if(!strDeleteTopicID.isEmpty())
		{
			for(int i=0;i<listTopic.size();i++)
			{
				OneTopicInfo block = listTopic.get(i);
				if(block.ysTopicID.equals(strDeleteTopicID))
				{
					listTopic.remove(i);
					i--;
				}
			}
			if(listTopic.size()==0)
				labNoTopic.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
			strDeleteTopicID = "";
		}

		if(listTopic!=null&&listTopic.size()>0)
			adapter.notifyDataSetChanged();

		// An empty list always triggers a replacing fetch, so returning to the screen after a
		// failed load tries again.
		if(listTopic==null||listTopic.size()==0)
		{
			bReload = true;
			reloadData(0);
		}

		// 4: 更新滚动文字
		new MyAsyncTask2().execute(4);
		// Shows the stored text at once; MyAsyncTask2 calls setRunText again only if the server
		// text differs.
		setRunText();
	}

	//创建新的Activity视图
	private void createActivity(int position)
	{
		// Hands the whole topic at position to the detail screen as an extra, so the position must
		// still be valid in listTopic when the click arrives.
		Intent intent = new Intent(sActivity, FriendQuanDetailActivity.class);
		intent.putExtra(FriendQuanDetailActivity.TAG_INDEX_FRAGMENT, FriendQuanDetailActivity.KEY_CITY_HUI_DETAIL_FRAGMENT);
		intent.putExtra(CityMeiDetailFragment.TAG_TOPIC, listTopic.get(position));
		intent.putExtra(CityHuiDetailFragment.TAG_HEAD_CAN, true);
		intent.putExtra(CityHuiDetailFragment.TAG_PARENT_TYPE, 0);

		startActivity(intent);
		AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
	}

	/**
	 * Pending deletion set by other screens and consumed, then reset to "", in onResume.
	 */
	public static String strDeleteTopicID = "";
	/**
	 * Clears the shared rows without notifying the adapter; the screen updates at the next
	 * notifyDataSetChanged, such as the one in onResume.
	 */
	public static void clearListData()
	{
		listTopic.clear();
	}

	/**
	 * Only sets the flag; the fetch itself happens on the next onResume.
	 */
	public static void reloadData()
	{
		bReload = true;
	}

	//****************************************************************************************
	// 赞、评论后更新帖子数据
	//****************************************************************************************
	public static void updateTopicZanNum(String strTopicID,String strUserID,boolean bAdd)
	{
		// Changes every row whose topic ID and author ID both match, not just the first. Example:
		// a count of 4 with bAdd true becomes 5 and marks the row liked; bAdd false makes it 3 and
		// unliked.
		for(int i=0;i<listTopic.size();i++)
		{
			OneTopicInfo block = listTopic.get(i);
			if(!block.ysTopicID.equals(strTopicID))
				continue;

			if(!block.ysUserID.equals(strUserID))
				continue;

			if(bAdd)
			{
				block.ysZanCount++;
				block.bZan = true;
			}
			else
			{
				block.ysZanCount--;
				block.bZan = false;
			}
		}

	}

	/**
	 * Adds one to the comment count of each row matching both the topic ID and the author ID; the
	 * adapter is not notified here.
	 */
	public static void updateTopicPingNum(String strTopicID,String strUserID)
	{
		for(int i=0;i<listTopic.size();i++)
		{
			OneTopicInfo block = listTopic.get(i);
			if(!block.ysTopicID.equals(strTopicID))
				continue;

			if(!block.ysUserID.equals(strUserID))
				continue;

			block.ysPingCount++;
		}
	}

	/**
	 * Removes only the first row matching both author and topic ID, then redraws; adapter must
	 * already exist.
	 */
	public void removeTopic(OneTopicInfo topicInfo)
	{
		for(int i=0;i<listTopic.size();i++)
		{
			OneTopicInfo oneTopicInfo = listTopic.get(i);
			if(oneTopicInfo.ysUserID.equals(topicInfo.ysUserID)&&oneTopicInfo.ysTopicID.equals(topicInfo.ysTopicID))
			{
				listTopic.remove(i);
				break;
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Matches on topic ID alone and removes only the first match.
	 */
	public void removeTopic(String strTopicID)
	{
		for(int i=0;i<listTopic.size();i++)
		{
			OneTopicInfo oneTopicInfo = listTopic.get(i);
			if(oneTopicInfo.ysTopicID.equals(strTopicID))
			{
				listTopic.remove(i);
				break;
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Registers this fragment as the listener, so switching segments runs onCheckedChanged.
	 */
	private void initSegment(View view)
	{
		SegmentedGroup segmentedGroup = (SegmentedGroup)view.findViewById(R.id.find_type);
		segmentedGroup.setTintColor(-5234937, -1408680);
		segmentedGroup.setOnCheckedChangeListener(this);
	}

	/**
	 * The new adapter wraps the static list itself. With no rows it shows the spinner and starts a
	 * fetch at once; with rows left by an earlier instance it reuses them without a request.
	 */
	private void initListView(View view)
	{
		adapter = new MyListAdapter(sActivity, 0, listTopic);
		listView = (PullToRefreshListView)view.findViewById(R.id.city_hui_listView);
		if(listTopic.size()==0)
		{
			progressBar.setVisibility(View.VISIBLE);
			listTopic.clear();
			adapter.loadData();
		}
		else
			progressBar.setVisibility(View.INVISIBLE);

		// Row taps are handled by listeners bound to parts of each row in getView, so this
		// list-level listener is empty.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
			}
		});
		// BOTH enables pull-down to reload from the newest posts and pull-up to append the next
		// page.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		initIndicator();
		// Pull-down sets bReload so the result replaces the list; pull-up leaves it unset, so
		// loadData appends the page that starts at the current strTimeBegin cursor.
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
		{
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				bReload = true;
				bXiaLa = true;
				reloadData(0);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				bXiaLa = false;
				adapter.loadData();
			}
		});
	}

	/**
	 * The first proxy covers the pull-down header and the second the pull-up footer, so each
	 * direction gets its own labels.
	 */
	private void initIndicator()
	{
		ILoadingLayout startLabels = listView.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("继续下拉...");
		startLabels.setRefreshingLabel("正在刷新...");
		startLabels.setReleaseLabel("松开刷新...");

		ILoadingLayout endLabels = listView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("继续上拉...");
		endLabels.setRefreshingLabel("正在刷新...");
		endLabels.setReleaseLabel("松开刷新...");
	}

	/**
	 * Rebuilds both filter lists from JSON cached in preferences. The first entry is the "all"
	 * choice with ID "0" and the last is the cancel entry without an ID. If a cached string is not
	 * a JSON array, the exception is logged and that list keeps what it held before, since the
	 * clear comes after the parse.
	 */
	private void initSchoolAndTopicTypeList()
	{
		String strResult = YSFunctions.getSharedPreferences(sActivity, "Key_City_SchoolList");
		try
		{
			JSONArray arrSchool = new JSONArray(strResult);
			listSchoolName.clear();
			listSchoolName.add("同城校园");
			listSchoolID.clear();
			listSchoolID.add("0");
			if(arrSchool!=null&&arrSchool.length()>0)
			{
				for(int i=0;i<arrSchool.length();i++)
				{
					JSONObject jsonObject = arrSchool.getJSONObject(i);
					String strSchool = jsonObject.getString("ysSchool");
					listSchoolName.add(strSchool);
					listSchoolID.add(jsonObject.getString("ysSchoolID"));
				}
			}
			listSchoolName.add("取消");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		String strTemp = YSFunctions.getSharedPreferences(sActivity, "Key_TopicTypeList");
		try
		{
			JSONArray arr = new JSONArray(strTemp);
			listTopicID.clear();
			listTopicID.add("0");
			listTopicType.clear();
			listTopicType.add("所有类别");
			listTopicColor.clear();
			if(arr!=null&&arr.length()>0)
			{
				for(int i=0;i<arr.length();i++)
				{
					JSONObject jsonObject = arr.getJSONObject(i);
					listTopicID.add(jsonObject.getString("topicID"));
					listTopicType.add(jsonObject.getString("topicType"));
				}
			}
			listTopicType.add("取消");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the last position whose ID matches; an unknown ID leaves nSchoolIndex unchanged.
	 */
	private void computSchoolIndex(String strID)
	{
		for(int i=0;i<listSchoolID.size();i++)
		{
			if(listSchoolID.get(i).equals(strID))
				nSchoolIndex = i;
		}
	}

	/**
	 * A saved default school, stored by the long-press handler below, becomes the initial filter
	 * when a school name is saved.
	 */
	private void handlerSchoolName(View view)
	{
		btnSchool = (ImageView)view.findViewById(R.id.city_hui_filter_school);
		String strSchoolName = YSFunctions.getSharedPreferences(sActivity, "Key_SchoolName");
		if(strSchoolName!=null&&!strSchoolName.equals(""))
		{
			strSchoolID = YSFunctions.getSharedPreferences(sActivity, "Key_SchoolID");
			computSchoolIndex(strSchoolID);
		}
		btnSchool.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final AlertDialog dialog = new AlertDialog.Builder(sActivity).create();
				LinearLayout layout = (LinearLayout)LayoutInflater.from(sActivity).inflate(R.layout.listview_favorite_report, null);
				ListView listview = (ListView)layout.findViewById(R.id.listview_favorite_report_listview);
				BigArrayAdapter adapterKind = new BigArrayAdapter(sActivity, nSchoolIndex, listSchoolName);
				listview.setAdapter(adapterKind);
				listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						YSFunctions.checkNetWork(sActivity);
						// The selection only changes when the network is up, the row is not the
						// cancel entry and it differs from the current school; any tap closes the
						// dialog.
						if(MainActivity.sNetOk&&position!=listSchoolName.size()-1&&position!=nSchoolIndex)
						{
							nSchoolIndex = position;
							strSchoolID = listSchoolID.get(position);
							bReload = true;
							reloadData(0);
						}
						dialog.cancel();
					}
				});
				// 长按设置默认学校
				listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
				{
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
					{
						// 最后一项是“取消”，不是学校
						if(position==listSchoolName.size()-1)
							return false;
						// Long press offers to store the school as the default read by
						// handlerSchoolName; confirming also switches the filter to it and
						// reloads. The cancel row is excluded because it has no ID.
						final String strSchoolName = listSchoolName.get(position);
						final String strSchoolID2 = listSchoolID.get(position);
						final int position2 = position;
						AlertDialog confirmDialog = new AlertDialog.Builder(sActivity).create();
						confirmDialog.setTitle("提醒");
						confirmDialog.setMessage("您确定要将学校“" + strSchoolName + "”设置为默认学校？");
						confirmDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消",new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						});
						confirmDialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定",new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								YSFunctions.setSharedPreferences(sActivity, "Key_SchoolName", strSchoolName);
								YSFunctions.setSharedPreferences(sActivity, "Key_SchoolID", strSchoolID2);
								nSchoolIndex = position2;
								strSchoolID = listSchoolID.get(position2);
								bReload = true;
								reloadData(0);
							}
						});
						confirmDialog.show();
						return false;
					}
				});
				dialog.setView(layout);
				dialog.show();
			}
		});
	}

	/**
	 * Only the index and button text change here; the matching ID is looked up in listTopicID at
	 * fetch time, and unlike the school the choice is not saved.
	 */
	private void handlerTopicType(View view)
	{
		btnTopicType = (Button)view.findViewById(R.id.city_hui_filter_topic_type);
		btnTopicType.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final AlertDialog dialog = new AlertDialog.Builder(sActivity).create();
				LinearLayout layout = (LinearLayout)LayoutInflater.from(sActivity).inflate(R.layout.listview_favorite_report, null);
				ListView listview = (ListView)layout.findViewById(R.id.listview_favorite_report_listview);
				BigArrayAdapter adapterKind = new BigArrayAdapter(sActivity, nTopicTypeIndex, listTopicType);
				listview.setAdapter(adapterKind);
				listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						YSFunctions.checkNetWork(sActivity);
						// Same rule as the school picker: network up, not the cancel row, and a
						// different selection.
						if(MainActivity.sNetOk&&position!=listTopicType.size()-1&&position!=nTopicTypeIndex)
						{
							btnTopicType.setText(listTopicType.get(position));
							nTopicTypeIndex = position;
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
	 * Opens the topic composer tagged with KEY_CITY_HUI so it knows which feed started it.
	 */
	private void handlerNewTopic(View view)
	{
		ImageView newTopic = (ImageView)view.findViewById(R.id.city_hui_new_topic);
		newTopic.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(sActivity, NewTopicActivity.class);
				intent.putExtra(NewTopicActivity.TAG_INDEX_FRAGMENT, NewTopicActivity.KEY_CITY_HUI);
				startActivity(intent);
				AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
	}

	/**
	 * Acts only when bReload is set, so callers set it just before. Resetting the cursor to the
	 * current time makes the first page start from the newest posts.
	 */
	private void reloadData(int position)
	{
		if(bReload)
		{
			strTimeBegin = YSFunctions.getCurrentTime();
			if(progressBar!=null)
				progressBar.setVisibility(View.VISIBLE);
			adapter.loadData();
		}
	}

	/**
	 * Switching mode clears the rows right away and raises nIndexTask, so a fetch still running
	 * for the old mode is discarded when it returns.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		strCity = YSFunctions.getSharedPreferences(sActivity, "key_local_city");
		if(strCity ==null||strCity.equals(""))
		{
			YSFunctions.popWarnView(sActivity,"无法定位，请在\"设置\"中为校园广告栏打开定位服务");
			return;
		}

		// Completes the setup skipped in onCreateView when the city only became known later.
		if(listView==null)
		{
			initSchoolAndTopicTypeList();

			initListView(ysView);
			handlerSchoolName(ysView);
			handlerTopicType(ysView);

			listView.setAdapter(adapter);
		}

		// One entry or fewer means the school list was never filled from preferences, so both
		// filter lists are rebuilt.
		if(listSchoolName.size()<=1)
			initSchoolAndTopicTypeList();

		listTopic.clear();
		adapter.notifyDataSetChanged();
		nIndexTask++;

		switch (checkedId)
		{
			case R.id.find_find:
				strType = "0";
				btnSchool.setVisibility(View.VISIBLE);
				btnTopicType.setVisibility(View.VISIBLE);
				// Only the followed mode gets an extra "校园" type with ID "-1" at the head of both
				// type lists; the first-element check keeps it from being inserted twice. Example:
				// [所有类别, T1, 取消] with IDs [0, t1] becomes [校园, 所有类别, T1, 取消] with IDs [-1, 0, t1].
				if(listTopicType.get(0).equals("校园"))
				{
					listTopicType.remove(0);
					listTopicID.remove(0);
				}
				nTopicTypeIndex = 0;
				btnTopicType.setText(listTopicType.get(0));
				bReload = true;
				reloadData(0);
				break;
			case R.id.find_focus:
				strType = "-2";
				btnSchool.setVisibility(View.INVISIBLE);
				btnTopicType.setVisibility(View.VISIBLE);
				if(!listTopicType.get(0).equals("校园"))
				{
					listTopicType.add(0, "校园");
					listTopicID.add(0, "-1");
				}
				nTopicTypeIndex = 0;
				btnTopicType.setText(listTopicType.get(nTopicTypeIndex));
				bReload = true;
				reloadData(0);
				break;
			// In the campus mode both filters are hidden and the request uses strType for both
			// parameters, so the type selection only matters when returning to another mode.
			case R.id.find_campus:
				strType = "-1";
				btnSchool.setVisibility(View.INVISIBLE);
				btnTopicType.setVisibility(View.INVISIBLE);
				if(listTopicType.get(0).equals("校园"))
				{
					listTopicType.remove(0);
					listTopicID.remove(0);
				}
				// A nonzero index moves down by one to follow the entries that shifted left when
				// "校园" was removed.
				if(nTopicTypeIndex!=0)
					nTopicTypeIndex--;
				bReload = true;
				reloadData(0);
				break;
			default:
				break;
		}
	}

	/**
	 * Chooses which screen createFragment builds: a user page for Fragment_Head or topic details
	 * for Fragment_Detail.
	 */
	public enum FregmentType
	{
		Fragment_Location,
		Fragment_Head,
		Fragment_Detail
	}

	//******************************************************************
	//初始化DataSource
	//******************************************************************
	public class MyListAdapter extends ArrayAdapter<OneTopicInfo>
	{
		private LayoutInflater mInflater;
		/**
		 * Same object as listTopic, so getCount and getItem always reflect the shared rows.
		 */
		private List<OneTopicInfo> mList;

		public MyListAdapter(Context context, int resource, List<OneTopicInfo> objects)
		{
			super(context, resource, objects);
			mInflater = LayoutInflater.from(context);
			mList = objects;
		}

		@Override
		public int getCount()
		{
			return (mList == null) ? 0 : mList.size();
		}

		@Override
		public OneTopicInfo getItem(int position)
		{
			return mList.get(position);
		}

		/**
		 * Uses the holder pattern, so every value and listener must be set again on each call; a
		 * recycled row otherwise keeps the previous topic's state.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			int nScreenWidth = YSDeviceInfo.getScreenWidth(sActivity);

			ViewHolder holder = null;
			if(convertView == null)
			{
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.list_item_city_hui, null);

				holder.imgHead = (ImageView)convertView.findViewById(R.id.list_item_city_hui_head);
				holder.nickname = (TextView)convertView.findViewById(R.id.list_item_city_hui_nickname);
				holder.imgMore = (ImageView)convertView.findViewById(R.id.list_item_city_hui_more);
				holder.imgDelete = (ImageView)convertView.findViewById(R.id.list_item_city_hui_delete);

				holder.labTime = (TextView)convertView.findViewById(R.id.list_item_city_hui_time);
				holder.labDistance = (TextView)convertView.findViewById(R.id.list_item_city_hui_distance);

				holder.labTopicContent = (TextView)convertView.findViewById(R.id.list_item_city_hui_content);
				holder.gridView = (GridView)convertView.findViewById(R.id.list_item_city_hui_gridview);

				holder.imgLocation = (ImageView)convertView.findViewById(R.id.list_item_city_hui_location_icon);
				holder.labLocation = (TextView)convertView.findViewById(R.id.list_item_city_hui_location_text);
				
				holder.linearZan = (LinearLayout)convertView.findViewById(R.id.list_item_city_hui_zan);
				holder.linearPing = (LinearLayout)convertView.findViewById(R.id.list_item_city_hui_ping);
				holder.imgZan = (ImageView)convertView.findViewById(R.id.list_item_city_hui_zan_icon);
				holder.imgPing = (ImageView)convertView.findViewById(R.id.list_item_city_hui_ping_icon);
				holder.labZanCount = (TextView)convertView.findViewById(R.id.list_item_city_hui_zan_text);
				holder.labPingCount = (TextView)convertView.findViewById(R.id.list_item_city_hui_ping_text);
				holder.labReadCount = (TextView)convertView.findViewById(R.id.list_item_city_hui_read_num);
				holder.layoutDetail = (LinearLayout)convertView.findViewById(R.id.list_item_city_hui_detail);

				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}
			
			OneTopicInfo topic = getItem(position);
			if(convertView!=null)
			{
				//设置头像
				holder.imgHead.setTag(position);

				// The avatar is read from its local cache path. On a miss the default head is
				// shown and a download is started with the local path and URL, which is expected
				// to store the file for later rows.
				Bitmap bmp = BitmapFactory.decodeFile(topic.ysUserPhoto);
				if(bmp!=null)
				{
					bmp = YSImageHandler.toCircleBitmapWithBorder(bmp, 0, 0);
					holder.imgHead.setImageBitmap(bmp);
				}
				else
				{
					Bitmap bmp1 = BitmapFactory.decodeResource(sActivity.getResources(), R.drawable.default_head);
					bmp1 = YSImageHandler.toCircleBitmapWithBorder(bmp1, 0, 0);
					holder.imgHead.setImageBitmap(bmp1);
					new com.fenvoza.campus_ads.ysclasses.ImageDownloadTask().execute(holder.imgHead,topic.ysUserPhoto,topic.ysUserPhotoURL,-1,position);
				}

				holder.nickname.setText(topic.ysUserNickname);
				String strUserID = YSFunctions.getSharedPreferences(sActivity, "ysUserID");
				// The author of a post sees the delete icon, everyone else sees the more menu.
				if(strUserID.equals(topic.ysUserID))
				{
					holder.imgMore.setVisibility(View.INVISIBLE);
					holder.imgDelete.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.imgDelete.setVisibility(View.INVISIBLE);
					holder.imgMore.setVisibility(View.VISIBLE);
				}

				//计算时间差
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date dateBegin = null;
				try
				{
					// A time that does not parse leaves dateBegin null, and that null is passed on
					// to getTimeSpace.
					dateBegin = sdf.parse(topic.ysTopicTime);
				}
				catch (ParseException e)
				{
					e.printStackTrace();
				}
				String timeSpace = YSFunctions.getTimeSpace(dateBegin,new Date());
				holder.labTime.setText(timeSpace);

				// A zero latitude or longitude is treated as having no location fix.
				if(FriendQuanActivity.latitude==0.0||FriendQuanActivity.longitude==0.0)
					holder.labDistance.setText("无法定位");
				else
				{
					String strDistance = YSFunctions.getDistance(FriendQuanActivity.latitude, FriendQuanActivity.longitude,topic.ysTopicLatitude,topic.ysTopicLongitude);
					holder.labDistance.setText(strDistance);
				}

				//设置内容
				String strContent = topic.ysTopicContent;
				holder.labTopicContent.setText(strContent);

				//**************************************************************************************************************************
				// 实现表情
				//**************************************************************************************************************************
				// 收到的文字转换成富文本，每种表情前缀依次从头扫描一遍
				String strContentOld = strContent;
				SpannableString spannableString = new SpannableString(strContentOld);

				// Each emoticon is a 7-character code starting with a 4-character prefix. The loop
				// searches the remaining text, and nIndex2 adds up offsets so the span lands at
				// the code's position in the original. Example: "ab/smiXYZx/smiXYZ" finds index 2
				// (span 2–9), leaves "x/smiXYZ", finds index 1, and 9+1 gives span 10–17. A code
				// cut short at the end stops the scan.
				int nIndex = 0;
				int nIndex2 = 0;
				while (true)
				{
					nIndex = strContent.indexOf("/smi");
					if(nIndex ==-1 || nIndex + 7 > strContent.length())
						break;
					nIndex2 = nIndex2 + nIndex;
					handlerEmotion(holder.labTopicContent,strContent.substring(nIndex, nIndex + 7), nIndex2,strContentOld,spannableString);
					strContent = strContent.substring(nIndex + 7, strContent.length());
					nIndex2 = nIndex2 + 7;
				}
				// Each prefix scans the full original text from offset 0 again, while all spans
				// collect in the same SpannableString.
				nIndex2 = 0;
				strContent = strContentOld;
				while (true)
				{
					nIndex = strContent.indexOf("/blu");
					if(nIndex ==-1 || nIndex + 7 > strContent.length())
						break;
					nIndex2 = nIndex2 + nIndex;
					handlerEmotion(holder.labTopicContent,strContent.substring(nIndex, nIndex + 7), nIndex2,strContentOld,spannableString);
					strContent = strContent.substring(nIndex + 7, strContent.length());
					nIndex2 = nIndex2 + 7;
				}
				nIndex2 = 0;
				strContent = strContentOld;
				while (true)
				{
					nIndex = strContent.indexOf("/emo");
					if(nIndex ==-1 || nIndex + 7 > strContent.length())
						break;
					nIndex2 = nIndex2 + nIndex;
					handlerEmotion(holder.labTopicContent,strContent.substring(nIndex, nIndex + 7), nIndex2,strContentOld,spannableString);
					strContent = strContent.substring(nIndex + 7, strContent.length());
					nIndex2 = nIndex2 + 7;
				}
				nIndex2 = 0;
				strContent = strContentOld;
				while (true)
				{
					nIndex = strContent.indexOf("/man");
					if(nIndex ==-1 || nIndex + 7 > strContent.length())
						break;
					nIndex2 = nIndex2 + nIndex;
					handlerEmotion(holder.labTopicContent,strContent.substring(nIndex, nIndex + 7), nIndex2,strContentOld,spannableString);
					strContent = strContent.substring(nIndex + 7, strContent.length());
					nIndex2 = nIndex2 + 7;
				}
				nIndex2 = 0;
				strContent = strContentOld;
				while (true)
				{
					nIndex = strContent.indexOf("/boy");
					if(nIndex ==-1 || nIndex + 7 > strContent.length())
						break;
					nIndex2 = nIndex2 + nIndex;
					handlerEmotion(holder.labTopicContent,strContent.substring(nIndex, nIndex + 7), nIndex2,strContentOld,spannableString);
					strContent = strContent.substring(nIndex + 7, strContent.length());
					nIndex2 = nIndex2 + 7;
				}
				//**************************************************************************************************************************

				//**********************************************************
				// 设置gridView的adapter
				List<Object> listTopicGrid = new ArrayList<Object>();
				listTopicGrid.add(topic);

				// The grid adapter receives a one-element list holding the topic; it reads the
				// image count from that topic, not from the list size.
				holder.adapter = new MyGridAdapter(sActivity,0,listTopicGrid);
				// One image uses the computed display size and a single column. Otherwise rows are
				// the count divided by three, rounded up, and height is screenWidth/3*rows-20;
				// e.g. width 1080 and 5 images give 2 rows and 360*2-20 = 700.
				if(topic.ysImageCount==1)
				{
					YSSize sz = YSFunctions.getTopicNewSize(topic);

					ViewGroup.LayoutParams layoutParams=holder.gridView.getLayoutParams();
					layoutParams.height = sz.getHeight();
					holder.gridView.setLayoutParams(layoutParams);
					holder.gridView.setColumnWidth(sz.getWidth());
					holder.gridView.setNumColumns(1);
				}
				else
				{
					ViewGroup.LayoutParams layoutParams= holder.gridView.getLayoutParams();
					int n = topic.ysImageCount/3;
					if(topic.ysImageCount%3!=0)
						n++;
					int newHeight = nScreenWidth/3*n-20;
					layoutParams.height = newHeight;
					holder.gridView.setLayoutParams(layoutParams);
					holder.gridView.setNumColumns(3);
				}
				holder.gridView.setAdapter(holder.adapter);
				//**********************************************************

				//显示位置
				holder.labLocation.setText(topic.ysTopicPlace);

				//如果被赞
				if(topic.bZan)		//被赞
				{
					holder.imgZan.setImageResource(R.drawable.mei_zan_ok);
					holder.labZanCount.setTextColor(Color.rgb(255,0,0));
				}
				else				//没被赞
				{
					holder.imgZan.setImageResource(R.drawable.mei_zan_no);
					holder.labZanCount.setTextColor(Color.rgb(0,0,0));
				}

				// Negative counts are shown as 0; the stored values are not changed.
				int nNum = topic.ysZanCount;
				if(nNum <0)
					nNum = 0;
				holder.labZanCount.setText(String.valueOf(nNum));

				nNum = topic.ysPingCount;
				if(nNum <0)
					nNum = 0;
				holder.labPingCount.setText(String.valueOf(nNum));

				holder.labReadCount.setText(YSFunctions.convertReadNum(topic.ysReadCount));

				// Click handlers are rebound on every call so they use this row's position and
				// topic.
				handlerImgHead(holder.imgHead,holder.nickname,position);
				handlerLocation(holder.labLocation,position);

				handlerZan(holder.linearZan, holder.imgZan, holder.labZanCount, position);
				handlerPingLun(holder.linearPing, position);

				handlerMore(holder.imgMore, position);
				handlerDelete(holder.imgDelete, position);

				//点击帖子显示详情
				handlerDetail(holder.layoutDetail, holder.labTopicContent, position);
			}

			// The white background applies unless both the mode and the topic type last sent by a
			// fetch are "0".
			if(!(strType.equals("0")&&strTopicType.equals("0")))
				convertView.setBackgroundColor(Color.WHITE);

			return convertView;
		}

		/**
		 * The code without its leading "/" is used as a drawable field name via reflection, e.g.
		 * "/smiXYZ" looks up R.drawable.smiXYZ. An unknown name returns early, leaving the code as
		 * plain text. The bitmap is scaled to a square of Emotion_WH_TextView dp, and the text is
		 * set again so the view shows all spans added so far.
		 */
		private void handlerEmotion(TextView txtText,String strEmotion, int index,String strText, SpannableString spannableString)
		{
			int resId=0;
			Field field = null;

			try
			{
				field = R.drawable.class.getDeclaredField(strEmotion.substring(1));
			}
			catch (NoSuchFieldException e)
			{
				e.printStackTrace();
				return;
			}

			try
			{
				resId = Integer.parseInt(field.get(null).toString());
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
			} catch (IllegalAccessException e)
			{
				e.printStackTrace();
			} catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}

			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
			bitmap = YSFunctions.zoomImage(bitmap, YSFunctions.dip2px(sActivity, YSNumber.Emotion_WH_TextView),
					YSFunctions.dip2px(sActivity,YSNumber.Emotion_WH_TextView));
			ImageSpan imageSpan = new ImageSpan(sActivity, bitmap);

			spannableString.setSpan(imageSpan, index,index + strEmotion.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			txtText.setText(spannableString);
		}

		/**
		 * Cancels every running list fetch before starting a new one with the current generation.
		 * A cancelled AsyncTask gets onCancelled instead of onPostExecute, so its rows are never
		 * merged.
		 */
		public void loadData()
		{
			//检查是否有网络
			YSFunctions.checkNetWork(sActivity);

			progressBar.setVisibility(View.VISIBLE);
			for(int i=0;i<listTask.size();i++)
			{
				MyAsyncTask oldTask = listTask.get(i);
				if(oldTask.getStatus()== AsyncTask.Status.RUNNING)
				{
					oldTask.cancel(true);
				}
			}

			listTask.clear();

			// 0: 拉取帖子列表
			MyAsyncTask task = new MyAsyncTask();
			task.execute(0,nIndexTask);
			listTask.add(task);
		}

		/**
		 * The click reads listTopic by the bound position when it fires, and does nothing for the
		 * user's own posts.
		 */
		private void handlerImgHead(ImageView imgView,TextView labView,int position)
		{
			final int index = position;
			View.OnClickListener myClickListener = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					OneTopicInfo topicInfo = listTopic.get(index);
					if(YSFunctions.isMySelf(sActivity, topicInfo.ysUserID))
						return;
					Intent intent = new Intent(sActivity,MyPageActivity.class);
					intent.putExtra("tag_topic", topicInfo);
					startActivity(intent);
					AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
				}
			};
			imgView.setOnClickListener(myClickListener);
			labView.setOnClickListener(myClickListener);
		}

		/**
		 * Captures the topic object, not the index, and opens the map centred on the post's
		 * coordinates with its place name as title.
		 */
		private	void handlerLocation(TextView labLocation,int position)
		{
			final OneTopicInfo topic = getItem(position);

			labLocation.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(sActivity, MapGDActivity.class);
					intent.putExtra(MapGDActivity.TAG_Latitude, topic.ysTopicLatitude);
					intent.putExtra(MapGDActivity.TAG_Longitude, topic.ysTopicLongitude);
					intent.putExtra(MapGDActivity.TAG_Title, topic.ysTopicPlace);
					intent.putExtra(MapGDActivity.TAG_Type, 1);
					startActivity(intent);
					AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
				}
			});
			return;
		}

		/**
		 * Requires login, then updates the row before the server answers: the label shows the
		 * stored count plus or minus one while the stored count stays as it is. bZan is flipped
		 * next, and the kind-1 task adjusts ysZanCount and posts the change. Example: count 4, not
		 * liked, shows 5 in red; the task then stores 5 and sends zanType "1".
		 */
		private	void handlerZan(LinearLayout linearLayout,final ImageView imgZan,final TextView labZan,int position)
		{
			final OneTopicInfo topic = getItem(position);
			linearLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(!YSGlobal.bLogin)
						YSFunctions.login(sActivity);//判断是否已登录
					else
					{
						if(!topic.bZan)
						{
							imgZan.setImageResource(R.drawable.mei_zan_ok);
							labZan.setText(String.valueOf(topic.ysZanCount+1));
							labZan.setTextColor(Color.rgb(255,0,0));

							Animation anim_zoom_alpha = AnimationUtils.loadAnimation(sActivity, R.anim.zan_zoom_alpha);
							imgZan.startAnimation(anim_zoom_alpha);
						}
						else
						{
							imgZan.setImageResource(R.drawable.mei_zan_no);
							int nZanCount = topic.ysZanCount-1;
							labZan.setText(String.valueOf(nZanCount));
							labZan.setTextColor(Color.rgb(0,0,0));
						}
						topic.bZan = !topic.bZan;
						// 1: 更新赞到服务器
						new MyAsyncTask().execute(1,topic);
					}
				}
			});
		}

		/**
		 * Opens the same detail screen as tapping the content, but only for a logged-in user.
		 */
		private void handlerPingLun(LinearLayout linearLayout,int position)
		{
			final int index = position;
			linearLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(!YSGlobal.bLogin)
						YSFunctions.login(sActivity);//判断是否已登录
					else
						createActivity(index);
				}
			});
		}

		/**
		 * Menu adapter whose last entry, the cancel item, uses a different layout from the others.
		 */
		private class MyArrayAdapter extends ArrayAdapter<String>
		{

			public MyArrayAdapter(Context context, int resource, String[] objects)
			{
				super(context, resource, objects);
			}

			@Override
			public boolean isEnabled(int position)
			{
				return super.isEnabled(position);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View view=null;

				if(position!=getCount()-1)
				{
					view = LayoutInflater.from(sActivity).inflate(R.layout.list_item_middle, null);

					TextView textView = (TextView)view.findViewById(R.id.list_item_middle_text);
					textView.setText(getItem(position));
				}
				else
				{
					view = LayoutInflater.from(sActivity).inflate(R.layout.list_item_cancel, null);

					TextView textView = (TextView)view.findViewById(R.id.list_item_cancel_text);
					textView.setText(getItem(position));
				}

				return view;
			}
		}

		/**
		 * Favorite and report require login; the cancel entry only closes the dialog. The position
		 * is captured when the row is bound.
		 */
		private void handlerMore(ImageView view,int position)
		{
			getItem(position);
			final int topicIndex = position;
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					final String[] items = {"收藏","举报","取消"};

		            final AlertDialog dialog = new AlertDialog.Builder(sActivity).create();
		            LayoutInflater loayoutInflater = LayoutInflater.from(sActivity);
		            LinearLayout layout = (LinearLayout)loayoutInflater.inflate(R.layout.listview_favorite_report, null);
	            	ListView listview = (ListView)layout.findViewById(R.id.listview_favorite_report_listview);
	            	MyArrayAdapter adapterSex=new MyArrayAdapter(sActivity, 0, items);
	            	listview.setAdapter(adapterSex);

	            	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	            	{
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id)
						{
							if(!YSGlobal.bLogin&&(position==0||position==1))
							{
								YSFunctions.login(sActivity);//判断是否已登录
								dialog.cancel();
							}
							else
							{
								switch (position)
								{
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
					};
					listview.setOnItemClickListener(itemClickListener);

	            	dialog.setView(layout);
		            dialog.show();
				}
			});
			return;
		}

		/**
		 * After confirmation, a logged-in user's delete is sent through YSHandlerTopic, the stored
		 * post count is lowered and the row is removed. The count is clamped so it never goes
		 * below 0: a stored 0 becomes 1 and then 0 is written back.
		 */
		private void handlerDelete(ImageView view,int position)
		{
			final OneTopicInfo topic = getItem(position);
			final int index = position;
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					final AlertDialog dialog = new AlertDialog.Builder(sActivity).create();
					dialog.setTitle("提醒");
					dialog.setMessage("确定要删除该条帖子？");
					dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消",new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
					dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定",new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							if(!YSGlobal.bLogin)
								YSFunctions.login(sActivity);//判断是否已登录
							else
							{
								YSHandlerTopic.getInstance().doDelete(topic, Class_Name, sActivity);

								Integer ysTopicCount3 = YSFunctions.getSharedPreferencesInt(
										sActivity, "ysTopicCount3");
								if(ysTopicCount3<1)
									ysTopicCount3 = 1;
								YSFunctions.setSharedPreferences(sActivity, "ysTopicCount3", ysTopicCount3-1);
								// 移去Topic
								listTopic.remove(index);
								if(listTopic.size()==0)
									labNoTopic.setVisibility(View.VISIBLE);
								adapter.notifyDataSetChanged();
								dialog.dismiss();
							}
						}
					});
					dialog.show();
				}
			});
			return;
		}

		/**
		 * The content text gets the same listener as the row container, so tapping either opens
		 * the details.
		 */
		private void handlerDetail(LinearLayout view,TextView view2,int index)
		{
			final int index2 = index;
			View.OnClickListener myClickListener = new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					createActivity(index2);
				}
			};
			// 帖子内容文本绑定详情的点击事件
			view.setOnClickListener(myClickListener);
			view2.setOnClickListener(myClickListener);

			return;
		}

		/**
		 * Adds the new fragment when the container is empty; otherwise it replaces the current one
		 * with slide animations and a back-stack entry so Back returns to it. Tapping one's own
		 * avatar builds nothing and returns.
		 */
		private void createFragment(CityHuiFragment.FregmentType index, int position)
		{
			Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container_friendquan);
			Fragment newFragment = null;

			FragmentTransaction transaction;

			// Bundle对象，用来跳转携带数据
			Bundle args;

			// Head
			if(index == FregmentType.Fragment_Head)
			{
				OneTopicInfo topicInfo = listTopic.get(position);
				if(YSFunctions.isMySelf(sActivity, topicInfo.ysUserID))
					return;
				
				newFragment = new MyPageFragment(sActivity);
				args = new Bundle();

				// 放入信息
				args.putString(MyPageFragment.User_ID, topicInfo.ysUserID);
				args.putSerializable(MyPageFragment.User_Name,topicInfo.ysUserNickname);
				args.putSerializable(MyPageFragment.User_Photo, topicInfo.ysUserPhoto);
				args.putSerializable(MyPageFragment.User_PhotoURL, topicInfo.ysUserPhotoURL);
				args.putInt(MyPageFragment.Fragment_Index,MyPageFragment.Fragment_FriendQuan);

				newFragment.setArguments(args);
			}
			// Detail
			else if(index == FregmentType.Fragment_Detail)
			{
				newFragment = new CityHuiDetailFragment(sActivity);
				args  = new Bundle();

				// 放入信息
				args.putSerializable(CityHuiDetailFragment.TAG_TOPIC,listTopic.get(position));
				args.putBoolean(CityHuiDetailFragment.TAG_HEAD_CAN, true);

				newFragment.setArguments(args);
			}

			// 判断是添加Fragment还是替换Fragment
			if(fragment == null)
			{
				fragmentManager.beginTransaction().add(R.id.fragment_container_friendquan, newFragment).commit();
			}
			else
			{
				transaction = fragmentManager.beginTransaction();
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
		 * Report and favorite are both delegated to YSHandlerTopic with the topic and this
		 * screen's tag.
		 */
		private void handlerReport(int position)
		{
			OneTopicInfo topic = getItem(position);
			YSHandlerTopic.getInstance().doReport(topic, Class_Name, sActivity);
		}

		private void handlerFavorite(int position)
		{
			OneTopicInfo topic = getItem(position);
			YSHandlerTopic.getInstance().doFavorite(topic, Class_Name, sActivity);
		}

		/**
		 * Parameter order for the task is topic, view, index; index 0 loads the avatar and any
		 * other value loads the first thumbnail.
		 */
		public void setViewImage(ImageView v, Object block,int index)
		{
			new ImageDownloadTask().execute(block,v,index);
		}

		/**
		 * Checks the local file first and downloads only on a miss. A downloaded avatar is saved
		 * only when decoding succeeded and sNetOk is set; a downloaded thumbnail "tb0.jpg" is
		 * cached as ysTopicImageTemp + "0.jpg".
		 */
		private class ImageDownloadTask extends AsyncTask<Object,Object,Bitmap>
		{
			private ImageView imageView = null;
			private int index = -1;

			@Override
			protected Bitmap doInBackground(Object... params)
			{
				Bitmap bmp = null;
				imageView = (ImageView)params[1];
				OneTopicInfo topic = (OneTopicInfo)params[0];
				index = (Integer)params[2];

				try
				{
					if(index == 0)
					{
						File file = new File(topic.ysUserPhoto);
						if(!file.exists())
						{
							InputStream inputStream = new URL(topic.ysUserPhotoURL).openStream();
							try
							{
								byte[] imgData = YSImageHandler.readInputStream(inputStream);
								bmp = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
								if(MainActivity.sNetOk&&bmp != null)
									YSFunctions.saveBitmap(bmp, topic.ysUserPhoto);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
						else
							bmp = BitmapFactory.decodeFile(topic.ysUserPhoto);
					}
					else
					{
						File file = new File(topic.ysTopicImageTemp +  "0.jpg");
						if(!file.exists())
						{
							bmp = BitmapFactory.decodeStream(new URL(topic.topicImageURL + "tb0.jpg").openStream());
							YSFunctions.saveBitmap(bmp, (topic.ysTopicImageTemp +  "0.jpg"));
						}
						else
							bmp = BitmapFactory.decodeFile(topic.ysTopicImageTemp +  "0.jpg");
					}
				}
				catch (MalformedURLException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}

				return bmp;
			}

			@Override
			protected void onPostExecute(Bitmap result)
			{
				if(result!=null)
				{
					int nWidth = result.getWidth();
					int nHeight = result.getHeight();
					imageView.setImageBitmap(result);
				}
			}
		}
	}

	/**
	 * One grid cell per image of a single topic: getCount returns ysImageCount and getItem returns
	 * the position itself, used as the image index.
	 */
	public class MyGridAdapter extends ArrayAdapter<Object>
	{
		private LayoutInflater mInflater;
		private OneTopicInfo topic;

		public MyGridAdapter(Context context, int resource, List<Object> objects)
		{
			super(context, resource, objects);
			mInflater = LayoutInflater.from(context);
			topic = (OneTopicInfo)objects.get(0);
		}

		@Override
		public int getCount()
		{
			// 获取子项数量
			return topic.ysImageCount;
		}

		@Override
		public Integer getItem(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder = null;
			if(convertView == null)
			{
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.list_item_image, null);

				holder.imgTopic = (ImageView)convertView.findViewById(R.id.list_item_image_image);

				holder.labText = (TextView)convertView.findViewById(R.id.list_item_image_text);

				// The image view's tag holds its overlay label so a finished download can hide it.
				holder.imgTopic.setTag(holder.labText);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}
			if(convertView!=null)
			{
				if(topic.ysImageCount==1)
				{
					YSSize sz = YSFunctions.getTopicNewSize(topic);
					ViewGroup.LayoutParams layoutParams=holder.imgTopic.getLayoutParams();
					layoutParams.width = sz.getWidth();
					layoutParams.height = sz.getHeight();
					holder.imgTopic.setLayoutParams(layoutParams);
				}
				handlerImageClick(holder.imgTopic,position);

				//设置图片上的文字
				holder.labText.setVisibility(View.VISIBLE);
				// A random caption from MainActivity.listImageText, in a random colour, covers the
				// cell until an image arrives; with no captions the label is hidden.
				if(MainActivity.listImageText.size()>0)
				{
					int nIndex = (int)(Math.random()*MainActivity.listImageText.size()-1);
					holder.labText.setText(MainActivity.listImageText.get(nIndex));
					holder.labText.setTextColor(Color.rgb((int)(Math.random()*255), (int)(Math.random()*255), (int)(Math.random()*255)));
				}
				else
				{
					holder.labText.setVisibility(View.INVISIBLE);
				}

				// Cached thumbnails are named ysTopicImageTemp + position + ".jpg"; e.g. position
				// 2 reads "…tb2.jpg". A present file is shown directly, otherwise "tb2.jpg" is
				// downloaded under topicImageURL.
				String strImageName = topic.ysTopicImageTemp + position + ".jpg";
				File fileImage = new File(strImageName);
				if(fileImage.exists())
					new ImageAsynShowTask().execute(holder.imgTopic,strImageName);
				else
					setViewImage(holder.imgTopic, position,0);
			}
			return convertView;
		}

		/**
		 * Opens the full-screen viewer with the whole topic and the index of the tapped image.
		 */
		private void handlerImageClick(ImageView imageView,final int position)
		{
			imageView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					int index = position;
					Intent intent = new Intent(sActivity,TopicBigImageActivity.class);
					intent.putExtra(TopicBigImageActivity.TAG_IMAGE_INDEX, index);

					Bundle bundle = new Bundle();
					bundle.putSerializable(TopicBigImageActivity.TAG_TOPIC, topic);
					intent.putExtras(bundle);

					startActivity(intent);
				}
			});
		}

		/**
		 * Arguments are passed to the task as index, view, unused value, so params[0] is the image
		 * index.
		 */
		public void setViewImage(ImageView v, Object block,int index)
		{
			new ImageDownloadTask().execute(block,v,index);
		}

		private class ViewHolder
		{
			public ImageView imgTopic;
			public TextView labText;
		}

		/**
		 * Downloads "tb<index>.jpg" under the topic's image URL on a cache miss, saving it when
		 * decoding succeeded and sNetOk is set.
		 */
		private class ImageDownloadTask extends AsyncTask<Object,Object,Bitmap>
		{
			private ImageView imageView = null;

			Integer index=0;
			@Override
			protected Bitmap doInBackground(Object... params)
			{
				Bitmap bmp = null;
				imageView = (ImageView)params[1];
				index = (Integer)params[0];

				try
				{
					File file = new File(topic.ysTopicImageTemp +  index + ".jpg");
					if(!file.exists())
					{
						InputStream inputStream = new URL(topic.topicImageURL + "tb" + index + ".jpg").openStream();
						try
						{
							byte[] imgData = YSImageHandler.readInputStream(inputStream);
							bmp = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
							if(MainActivity.sNetOk&&bmp != null)
								YSFunctions.saveBitmap(bmp, topic.ysTopicImageTemp +  index + ".jpg");
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					else
						bmp = BitmapFactory.decodeFile(topic.ysTopicImageTemp +  index + ".jpg");
				}
				catch (MalformedURLException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				return bmp;
			}

			@Override
			protected void onPostExecute(Bitmap result)
			{
				if(result!=null)
				{
					imageView.setImageBitmap(result);
					// Hides the caption label stored in the image view's tag once a picture is
					// shown.
					TextView tv =(TextView)imageView.getTag();
					tv.setVisibility(View.INVISIBLE);
				}
			}

		}
	}

	/**
	 * Kind 0 fetches a page (parameters 0 and generation) and kind 1 sends a like change
	 * (parameters 1 and topic). Parsed rows are collected in listNew and only added to listTopic
	 * in onPostExecute on the main thread.
	 */
	@SuppressLint("HandlerLeak")
	public class MyAsyncTask extends AsyncTask<Object,Integer,String>
	{
		int nIndex = -1;
		int nIndex2 = -1;
		OneTopicInfo topic=null;
		List<OneTopicInfo> listNew = new ArrayList<OneTopicInfo>();
		/**
		 * Set in loadData when a reload was pending; tells onPostExecute to empty the list before
		 * adding the new rows.
		 */
		boolean bClear = false;

		@Override
		protected String doInBackground(Object... params)
		{
			nIndex = (Integer)params[0];

			String result = "";
			if(nIndex==0)			// 拉取帖子列表
			{
				nIndex2 = (Integer)params[1];

				result = loadData();
			}
			else if(nIndex==1)		// 更新赞
			{
				topic = (OneTopicInfo)params[1];
				result = updateZanToServer();
			}

			return result;
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
		}
		@Override
		protected void onCancelled(String result)
		{
			super.onCancelled(result);
		}

		@Override
		protected void onPostExecute(String result)
		{
			// Rows from a matching generation are merged, skipping any already listed with the
			// same author and topic ID. Redraw, end of the refresh animation, empty-label state
			// and spinner also apply only to the current generation.
			if(nIndex ==0)
			{
				if(nIndex2==nIndexTask)
				{
					if(bClear)
						listTopic.clear();
					for(OneTopicInfo t : listNew)
						if(!isExistID(t))
							listTopic.add(t);
				}
				if(!result.equals("-1") || bClear)
				{
					if(adapter!=null&&nIndex2==nIndexTask)
						adapter.notifyDataSetChanged();
				}

				if(nIndex2 == nIndexTask)
				{
					listView.onRefreshComplete();
					if(listTopic.size()==0)
						labNoTopic.setVisibility(View.VISIBLE);
					else
						labNoTopic.setVisibility(View.INVISIBLE);
					if(bHaveLoadAll)
					{
						bHaveLoadAll = false;
						YSFunctions.popView(sActivity,"已加载全部帖子");
					}
					progressBar.setVisibility(View.INVISIBLE);
				}
			}
			else if(nIndex ==1&&result.equals("5003"))
			{
				YSFunctions.popWarnView(sActivity,"操作失败,因为帖子已经不存在!");
				listTopic.remove(topic);
				adapter.notifyDataSetChanged();
			}

			super.onPostExecute(result);
		}

		// 拉数据
			private String loadData()
			{
				// Connect, socket read and connection-manager waits are each limited to 3000 ms.
				HttpClient httpClient = new DefaultHttpClient();
				HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 3000);
				HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000);
				ConnManagerParams.setTimeout(httpClient.getParams(), 3000);
				HttpPost httpPost = new HttpPost(strUrl);

				List<NameValuePair> myParams = new ArrayList<NameValuePair>();
				String strUserId = YSFunctions.getSharedPreferences(sActivity, "ysUserID");

				// Maps the mode to request fields. Mode "0" sends the selected type ID and school
				// ID. Mode "-2" sends subtype "-2" with the selected type ID, which may be the
				// inserted "-1". Mode "-1" sends "-1" for both.
				if(strType.equals("0"))
				{
					strTopicType = listTopicID.get(nTopicTypeIndex);
					strSchoolID = listSchoolID.get(nSchoolIndex);
				}
				else
				{
					strTopicType = strType;
					if(strType.equals("-2"))		//我关注的
					{
						strSchoolID = strType;
						strTopicType = listTopicID.get(nTopicTypeIndex);
					}
					else if(strType.equals("-1"))	//校园秀
					{
						strSchoolID = strTopicType;
					}
				}

				myParams.add(new BasicNameValuePair("userId", strUserId));
				myParams.add(new BasicNameValuePair("topicType", strTopicType));
				myParams.add(new BasicNameValuePair("topicSubType", strSchoolID));

				myParams.add(new BasicNameValuePair("beginTime", strTimeBegin));
				myParams.add(new BasicNameValuePair("city",strCity));
				myParams.add(new BasicNameValuePair("osType", "ysANDROID"));
				try
				{

					HttpEntity entity = new UrlEncodedFormEntity(myParams, "UTF-8");
					httpPost.setEntity(entity);

					HttpResponse httpResponse = httpClient.execute(httpPost);

					// A stale generation returns before bReload is read, so an outdated response
					// cannot consume a pending reload.
					if(nIndex2!=nIndexTask)
						return "-1";
					int nResult = httpResponse.getStatusLine().getStatusCode();
					if(bReload)
					{
						bClear = true;
						bReload = false;
					}
					if(nResult == 200)			//连接服务器成功
					{
						String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
						try
						{
							JSONArray arrTopics = new JSONArray(result);
							for(int i=0;i<arrTopics.length();i++)	//遍历内容
							{
								JSONObject topicDir = arrTopics.getJSONObject(i);
								OneTopicInfo topic = new OneTopicInfo();
								topic.ysUserNickname = topicDir.getString("ysUserNickname");
								topic.ysTopicID = topicDir.getString("ysTopicID");
								topic.ysTopicType = topicDir.getString("ysTopicType");
								topic.ysUserID = topicDir.getString("ysUserID");
								topic.ysUserSex = topicDir.getString("ysUserSex");
								topic.ysTopicContent = topicDir.getString("ysTopicContent");
								topic.ysTopicTime = topicDir.getString("ysTopicTime");
								// The cursor follows each parsed row, so the last row of this page
								// becomes beginTime for the next pull-up.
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
								topic.ysTopicSubType = topicDir.getString("ysTopicSubType");
								topic.ysImageCount = topicDir.getInt("ysImageCount");
								topic.bZan = topicDir.getBoolean("ysIsZan");
								topic.imgWidth = topicDir.getInt("imgWidth");
								topic.imgHeight = topicDir.getInt("imgHeight");

								// Avatar URL is the server base plus the relative path from the
								// reply; the local cache file is the temp folder, "head", and the
								// URL's last segment, e.g. "…/abc.jpg" becomes
								// ".../temp/headabc.jpg".
								String strUserPhotoURL = String.format("%s%s", "http://www.school-board.example:9999/", topicDir.get("ysUserPhoto"));
								String[] arrTemp = strUserPhotoURL.split("/");
								String strUserPhoto =String.format("%s%s","/data/data/com.fenvoza.campus_ads/files/temp/head",arrTemp[arrTemp.length-1]);
								topic.ysUserPhoto = strUserPhoto;
								topic.ysUserPhotoURL = strUserPhotoURL;

								//取得图片的URL
								String strTopicImageURL = String.format("%s%s", "http://www.school-board.example:9999/", topicDir.get("ysTopicImage"));
								topic.topicImageURL = strTopicImageURL;

								//取得图片的本地名称
								arrTemp = strTopicImageURL.split("/");
								String strTopicImage = String.format("%s%s%sb","/data/data/com.fenvoza.campus_ads/files/temp/",arrTemp[arrTemp.length-3],arrTemp[arrTemp.length-1]);
								String strTopicImageTemp = String.format("%s%s%stb","/data/data/com.fenvoza.campus_ads/files/temp/",arrTemp[arrTemp.length-3],arrTemp[arrTemp.length-1]);

								topic.ysTopicImage = strTopicImage;
								topic.ysTopicImageTemp = strTopicImageTemp;

								// A one-row pull-up page that is not a reload and whose row is
								// already listed is treated as the end of data: the row is skipped
								// and bHaveLoadAll triggers the popup.
								if(arrTopics.length()==1)
								{
									if(!bClear && isExistID(topic) &&!bXiaLa)		//已经加载这条记录了
									{
										bHaveLoadAll = true;
										break;
									}
								}

								listNew.add(topic);
							}
							// "0" marks a parsed reply; a non-200 status, network error or JSON
							// error falls through to "-1".
							return "0";
						}
						catch(JSONException e)
						{
							e.printStackTrace();
						}
					}
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
				catch (ClientProtocolException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				return "-1";
			}

			/**
			 * bZan was already flipped by the click, so true means the user just liked: zanType
			 * "1" and the stored count goes up; otherwise "0" and it goes down. Returns the body
			 * on status 200, otherwise "".
			 */
			private String updateZanToServer()					// 更新点过赞的数据到服务器
			{
				HttpClient httpClient = new DefaultHttpClient();
				HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 3000);
				HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000);
				ConnManagerParams.setTimeout(httpClient.getParams(), 3000);
				HttpPost httpPost = new HttpPost("http://www.school-board.example:9999/NewZan.ashx");

				List<NameValuePair> myParams = new ArrayList<NameValuePair>();
				String strTopicID = topic.ysTopicID;
				String strTopicUserID = topic.ysUserID;
				String strUserID = YSFunctions.getSharedPreferences(sActivity, "ysUserID");
				String strZanType = "0";
				if(topic.bZan)
				{
					strZanType = "1";
					topic.ysZanCount++;
				}
				else
					topic.ysZanCount--;
				
				myParams.add(new BasicNameValuePair("topicType", topic.ysTopicType));
				myParams.add(new BasicNameValuePair("topicID", strTopicID));
				myParams.add(new BasicNameValuePair("topicUserID", strTopicUserID));
				myParams.add(new BasicNameValuePair("userId", strUserID));
				myParams.add(new BasicNameValuePair("zanType", strZanType));
				myParams.add(new BasicNameValuePair("osType", "ysANDROID"));
				try
				{
					HttpEntity entity = new UrlEncodedFormEntity(myParams, "UTF-8");
					httpPost.setEntity(entity);

					HttpResponse httpResponse = httpClient.execute(httpPost);
					if(httpResponse.getStatusLine().getStatusCode() == 200)
					{
						String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
						return result;
					}
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
				catch (ClientProtocolException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				return "";
			}

		/**
		 * Two topics count as the same when both the author ID and the topic ID match; a linear
		 * scan over listTopic.
		 */
		Boolean isExistID(OneTopicInfo topicT)
		{
			Boolean b = false;
			for(int i=0;i<listTopic.size();i++)
			{
				OneTopicInfo topic = listTopic.get(i);
				if(topicT.ysUserID.equals(topic.ysUserID))
				{
					if(topicT.ysTopicID.equals(topic.ysTopicID))
					{
						b = true;
						break;
					}
				}
			}

			return b;
		}
	}

	/**
	 * Only kind 4 does work: it posts the city and receives a JSON array whose first element is
	 * stored as "Key_Run_Text_Msg" and second as "Key_Run_Text_Find".
	 */
	public class MyAsyncTask2 extends AsyncTask<Integer,Integer,String>
	{
		Integer nIndex = -1;
		boolean bGetTextOK = false;

		@Override
		protected String doInBackground(Integer... params)
		{
			String strResult = "";
			bGetTextOK = false;
			if(params.length>0)
			{
				nIndex = params[0];
				if(nIndex.intValue()==4)		// 更新滚动文字
					strResult = updateRunText();
			}
			return strResult;
		}

		private String updateRunText()
		{
			HttpClient httpClient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 3000);
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000);
			ConnManagerParams.setTimeout(httpClient.getParams(), 3000);
			HttpPost httpPost = new HttpPost("http://www.school-board.example:9999/RunText.ashx");

			List<NameValuePair> myParams = new ArrayList<NameValuePair>();
			myParams.add(new BasicNameValuePair("city", strCity));
			myParams.add(new BasicNameValuePair("osType", "ysANDROID"));
			try
			{
				HttpEntity entity = new UrlEncodedFormEntity(myParams, "UTF-8");
				httpPost.setEntity(entity);

				HttpResponse httpResponse = httpClient.execute(httpPost);
				if(httpResponse.getStatusLine().getStatusCode() == 200)
				{
					String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
					bGetTextOK = true;
					return result;
				}
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			catch (ClientProtocolException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result)
		{
			if(nIndex.intValue()==4)
			{
				try
				{
					// An empty or non-array reply throws JSONException, which is logged, so the
					// stored texts stay as they were.
					JSONArray arr = new JSONArray(result);
					if(bGetTextOK)
					{
						String strMsg = YSFunctions.getSharedPreferences(sActivity, "Key_Run_Text_Msg");
						String strFind = YSFunctions.getSharedPreferences(sActivity, "Key_Run_Text_Find");
						String strNewMsg = arr.getString(0);
						String strNewFind = arr.getString(1);
						if(!strMsg.equals(strNewMsg))
							YSFunctions.setSharedPreferences(sActivity, "Key_Run_Text_Msg", arr.getString(0));
						// Only a change to the second entry refreshes this screen's banner.
						if(!strFind.equals(strNewFind))
						{
							YSFunctions.setSharedPreferences(sActivity, "Key_Run_Text_Find", arr.getString(1));
							setRunText();
						}
						bGetTextOK = false;
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Picker adapter that reuses the resource argument as the selected row to mark with a check.
	 * The last row (cancel) is red; the first two rows are blue in the followed mode, where "校园"
	 * and "所有类别" lead, and the first row is blue in mode "0".
	 */
	private class BigArrayAdapter extends ArrayAdapter<String>
	{

		private int index=-1;
		public BigArrayAdapter(Context context, int resource, List<String> objects)
		{
			super(context, resource, objects);
			index = resource;
		}

		@Override
		public boolean isEnabled(int position)
		{
			return super.isEnabled(position);
		}

		@SuppressLint("ResourceAsColor")
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view=LayoutInflater.from(sActivity).inflate(R.layout.list_item_textview_middle, null);
			TextView textView = (TextView)view.findViewById(R.id.list_item_textview_middle_textview1);
			textView.setText(getItem(position));
			if(position==(getCount()-1))
				textView.setTextColor(Color.RED);
			else if(strType.equals("-2"))	//我关注的
			{
				if(position==0||position==1)
					textView.setTextColor(Color.rgb(0,122,255));
			}
			if(position==0&&strType.equals("0"))
				textView.setTextColor(Color.rgb(0,122,255));
			if(position!=-1&&position == index)
			{
				ImageView img  = (ImageView)view.findViewById(R.id.list_item_textview_middle_check);
				img.setImageResource(R.drawable.check1);
			}

			return view;
		}
	}

	/**
	 * Caches one feed row's subviews; the grid adapter is replaced every time the row is bound to
	 * a topic.
	 */
	private class ViewHolder
	{
		public ImageView imgHead;
		public TextView nickname;
		public ImageView imgMore;
		public ImageView imgDelete;
		public TextView labTime;
		public TextView labDistance;
		public TextView labTopicContent;
		public GridView gridView;	//图片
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
		public LinearLayout layoutDetail;
	}
}
