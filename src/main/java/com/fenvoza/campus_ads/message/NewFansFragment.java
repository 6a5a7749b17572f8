/*
 * Shows the signed-in user's new followers in a pull-to-refresh list that is fetched from a server
 * one page at a time. It lets the user open a follower's page, follow or unfollow that follower,
 * or hide one or all of the followers. MyAsyncTask posts the user ID and a begin time to the list
 * endpoint on a background thread, parses the JSON reply into NewFansBlock rows, and merges those
 * rows into listFans on the UI thread. MyListAdapter wraps that same list, so a change to listFans
 * shows once notifyDataSetChanged is called. Follow and hide actions update listFans and stored
 * counters straight away, then send the change on a YSThread without waiting for the reply.
 * strTimeBegin, bReload and nFocusChange are shared between the UI thread and these background
 * workers.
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

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.fenvoza.campus_ads.AnimCommon;
import com.fenvoza.campus_ads.MainActivity;
import com.fenvoza.campus_ads.MyPageActivity;
import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.YSImageHandler;
import com.fenvoza.campus_ads.find.OneTopicInfo;
import com.fenvoza.campus_ads.ysclasses.YSFunctions;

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
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewFansFragment  extends Fragment {
    /**
     * Static, so one flag serves every instance. A pull-down sets it, and the next successful
     * background load consumes it, which makes that load replace the list instead of appending to
     * it.
     */
    static  boolean bReload = false;
    TextView labNoFans = null;
    Button btnClear;
    ProgressBar progressBar;
    private Activity sActivity;
    private FragmentManager fragmentManager;

    private MyListAdapter adapter = null;
    private PullToRefreshListView listView  = null;
    private List<NewFansBlock> listFans   = new ArrayList<NewFansBlock>();

    /**
     * Paging cursor sent as beginTime. It starts at the current time, is reset to the current time
     * on a pull-down, and moves to the time of the last parsed row after each load, so a pull-up
     * continues from the last row received.
     */
    String strTimeBegin  = YSFunctions.getCurrentTime();
    String strUrl = "http://www.studentboard.example:9999/FansListNew.ashx";
    /**
     * Set when an empty reply arrives while rows are already shown. onPostExecute then shows a
     * one-time notice and clears it again.
     */
    boolean bHaveLoadAll = false;
    /**
     * Target focus type chosen by a tap on a focus icon. addFocus copies it into the row and sends
     * it to the server, so it must be set before addFocus is called. It stays -1 until the first
     * tap.
     */
    int nFocusChange = -1;
    /**
     * Raised by a long press so that the click the list delivers afterwards does not open the
     * profile page. That click arrives because the long-click handler returns false. The click
     * handler lowers the flag again.
     */
    boolean bLongPressed = false;

    /**
     * Public no-argument constructor, which the framework needs when it re-creates the fragment.
     * sActivity and fragmentManager are then filled in by onAttach.
     */
    public NewFansFragment() {
    }

    /**
     * Sets the activity before attachment, so members that use sActivity work even before onAttach
     * runs. onAttach later overwrites both fields with the activity the fragment is attached to.
     */
    public NewFansFragment(Activity activity) {
        sActivity = activity;
        fragmentManager = sActivity.getFragmentManager();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        sActivity = activity;
        fragmentManager = activity.getFragmentManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_fans, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.fragment_new_fans_progressBar1);
        labNoFans = (TextView)view.findViewById(R.id.fragment_new_fans_no);
        // Stays hidden until a load or a removal leaves listFans empty.
        labNoFans.setVisibility(View.INVISIBLE);
        labNoFans.setText("%>_<%暂无新粉丝");

        // initListView builds the adapter and starts the first load, which shows progressBar. The
        // progress bar and the label must therefore be looked up first, and setAdapter can only
        // follow afterwards.
        initListView(view);
        handlerBack(view);
        handlerClear(view);

        listView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the visible rows from the current contents of listFans each time the fragment
        // returns to the foreground.
        adapter.notifyDataSetChanged();
    }

    private void initListView(View view) {

        // The adapter wraps listFans itself rather than a copy. Code that edits listFans only
        // needs notifyDataSetChanged to refresh the view.
        adapter = new MyListAdapter(sActivity, 0, listFans);

        listView = (PullToRefreshListView) view.findViewById(R.id.fragment_new_fans_listView);
        // The first page loads at once, using the strTimeBegin value set when the field was
        // initialised.
        adapter.loadData();
        // BOTH enables a pull at the top, which reloads from the current time, and a pull at the
        // bottom, which fetches the next page.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        initIndicator();

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                Log.d("TAG", "onPullDownToRefresh");
                // Marks the next result to replace the list instead of being merged into it.
                // Resetting the cursor makes the request start over from the current time.
                bReload = true;
                strTimeBegin = YSFunctions.getCurrentTime();
                adapter.loadData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                Log.d("TAG", "onPullUpToRefresh");
                // Leaves strTimeBegin as the last load set it, so the server continues after the
                // last row already received.
                adapter.loadData();
            }

        });
        handlerItemClicked();
        handlerItemLongPressed();
    }

    private void initIndicator() {
        // This proxy only covers the header shown when pulling down; the second proxy below covers
        // the footer shown when pulling up.
        ILoadingLayout startLabels = listView
                .getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("继续下拉...");
        startLabels.setRefreshingLabel("正在刷新...");
        startLabels.setReleaseLabel("松开刷新...");

        ILoadingLayout endLabels = listView
                .getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("继续上拉...");
        endLabels.setRefreshingLabel("正在刷新...");
        endLabels.setReleaseLabel("松开刷新...");

    }

    private void handlerBack(View view) {
        ImageView back = (ImageView) view.findViewById(R.id.new_fans_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the hosting activity serves as the back action; the override then plays
                // a slide-right animation.
                sActivity.finish();
                sActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });
    }

    private void handlerClear(View view) {
        btnClear = (Button)view.findViewById(R.id.new_fans_clear);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an empty list, no dialog is shown and nothing happens.
                if(listFans.size() > 0) {
                    final AlertDialog alertDialog = new AlertDialog.Builder(sActivity).create();
                    alertDialog.setTitle("提醒");
                    alertDialog.setMessage("确定要删除所有新粉丝的显示？");
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                        }
                    });

                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // The local list is cleared at once, before the server call. Passing
                            // -1 tells updateServerFans to send a fresh, empty block and to skip
                            // its own list removal.
                            listFans.clear();
                            labNoFans.setVisibility(View.VISIBLE);
                            adapter.notifyDataSetChanged();

                            updateServerFans(-1);

                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            }
        });
    }

    private void handlerItemClicked() {
        listView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if(! bLongPressed) {
                    // the refreshable list counts its header row as position 0
                    NewFansBlock block = listFans.get(position-1);
                    // The stored user ID is compared with the row's user, so tapping one's own row
                    // does nothing.
                    String strUserIDString = YSFunctions.getSharedPreferences(sActivity, "ysUserID");

                    if (strUserIDString.equals(block.strUserID)) {
                        //  Never jump to myself page
                        return;
                    } else {
                        // Packs the follower's ID, nickname, local photo path and photo URL into a
                        // OneTopicInfo, which is passed to MyPageActivity as the tag_topic extra.
                        OneTopicInfo topicInfo = new OneTopicInfo();
                        topicInfo.ysUserID = block.strUserID;
                        topicInfo.ysUserNickname = block.strNickname;
                        topicInfo.ysUserPhoto = block.strImgHead;
                        topicInfo.ysUserPhotoURL = block.strImageHeadUrl;

                        Intent myIntent = new Intent(sActivity, MyPageActivity.class);
                        myIntent.putExtra("tag_topic", topicInfo);

                        startActivity(myIntent);
                        AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
                    }
                }
                // Lowered on every click, so only the single click that follows a long press is
                // skipped.
                bLongPressed = false;
            }
        });
    }

    private void handlerItemLongPressed() {
        listView.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // Shifted by one for the header row, as in the click handler, and made final so
                // the dialog callback can use it.
                final int index = position-1;
                bLongPressed = true;
                Log.d("LongPress", "setOnItemLongClickListener is Called!");

                final AlertDialog alertDialog = new AlertDialog.Builder(sActivity).create();
                alertDialog.setTitle("提醒");
                alertDialog.setMessage("您确定要删除该粉丝的显示？");
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                    }
                });

                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        updateServerFans(index);
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();

                // Returning false leaves the event unconsumed, so a click event follows;
                // bLongPressed keeps that click from navigating.
                return false;
            }
        });
    }

    /**
     * Hides one follower (index 0 or more) or all followers (index -1) on the server, and removes
     * the single row locally. The request runs on its own thread, while the local removal runs
     * right after start() without waiting for the reply. Example: for index 2, the block at 2 is
     * handed to the thread and then removed from listFans, and the thread still sends that block's
     * user ID.
     */
    private void updateServerFans(int index) {

        NewFansBlock fans = null;

        if(index >= 0){
            fans = listFans.get(index);
        }else{
            fans = new NewFansBlock();
        }

        (new YSThread(fans) {
            @Override
            public void run() {
                NewFansBlock block = (NewFansBlock)object;

                HttpClient httpClient = new DefaultHttpClient();
                // Sets limits of three seconds each for connecting, for reading, and for getting a
                // pooled connection, as the other requests in this class do.
                HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 3000);
                HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000);
                ConnManagerParams.setTimeout(httpClient.getParams(), 3000);

                HttpPost httpPost  = new HttpPost("http://www.studentboard.example:9999/UpdateFans.ashx");
                List<NameValuePair> myParams = new ArrayList<NameValuePair>();
                String strUserID = YSFunctions.getSharedPreferences(sActivity, "ysUserID");

                myParams.add(new BasicNameValuePair("userId", strUserID));
                // userIdFans carries the hidden follower's ID. For a full clear the block is
                // freshly created, so its strUserID was never set.
                myParams.add(new BasicNameValuePair("userIdFans", block.strUserID));
                myParams.add(new BasicNameValuePair("osType", "ysANDROID"));

                try {
                    HttpEntity entity = new UrlEncodedFormEntity(myParams, "UTF-8");
                    httpPost.setEntity(entity);
                    HttpResponse   httpResponse = httpClient.execute(httpPost);
                    // A reply other than 200 and any exception are only printed or ignored; the
                    // local removal below happens regardless.
                    if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                        String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");

                        // The body is a bare code: "2001" and "2101" each log a fixed message, and
                        // any other body is logged as it came.
                        if(result.equals("2001")){
                            Log.d("PingLunFragment", "更新粉丝状态失败！");
                        }else if(result.equals("2101")){
                            Log.d("PingLunFragment", "更新粉丝状态成功！");
                        }else {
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
        }).start();

        if(index >= 0){
            listFans.remove(index);
            // The label appears once the last row is removed.
            if(listFans.size() == 0){
                labNoFans.setVisibility(View.VISIBLE);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Performs one page load. doInBackground does the network work and parsing into the private
     * loaded list, and only onPostExecute, on the UI thread, touches listFans and the views.
     * bClear and bResultEmpty carry what the background step saw over to the UI step.
     */
    public class MyAsyncTask extends AsyncTask<String,Integer,String>
    {
        /**
         * Holds the rows parsed by this task only. They are merged into listFans later, so the
         * adapter's list is not changed from the background thread.
         */
        private List<NewFansBlock> loaded = new ArrayList<NewFansBlock>();
        private boolean bClear = false;
        private boolean bResultEmpty = false;

        @Override
        protected String doInBackground(String... params)
        {
            loadData();
            return "";
        }

        @Override
        protected void onPostExecute(String result)
        {
            if(bClear){
                listFans.clear();
            }
            // Checked before the merge; with an empty reply, loaded is empty anyway. If bClear has
            // just emptied the list, no notice appears, only the empty label. Example: a pull-up
            // with 12 rows shown gets an empty reply, so bHaveLoadAll is set and the notice is
            // shown once.
            if(bResultEmpty && listFans.size() != 0){
                bHaveLoadAll = true;
            }
            for (NewFansBlock block : loaded) {
                // Skips any user already in the list by strUserID, so pages that overlap add each
                // follower only once.
                if (!isExistID(block)) {
                    listFans.add(block);
                }
            }
            if(adapter != null) {
                adapter.notifyDataSetChanged();

                progressBar.setVisibility(View.INVISIBLE);

                // The clear button is enabled only while rows exist.
                if(listFans.size() <= 0){
                    btnClear.setEnabled(false);
                }else{
                    btnClear.setEnabled(true);
                }

                if(listFans.size() == 0) {
                    labNoFans.setVisibility(View.VISIBLE);
                }else{
                    labNoFans.setVisibility(View.INVISIBLE);
                }

                // Ends the header or footer refreshing state whatever the result was.
                listView.onRefreshComplete();
                if(bHaveLoadAll) {
                    // Cleared before the notice, so the notice shows once per empty reply.
                    bHaveLoadAll = false;
                    YSFunctions.popView(sActivity, "已加载全部新粉丝");
                }
            }
            super.onPostExecute(result);
        }

        /**
         * Runs on the background thread. It posts userId, beginTime and osType to strUrl and, on
         * HTTP 200, reads the body as UTF-8. An empty body sets bResultEmpty; any other body is
         * parsed as a JSON array whose objects each become one NewFansBlock.
         */
        private void loadData(){

            HttpClient httpClient = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 3000);
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000);
            ConnManagerParams.setTimeout(httpClient.getParams(), 3000);
            HttpPost httpPost  = new HttpPost(strUrl);
            List<NameValuePair> myParams = new ArrayList<NameValuePair>();

            String strUserId = YSFunctions.getSharedPreferences(sActivity, "ysUserID");
            myParams.add(new BasicNameValuePair("userId", strUserId));
            myParams.add(new BasicNameValuePair("beginTime", strTimeBegin));
            myParams.add(new BasicNameValuePair("osType", "ysANDROID"));

            try {
                HttpEntity entity = new UrlEncodedFormEntity(myParams, "UTF-8");
                httpPost.setEntity(entity);
                HttpResponse   httpResponse = httpClient.execute(httpPost);
                if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                    String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");

                    // The reload flag is consumed only after a 200 reply. A failed pull-down
                    // leaves it set, so the next successful load still replaces the list.
                    if(bReload){
                        bClear = true;
                        bReload = false;
                    }

                    if(result.isEmpty()){

                        bResultEmpty = true;

                    }else {
                        try {
                            JSONArray arrBlock = new JSONArray(result);
                            // A JSONException on any element ends the loop; rows parsed before
                            // that element stay in loaded.
                            for (int i = 0; i < arrBlock.length(); i++) {
                                JSONObject blockDir = arrBlock.getJSONObject(i);

                                NewFansBlock block = new NewFansBlock();

                                block.strUserID = blockDir.getString("ysUserID");
                                block.strNickname = blockDir.getString("ysUserNickname");
                                block.strTime = blockDir.getString("ysFocusTime");
                                block.nFocusType = blockDir.getInt("ysFocusType");

                                // The cursor advances with each row, so after the loop it holds
                                // the last row's ysFocusTime, which becomes the beginTime of the
                                // next pull-up.
                                strTimeBegin = block.strTime;

                                // The photo URL is the server base prefix followed by ysUserPhoto
                                // exactly as returned.
                                String strUserPhotoURL = String.format("%s%s", "http://www.studentboard.example:9999/", blockDir.get("ysUserPhoto"));

                                // The local cache path is the app temp directory plus the URL's
                                // last path segment. For example, ysUserPhoto "head/u7.png" is
                                // cached as u7.png in temp, so two URLs that end in the same file
                                // name share one cache file.
                                String[] arrTemp = strUserPhotoURL.split("/");
                                String strUserPhoto = String.format("%s%s", "/data/data/com.fenvoza.campus_ads/files/temp/", arrTemp[arrTemp.length - 1]);

                                block.strImgHead = strUserPhoto;
                                block.strImageHeadUrl = strUserPhotoURL;
                                loaded.add(block);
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
         * Scans the list linearly by strUserID and returns true on the first match; the cost grows
         * with the list size for each merged row.
         */
        Boolean isExistID(NewFansBlock blockT){
            Boolean b = new Boolean(false);

            for(int i=0; i<listFans.size(); ++i){
                NewFansBlock block = listFans.get(i);
                if( block.strUserID.equals(blockT.strUserID)){
                    b = true;
                    break;
                }
            }
            return b;
        }
    }

    /**
     * Adapter over the same list object as listFans. Each row shows a head image, nickname, time
     * and focus icon, and a tap on the icon follows or unfollows that user.
     */
    public class MyListAdapter extends ArrayAdapter<NewFansBlock>   {

        private List<NewFansBlock> mList = null;

        private LayoutInflater mInflater = null;

        public MyListAdapter(Context context, int resource, List<NewFansBlock> objects) {
            super(context, resource, objects);
            mInflater = LayoutInflater.from(context);
            mList = objects;
        }

        @Override
        public int getCount() {
            // A null list reports zero rows instead of failing.
            return mList == null ? 0 : mList.size();
        }

        @Override
        public NewFansBlock getItem(int position) {
            return mList.get(position);
        }

        /**
         * Follows the view-holder pattern: a row is inflated once, its child views are stored as
         * its tag, and recycled rows reuse them.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.i("message", "This is position:"+position);
            ViewHolder holder = null;
            if (convertView == null) {
                Log.d("message", "convertView == null,Then inflate and findViewById");
                convertView = mInflater.inflate(R.layout.list_item_new_fans, null);
                holder = new ViewHolder();
                holder.imgHead   = (ImageView)convertView.findViewById(R.id.list_item_new_fans_head);
                holder.nickname  = (TextView)convertView.findViewById(R.id.list_item_new_fans_name);
                holder.labFocus = (TextView)convertView.findViewById(R.id.list_item_new_fans_focus);
                holder.labTime   = (TextView)convertView.findViewById(R.id.list_item_new_fans_time);
                holder.imgFocus = (ImageView)convertView.findViewById(R.id.list_item_new_fans_image);

                convertView.setTag(holder);

            } else {
                Log.d("message", "convertView != null,Then findViewById(get Holder)");
                holder = (ViewHolder) convertView.getTag();
            }

            if (convertView != null) {
                Log.d("message", "convertView != null,Then SetValue");

                // Listeners are bound again on every call, because a recycled view may previously
                // have shown another position.
                handlerHeadImage(holder.imgHead, position);
                handlerFocusImage(holder.imgFocus, position);

                NewFansBlock fans = getItem(position);
                holder.imgHead.setTag(position);
                // Tries the local cache file first. If the file is missing or cannot be decoded,
                // the rounded default head is shown and downloads are started to replace it later.
                Bitmap bmp = BitmapFactory.decodeFile(fans.strImgHead);
                if(bmp != null){
                    bmp = YSImageHandler.toRoundCorner(bmp, 10);
                    holder.imgHead.setImageBitmap(bmp);
                }else{
                    Bitmap bmp1 = YSImageHandler.toRoundCorner(BitmapFactory.decodeResource(sActivity.getResources(), R.drawable.default_head), 10);
                    holder.imgHead.setImageBitmap(bmp1);

                    (new com.fenvoza.campus_ads.ysclasses.ImageDownloadTask()).execute(holder.imgHead, fans.strImgHead, fans.strImageHeadUrl, 10, position);
                    setViewImage(holder.imgHead, fans, 0);
                }

                holder.nickname.setText(fans.strNickname);
                // Parsing and formatting with the same pattern rewrites the stored time in that
                // pattern's form. On a ParseException the label keeps whatever text it already
                // had.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/M/d HH:mm:ss");
                try {
                    Date dateBegin = sdf.parse(fans.strTime);
                    holder.labTime.setText(sdf.format(dateBegin));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                String strUserID = YSFunctions.getSharedPreferences(sActivity, "ysUserID");
                // The user's own row keeps its focus icon unchanged.
                if( !strUserID.equals(fans.strUserID)) {
                    // Picks the icon by type: 0 or 2 shows focus_add, 1 shows focus_ok and 3 shows
                    // focus_all. Any other value leaves the icon as it was.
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
         * Starts the inner ImageDownloadTask with the arguments in the order block, view, index;
         * only index 0 loads anything.
         */
        public void setViewImage(final ImageView v, final NewFansBlock block, final int index) {
            (new ImageDownloadTask()).execute(block, v, index);
        }

        /**
         * Checks the network, shows the progress bar and starts a new MyAsyncTask. The bar is
         * hidden again in onPostExecute. This runs for the first load and for both pull
         * directions.
         */
        public void loadData() {
            YSFunctions.checkNetWork(sActivity);
            progressBar.setVisibility(View.VISIBLE);
            (new MyAsyncTask()).execute();
        }

        private void handlerHeadImage(ImageView imgHead, final int position) {

            getItem(position);
            imgHead.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
        private void handlerFocusImage(ImageView imgF, final int position) {

            // The row object is captured so that the listener changes that row itself.
            final NewFansBlock fans = getItem(position);
            final ImageView imgFocus = imgF;
            imgFocus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Transitions 0 to 1 and 2 to 3 happen at once and add one to the stored focus
                    // count. Transitions 1 to 0 and 3 to 2 happen after a confirmation and
                    // subtract one. The icon and the toast change before any server reply.
                    if(fans.nFocusType == 0){
                        nFocusChange = 1;
                        imgFocus.setImageResource(R.drawable.focus_ok);
                        YSFunctions.popView(sActivity, "关注成功!");

                        addFans();
                        addFocus(fans);

                    }else if(fans.nFocusType == 1 || fans.nFocusType == 3){
                        final AlertDialog alertDialog = new AlertDialog.Builder(sActivity).create();
                        alertDialog.setTitle("提醒");
                        alertDialog.setMessage("确定要取消该关注?？");
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.dismiss();
                            }
                        });

                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                if(fans.nFocusType == 1){
                                    nFocusChange = 0;
                                }else if(fans.nFocusType == 3){
                                    nFocusChange = 2;
                                }
                                // Lowers the stored ysFocusCount locally; a successful reply in
                                // addFocus overwrites it with the server's count.
                                int n = YSFunctions.getSharedPreferencesInt(sActivity, "ysFocusCount");
                                YSFunctions.setSharedPreferences(sActivity, "ysFocusCount", n-1);

                                imgFocus.setImageResource(R.drawable.focus_add);
                                YSFunctions.popView(sActivity, "取消关注成功!");
                                addFocus(fans);

                                alertDialog.dismiss();
                            }
                        });
                        alertDialog.show();

                    }
                    else if(fans.nFocusType == 2){
                        nFocusChange = 3;
                        YSFunctions.popView(sActivity, "关注成功!");
                        imgFocus.setImageResource(R.drawable.focus_all);

                        addFans();
                        addFocus(fans);
                    }
                }
            });
        }

        /**
         * Adds one to the stored ysFocusCount so the count changes before the server replies.
         */
        private void addFans(){
            int n = YSFunctions.getSharedPreferencesInt(sActivity, "ysFocusCount");
            YSFunctions.setSharedPreferences(sActivity, "ysFocusCount", n+1);
        }

        /**
         * Writes nFocusChange into the row first, so the next getView shows the new icon. The
         * change is then posted on a thread only if the user is logged in and the row has an ID;
         * otherwise a warning is shown, although the row's type has already changed.
         */
        private void addFocus(NewFansBlock fans) {
            fans.nFocusType = nFocusChange;
            final String strUserID = fans.strUserID;
            String strId = YSFunctions.getSharedPreferences(sActivity, "ysUserID");
            if(strId.isEmpty()){
                YSFunctions.popWarnView(sActivity, "请先登录!");
            }else if(strUserID.isEmpty()){
                YSFunctions.popWarnView(sActivity, "未知异常!");
            }else{
                (new YSThread(strUserID) {
                    @Override
                    public void run() {
                        HttpClient httpClient = new DefaultHttpClient();
                        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 3000);
                        HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000);
                        ConnManagerParams.setTimeout(httpClient.getParams(), 3000);
                        HttpPost httpPost  = new HttpPost("http://www.studentboard.example:9999/FocusAdd.ashx");
                        List<NameValuePair> myParams = new ArrayList<NameValuePair>();

                        // object is cast back to the follower's user ID that was passed to
                        // YSThread.
                        String strUserID = (String)object;
                        String strUserIDFans = YSFunctions.getSharedPreferences(sActivity, "ysUserID");
                        // nFocusChange is read when the thread runs, not when it was started, so
                        // another tap in between would send the newer value.
                        String strFocusType = String.valueOf(nFocusChange);

                        myParams.add(new BasicNameValuePair("userId", strUserID));
                        myParams.add(new BasicNameValuePair("userIdFans", strUserIDFans));
                        myParams.add(new BasicNameValuePair("focusType", strFocusType));
                        myParams.add(new BasicNameValuePair("osType", "ysANDROID"));

                        try {
                            HttpEntity entity = new UrlEncodedFormEntity(myParams, "UTF-8");
                            httpPost.setEntity(entity);
                            HttpResponse   httpResponse = httpClient.execute(httpPost);
                            if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                                String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                                if(result != null){
                                    // "2001" is logged as a failure. Any other body is treated as
                                    // success and parsed as a JSON object.
                                    if(result.equals("2001")){
                                        Log.d("PingLunFragment", "关注操作失败!");
                                    }else {
                                        Log.d("PingLunFragment", "关注操作成功！");
                                        try {
                                            // The server's counts replace six stored counters,
                                            // including the ysFocusCount changed locally by
                                            // addFans or the unfollow dialog. A missing key throws
                                            // a JSONException, which leaves the keys after it
                                            // unwritten.
                                            JSONObject tffDir = new JSONObject(result);
                                            if(tffDir != null){
                                                int num = tffDir.getInt("ysTopicCount1");
                                                YSFunctions.setSharedPreferences(sActivity, "ysTopicCount1", num );
                                                num = tffDir.getInt("ysTopicCount2");
                                                YSFunctions.setSharedPreferences(sActivity, "ysTopicCount2", num );
                                                num = tffDir.getInt("ysTopicCount3");
                                                YSFunctions.setSharedPreferences(sActivity, "ysTopicCount3", num );
                                                num = tffDir.getInt("ysTopicCount4");
                                                YSFunctions.setSharedPreferences(sActivity, "ysTopicCount4", num);
                                                num = tffDir.getInt("ysFocusCount");
                                                YSFunctions.setSharedPreferences(sActivity, "ysFocusCount", num);
                                                num = tffDir.getInt("ysFansCount");
                                                YSFunctions.setSharedPreferences(sActivity, "ysFansCount", num);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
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
                }).start();
            }
        }

        private void createFragment(int index){
            Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container_friendquan);
            Fragment newFragment = null;
            if (fragment == null) {
                fragmentManager.beginTransaction().add(R.id.fragment_container_friendquan, newFragment).commit();
            } else {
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
         * Loads a head image from the cache file or the URL off the UI thread, and sets it on the
         * view only if decoding produced a bitmap.
         */
        private class ImageDownloadTask extends AsyncTask<Object, Object, Bitmap> {

            private ImageView imageView = null;
            private int index = -1;

            @Override
            protected Bitmap doInBackground(Object... params) {
                Bitmap bmp = null;
                imageView = (ImageView) params[1];
                NewFansBlock block = (NewFansBlock)params[0];

                index = (Integer)params[2];
                try {
                    // Any index other than 0 returns null, which leaves the view unchanged.
                    if (index == 0) {
                        File file = new File(block.strImgHead);

                        // When the cache file is missing, the image is downloaded and decoded. It
                        // is written to the cache path only when MainActivity.sNetOk is set and
                        // decoding succeeded.
                        if (!file.exists()) {
                            InputStream inputStream = new URL(block.strImageHeadUrl).openStream();
                            try {
                                byte[] imgData = YSImageHandler.readInputStream(inputStream);
                                bmp = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);

                                if(MainActivity.sNetOk && bmp != null){
                                    YSFunctions.saveBitmap(bmp, block.strImgHead);
                                }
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
                if( result != null) {
                    imageView.setImageBitmap(result);
                }
            }
        }

        /**
         * Adapter for string lists in which the last item uses the cancel layout and every other
         * item uses the middle layout.
         */
        private class MyArrayAdapter extends ArrayAdapter<String> {


            public MyArrayAdapter(Context context, int resource, String[] objects) {
                super(context, resource, objects);
            }

            /**
             * 表明有哪些item可点
             * @param position item位置
             * @return 返回值
             */
            @Override
            public boolean isEnabled(int position) {
                return super.isEnabled(position);
            }

            @Override
            public View getView (final int position, View convertView, ViewGroup parent){
                View view;
                // The last position is getCount()-1; with 3 items, position 2 gets the cancel
                // layout.
                if(position != getCount()-1){
                    view = LayoutInflater.from(sActivity).inflate(R.layout.list_item_middle, null);
                    TextView textView = (TextView)view.findViewById(R.id.list_item_middle_text);
                    textView.setText(this.getItem(position));
                }
                else{
                    view = LayoutInflater.from(sActivity).inflate(R.layout.list_item_cancel, null);
                    TextView textView = (TextView)view.findViewById(R.id.list_item_cancel_text);
                    textView.setText(this.getItem(position));
                }

                return view;
            }
        }
    }

    /**
     * One follower row. strTime also serves as the paging cursor, strImgHead is the local cache
     * path and strImageHeadUrl is the remote photo.
     */
    private class NewFansBlock{
        public String strUserID;
        public String strNickname;
        public String strTime;
        /**
         * Filled from ysFocusType and changed by focus taps. getView draws an icon for values 0 to
         * 3.
         */
        public int    nFocusType;
        public String strImgHead;
        public String strImageHeadUrl;
    }

    /**
     * Holds a row's child views. It is stored as the row view's tag so that recycled rows skip
     * findViewById.
     */
    public class ViewHolder
    {
        public ImageView imgHead;

        public TextView  nickname;
        public TextView  labFocus;
        public TextView  labTime;

        public ImageView imgFocus;
    }

}
