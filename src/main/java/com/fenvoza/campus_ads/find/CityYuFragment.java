/*
 * Shows a pull-to-refresh list of topics fetched from the server, filtered by a sub-kind, and lets
 * the user like, open, locate, report, favorite or delete each one. The loaded topics sit in a
 * static list that outlives each view, together with static flags: reloadData() and
 * strDeleteTopicID ask the next onResume to refresh or drop entries. MyListAdapter binds each
 * topic to a row and wires its click handlers. MyAsyncTask posts form data over HTTP on a worker
 * thread, parses the reply and merges it into the list in onPostExecute on the UI thread. Paging
 * uses strTimeBegin, which a reload resets to now and each loaded page moves to its last topic's
 * time.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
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
import com.fenvoza.campus_ads.FriendQuanDetailActivity;
import com.fenvoza.campus_ads.MainActivity;
import com.fenvoza.campus_ads.MapGDActivity;
import com.fenvoza.campus_ads.MyPageActivity;
import com.fenvoza.campus_ads.NewTopicActivity;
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

public class CityYuFragment extends Fragment {
	/**
	 * Only records this object as the shared instance; the activity and fragment manager arrive
	 * later through onAttach.
	 */
	public CityYuFragment() {
		ysInstance = this;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The activity and fragment manager are static, so whichever instance attached last is the
		// one every adapter, dialog and task in this class uses.
		sActivity = activity;
		fragmentManager = activity.getFragmentManager();
	}
	
	/**
	 * Sets up the activity straight away for callers that build the fragment outside the normal
	 * attach path, and clears any pending delete request.
	 */
	public CityYuFragment(Activity activity) {
		sActivity = activity;
		fragmentManager = sActivity.getFragmentManager();
		ysInstance = this;
		strDeleteTopicID = "";		
	}
	
	/**
	 * Creates an instance only on the first call; later calls return the existing one and ignore
	 * the activity passed in.
	 */
	public static CityYuFragment getInstance(Activity activity){
		if(ysInstance == null)
			ysInstance = new CityYuFragment(activity);
		return ysInstance;
	}
	
	public static CityYuFragment getInstance(){
		return ysInstance;
	}
	
	public static final int KEY_Location_FRAGMENT	= 1000;
	public static final int KEY_TopicDetail_FRAGMENT= 1001;
	public static final int KEY_Personal_FRAGMENT	= 1002;
	
	/**
	 * Passed to YSHandlerTopic as the caller's tag for favorite, report and delete requests.
	 */
	public static String 				Class_Name = "CityYuFragment";
	private static Activity             sActivity;
	static CityYuFragment 				ysInstance = null;
	private static FragmentManager  	fragmentManager;
	/**
	 * Static, so loaded topics survive the view being rebuilt; initListView fetches only when this
	 * is empty, and the adapter wraps this very list.
	 */
	private static List<OneTopicInfo> 	listTopic = new ArrayList<OneTopicInfo>();
	/**
	 * Set when the next load must replace the list rather than append to it; MyAsyncTask.loadData
	 * reads it and clears it once a reply has parsed.
	 */
	static boolean bReload 	= false;
	/**
	 * Topic ID that another screen asks to remove; onResume drops every matching row and resets
	 * this to empty.
	 */
	public static String strDeleteTopicID	= "";
	
	private MyListAdapter 					adapter = null;
	private PullToRefreshListView 			listView= null;
	/**
	 * Paging cursor sent as beginTime: reloadData(int) resets it to the current time, and each
	 * parsed topic overwrites it, so after a page it holds the last topic's time.
	 */
	String strTimeBegin = YSFunctions.getCurrentTime();
	/**
	 * Sent as topicType on every list request.
	 */
	String strTopicType = "D";
	String strUrl		= "http://www.yard-notice.example:9999/TopicList.ashx";
	boolean  bHaveLoadAll = false;//是否已加载完全部帖子
	ProgressBar progressBar = null;
	TextView	labNoTopic	= null;//没有帖子时显示
	Button		btnFilter	= null;
	
	int nKind			= 0;//=0所有，=1交友，=2趣事，=3其他
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_city_yu, container, false);
    	
        // Found before initListView runs, because initListView already toggles the progress bar.
        progressBar	= (ProgressBar)view.findViewById(R.id.city_yu_progressBar);
        labNoTopic	= (TextView)view.findViewById(R.id.city_yu_no);
        labNoTopic.setVisibility(View.INVISIBLE);
        labNoTopic.setText("%>_<%暂无帖子");
        
    	// Must run before setAdapter below, since it creates the adapter that is set there.
    	initListView(view);
    	handlerBack(view);
    	handlerFilter(view);
    	handlerNewTopic(view);
    	listView.setAdapter(adapter);//set data
        return view;
    }
	@Override
	public void onResume() {
		super.onResume();
		// A static reloadData() call made elsewhere takes effect here: with bReload true,
		// reloadData(nKind) reloads even though the kind is unchanged.
		if(bReload){
			reloadData(nKind);
		}
		if(!strDeleteTopicID.isEmpty()){
			// Removes every topic with that ID; stepping i back after a removal keeps the element
			// that slid into slot i from being skipped. With IDs [7, 7, 9] and 7 to delete, i
			// returns to 0 twice and only [9] is left.
			for(int i = 0; i<listTopic.size(); i++){
				OneTopicInfo block = listTopic.get(i);
				if(block.ysTopicID.equals(strDeleteTopicID)){
					listTopic.remove(i);
					i--;
				}
			}
			if(listTopic.size() == 0)
				labNoTopic.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
			strDeleteTopicID	= "";
		}
		adapter.notifyDataSetChanged();
	}
	
	 /**
	  * Opens the detail screen for the row, passing the whole topic and a flag that lets its head
	  * be tapped.
	  */
	 private void createActivity(int position) {
        Intent intent = new Intent(sActivity, FriendQuanDetailActivity.class);
        intent.putExtra(FriendQuanDetailActivity.TAG_INDEX_FRAGMENT, FriendQuanDetailActivity.KEY_CITY_YU_DETAIL_FRAGMENT);
        intent.putExtra(CityMeiDetailFragment.TAG_TOPIC, listTopic.get(position));
        intent.putExtra(CityHuiDetailFragment.TAG_HEAD_CAN, true);
        startActivity(intent);
        AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
    }

	/**
	 * Only raises the flag; the reload itself happens in onResume, once this fragment is visible
	 * again.
	 */
	public static void reloadData(){
		bReload	=true;
	}
	
	public static void clearListData() {
		listTopic.clear();
	}

	private void initListView(View view) {
    	// Resource 0 is unused because getView inflates its own row layout.
    	adapter = new MyListAdapter(sActivity, 0, listTopic);

    	listView = (PullToRefreshListView) view.findViewById(R.id.fragment_city_yu_listView);

    	// An empty list means nothing was loaded yet, so fetch the first page; otherwise the kept
    	// topics show at once with no request.
    	if(listTopic.size() == 0){
    		progressBar.setVisibility(view.VISIBLE);
    		listTopic.clear();
    		adapter.loadData();
    	}
    	else
    		progressBar.setVisibility(view.INVISIBLE);
    	// BOTH turns on pull-down for refresh and pull-up for the next page.
    	listView.setMode(PullToRefreshBase.Mode.BOTH);
    	initIndicator();

        // 下拉刷新、上拉加载更多
    	listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				Log.d("TAG", "onPullDownToRefresh");
				// Sets the flag first so that reloadData(nKind) passes its check with the kind
				// unchanged and the reply replaces the list.
				bReload = true;
				reloadData(nKind);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				Log.d("TAG", "onPullUpToRefresh");
				// Appends the next page, starting from the current strTimeBegin cursor.
				adapter.loadData();
			}
    	});
    }
    
    private void initIndicator() {  
	    // Arguments (true, false) address the header shown when pulling down; (false, true) below
	    // address the footer shown when pulling up.
	    ILoadingLayout startLabels = listView.getLoadingLayoutProxy(true, false);
	    startLabels.setPullLabel("继续下拉...");// 刚下拉时，显示的提示  
	    startLabels.setRefreshingLabel("正在刷新...");// 刷新时  
	    startLabels.setReleaseLabel("松开刷新...");// 下拉达到一定距离时，显示的提示  
	    
	    ILoadingLayout endLabels = listView.getLoadingLayoutProxy(false, true);  
	    endLabels.setPullLabel("继续上拉...");// 刚上拉时，显示的提示  
	    endLabels.setRefreshingLabel("正在刷新...");// 刷新时  
	    endLabels.setReleaseLabel("松开刷新...");// 上拉达到一定距离时，显示的提示  
	}  
    
    private void handlerBack(View view){
		ImageView  back = (ImageView)view.findViewById(R.id.fragment_city_yu_back);
		back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Leaves the host activity with a slide-right transition, not just this fragment.
				sActivity.finish();
				sActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
	}
    /**
     * Matches on both user ID and topic ID, and removes only the first match.
     */
    public void removeTopic(OneTopicInfo topicInfo){
    	for(int i = 0; i<listTopic.size(); i++){
    		OneTopicInfo oneTopicInfo = listTopic.get(i);
			if(oneTopicInfo.ysUserID.equals(topicInfo.ysUserID) && oneTopicInfo.ysTopicID.equals(topicInfo.ysTopicID)){
				listTopic.remove(i);
				break;
			}
		}
		adapter.notifyDataSetChanged();
    }
    /**
     * Matches on topic ID alone and removes only the first match, unlike onResume, which removes
     * every match.
     */
    public void removeTopic(String strTopicID){
    	for(int i = 0; i<listTopic.size(); i++){
    		OneTopicInfo oneTopicInfo = listTopic.get(i);
			if(oneTopicInfo.ysTopicID.equals(strTopicID)){
				listTopic.remove(i);
				break;
			}
		}
		adapter.notifyDataSetChanged();
    }
    private void handlerFilter(View view){
		btnFilter = (Button)view.findViewById(R.id.city_yu_filter);
		btnFilter.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Indices 0 to 3 match the nKind values sent as topicSubType; index 4 only closes
				// the dialog.
				final String[] items	= new String[]{"所有","交友","趣事","其他","取消"};
				final AlertDialog.Builder builder = new AlertDialog.Builder(sActivity);
				final AlertDialog dialog = builder.create();
				
				//加载自定义布局
				LinearLayout layout = (LinearLayout)LayoutInflater.from(sActivity).inflate(R.layout.listview_favorite_report,null);
				ListView listview = (ListView)layout.findViewById(R.id.listview_favorite_report_listview);
				// At this level the name resolves to the static MyArrayAdapter, whose second
				// argument is the index to tick, so the current kind shows a check.
				MyArrayAdapter adapterKind = new MyArrayAdapter(sActivity, nKind, items);
				listview.setAdapter(adapterKind);
				listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						switch(position){
							case 0://所有
							case 1://交友
							case 2://趣事
							case 3://其他
							{
								// Reloads only when the kind differs from nKind or a reload is
								// already pending. With nKind 0, choosing 2 fetches sub-type "2"
								// from now; choosing 0 again does nothing but redraw the button
								// text.
								reloadData(position);
								btnFilter.setText(items[position]);
							}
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
		});
	}
	private void handlerNewTopic(View view){
		ImageView  newTopic = (ImageView)view.findViewById(R.id.city_yu_new_topic);
		newTopic.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(sActivity, NewTopicActivity.class);
                intent.putExtra(NewTopicActivity.TAG_INDEX_FRAGMENT, NewTopicActivity.KEY_CITY_YU);
                startActivity(intent);
                AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
	}
	/**
	 * Starts a fresh load for a kind: setting bReload makes the reply replace the list, and the
	 * new cursor starts paging from the current time.
	 */
	private void reloadData(int position){
		if(position!=nKind || bReload){
			bReload	= true;
			nKind	= position;
			strTimeBegin= YSFunctions.getCurrentTime();
			// Null-checked because this can run before onCreateView has found the progress bar.
			if(progressBar!=null)
				progressBar.setVisibility(View.VISIBLE);
			adapter.loadData();
		}
	}
	/**
	 * Dialog row adapter whose constructor's resource slot carries the index to tick instead of a
	 * layout; getView is overridden, so the base class never uses it as a layout.
	 */
	private static class MyArrayAdapter extends ArrayAdapter<String>{
		private int index = -1;
		public MyArrayAdapter(Context context, int resource, String[] objects) {
			super(context, resource, objects);
			index = resource;
		}
		@Override
		public boolean isEnabled(int position) {
			return super.isEnabled(position);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(sActivity).inflate(R.layout.list_item_textview_middle,null);
			TextView textView = (TextView)view.findViewById(R.id.list_item_textview_middle_textview1);
			textView.setText(getItem(position));
			// The last entry is the cancel choice and is drawn in red.
			if(position == getCount() -1){
				textView.setTextColor(Color.RED);
			}
			// Puts a check mark on the row whose index was given to the constructor.
			if(position != -1 && position == index){
				ImageView imgCheck = (ImageView)view.findViewById(R.id.list_item_textview_middle_check);
				imgCheck.setImageResource(R.drawable.check1);
			}
			return view;
		}
	}
	/**
	 * 适配器，显示每一行的数据
	 */
	public class MyListAdapter extends ArrayAdapter<OneTopicInfo> {
        private LayoutInflater mInflater;
        private List<OneTopicInfo> mList;
        
        public MyListAdapter(Context context, int resource, List<OneTopicInfo> objects) {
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
        	Log.i("message","This is position:"+position);
        	// Picture pages are sized to a square as wide as the screen.
        	int screenWidth = YSDeviceInfo.getScreenWidth(sActivity);
            ViewHolder holder = null;
            // View-holder pattern: views are looked up once when a row is inflated and reused
            // through the tag when the ListView recycles that row.
            if(convertView == null){
            	Log.d("message","convertView == null,Then inflate and findViewById");
                holder = new ViewHolder();
                
                convertView = mInflater.inflate(R.layout.list_item_city_yu, null);
                
                holder.imgHead 		= (ImageView)convertView.findViewById(R.id.list_item_yu_head);
                holder.nickname 	= (TextView)convertView.findViewById(R.id.list_item_yu_nickname);
                holder.imgMore		= (ImageView)convertView.findViewById(R.id.list_item_yu_more);
                holder.imgDelete	= (ImageView)convertView.findViewById(R.id.list_item_yu_delete);
                holder.labTime		= (TextView)convertView.findViewById(R.id.list_item_yu_time);
                holder.labDistance	= (TextView)convertView.findViewById(R.id.list_item_yu_distance);
                holder.topicContent	= (TextView)convertView.findViewById(R.id.list_item_yu_content);
                holder.labPageNum	= (TextView)convertView.findViewById(R.id.list_item_yu_pageNum);
                
                // Nine ImageViews are built per row holder and reused as pages by that row's
                // ViewPager.
                for(int k = 0; k<9; k++){
                	holder.imgView[k]= new ImageView(sActivity);
                	LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(screenWidth,screenWidth);
                	holder.imgView[k].setLayoutParams(params);
                	holder.imgView[k].setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
                holder.mViewPager	= (ViewPager)convertView.findViewById(R.id.list_item_yu_viewpager);
                ViewGroup.LayoutParams layoutParams = holder.mViewPager.getLayoutParams();
	            layoutParams.height = screenWidth;
	            layoutParams.width 	= screenWidth;
	            holder.mViewPager.setLayoutParams(layoutParams);
	            
    				
                holder.labLocation	= (TextView)convertView.findViewById(R.id.list_item_yu_location_text);
                
                holder.linearZan	= (LinearLayout)convertView.findViewById(R.id.list_item_city_yu_zan);
    		    holder.linearPing	= (LinearLayout)convertView.findViewById(R.id.list_item_city_yu_ping);			
    		    
    		    holder.imgZan		= (ImageView)convertView.findViewById(R.id.list_item_city_yu_zan_icon);
        	    holder.imgPing		= (ImageView)convertView.findViewById(R.id.list_item_city_yu_ping_icon);
        	    
        	    holder.labZanCount	= (TextView)convertView.findViewById(R.id.list_item_yu_zan_text);
        	    holder.labPingCount	= (TextView)convertView.findViewById(R.id.list_item_yu_ping_text);
        	    holder.layoutDetail	= (LinearLayout)convertView.findViewById(R.id.list_item_city_yu_detail);
        	    
                convertView.setTag(holder);
            }
            else{
            	Log.d("message","convertView != null,Then findViewById(get Holder)");
                holder = (ViewHolder)convertView.getTag();
            }
            // Always true at this point, since both branches above leave convertView set.
            if(convertView != null){
            	Log.d("message","convertView != null,Then SetValue");
            	OneTopicInfo topic 	= getItem(position);
                // The head view carries its row position in its tag.
                holder.imgHead.setTag(Integer.valueOf(position));
                // ysUserPhoto is a local cache path built in MyAsyncTask.loadData; a null bitmap
                // means the file is absent or cannot be decoded.
                Bitmap bmp = BitmapFactory.decodeFile(topic.ysUserPhoto);
                
				if(bmp != null){
					bmp = YSImageHandler.toRoundCorner(bmp, 10);
					holder.imgHead.setImageBitmap(bmp);
				}
				else{
					// Shows the rounded default head while ImageDownloadTask is given the view,
					// the local path, the remote URL, a corner radius of 10 and the row position.
					Bitmap bmp1 = BitmapFactory.decodeResource(sActivity.getResources(), R.drawable.default_head);
					bmp1 = YSImageHandler.toRoundCorner(bmp1, 10);
					holder.imgHead.setImageBitmap(bmp1);
	                new com.fenvoza.campus_ads.ysclasses.ImageDownloadTask().execute( holder.imgHead,
												 	 topic.ysUserPhoto,
												 	 topic.ysUserPhotoURL,
												 	 10,
												 	 position);
				}
                holder.nickname.setText(topic.ysUserNickname);	
                
                // Rows posted by the logged-in user show a delete button in place of the more
                // menu.
                String strUserID 	= YSFunctions.getSharedPreferences(sActivity,"ysUserID");
				if(strUserID.equals(topic.ysUserID)){
					holder.imgMore.setVisibility(View.INVISIBLE);
					holder.imgDelete.setVisibility(View.VISIBLE);
				}
				else{
					holder.imgDelete.setVisibility(View.INVISIBLE);
					holder.imgMore.setVisibility(View.VISIBLE);
				}	
				holder.imgMore.setImageResource(R.drawable.find_more_down);
				
				// The server time must match this pattern; a parse failure leaves dateBegin null,
				// and null is what getTimeSpace then receives.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date dateBegin = null;
				try {
					dateBegin = sdf.parse(topic.ysTopicTime);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				String timeSpace = YSFunctions.getTimeSpace(dateBegin, new Date());
				holder.labTime.setText(timeSpace);
				
				// Distance runs from the coordinates kept in FriendQuanActivity3's static fields
				// to the topic's own location.
				String strDistance = YSFunctions.getDistance(FriendQuanActivity3.latitude, 
						FriendQuanActivity3.longitude,
						topic.ysTopicLatitude,
						topic.ysTopicLongitude);
				holder.labDistance.setText(strDistance);
				
				holder.topicContent.setText(topic.ysTopicContent);
				holder.labLocation.setText(topic.ysTopicPlace);
				
				holder.labZanCount.setText(String.format("%d", topic.ysZanCount));
				holder.labPingCount.setText(String.format("%d", topic.ysPingCount));
				
				// bZan tells whether the current user has liked the topic and picks the icon and
				// count colour.
				if(topic.bZan){
	    			holder.imgZan.setImageResource(R.drawable.mei_zan_ok);
	    			holder.labZanCount.setTextColor(Color.rgb(255, 0, 0));
	    		}
				else{					
	    			holder.imgZan.setImageResource(R.drawable.mei_zan_no);
	    			holder.labZanCount.setTextColor(Color.rgb(0, 0, 0));
				}
				// Handlers are set again on every bind, because a recycled row would otherwise
				// keep the listeners of the topic it last showed.
				updateViewPager(holder,topic,position);
                handlerHead 		(holder.imgHead,position);
                handlerLocation		(holder.labLocation,position);
                handlerZan			(holder.linearZan, holder.imgZan, holder.labZanCount, position);
                handlerPingLun		(holder.linearPing,position);
                handlerLocation		(holder.labLocation,position);
                handlerMore			(holder.imgMore,position);
                handlerDelete		(holder.imgDelete,position);
                handlerDetail(holder.layoutDetail, holder.topicContent, position);
            }
            return convertView;
        }
        /**
         * Gives the row's ViewPager a new adapter over this topic's pictures on each bind, and
         * points the page counter and picture clicks at this topic.
         */
        private void updateViewPager(ViewHolder holder,OneTopicInfo topic,final int index){
            final OneTopicInfo mTopic 	= topic;
        	final ViewHolder ysHolder	= holder;
            final int nIndex 			= index;
        	ysHolder.mViewPager.setAdapter(new PagerAdapter() {
			    @Override
			    public boolean isViewFromObject(View arg0, Object arg1) {
                    return arg0==arg1;
			    }
			 
			    @Override
			    public int getCount() {
				    // One page per picture reported by the server; zero leaves the pager empty.
				    return mTopic.ysImageCount; 	  
			    }
			    
			    @Override
			    public void destroyItem(View container, int position, Object object) {
			    	((ViewPager) container).removeView(ysHolder.imgView[position]);
			    }
			 
			    @Override
			    public Object instantiateItem(View container, int position) {	    		
			    	// Local files are ysTopicImageTemp plus the page index plus ".jpg". If
			    	// ysTopicImage were "up/u7/img/abc_", the temp prefix is ".../temp/u7abc_tb",
			    	// page 0 is read from ".../temp/u7abc_tb0.jpg" and, when that file is absent,
			    	// fetched from the server root plus "up/u7/img/abc_tb0.jpg".
			    	Bitmap bmpTopic = BitmapFactory.decodeFile(mTopic.ysTopicImageTemp + position + ".jpg");
			    	ImageView imageView = ysHolder.imgView[position];
			    	// Tagged with the row position, the same value handed to the download task.
			    	imageView.setTag(nIndex);
			    	if(bmpTopic != null){
	                    imageView.setImageBitmap(bmpTopic);
					}
					else{
						imageView.setImageResource(R.drawable.default_topic);
						new com.fenvoza.campus_ads.ysclasses.ImageDownloadTask().execute( imageView,
													 	 mTopic.ysTopicImageTemp + position + ".jpg",
													 	 mTopic.topicImageURL + "tb" + position + ".jpg",
													 	 0,
													 	 nIndex);
					}
			        ((ViewPager) container).addView(imageView);
			        // The view itself is returned as the page key, which is why isViewFromObject
			        // compares by identity.
			        return  imageView;
			    }	    
			});
		    ysHolder.mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			    @Override
			    public void onPageScrollStateChanged(int arg0) {
			        Log.d("message", "--------changed:"+arg0);    
			    }
			 
			    @Override
			    public void onPageScrolled(int arg0, float arg1, int arg2) {
			        Log.d("message", "-------scrolled arg0:"+arg0);
			        Log.d("message", "-------scrolled arg1:"+arg1);
			        Log.d("message", "-------scrolled arg2:"+arg2);
			        
			        // Shows a 1-based page number: while on index 2 of 5 pictures the label reads
			        // "3/5".
			        ysHolder.labPageNum.setText((arg0 + 1) + "/" + mTopic.ysImageCount);
			    }
			 
			    @Override
			    public void onPageSelected(int arg0) {
			        Log.d("message", "------selected:"+arg0);
			    }
			});
		    //放大图像
		    for(int i=0; i<mTopic.ysImageCount; i++){
		    	final int position = i;
		    	ysHolder.imgView[i].setOnClickListener(new View.OnClickListener(){
		    		
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(sActivity,TopicBigImageActivity.class);
			            intent.putExtra(TopicBigImageActivity.TAG_IMAGE_INDEX, position);
		            	Bundle bundle = new Bundle();  
		            	bundle.putSerializable(TopicBigImageActivity.TAG_TOPIC, mTopic);
		            	intent.putExtras(bundle);
			            startActivity(intent);
					}
		    	});
			}
        }
        /**
         * Every list fetch, whether first page, next page or reload, goes through here; the task
         * reads nKind, strTimeBegin and bReload when it runs.
         */
        public void loadData(){
			YSFunctions.checkNetWork(sActivity);
			progressBar.setVisibility(View.VISIBLE);
			new MyAsyncTask().execute(0);
		}
        private void handlerPingLun(LinearLayout linearLayout,int position){
    		getItem(position);
    		final int index = position;
        	// Commenting needs a login; without one the tap only starts the login flow.
        	linearLayout.setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View v) {
    				if(!YSGlobal.bLogin){
    					YSFunctions.login(sActivity);
    				}
    				else{
    					createActivity(index);
    				}
    			}
    		});
    	}
        private void createFragment(CityHuiFragment3.FregmentType index,int position){
        	Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container_friendquan);
            Fragment newFragment = null;
            if(index == CityHuiFragment3.FregmentType.Fragment_Head){
            	OneTopicInfo topicInfo = listTopic.get(position);
            	if(YSFunctions.isMySelf(sActivity, topicInfo.ysUserID)){
        			return;
        		}
            	newFragment = new MyPageFragment(sActivity);
            	Bundle args = new Bundle();
            	args.putString		(MyPageFragment.User_ID,topicInfo.ysUserID);
        		args.putSerializable(MyPageFragment.User_Name,topicInfo.ysUserNickname);
        		args.putSerializable(MyPageFragment.User_Photo,topicInfo.ysUserPhoto);
        		args.putSerializable(MyPageFragment.User_PhotoURL,topicInfo.ysUserPhotoURL);
            	args.putInt			(MyPageFragment.Fragment_Index,MyPageFragment.Fragment_FriendQuan);
            	
            	newFragment.setArguments(args);
            }
            else if(index == CityHuiFragment3.FregmentType.Fragment_Detail){
				newFragment = new CityYuDetailFragment(sActivity);
				Bundle args = new Bundle();
            	args.putSerializable(CityYuDetailFragment.TAG_TOPIC,listTopic.get(position));
            	args.putBoolean		(CityHuiDetailFragment.TAG_HEAD_CAN, true);
            	
				newFragment.setArguments(args);
			}
            if (fragment == null){
            	fragmentManager.beginTransaction().
            							 add(R.id.fragment_container_friendquan, newFragment).
                                         commit();
            }
            else{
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
         * Opens the poster's page, except when the poster is the logged-in user.
         */
        private void handlerHead(ImageView imageView,final int position) {
			imageView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					OneTopicInfo topicInfo = listTopic.get(position);
		        	if(YSFunctions.isMySelf(sActivity, topicInfo.ysUserID)){
		    			return;
		    		}
		        	
		        	Intent intent = new Intent(sActivity, MyPageActivity.class);
		            intent.putExtra("tag_topic", topicInfo);
		            startActivity(intent);
		            AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
				 }
			});
		}
        private void handlerZan(LinearLayout linearLayout,
	    			ImageView imgZan,
	    			TextView labZan,
	    			int position){
	    		// Captures the topic object itself, so the click changes that topic in the shared
	    		// list.
	    		final OneTopicInfo topic 	= getItem(position);
	    		final ImageView zanImage	= imgZan;
	    	    final TextView zanText 		= labZan;
	    	    linearLayout.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						if(!YSGlobal.bLogin){
							YSFunctions.login(sActivity);
						}
						else{
							// The screen is updated at once, before the server replies. ysZanCount
							// still holds the old total here, so the label shows it plus or minus
							// one; with 4 likes and bZan false it shows 5.
							if(topic.bZan == false){
				    			zanImage.setImageResource(R.drawable.mei_zan_ok);
				    			zanText.setText(String.valueOf(topic.ysZanCount + 1));
				    			zanText.setTextColor(Color.rgb(255, 0, 0));
				    			
				    			//---------assign the anim-------------
					    		Animation anim_zoom_alpha=AnimationUtils.loadAnimation(sActivity,R.anim.zan_zoom_alpha);
					        	zanImage.startAnimation(anim_zoom_alpha);
				    		}
				    		else{
				    			zanImage.setImageResource(R.drawable.mei_zan_no);
				    			zanText.setText(String.valueOf(topic.ysZanCount - 1));
				    			zanText.setTextColor(Color.rgb(0, 0, 0));
				    		}
				    		// Flipped before the task starts, because updateZanToServer sends
				    		// zanType from bZan and then moves ysZanCount to match the label.
				    		topic.bZan = !topic.bZan;
				    		new MyAsyncTask().execute(1,topic);
						}
					}
	    	    });
	    	}
        private void createFragment(int index){
        	Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container_friendquan);
            Fragment newFragment = null;
            if (fragment == null)
            {
            	fragmentManager.beginTransaction().
            							 add(R.id.fragment_container_friendquan, newFragment).
                                         commit();
            }
            else
            {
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
         * The more menu offers favorite and report, both needing a login, plus cancel.
         */
        private void handlerMore(ImageView view,int position){
			getItem(position);
        	final int topicIndex 		= position;
			view.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					final String[] items = new String[]{"收藏","举报","取消"};
					final AlertDialog.Builder builder = new AlertDialog.Builder(sActivity);
					final AlertDialog dialog = builder.create();
					
					//加载自定义布局
					LinearLayout layout = (LinearLayout)LayoutInflater.from(sActivity).inflate(R.layout.listview_favorite_report,null);
					ListView listview = (ListView)layout.findViewById(R.id.listview_favorite_report_listview);
					// Inside MyListAdapter the name resolves to the inner MyArrayAdapter, which
					// draws the last entry with the cancel layout; the 0 is only a resource slot
					// here.
					MyArrayAdapter adapterSex = new MyArrayAdapter(sActivity, 0, items);
					listview.setAdapter(adapterSex);
					listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							// Without a login, favorite and report start the login flow instead;
							// cancel just closes the dialog.
							if(YSGlobal.bLogin==false && (position==0||position==1)){
		    					YSFunctions.login(sActivity);
		    					dialog.cancel();
		    				}
		    				else{
		    					switch(position){
		    						case 0://收藏
		    							handlerFavorite(topicIndex);
		    						break;
		    						case 1://举报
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
         * Caches one row's views; imgView holds the nine reusable picture pages.
         */
        private class ViewHolder {
    	    public ViewPager 	mViewPager;
    	    public ImageView	imgView[] = new ImageView[9];
    	    public TextView		labPingCount;
    	    public TextView		labZanCount;
    	    public TextView     topicContent;
    	    
    	    public TextView		labTime;
    	    public TextView		labLocation;
    	    public LinearLayout	layoutDetail;
    	    public TextView		labDistance;
    	    public TextView		labPageNum;
    	    
            public TextView 	nickname;
    	    public ImageView 	imgHead;
    	    public ImageView	imgZan;
    	    public ImageView	imgPing;
    	    public ImageView	imgLocation;
    	    public ImageView	imgMore;
    	    public ImageView	imgDelete;
    	    
    	    public LinearLayout	linearZan;
    	    public LinearLayout linearPing;
    	}
        /**
         * The content text and the detail area both open the detail screen for the row.
         */
        private void handlerDetail(LinearLayout layoutDetail,TextView labContent,int position){    		
    		final int index = position;
    		View.OnClickListener myClickListener = new View.OnClickListener(){
				@Override
				public void onClick(View v) {
		    		createActivity(index);
				}
    		};
    		layoutDetail.setOnClickListener(myClickListener);
    		labContent.setOnClickListener(myClickListener);
    	}
        private void handlerLocation(TextView labLocation,int position){
        	final OneTopicInfo topic = getItem(position);
        	labLocation.setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View v) {
    				Intent intent = new Intent(sActivity, MapGDActivity.class);							
					intent.putExtra(MapGDActivity.TAG_Latitude, topic.ysTopicLatitude); 
					intent.putExtra(MapGDActivity.TAG_Longitude, topic.ysTopicLongitude);
					intent.putExtra(MapGDActivity.TAG_Title, topic.ysTopicPlace);
					// Opens the map at the topic's coordinates, titled with its place name, in
					// display type 2.
					intent.putExtra(MapGDActivity.TAG_Type, 2);
					startActivity(intent);
					AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
    			}
    		});
		}
        /**
         * Hands the topic to the shared YSHandlerTopic, tagged with this class's name; the outcome
         * is handled there.
         */
        private void handlerReport(int position){
        	OneTopicInfo topic = getItem(position);
        	YSHandlerTopic.getInstance().doReport(topic,Class_Name,sActivity);
        }
        private void handlerFavorite(int position){
        	OneTopicInfo topic = getItem(position);
        	YSHandlerTopic.getInstance().doFavorite(topic,Class_Name, sActivity);
        }
        /**
         * The delete is confirmed in a dialog; the negative button only closes it.
         */
        private void handlerDelete(ImageView view,int position){
        	final OneTopicInfo topic 	= getItem(position);
        	final int index 			= position;
        	view.setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View v) {
    	            AlertDialog dialog = new AlertDialog.Builder(sActivity).create();    
    	            dialog.setTitle("提醒");    
    	            dialog.setMessage("确定要删除该条帖子？");    
    	            
    	             dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",    
    	                new DialogInterface.OnClickListener() {   
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();		
							}
    	                }    
    	             );    
    	              
    	             dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定",    
    	                new DialogInterface.OnClickListener() {    
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(!YSGlobal.bLogin){
			            			YSFunctions.login(sActivity);
			            		}
			            		else
			            		{
									// The local list changes right after the delete request is
									// handed off, without waiting for its outcome.
									YSHandlerTopic.getInstance().doDelete(topic,Class_Name,sActivity);
									
									// Keeps the stored topic count from going below zero: a stored
									// 0 is raised to 1 and 0 is written back, while a stored 3
									// becomes 2.
									Integer count = YSFunctions.getSharedPreferencesInt(sActivity, "ysTopicCount4");
				        	        if(count < 1)
				        	        	count = 1;
				        	        YSFunctions.setSharedPreferences(sActivity, "ysTopicCount4", count - 1);
				        	        
			                    	// Removes by the row position captured when this row was
			                    	// bound.
			                    	listTopic.remove(index);
									if(listTopic.size() == 0)
										labNoTopic.setVisibility(View.VISIBLE);
									adapter.notifyDataSetChanged();
									dialog.dismiss();
								}
							}
    	                }
    	             );    
    	              
    	             dialog.show();																		
    			}
    	    });			
    	}
        private class ImageDownloadTask extends AsyncTask<Object, Object, Bitmap> {
   	    	private ImageView imageView 		= null;
   	    	private String strImgName;
   	    	private String strImgUrl;
			@Override
			protected Bitmap doInBackground(Object... params) {
				Bitmap bmp 			= null;
			    imageView			= (ImageView)params[0];
			    strImgName			= (String)params[1];
			    strImgUrl			= (String)params[2];
			    try {
						File file = new File(strImgName);
						//不存在则下载(下载后保存)
						if(!file.exists()){
							URL url = new URL(strImgUrl);
							InputStream inputStream = url.openStream();
							byte[] imgData;
							try {
								imgData 	= YSImageHandler.readInputStream(inputStream);
								bmp 		= BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
								if(MainActivity.sNetOk && bmp!=null){
									YSFunctions.saveBitmap(bmp, strImgName);
								}
							} 
							catch (Exception e) {
								e.printStackTrace();
							}
						}
						//存在则读取本地
						else{
							bmp = BitmapFactory.decodeFile(strImgName);
						}	
				
				} 
			    catch (MalformedURLException e) {
					e.printStackTrace();
				} 
			    catch (IOException e) {
					e.printStackTrace();
				}
			    return bmp;
			}
			@Override  
			protected void onPostExecute(Bitmap result) {  
				if(result!=null){
					imageView.setImageBitmap(result);
				}
			}
		}
        private  class MyArrayAdapter extends ArrayAdapter<String>{
	        
	        public MyArrayAdapter(Context context, int resource,
					String[] objects) {
				super(context, resource, objects);
			}
			@Override
			public boolean isEnabled(int position) {
				return super.isEnabled(position);
			}
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view ;
				// Every entry but the last uses the middle layout; the last one is the cancel
				// entry with its own layout.
				if(position != getCount() -1){
					view = LayoutInflater.from(sActivity).inflate(R.layout.list_item_middle,null);
					TextView textView = (TextView)view.findViewById(R.id.list_item_middle_text);
					textView.setText(getItem(position));
				}
				else{
					view = LayoutInflater.from(sActivity).inflate(R.layout.list_item_cancel,null);
					TextView textView = (TextView)view.findViewById(R.id.list_item_cancel_text);
					textView.setText(getItem(position));
				}
				return view;
			}
	    	
	    }
    }
	
	/**
	 * 后台网络请求：params[0]=0加载帖子列表，=1提交点赞
	 */
	public class MyAsyncTask extends AsyncTask<Object, Integer, String>{
		/**
		 * Chooses the job: 0 fetches a page of topics, 1 sends a like or unlike for topic.
		 */
		int nIndex = -1;
		OneTopicInfo topic = null;
		/**
		 * Filled on the worker thread and merged into listTopic only in onPostExecute, so the list
		 * shown by the adapter changes on the UI thread alone.
		 */
		List<OneTopicInfo> loaded = new ArrayList<OneTopicInfo>();
		/**
		 * Set when a reload's reply parsed, so onPostExecute replaces the list rather than
		 * appending to it.
		 */
		boolean bClear = false;
		@Override
		protected String doInBackground(Object... params) {
			nIndex = (Integer)params[0];			
			if(params.length > 1){
				topic = (OneTopicInfo)params[1];
			}
			String result="";           
            // Any other mode value leaves result empty and does no network work.
            if(nIndex == 0)
            {
            	result = loadData();
            }
            else if(nIndex == 1){
            	result = updateZanToServer();
            }
            return result;
		}
		@Override
		protected void onPostExecute(String result) {
			if(nIndex == 0){
				if(bClear)
					listTopic.clear();
				listTopic.addAll(loaded);
				if(adapter  != null)
					adapter.notifyDataSetChanged();
				// Ends the pull-to-refresh animation whether or not the request succeeded.
				listView.onRefreshComplete();
				if(listTopic.size() == 0)
					labNoTopic.setVisibility(View.VISIBLE);
				else
					labNoTopic.setVisibility(View.INVISIBLE);
				// Shows the all-loaded notice once and resets the flag for later pages.
				if(bHaveLoadAll)
				{
					bHaveLoadAll = false;
					YSFunctions.popView(sActivity, "已加载全部帖子");
				}
			}
			else if(nIndex == 1){
				updateZanToServerResult(result);
			}

			// Hides the progress bar after either job.
			progressBar.setVisibility(View.INVISIBLE);
			super.onPostExecute(result);
		}
		//----------------------------------------<1.网络请求>  start--------------------------------------------------------------------
		private String loadData(){
			
			HttpClient httpClient			= new DefaultHttpClient();
			// Connection, socket and connection-pool waits are each limited to 3000 ms.
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 3000);
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000); 
			ConnManagerParams.setTimeout(httpClient.getParams(), 3000);
			HttpPost httpPost 				= new HttpPost(strUrl);
			UrlEncodedFormEntity entity		= null;

  
	        List<NameValuePair> myParams	= new ArrayList<NameValuePair>();
	        String strUserId 				= YSFunctions.getSharedPreferences(sActivity,"ysUserID");
			String strCity 					= YSFunctions.getSharedPreferences(sActivity,"key_local_city");
			// The filter kind goes to the server as topicSubType, "0" to "3".
			String strSubKind				= String.valueOf(nKind);
			
			myParams.add(new BasicNameValuePair("userId", 		strUserId));
			myParams.add(new BasicNameValuePair("topicType", 	strTopicType));
			myParams.add(new BasicNameValuePair("topicSubType", strSubKind));
			myParams.add(new BasicNameValuePair("beginTime", 	strTimeBegin));
			myParams.add(new BasicNameValuePair("city",			strCity));
			myParams.add(new BasicNameValuePair("osType",		"ysANDROID"));
	        
			try {
				entity							= new UrlEncodedFormEntity(myParams, "UTF-8");
				httpPost.setEntity(entity);
	            HttpResponse httpResponse 		= httpClient.execute(httpPost);
	            
	            // Any status other than 200 ends the load with nothing added; bReload stays set,
	            // so the next load still replaces the list.
	            if(httpResponse.getStatusLine().getStatusCode()==200)
	            {
	            	String result 				= EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
	            	try {
	            		JSONArray arrTopics 	= new JSONArray(result);
	            		// bReload is read and cleared here on the worker thread, only after the
	            		// body parsed as a JSON array.
	            		if(bReload){//刷新数据	            			
	        	    		bClear = true;
	        	    		bReload = false;
	        	    	}
						for(int i=0; i<arrTopics.length(); i++){							
							JSONObject topicDir = arrTopics.getJSONObject(i);
							
							OneTopicInfo  topic               = new OneTopicInfo();

			                // Each getString or getInt throws JSONException when a key is missing;
			                // topics already placed in loaded are kept and the rest of the array
			                // is skipped.
			                topic.ysUserNickname              = topicDir.getString("ysUserNickname");
			                topic.ysTopicID                   = topicDir.getString("ysTopicID");
			                topic.ysTopicType                 = topicDir.getString("ysTopicType");
			                topic.ysUserID                   	= topicDir.getString("ysUserID");
			                topic.ysUserSex                   = topicDir.getString("ysUserSex");
			                topic.ysTopicContent              = topicDir.getString("ysTopicContent");
			                
			                topic.ysTopicTime                 = topicDir.getString("ysTopicTime");
			                // Moves the paging cursor on each topic, so after the loop it holds
			                // the last topic's time, sent as beginTime on the next page request.
			                strTimeBegin					= topic.ysTopicTime;
			                topic.ysTopicPlace                = topicDir.getString("ysTopicPlace");
			                topic.ysTopicLongitude            = (float)topicDir.getDouble("ysTopicLongitude");
			                topic.ysTopicLatitude             = (float)topicDir.getDouble("ysTopicLatitude");
			                topic.ysPhoneType                 = topicDir.getString("ysPhoneType");
			                
			                topic.ysZanCount                  = topicDir.getInt("ysZanCount");
			                topic.ysPingCount                 = topicDir.getInt("ysPingCount");
			                topic.ysZhuanCount                = topicDir.getInt("ysZhuanCount");
			                topic.ysReadCount                 = topicDir.getInt("ysReadCount");
			                topic.ysReportCount               = topicDir.getInt("ysReportCount");
			                topic.ysIsLimited                	= topicDir.getBoolean("ysIsLimited");
			                topic.cellHeight					= 0f;
			                
			                topic.ysTopicSubType = topicDir.getString("ysTopicSubType");
			                topic.ysImageCount	 = topicDir.getInt("ysImageCount");
			                
			                topic.bZan					= topicDir.getBoolean("ysIsZan");
			                
			                
			                // Builds the head URL from the server root and ysUserPhoto, and caches
			                // it under the app's temp folder by its last path segment:
			                // "photo/a1.jpg" is stored as ".../temp/a1.jpg".
			                String strUserPhotoURL	= String.format("%s%s","http://www.yard-notice.example:9999/",topicDir.get("ysUserPhoto"));
			                String[] arrTemp		= strUserPhotoURL.split("/");
			                String strUserPhoto = String.format("%s%s","/data/data/com.fenvoza.campus_ads/files/temp/",arrTemp[arrTemp.length-1]);
			                topic.ysUserPhoto 		= strUserPhoto; //用户头像本地路径
			                topic.ysUserPhotoURL 	= strUserPhotoURL;
			                
			                String strTopicImageURL	= String.format("%s%s","http://www.yard-notice.example:9999/",topicDir.get("ysTopicImage"));
			                topic.topicImageURL 	= strTopicImageURL;
			                // The local names join the third-from-last and last URL segments;
			                // "up/u7/img/abc_" gives ".../temp/u7abc_b" and the temp prefix
			                // ".../temp/u7abc_tb" that updateViewPager extends with a page index.
			                arrTemp			= strTopicImageURL.split("/");
			                String strTopicImage = String.format("%s%s%sb", "/data/data/com.fenvoza.campus_ads/files/temp/", 
			                											arrTemp[arrTemp.length-3],							//文件夹
			                											arrTemp[arrTemp.length-1]);
			                String strTopicImageTemp = String.format("%s%s%stb", "/data/data/com.fenvoza.campus_ads/files/temp/", 
												arrTemp[arrTemp.length-3],										//文件夹
												arrTemp[arrTemp.length-1]);
			                topic.ysTopicImage 		= strTopicImage;
			                topic.ysTopicImageTemp	= strTopicImageTemp;
			              
			                // A reply of one topic that is already listed is taken to mean no more
			                // pages remain; the load stops with nothing added and the notice is
			                // raised.
			                if(arrTopics.length()==1){//只返回一条且已存在，说明已加载全部帖子
			                	if(isExistID(topic)){
			                		bHaveLoadAll = true;
			                		return "";
			                	}
			                }
			                
			                // Duplicates, checked against this page and the kept list, are
			                // dropped, so overlap at a page boundary does not show a topic twice.
			                if(listTopic!=null &&!isExistID(topic)){
								loaded.add(topic);
			                }
						}
	            		
					} catch (JSONException e) {
						e.printStackTrace();
					}	              
	            } 
	            else {
	            	return "";
	            }
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return "";
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return "";
			} catch (IOException e) {
				e.printStackTrace();
				return "";
			}
			// The mode 0 result is not used; onPostExecute works from loaded and the flags.
			return "";
		}
		/**
		 * Sends the like state already set on the topic by handlerZan and moves ysZanCount by one
		 * to match what the row shows.
		 */
		private String updateZanToServer(){
			HttpClient httpClient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 3000);
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000); 
			ConnManagerParams.setTimeout(httpClient.getParams(), 3000);
			HttpPost httpPost = new HttpPost("http://www.yard-notice.example:9999/NewZan.ashx");
	        List<NameValuePair> myParams = new ArrayList<NameValuePair>();
	        
	        String strTopicID 			= topic.ysTopicID;
	        String strTopicUserID		= topic.ysUserID;
	        String strUserID			= YSFunctions.getSharedPreferences(sActivity,"ysUserID");
	        String strZanType	 		= "0";
	        // zanType "1" marks a like and "0" removes it; with bZan now true and a count of 4,
	        // this sends "1" and stores 5.
	        if(topic.bZan){
	        	strZanType = "1";
	        	topic.ysZanCount ++;
	        }
	        else
	        	topic.ysZanCount --;
	        
	        myParams.add(new BasicNameValuePair("topicType", 	topic.ysTopicType));
	        myParams.add(new BasicNameValuePair("topicID", 		strTopicID));
	        myParams.add(new BasicNameValuePair("topicUserID", 	strTopicUserID));
	        myParams.add(new BasicNameValuePair("userId", 		strUserID));	        
	        myParams.add(new BasicNameValuePair("zanType", 		strZanType));
	        myParams.add(new BasicNameValuePair("osType",		"ysANDROID"));
	        try {
	        	UrlEncodedFormEntity entity = new UrlEncodedFormEntity(myParams,"UTF-8");
				httpPost.setEntity(entity);
	            HttpResponse httpResponse = httpClient.execute(httpPost);
	            if(httpResponse.getStatusLine().getStatusCode()==200)
	            {
	            	// The raw response body is the status string that updateZanToServerResult
	            	// checks; any other status or failure yields "".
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
		 * 处理点赞请求的返回结果
		 */
		private void updateZanToServerResult(String result){
			// Replies "2001" and "2101" leave the screen as it is, and so does any other reply,
			// including "" from a failed request.
			if(result.equals("2001")){
	        }
	        else if(result.equals("2101")){
	        }
			else if(result.equals("5003")){//帖子已不存在
				YSFunctions.popWarnView(sActivity, "操作失败,因为帖子已经不存在!");
				// Removes the same topic object the like was sent for, matched by equals.
				listTopic.remove(topic);
				adapter.notifyDataSetChanged();
	        }
	    }
		//----------------------------------------<1.网络请求>  end--------------------------------------------------------------------

		Boolean isExistID(OneTopicInfo topicT){
			Boolean b;
			List<OneTopicInfo> all = new ArrayList<OneTopicInfo>(loaded);
			// During a reload listTopic will be cleared, so only this page's topics count as
			// duplicates.
			if(!bClear)
				all.addAll(listTopic);
			for(int i = 0; i < all.size(); i++){
				OneTopicInfo topic = all.get(i);
				if(topicT.ysUserID.equals(topic.ysUserID) && topicT.ysTopicID.equals(topic.ysTopicID)){
					b = true;
					return b;
				}
			}
			b = false;
			return b;
		}
    }
}
