/*
 * Shows a pull-to-refresh list of the users that one user follows and lets the viewer follow or
 * unfollow each of them. A fetch runs through MyListAdapter.loadData, which starts a MyAsyncTask.
 * That task posts the list request on a background thread, parses the JSON into FansBlock rows,
 * and merges them into listFocus on the UI thread. Paging depends on shared fields: strTimeBegin
 * is the time cursor and bReload marks a pull-down that must clear the list. Tapping a row's focus
 * icon updates the row's nFocusType and the cached counters in shared preferences, then sends the
 * change to the server on a separate thread.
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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FocusFragment extends Fragment {

	/**
	 * One row of the list as parsed from the server; nFocusType uses the same 0 to 3 codes as
	 * nFocusChange, and strImgHead is the local cache path while strImageHeadUrl is the remote
	 * address of the same head image.
	 */
	private class FansBlock {
		public String strUserID;
		public String strNickname;
		public String strImgHead;
		public String strSignature;
		public String strSex;
		public int nFocusType;
		public String strImageHeadUrl;

	}

	private FragmentManager fragmentManager;
	TextView labNoFans= null;
	ProgressBar progressBar;
	private MyListAdapter adapter = null;// [listview适配器]
	private PullToRefreshListView listView = null;// [列表]
	/**
	 * Shared backing list: the adapter holds this same instance, so every add, remove or clear
	 * here must be followed by notifyDataSetChanged on the UI thread.
	 */
	private List<FansBlock> listFocus = new ArrayList<FocusFragment.FansBlock>();
	/**
	 * Paging cursor sent as beginTime; it starts at creation time, is reset to now on pull-down
	 * and is overwritten with each loaded entry's ysFocusTime.
	 */
	String strTimeBegin = YSFunctions.getCurrentTime();
	/**
	 * Static, so one flag is shared by every instance of this fragment; set by pull-down and
	 * consumed by the next response that reaches the parsing step.
	 */
	static boolean bReload = false;
	String strUrl = "http://www.app-server.example:9999/FocusFansList.ashx";
	boolean bHaveLoadAll = false;
	/**
	 * Target relation computed by a click and read later by addFocus and its background thread,
	 * which sends it as focusType.
	 */
	int nFocusChange = -1;// 0 无关系,1 已关注,2 被关注,3 互相关注
	private Activity sActivity;// [被加入的活动]
	
	/**
	 * User whose follow list is shown; when empty, the list request falls back to the logged-in
	 * user's ID.
	 */
	String strCurrentUserID = "";

	/**
	 * The platform recreates fragments through the no-argument constructor, so sActivity and
	 * fragmentManager are also set in onAttach.
	 */
	public FocusFragment() {
	}

	public FocusFragment(Activity activity) {
		this.sActivity = activity;
		this.fragmentManager = sActivity.getFragmentManager();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Re-set here so a fragment built without the activity constructor still has sActivity
		// before onCreateView uses it.
		this.sActivity = activity;
		this.fragmentManager = sActivity.getFragmentManager();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_focus, container, false);
		this.progressBar = (ProgressBar) view
				.findViewById(R.id.fragment_focus_progressBar1);
		this.labNoFans=(TextView)view.findViewById(R.id.fragment_focus_no);
		labNoFans.setVisibility(View.INVISIBLE);
		labNoFans.setText("%>_<%暂无关注");
		
		// Requires arguments carrying a String under MyPageFragment.User_ID; a missing argument
		// leaves the field null and the empty check in the list request would then fail.
		strCurrentUserID=(String)getArguments().get(MyPageFragment.User_ID);

		// init
		this.initListView(view);
		// Adapter data load starts inside initListView, before setAdapter below; this is harmless
		// because results are only merged in onPostExecute on the UI thread.
		this.handlerBack(view);

		// init adapter
		this.listView.setAdapter(adapter);

		return view;
	}

	private void initListView(View view) {
		// Passes listFocus itself, so the adapter and the fragment share one list instance.
		this.adapter = new MyListAdapter(this.sActivity, 0, this.listFocus);
		this.listView = (PullToRefreshListView) view
				.findViewById(R.id.fragment_focus_listView);
		// First page: strTimeBegin still holds the creation time and bReload is false, so rows are
		// appended to the empty list.
		this.adapter.loadData();

		// --设置可以上拉下拉
		this.listView.setMode(PullToRefreshBase.Mode.BOTH);
		// Both ends of the list get their own labels, matching Mode.BOTH set just above.
		this.initIndicator();
		this.listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				Log.d("TAG", "onPullDownToRefresh");
				// Resetting the cursor to now and flagging a reload makes the next response
				// replace the list rather than extend it.
				bReload = true;
				strTimeBegin = YSFunctions.getCurrentTime();
				adapter.loadData();

			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				Log.d("TAG", "onPullUpToRefresh");
				// Keeps the cursor from the last loaded entry, so the request continues after the
				// rows already shown.
				adapter.loadData();

			}

		});

		this.handlerItemClicked();
	}

	private void initIndicator() {
		ILoadingLayout startLabels = this.listView.getLoadingLayoutProxy(true,
				false);
		startLabels.setPullLabel("继续下拉...");// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel("正在刷新...");// 刷新时
		startLabels.setReleaseLabel("松开刷新...");// 下拉达到一定距离时，显示的提示

		ILoadingLayout endLabels = this.listView.getLoadingLayoutProxy(false,
				true);
		endLabels.setPullLabel("继续上拉...");// 刚上拉时，显示的提示
		endLabels.setRefreshingLabel("正在刷新...");// 刷新时
		endLabels.setReleaseLabel("松开刷新...");// 上拉达到一定距离时，显示的提示
	}

	// [响应点击listview事件]
	private void handlerItemClicked() {
		// [响应点击事件]
		this.listView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						// Item positions include the list's header row, so the data index is
						// position minus one; for example, the first user row arrives as position
						// 1 and maps to listFocus index 0.
						FansBlock block = listFocus.get(position - 1);
						String strUserIDString = YSFunctions.getSharedPreferences(sActivity, "ysUserID");
						// Tapping one's own row opens nothing; any other user opens the profile
						// page with that user's ID, nickname and head image paths.
						if(!strUserIDString.equals(block.strUserID)){
							OneTopicInfo topicInfo = new OneTopicInfo();
							FansBlock myBlock = listFocus.get(position - 1);
							topicInfo.ysUserID = myBlock.strUserID;
							topicInfo.ysUserNickname = myBlock.strNickname;
							topicInfo.ysUserPhoto = myBlock.strImgHead;
							topicInfo.ysUserPhotoURL = myBlock.strImageHeadUrl;
							Intent intent = new Intent(sActivity,MyPageActivity.class);// [进入详情页]
							intent.putExtra("tag_topic", topicInfo);
							startActivity(intent);
							AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
						}

					}
				});
	}

	// [响应返回事件]
	private void handlerBack(View view) {
		ImageView back = (ImageView) (view.findViewById(R.id.fragment_focus_back));

		// [响应事件]
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 采用原生Activity的finish()方法
				sActivity.finish();
				// Must follow finish() so the exit uses the slide-right animation pair.
				sActivity.overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
		});
	}

	/**
	 * Caches the row's child views on the row via setTag, so recycled rows skip the findViewById
	 * calls.
	 */
	public class ViewHolder {
		public TextView nickname;
		public ImageView imgHead;
		public ImageView imgSex;
		public ImageView imgFocus;
		public TextView labSignature;
	}

	public class MyListAdapter extends ArrayAdapter<FansBlock> {
		private LayoutInflater mInflater;
		private List<FocusFragment.FansBlock> mList;

		public MyListAdapter(Context context, int resource, List<FocusFragment.FansBlock> objects) {
			super(context, resource, objects);
			this.mInflater = LayoutInflater.from(context);
			mList = objects;
		}

		@Override
		public int getCount() {
			// A null list counts as zero rows rather than failing.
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
			// A fresh row is inflated and its holder stored as its tag; a recycled row reuses the
			// stored holder.
			if (convertView == null) {
				Log.d("message", "convertView == null,Then inflate and findViewById");
				convertView = this.mInflater.inflate(R.layout.list_item_fans, null);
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

				// 每次绑定当前行的关注, 以免复用的行操作到旧的关注
				this.handlerFocusImage(holder.imgFocus, position);

				// init *头像
				holder.imgHead.setTag(position);
				// Uses the cached head file when it decodes; otherwise the default head is shown
				// at once and a download is started with the view, local path, URL, corner radius
				// 10 and position.
				Bitmap bmp = BitmapFactory.decodeFile(fans.strImgHead);
				if (bmp != null) {
					bmp = YSImageHandler.toRoundCorner(bmp, 10);
					if (bmp != null) {
						holder.imgHead.setImageBitmap(bmp);
					}
				} else {
					Bitmap bmp1 = BitmapFactory
							.decodeResource(
									sActivity.getResources(),
									R.drawable.default_head);
					bmp1 = YSImageHandler.toRoundCorner(bmp1, 10);
					holder.imgHead.setImageBitmap(bmp1);
					com.fenvoza.campus_ads.ysclasses.ImageDownloadTask task = new com.fenvoza.campus_ads.ysclasses.ImageDownloadTask();
					task.execute(holder.imgHead, fans.strImgHead,
							fans.strImageHeadUrl, 10, position);
				}

				holder.nickname.setText(fans.strNickname);

				// 设置性别图标
				if (fans.strSex.equals("男")) {
					holder.imgSex.setImageResource(R.drawable.boy);
				} else {
					holder.imgSex.setImageResource(R.drawable.girl);
				}

				// 设置签名
				holder.labSignature.setText(fans.strSignature);

				// 设置关注图标
				String strUserID = YSFunctions.getSharedPreferences(sActivity,
						"ysUserID");
				// The logged-in user's own row gets no focus icon update; types 0 and 2 show the
				// add icon, 1 shows followed, 3 shows mutual.
				if (!strUserID.equals(fans.strUserID)) {
					if (fans.nFocusType == 0 || fans.nFocusType == 2) {
						holder.imgFocus.setImageResource(R.drawable.focus_add);
					} else if (fans.nFocusType == 1) {
						holder.imgFocus.setImageResource(R.drawable.focus_ok);
					} else if (fans.nFocusType == 3) {
						holder.imgFocus.setImageResource(R.drawable.focus_all);
					}
				}

			}
			return convertView;
		}

		/**
		 * Starts the inner download task with arguments in the order it expects: row data, target
		 * view, then index.
		 */
		public void setViewImage(ImageView v, FocusFragment.FansBlock block, int index) {
			ImageDownloadTask task = new ImageDownloadTask();
			task.execute(block, v, index);
		}

		// 加载数据2
		public void loadData() {
			YSFunctions.checkNetWork(sActivity);
			// The bar is hidden again only in MyAsyncTask.onPostExecute, which also ends the
			// pull-to-refresh animation.
			progressBar.setVisibility(View.VISIBLE);
			MyAsyncTask asyncTask = new MyAsyncTask();
			asyncTask.execute();
		}



		// [响应关注图标事件]
		private void handlerFocusImage(ImageView imgF,
				int position) {
			// Copies into finals so the click listener keeps this row's data; the listener is
			// rebound on every getView, so a recycled view acts on its current row.
			final int index = position;
			final FansBlock fans = getItem(position);
			final ImageView imgFocus = imgF;
			imgFocus.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// [关注]
					if (fans.nFocusType == 0) {
						nFocusChange = 1;
						imgFocus.setImageResource(R.drawable.focus_ok);
						YSFunctions.popView(sActivity, "关注成功!");
						addFans();
						addFocus(fans);
					}

					else if (fans.nFocusType == 1 || fans.nFocusType == 3) {
						AlertDialog alertDialog = new AlertDialog.Builder(
								sActivity).create();
						alertDialog.setTitle("提醒");
						alertDialog.setMessage("确定要取消该关注?？");
						alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
								"取消", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										alertDialog.dismiss();
									}
								});

						alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
								"确定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										if (fans.nFocusType == 1) {
											nFocusChange = 0;
										} else if (fans.nFocusType == 3)
											nFocusChange = 2;

										String strID=YSFunctions.getSharedPreferences(sActivity, "ysUserID");
										// Only when viewing one's own follow list is the
										// unfollowed row removed, using the index captured when
										// the row was bound.
										if(strID.equals(strCurrentUserID)){
											listFocus.remove(index);
											adapter.notifyDataSetChanged();
										}
										
										// Decrements the cached follow count locally; a successful
										// server reply overwrites it in addFocus with the server's
										// value.
										int n=YSFunctions.getSharedPreferencesInt(sActivity, "ysFocusCount");
										YSFunctions.setSharedPreferences(sActivity, "ysFocusCount", n-1);
										

										imgFocus.setImageResource(R.drawable.focus_add);
										YSFunctions.popView(sActivity,
												"取消关注成功!");
										addFocus(fans);
										alertDialog.dismiss();
									}
								});
						alertDialog.show();

					} else if (fans.nFocusType == 2) {
						nFocusChange = 3;
						YSFunctions.popView(sActivity, "关注成功!");
						imgFocus.setImageResource(R.drawable.focus_all);
						addFans();
						addFocus(fans);
					}
				}
			});
		}

		// ysFocusCount++
		private void addFans() {
			// Pre-increment, so the stored value is the old count plus one; for example, 4 becomes
			// 5.
			int n = YSFunctions.getSharedPreferencesInt(sActivity,
					"ysFocusCount");
			YSFunctions.setSharedPreferences(sActivity, "ysFocusCount", ++n);
		}

		private void addFocus(FansBlock fans) {
			// Copies the pending relation into the row first, so the next getView or click sees
			// the new state even before the server answers.
			fans.nFocusType = nFocusChange;

			String strUserID = fans.strUserID;
			String strId = YSFunctions.getSharedPreferences(sActivity,
					"ysUserID");
			// Without a logged-in ID or a target ID, no request is sent, although the row's type
			// was already changed above.
			if (strId.isEmpty()) {
				YSFunctions.popWarnView(sActivity, "请先登录!");

			} else if (strUserID.isEmpty()) {
				YSFunctions.popWarnView(sActivity, "未知异常!");

			} else {
				new YSThread(strUserID) {
					@Override
					public void run() {
						HttpClient httpClient = new DefaultHttpClient();
						HttpConnectionParams.setConnectionTimeout(
								httpClient.getParams(), 3000); // 连接超时
						HttpConnectionParams.setSoTimeout(
								httpClient.getParams(), 3000); // 请求超时
						ConnManagerParams.setTimeout(httpClient.getParams(),
								3000);
						HttpPost httpPost = new HttpPost(
								"http://www.app-server.example:9999/FocusAdd.ashx");
						List<NameValuePair> myParams = new ArrayList<NameValuePair>();

						// params:strUserID+nType
						String strUserID = (String) this.object;
						String strUserIDFans = YSFunctions
								.getSharedPreferences(sActivity, "ysUserID");
						// nFocusChange is read when this thread runs, not when it was started.
						String strFocusType = String.valueOf(nFocusChange);
						myParams.add(new BasicNameValuePair("userId", strUserID));
						myParams.add(new BasicNameValuePair("userIdFans",
								strUserIDFans));
						myParams.add(new BasicNameValuePair("focusType",
								strFocusType));
						myParams.add(new BasicNameValuePair("osType",
								"ysANDROID"));

						try {
							HttpEntity entity = new UrlEncodedFormEntity(
									myParams, HTTP.UTF_8);
							httpPost.setEntity(entity);
							HttpResponse httpResponse = httpClient
									.execute(httpPost);
							if (httpResponse.getStatusLine().getStatusCode() == 200) {
								String result = EntityUtils.toString(
										httpResponse.getEntity(), HTTP.UTF_8);
								// The reply is either the text 2001, logged as failure, or a JSON
								// object whose topic, focus and fans counters are copied into
								// shared preferences.
								if (result.equals("2001")) {
									Log.d("PingLunFragment", "关注操作失败!");
								} else {
									Log.d("PingLunFragment", "关注操作成功！");
									try {
										JSONObject tffDir = new JSONObject(
												result);
										// Any missing counter key throws JSONException, so
										// counters read before it are kept and the rest are
										// skipped.
										if (tffDir != null) {
											int nTopicCount = tffDir
													.getInt("ysTopicCount1");
											YSFunctions
													.setSharedPreferences(
															sActivity,
															"ysTopicCount1",
															nTopicCount);
											nTopicCount = tffDir
													.getInt("ysTopicCount2");
											YSFunctions
													.setSharedPreferences(
															sActivity,
															"ysTopicCount2",
															nTopicCount);
											nTopicCount = tffDir
													.getInt("ysTopicCount3");
											YSFunctions
													.setSharedPreferences(
															sActivity,
															"ysTopicCount3",
															nTopicCount);
											nTopicCount = tffDir
													.getInt("ysTopicCount4");
											YSFunctions
													.setSharedPreferences(
															sActivity,
															"ysTopicCount4",
															nTopicCount);
											
											nTopicCount=tffDir.getInt("ysFocusCount");
											YSFunctions.setSharedPreferences(sActivity, "ysFocusCount", nTopicCount);
											nTopicCount=tffDir.getInt("ysFansCount");
											YSFunctions.setSharedPreferences(sActivity, "ysFansCount", nTopicCount);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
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
				}.start();
			}
		}

		/**
		 * Parameters arrive as row data, target view and index; the bitmap is returned to
		 * onPostExecute, which sets it on the view on the UI thread.
		 */
		private class ImageDownloadTask extends
				AsyncTask<Object, Object, Bitmap> {
			private ImageView imageView = null;
			private int index = -1;

			public ImageDownloadTask() {

			}

			@Override
			protected Bitmap doInBackground(Object... params) {
				Bitmap bmp = null;

				// params: 0 FansBlock, 1 ImageView, 2 index
				imageView = (ImageView) params[1];
				FocusFragment.FansBlock block = (FocusFragment.FansBlock) params[0];
				index = (Integer) params[2];

				try {
					// Work happens only when the index is 0; any other index returns null.
					if (index == 0) {
						File file = new File(block.strImgHead);
						// A missing cache file triggers a network read, and the decoded image is
						// written to the cache path when MainActivity.sNetOk is set and decoding
						// succeeded.
						if (file.exists() == false) {
							URL url = new URL(block.strImageHeadUrl);
							InputStream inputStream = url.openStream();
							try {
								byte[] imgData = YSImageHandler
										.readInputStream(inputStream);
								bmp = BitmapFactory.decodeByteArray(imgData, 0,
										imgData.length);
								// [判断网络连接状态]
								if (MainActivity.sNetOk && bmp != null) {
									YSFunctions.saveBitmap(bmp,
											block.strImgHead);
								}

							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							bmp = BitmapFactory.decodeFile(block.strImgHead);
						}
					}

				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				return bmp;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				imageView.setImageBitmap(result);
			}
		}

		// [重写数组适配器](最后一项使用取消样式)
		private class MyArrayAdapter extends ArrayAdapter<String> {
			public MyArrayAdapter(Context context, int resource, String[] arr) {
				super(context, resource, arr);
			}

			@Override
			public boolean isEnabled(int position) {
				return super.isEnabled(position);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = null;
				if (position != (this.getCount() - 1)) {
					view = LayoutInflater.from(sActivity).inflate(
							R.layout.list_item_middle, null);
					TextView textView = (TextView) view
							.findViewById(R.id.list_item_middle_text);
					textView.setText(this.getItem(position));

				} else {
					view = LayoutInflater.from(sActivity).inflate(
							R.layout.list_item_cancel, null);
					TextView textView = (TextView) view
							.findViewById(R.id.list_item_cancel_text);
					textView.setText(this.getItem(position));
				}
				return view;
			}

		}

	}

	public class MyAsyncTask extends AsyncTask<String, Integer, String> {
		/**
		 * Rows parsed by this run; they are merged into listFocus only in onPostExecute, because
		 * doInBackground must not touch the adapter's list.
		 */
		private List<FansBlock> listNew = new ArrayList<FansBlock>();
		/**
		 * Set when this run consumed a pull-down reload, so the old rows are cleared before
		 * merging.
		 */
		private boolean bClear = false;

		@Override
		protected String doInBackground(String... URL) {
			// Runs the blocking HTTP request off the UI thread; the return value is not used.
			this.loadData();
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			if (adapter != null) {
				if (bClear) {
					listFocus.clear();
				}
				// Skips rows whose user ID is already listed, so overlapping pages do not
				// duplicate users.
				for (FansBlock block : listNew) {
					if (isExistID(block)==false)
						listFocus.add(block);

					// With exactly one entry in the response, finding it in listFocus marks
					// bHaveLoadAll, which triggers the one-time notice below.
					if (listNew.size() == 1) {
						if (isExistID(block))
							bHaveLoadAll = true;
					}
				}
				adapter.notifyDataSetChanged();
				progressBar.setVisibility(View.INVISIBLE);

				// The empty label follows the merged list size, so a failed or empty fetch on an
				// empty list shows it.
				if (listFocus.size() == 0) {
					labNoFans.setVisibility(View.VISIBLE);
				}else {
					labNoFans.setVisibility(View.INVISIBLE);
				}
				listView.onRefreshComplete();// [上拉、下拉停止]

				if (bHaveLoadAll) {
					bHaveLoadAll = false;
					YSFunctions.popView(sActivity, "已加载全部关注");
				}
			}

			super.onPostExecute(result);
		}

		/**
		 * Builds the list request from the viewed user, the logged-in user, the time cursor and a
		 * fixed type 0, then parses the reply into listNew.
		 */
		private void loadData() {
			HttpClient httpClient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
					3000); // 连接超时
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000); // 请求超时
			ConnManagerParams.setTimeout(httpClient.getParams(), 3000);
			HttpPost httpPost = new HttpPost(strUrl);

			// 设置请求参数
			List<NameValuePair> myParams = new ArrayList<NameValuePair>();
			String strId = YSFunctions.getSharedPreferences(sActivity,
					"ysUserID");
			if(strCurrentUserID.isEmpty()){
				strCurrentUserID=strId;
			}
					
			myParams.add(new BasicNameValuePair("userId", strCurrentUserID));
			myParams.add(new BasicNameValuePair("userIdFans", strId));
			myParams.add(new BasicNameValuePair("beginTime", strTimeBegin));
			myParams.add(new BasicNameValuePair("ffType", "0"));
			myParams.add(new BasicNameValuePair("osType", "ysANDROID"));
			try {

				HttpEntity entity = new UrlEncodedFormEntity(myParams,
						HTTP.UTF_8);
				httpPost.setEntity(entity);

				HttpResponse httpResponse = httpClient.execute(httpPost);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					String result = EntityUtils.toString(
							httpResponse.getEntity(), HTTP.UTF_8);
					// An empty reply leaves listNew empty and keeps bReload pending, so a later
					// response still clears the list.
					if (result.isEmpty()) {
						return;
					}

					try {
						if (bReload) {
							bReload = false;
							bClear = true;
						}

						JSONArray arrBlock = new JSONArray(result);
						JSONObject blockDir = null;
						// The first element's ysCount is stored as the cached follow count, with
						// negatives clamped to 0; for example, -1 is stored as 0.
						if (arrBlock.length() > 0) {
							blockDir = arrBlock.getJSONObject(0);

							int n = blockDir.getInt("ysCount");
							if (n < 0) {
								n = 0;
							}
							YSFunctions.setSharedPreferences(sActivity,
									"ysFocusCount", n);
						}

						for (int i = 0; i < arrBlock.length(); ++i) {
							blockDir = arrBlock.getJSONObject(i);
							FansBlock block = new FansBlock();

							block.strUserID = blockDir.getString("ysUserID");
							block.strNickname = blockDir
									.getString("ysUserNickname");
							block.strSignature = blockDir
									.getString("ysUserSignature");
							block.strSex = blockDir.getString("ysUserSex");
							block.nFocusType = blockDir.getInt("ysFocusType");
							// Each row moves the cursor forward, so after the loop it holds the
							// last entry's time, which the next pull-up sends.
							strTimeBegin = blockDir.getString("ysFocusTime");

							// 格式化图片
							String strUserPhotoURL = String.format("%s%s",
									"http://www.app-server.example:9999/", blockDir.get("ysUserPhoto"));
							String[] arrTemp = strUserPhotoURL.split("/");
							String strUserPhoto = String.format("%s%s",
									"/data/data/com.fenvoza.campus_ads/files/temp/",
									arrTemp[arrTemp.length - 1]);
							block.strImgHead = strUserPhoto;
							block.strImageHeadUrl = strUserPhotoURL;

							// Rows are added one by one, so a JSONException partway keeps the rows
							// parsed before it.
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

		// 判断元素是否已经存在
		Boolean isExistID(FocusFragment.FansBlock blockT) {
			Boolean b = false;

			for (int i = 0; i < listFocus.size(); ++i) {
				FansBlock block = listFocus.get(i);
				if (block.strUserID.equals(blockT.strUserID)) {
					b = true;
					break;
				}
			}

			return b;
		}
	}
	
	// [创建Fragment]
	private void createFragment(int nPosition) {
		Fragment fragment = fragmentManager
				.findFragmentById(R.id.fragment_container_friendquan);
		Fragment mFragment = null;

		// 第一次加载第一个fragment，需要添加到视图中，之后就不用add了
		if (fragment == null) {
			// The first time, the fragment is added to the empty container; later calls replace it
			// with slide animations and push the change on the back stack so Back restores the
			// previous fragment.
			fragmentManager.beginTransaction()
					.add(R.id.fragment_container_friendquan, mFragment)
					.commit();
		} else {
			// 替换fragment
			FragmentTransaction transaction = fragmentManager
					.beginTransaction();
			transaction.setCustomAnimations(R.animator.fragment_slide_left_enter,
					R.animator.fragment_slide_left_exit,
					R.animator.fragment_slide_right_enter,
					R.animator.fragment_slide_right_exit);
			transaction.replace(R.id.fragment_container_friendquan, mFragment);// (ID,Fragment)全部都会添加到同一个ID中
			// 将事务加到回退栈中，实现fragment的回退
			transaction.addToBackStack(null);
			// 提交事务
			transaction.commit();

		}
	}
}
