/*
 * Shows one user's fans in a pull-to-refresh list, loads them page by page from a server, and lets
 * the viewer follow or unfollow each fan. onCreateView reads the shown user's ID from the
 * arguments, builds the adapter over the shared listFans list and starts the first load. Pulling
 * down resets the time cursor and sets bReload, so the next result replaces the list; pulling up
 * appends to it. MyAsyncTask posts the IDs and the cursor, parses the JSON array into FansBlock
 * rows in the background, and merges the rows into listFans on the main thread, skipping IDs
 * already present. Tapping a row opens that user's page; tapping its follow icon changes the row's
 * nFocusType, adjusts counts cached in shared preferences and sends the change on a background
 * thread.
 */
package com.fenvoza.campus_ads.mine;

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
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.fenvoza.campus_ads.AnimCommon;
import com.fenvoza.campus_ads.MainActivity;
import com.fenvoza.campus_ads.MyPageActivity;
import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.YSImageHandler;
import com.fenvoza.campus_ads.find.MyPageFragment;
import com.fenvoza.campus_ads.find.OneTopicInfo;
import com.fenvoza.campus_ads.message.YSThread;
import com.fenvoza.campus_ads.ysclasses.YSFunctions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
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

public class FansFragment extends Fragment {

	/**
	 * Shown by MyListAdapter.loadData when a load starts and hidden again in
	 * MyAsyncTask.onPostExecute.
	 */
	ProgressBar progressBar;
	/**
	 * Made visible only when listFans is still empty after a load finishes.
	 */
	TextView labNoFans = null;						  //无粉丝
	private MyListAdapter adapter = null;
	private PullToRefreshListView listView = null;
	/**
	 * The adapter keeps this same list reference as mList, so rows added here appear after
	 * notifyDataSetChanged; only onPostExecute adds to it or clears it.
	 */
	private List<FansBlock> listFans = new ArrayList<FansBlock>();
	private Activity sActivity;
	private FragmentManager fragmentManager;
	/**
	 * Static, so every instance shares it. A pull-down sets it, and the next load that gets a
	 * non-empty 200 response resets it and marks its own task with bClear.
	 */
	static boolean bReload = false;										//是否重新加载首页数据
	
	/**
	 * Paging cursor sent as beginTime. It starts at the current time, and each parsed fan
	 * overwrites it with that fan's ysFocusTime, so after a page it holds the last row's time.
	 */
	String strTimeBegin = YSFunctions.getCurrentTime();
	String strUrl = "http://www.app-server.example:9999/FocusFansList.ashx";
	
	/**
	 * Set in loadData when a response holds exactly one element. onPostExecute shows its popup
	 * once and then resets the flag.
	 */
	boolean bHaveLoadAll = false;						//是否已经全部加载粉丝
	/**
	 * Follow state from 0 to 3 chosen by a click handler; addFocus copies it into the fan and
	 * sends it as focusType.
	 */
	int nFocusChange = -1;								//修改关注的状态								

	/**
	 * Empty means the logged-in user; loadData then writes the stored ysUserID here, and later
	 * loads reuse it.
	 */
	String strCurrentUserID = "";						//当前显示用户的ID
	
	/**
	 * Keeps the activity and its fragment manager; onAttach overwrites both when the fragment is
	 * attached.
	 */
	public FansFragment(Activity activity){
		sActivity = activity;
		fragmentManager = sActivity.getFragmentManager();
	}
	
	/**
	 * Leaves both fields unset; onAttach fills them when the framework attaches the fragment.
	 */
	public FansFragment(){
	}
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		sActivity = activity;
		fragmentManager = activity.getFragmentManager();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_fans, container, false);
		
		// progressBar must be found before initListView, because that method starts the first
		// load, which shows the bar straight away.
		progressBar = (ProgressBar)view.findViewById(R.id.fragment_fans_progressBar1);		
		labNoFans = (TextView)view.findViewById(R.id.fragment_fans_no);
		labNoFans.setVisibility(View.INVISIBLE);
		labNoFans.setText("%>_<%暂无粉丝");
		
		// The fragment must be created with an arguments Bundle holding this key; with no Bundle,
		// getArguments returns null and this line throws.
		strCurrentUserID = (String)getArguments().get(MyPageFragment.User_ID);
		
		initListView(view);
		handlerBack(view);
		listView.setAdapter(adapter);		
		
		return view;
	}
	
	/**
	 * Builds the adapter over listFans, starts the first load, and enables both pull directions,
	 * each of which starts another MyAsyncTask.
	 */
	private void initListView(View view){				
		adapter = new MyListAdapter(sActivity, 0, listFans);
		
		listView = (PullToRefreshListView) view.findViewById(R.id.fragment_fans_listView);
		adapter.loadData();
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		
		initIndicator();
	
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				Log.d("TAG", "onPullDownToRefresh");
				// A pull-down asks for the newest page again: the cursor goes back to now, and
				// bReload makes the result replace the rows instead of adding to them.
				bReload = true;
				strTimeBegin = YSFunctions.getCurrentTime();
				adapter.loadData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				Log.d("TAG", "onPullUpToRefresh");
				// A pull-up keeps the cursor left by the last page, so the server is asked for the
				// rows that follow it.
				adapter.loadData();
			}
		});
		
		handlerItemClicked();
	}
	
	private void handlerItemClicked(){		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The click position is one more than the listFans index, so the first fan is at
				// position 1.
				FansBlock block = listFans.get(position-1);
				String strUserIDString = YSFunctions.getSharedPreferences(sActivity, "ysUserID");
				// A click on the viewer's own row does nothing. Any other row opens MyPageActivity
				// with a OneTopicInfo holding that fan's ID, nickname, photo cache path and photo
				// URL.
				if(!strUserIDString.equals(block.strUserID)){
					OneTopicInfo topicInfo = new OneTopicInfo();
					FansBlock myBlock = listFans.get(position-1);
					topicInfo.ysUserID = myBlock.strUserID;
					topicInfo.ysUserNickname = myBlock.strNickname;
					
					topicInfo.ysUserPhoto = myBlock.strImgHead;
					topicInfo.ysUserPhotoURL = myBlock.strImageHeadUrl;
					
				    Intent intent = new Intent(sActivity, MyPageActivity.class);
				    intent.putExtra("tag_topic", topicInfo);
				    startActivity(intent);
				    AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
				}//end if
			}
		});// end setOnItemClickListener
	}
	
	private void initIndicator(){
		// The arguments (true, false) select the top loading layout, and (false, true) at the
		// second call select the bottom one.
		ILoadingLayout startLabels = listView.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("继续下拉...");
		startLabels.setRefreshingLabel("正在刷新...");
		startLabels.setReleaseLabel("松开刷新...");
		
		ILoadingLayout endLabels = listView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("继续上拉...");
		endLabels.setRefreshingLabel("正在刷新...");
		endLabels.setReleaseLabel("松开刷新...");
	}
	
	private void handlerBack(View view) {
		ImageView back = (ImageView) view.findViewById(R.id.fragment_fans_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back closes the whole host activity, using the push-right animations.
				sActivity.finish();
				sActivity.overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
		});
	}
	
	/**
	 * One fan row filled from one JSON element. nFocusType selects the follow icon: 0 or 2 show
	 * focus_add, 1 shows focus_ok and 3 shows focus_all.
	 */
	private class FansBlock{
		public String strUserID;					//粉丝 - 用户ID
		public String strNickname;					//粉丝 - 用户昵称
		/**
		 * Local cache path made from the last path segment of the photo URL, under the app's
		 * files/temp directory.
		 */
		public String strImgHead;					//粉丝 - 图片路径
		public String strImageHeadUrl;				//粉丝 - 图片URL
		public String strSignature;					//粉丝 - 签名
		public String strSex;						//粉丝 - 性别
		public int nFocusType;						//粉丝 - 关注类型
	}
	
	/**
	 * One load of one page. doInBackground fills newFans without touching the UI, and
	 * onPostExecute merges it into listFans on the main thread. Each call to loadData creates a
	 * new task.
	 */
	public class MyAsyncTask extends AsyncTask<String, Integer, String> {
		private List<FansBlock> newFans = new ArrayList<FansBlock>();
		/**
		 * True only for the task that consumed bReload. onPostExecute then clears listFans before
		 * adding, and isExistID skips the old rows.
		 */
		private boolean bClear = false;
		
		@Override
		protected String doInBackground(String... params) {
			loadData();
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			// A failed or empty load still reaches here with an empty newFans, so the spinner and
			// the pull indicator still stop.
			if (adapter != null){
				if(bClear)
					listFans.clear();
				listFans.addAll(newFans);
				adapter.notifyDataSetChanged();
				progressBar.setVisibility(View.INVISIBLE);
				if(listFans.size()==0){
					labNoFans.setVisibility(View.VISIBLE);
				}else{
					labNoFans.setVisibility(View.INVISIBLE);
				}
				// Ends the pull animation that the refresh listener started.
				listView.onRefreshComplete();
				if(bHaveLoadAll){
					bHaveLoadAll = false;
					YSFunctions.popView(sActivity, "已加载全部粉丝");
				}					
			}
			super.onPostExecute(result);
		}
		
		private void loadData() {
			// Uses a new client for each load, with 3000 ms limits for connecting, reading and
			// waiting for a pooled connection.
			HttpClient httpClient = new DefaultHttpClient();
			// 设置连接超时和读取超时时间
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
					3000);
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000);
			ConnManagerParams.setTimeout(httpClient.getParams(), 3000);
			HttpPost httpPost = new HttpPost(strUrl);
			// 使用NameValuePair来保存要传递的Post参数
			List<NameValuePair> myParams = new ArrayList<NameValuePair>();
			
			// The logged-in user's ID is always sent as userIdFans, while userId is the user whose
			// fans are listed.
			String strId = YSFunctions.getSharedPreferences(sActivity, "ysUserID");
			if(strCurrentUserID.isEmpty())
				strCurrentUserID = strId;
			
			
			myParams.add(new BasicNameValuePair("userId", strCurrentUserID));
			myParams.add(new BasicNameValuePair("userIdFans", strId));
			myParams.add(new BasicNameValuePair("beginTime", strTimeBegin));
			myParams.add(new BasicNameValuePair("ffType", "1"));
			myParams.add(new BasicNameValuePair("osType", "ysANDROID"));
			// 添加参数
			UrlEncodedFormEntity entity;
			try {
				entity = new UrlEncodedFormEntity(myParams, "UTF-8");
				httpPost.setEntity(entity);

				HttpResponse httpResponse = httpClient.execute(httpPost);
				// A non-200 status, an empty body or any exception leaves newFans empty, so the
				// list stays unchanged.
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					String result = EntityUtils.toString(
							httpResponse.getEntity(), "UTF-8");
					if (!result.isEmpty()) {
						try {
							// bReload is consumed only after a non-empty 200 body arrives. If a
							// pull-down load fails, the flag stays set and the next successful
							// load still clears the list.
							if(bReload){
								bReload = false;
								bClear = true;
							}
							
							JSONArray ysPrimaryInfoArr = new JSONArray(result);
							// Only the first element's ysCount is read. A negative value is stored
							// as 0 under ysFansCount.
							if(ysPrimaryInfoArr.length()>0){								
								JSONObject tempDir = ysPrimaryInfoArr.getJSONObject(0);
								int tempNum = tempDir.getInt("ysCount");
								tempNum = tempNum<0 ? 0 : tempNum;
								YSFunctions.setSharedPreferences(sActivity, "ysFansCount", tempNum);
							}
							
							for (int i = 0; i < ysPrimaryInfoArr.length(); i++) {
								JSONObject primaryInfoDir = ysPrimaryInfoArr
										.getJSONObject(i);	
								
								FansBlock block = new FansBlock();
								
								block.strUserID = primaryInfoDir.getString("ysUserID");
								block.strNickname = primaryInfoDir.getString("ysUserNickname");
								block.strSignature = primaryInfoDir.getString("ysUserSignature");
								block.strSex = primaryInfoDir.getString("ysUserSex");
								block.nFocusType = primaryInfoDir.getInt("ysFocusType");
								// This is overwritten for every element, so the next request
								// continues from the last element's time.
								strTimeBegin = primaryInfoDir.getString("ysFocusTime");								
								
								String strUserPhotoURL = String.format("%s%s", "http://www.app-server.example:9999/",
										primaryInfoDir.get("ysUserPhoto"));
								// For a ysUserPhoto of "up/1/x.jpg", the split keeps "x.jpg", so
								// the cache path is the temp directory followed by "x.jpg". Two
								// photos with the same file name share one cache path.
								String[] arrTemp = strUserPhotoURL.split("/");
								
								String strUserPhoto = String.format("%s%s", "/data/data/com.fenvoza.campus_ads/files/temp/", arrTemp[arrTemp.length -1]);	
								block.strImgHead = strUserPhoto;
								block.strImageHeadUrl = strUserPhotoURL;
								
								// An ID already seen in this page or, when not clearing, already
								// listed is skipped, so overlapping pages add no duplicate rows.
								if(!isExistID(block)){
									newFans.add(block);
								}
								
								// A fan added just above is then found in newFans, so any response
								// with exactly one element sets bHaveLoadAll.
								if(ysPrimaryInfoArr.length()==1&&isExistID(block)){
									bHaveLoadAll = true;
								}								
							}// end for i
							
						} catch (JSONException e) {
							// Elements parsed before the bad one stay in newFans and are still
							// shown.
							e.printStackTrace();
						}
						
					} 
				} // end if OK
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}//end load data
		
		/**
		 * Matches strUserID against newFans and, unless this task clears the list, against
		 * listFans too; rows about to be cleared therefore don't block a re-add.
		 */
		Boolean isExistID(FansBlock blockT){
			Boolean b = false;
			List<FansBlock> all = new ArrayList<FansBlock>(newFans);
			if(!bClear)
				all.addAll(listFans);
			for(int i=0; i<all.size(); i++){
				FansBlock block = all.get(i);
				if(block.strUserID.equals(blockT.strUserID)){
					b = true;
					return b;
				}
			}
			return b;
		}
	} // end MyAsyncTask
	
	/**
	 * Serves rows from listFans and also holds the code that starts loads and sends follow
	 * changes.
	 */
	public class MyListAdapter extends ArrayAdapter<FansBlock> {
		private LayoutInflater mInflater;
		private List<FansBlock> mList;

		public MyListAdapter(Context context, int resource, List<FansBlock> objects) {
			super(context, resource, objects);
			mInflater = LayoutInflater.from(context);
			mList = objects;
		}

		@Override
		public int getCount() {
			// Returns zero rows when no list is held.
			return mList == null ? 0 : mList.size();
		}

		@Override
		public FansBlock getItem(int position) {
			return mList.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.i("message", "This is position:" + position);

			ViewHolder holder = null;

			// Inflates a row only when none can be reused, and keeps its child views in a
			// ViewHolder tag so recycled rows skip findViewById.
			if (convertView == null) {
				Log.d("message", "convertView == null,Then inflate and findViewById");
				convertView = mInflater.inflate(R.layout.list_item_fans, null);

				holder = new ViewHolder();
				holder.imgHead = (ImageView) convertView.findViewById(R.id.list_item_fans_head);
				holder.nickname = (TextView) convertView.findViewById(R.id.list_item_fans_name);
				holder.imgSex = (ImageView) convertView.findViewById(R.id.list_item_fans_sex);
				holder.labSignature = (TextView) convertView.findViewById(R.id.list_item_fans_signature);
				
				holder.imgFocus = (ImageView) convertView.findViewById(R.id.list_item_fans_image);
				
				convertView.setTag(holder);
			} else {
				Log.d("message", "convertView != null,Then findViewById(get Holder)");
				holder = (ViewHolder) convertView.getTag();
			}

			if (convertView != null) {
				Log.d("message", "convertView != null,Then SetValue");
				FansBlock fans = getItem(position);	
				
				// 每次绑定当前行的粉丝, 以免复用的行操作到旧的粉丝
				handlerFocusImage(holder.imgFocus, position);
				
				holder.imgHead.setTag(position);
				// A cached photo file is decoded and rounded with radius 10. Without one, the
				// rounded default head is shown and the download task is started with the view,
				// cache path, URL, the same radius and the position.
				Bitmap bmp = BitmapFactory.decodeFile(fans.strImgHead);
				if(bmp!=null){
					bmp = YSImageHandler.toRoundCorner(bmp, 10);
					holder.imgHead.setImageBitmap(bmp);
				}else{
					Bitmap bmp1 = BitmapFactory.decodeResource(FansFragment.this.sActivity.getResources(), R.drawable.default_head);
					bmp1 = YSImageHandler.toRoundCorner(bmp1, 10);
					holder.imgHead.setImageBitmap(bmp1);						
					new com.fenvoza.campus_ads.ysclasses.ImageDownloadTask().execute(holder.imgHead, fans.strImgHead, fans.strImageHeadUrl, 10, position);
				}
				holder.nickname.setText(fans.strNickname);	
				// Any value other than "男" shows the girl icon.
				if(fans.strSex.equals("男"))
					holder.imgSex.setImageResource(R.drawable.boy);
				else 
					holder.imgSex.setImageResource(R.drawable.girl);
				
				holder.labSignature.setText(fans.strSignature);				
				String strUserID = YSFunctions.getSharedPreferences(FansFragment.this.sActivity, "ysUserID");
				// The icon is set only on other users' rows; an nFocusType outside 0 to 3 leaves
				// it as it was.
				if(!strUserID.equals(fans.strUserID)){
					if(fans.nFocusType==0||fans.nFocusType==2){				
						holder.imgFocus.setImageResource(R.drawable.focus_add);
					}else if(fans.nFocusType==1){
						holder.imgFocus.setImageResource(R.drawable.focus_ok);
					}else if(fans.nFocusType==3){
						holder.imgFocus.setImageResource(R.drawable.focus_all);
					}
				}
				
			}
			
			return convertView;
		}

		public void setViewImage(ImageView v, FansBlock block, int index) {
			new ImageDownloadTask().execute(block, v, index);
		}

		/**
		 * Shows the progress bar and starts a new MyAsyncTask; the rows change later, in
		 * onPostExecute.
		 */
		public void loadData() {
			YSFunctions.checkNetWork(FansFragment.this.sActivity);
			progressBar.setVisibility(View.VISIBLE);
			new MyAsyncTask().execute();
		}
		
		/**
		 * The click handler holds this row's fan and icon in final locals. getView sets it again
		 * on every bind, so a recycled row acts on the fan it shows now.
		 */
		private void handlerFocusImage(ImageView imgF, int position){
			final FansBlock fans = getItem(position);			
			final ImageView imgFocus = imgF;
			
			imgFocus.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					// Follow: 0 becomes 1 and 2 becomes 3, the cached ysFocusCount goes up by one,
					// and the change is sent. States 1 and 3 ask for confirmation before
					// unfollowing.
					if(fans.nFocusType==0){
						nFocusChange = 1;
						imgFocus.setImageResource(R.drawable.focus_ok);
						YSFunctions.popView(sActivity, "关注成功!");
						addFans();
						addFocus(fans);
					}else if(fans.nFocusType==1||fans.nFocusType==3){	
						final AlertDialog alertDialog = new AlertDialog.Builder(sActivity).create();
						alertDialog.setTitle("提醒");
						alertDialog.setMessage("确定要取消该关注?？");
                        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,"取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                    	alertDialog.dismiss();
                                    }
                        });
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,"确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {	
								// Unfollow: 1 becomes 0 and 3 becomes 2, and the cached
								// ysFocusCount goes down by one before the request is sent.
								if(fans.nFocusType==1)
									nFocusChange = 0;
								else if(fans.nFocusType==3)
									nFocusChange = 2;
								
								int n = YSFunctions.getSharedPreferencesInt(sActivity, "ysFocusCount");   
								YSFunctions.setSharedPreferences(sActivity, "ysFocusCount", --n); 
															
								imgFocus.setImageResource(R.drawable.focus_add);
								YSFunctions.popView(sActivity, "取消关注成功!");
								addFocus(fans);
								
								alertDialog.dismiss();
							}
                        });
                        alertDialog.show();						
						
					}else if(fans.nFocusType==2){
						nFocusChange = 3;
						YSFunctions.popView(sActivity, "关注成功!");
						imgFocus.setImageResource(R.drawable.focus_all);
						addFans();
						addFocus(fans);
					}
				}
				}
			);
		}
		
		//关注数增加							
		private void addFans(){
			// Reads ysFocusCount and writes it back plus one; a later server reply handled in
			// addFocus overwrites it with the server's count.
			int n = YSFunctions.getSharedPreferencesInt(sActivity, "ysFocusCount");   
			YSFunctions.setSharedPreferences(sActivity, "ysFocusCount", ++n);   
		}		
		
		private void addFocus(FansBlock fans){
			// The fan's state changes first, so the icon drawn on the next bind matches the click
			// even when the checks below return without sending.
			fans.nFocusType = nFocusChange;			
			String strUserID = fans.strUserID;
			String strId = YSFunctions.getSharedPreferences(sActivity, "ysUserID");
			// With no stored user ID, no request is sent and a login warning is shown.
			if(strId.isEmpty()){
				YSFunctions.popWarnView(sActivity, "请先登录!");
				return ;
			}
			
			if(strUserID.isEmpty()){
				YSFunctions.popWarnView(sActivity, "未知异常!");
				return;
			}//end if
			
			// The fan's ID is passed to YSThread and read back in run as object. focusType is read
			// from nFocusChange when the thread runs.
			new YSThread(strUserID) {	
						public void run() {
						// 创建一个httpClient对象(就像创建一个浏览器对象一样)
						HttpClient httpClient = new DefaultHttpClient();
						// 设置连接超时和读取超时时间
						HttpConnectionParams.setConnectionTimeout(
								httpClient.getParams(), 3000);
						HttpConnectionParams.setSoTimeout(
								httpClient.getParams(), 3000);
						ConnManagerParams.setTimeout(httpClient.getParams(),
								3000);
						// 使用POST方式传递参数
						HttpPost httpPost = new HttpPost(
								"http://www.app-server.example:9999/FocusAdd.ashx");
						// 使用NameValuePair来保存要传递的Post参数
						List<NameValuePair> myParams = new ArrayList<NameValuePair>();

						String	strUserID = (String)object;							
						String strUserIDFans = YSFunctions.getSharedPreferences(sActivity, "ysUserID");	
						String ysFocusType = String.valueOf(nFocusChange);

						// 添加参数
						myParams.add(new BasicNameValuePair("userId", strUserID));
						myParams.add(new BasicNameValuePair("userIdFans", strUserIDFans));
						myParams.add(new BasicNameValuePair("focusType", ysFocusType));
						myParams.add(new BasicNameValuePair("osType", "ysANDROID"));
						UrlEncodedFormEntity entity;
						try {
							entity = new UrlEncodedFormEntity(myParams,  "UTF-8");
							httpPost.setEntity(entity);
							// 发送Post,并返回一个HttpResponse对象
							HttpResponse httpResponse = httpClient
									.execute(httpPost);
							if (httpResponse.getStatusLine()
									.getStatusCode() == 200) {
								// 封装返回信息
								String result = EntityUtils.toString(
										httpResponse.getEntity(), "UTF-8");
								// A body exactly equal to "2001" is only logged. Any other body is
								// parsed as a JSON object whose six counts are copied into shared
								// preferences.
								if (result.equals("2001")) {
									Log.d("PingLunFragment",
											"关注操作失败!");
								}else{
									Log.d("PingLunFragment",
											"关注操作成功！");
									try{
										JSONObject primaryInfoDir = new JSONObject(result);	
										if(primaryInfoDir==null)
											return;
										int tempNum;
										// A missing key throws JSONException, which skips the keys
										// after it; the counts already stored stay stored.
										tempNum = primaryInfoDir.getInt("ysTopicCount1");   
										YSFunctions.setSharedPreferences(sActivity, "ysTopicCount1", tempNum);
										
										tempNum = primaryInfoDir.getInt("ysTopicCount2");   
										YSFunctions.setSharedPreferences(sActivity, "ysTopicCount2", tempNum);
										
										tempNum = primaryInfoDir.getInt("ysTopicCount3");   
										YSFunctions.setSharedPreferences(sActivity, "ysTopicCount3", tempNum);
										
										tempNum = primaryInfoDir.getInt("ysTopicCount4");   
										YSFunctions.setSharedPreferences(sActivity, "ysTopicCount4", tempNum);
										
										tempNum = primaryInfoDir.getInt("ysFocusCount");   
										YSFunctions.setSharedPreferences(sActivity, "ysFocusCount", tempNum);
										
										tempNum = primaryInfoDir.getInt("ysFansCount");   
										YSFunctions.setSharedPreferences(sActivity, "ysFansCount", tempNum);										
										
									}catch (JSONException e) {
										e.printStackTrace();
									}			
									
								}// end if
							}// end if OK
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}// end run													
					}.start();
		}//end addFocus
		
		// 生成Fragment
		private void createFragment(int index) {			
			Fragment fragment = fragmentManager
					.findFragmentById(R.id.fragment_container_friendquan);
			
			Fragment newFragment = null;
			
			if (fragment == null) {
				fragmentManager.beginTransaction()
						.add(R.id.fragment_container_friendquan, newFragment).commit();
			} else {
				FragmentTransaction transaction = fragmentManager
						.beginTransaction();
				transaction.setCustomAnimations(
						R.animator.fragment_slide_left_enter,
						R.animator.fragment_slide_left_exit,
						R.animator.fragment_slide_right_enter,
						R.animator.fragment_slide_right_exit);
				transaction.replace(R.id.fragment_container_friendquan,newFragment);
				transaction.addToBackStack(null);
				transaction.commit();
			}
		}
		
		/**
		 * Expects its parameters as (FansBlock, ImageView, index) and sets the result on that view
		 * when done.
		 */
		private class ImageDownloadTask extends AsyncTask<Object, Object, Bitmap> {
			private ImageView imageView = null;
			private int index = -1;

			@Override
			protected Bitmap doInBackground(Object... params) {
				// 该方法是实现图片下载的重点
				Bitmap bmp = null;
				imageView = (ImageView) params[1];
				FansBlock block = (FansBlock)params[0];
				index = (int)params[2];
					
				try {
					// Work is done only for index 0; for any other index, null is returned and set
					// on the view.
					if(index==0){
						File file = new File(block.strImgHead);
						// On a cache miss, the image is downloaded and decoded, and it is saved to
						// the cache path only when MainActivity.sNetOk is true and decoding gave a
						// bitmap. On a hit, the file is decoded.
						if(!file.exists()){
							InputStream inputStream = new URL(block.strImageHeadUrl).openStream();
							try {
								byte[] imgData = YSImageHandler.readInputStream(inputStream);
								bmp = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
								
								if(MainActivity.sNetOk&&bmp!=null)
									YSFunctions.saveBitmap(bmp, block.strImgHead);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}else{
							bmp = BitmapFactory.decodeFile(block.strImgHead);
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
				imageView.setImageBitmap(result);
			}
		}// end class ImageDownloadTask
		
		/**
		 * Draws its last item with the cancel layout and every other item with the middle layout.
		 * It inflates a new view on every call and does not reuse convertView.
		 */
		private class MyArrayAdapter extends ArrayAdapter<String> {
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
				View view = null;
				if(position!=this.getCount()-1){
					view = LayoutInflater.from(FansFragment.this.sActivity).inflate(R.layout.list_item_middle, null);					
					TextView textView = (TextView)view.findViewById(R.id.list_item_middle_text);
					textView.setText(this.getItem(position));
				}else{
					view = LayoutInflater.from(FansFragment.this.sActivity).inflate(R.layout.list_item_cancel, null);					
					TextView textView = (TextView)view.findViewById(R.id.list_item_cancel_text);
					textView.setText(this.getItem(position));
				}
				
				return view;
			}
		}// end class MyArrayAdapter
	}// end class MyListAdapter
	
	/**
	 * The child views of one fan row, stored as that row's tag by getView.
	 */
	public class ViewHolder {
		public ImageView imgHead;
		public ImageView imgSex;
		public TextView nickname;
		public TextView labSignature;	
		public ImageView imgFocus;
	};
	
}
