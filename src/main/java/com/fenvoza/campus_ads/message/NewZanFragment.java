/*
 * Shows the signed-in user's list of new likes ("赞") on their posts as a pull-to-refresh list,
 * loading pages from the server on a background AsyncTask. MyAsyncTask posts the user ID and a
 * time cursor, parses the JSON reply into NewZanBlock rows, and on the UI thread merges them into
 * listZan, which MyListAdapter renders. Pull-down resets the cursor and sets the reload flag so
 * the list is replaced; pull-up keeps the cursor, which has advanced to the last like received, so
 * the next page is appended. Deleting one like or clearing all posts the change to the server on a
 * separate thread while the row is removed locally at once. Other screens can force a reload
 * through refreshData or request removal of one topic's likes through strDeleteTopicID; onResume
 * applies both.
 */
package com.fenvoza.campus_ads.message;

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
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.desarrollodroide.libraryfragmenttransactionextended.FragmentTransactionExtended;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.fenvoza.campus_ads.AnimCommon;
import com.fenvoza.campus_ads.MainActivity;
import com.fenvoza.campus_ads.MessageTopicDetailActivity;
import com.fenvoza.campus_ads.MyPageActivity;
import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.YSImageHandler;
import com.fenvoza.campus_ads.find.MyPageFragment;
import com.fenvoza.campus_ads.find.OneTopicInfo;
import com.fenvoza.campus_ads.ysclasses.YSFunctions;
import com.fenvoza.campus_ads.ysclasses.YSNumber;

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
 * Fragment that owns the like list, its adapter and the paging state; the inner adapter and task
 * classes read and write these outer fields directly.
 */
public class NewZanFragment extends Fragment {

    ProgressBar progressBar;

    TextView labNoZan = null;

	private Activity sActivity;// 创建activity
	private FragmentManager fragmentManager;// 创建fragment管理

	private MyListAdapter adapter = null;
	private PullToRefreshListView listView = null;
	/**
	 * Single backing list shared by the adapter, the load task's merge step and the delete paths;
	 * it must only be changed on the UI thread before notifyDataSetChanged is called.
	 */
	private List<NewZanBlock> listZan = new ArrayList<NewZanBlock>();
    /**
     * Paging cursor sent as beginTime; starts at the current time, then moves to the like time of
     * each parsed block, so after a page it holds the last block's time.
     */
    String strTimeBegin = YSFunctions.getCurrentTime();
    /**
     * Endpoint that MyAsyncTask.loadData posts to; its reply is expected to be a JSON array of
     * like records, or an empty body when there are no more.
     */
    String strUrl = "http://www.app-server.example:9999/MessageZanList.ashx";
	/**
	 * Static so refreshData can request a full reload from outside; the next load consumes it by
	 * setting bClearList and resetting it to false.
	 */
	static boolean bReload = false;
	/**
	 * Set by the background load when an append page comes back empty, then consumed once in
	 * onPostExecute to show the "all loaded" popup.
	 */
	boolean bHaveLoadAll = false;

	Button btnClear;

	/**
	 * Set by a long press so the click event that follows the same gesture does not also open the
	 * topic; the click handler resets it.
	 */
	boolean bLongPressed = false;

    public NewZanFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.sActivity = activity;
        this.fragmentManager = activity.getFragmentManager();
    }

    /**
     * Sets the activity and manager here too, since onCreateView and initListView need them; it
     * also resets any pending topic deletion left in the static field.
     */
    public NewZanFragment(Activity activity) {
		this.sActivity = activity;// 赋值
		this.fragmentManager = sActivity.getFragmentManager();
        strDeleteTopicID="";
	}

    /**
     * Topic ID whose likes should disappear from this list; onResume removes every matching row
     * and resets it to empty, so each request is applied once.
     */
    public static String strDeleteTopicID="";
    /**
     * Only raises the flag; the actual reload happens in onResume or the next load, which then
     * replaces the list instead of appending.
     */
    public static void refreshData(){
        bReload = true;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Creates the views first because initListView starts loading immediately and the task's
		// onPostExecute touches progressBar, labNoZan, btnClear and listView.
		View view = inflater.inflate(R.layout.fragment_new_zan, container,
				false);

        progressBar = (ProgressBar) view.findViewById(R.id.fragment_new_zan_progressBar1);
        progressBar.setVisibility(View.INVISIBLE);
		labNoZan = (TextView) view.findViewById(R.id.fragment_new_zan_no);
		labNoZan.setVisibility(View.INVISIBLE);
		labNoZan.setText("%>_<%暂无新点赞");

		initListView(view);
		handlerBack(view);
		handlerClear(view);

		listView.setAdapter(adapter);

		return view;
	}

    @Override
    public void onResume() {
        super.onResume();
        // A reload requested while this screen was away is carried out on return; loadData leaves
        // bReload set, and the task clears it when the reply arrives.
        if(bReload){
            adapter.loadData();
        }

        if(!strDeleteTopicID.isEmpty()) {

            // Removes every row of the deleted topic; after a removal the index is stepped back so
            // the element shifted into slot i is checked too. E.g. rows with topics [A, A, B] and
            // A deleted: i=0 removes, i returns to 0, removes the second A, then B stays.
            for(int i=0;i<listZan.size();++i){
                NewZanBlock delectBlock = listZan.get(i);
                if(delectBlock.strTopicID.equals(strDeleteTopicID)){
                    listZan.remove(i);
                    --i;
                }
            }

            if (listZan.size() == 0) {
                labNoZan.setVisibility(View.VISIBLE);
            }
            adapter.notifyDataSetChanged();
            strDeleteTopicID="";
        }
    }

    private void initListView(View view) {
		// The adapter wraps listZan itself, so later changes to listZan show up after
		// notifyDataSetChanged without being passed in again.
		adapter = new MyListAdapter(sActivity, 0, listZan);
		listView = (PullToRefreshListView) view
				.findViewById(R.id.fragment_new_zan_listView);

		// First page is requested here with the construction-time cursor and bReload as it stands.
		adapter.loadData();

		// BOTH enables pull-down (reload from now) and pull-up (next older page).
		listView.setMode(PullToRefreshBase.Mode.BOTH);// 上拉下拉都有

		initIndicator();// 指示器

		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				Log.d("TAG", "onPullDownToRefresh");
                // Pull-down restarts paging: the flag makes the task clear the list and the cursor
                // goes back to the current time.
                bReload = true;
				strTimeBegin = YSFunctions.getCurrentTime();
				adapter.loadData();

			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				Log.d("TAG", "onPullUpToRefresh");
				// Pull-up keeps the cursor left by the last parsed block, so the server returns
				// the page after it and the task appends it.
				adapter.loadData();
			}
		});

		handlerItemClicked();
		handlerItemLongPressed();
	}

	/**
	 * Sets separate Chinese pull, refreshing and release labels on the header (start) and footer
	 * (end) loading layouts.
	 */
	private void initIndicator() {
		ILoadingLayout startLabels = listView.getLoadingLayoutProxy(true, false);
		// 显示下拉标签
		startLabels.setPullLabel("继续下拉...");
		// 正在刷新标签
		startLabels.setRefreshingLabel("正在刷新...");
		// 释放标签
		startLabels.setReleaseLabel("松开刷新...");

		ILoadingLayout endLabels = listView
				.getLoadingLayoutProxy(false, true);
		// 显示上拉标签
		endLabels.setPullLabel("继续上拉...");
		// 正在刷新标签
		endLabels.setRefreshingLabel("正在刷新...");
		// 释放标签
		endLabels.setReleaseLabel("松开刷新...");
	}

	private void handlerBack(View view) {
		final ImageView back = (ImageView) view.findViewById(R.id.new_zan_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg) {
				// Closes the whole host activity instead of popping this fragment, with a
				// slide-right animation.
				sActivity.finish();
				sActivity.overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
		});
	}

    private void handlerClear(View view) {
        btnClear = (Button) view.findViewById(R.id.new_zan_clear);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg) {
                // The dialog appears only when rows exist; the button is also disabled by
                // onPostExecute when the list is empty.
                if(listZan.size()>0) {
                    final AlertDialog alertDialog = new AlertDialog.Builder(sActivity).create();
                    alertDialog.setTitle("提醒");
                    alertDialog.setMessage("确定要删除所有新点赞的显示？");
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    alertDialog.dismiss();
                                }
                            });
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Clears locally first, then sends the clear-all request; -1
                                    // tells updateServerZan to build a block for the current user
                                    // instead of reading a row.
                                    labNoZan.setVisibility(View.VISIBLE);
                                    listZan.clear();
                                    adapter.notifyDataSetChanged();
                                    updateServerZan(-1);

                                    alertDialog.dismiss();
                                }
                            });
                    alertDialog.show();
                }
            }
        });
    }

	private void handlerItemClicked() {
		listView.getRefreshableView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
                        // A long press returns false, so Android still delivers a click after it;
                        // this check skips that click and the line after it rearms normal clicks.
                        if(!bLongPressed) {
                            // The list's positions are one ahead of listZan's indices, so position
                            // 1 maps to listZan index 0.
                            int nIndex = position - 1;
                            NewZanBlock block = listZan.get(nIndex);

                            Intent intent = new Intent(sActivity, MessageTopicDetailActivity.class);
                            intent.putExtra(TopicDetail.TAG_User_ID_Zan, block.strUserID);
                            intent.putExtra(TopicDetail.TAG_User_ID, block.strTopicUserID);
                            intent.putExtra(TopicDetail.TAG_Topic_ID, block.strTopicID);
                            intent.putExtra(TopicDetail.TAG_Topic_Type, block.strTopicType);
                            // Type 1 is passed as a fixed extra to the detail screen together with
                            // the like's user, the topic owner, topic ID and topic type.
                            intent.putExtra(TopicDetail.TAG_Type, 1);
                            startActivity(intent);
                            AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
                        }

                        bLongPressed = false;
					}
				});
	}	
	
	private void handlerItemLongPressed(){
		listView.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
                // Same one-row offset as the click handler; the index is captured now and used
                // later when the dialog's confirm button is pressed.
                final int index = position - 1;
                bLongPressed = true;
				Log.d("LongPress", "setOnItemLongClickListener is Called!");

				final AlertDialog dialog = new AlertDialog.Builder(sActivity).create();
				dialog.setTitle("提醒");
				dialog.setMessage("您确定要删除该条点赞的显示？");
				dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
                                updateServerZan(index);

								dialog.dismiss();
							}
						});
				dialog.show();	
				// Returning false leaves the event unconsumed, which is why bLongPressed is needed
				// to suppress the following click.
				return false;
			}
		});
	}

    /**
     * @param index 若index为-1则专指清空新点赞，否者项为删除新点赞的某一项
     */
    private void updateServerZan(final int index){
        // For a single row the block is taken before it is removed below, so the thread still has
        // its fields after listZan changes.
        final NewZanBlock deleteBlock;
        if(index>=0) {
            deleteBlock = listZan.get(index);
        }else{
            // Clear-all sends only the topic owner (the current user's ID from preferences); the
            // other fields of this fresh block are left unset.
            deleteBlock = new NewZanBlock();
            deleteBlock.strTopicUserID = YSFunctions.getSharedPreferences(sActivity, "ysUserID");
        }

        // The block is passed to the thread, which reads it back as object and posts it on its own
        // thread because network calls cannot run on the UI thread.
        YSThread ysThread = new YSThread(deleteBlock) {
            @Override
            public void run() {
                NewZanBlock block = (NewZanBlock)object;
                HttpClient httpClient = new DefaultHttpClient();
                // Connection, socket and connection-manager waits are all capped at 3000 ms, so a
                // slow server ends in a caught IOException.
                HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 3000); //设置连接超时和 Socket 超时  此处为3秒
                HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000);
                ConnManagerParams.setTimeout(httpClient.getParams(), 3000);
                HttpPost httpPost = new HttpPost("http://www.app-server.example:9999/UpdateZan.ashx");
                List<NameValuePair> myParams = new ArrayList<NameValuePair>();
                myParams.add(new BasicNameValuePair("topicUserID",block.strTopicUserID));
                myParams.add(new BasicNameValuePair("userId",block.strUserID));
                myParams.add(new BasicNameValuePair("topicID",block.strTopicID));
                myParams.add(new BasicNameValuePair("zanTime",block.strZanTime));
                myParams.add(new BasicNameValuePair("osType","ysANDROID"));
                try {
                    HttpEntity entity= new UrlEncodedFormEntity(myParams, "UTF-8");
                    httpPost.setEntity(entity);
                    HttpResponse httpResponse = httpClient.execute(httpPost);
                    // The server reply is only logged; nothing here changes the list based on it,
                    // and non-200 statuses and exceptions are ignored.
                    if(httpResponse.getStatusLine().getStatusCode() == 200){
                        String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                        if(result.equals("2001")) {
                            Log.d("PingLunFragment", "更新点赞状态失败！");
                        }else if(result.equals("2101")){
                            Log.d("PingLunFragment", "更新点赞状态成功！");
                        }else{
                            Log.d("PingLunFragment", result);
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
        };
        ysThread.start();

        // The row is removed locally right away, without waiting for the server, and the empty
        // label is shown when the last row goes.
        if(index>=0) {
            listZan.remove(index);
            if (listZan.size() == 0) {
                labNoZan.setVisibility(View.VISIBLE);
            }

            adapter.notifyDataSetChanged();
        }
    }

	/**
	 * One like: who liked (ID, nickname, local avatar path and its URL, time) and the liked topic
	 * (ID, owner, type, text, image count, local thumbnail path and URL).
	 */
	public class NewZanBlock {
		public String strUserID; // 点赞者用户ID
		public String strNickname; // 点赞者昵称
		public String strImgHead; // 点赞者头像
        public String strImageHeadUrl;
		public String strZanTime; // 点赞时间

		public String strTopicID; // 点赞贴子ID
		public String strTopicUserID;
		public String strTopicContent; // 贴子内容
		public String strTopicType;
        public String strTopicImage;
        public String strTopicImageUrl;
        public int imageCount;
	}

	/**
	 * Renders listZan rows, loads avatars and topic thumbnails, turns emotion codes into images
	 * and starts page loads.
	 */
	public class MyListAdapter extends ArrayAdapter<NewZanBlock> {

		private LayoutInflater mInflater;
		private List<NewZanBlock> mList;

		public MyListAdapter(Context context, int resource,
				List<NewZanBlock> objects) {
			super(context, resource, objects);
			mInflater = LayoutInflater.from(context);
			mList = objects;
		}

		@Override
		public int getCount() {
			// A null list counts as zero rows.
			return mList == null ? 0 : mList.size();
		}

		@Override
		public NewZanBlock getItem(int position) {
			return mList.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Log.i("message", "This is position:" + position);
			ViewHolder holder;
			// Rows are recycled: a new view is inflated and its child views cached in a ViewHolder
			// only once; reused views get their holder from the tag.
			if (convertView == null) {
				Log.d("message", "convertView == null,Then inflate and findViewById");
				convertView = mInflater.inflate(R.layout.list_item_new_zan, null);
				
				holder = new ViewHolder();

				holder.imgHead = (ImageView) convertView.findViewById(R.id.list_item_new_zan_head);
				holder.nickname = (TextView) convertView.findViewById(R.id.list_item_new_zan_name);
				holder.labZan = (TextView) convertView.findViewById(R.id.list_item_new_zan_zan);
				holder.labTime = (TextView) convertView.findViewById(R.id.list_item_new_zan_time);
				holder.labContent = (TextView) convertView.findViewById(R.id.list_item_new_zan_content);
                holder.imgTopic = (ImageView)convertView.findViewById(R.id.list_item_new_zan_img);

				convertView.setTag(holder);
							
			} else {
				Log.d("message", "convertView != null,Then findViewById(get Holder)");
				holder = (ViewHolder) convertView.getTag();
			}

			if (convertView != null) {
				Log.d("message", "convertView != null,Then SetValue");

				// 设置头像
				handlerHeadImage(holder.imgHead, position);
				
				NewZanBlock zan = getItem(position);
				holder.imgHead.setTag(position); // 设置TAG
				// strImgHead is a local cache path built by the load task; if no file is there yet
				// a rounded default avatar is shown and a download is started for this view and
				// position.
				Bitmap bmp = BitmapFactory.decodeFile(zan.strImgHead);
                if(bmp!=null){
                    bmp = YSImageHandler.toRoundCorner(bmp, 10);
                    holder.imgHead.setImageBitmap(bmp);
                }else{
                    // 设置默认圆角图像
                    Bitmap bmp1 = BitmapFactory.decodeResource(sActivity.getResources(), R.drawable.default_head);
                    bmp1 = YSImageHandler.toRoundCorner(bmp1, 10);
                    holder.imgHead.setImageBitmap(bmp1);

                    com.fenvoza.campus_ads.ysclasses.ImageDownloadTask downLoad = new com.fenvoza.campus_ads.ysclasses.ImageDownloadTask();
                    // Passes the view, the local path, the URL, the corner radius 10 used above
                    // and the position.
                    downLoad.execute(holder.imgHead,zan.strImgHead,zan.strImageHeadUrl,10,position);
                }

				holder.nickname.setText(zan.strNickname);
				
				String strZan = "赞了你的帖子";
				holder.labZan.setText(strZan);
				
				// The like time is parsed and formatted back with the same pattern; if parsing
				// fails the time label keeps whatever text the view had before.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/M/d HH:mm:ss");
				try {
					Date dateBegin = sdf.parse(zan.strZanTime);
					holder.labTime.setText(sdf.format(dateBegin));
				} catch (ParseException e) {
					e.printStackTrace();
				}

				String strContent = zan.strTopicContent;
				holder.labContent.setText(strContent);

                // 将表情代码替换为表情图片，每个代码占7个字符
                int nIndex;
                int nIndex2=0;
                String strContentOld=strContent;
                // One SpannableString over the original text collects the spans from all five code
                // families below; handlerEmotion sets it on the view after each span.
                SpannableString spannableString = new SpannableString(strContentOld);
                // Each pass searches the remaining text, while nIndex2 tracks the position in the
                // original. E.g. "ab/smi001cd/smi002": first hit at 2 gives span 2..9, the rest is
                // "cd/smi002" and nIndex2 becomes 9; the next hit at 2 gives span 11..18. A code
                // with fewer than 7 characters left ends the loop.
                while((nIndex= strContent.indexOf("/smi"))!=-1 && nIndex + 7 <= strContent.length()) {
                    nIndex2+=nIndex;
                    handlerEmotion(holder.labContent, strContent.substring(nIndex, nIndex + 7), nIndex2,strContentOld,spannableString);
                    strContent = strContent.substring(nIndex + 7, strContent.length());
                    nIndex2+=7;
                }

                // The offset and text are reset so the next family scans the original text from
                // the start.
                nIndex2=0;
                strContent = strContentOld;
                while((nIndex= strContent.indexOf("/blu"))!=-1 && nIndex + 7 <= strContent.length()) {
                    nIndex2+=nIndex;
                    handlerEmotion(holder.labContent, strContent.substring(nIndex, nIndex + 7), nIndex2,strContentOld,spannableString);
                    strContent = strContent.substring(nIndex + 7, strContent.length());
                    nIndex2+=7;
                }

                nIndex2=0;
                strContent = strContentOld;
                while((nIndex= strContent.indexOf("/emo"))!=-1 && nIndex + 7 <= strContent.length()) {
                    nIndex2+=nIndex;
                    handlerEmotion(holder.labContent, strContent.substring(nIndex, nIndex + 7), nIndex2,strContentOld,spannableString);
                    strContent = strContent.substring(nIndex + 7, strContent.length());
                    nIndex2+=7;
                }

                nIndex2=0;
                strContent = strContentOld;
                while((nIndex= strContent.indexOf("/man"))!=-1 && nIndex + 7 <= strContent.length()) {
                    nIndex2+=nIndex;
                    handlerEmotion(holder.labContent, strContent.substring(nIndex, nIndex + 7), nIndex2,strContentOld,spannableString);
                    strContent = strContent.substring(nIndex + 7, strContent.length());
                    nIndex2+=7;
                }

                nIndex2=0;
                strContent = strContentOld;
                while((nIndex= strContent.indexOf("/boy"))!=-1 && nIndex + 7 <= strContent.length()) {
                    nIndex2+=nIndex;
                    handlerEmotion(holder.labContent, strContent.substring(nIndex, nIndex + 7), nIndex2,strContentOld,spannableString);
                    strContent = strContent.substring(nIndex + 7, strContent.length());
                    nIndex2+=7;
                }


                // A topic without images hides the thumbnail; INVISIBLE keeps its space in the row
                // layout.
                if(zan.imageCount==0){
                    holder.imgTopic.setVisibility(View.INVISIBLE);
                }else{
                    holder.imgTopic.setVisibility(View.VISIBLE);
                    Bitmap bmpTopic= BitmapFactory.decodeFile(zan.strTopicImage);
                    if(bmpTopic!=null){
                        holder.imgTopic.setImageBitmap(bmpTopic);
                    } else{
                        // Index 1 makes the inner download task use the topic-image paths instead
                        // of the avatar paths.
                        setViewImage(holder.imgTopic, zan, 1);
                    }

                }

			}

			return convertView;
		}

        /**
         * Replaces one 7-character code with its image by looking up the R.drawable field named
         * after the code without its leading slash; if no such field exists the code stays as
         * plain text.
         */
        private void handlerEmotion(final TextView txtText, String strEmotion,int index,String strText,SpannableString spannableString) {
            Field field = null;
            try {
                field = R.drawable.class.getDeclaredField(strEmotion.substring(1));
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
                return;
            }

            int resourceId = 0;
            try {
                // The field's value is read reflectively and parsed as the resource ID; if that
                // fails resourceId stays 0.
                resourceId = Integer.parseInt(field.get(null).toString());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            Bitmap bitmap = BitmapFactory.decodeResource( getResources(),
                    resourceId);

            // Scales the image to a square of YSNumber.Emotion_WH_TextView dips so it fits the
            // text line.
            bitmap = YSFunctions.zoomImage(bitmap,YSFunctions.dip2px(sActivity, YSNumber.Emotion_WH_TextView),YSFunctions.dip2px(sActivity,
                    YSNumber.Emotion_WH_TextView));

            ImageSpan imageSpan = new ImageSpan(sActivity, bitmap);
            // EXCLUSIVE_EXCLUSIVE keeps the span from growing when text is inserted at either end.
            spannableString.setSpan(imageSpan, index, index
                    + strEmotion.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            txtText.setText(spannableString);
        }


        /**
         * Adapter for a string menu whose last entry uses the cancel row layout while every other
         * entry uses the middle row layout.
         */
        private class MyArrayAdapter extends ArrayAdapter<String>{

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
				View view;
				// Only the final position gets the cancel layout, so with three strings positions
				// 0 and 1 are middle rows and 2 is the cancel row.
				if(position!=getCount()-1){
					view = LayoutInflater.from(sActivity).inflate(R.layout.list_item_middle, null);
					TextView textView = (TextView)view.findViewById(R.id.list_item_middle_text);
					textView.setText(getItem(position));
				}else{
					view = LayoutInflater.from(sActivity).inflate(R.layout.list_item_cancel, null);
					TextView textView = (TextView)view.findViewById(R.id.list_item_cancel_text);
					textView.setText(getItem(position));
				}
				return view;
			}

		}

        /**
         * Starts the inner download task; index 0 selects the avatar paths and any other value
         * selects the topic-image paths.
         */
        public void setViewImage(ImageView v, NewZanBlock block,int index) {
            ImageDownloadTask downLoad = new ImageDownloadTask();
            downLoad.execute(block,v,index);
        }

		/**
		 * Loads a bitmap from its local cache path, or downloads it from its URL and saves it to
		 * that path, then shows it on the given view.
		 */
		private class ImageDownloadTask extends AsyncTask<Object, Object, Bitmap> {
			private ImageView imageView = null;
			private int index=-1;

			@Override
			protected Bitmap doInBackground(Object... params) {
                Bitmap bmp=null;
				imageView = (ImageView) params[1];
                NewZanBlock block = (NewZanBlock)params[0];
				index = (Integer)params[2];

				try {
                    // Avatar branch: a downloaded avatar is saved only when MainActivity reports
                    // the network as OK and decoding succeeded; errors while reading are caught
                    // here.
                    if(index==0){
                        File file = new File(block.strImgHead);
                        if(!file.exists()){
                            URL url = new URL(block.strImageHeadUrl);
                            InputStream inputStream = url.openStream();
                            try {
                                byte[] data = YSImageHandler.readInputStream(inputStream);
                                bmp = BitmapFactory.decodeByteArray(data, 0, data.length);

                                if(MainActivity.sNetOk&&bmp!=null) {
                                    YSFunctions.saveBitmap(bmp, block.strImgHead);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }else{
                            bmp = BitmapFactory.decodeFile(block.strImgHead);
                        }
                    }else{
                        // Topic branch: the downloaded image is decoded straight from the stream
                        // and saved to the local thumbnail path.
                        File file = new File(block.strTopicImage);
                        if(!file.exists()){
                            URL url = new URL(block.strTopicImageUrl);
                            bmp = BitmapFactory.decodeStream(url.openStream());
                            YSFunctions.saveBitmap(bmp, block.strTopicImage);
                        }else{
                            bmp = BitmapFactory.decodeFile(block.strTopicImage);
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
				// A failed load keeps the placeholder or previous image.
				if (result != null) {
					imageView.setImageBitmap(result);
				}
			}
		}
		
		/**
		 * Opens the liker's page in the message container: adds it if the container is empty,
		 * otherwise replaces the current fragment through FragmentTransactionExtended with
		 * transition 7.
		 */
		private void createFragment(int position){
			/* 加载或替换当前位置fragment */
			Fragment fragment = fragmentManager
					.findFragmentById(R.id.fragment_container_message);
			// 3.创建一个具体的Fragment,并添加到其中
			Fragment newFragment = new MyPageFragment(sActivity);
			NewZanBlock block = listZan.get(position);
			// 4.并传递参数
			Bundle args = new Bundle();
			// The liker's ID, nickname, avatar path and avatar URL are passed as arguments, with
			// Fragment_Message as the origin index.
			args.putString(MyPageFragment.User_ID, block.strUserID);
			args.putSerializable(MyPageFragment.User_Name, block.strNickname);
			args.putSerializable(MyPageFragment.User_Photo, block.strImgHead);
            args.putSerializable(MyPageFragment.User_PhotoURL, block.strImageHeadUrl);
			args.putInt(MyPageFragment.Fragment_Index, MyPageFragment.Fragment_Message);
			newFragment.setArguments(args);
			
			// 判断fragment是否为空
			if (fragment == null) {
				// 声明一个Fragment事务来处理
				fragmentManager.beginTransaction()
						.add(R.id.fragment_container_message, newFragment)
						.commit();
			} else {
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				FragmentTransactionExtended fragmentTransactionExtended = new FragmentTransactionExtended(
						sActivity, fragmentTransaction, fragment, newFragment,
						R.id.fragment_container_message);
				fragmentTransactionExtended
						.addTransition(7);
				fragmentTransactionExtended.commit();
			}
		}

		/**
		 * Attaches an avatar click handler for this row; the row is read from listZan when the tap
		 * happens, using the position bound when the row was drawn.
		 */
		private void handlerHeadImage(ImageView imgHead,int position){
			NewZanBlock block = getItem(position);
            final int index = position;

            imgHead.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    OneTopicInfo topicInfo = new OneTopicInfo();
                    NewZanBlock block = listZan.get(index);
                    topicInfo.ysUserID = block.strUserID;
                    topicInfo.ysUserNickname = block.strNickname;
                    topicInfo.ysUserPhoto = block.strImgHead;
                    topicInfo.ysUserPhotoURL = block.strImageHeadUrl;

                    // Tapping your own avatar does nothing; any other user's page opens with the
                    // topic info as an extra.
                    if(!YSFunctions.isMySelf(sActivity, topicInfo.ysUserID)) {
                        Intent intent = new Intent(sActivity, MyPageActivity.class);
                        intent.putExtra("tag_topic", topicInfo);
                        startActivity(intent);
                        AnimCommon.set(R.anim.push_left_in,R.anim.push_left_out);
                    }
				}
			});
		}
		
		/**
		 * Every page load goes through here: it checks the network, shows the spinner and starts a
		 * new MyAsyncTask, whose onPostExecute hides the spinner again.
		 */
		public void loadData() {
            YSFunctions.checkNetWork(sActivity);
            progressBar.setVisibility(View.VISIBLE);
            MyAsyncTask myAsyncTask = new MyAsyncTask();
            myAsyncTask.execute();
		}
	}

	/**
	 * Fetches one page in the background into its own list, then merges it into listZan on the UI
	 * thread, so listZan is never changed off the UI thread.
	 */
	public class MyAsyncTask extends
			AsyncTask<String, Integer, String> {

		/**
		 * Per-task buffer; blocks parsed in doInBackground wait here until onPostExecute.
		 */
		private List<NewZanBlock> listLoaded = new ArrayList<NewZanBlock>();
		private boolean bClearList = false;

		@Override
		protected String doInBackground(String... params) {
            loadData();
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			// On a reload the old rows are dropped before the new page is added.
			if (bClearList) {
				listZan.clear();
			}
			for (NewZanBlock block : listLoaded) {
				// Skips a block whose user ID and like time match an existing row, so overlapping
				// pages do not duplicate rows.
				if (isExistID(block).booleanValue() == false) {
					listZan.add(block);
				}
			}
			// All UI updates, including hiding the spinner and ending the pull animation, depend
			// on the adapter existing.
			if (adapter != null) {
				adapter.notifyDataSetChanged();
                progressBar.setVisibility(View.INVISIBLE);

                if(listZan.size()<=0){
                    btnClear.setEnabled(false);
                }else{
                    btnClear.setEnabled(true);
                }


				if (listZan.size() == 0) {
					labNoZan.setVisibility(View.VISIBLE);
				} else {
					labNoZan.setVisibility(View.INVISIBLE);
				}

				listView.onRefreshComplete();
				// The popup appears once per empty page, then the flag is reset.
				if (bHaveLoadAll) {
					bHaveLoadAll = false;
					YSFunctions.popView(sActivity,"已加载全部新增点赞");
				}
			}
			super.onPostExecute(result);
		}
		
		/**
		 * Runs on the background thread: posts the user ID, cursor and OS type, and fills
		 * listLoaded and the flags that onPostExecute reads.
		 */
		private void loadData(){
            HttpClient httpClient = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 3000); //设置连接超时和 Socket 超时  此处为3秒
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000);
            ConnManagerParams.setTimeout(httpClient.getParams(), 3000);
            HttpPost httpPost = new HttpPost(strUrl);
            List<NameValuePair> myParams = new ArrayList<NameValuePair>();
            String strUserId = YSFunctions.getSharedPreferences(sActivity,"ysUserID");
            myParams.add(new BasicNameValuePair("userId",strUserId));
            myParams.add(new BasicNameValuePair("beginTime",strTimeBegin));
            myParams.add(new BasicNameValuePair("osType", "ysANDROID"));
            try {
                HttpEntity entity= new UrlEncodedFormEntity(myParams, "UTF-8");
                httpPost.setEntity(entity);
                HttpResponse httpResponse = httpClient.execute(httpPost);
                if(httpResponse.getStatusLine().getStatusCode() == 200){
                    String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                    //1、清空
                    if (bReload) {
                        bClearList = true;
                        bReload = false;
                    }
                    //2、无数据跳出掉
                    if(result.isEmpty()&&!bClearList&&listZan.size()!=0){
                        bHaveLoadAll = true;
                    }
                    //3、转化为Block
                    else {
                        try {
                            JSONArray arrBlock = new JSONArray(result);
                            for (int i = 0; i < arrBlock.length(); ++i) {
                                JSONObject blockDir = arrBlock.getJSONObject(i);
                                NewZanBlock block = new NewZanBlock();
                                block.strUserID = blockDir.getString("ysZanUserID");
                                block.strNickname = blockDir.getString("ysUserNickname");
                                block.strZanTime = blockDir.getString("ysZanTime");
                                block.strTopicID = blockDir.getString("ysTopicID");
                                block.strTopicUserID = blockDir.getString("ysTopicUserID");
                                block.strTopicType = blockDir.getString("ysTopicType");
                                block.strTopicContent = blockDir.getString("ysTopicContent");
                                // getString and getInt throw on a missing key, which stops parsing
                                // at that record; blocks before it stay in listLoaded.
                                block.imageCount = blockDir.getInt(("ysImageCount"));

                                // Moving the cursor with every record leaves it at the last
                                // record's time, which the next pull-up sends as beginTime.
                                strTimeBegin = block.strZanTime;

                                String strUserPhotoURL = String.format("%s%s", "http://www.app-server.example:9999/", blockDir.get("ysUserPhoto"));
                                String []arrTemp = strUserPhotoURL.split("/");
                                // The avatar's cache file is named after the last URL segment in
                                // the app's temp folder.
                                String strUserPhoto = String.format("%s%s", "/data/data/com.fenvoza.campus_ads/files/temp/",arrTemp[arrTemp.length-1]);
                                block.strImgHead = strUserPhoto;
                                block.strImageHeadUrl = strUserPhotoURL;

                                String strTopicImageURL = String.format("%s%stb0.jpg", "http://www.app-server.example:9999/",blockDir.get("ysTopicImage"));
                                arrTemp = strTopicImageURL.split("/");
                                // The thumbnail cache name joins the 4th-, 2nd- and last-from-end
                                // URL segments. E.g. if ysTopicImage is "a/b/c/", the URL ends
                                // "a/b/c/tb0.jpg" and the file name is "actb0.jpg".
                                String strTopicImageTemp = String.format("%s%s%s%s","/data/data/com.fenvoza.campus_ads/files/temp/",arrTemp[arrTemp.length-4],arrTemp[arrTemp.length-2],arrTemp[arrTemp.length-1]);
                                block.strTopicImage = strTopicImageTemp;
                                block.strTopicImageUrl = strTopicImageURL;

                                listLoaded.add(block);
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

		/**
		 * Matches rows by liker ID and like time together; the same user liking at two different
		 * times gives two rows.
		 */
		Boolean isExistID(NewZanBlock blockT){
			for(int i=0;i<listZan.size();++i){
				NewZanBlock block = listZan.get(i);
				if((block.strUserID).equals(blockT.strUserID)&&
						(block.strZanTime).equals(blockT.strZanTime)){
					return true;
				}
			}
			
			return false;
		}
	}

	/**
	 * Caches one row's views in the row's tag so recycled rows skip findViewById.
	 */
	public class ViewHolder {
		public ImageView imgHead;
		public TextView nickname;
		public TextView labZan;
		public TextView labTime;
		public TextView labContent;
        public ImageView imgTopic;
	}
	
}
