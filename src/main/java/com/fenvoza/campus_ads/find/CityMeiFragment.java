/*
 * Shows a pull-to-refresh grid of topics of type "B" for the user's saved city, filtered by a
 * sub-kind, and lets the user open, like, comment on, map or post topics. The topics live in the
 * static listTopic, which survives fragment recreation and is the same list object that
 * MyGridAdapter displays. MyAsyncTask does the network work on a background thread: index 0
 * fetches a page of topics after the strTimeBegin cursor and merges them into listTopic in
 * onPostExecute, and index 1 sends a like toggle. Pull-down and the filter dialog reset the cursor
 * and set bReload so the next result replaces the list, while pull-up appends the next page. Other
 * screens use the static reloadData() and strDeleteTopicID to request a reload or a deletion,
 * which onResume applies.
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

import com.desarrollodroide.libraryfragmenttransactionextended.FragmentTransactionExtended;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.fenvoza.campus_ads.AnimCommon;
import com.fenvoza.campus_ads.FriendQuanDetailActivity;
import com.fenvoza.campus_ads.MainActivity;
import com.fenvoza.campus_ads.MapGDActivity;
import com.fenvoza.campus_ads.MyPageActivity;
import com.fenvoza.campus_ads.NewTopicActivity;
import com.fenvoza.campus_ads.R;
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

public class CityMeiFragment extends Fragment {

  /**
   * Passed as the caller tag to YSHandlerTopic for favorite, report and delete.
   */
  public static String Class_Name = "CityMeiFragment";  
  /**
   * Static host activity, set by onAttach or the one-argument constructor; the adapters and tasks
   * use it as their Context, so it must be set before any view is built.
   */
  private static Activity								sActivity;
  private static FragmentManager						fragmentManager;
  /**
   * Both constructors assign this, so it holds the most recently constructed instance, which
   * getInstance returns.
   */
  static CityMeiFragment								ysInstance       = null;
  /**
   * Static, so topics persist across fragment instances; initGridView skips the first fetch when
   * this is already filled. MyGridAdapter keeps the same reference in mList, so any change here
   * shows after notifyDataSetChanged.
   */
  private static List<OneTopicInfo>						listTopic          = new ArrayList<OneTopicInfo>();
  /**
   * Set by the static reloadData(), by pull-down and by reloadData(int). The fetch task consumes
   * it once a response parses: it sets bClear and resets this to false, so the list is replaced
   * instead of appended.
   */
  static boolean										bReload          = false;
  /**
   * Set by other screens; onResume removes topics with this ID and then resets it to empty. It
   * must never be null, because onResume calls isEmpty on it.
   */
  public static String strDeleteTopicID = "";
  private MyGridAdapter adapter = null;
  private PullToRefreshGridView gridView = null;

  /**
   * Paging cursor sent as beginTime. reloadData(int) resets it to the current time, and each
   * parsed topic advances it, so after a fetch it holds the time of the last topic received.
   */
  String strTimeBegin = YSFunctions.getCurrentTime();
  /**
   * Sent as topicType with every list request.
   */
  String strTopicType = "B";
  String strUrl       = "http://www.app-backend.example:9999/TopicList.ashx";
  /**
   * Set when a fetch returns only a topic already shown; onPostExecute then shows the all-loaded
   * toast and resets it.
   */
  boolean bHaveLoadAll = false;

  ProgressBar progressBar = null;
  Button btnFilter = null;
  TextView labNoTopic = null;
  /**
   * Current sub-kind filter, sent as topicSubType; it also doubles as the checked row index in the
   * filter dialog.
   */
  int nKind = 0;	// 0：所有  1:美食  2:美装 3:美玩 

  /**
   * Selects what createFragment builds; Fragment_Location has no branch there, so it leaves
   * newFragment null.
   */
  public static enum FregmentType {
    Fragment_Location, Fragment_Head, Fragment_Detail
  };
  
  /**
   * No-argument constructor used when the system recreates the fragment; it leaves sActivity
   * alone, and onAttach sets it.
   */
  public CityMeiFragment() {
    ysInstance = this;
  }

  /**
   * Refreshes the static activity and fragment manager on every attach, so they refer to the
   * current host and not one that is gone.
   */
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    sActivity = activity;
    fragmentManager = sActivity.getFragmentManager();
  }

  /**
   * Also clears any pending deletion, so a fresh instance does not act on an ID left by an older
   * one.
   */
  public CityMeiFragment(Activity activity) {
    sActivity = activity;
    fragmentManager= sActivity.getFragmentManager()  ; 
    ysInstance = this;
    strDeleteTopicID = "";
  }
	  
  /**
   * Lazily creates the shared instance; once one exists, the activity argument is ignored.
   */
  public static CityMeiFragment getInstance(Activity activity) {
    if (ysInstance == null) {
      ysInstance = new CityMeiFragment(activity);
    }
    return ysInstance;
  }

  public static CityMeiFragment getInstance() {
	return ysInstance;
  }	  

  /**
   * progressBar and labNoTopic are looked up before initGridView runs, because initGridView and
   * adapter.loadData set progressBar's visibility.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_city_mei, container, false);
    progressBar=(ProgressBar)view.findViewById(R.id.city_mei_progressBar);
    labNoTopic = (TextView)view.findViewById(R.id.city_mei_no);
    labNoTopic.setVisibility(TextView.INVISIBLE);
    labNoTopic.setText("%>_<%暂无帖子");
    handlerBack(view);
    handlerFilter(view);
    handlerNewTopic(view);
    initGridView(view);
    return view;
  }
	  
  /**
   * Applies a pending reload first, then a pending deletion, so both requests made from other
   * screens take effect when the user comes back.
   */
  @Override
  public void onResume() {
	super.onResume();
	  
	// 重新加载数据
	if (bReload) {
		// With bReload already true, reloadData passes its guard even though the kind is
		// unchanged. The fetch is asynchronous, so this notify only redraws the current list, and
		// the new data arrives in onPostExecute.
		reloadData(nKind);
	    adapter.notifyDataSetChanged();
	    Log.i("GridView","onResume() is Called!");
	}
	
	// 删除帖子
    if (strDeleteTopicID.isEmpty() == false) {
	  // Decrementing i after a removal keeps the index on the element that shifted into slot i.
	  // For the list [A, X, X] with X deleted, i=1 removes X, i goes back to 0 and then 1, and the
	  // second X is removed too.
	  for (int i=0;i<listTopic.size();i++) {
	    OneTopicInfo topic = listTopic.get(i);
	    if (topic.ysTopicID.equals(strDeleteTopicID)) {
	      listTopic.remove(i);
	      i--;
	    }
	  }
	  if (listTopic.size() == 0) {
	    labNoTopic.setVisibility(TextView.VISIBLE);
	  }
	  adapter.notifyDataSetChanged();
	  // Reset so the same deletion is not repeated on the next resume.
	  strDeleteTopicID = "";
	}
	      
		
  }

  /**
   * Only sets the flag; the fetch itself starts at this fragment's next onResume.
   */
  public static void reloadData() {
   bReload = true;
  }	  

  /**
   * After this, the next initGridView finds an empty list and starts a fetch.
   */
  public static void clearListData() {
    listTopic.clear();
  }	  
	  
  /**
   * Opens the detail screen for the topic at index. The index is the grid position captured when
   * the row was bound, so it must still be valid in listTopic at click time.
   */
  private void createActivity(int index) {
	
    Intent myIntent = new Intent(sActivity, FriendQuanDetailActivity.class);

	myIntent.putExtra( FriendQuanDetailActivity.TAG_INDEX_FRAGMENT, FriendQuanDetailActivity.KEY_CITY_MEI_DETAIL_FRAGMENT);      
    myIntent.putExtra(CityMeiDetailFragment.TAG_TOPIC, listTopic.get(index));
    myIntent.putExtra(CityHuiDetailFragment.TAG_HEAD_CAN, true);
    startActivity(myIntent);
    AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
  }	  
	  
  /**
   * Removes only the first topic that matches both user ID and topic ID, then redraws.
   */
  public void removeTopic(OneTopicInfo topicInfo) {
	
	for (int i = 0; i < listTopic.size(); i++) {
	  OneTopicInfo oneTopicInfo = listTopic.get(i);
	  if (oneTopicInfo.ysUserID.equals(topicInfo.ysUserID)
	    && oneTopicInfo.ysTopicID.equals(topicInfo.ysTopicID)) {
	    listTopic.remove(i);
	    break;
	  }
	}
	adapter.notifyDataSetChanged();
  }	  
  
	/**
	 * The adapter wraps listTopic itself, so later changes to the list reach the grid without
	 * building a new adapter.
	 */
	private void initGridView(View view) {
	    Log.i("GridView","initGridView() is Called!");
		adapter = new MyGridAdapter(sActivity, 0, listTopic);
		gridView = (PullToRefreshGridView) view.findViewById(R.id.city_mei_gridview);
		
		// Fetches only when there is nothing cached; coming back to a filled list reuses it and
		// hides the spinner.
		if (listTopic.size() == 0) {
		  progressBar.setVisibility(ProgressBar.VISIBLE);
		  adapter.loadData();
		} else {
		  progressBar.setVisibility(ProgressBar.INVISIBLE);
		}
		gridView.setAdapter(adapter);
		
		// BOTH enables pull-down, which reloads, and pull-up, which loads the next page.
		gridView.setMode(PullToRefreshBase.Mode.BOTH);
		initIndicator();
		gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
	         
	        @Override
	        public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
	            Log.d("TAG", "onPullDownToRefresh");
	            bReload = true;
	            reloadData(nKind);
	        }
	 
	        @Override
	        public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
	            Log.d("TAG", "onPullUpToRefresh");
	            // 上拉可能刷新出多条数据
	            adapter.loadData();
	        }
		});		
	}
	
	private void initIndicator() {
		// (true, false) picks the header labels shown on pull-down; (false, true) at 249 picks the
		// footer labels shown on pull-up.
		ILoadingLayout startLabels = gridView.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("继续下拉...");// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel("正在刷新...");// 刷新时
		startLabels.setReleaseLabel("松开刷新...");// 下来达到一定距离时，显示的提示
		
		ILoadingLayout endLabels = gridView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("继续上拉...");// 刚上拉时，显示的提示
		endLabels.setRefreshingLabel("正在刷新...");// 刷新时
		endLabels.setReleaseLabel("松开刷新...");// 上拉达到一定距离时，显示的提示		
	}
	
	private void handlerBack(View view) {
		ImageView back = (ImageView)view.findViewById(R.id.city_mei_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    // Closes the whole host activity with a right-push transition.
			    sActivity.finish();
			    sActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
	}
	
	private void handlerFilter(View view) {
		btnFilter = (Button)view.findViewById(R.id.city_mei_filter);
		btnFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			  
			  // Rows 0 to 3 map directly to nKind values; the last row only closes the dialog.
			  final String[] items = {"所有", "美食", "美装", "美玩", "取消"};
			  final AlertDialog	dialog= new AlertDialog.Builder(sActivity).create();
			  LayoutInflater inflater=LayoutInflater.from(sActivity);
			  LinearLayout v2 = (LinearLayout) inflater.inflate(R.layout.listview_favorite_report, null);
			  final ListView listview = (ListView)v2.findViewById(R.id.listview_favorite_report_listview);   
			  // Inside the fragment this name resolves to the static adapter, which treats its
			  // second argument as the checked row, so the current nKind gets the check mark.
			  final MyArrayAdapter adapterKind = new MyArrayAdapter(sActivity, nKind, items);
			  
			  listview.setAdapter(adapterKind);

			  listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    @Override
			    public void onItemClick(AdapterView<?> parent, View view,
				         int position, long id) {
			      // Position 4 (the cancel row) matches no case and falls through to
			      // dialog.cancel.
			      switch (position) {
			        case 0:
			        case 1:
			        case 2:
			        case 3:
			          // Picking the kind already shown fetches nothing unless a reload is pending;
			          // the button label is still updated.
			          reloadData(position);
			          btnFilter.setText(items[position]);
			          break;
			      }
			      dialog.cancel();
			    }
			  });

			  dialog.setView(v2);
			  dialog.show();			  
			  
			}
		});
	}	

	private void handlerNewTopic(View view) {
		ImageView newTopic = (ImageView)view.findViewById(R.id.city_mei_new_topic);
		newTopic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			// Call new topic activity to add new topic.
			    Intent myIntent = new Intent(sActivity, NewTopicActivity.class);
			    
			    myIntent.putExtra( NewTopicActivity.TAG_INDEX_FRAGMENT, NewTopicActivity.KEY_CITY_MEI);      
			    startActivity(myIntent);
			    AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);

			}
		});
	}	
	
	/**
	 * Fetches only when the kind changes or a reload is pending. It resets the cursor to now so
	 * the server starts from the newest topics, and it sets bReload so the results replace the
	 * list. Example: nKind=0 with the user picking 2 sets nKind=2 and starts a fresh fetch.
	 */
	private void reloadData(int position) {
      if (position != nKind || bReload) {
        bReload = true;
        nKind = position;
        strTimeBegin = YSFunctions.getCurrentTime();
        if (progressBar != null) {
          progressBar.setVisibility(ProgressBar.VISIBLE);
        }
        adapter.loadData();
      }
	}
	
	/**
	 * Filter dialog adapter, static so it can be built without an adapter instance. getView
	 * inflates its own row layout on every call, so the base class never inflates the resource
	 * argument.
	 */
	private static class MyArrayAdapter extends ArrayAdapter<String> {

	  // resource 同时作为当前选中项的下标
	  private int index = -1;

	  public MyArrayAdapter(Context context, int resource, String[] items) {
	    super(context, resource, items);
	    index = resource;
	  }

	  @Override
	  public boolean isEnabled(int position) {

	    return super.isEnabled(position);
	  }

	  /**
	   * Inflates a new row each time and ignores convertView. The last row is drawn red, and the
	   * row whose position equals index gets the check image; for example, with nKind=2 the third
	   * row is checked.
	   */
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    View view = LayoutInflater.from(sActivity).inflate(
	        R.layout.list_item_textview_middle, null);
	    TextView textView = (TextView) view.findViewById(R.id.list_item_textview_middle_textview1);
	    textView.setText(getItem(position));
	    // 最后一项（取消）显示为红色
	    if (position == getCount() - 1) {
	      textView.setTextColor(Color.RED);
	    }
	    if (position != -1 && position == index) {
	      ((ImageView) view.findViewById(R.id.list_item_textview_middle_check))
	          .setImageResource(R.drawable.check1);
	    }
	    return view;
	  }
	}
	
    /**
     * Inner, not static, so it reaches the fragment's listTopic, labNoTopic, progressBar and
     * adapter fields. Its mList is the same object as listTopic.
     */
    public class MyGridAdapter extends ArrayAdapter<OneTopicInfo> {
    	
      private LayoutInflater mInflater;
      private List<OneTopicInfo> mList;
      
      /**
       * Caches the child views of one row; it is stored in the row's tag so recycled rows skip the
       * findViewById calls.
       */
      private class ViewHolder {
    	  public ImageView imgHead;
          public TextView nickname;
          public ImageView imgSex;
          public TextView labTime;
          public ImageView imgTopic;
          public TextView labImageCount;
          public ImageView imgLocation;
          public TextView labLocation;
          public LinearLayout linearZan;
          public LinearLayout linearPing;
          public ImageView imgZan;
          public ImageView imgPing;
          public TextView labZanCount;
          public TextView labPingCount;
      }
      
      public MyGridAdapter(Context context, int textViewResourceId, List<OneTopicInfo> objects) {
        super(context, textViewResourceId, objects);
        Log.i("GridView","MyGridAdapter() is Called!");
        mInflater = LayoutInflater.from(context);
        mList = objects;
      }
      
      @Override
      public int getCount() {
        Log.i("GridView","getCount() is Called!");
    	// An absent list counts as empty, so the grid shows nothing instead of failing.
    	return mList == null ? 0 : mList.size(); 
      }
      
      @Override
      public OneTopicInfo getItem(int position) {
    	return mList.get(position);
      }
      
	  @Override
      public View getView(final int position, View convertView, ViewGroup parent) {
	    
	    Log.i("GridView","This is position:" + position);
	    
        ViewHolder holder;
        int screenWidth = YSDeviceInfo.getScreenWidth(sActivity);
        if (convertView == null) {
          Log.d("GridView","convertView == null,Then inflate and findViewById");
          holder   = new ViewHolder();
          convertView = mInflater.inflate(R.layout.list_item_city_mei, null);
          holder.imgHead = (ImageView)convertView.findViewById(R.id.list_item_city_mei_head);
          holder.nickname = (TextView) convertView.findViewById(R.id.list_item_city_mei_name);
          holder.imgSex = (ImageView)convertView.findViewById(R.id.list_item_city_mei_sex);
          holder.labTime = (TextView) convertView.findViewById(R.id.list_item_city_mei_time);
          holder.imgTopic = (ImageView)convertView.findViewById(R.id.list_item_city_mei_image);
          ViewGroup.LayoutParams layoutParams = holder.imgTopic.getLayoutParams();
          // The topic image is half the screen width in height; on a 1080 px wide screen it is 540
          // px. This is set only on inflation, because recycled rows keep their layout params.
          layoutParams.height = screenWidth / 2;
          holder.imgTopic.setLayoutParams(layoutParams);
          holder.labImageCount = (TextView)convertView.findViewById(R.id.list_item_city_mei_count);
          holder.imgLocation = (ImageView)convertView.findViewById(R.id.list_item_city_mei_location_image);
          holder.labLocation = (TextView) convertView.findViewById(R.id.list_item_city_mei_location_text);
          holder.linearZan = (LinearLayout) convertView.findViewById(R.id.list_item_city_mei_zan);
          holder.linearPing = (LinearLayout) convertView.findViewById(R.id.list_item_city_mei_ping);
          holder.imgZan = (ImageView)convertView.findViewById(R.id.list_item_city_mei_zan_icon);
          holder.imgPing = (ImageView)convertView.findViewById(R.id.list_item_city_mei_ping_icon);
          holder.labZanCount = (TextView) convertView.findViewById(R.id.list_item_city_mei_zan_text);
          holder.labPingCount  = (TextView) convertView.findViewById(R.id.list_item_city_mei_ping_text);    
          convertView.setTag(holder);
        } else {
          Log.d("GridView","convertView != null,Then findViewById(get Holder)");
          holder   = (ViewHolder)convertView.getTag();
        }
	    
        if (convertView != null) {
          Log.d("GridView","convertView != null,Then SetValue");
          final OneTopicInfo topic = getItem(position);
          
          //--- Head ---
          holder.imgHead.setTag(position); 
          // ysUserPhoto is a local cache path. decodeFile yields null when the file is absent, so
          // the default head is shown and a download to that path is started.
          Bitmap bmp = BitmapFactory.decodeFile(topic.ysUserPhoto);
          if (bmp != null) {
            bmp = YSImageHandler.toRoundCorner(bmp,10);
            holder.imgHead.setImageBitmap(bmp);
          } else {
            Bitmap bmp1 = BitmapFactory.decodeResource(sActivity.getResources(), R.drawable.default_head);
            bmp1 = YSImageHandler.toRoundCorner(bmp1,10);
            holder.imgHead.setImageBitmap(bmp1); 
            // The fully qualified name picks the ysclasses download task rather than the inner
            // ImageDownloadTask below; it gets the view, the local path, the URL, 10 and the row
            // position.
            new com.fenvoza.campus_ads.ysclasses.ImageDownloadTask().execute(holder.imgHead, topic.ysUserPhoto, topic.ysUserPhotoURL,10, position);
          } 

          //--- Nickname && Sex && Time ---
          holder.nickname.setText(topic.ysUserNickname) ;
          if (topic.ysUserSex.equals("男")) {  
            holder.imgSex.setImageResource(R.drawable.boy);
          } else {
        	holder.imgSex.setImageResource(R.drawable.girl);  
          }
          
          // Server times are parsed as yyyy-MM-dd HH:mm:ss. If parsing fails, dateBegin stays null
          // and is still passed to getTimeSpace.
          SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
          Date dateBegin = null;
          try {
        	dateBegin = sdf.parse(topic.ysTopicTime);
          } catch (ParseException e) {
        	e.printStackTrace();
          }
            String timeSpace = YSFunctions.getTimeSpace(dateBegin, new Date());
            holder.labTime.setText(timeSpace);

          //--- ImageCount && Topic Image ---
          if (topic.ysImageCount == 0) {
            // INVISIBLE keeps the image's space, so rows with and without pictures stay the same
            // height.
            holder.imgTopic.setVisibility(ImageView.INVISIBLE);
          } else {
            holder.imgTopic.setVisibility(ImageView.VISIBLE);
            holder.imgTopic.setTag(position);
            // The thumbnail is cached at ysTopicImageTemp + "0.jpg" and, when missing, downloaded
            // from topicImageURL + "tb0.jpg".
            Bitmap bmpTopic = BitmapFactory.decodeFile(topic.ysTopicImageTemp + "0.jpg");
            if (bmpTopic != null) {
              holder.imgTopic.setImageBitmap(bmpTopic);
            } else {
              holder.imgTopic.setImageResource(R.drawable.default_topic);
              new com.fenvoza.campus_ads.ysclasses.ImageDownloadTask().execute(holder.imgTopic
            		  , topic.ysTopicImageTemp + "0.jpg" ,topic.topicImageURL + "tb0.jpg"  , 0, position);
            }
          }
    		  
          holder.labImageCount.setText(String.valueOf(topic.ysImageCount));
          
          //--- Location && Zan && Ping ---

          holder.labLocation.setText(topic.ysTopicPlace);
          
          // A liked topic gets the filled icon and a red count; otherwise the empty icon and a
          // black count. This must be set on every bind, because a recycled row may carry the
          // other state.
          if (topic.bZan) {
            holder.imgZan.setImageResource(R.drawable.mei_zan_ok);
            holder.labZanCount.setTextColor(Color.rgb(0xff, 0x00, 0x00));
          } else {
        	holder.imgZan.setImageResource(R.drawable.mei_zan_no);
        	holder.labZanCount.setTextColor(Color.rgb(0x00, 0x00, 0x00));
          }  
          holder.labZanCount.setText(String.valueOf(topic.ysZanCount));

          holder.labPingCount.setText(String.valueOf(topic.ysPingCount));
          
          //--- Handler where Location && Zan && Ping ---
          handlerLocation(holder.labLocation, position);
          handlerZan(holder.linearZan,holder.imgZan,holder.labZanCount, position);
          handlerPingLun(holder.linearPing, position);
          
          //--- Handler where Head ---
          handlerHead(holder.imgHead, position);
          
          //--- Handler where Topic ---
          handlerTopic(holder.imgTopic, position);
        }
		return convertView;
	  }	

	  /**
	   * Shows the spinner and starts a list fetch (task index 0); results are applied on the UI
	   * thread in onPostExecute.
	   */
	  public void loadData() {
	    // 查询网络是否可用
		YSFunctions.checkNetWork(sActivity);  

		progressBar.setVisibility(ProgressBar.VISIBLE);
		new MyAsyncTask().execute(0);
	  }
	  
	  // 点击头像跳转至我的页面
	  private void handlerHead(ImageView imageView, final int position) {
		imageView.setOnClickListener(new View.OnClickListener() {
		  @Override
		  public void onClick(View v) {

		    OneTopicInfo topicInfo = listTopic.get(position);
		    if (YSFunctions.isMySelf(sActivity, topicInfo.ysUserID) == false) {
				Intent myIntent = new Intent(sActivity, MyPageActivity.class);
				myIntent.putExtra("tag_topic", topicInfo);
				startActivity(myIntent);		  
				AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
		    }
		  }
	    });
	  }	 

	  /**
	   * The topic image opens the same detail screen as the comment button, but without the login
	   * check.
	   */
	  private void handlerTopic(ImageView imageView, final int position) {
		imageView.setOnClickListener(new View.OnClickListener() {
		  @Override
		  public void onClick(View v) {
		    
		    createActivity(position);
		  }
	    });
	  }	
	  
	  // 点击地址弹出地图
	  private void handlerLocation(TextView labLocation, final int position) {
		// The topic is read at bind time, so the map shows the place of the topic this row was
		// bound to.
		final OneTopicInfo topic = getItem(position);
		labLocation.setOnClickListener(new View.OnClickListener() {
		  
		  @Override
		  public void onClick(View v) {
		    Intent myIntent = new Intent(sActivity, MapGDActivity.class);
		    myIntent.putExtra(MapGDActivity.TAG_Latitude, topic.ysTopicLatitude);
	        myIntent.putExtra(MapGDActivity.TAG_Longitude, topic.ysTopicLongitude);
	        myIntent.putExtra(MapGDActivity.TAG_Title, topic.ysTopicPlace);
	        myIntent.putExtra(MapGDActivity.TAG_Type, 0);
			startActivity(myIntent);
			AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
		  }
		});
	  }
	  
	  // 点赞
	  private void handlerZan(LinearLayout linearLayout, final ImageView imgZan, final TextView labZan, final int position) {
		// Updates the UI at once from the unchanged ysZanCount, flips bZan, and then sends the
		// toggle. The flip must come before execute, because updateZanToServer reads bZan to
		// choose zanType and to move the count. Example: count 5 and not liked shows 6 and sends
		// "1", and the task sets the count to 6; a second tap shows 5 and sends "0".
		final OneTopicInfo topic = getItem(position);
		final ImageView imgZan2 = imgZan;	
		final TextView labZan2 = labZan;
		linearLayout.setOnClickListener(new View.OnClickListener() {
		  
		  @Override
		  public void onClick(View v) {
		    
		    // A user who is not logged in is sent to login, and the like state is left untouched.
		    if(!YSGlobal.bLogin) {
		      YSFunctions.login(sActivity);
		    } else {
		      if (topic.bZan == false) {
		    	imgZan2.setImageResource(R.drawable.mei_zan_ok);
		        labZan2.setText(String.valueOf(topic.ysZanCount + 1));
		        labZan2.setTextColor(Color.rgb(0xff, 0x00, 0x00));
		        Animation anim_zoom_alpha = AnimationUtils.loadAnimation(sActivity,R.anim.zan_zoom_alpha);
		        imgZan2.startAnimation(anim_zoom_alpha);
		      } else {
		    	imgZan2.setImageResource(R.drawable.mei_zan_no);
		        labZan2.setText(String.valueOf(topic.ysZanCount - 1));
		        labZan2.setTextColor(Color.rgb(0x00, 0x00, 0x00));
		      }
		      topic.bZan = !topic.bZan;
		      new MyAsyncTask().execute(1,topic);
		    }
		  }
		});
	  }	

	  // 点击评论
	  private void handlerPingLun(LinearLayout linearLayout, final int position) {

	    // Commenting requires login and then opens the detail screen for this row's position.
	    OneTopicInfo topic = getItem(position);
		linearLayout.setOnClickListener(new View.OnClickListener() {
		  
		  @Override
		  public void onClick(View v) {
		    
		    if (!YSGlobal.bLogin) {
			  YSFunctions.login(sActivity);
		    } else {
			  createActivity(position);
		    }
		  }
		});
	  }	
	  
	  /**
	   * Builds a profile or detail fragment for the topic at position and puts it in
	   * fragment_container_friendquan. An empty container gets a plain add; otherwise
	   * FragmentTransactionExtended replaces the current fragment with transition 7. For the
	   * user's own profile it returns before building anything.
	   */
	  private void createFragment(FregmentType index, int position) {

		Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container_friendquan);
		Fragment newFragment = null;
	    
		if (index == FregmentType.Fragment_Head) {
		  OneTopicInfo topicInfo = listTopic.get(position);
		  
		  if (YSFunctions.isMySelf(sActivity, topicInfo.ysUserID) == true) {
		    return;
		  }
		  
	      newFragment = new MyPageFragment(sActivity);
	      Bundle args = new Bundle();

	      args.putString(MyPageFragment.User_ID,topicInfo.ysUserID);
	      args.putSerializable(MyPageFragment.User_Name, topicInfo.ysUserNickname);
	   	  args.putSerializable(MyPageFragment.User_Photo, topicInfo.ysUserPhoto);
		  args.putSerializable(MyPageFragment.User_PhotoURL, topicInfo.ysUserPhotoURL);
		  args.putInt( MyPageFragment.Fragment_Index , MyPageFragment.Fragment_FriendQuan);
	      newFragment.setArguments(args);
		} else if (index == FregmentType.Fragment_Detail) {
		  newFragment = new CityMeiDetailFragment(sActivity);
		  Bundle args = new Bundle();
		  args.putSerializable(CityMeiDetailFragment.TAG_TOPIC, listTopic.get(position));
		  args.putBoolean(CityHuiDetailFragment.TAG_HEAD_CAN, true);
		  newFragment.setArguments(args);
		}
	    
		if (fragment == null) {
	      fragmentManager.beginTransaction()
		      .add(R.id.fragment_container_friendquan,newFragment).commit();
		} else {
	      FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	      FragmentTransactionExtended fragmentTransactionExtended = new FragmentTransactionExtended(
		      sActivity, fragmentTransaction, fragment, newFragment,
		    		  R.id.fragment_container_friendquan);
		  fragmentTransactionExtended.addTransition(7);
		  fragmentTransactionExtended.commit();
		}
	  }
	  
	  private void handlerMore(ImageView view, final int position) {

		final OneTopicInfo topic = getItem(position);
		view.setOnClickListener(new View.OnClickListener() {
		  
		  @Override
		  public void onClick(View v) {
		    // Inside MyGridAdapter, MyArrayAdapter resolves to the inner adapter below, which
		    // draws the last row with the cancel layout and has no check mark.
		    final String[] items = { "收藏", "举报", "取消" };
		    final AlertDialog	dialog= new AlertDialog.Builder(sActivity).create();
		    
		    LayoutInflater inflater=LayoutInflater.from(sActivity);
		    LinearLayout v2 = (LinearLayout) inflater.inflate(R.layout.listview_favorite_report, null);
		    final ListView listview = (ListView)v2.findViewById(R.id.listview_favorite_report_listview);   
		    final MyArrayAdapter adapterSex = new MyArrayAdapter(sActivity, 0, items);
			    
		    listview.setAdapter(adapterSex);
		    listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		      @Override
		      public void onItemClick(AdapterView<?> parent, View view,
			      int position, long id) {
			    // Row 0 saves as a favorite, row 1 reports, and any other row only closes the
			    // dialog.
			    switch (position) {
			      case 0:
			        handlerFavorite(position );
			        break;
			      case 1:
			        handlerReport(position );
			        break;
			      default:
			    }		    	 
			    dialog.cancel();
		      }
		    });

		    dialog.setView(v2);
		    dialog.show();
		  }
	    });
	  }
	  
	  /**
	   * Reporting is delegated to YSHandlerTopic, tagged with this class's name.
	   */
	  private void handlerReport(int position) {
		OneTopicInfo topic = getItem(position);
		YSHandlerTopic.getInstance().doReport(topic,Class_Name,sActivity);
	  }
	  
	  /**
	   * Saving as a favorite is delegated to YSHandlerTopic, tagged with this class's name.
	   */
	  private void handlerFavorite(int position) {
		OneTopicInfo topic = getItem(position);
		YSHandlerTopic.getInstance().doFavorite(topic,Class_Name,sActivity);
	  }	  
	  
	  /**
	   * Asks for confirmation first. On confirm it asks YSHandlerTopic to delete the topic,
	   * removes the row at the captured position locally, and shows the empty label when no topics
	   * remain.
	   */
	  private void handlerDelete(ImageView view,final int position) {

		final OneTopicInfo topic = getItem(position);
		view.setOnClickListener(new View.OnClickListener() {
		  
		  @Override
		  public void onClick(View v) {
			  AlertDialog dialog = new AlertDialog.Builder(sActivity).create();
			  dialog.setTitle("提醒");
			  dialog.setMessage("确定要删除该条帖子？");
			  dialog.setButton(AlertDialog.BUTTON_NEGATIVE,"取消",new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			      dialog.dismiss();
			    }
			  }); 
			  
			  dialog.setButton(AlertDialog.BUTTON_POSITIVE,"确定",new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			      YSHandlerTopic.getInstance().doDelete(topic,Class_Name,sActivity);
			      listTopic.remove(position);
			      if (listTopic.size() == 0) {
				    labNoTopic.setVisibility(TextView.VISIBLE);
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
  	   * Argument order matches what the inner task's doInBackground expects: topic, view, kind
  	   * index.
  	   */
  	  public void setViewImage(ImageView v, Object block, int index) {
   
		new ImageDownloadTask().execute(block, v, index);
  	  }
  
	  /**
	   * Loads one bitmap for a topic on a background thread. Index 0 means the user's avatar and
	   * any other value means the first topic thumbnail; each is read from its local cache file
	   * when present, otherwise downloaded and saved there.
	   */
	  private class ImageDownloadTask extends AsyncTask<Object, Object, Bitmap> {
		
		private ImageView imageView = null;
		private int index = -1;
      	
      	@Override
      	protected Bitmap doInBackground(Object... params) {
      	  Bitmap bmp = null;
      	  imageView = (ImageView) params[1];
      	  OneTopicInfo topic = (OneTopicInfo)params[0];
      	  index = (Integer) params[2];
      		
      	  try {
      	    // 获取头像图片
      	    if (index == 0) {
        	  File file = new File(topic.ysUserPhoto);
        	  if (!file.exists()) {
              InputStream inputStream = new URL(topic.ysUserPhotoURL).openStream();
              try {
                byte[] imgData = YSImageHandler.readInputStream(inputStream);
                bmp = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
                // The downloaded avatar is cached only when MainActivity.sNetOk is set and
                // decoding succeeded.
                if (MainActivity.sNetOk == true && bmp != null) {
                  YSFunctions.saveBitmap(bmp, topic.ysUserPhoto);
                }
              } catch (Exception e) {
                e.printStackTrace();
              }            
              } else {
              	bmp = BitmapFactory.decodeFile(topic.ysUserPhoto);
              }
      	    } else {
      	      File file = new File(topic.ysTopicImageTemp + "0.jpg");
      	      if (!file.exists()) {
      		    // Downloads the thumbnail when no cached file exists and saves it under the cache
      		    // name that getView reads.
      		    bmp = BitmapFactory.decodeStream(new URL(topic.topicImageURL + "tb0.jpg").openStream());
      		    YSFunctions.saveBitmap(bmp, topic.ysTopicImageTemp + "0.jpg");
      	      } else {
      		    bmp = BitmapFactory.decodeFile(topic.ysTopicImageTemp + "0.jpg");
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
          // A null result leaves the placeholder image in place.
          if (result != null) {
            imageView.setImageBitmap(result);
          } 
        }
	  }
	  
	  /**
	   * Row adapter for the more-actions dialog; every row but the last uses the normal layout,
	   * and the last uses the cancel layout.
	   */
	  private class MyArrayAdapter extends ArrayAdapter<String> {

		public MyArrayAdapter(Context context, int textViewResourceId,
		    String[] objects) {
		  super(context, textViewResourceId, objects);
		}

		@Override
		public boolean isEnabled(int position) {

			return super.isEnabled(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			if (position != getCount() - 1) {
			  view = LayoutInflater.from(sActivity).inflate(
					R.layout.list_item_middle, null);
			  TextView textView = (TextView) view.findViewById(R.id.list_item_middle_text);
			  textView.setText(getItem(position));
			} else {
			  view = LayoutInflater.from(sActivity).inflate(
					R.layout.list_item_cancel, null);
			  TextView textView = (TextView) view.findViewById(R.id.list_item_cancel_text);
			  textView.setText(getItem(position));
			}

			return view;
		}
	  }
    }
	  
      /**
       * param[0] selects the job: 0 fetches a page of topics, 1 sends a like toggle for the topic
       * in param[1]. Being an inner class, it reads and writes the fragment's cursor, flags and
       * list.
       */
      public class MyAsyncTask extends AsyncTask<Object,Integer,String> {

		int nIndex = -1;
		OneTopicInfo topic = null;
		/**
		 * Filled on the background thread and merged into listTopic only in onPostExecute on the
		 * UI thread.
		 */
		List<OneTopicInfo> listNew = new ArrayList<OneTopicInfo>();
		/**
		 * Set during the fetch when a reload was pending, so the old list is cleared right before
		 * the merge and not while the request runs.
		 */
		boolean bClear = false;
		
		@Override
		protected String doInBackground(Object... param) {
			
		  nIndex = (Integer)param[0];
		  if (param.length > 1) {
		    topic = (OneTopicInfo)param[1];
		  }
		  
		  String strResult = "";
		  if (nIndex == 0) {
		    strResult = loadData();
		  } else if (nIndex == 1) {
		    strResult = updateZanToServer();
		  }
		  return strResult;

		}

		@Override
	    protected void onPostExecute(String result) {
		  if (nIndex == 0) {	
			if (bClear) {
			  listTopic.clear();
			}
			// 返回了一条数据时判断是否已在listTopic中存在
			if (listNew.size() == 1 && isExistID(listNew.get(0))) {
			  bHaveLoadAll = true;
			} else {
			  // 不存在时才加入列表
			  for (OneTopicInfo t : listNew) {
			    if (!isExistID(t)) {
			      listTopic.add(t);
			    }
			  }
			}
			if (adapter != null) {
			  adapter.notifyDataSetChanged();
			}
  		    // Ends the pull-to-refresh animation for either direction.
  		    gridView.onRefreshComplete();
		    if (listTopic.size() == 0) {
		      labNoTopic.setVisibility(TextView.VISIBLE);
		    } else {
			  labNoTopic.setVisibility(TextView.INVISIBLE);
		    }
		    if (bHaveLoadAll) {
		      bHaveLoadAll = false;
		      YSFunctions.popView(sActivity,"已加载全部帖子");
		    }
		  } else if (nIndex == 1) {
		    // 2001 and 2101 need no UI change. 5003 means the topic is gone, so it is removed from
		    // the list. Any other value, including "" on failure, changes nothing.
		    if (result.equals("2001") || result.equals("2101")) {
			  // 点赞成功，无需处理
		    } else if (result.equals("5003")) {
		      YSFunctions.popWarnView(sActivity,"操作失败,因为帖子已经不存在!");
		      listTopic.remove(topic);
		      adapter.notifyDataSetChanged();
		    }
		  }
		  // The spinner is hidden after both kinds of job.
		  progressBar.setVisibility(ProgressBar.INVISIBLE);
		  super.onPostExecute(result);
		}
	    
	    /**
	     * Posts the filter and cursor form fields with 3-second connect, socket and pool timeouts.
	     * On a non-200 status or any exception, listNew stays empty; the method returns "" in
	     * every case.
	     */
	    private String loadData() {
	      
		  HttpClient httpClient = new DefaultHttpClient();
		  HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 3000);
		  HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000);
		  ConnManagerParams.setTimeout(httpClient.getParams(), 3000);

		  HttpPost httpPost = new HttpPost(strUrl);
		  List<NameValuePair> myParams = new ArrayList<NameValuePair>();

		  String strUserId = YSFunctions.getSharedPreferences(sActivity,"ysUserID");
		  String strCity = YSFunctions.getSharedPreferences(sActivity,"key_local_city");
		  String strSubKind = String.valueOf(nKind);
		  myParams.add(new BasicNameValuePair("userId",strUserId));
		  myParams.add(new BasicNameValuePair("topicType",strTopicType));
		  myParams.add(new BasicNameValuePair("topicSubType",strSubKind));
		  myParams.add(new BasicNameValuePair("beginTime",strTimeBegin));
		  myParams.add(new BasicNameValuePair("city",strCity));
		  myParams.add(new BasicNameValuePair("osType","ysANDROID"));

		  try {
		    HttpEntity entity = new UrlEncodedFormEntity(myParams, "UTF-8");
            httpPost.setEntity(entity);
            HttpResponse httpResponse = httpClient.execute(httpPost);
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
              String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
              // 解析Json 结果集数组
              JSONArray arrTopics;
              try {
                arrTopics = new JSONArray(result);
                // bReload is consumed only after the body parses as a JSON array, so a failed
                // reload leaves it set for the next fetch.
                if (bReload) {
              	  bClear = true;
              	  bReload  = false;
                }
                for (int i  = 0; i < arrTopics.length(); i++) {
              	  JSONObject topicDir = arrTopics.getJSONObject(i);
              	
              	  OneTopicInfo topic = new OneTopicInfo();
              	  topic.ysUserNickname = topicDir.getString("ysUserNickname");
              	  topic.ysTopicID = topicDir.getString("ysTopicID");
              	  topic.ysTopicType = topicDir.getString("ysTopicType");
              	  topic.ysUserID  = topicDir.getString("ysUserID");
              	  topic.ysUserSex = topicDir.getString("ysUserSex");
              	  topic.ysTopicContent = topicDir.getString("ysTopicContent");
              	  topic.ysTopicTime = topicDir.getString("ysTopicTime");
              	  // Each parsed topic moves the cursor forward, so the next pull-up starts after
              	  // the last topic of this page.
              	  strTimeBegin = topic.ysTopicTime;
              	  topic.ysTopicPlace = topicDir.getString("ysTopicPlace");
              	  topic.ysTopicLongitude  = (float)topicDir.getDouble("ysTopicLongitude");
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

              	  // 用户头像本地资源和URL地址
              	  String strUserPhotoURL = String.format("%s%s","http://www.app-backend.example:9999/",topicDir.get("ysUserPhoto"));
	              String[] arrTemp = strUserPhotoURL.split("/");
	              String strUserPhoto = String.format("%s%s", "/data/data/com.fenvoza.campus_ads/files/temp/", arrTemp[arrTemp.length - 1]);
	              topic.ysUserPhoto = strUserPhoto;
	              topic.ysUserPhotoURL = strUserPhotoURL;
	              
                  // 帖子图片本地资源和URL地址
	              String strTopicImageURL = String.format("%s%s", "http://www.app-backend.example:9999/",topicDir.get("ysTopicImage"));
	              topic.topicImageURL = strTopicImageURL;
                  // The local names join the third-to-last and last URL segments. For a path
                  // ending "42/pic/abc", the full image is temp + "42abcb" and the thumbnail base
                  // is temp + "42abctb", to which getView adds "0.jpg". The base URL alone splits
                  // into three parts, so length - 3 is never negative.
                  arrTemp = strTopicImageURL.split("/");
                  String strTopicImage = String.format("%s%s%sb", "/data/data/com.fenvoza.campus_ads/files/temp/", 
                	  arrTemp[arrTemp.length - 3],arrTemp[arrTemp.length - 1]);
                  String strTopicImageTemp = String.format("%s%s%stb", "/data/data/com.fenvoza.campus_ads/files/temp/", 
                	  arrTemp[arrTemp.length - 3],arrTemp[arrTemp.length - 1]);
                  topic.ysTopicImage = strTopicImage;
                  topic.ysTopicImageTemp = strTopicImageTemp;
              
              	  listNew.add(topic);
              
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

		  return "";
	    }
	    
	    /**
	     * zanType "1" means like and "0" means unlike, chosen from the already flipped bZan. The
	     * cached count moves by one to match the label that handlerZan already shows. Returns the
	     * response body on status 200, otherwise "".
	     */
	    private String updateZanToServer() {
		  
		  HttpClient httpClient = new DefaultHttpClient();
		  HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 3000);
		  HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000);
		  ConnManagerParams.setTimeout(httpClient.getParams(), 3000);

		  HttpPost httpPost = new HttpPost("http://www.app-backend.example:9999/NewZan.ashx");
		  List<NameValuePair> myParams = new ArrayList<NameValuePair>();

		  String strTopicID = topic.ysTopicID;
		  String strTopicUserID = topic.ysUserID;
		  String strUserID = YSFunctions.getSharedPreferences(sActivity,"ysUserID");
		  String strZanType = "0";
		  if(topic.bZan) {
		    strZanType = "1";
		    topic.ysZanCount = topic.ysZanCount + 1;
		  } else {
		    topic.ysZanCount = topic.ysZanCount - 1;
		  }

		  myParams.add(new BasicNameValuePair("topicType",topic.ysTopicType));
		  myParams.add(new BasicNameValuePair("topicID",strTopicID));
		  myParams.add(new BasicNameValuePair("topicUserID",strTopicUserID));
		  myParams.add(new BasicNameValuePair("userId",strUserID));
		  myParams.add(new BasicNameValuePair("zanType",strZanType));		  
		  myParams.add(new BasicNameValuePair("osType","ysANDROID"));

		  try {
		    HttpEntity entity = new UrlEncodedFormEntity(myParams, "UTF-8");
            httpPost.setEntity(entity);
            HttpResponse httpResponse = httpClient.execute(httpPost);
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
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
	     * Linear scan matching both user ID and topic ID, so merging n new topics into m listed
	     * ones takes about n × m comparisons.
	     */
	    Boolean isExistID(OneTopicInfo topicT)
	    {
	      Boolean b = false;
	      for (int i = 0 ;i<listTopic.size();i++) {
	      
	    	OneTopicInfo topic = listTopic.get(i);
	        if (topicT.ysUserID.equals(topic.ysUserID) 
	          && topicT.ysTopicID.equals(topic.ysTopicID) ) {
	          b = true;
	          break;
	        }
	      }
	      return b;
	    }
	  }

}
