/*
 * Shows a pull-to-refresh list of official messages fetched from a server by form POST. The first
 * view creation and every pull go through MyListAdapter.loadData, which shows the progress bar and
 * starts a MyAsyncTask. On its worker thread the task posts beginTime and osType, then parses a
 * JSON array of ysTime/ysMessage objects into its own list. onPostExecute merges those items into
 * listMessage, the list the adapter displays. strTimeBegin is a paging cursor shared by all pulls:
 * pull-down resets it to now and sets bReload so the next result replaces the list, while each
 * parsed item moves it to that item's time so pull-up continues from there.
 */
package com.fenvoza.campus_ads.message;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.fenvoza.campus_ads.MainActivity;
import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.YSImageHandler;
import com.fenvoza.campus_ads.ysclasses.YSFunctions;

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
import org.json.JSONObject;

public class GuanFragment extends Fragment {
	private Activity sActivity;
	private FragmentManager fragmentManager;
	TextView labNoGuan = null;

	private class GuanMessageBlock {
		public String strMessage;
		public String strTime;
	}

	private MyListAdapter adapter = null;
	private PullToRefreshListView listView = null;
	/**
	 * Backing list shared by reference with MyListAdapter; only onPostExecute adds to it or clears
	 * it.
	 */
	private List<GuanMessageBlock> listMessage = new ArrayList<GuanMessageBlock>();
	ProgressBar progressBar;
	/**
	 * Paging cursor sent as beginTime: it starts at the time the fragment object is built, is
	 * reset to now on pull-down, and is advanced to each received item's ysTime.
	 */
	String strTimeBegin = YSFunctions.getCurrentTime();
	String strUrl = "http://www.app-server.example:9999/MessageGuan.ashx";
	/**
	 * Set by pull-down and consumed by the worker once a 200 response arrives, where it becomes
	 * that task's bClear; if the request fails it stays set, so a later load clears instead.
	 */
	boolean bReload = false;
	/**
	 * Set by the worker when a 200 response has an empty body while the list already holds items;
	 * onPostExecute reports it once through YSFunctions.popView and resets it.
	 */
	boolean bHaveLoadAll = false;

	/**
	 * The no-arg constructor below leaves these fields unset, but onAttach assigns the same two
	 * fields again, so both construction paths end with the activity stored.
	 */
	public GuanFragment(Activity activity) {
		this.sActivity = activity;
		fragmentManager = sActivity.getFragmentManager();
	}

	public GuanFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.sActivity = activity;
		fragmentManager = sActivity.getFragmentManager();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 获取官方消息容器
		View view = inflater.inflate(R.layout.fragment_new_guan, container,
				false);
		// The progress bar must be looked up before initListView, because that method's first
		// loadData call makes it visible.
		progressBar = (ProgressBar) view
				.findViewById(R.id.fragment_new_guan_progressBar1);
		labNoGuan = (TextView) view.findViewById(R.id.fragment_new_guan_no);
		labNoGuan.setVisibility(View.INVISIBLE);
		labNoGuan.setText("%>_<%暂无官方消息");
		// 初始化ListView
		initListView(view);
		// 返回键
		handlerBack(view);

		listView.setAdapter(adapter);
		// 保存最后访问时间
		YSFunctions.setSharedPreferences(MainActivity.ysInstance,
				"key_guanBeginTime", YSFunctions.getCurrentTime());
		return view;
	}

	private void initListView(View view) {
		// 绑定数据源
		adapter = new MyListAdapter(sActivity, 0, listMessage);
		// 初始化自定义listview控件
		listView = (PullToRefreshListView) view
				.findViewById(R.id.fragment_new_guan_listView);

		// The first load starts here, with strTimeBegin still at construction time and bReload
		// false, so its results are appended.
		adapter.loadData();

		// 设置刷新模式
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		initIndicator();
		// 定义刷新事件
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				Log.d("TAG", "onPullDownToRefresh");
				// Pull-down sets a new cursor at now plus the reload flag, so the worker's result
				// replaces the list rather than extending it.
				bReload = true;
				strTimeBegin = YSFunctions.getCurrentTime();
				adapter.loadData();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				Log.d("TAG", "onPullUpToRefresh");
				// Pull-up keeps strTimeBegin, which the previous task left at the time of the last
				// item it parsed.
				adapter.loadData();
			}
		});
	}

	private void initIndicator() {
		// The (true, false) proxy changes only the header labels; the (false, true) proxy below
		// changes only the footer labels.
		ILoadingLayout startLabels = listView.getLoadingLayoutProxy(true,
				false);
		startLabels.setPullLabel("继续下拉...");// 刚下拉时
		startLabels.setRefreshingLabel("正在刷新...");// 刷新时
		startLabels.setReleaseLabel("松开刷新...");// 下来达到一定距离时，显示的提示

		ILoadingLayout endLabels = listView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("继续上拉...");// 刚上拉时
		endLabels.setRefreshingLabel("正在刷新...");// 刷新时
		endLabels.setReleaseLabel("松开刷新...");// 上拉达到一定距离时，显示的提示
	}

	private void handlerBack(View view) {
		ImageView back = (ImageView) view.findViewById(R.id.new_guan_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the whole host activity rather than popping this fragment.
				sActivity.finish();
				// 定义返回的动画
				sActivity.overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
		});
	}

	/**
	 * 2.自定义适配器
	 */
	public class MyListAdapter extends ArrayAdapter<GuanMessageBlock> {
		private LayoutInflater mInflater;
		private List<GuanMessageBlock> mList;

		public MyListAdapter(Context context, int resource,
				List<GuanMessageBlock> objects) {
			super(context, resource, objects);
			mInflater = LayoutInflater.from(context);
			mList = objects;
		}

		@Override
		public int getCount() {
			Log.i("message", "getCount() is Called，size=" + mList.size());
			return mList == null ? 0 : mList.size();
		}

		@Override
		public GuanMessageBlock getItem(int position) {
			return mList.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.i("message", "This is position:" + position);
			// 1.第一步，重用convertView
			ViewHolder holder;
			// New rows inflate the layout and cache their child views in the tag; recycled rows
			// only read the cached holder back.
			if (convertView == null) {
				Log.d("message", "convertView == null,Then inflate and findViewById");
				// 2.第二步，解析每一项的布局为View
				convertView = mInflater.inflate(R.layout.list_item_guan_msg,
						null);
				// 3.减少findVIewById的次数
				holder = new ViewHolder();
				holder.imgHead = (ImageView) convertView
						.findViewById(R.id.list_item_guan_msg_head);
				holder.labTime = (TextView) convertView
						.findViewById(R.id.list_item_guan_msg_time);
				holder.labMessage = (TextView) convertView
						.findViewById(R.id.list_item_guan_msg_content);
				// 将Holder存储到convertView中
				convertView.setTag(holder);
			} else {
				Log.d("message", "convertView != null,Then findViewById(get Holder)");
				holder = (ViewHolder) convertView.getTag();
			}
			// 4、为ImageView和TextView设置数据
			if (convertView != null) {
				Log.d("message", "convertView != null,Then SetValue");
				GuanMessageBlock message = getItem(position);
				// 头像
				Bitmap bmp = BitmapFactory.decodeResource(
						sActivity.getResources(), R.drawable.ic_launcher);
				if (bmp != null) {
					bmp = YSImageHandler.toCircleBitmapWithBorder(bmp, 0f, 0);
					holder.imgHead.setImageBitmap(bmp);
				}
				holder.labTime.setText(message.strTime);
				holder.labMessage.setText(message.strMessage);
			}
			return convertView;
		}

		public void loadData() {
			// Each call starts a separate task, so overlapping pulls run concurrently, each with
			// its own listNew and bClear.
			YSFunctions.checkNetWork(sActivity);
			progressBar.setVisibility(View.VISIBLE);
			new MyAsyncTask().execute();
		}

	}

	public class MyAsyncTask extends AsyncTask<String, Integer, String> {
		/**
		 * Per-task copy of the shared bReload flag, so only the task that consumed the flag clears
		 * the list.
		 */
		private boolean bClear = false;
		private List<GuanMessageBlock> listNew = new ArrayList<GuanMessageBlock>();

		@Override
		protected String doInBackground(String... params) {
			// Runs on the worker thread and collects items into listNew; listMessage, the list the
			// adapter reads, is changed only in onPostExecute on the UI thread.
			loadData();
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			// UI Operation
			if (bClear)
				listMessage.clear();
			// Blocks whose strTime matches an entry already shown are skipped, so a page that
			// starts at the cursor time does not repeat its boundary row.
			for (GuanMessageBlock block : listNew)
				if (isExistID(block) == false)
					listMessage.add(block);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
				progressBar.setVisibility(View.INVISIBLE);
				// 控制无消息显示
				if (listMessage.size() == 0) {
					labNoGuan.setVisibility(View.VISIBLE);
				} else {
					labNoGuan.setVisibility(View.INVISIBLE);
				}
				listView.onRefreshComplete();

				if (bHaveLoadAll) {
					bHaveLoadAll = false;
					YSFunctions.popView(sActivity, "已加载全部官方消息");
				}
			}
			super.onPostExecute(result);
		}

		private void loadData() {
			// 创建HttpClient对象
			HttpClient httpClient = new DefaultHttpClient();
			// Connect, socket-read and connection-manager waits are each 3000 ms; a timeout
			// surfaces as an IOException and leaves listNew empty.
			HttpConnectionParams.setConnectionTimeout(
					httpClient.getParams(), 3000);
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000);
			ConnManagerParams.setTimeout(httpClient.getParams(), 3000);
			// 创建HttpPost对象
			HttpPost httpPost = new HttpPost(strUrl);
			List<NameValuePair> myParams = new ArrayList<NameValuePair>();
			myParams.add(new BasicNameValuePair("beginTime", strTimeBegin));
			myParams.add(new BasicNameValuePair("osType", "ysANDROID"));
			try {
				HttpEntity entity = new UrlEncodedFormEntity(myParams,
						"UTF-8");
				httpPost.setEntity(entity);
				HttpResponse httpResponse = httpClient.execute(httpPost);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					String result = EntityUtils.toString(
							httpResponse.getEntity(), "UTF-8");

					// An empty body is treated as nothing more to load, but only when the list is
					// not empty; an empty first load instead shows the no-messages label.
					if (result.isEmpty() && listMessage.size() != 0)
						bHaveLoadAll = true;
					try {
						if (bReload) {
							bClear = true;
							bReload = false;
						}
						// 准备数据
						JSONArray arrBlock = new JSONArray(result);
						for (int i = 0; i < arrBlock.length(); i++) {
							// 获取每个Block
							JSONObject blockDir = arrBlock.getJSONObject(i);
							GuanMessageBlock block = new GuanMessageBlock();
							block.strTime = blockDir.getString("ysTime");

							// The cursor follows the array order: with items timed A then B, it
							// ends at B, and the next pull-up sends beginTime=B.
							strTimeBegin = block.strTime;

							block.strMessage = blockDir
									.getString("ysMessage");
							// 如果此项没有则加入Adapter
							listNew.add(block);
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
		}

		/**
		 * Linear scan that compares only strTime and returns true on the first equal time, so two
		 * messages sharing a time string count as the same entry.
		 */
		Boolean isExistID(GuanMessageBlock blockT) {
			Boolean b;
			for (int i = 0; i < listMessage.size(); i++) {
				GuanMessageBlock block = listMessage.get(i);
				if (block.strTime.equals(blockT.strTime)) {
					b = true;
					return b;
				}
			}
			b = false;
			return b;
		}

	}

	/**
	 * 3.自定义ViewHolder
	 */
	public class ViewHolder {
		public ImageView imgHead;
		public TextView labTime;
		public TextView labMessage;
	}
}
