/*
 * Shows a pull-to-refresh list of nearby users fetched from a web service, filterable by sex,
 * where tapping a row opens that user's page. Each load runs MyAsyncTask. Its background step
 * posts the stored user ID, location, city, sex filter and a distance cursor, then parses the JSON
 * array into new blocks. Its UI-thread step merges those blocks into listUser, which MyListAdapter
 * renders directly. Pulling down or changing the filter sets bReload and resets the cursor, so the
 * next result replaces the list; pulling up keeps the cursor and appends, skipping IDs already
 * shown.
 */
package com.fenvoza.campus_ads.find;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.fenvoza.campus_ads.MyPageActivity;
import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.YSImageHandler;
import com.fenvoza.campus_ads.ysclasses.YSFunctions;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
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

public class NearPeopleFragment extends Fragment {
	/**
	 * Static, so it is shared by all instances: set by a pull-down or filter change, and consumed
	 * by the next successful response, which then clears listUser before adding results.
	 */
	static boolean bReload = false;
	private static FragmentManager fragmentManager = null;
	/**
	 * Static, so every instance uses the last attached activity; onAttach refreshes it before
	 * onCreate reads it to build the adapter.
	 */
	private static Activity sActivity = null;
	private MyListAdapter adapter = null;
	private PullToRefreshListView listView = null;
	/**
	 * Shared by reference with MyListAdapter, so changes made in MyAsyncTask.onPostExecute appear
	 * after notifyDataSetChanged.
	 */
	private List<NearPeopleBlock> listUser = new ArrayList<NearPeopleBlock>();
	ProgressBar progressBar = null;
	TextView labNoPeople = null;
	boolean bHaveLoadAll = false;//是否已经载入完所有的数据

	public NearPeopleFragment() {
	}

	/**
	 * Stores the activity early; onAttach overwrites both static fields again once the fragment is
	 * attached.
	 */
	public NearPeopleFragment(Activity activity) {
		NearPeopleFragment.sActivity = activity;
		fragmentManager = sActivity.getFragmentManager();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		NearPeopleFragment.sActivity = activity;
		fragmentManager = activity.getFragmentManager();
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The adapter and the first load start before any view exists, so the result may arrive
		// before or after onCreateView.
		adapter = new MyListAdapter(sActivity, 0, listUser);
		new MyAsyncTask().execute();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_nearpeople, container, false);
		
		//init variable
		progressBar = (ProgressBar)view.findViewById(R.id.nearpeople_progressBar);
		labNoPeople = (TextView)view.findViewById(R.id.near_people_no);
		labNoPeople.setVisibility(View.INVISIBLE);
		labNoPeople.setText("%>_<%暂无附近的人");

		initViews(view);
		return view;
	}

	private void initViews(View view){
		handlerBack(view);
		handlerFilter(view);
		initListView(view);
	}
	
	private void initListView(View view) {
		listView = (PullToRefreshListView) view.findViewById(R.id.nearpeople_listView1);
		// If the first load has already filled the list, the spinner stays hidden.
		if( listUser.size() == 0)
			progressBar.setVisibility(View.VISIBLE);
		else
			progressBar.setVisibility(View.INVISIBLE);
		
		// BOTH enables pull-down (refresh) and pull-up (next page), wired to the two callbacks
		// below.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		initIndicator();
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				Log.d("TAG", "onPullDownToRefresh");
				// Forcing bReload makes reloadData skip its same-filter early return, and it makes
				// the arriving result clear the list.
				if(!bReload)
					bReload = true;

				reloadData(sexType);
			}
			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				Log.d("TAG", "onPullUpToRefresh");
				// Loads the next page: nearDistance still holds the last received distance and
				// bReload is unchanged, so results are appended.
				adapter.loadData();
			}
		});
		
		handlerItemClicked();
		listView.setAdapter(adapter);
	}

	private void initIndicator() {
		// (true, false) selects the header shown when pulling down; (false, true) below selects
		// the footer shown when pulling up.
		ILoadingLayout startLabels = listView.getLoadingLayoutProxy(true,
				false);
		startLabels.setPullLabel("继续下拉...");
		startLabels.setRefreshingLabel("正在刷新...");
		startLabels.setReleaseLabel("松开刷新...");
		ILoadingLayout endLabels = listView.getLoadingLayoutProxy(false,
				true);
		endLabels.setPullLabel("继续上拉...");
		endLabels.setRefreshingLabel("正在刷新...");
		endLabels.setReleaseLabel("松开刷新...");
	}

	/**
	 * Paging cursor: the distance of the last user received, sent as near_distance; 0 starts from
	 * the beginning.
	 */
	double nearDistance = 0.0;
	private void handlerItemClicked() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The pull-to-refresh list counts its header row, so position 1 maps to listUser
				// index 0.
				NearPeopleBlock block = listUser.get(position - 1);
				String strUserIDString = YSFunctions.getSharedPreferences(
						sActivity, "ysUserID");
				// Tapping your own row does nothing.
				if(strUserIDString.equals(block.strUserID))
					return ;
				// Only the four user fields are filled; MyPageActivity receives the object
				// serialized in the intent extra.
				OneTopicInfo topicInfo = new OneTopicInfo();
				topicInfo.ysUserID = block.strUserID;
				topicInfo.ysUserNickname = block.strNickname;
				topicInfo.ysUserPhoto = block.strImgHead;
				topicInfo.ysUserPhotoURL = block.strImgHeadURL;

				Intent intent = new Intent(sActivity, MyPageActivity.class);
				intent.putExtra("tag_topic", topicInfo);
				startActivity(intent);
				AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
	}
	
	private void handlerBack(View view){
		ImageView back = (ImageView)view.findViewById(R.id.nearpeople_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sActivity.finish();
				sActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
	}

	private void handlerFilter(View view) {
		final Button btnFilter = (Button) view.findViewById(R.id.nearpeople_fitlter);
		btnFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Row index matches the sex codes sent to the server (0 all, 1 male, 2 female);
				// index 3 only dismisses the dialog.
				String[] items = { "查看全部", "只看男生", "只看女生", "取消" };
				final AlertDialog dialog = new AlertDialog.Builder(sActivity).create();
				LinearLayout layout = (LinearLayout) LayoutInflater.from(
						sActivity).inflate(
						R.layout.listview_favorite_report, null);
				final ListView listview = (ListView) layout
						.findViewById(R.id.listview_favorite_report_listview);
				// sexType is passed in the resource slot, and FilterArrayAdapter uses it as the
				// row to check.
				final FilterArrayAdapter adapter1 = new FilterArrayAdapter(sActivity, sexType, items);
				
				listview.setAdapter(adapter1);
				listview
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
								switch (position) {
								case 0:
									btnFilter.setText("全部");
									break;
								case 1:
									btnFilter.setText("男生");
									break;
								case 2:
									btnFilter.setText("女生");
									break;
								default:
									break;
								}
								dialog.cancel();
								
								// reloadData still ignores a choice equal to the current filter
								// unless a reload is pending.
								if(position >= 0 && position <= 2)
									reloadData(position);
							}
						});

				dialog.setView(layout);
				dialog.show();
			}
		});
	}
	
	/**
	 * Dialog adapter that inflates its own row layout on each call, colors the last row red, and
	 * shows a check image on the row whose index equals the stored filter.
	 */
	private class FilterArrayAdapter extends ArrayAdapter<String> {
		private int index = -1;
		
		public FilterArrayAdapter(Context context, int resource, String[] objects) {
			super(context, resource, objects);
			// Example: with sexType 2, the third row gets the check image.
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
			if (position == getCount() - 1)
				textView.setTextColor(Color.RED);
			if (position != -1 && position == index)
				((ImageView) view.findViewById(R.id.list_item_textview_middle_check))
						.setImageResource(R.drawable.check1);
			return view;
		}
	}
	
	int sexType = 0;
	private void reloadData(int position) {
		// Example: choosing 1 while sexType is already 1 and no reload is pending returns without
		// a request.
		if(position == sexType && !bReload)
			return ;
		
		bReload = true;
		sexType = position;
		// Resetting the cursor makes the server start again from distance 0 for the new filter.
		nearDistance = 0.0;
		if(progressBar != null)
			progressBar.setVisibility(View.VISIBLE);
		adapter.loadData();
	}

	/**
	 * Downloads an image only when its local file is missing and saves it there, so later runs
	 * decode the file instead; params must be ImageView, local file path, URL, in that order.
	 */
	private class ImageDownloadTask extends AsyncTask<Object,Object,Bitmap> {
		private ImageView imageView = null;
		private String strImgUrl;
		private String strImgName;
		@Override
		protected Bitmap doInBackground(Object... params) {
			Bitmap bmp = null;
			imageView = (ImageView)params[0];
			strImgName = (String)params[1];
			strImgUrl = (String)params[2];
			
	        try {
	        	File file = new File(strImgName);
	        	if(!file.exists()){
			        URL myImageUrl = new URL(strImgUrl);
			        bmp = BitmapFactory.decodeStream(myImageUrl.openStream());
			        YSFunctions.saveBitmap(bmp, strImgName);
	        	} else {
	        		bmp = BitmapFactory.decodeFile(strImgName);
	        	}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// Null when the download or decode fails; onPostExecute then leaves the view
			// unchanged.
			return bmp;
		}
		@Override
		protected void onPostExecute(Bitmap result) {
			if(result != null){
				imageView.setImageBitmap(result);
			}
		}
	}

	/**
	 * One request per instance: newUsers and bClear belong to this run, filled in the background
	 * and applied to listUser on the UI thread.
	 */
	public class MyAsyncTask extends AsyncTask<String, Integer, String> {
		private List<NearPeopleBlock> newUsers = new ArrayList<NearPeopleBlock>();
		private boolean bClear = false;

		@Override
		protected String doInBackground(String... params) {
			loadUsers();
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			// A reload replaces the list; otherwise results are appended, skipping IDs already
			// present.
			if(bClear)
				listUser.clear();
			for(NearPeopleBlock user : newUsers)
				if(isExistID(user) == false)
					listUser.add(user);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				
				if(bHaveLoadAll){
					bHaveLoadAll = false;
					YSFunctions.popView(sActivity, "暂无更多附近的人");
				}
				// The empty-message label shows only when nothing is listed after merging.
				if(listUser.size() == 0)
					labNoPeople.setVisibility(View.VISIBLE);
				else
					labNoPeople.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
				
			}

			super.onPostExecute(result);
		}

		/**
		 * Runs on the background thread with 3000 ms connect, read and pool timeouts; network or
		 * JSON errors are printed and leave newUsers empty, so the UI step only hides the spinner.
		 */
		private void loadUsers() {
			// 1,创建HttpClient对象
			HttpClient httpClient = new DefaultHttpClient();
			// 请求超时
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 3000);
	        // 读取超时
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000);
			// 连接时间
			ConnManagerParams.setTimeout(httpClient.getParams(), 3000);

			HttpPost httpPost = null;
			
			httpPost = new HttpPost("http://www.service.example:9999/NearPeopleList.ashx");
			List<NameValuePair> myParams = new ArrayList<NameValuePair>();

			String strUserId = YSFunctions.getSharedPreferences(sActivity, "ysUserID");
			String strLatitude = String.valueOf(YSFunctions.getSharedPreferencesFloat(sActivity, "Key_Local_Latitude"));
			String strLongitude = String.valueOf(YSFunctions.getSharedPreferencesFloat(sActivity, "Key_Local_Longitude"));
			String strCity = String.valueOf(YSFunctions.getSharedPreferences(sActivity, "key_local_city"));
			// The pattern groups thousands: in an English locale, a cursor of 1234.5 is sent as
			// "1,234.50000".
			DecimalFormat df = new DecimalFormat("#,##0.00000");
	        String strDistance = df.format(nearDistance);

			myParams.add(new BasicNameValuePair("userId", strUserId));
			myParams.add(new BasicNameValuePair("sex", String.valueOf(sexType)));//0表示男和女，1表示男，2表示女
			myParams.add(new BasicNameValuePair("near_distance", strDistance));
			myParams.add(new BasicNameValuePair("city", strCity));
			myParams.add(new BasicNameValuePair("longitude", strLongitude));
			myParams.add(new BasicNameValuePair("latitude", strLatitude));
			myParams.add(new BasicNameValuePair("osType", "ysANDROID"));
			
			try {
				//设置请求参数项
				HttpEntity entity = new UrlEncodedFormEntity(myParams, HTTP.UTF_8);
				httpPost.setEntity(entity);

				// 4,执行HttpPost请求，并返回HttpResponse响应数据，通过response对象获取响应吗和响应实体内容
				HttpResponse httpResponse = httpClient.execute(httpPost);

				// 5,取响应码HttpStatus响应码成功值是：200，可通过response取响应码，response.getStatusLine，成功得到响应数据
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String result = EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);
					try {
						// bReload is consumed only on an OK response, so after a failed reload the
						// old list stays and the next successful load clears it.
						if(bReload){
							bReload = false;
							bClear = true;
						}
						
						JSONArray arrBlock = new JSONArray(result);
						for(int i=0; i<arrBlock.length(); i++){
							JSONObject userJson = arrBlock.getJSONObject(i);
							NearPeopleBlock user = new NearPeopleBlock();
							
							// The photo URL is the service root plus ysUserPhoto; its last path
							// segment names the cached file in the app's temp directory, so
							// "img/u5.jpg" caches as temp/u5.jpg.
							String strUserPhotoURL = String.format("%s%s", "http://www.service.example:9999/", userJson.getString("ysUserPhoto"));
							String[] arrTemp = strUserPhotoURL.split("/");
							user.strImgHeadURL = strUserPhotoURL;
							user.strImgHead = String.format("%s%s", "/data/data/com.fenvoza.campus_ads/files/temp/", arrTemp[arrTemp.length-1]);
							user.strUserID = userJson.getString("ysUserID");
							user.strNickname = userJson.getString("ysUserNickname");
							user.strSignature = userJson.getString("ysUserSignature");
							user.strSex = userJson.getString("ysUserSex");
							user.longitude = userJson.getDouble("ysRegisterLongitude");
							user.latitude = userJson.getDouble("ysRegisterLatitude");
							// Overwritten for every row, so after the loop the cursor holds the
							// last row's distance.
							nearDistance = userJson.getDouble("ysDistance");
							
							if(arrBlock.length() == 0){
								bHaveLoadAll = true;
								return ;
							}
							
							if(listUser != null)
								newUsers.add(user);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Linear scan of listUser by user ID, run on the UI thread once for each new user.
		 */
		Boolean isExistID(NearPeopleBlock block){
			Boolean b = false;
			for(int i=0; i<listUser.size(); i++){
				NearPeopleBlock block1 = listUser.get(i);
				if(block.strUserID.equals(block1.strUserID)){
					b = true;
					break;
				}
			}
			return b;
		}
	}

	/**
	 * Renders listUser rows; loadData starts every load after the first.
	 */
	public class MyListAdapter extends ArrayAdapter<NearPeopleBlock> {
		private List<NearPeopleBlock> mList;
		private LayoutInflater mInflater;

		public MyListAdapter(Context context, int resource,
				List<NearPeopleBlock> objects) {
			super(context, resource, objects);
			mInflater = LayoutInflater.from(context);
			mList = objects;
		}
		
		@Override
		public int getCount() {
			Log.d("ListView", "getCount()------" + Time.getCurrentTimezone());
			return mList == null ? 0 : mList.size();
		}

		@Override
		public NearPeopleBlock getItem(int position) {
			return mList.get(position);
		}
		
		@Override
		public boolean isEnabled(int position) {
			return super.isEnabled(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.d("ListView", "getView()-----position：" + position + "-----" + Time.getCurrentTimezone());
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.list_item_nearpeople, null);
				holder.imgHeadView = (ImageView) convertView.findViewById(R.id.list_item_nearpeople_imgHead);
				holder.labNickname = (TextView) convertView.findViewById(R.id.list_item_nearpeople_nickname);
				holder.labSignature = (TextView) convertView.findViewById(R.id.list_item_nearpeople_signature);
				holder.imgSex = (ImageView) convertView.findViewById(R.id.list_item_nearpeople_sex);
				holder.labDistance = (TextView) convertView.findViewById(R.id.list_item_nearpeople_distance);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final NearPeopleBlock user = getItem(position);

			// Each bind tags the recycled image view with its current row; the row position is
			// also passed to the download task.
			holder.imgHeadView.setTag(Integer.valueOf(position));
			// Uses the cached head file if it decodes. Otherwise it shows the rounded default head
			// and starts a download with the local path, URL, 10 and the row position.
			Bitmap bmp = BitmapFactory.decodeFile(user.strImgHead);
			if(bmp != null){
				bmp = YSImageHandler.toRoundCorner(bmp, 10);
				holder.imgHeadView.setImageBitmap(bmp);
			} else {
		        Bitmap bmp1 = BitmapFactory.decodeResource(sActivity.getResources(), R.drawable.default_head);
		        Bitmap roundBitmap = YSImageHandler.toRoundCorner(bmp1, 10);
				holder.imgHeadView.setImageBitmap(roundBitmap);
				new com.fenvoza.campus_ads.ysclasses.ImageDownloadTask().execute(holder.imgHeadView,
						user.strImgHead, user.strImgHeadURL, Integer.valueOf(10), Integer.valueOf(position));
			}
			
			holder.labNickname.setText(user.strNickname);
			holder.labSignature.setText(user.strSignature);
			// Any value other than exactly "男" shows the girl icon.
			if(user.strSex.equals("男"))
				holder.imgSex.setImageResource(R.drawable.boy);
			else 
				holder.imgSex.setImageResource(R.drawable.girl);
			//距离
			String strDistance = YSFunctions.getDistance(YSFunctions.getSharedPreferencesFloat(sActivity, "Key_Local_Latitude"),
					YSFunctions.getSharedPreferencesFloat(sActivity, "Key_Local_Longitude"),
					user.latitude, user.longitude);
			// Distance is computed locally from the stored location and the user's registered
			// coordinates, not taken from ysDistance.
			holder.labDistance.setText(strDistance);

			return convertView;
		}
		
		/**
		 * Holds each row's child views, stored as the row's tag so recycled rows skip
		 * findViewById.
		 */
		private class ViewHolder {
			public ImageView imgHeadView;
			public TextView labNickname;
			public TextView labSignature;
			public ImageView imgSex;
			public TextView labDistance;
		}

		public void loadData() {
			// Starts a new task on every call; that task's onPostExecute hides the spinner again.
			YSFunctions.checkNetWork(sActivity);
			progressBar.setVisibility(View.VISIBLE);
			new MyAsyncTask().execute();
		}
	}

	/**
	 * One nearby user: strImgHead is the local cache path and strImgHeadURL is the remote source.
	 */
	public class NearPeopleBlock {
		String strUserID;
		String strNickname;
		String strSignature;
		double longitude;
		double latitude;
		String strSex;
		String strImgHead;
		String strImgHeadURL;
	}
}
