package com.fenvoza.campus_ads.message;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvoza.campus_ads.AnimCommon;
import com.fenvoza.campus_ads.MessageActivity;
import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.YSImageHandler;
import com.fenvoza.campus_ads.ysclasses.YSFunctions;
import com.fenvoza.campus_ads.ysclasses.YSGlobal;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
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

/**
 * Shows the fixed message list built by setData, with a count badge per row taken from the shared
 * static messageNums.
 */
public class MessageFragment extends Fragment {

	private Activity sActivity = null;
	private FragmentManager fragmentManager = null;
	/**
	 * Static so MyAsyncTaskMessage can call refresh(). It is replaced on every onCreateView, so
	 * refresh() redraws the newest list.
	 */
	public static GroupListAdapter adapter = null;
	/**
	 * Shared with MyAsyncTaskMessage, which writes the counts on its background thread and reads
	 * them in onPostExecute.
	 */
	public static MessageNums messageNums = null;
	public static String strTimeBegin = null;
	private TextView labRunText = null;
	
	/**
	 * Takes the activity up front. onAttach sets the same fields again, so instances made with the
	 * no-arg constructor get them too.
	 */
	public MessageFragment(Activity activity) {
		super();
		this.sActivity = activity;
		this.fragmentManager = sActivity.getFragmentManager();
	}
	
	public MessageFragment() {
		super();
	}
	
	/**
	 * sActivity must be set before onCreateView, which reads preferences through it.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.sActivity = activity;
		this.fragmentManager = activity.getFragmentManager();
	}
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.fragment_message, container, false);
		labRunText = (TextView) view.findViewById(R.id.textView2);
		String runText = YSFunctions.getSharedPreferences(sActivity, "Key_Run_Text_Msg");
		if (runText!=null && !runText.equals("")) {
			labRunText.setVisibility(View.VISIBLE);
			labRunText.setText(runText);
		} else {
			labRunText.setVisibility(View.GONE);
		}
		// Keeps counts already loaded and creates an empty set only when none exist, so the
		// adapter never gets a null reference.
		if (null == messageNums) {
			messageNums = new MessageNums();
		}
		// setData must run before initListView because the adapter wraps these same list objects.
		setData();
		initListView(view);
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Redraws the banner from the stored text, then starts both requests. Each call needs a
		// new AsyncTask because one instance runs only once.
		setRunText();
		new MyAsyncTaskMessage().execute();
		// 4 is the only index MyAsyncTask acts on. Any other value returns an empty string without
		// a request.
		new MyAsyncTask().execute(4);
	}
	
	 private void setRunText() {
		 String runText = YSFunctions.getSharedPreferences(sActivity, "Key_Run_Text_Msg");
		 if (runText!=null && !runText.equals("")) {
			 labRunText.setVisibility(View.VISIBLE);
			 labRunText.setText(runText);
		 } else {
			 labRunText.setVisibility(View.GONE);
		 }
	 }
	 
	/**
	 * Needs adapter to be set, which first happens in onCreateView.
	 */
	public static void refresh() {
		adapter.notifyDataSetChanged();
	}
	 
	 /**
	  * The begin time is stored once. After that the saved value is reused, and the current time
	  * is written only when nothing is stored.
	  */
	 private void initTime() {
		 strTimeBegin = YSFunctions.getSharedPreferences(sActivity, "key_guanBeginTime");
		 if(null == strTimeBegin || strTimeBegin.isEmpty()) {
			 strTimeBegin = YSFunctions.getCurrentTime();
			 YSFunctions.setSharedPreferences(sActivity, "key_guanBeginTime", strTimeBegin);
		 }
	 }
	
	private ListView listView = null;
	private List<String> list = new ArrayList<String>();
	private List<String> listTag = new ArrayList<String>();
	
	private void initListView(View view) {
		adapter = new GroupListAdapter(sActivity, list, listTag, messageNums);
		listView = (ListView) view.findViewById(R.id.list_message);
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Row 5 opens even when logged out. Rows 1 to 3 send the user to login first.
				if(position == 5) {
					createFragment(MessageActivity.KEY_Guan_FRAGMENT);
				} else {
					if (false==YSGlobal.bLogin) {
						YSFunctions.login(sActivity);
						return;
					}
					switch (position) {
					case 1:
						createFragment(MessageActivity.KEY_PingLun_FRAGMENT);
						break;
					case 2:
						createFragment(MessageActivity.KEY_Zan_FRAGMENT);
						break;
					case 3:
						createFragment(MessageActivity.KEY_Fans_FRAGMENT);
						break;
					}
				}
			}
		});
		listView.setAdapter(adapter);
	}
	
	private void createFragment(int tag_index_fragment) {
		Intent intent = new Intent(sActivity, MessageActivity.class);
		intent.putExtra(MessageActivity.TAG_INDEX_FRAGMENT,tag_index_fragment);
		startActivity(intent);
		AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
	}

	/**
	 * The order fixes the row positions used by the click handler and getView. Row 0 is tag A,
	 * rows 1 to 3 need login, row 4 is tag B and row 5 is the last row.
	 */
	public void setData() {
		list.clear();
		listTag.clear();
		list.add("A");
		listTag.add("A");
		list.add("新评论");
		list.add("新点赞");
		list.add("新粉丝");
		list.add("B");
		listTag.add("B");
		list.add("官方消息");
	}
	
	/**
	 * Header rows are detected by finding their text in listTag, so an item whose title equals a
	 * tag renders as a header.
	 */
	private class GroupListAdapter extends ArrayAdapter<String>{
		private List<String> listTitle = null;
		private List<String> listTag = null;
		private MessageNums nums = null;

		public GroupListAdapter(Context context, List<String> objects, List<String> tags, MessageNums nums){
			super(context, 0, objects);
			listTitle = objects;
			listTag = tags;
			this.nums = nums;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// Header rows cannot be clicked.
			if(listTag.contains(getItem(position))) return false;
			else return super.isEnabled(position);
		}
	
		@Override
		public int getCount() {
			return listTitle == null ? 0 : listTitle.size();
		}
		
		@Override
		public int getViewTypeCount() {
			// Must stay above the largest value getItemViewType returns: 0 for headers, 1 to 3 by
			// position, and 4 for row 5.
			return 5;
		}
		
		@Override
		public int getItemViewType(int position) {
			if(listTag.contains(getItem(position))) return 0;
			// Row 5 maps to 4 because view types must be below getViewTypeCount (5).
			return position == 5 ? 4 : position;
		}
	
		class ViewHolder{
			public ImageView imgIcon = null;
			public TextView labTitle = null;
			public TextView labNum = null;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.i("message", "This is position:" + position);
			ViewHolder holder = null;
			// The layout is chosen by position. Recycled views still match because each position
			// has its own view type.
			if(convertView == null){
				Log.d("message", "convertView == null,Then inflate and findViewById");
				if(listTag.contains(getItem(position))) {
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.group_list_item_tag, null);
				} else if(position == 1) {
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_message_up, null);
				} else if(position == 2) {
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_message_up_duan, null);
				} else if(position == 3) {
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_message_up_duan_down, null);
				} else if(position == 5) {
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_message_up_down, null);
				}
				holder = new ViewHolder();
				holder.imgIcon = (ImageView) convertView.findViewById(R.id.list_item_msg_icon);
				holder.labTitle = (TextView) convertView.findViewById(R.id.list_item_msg_text);
				holder.labNum = (TextView) convertView.findViewById(R.id.list_item_msg_num);
				convertView.setTag(holder);
			} else {
				Log.d("message", "convertView != null,Then findViewById(get Holder)");
				holder = (ViewHolder) convertView.getTag();
			}
			if(convertView != null){
				Log.d("message", "convertView != null,Then SetValue");
				Bitmap bmp = null;
				// The icon is decoded and rounded with radius 5 on every bind.
				if(position == 1) {
					bmp = BitmapFactory.decodeResource(sActivity.getResources(), R.drawable.message_ping);
					bmp = YSImageHandler.toRoundCorner(bmp, 5); 
					holder.imgIcon.setImageBitmap(bmp);
					// The badge shows only when logged in and the count is above 0. Otherwise
					// INVISIBLE hides it but keeps its space.
					if(YSGlobal.bLogin && null != nums && nums.pingNum > 0) {
						holder.labNum.setVisibility(View.VISIBLE);
						holder.labNum.setText(String.valueOf(nums.pingNum));
					} else {
						holder.labNum.setVisibility(View.INVISIBLE);
					}
				} else if(position == 2) {
					bmp = BitmapFactory.decodeResource(sActivity.getResources(), R.drawable.message_zan);
					bmp = YSImageHandler.toRoundCorner(bmp, 5); 
					holder.imgIcon.setImageBitmap(bmp);
					if(YSGlobal.bLogin && null != nums && nums.zanNum > 0) {
						holder.labNum.setVisibility(View.VISIBLE);
						holder.labNum.setText(String.valueOf(nums.zanNum));
					} else {
						holder.labNum.setVisibility(View.INVISIBLE);
					}
				} else if(position == 3) {
					bmp = BitmapFactory.decodeResource(sActivity.getResources(), R.drawable.message_fans);
					bmp = YSImageHandler.toRoundCorner(bmp, 5); 
					holder.imgIcon.setImageBitmap(bmp);
					if(YSGlobal.bLogin && null != nums && nums.fansNum > 0) {
						holder.labNum.setVisibility(View.VISIBLE);
						holder.labNum.setText(String.valueOf(nums.fansNum));
					} else {
						holder.labNum.setVisibility(View.INVISIBLE);
					}
				} else if(position == 5) {
					if(position == 5) {
						bmp = BitmapFactory.decodeResource(sActivity.getResources(), R.drawable.message_guan);
					} else {
						bmp = BitmapFactory.decodeResource(sActivity.getResources(), R.drawable.message_guan);
					}
					bmp = YSImageHandler.toRoundCorner(bmp, 5); 
					holder.imgIcon.setImageBitmap(bmp);
					// The last row's count shows without login, matching its click handling.
					if(null != nums && nums.guanNum > 0) {
						holder.labNum.setVisibility(View.VISIBLE);
						holder.labNum.setText(String.valueOf(nums.guanNum));
					} else {
						holder.labNum.setVisibility(View.INVISIBLE);
					}
				}
				// Header rows 0 and 4 keep the text from their layout.
				if(position != 0 && position != 4 && position != 6)
					holder.labTitle.setText(getItem(position));
			}
			return convertView;
		}
	}

	/*
	 * 异步获取滚动文字
	 * */
	public class MyAsyncTask extends AsyncTask<Integer, Integer, String> {
		/**
		 * nIndex carries the request type to onPostExecute. bGetTextOK becomes true only after an
		 * HTTP 200 body has been read.
		 */
		Integer nIndex=-1;
		boolean bGetTextOK=false;
		@Override
		protected String doInBackground(Integer... params) {
			String strResult="";
			bGetTextOK=false;
			if (params.length>0) {
				nIndex = params[0];
				if (nIndex==4) {
					strResult = updateRunText();
				}
			}
			return strResult;
		}
		
		private String updateRunText() {
			HttpClient httpClient=new DefaultHttpClient();
			// A 3000 ms limit applies to connecting, reading and waiting for a pooled connection.
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 3000);
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000);
			ConnManagerParams.setTimeout(httpClient.getParams(), 3000);
			HttpPost httpPost=new HttpPost("http://www.server.example:9999/RunText.ashx");
			List<NameValuePair> myParams = new ArrayList<NameValuePair>();
			String strCity = YSFunctions.getSharedPreferences(sActivity, "key_local_city");
			myParams.add(new BasicNameValuePair("city", strCity));
			myParams.add(new BasicNameValuePair("osType", "ysANDROID"));
			HttpEntity entity;
			try {
				entity = new UrlEncodedFormEntity(myParams, "UTF-8");
				httpPost.setEntity(entity);
				HttpResponse httpResponse=httpClient.execute(httpPost);
				// Any status other than 200, or any exception, ends in an empty string with
				// bGetTextOK still false.
				if (httpResponse.getStatusLine().getStatusCode() == 200) {		
					String response=EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
					bGetTextOK = true;
					return response;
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
		
		@Override
		protected void onPostExecute(String result) {
			if (nIndex==4) {
				try {
					// Expects a JSON array whose items are [message, find text]. An empty result
					// throws JSONException, which is caught, so nothing is stored.
					JSONArray arr = new JSONArray(result);
					if (bGetTextOK) {
						String strMsg = YSFunctions.getSharedPreferences(sActivity, "Key_Run_Text_Msg");
						String strFind = YSFunctions.getSharedPreferences(sActivity, "Key_Run_Text_Find");
						String strNewMsg = arr.getString(0);
						String strNewFind = arr.getString(1);
						// Only changed values are written, and the banner is redrawn only when the
						// message text changed.
						if (!strMsg.equals(strNewMsg)) {
							YSFunctions.setSharedPreferences(sActivity, "Key_Run_Text_Msg", arr.getString(0));
							setRunText();
						}
						if (!strFind.equals(strNewFind)) {
							YSFunctions.setSharedPreferences(sActivity, "Key_Run_Text_Find", arr.getString(1));
						}
						bGetTextOK=false;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			super.onPostExecute(result);
		}
	}
	 
}
