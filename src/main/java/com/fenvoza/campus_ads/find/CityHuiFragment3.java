/*
 * Shows a pull-to-refresh feed of topics for the current city, with a segmented switch between
 * three feed kinds and, for the first kind, school and topic-type filters read from shared
 * preferences. Topics are held in one static list that the row adapter, the background task and
 * several static helpers all read and change. A load runs through MyAsyncTask: it posts the filter
 * values and a time cursor, parses the JSON array off the UI thread, and merges new topics into
 * the list in onPostExecute. The bReload flag chooses between starting over from the current time
 * and appending the next page. Rows bind avatars, image grids, likes, deletion and navigation to
 * other screens.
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
import android.widget.RadioGroup;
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
import com.fenvoza.campus_ads.others.SegmentedGroup;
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

public class CityHuiFragment3 extends Fragment implements
        RadioGroup.OnCheckedChangeListener {
    /**
     * Tag passed to YSHandlerTopic with each favorite, report and delete call made from this
     * screen.
     */
    public static String Class_Name = "CityHuiFragment";
    /**
     * Chooses which fragment createFragment builds; only Fragment_Head and Fragment_Detail lead to
     * a fragment being created.
     */
    public enum FregmentType {
        Fragment_Location,
        Fragment_Head,
        Fragment_Detail,
    }

    /**
     * Set by both constructors, so it points to the most recently constructed fragment;
     * getInstance(Activity) creates one only while it is still null.
     */
    static CityHuiFragment3 ysInstance = null;
    private static Activity sActivity;
    private static FragmentManager fragmentManager;    // Fragment管理器

    /**
     * Static, so topics already loaded outlive a fragment instance: a new view finds a non-empty
     * list and shows it without loading again. The row adapter wraps this same list object, so
     * every add, remove or clear here shows after notifyDataSetChanged.
     */
    private static List<OneTopicInfo> listTopic = new ArrayList<OneTopicInfo>();
    private MyListAdapter adapter = null;
    private PullToRefreshListView listView = null;

    static int indexDelete = -1;
    /**
     * When true, the next load clears the list and starts from the current time instead of
     * appending. It is set by pull-down, the filters, the segment switch and reloadData(), and is
     * consumed in MyAsyncTask.loadData once a 200 response arrives.
     */
    static boolean bReload = false;
    /**
     * Paging cursor sent as beginTime. reloadData resets it to now, and each parsed topic
     * overwrites it with its own time, so the next pull-up asks for topics after the last one
     * received.
     */
    String strTimeBegin = YSFunctions.getCurrentTime();

    String strUrl = "http://www.topic-host.example:9999/TopicList.ashx";
    ProgressBar progressBar = null;
    TextView labNoTopic = null;
    /**
     * Set in onPostExecute when a page brings nothing new; it triggers the end-of-list notice once
     * and is then reset to false.
     */
    boolean bHaveLoadAll = false;
    /**
     * Feed kind chosen by the segmented control: "0" means the filtered feed, while "-2" and "-1"
     * are sent directly as topicType and bypass the filters.
     */
    String strType = "0";

    Button btnSchool = null;
    Button btnTopicType = null;
    /**
     * Currently selected row in each filter dialog. Position 0 is the leading catch-all entry, and
     * the index is also passed to MyArrayAdapter to draw the check mark.
     */
    int nSchoolIndex = 0;
    int nTopicTypeIndex = 0;
    /**
     * Values actually posted as topicSubType and topicType. strTopicType is recomputed from
     * nTopicTypeIndex or strType before every load.
     */
    String strSchoolID = "0";
    String strTopicType = "0";

    /**
     * Dialog rows and the matching ids. The school lists both start with a catch-all entry, so
     * their positions line up, while listTopicID has no catch-all and is offset by one from
     * listTopicType.
     */
    List<String> listSchoolName = new ArrayList<String>();
    List<String> listSchoolID = new ArrayList<String>();
    List<String> listTopicType = new ArrayList<String>();
    List<String> listTopicID = new ArrayList<String>();

    /**
     * Topic id that another screen wants removed; onResume drops every matching entry and then
     * clears this back to empty.
     */
    public static String strDeleteTopicID = "";

    /**
     * Constructor used when the platform recreates the fragment; sActivity and fragmentManager are
     * filled in later by onAttach.
     */
    public CityHuiFragment3() {
        ysInstance = this;
    }

    /**
     * Refreshes the static activity and fragment manager on every attach, so helpers that use
     * sActivity point at the current host activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        sActivity = activity;
        fragmentManager = sActivity.getFragmentManager();
    }

    /**
     * Constructor used by getInstance(Activity). It also clears any pending delete id, so a new
     * instance does not act on a removal left over from an earlier one.
     */
    public CityHuiFragment3(Activity activity) {
        sActivity = activity;
        fragmentManager = sActivity.getFragmentManager();
        ysInstance = this;
        strDeleteTopicID = "";
    }

    /**
     * Returns the shared instance and creates it only on first use. Later calls ignore their
     * activity argument, although onAttach still updates sActivity.
     */
    public static CityHuiFragment3 getInstance(Activity activity) {
        if (ysInstance == null) {
            ysInstance = new CityHuiFragment3(activity);
        }

        return ysInstance;
    }

    /**
     * May return null when no instance has been built yet.
     */
    public static CityHuiFragment3 getInstance() {
        return ysInstance;
    }

    /**
     * Order matters here: progressBar and labNoTopic must be looked up before initListView,
     * because that call may start a load whose completion touches both views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_city_hui3, container,
                false);

        progressBar = (ProgressBar) view.findViewById(R.id.city_hui_progressBar);
        labNoTopic = (TextView) view.findViewById(R.id.city_hui_no);
        labNoTopic.setVisibility(View.INVISIBLE);
        labNoTopic.setText("%>_<%暂无帖子");

        // initListView builds the adapter and may start the first load before setAdapter below,
        // which is fine because results arrive later on the UI thread.
        initSegment(view);
        initListView(view);
        handlerSchoolName(view);
        handlerTopicType(view);
        handlerNewTopic(view);
        listView.setAdapter(adapter);

        return view;
    }

    /**
     * Applies changes made while other screens were in front: a reload requested through
     * reloadData(), and a deletion requested through strDeleteTopicID.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (bReload) {
            reloadData(0);
        }

        // Removes every entry with the pending id, not just the first. For example, with ids [7,
        // 7, 9] and target 7, removing index 0 shifts the second 7 into index 0, and the i-- makes
        // the loop check it again.
        if (!strDeleteTopicID.isEmpty()) {
            for (int i = 0; i < listTopic.size(); i++) {
                OneTopicInfo topic = listTopic.get(i);
                if (topic.ysTopicID.equals(strDeleteTopicID)) {
                    listTopic.remove(i);
                    i--;
                }
            }

            if (listTopic.size() == 0){
                labNoTopic.setVisibility(View.VISIBLE);
            }
            adapter.notifyDataSetChanged();
            strDeleteTopicID = "";
        }

        // Always refreshes so that like and comment counts changed through the static update
        // methods appear on return.
        adapter.notifyDataSetChanged();
    }

    /**
     * Opens the detail activity for the topic at this position of the shared list. Both comment
     * taps and content taps come through here.
     */
    private void createActivity(int position) {
        Intent intent = new Intent(sActivity, FriendQuanDetailActivity.class);
        intent.putExtra(FriendQuanDetailActivity.TAG_INDEX_FRAGMENT, FriendQuanDetailActivity.KEY_CITY_HUI_DETAIL_FRAGMENT);
        intent.putExtra(CityMeiDetailFragment.TAG_TOPIC, listTopic.get(position));
        intent.putExtra(CityHuiDetailFragment.TAG_HEAD_CAN, true);
        intent.putExtra(CityHuiDetailFragment.TAG_PARENT_TYPE, 0);
        startActivity(intent);

        AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Only empties the shared list; no adapter is notified here, so rows stay on screen until the
     * next refresh.
     */
    public static void clearListData() {
        listTopic.clear();
    }

    /**
     * Only raises the flag. The load itself happens in onResume, which calls reloadData(0) while
     * the flag is set.
     */
    public static void reloadData() {
        bReload = true;
    }

    /**
     * Adjusts the like count and state of every entry matching both topic id and author id. No
     * adapter is notified here; onResume's unconditional notifyDataSetChanged makes the change
     * visible.
     */
    public static void updateTopicZanNum(String strTopicID, String strUserID, boolean bAdd) {
        for (int i = 0; i < listTopic.size(); i++) {
            OneTopicInfo block = listTopic.get(i);
            if (block.ysTopicID.equals(strTopicID) && block.ysUserID.equals(strUserID)) {
                if (bAdd) {
                    block.ysZanCount++;
                    block.bZan = true;
                } else {
                    block.ysZanCount--;
                    block.bZan = false;
                }
            }
        }
    }

    /**
     * Increments the comment count of every entry matching both ids, with the same deferred
     * refresh as updateTopicZanNum.
     */
    public static void updateTopicPingNum(String strTopicID, String strUserID) {
        for (int i = 0; i < listTopic.size(); i++) {
            OneTopicInfo block = listTopic.get(i);
            if (block.ysTopicID.equals(strTopicID) && block.ysUserID.equals(strUserID)) {
                block.ysPingCount++;
            }
        }
    }

    /**
     * Removes at most one entry, matched by author id and topic id together, and then refreshes
     * the list.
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
     * Removes at most one entry and stops at the first match.
     */
    public void removeTopic(String strTopicID) {
        for (int i = 0; i < listTopic.size(); i++) {
            OneTopicInfo oneTopicInfo = listTopic.get(i);
            if (oneTopicInfo.ysUserID.equals(strTopicID)) {
                listTopic.remove(i);
                break;
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * This fragment is the checked-change listener, so switching segments goes to
     * onCheckedChanged.
     */
    private void initSegment(View view) {
        SegmentedGroup segmentedGroup = (SegmentedGroup) view.findViewById(R.id.find_type);
        segmentedGroup.setTintColor(0xffB01F07);
        segmentedGroup.setOnCheckedChangeListener(this);
    }

    /**
     * The adapter is built over the shared static list itself, not a copy. A fresh load starts
     * only when that list is empty; otherwise topics kept from a previous instance are shown and
     * the spinner stays hidden.
     */
    private void initListView(View view) {
        adapter = new MyListAdapter(sActivity, 0, listTopic);
        listView = (PullToRefreshListView) view.findViewById(R.id.city_hui_listView);
        if (listTopic.size() == 0) {
            progressBar.setVisibility(View.VISIBLE);
            listTopic.clear();
            adapter.loadData();
        } else {
            progressBar.setVisibility(View.INVISIBLE);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("ListView", "position:" + position);
                Log.d("ListView", "position:" + position);
            }
        });

        // BOTH enables pull-down and pull-up gestures, and initIndicator labels each end
        // separately.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        initIndicator();
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            // 下拉刷新
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                Log.d("TAG", "onPullDownToRefresh");
                // The flag must be raised before reloadData, which does nothing unless it is set.
                // With the flag raised, the cursor resets to now and the list is cleared on
                // response.
                bReload = true;
                reloadData(0);
            }

            // 上拉加载更多
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                Log.d("TAG", "onPullUpToRefresh");
                // Calls loadData directly without raising bReload, so strTimeBegin still holds the
                // time of the last topic received and the results are appended as the next page.
                adapter.loadData();
            }
        });
    }

    /**
     * getLoadingLayoutProxy(true, false) addresses only the pull-down header, and (false, true)
     * only the pull-up footer.
     */
    private void initIndicator() {
        ILoadingLayout startLabels = listView
                .getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("继续下拉...");// 刚下拉时，显示的提示
        startLabels.setRefreshingLabel("正在刷新...");// 刷新时
        startLabels.setReleaseLabel("松开刷新...");// 下拉达到一定距离时，显示的提示

        ILoadingLayout endLabels = listView
                .getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("继续上拉...");// 刚上拉时，显示的提示
        endLabels.setRefreshingLabel("正在刷新...");// 刷新时
        endLabels.setReleaseLabel("松开刷新...");// 上拉达到一定距离时，显示的提示
    }

    /**
     * Rebuilds the school list from the cached JSON each time the button is tapped. If the stored
     * string fails to parse, the JSONArray constructor throws before the clears, so the previous
     * lists are kept.
     */
    private void handlerSchoolName(View view) {
        btnSchool = (Button) view.findViewById(R.id.city_hui_filter_school);
        btnSchool.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strResult = YSFunctions.getSharedPreferences(sActivity, "Key_City_SchoolList");
                try {
                    JSONArray arrSchool = new JSONArray(strResult);
                    listSchoolName.clear();
                    // The catch-all entry takes position 0 in both lists with id "0", so a dialog
                    // position indexes listSchoolID directly.
                    listSchoolName.add("同城校园");
                    listSchoolID.clear();
                    listSchoolID.add("0");

                    if (arrSchool != null && arrSchool.length() > 0) {
                        for (int i = 0; i < arrSchool.length(); i++) {
                            JSONObject jsonObject = arrSchool.getJSONObject(i);
                            String strSchool = jsonObject.getString("ysSchool");
                            listSchoolName.add(strSchool);
                            listSchoolID.add(jsonObject.getString("ysSchoolID"));
                        }
                    }

                    // The trailing cancel row is added to the names only. The click handler treats
                    // position size-1 as cancel, and MyArrayAdapter draws the last row in red.
                    listSchoolName.add("取消");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                final AlertDialog dialog = new AlertDialog.Builder(sActivity).create();
                LinearLayout layout = (LinearLayout) LayoutInflater
                        .from(sActivity).inflate(R.layout.listview_favorite_report, null);
                ListView listview = (ListView) layout
                        .findViewById(R.id.listview_favorite_report_listview);

                // The second argument is the selected index, not a layout id; MyArrayAdapter uses
                // it to place the check mark.
                MyArrayAdapter adapterKind = new MyArrayAdapter(sActivity, nSchoolIndex, listSchoolName);
                listview.setAdapter(adapterKind);
                listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Ignores both the cancel row and a tap on the school already selected, so
                        // only a real change triggers a reload. Either way the dialog closes.
                        if (position != (listSchoolName.size() - 1) && (position != nSchoolIndex)) {
                            btnSchool.setText(listSchoolName.get(position));
                            nSchoolIndex = position;
                            strSchoolID = listSchoolID.get(position);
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
     * Same dialog pattern as the school filter, but only the display list gets a leading catch-all
     * entry, so listTopicID is offset by one position from listTopicType.
     */
    private void handlerTopicType(View view) {
        btnTopicType = (Button) view.findViewById(R.id.city_hui_filter_topic_type);
        btnTopicType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strTemp = YSFunctions.getSharedPreferences(sActivity, "Key_TopicTypeList");
                try {
                    JSONArray arr = new JSONArray(strTemp);
                    listTopicType.clear();
                    listTopicID.clear();
                    listTopicType.add("所有分类");

                    if (arr != null && arr.length() > 0) {
                        for (int i = 0; i < arr.length(); i++) {
                            String str = arr.getJSONObject(i).getString("topicType");
                            listTopicID.add(arr.getJSONObject(i).getString("topicID"));
                            listTopicType.add(str);
                        }
                    }

                    listTopicType.add("取消");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                final AlertDialog dialog = new AlertDialog.Builder(sActivity).create();
                LinearLayout layout = (LinearLayout) LayoutInflater
                        .from(sActivity).inflate(R.layout.listview_favorite_report, null);
                ListView listview = (ListView) layout
                        .findViewById(R.id.listview_favorite_report_listview);

                MyArrayAdapter adapterKind = new MyArrayAdapter(sActivity, nTopicTypeIndex, listTopicType);
                listview.setAdapter(adapterKind);
                listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Only the index is stored here; MyAsyncTask.loadData converts it into the
                        // id that is posted, reading listTopicID at index-1.
                        if (position != (listTopicType.size() - 1) && (position != nTopicTypeIndex)) {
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
     * Opens the new-topic screen for this feed. A reload afterwards comes only through
     * reloadData() and onResume.
     */
    private void handlerNewTopic(View view) {
        ImageView newTopic = (ImageView) view.findViewById(R.id.city_hui_new_topic);
        newTopic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(sActivity, NewTopicActivity.class);
                intent.putExtra(NewTopicActivity.TAG_INDEX_FRAGMENT, NewTopicActivity.KEY_CITY_HUI);
                startActivity(intent);

                AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
            }
        });
    }

    /**
     * The position argument is not used. Nothing happens unless bReload is set, so callers must
     * raise the flag first; otherwise the cursor reset and the list clear would not happen.
     */
    private void reloadData(int position) {
        if (bReload) {
            strTimeBegin = YSFunctions.getCurrentTime();
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }

            adapter.loadData();
        }
    }

    /**
     * Row adapter over the shared topic list; mList is that same list object passed in by
     * initListView.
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
            Log.e("message", "getCount()被调用");
            // A null list reports zero rows instead of failing.
            return mList == null ? 0 : mList.size();
        }

        @Override
        public OneTopicInfo getItem(int position) {
            return mList.get(position);
        }

        /**
         * Uses the usual view-holder pattern: views are looked up once per inflated row and reused
         * through the tag. Every field and click listener is set again on each bind, so a recycled
         * row never keeps the previous topic's state.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Log.e("message", "This is position:" + position);
            MyListAdapter.ViewHolder holder;
            final int screenWidth = YSDeviceInfo.getScreenWidth(sActivity);

            if (convertView == null) {
                Log.e("message", "convertView == null,Then inflate and findViewById");
                holder = new MyListAdapter.ViewHolder();
                convertView = mInflater.inflate(R.layout.list_item_city_hui, null);

                holder.imgHead = (ImageView) convertView.findViewById(R.id.list_item_city_hui_head);
                holder.nickname = (TextView) convertView.findViewById(R.id.list_item_city_hui_nickname);
                holder.imgMore = (ImageView) convertView.findViewById(R.id.list_item_city_hui_more);
                holder.imgDelete = (ImageView) convertView.findViewById(R.id.list_item_city_hui_delete);
                holder.labTime = (TextView) convertView.findViewById(R.id.list_item_city_hui_time);
                holder.labDistance = (TextView) convertView.findViewById(R.id.list_item_city_hui_distance);
                holder.labTopicContent = (TextView) convertView.findViewById(R.id.list_item_city_hui_content);
                holder.gridView = (GridView) convertView.findViewById(R.id.list_item_city_hui_gridview);

                holder.imgLocation = (ImageView) convertView.findViewById(R.id.list_item_city_hui_location_icon);
                holder.labLocation = (TextView) convertView.findViewById(R.id.list_item_city_hui_location_text);
                holder.linearZan = (LinearLayout) convertView.findViewById(R.id.list_item_city_hui_zan);
                holder.linearPing = (LinearLayout) convertView.findViewById(R.id.list_item_city_hui_ping);
                holder.imgZan = (ImageView) convertView.findViewById(R.id.list_item_city_hui_zan_icon);
                holder.imgPing = (ImageView) convertView.findViewById(R.id.list_item_city_hui_ping_icon);
                holder.labZanCount = (TextView) convertView.findViewById(R.id.list_item_city_hui_zan_text);
                holder.labPingCount = (TextView) convertView.findViewById(R.id.list_item_city_hui_ping_text);
                holder.layoutDetail = (LinearLayout) convertView.findViewById(R.id.list_item_city_hui_detail);

                convertView.setTag(holder);
            } else {
                Log.e("message", "convertView != null,Then findViewById(get Holder)");
                holder = (MyListAdapter.ViewHolder) convertView.getTag();
            }

            if (convertView != null) {
                Log.e("message", "convertView != null,Then SetValue");
                OneTopicInfo topic = getItem(position);

                // Tags the avatar view with its row position, possibly so the download task
                // started below can tell whether the row was reused before the image arrived.
                holder.imgHead.setTag(Integer.valueOf(position));
                // Tries the cached avatar file first. Only when it cannot be decoded does the row
                // show a circular default head and start a download from ysUserPhotoURL into
                // ysUserPhoto.
                Bitmap bmp = BitmapFactory.decodeFile(topic.ysUserPhoto);
                if (bmp != null) {
                    bmp = YSImageHandler.toCircleBitmapWithBorder(bmp, 0, 0);
                    holder.imgHead.setImageBitmap(bmp);
                } else {
                    Bitmap bmp1 = BitmapFactory.decodeResource(
                            sActivity.getResources(), R.drawable.default_head);
                    Bitmap bmpDefault = YSImageHandler
                            .toCircleBitmapWithBorder(bmp1, 0, 0);
                    holder.imgHead.setImageBitmap(bmpDefault);
                    new com.fenvoza.campus_ads.ysclasses.ImageDownloadTask()
                            .execute(holder.imgHead, topic.ysUserPhoto, topic.ysUserPhotoURL,
                                    -1, position);
                }

                holder.nickname.setText(mList.get(position).ysUserNickname);
                String strUserID = YSFunctions.getSharedPreferences(sActivity, "ysUserID");
                // Your own topics show the delete icon and hide the more-menu icon; everyone
                // else's show the opposite.
                if (strUserID.equals(mList.get(position).ysUserID)) {
                    holder.imgMore.setVisibility(View.INVISIBLE);
                    holder.imgDelete.setVisibility(View.VISIBLE);
                } else {
                    holder.imgDelete.setVisibility(View.INVISIBLE);
                    holder.imgMore.setVisibility(View.VISIBLE);
                }

                // Topic time must match yyyy-MM-dd HH:mm:ss. On a parse error the exception is
                // logged and dateBegin stays null when handed to getTimeSpace.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date dateBegin = null;
                try {
                    dateBegin = sdf.parse(topic.ysTopicTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                String timeSpace = YSFunctions.getTimeSpace(dateBegin, new Date());
                holder.labTime.setText(timeSpace);

                // Distance is measured from the position stored in FriendQuanActivity3's static
                // latitude and longitude fields to the topic's coordinates.
                String strDistance = YSFunctions.getDistance(
                        FriendQuanActivity3.latitude, FriendQuanActivity3.longitude,
                        topic.ysTopicLatitude, topic.ysTopicLongitude);
                holder.labDistance.setText(strDistance);

                holder.labTopicContent.setText(topic.ysTopicContent);
                // MyGridAdapter takes a one-element list that carries the topic, and its row count
                // comes from the topic's ysImageCount.
                List<Object> listTopicGrid = new ArrayList<Object>();
                listTopicGrid.add(topic);
                holder.adapter = new MyGridAdapter(sActivity, 0, listTopicGrid);
                // A single image uses the server-sent imgWidth and imgHeight in one column. Any
                // other count uses a 3-column grid whose height is computed from the screen width.
                if (topic.ysImageCount == 1) {
                    ViewGroup.LayoutParams layoutParams = holder.gridView.getLayoutParams();
                    layoutParams.height = topic.imgHeight;
                    holder.gridView.setLayoutParams(layoutParams);
                    holder.gridView.setColumnWidth(topic.imgWidth);
                    holder.gridView.setNumColumns(1);
                } else {
                    ViewGroup.LayoutParams layoutParams = holder.gridView.getLayoutParams();
                    // Row count is the ceiling of imageCount/3. For example, 4 images on a
                    // 1080-pixel-wide screen gives n=2 and a height of 1080/3*2-20 = 700; 6 images
                    // also gives n=2, and 7 gives n=3.
                    int n = topic.ysImageCount / 3;
                    n = topic.ysImageCount % 3 == 0 ? n : (n + 1);
                    int newHeight = (screenWidth / 3 * n) - 20;
                    layoutParams.height = newHeight;
                    holder.gridView.setLayoutParams(layoutParams);
                    holder.gridView.setNumColumns(3);
                }
                holder.gridView.setAdapter(holder.adapter);

                holder.labLocation.setText(topic.ysTopicPlace);
                if (topic.bZan) {
                    holder.imgZan.setImageResource(R.drawable.mei_zan_ok);
                    holder.labZanCount.setTextColor(Color.rgb(255, 0, 0));
                } else {
                    holder.imgZan.setImageResource(R.drawable.mei_zan_no);
                    holder.labZanCount.setTextColor(Color.rgb(0, 0, 0));
                }

                // Counts below zero display as 0, for example -1 shows "0"; the stored value is
                // left unchanged.
                int nNum = topic.ysZanCount;
                nNum = (nNum < 0 ? 0 : nNum);
                holder.labZanCount.setText(String.valueOf(nNum));
                nNum = topic.ysPingCount;
                nNum = (nNum < 0 ? 0 : nNum);
                holder.labPingCount.setText(String.valueOf(nNum));

                // Handlers receive the row position at bind time and most of them capture it in
                // closures, so a tap acts on whatever topic held that index when the row was last
                // bound.
                handlerImgHead(holder.imgHead, holder.nickname, position);
                handlerLocation(holder.labLocation, position);
                handlerZan(holder.linearZan, holder.imgZan, holder.labZanCount, position);
                handlerPingLun(holder.linearPing, position);
                handlerMore(holder.imgMore, position);
                handlerDelete(holder.imgDelete, position);

                /* 帖子内容或是空白处单击 */
                handlerDetail(holder.layoutDetail, holder.labTopicContent, position);
            }

            return convertView;
        }

        /**
         * Shows the spinner and starts MyAsyncTask in mode 0. Whether the list is cleared or
         * appended depends on bReload at the moment the response arrives.
         */
        public void loadData() {
            YSFunctions.checkNetWork(sActivity);
            progressBar.setVisibility(View.VISIBLE);
            new MyAsyncTask().execute(0);
        }

        /**
         * Caches the row's subviews. The grid adapter is also stored here, but it is rebuilt on
         * every bind.
         */
        private class ViewHolder {
            public ImageView imgHead;
            public TextView nickname;
            public ImageView imgMore;
            public ImageView imgDelete;
            public TextView labTime;
            public TextView labDistance;
            public TextView labTopicContent;
            public GridView gridView;
            public MyGridAdapter adapter;
            public ImageView imgLocation;
            public TextView labLocation;
            public LinearLayout linearZan;
            public LinearLayout linearPing;
            public ImageView imgZan;
            public ImageView imgPing;
            public TextView labZanCount;
            public TextView labPingCount;
            public LinearLayout layoutDetail;
        }

        /* 头像单击 */
        private void handlerImgHead(ImageView imgView, final TextView labView, final int position) {
            View.OnClickListener myClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OneTopicInfo topicInfo = listTopic.get(position);
                    if (YSFunctions.isMySelf(sActivity, topicInfo.ysUserID)) {
                        return;
                    }

                    Intent intent = new Intent(sActivity, MyPageActivity.class);
                    intent.putExtra("tag_topic", topicInfo);
                    startActivity(intent);
                    AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
                }
            };

            imgView.setOnClickListener(myClickListener);
            labView.setOnClickListener(myClickListener);
        }

        /* 地点单击 */
        private void handlerLocation(TextView labLocation, int position) {
            final OneTopicInfo topic = getItem(position);
            labLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(sActivity, MapGDActivity.class);
                    intent.putExtra(MapGDActivity.TAG_Latitude, topic.ysTopicLatitude);
                    intent.putExtra(MapGDActivity.TAG_Longitude, topic.ysTopicLongitude);
                    intent.putExtra(MapGDActivity.TAG_Title, topic.ysTopicPlace);
                    intent.putExtra(MapGDActivity.TAG_Type, 1);
                    startActivity(intent);
                    AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
                }
            });
        }

        /* 点赞再次单击取消 */
        private void handlerZan(LinearLayout linearLayout, final ImageView imgZan, final TextView labZan, final int position) {
            final OneTopicInfo topic = getItem(position);
            final ImageView imgZan2 = imgZan;
            final TextView labZan2 = labZan;
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!YSGlobal.bLogin) {
                        YSFunctions.login(sActivity);
                    } else {
                        // Worked case: count 5 and not yet liked. The label shows 6, bZan becomes
                        // true, updateZanToServer then raises ysZanCount to 6 and sends zanType
                        // "1". A second tap shows 5, sends "0" and lowers the count back to 5.
                        if (!topic.bZan) {
                            imgZan2.setImageResource(R.drawable.mei_zan_ok);
                            labZan2.setText(String.valueOf(topic.ysZanCount + 1));
                            labZan2.setTextColor(Color.rgb(255, 0, 0));

                            Animation anim_zoom_alpha = AnimationUtils.loadAnimation(sActivity, R.anim.zan_zoom_alpha);
                            imgZan2.startAnimation(anim_zoom_alpha);
                        } else {
                            imgZan2.setImageResource(R.drawable.mei_zan_no);
                            labZan2.setText(String.valueOf(topic.ysZanCount - 1));
                            labZan2.setTextColor(Color.rgb(0, 0, 0));
                        }

                        topic.bZan = !topic.bZan;
                        // The topic object itself is passed, so the background task changes the
                        // same instance that the list and this listener hold.
                        new MyAsyncTask().execute(1, topic);
                    }
                }
            });
        }

        /* 评论单击 */
        private void handlerPingLun(LinearLayout linearLayout, final int position) {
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

        /* 构造fragment */
        private void createFragment(FregmentType index, int position) {
            Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container_friendquan);

            Fragment newFragment = null;
            if (index == FregmentType.Fragment_Head) {
                OneTopicInfo topicInfo = listTopic.get(position);
                if (YSFunctions.isMySelf(sActivity, topicInfo.ysUserID)) {
                    return;
                }

                newFragment = new MyPageFragment(sActivity);
                Bundle args = new Bundle();
                args.putString(MyPageFragment.User_ID, topicInfo.ysUserID);
                args.putSerializable(MyPageFragment.User_Name, topicInfo.ysUserNickname);
                args.putSerializable(MyPageFragment.User_Photo, topicInfo.ysUserPhoto);
                args.putSerializable(MyPageFragment.User_PhotoURL, topicInfo.ysUserPhotoURL);
                args.putInt(MyPageFragment.Fragment_Index, MyPageFragment.Fragment_FriendQuan);
                newFragment.setArguments(args);
            } else if (index == FregmentType.Fragment_Detail) {
                newFragment = new CityHuiDetailFragment(sActivity);
                Bundle args = new Bundle();
                args.putSerializable(CityHuiDetailFragment.TAG_TOPIC,
                        listTopic.get(position));
                args.putBoolean(CityHuiDetailFragment.TAG_HEAD_CAN, true);
                newFragment.setArguments(args);
            }

            if (fragment == null) {
                fragmentManager.beginTransaction()
                        .add(R.id.fragment_container_friendquan, newFragment).commit();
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

        /* 更多单击 */
        private void handlerMore(ImageView view, int position) {
            final int topicIndex = position;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String[] items = new String[]{"收藏", "举报", "取消"};
                    final AlertDialog dialog = new AlertDialog.Builder(sActivity).create();
                    LinearLayout layout = (LinearLayout) LayoutInflater
                            .from(sActivity).inflate(R.layout.listview_favorite_report, null);
                    ListView listview = (ListView) layout
                            .findViewById(R.id.listview_favorite_report_listview);

                    MyArrayAdapter adapterSex = new MyArrayAdapter(sActivity, 0, items);
                    listview.setAdapter(adapterSex);
                    listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Favorite and report require login: the login flow starts and the
                            // dialog closes without acting. Tapping cancel just closes the dialog.
                            if ((!YSGlobal.bLogin) && (position == 0 || position == 1)) {
                                YSFunctions.login(sActivity);
                                dialog.cancel();
                                return;
                            }

                            switch (position) {
                                case 0:
                                    handlerFavorite(topicIndex);
                                    break;
                                case 1:
                                    handlerReport(topicIndex);
                                    break;
                            }

                            dialog.cancel();
                        }
                    });
                    dialog.setView(layout);
                    dialog.show();
                }

                // Local adapter that gives the last row a distinct cancel layout and every other
                // row the middle layout; a new view is inflated for each row.
                private class MyArrayAdapter extends ArrayAdapter<String> {
                    public MyArrayAdapter(Context context, int resource, String[] objects) {
                        super(context, resource, objects);
                    }

                    @Override
                    public boolean isEnabled(int position) {
                        return super.isEnabled(position);
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view;
                        if (position != getCount() - 1) {
                            view = LayoutInflater.from(sActivity).inflate(R.layout.list_item_middle, null);
                            TextView textView = (TextView) view.findViewById(R.id.list_item_middle_text);
                            textView.setText(getItem(position));
                        } else {
                            view = LayoutInflater.from(sActivity).inflate(R.layout.list_item_cancel, null);
                            TextView textView = (TextView) view.findViewById(R.id.list_item_cancel_text);
                            textView.setText(getItem(position));
                        }
                        return view;
                    }
                }
            });
        }

        /* 删除单击 */
        private void handlerDelete(ImageView view, final int position) {
            final OneTopicInfo topic = getItem(position);
            final int index = position;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final AlertDialog dialog = new AlertDialog.Builder(sActivity).create();
                    dialog.setTitle("提醒");
                    dialog.setMessage("确定要删除该条帖子？");
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    return;
                                }
                            });
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (!YSGlobal.bLogin) {
                                        YSFunctions.login(sActivity);
                                    } else {
                                        YSHandlerTopic.getInstance().
                                                doDelete(topic, Class_Name, sActivity);
                                        // Lowers the stored topic counter by one without going
                                        // below zero: 5 becomes 4, and 0 is first raised to 1 and
                                        // then stored as 0.
                                        Integer count = YSFunctions.getSharedPreferencesInt(sActivity, "ysTopicCount3");
                                        count = count < 1 ? 1 : count;
                                        YSFunctions.setSharedPreferences(sActivity, "ysTopicCount3", count - 1);
                                        // Removes by the position captured at bind time, not by
                                        // topic id, right after the delete request is handed to
                                        // YSHandlerTopic.
                                        listTopic.remove(index);
                                        if (listTopic.size() == 0) {
                                            labNoTopic.setVisibility(View.VISIBLE);
                                        }
                                        adapter.notifyDataSetChanged();
                                        dialog.dismiss();
                                        return;
                                    }
                                }
                            });
                    dialog.show();
                }
            });
        }

        /* 帖子内容+空白处单击 */
        private void handlerDetail(LinearLayout linearLayout, TextView labTopicContent, final int position) {
            final int index = position;
            View.OnClickListener myClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createActivity(index);
                }
            };

            linearLayout.setOnClickListener(myClickListener);
            labTopicContent.setOnClickListener(myClickListener);
        }

        /* 举报 */
        private void handlerReport(int position) {
            final OneTopicInfo topic = getItem(position);
            YSHandlerTopic.getInstance().doReport(topic, Class_Name, sActivity);
        }

        /* 收藏 */
        private void handlerFavorite(int position) {
            final OneTopicInfo topic = getItem(position);
            YSHandlerTopic.getInstance().doFavorite(topic, Class_Name, sActivity);
        }

        /* 设置图片 */
        public void setViewImage(ImageView v, Object block, int index) {
            new ImageDownloadTask().execute(block, v, index);
        }

        /* 读取头像或帖子图片，本地没有时从网络下载 */
        private class ImageDownloadTask extends AsyncTask<Object, Object, Bitmap> {
            private ImageView imageView = null;
            private int index = -1;

            @Override
            protected Bitmap doInBackground(Object... params) {
                Bitmap bmp = null;
                imageView = (ImageView) params[1];
                OneTopicInfo topic = (OneTopicInfo) params[0];
                index = (int) params[2];

                try {
                    if (index == 0) {
                        File file = new File(topic.ysUserPhoto);
                        if (!file.exists()) {
                            InputStream inputStream = null;
                            inputStream = new URL(topic.ysUserPhotoURL).openStream();

                            try {
                                byte[] imgData = YSImageHandler.readInputStream(inputStream);
                                bmp = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);

                                // The downloaded avatar is written to the cache only when
                                // MainActivity.sNetOk is set and decoding succeeded.
                                if (MainActivity.sNetOk && bmp != null) {
                                    YSFunctions.saveBitmap(bmp, topic.ysUserPhoto);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            bmp = BitmapFactory.decodeFile(topic.ysUserPhoto);
                        }
                    } else {
                        // Unlike the avatar path, this branch saves the decoded bitmap without
                        // checking it for null first.
                        File file = new File(topic.ysTopicImageTemp + "0.jpg");
                        if (!file.exists()) {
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
                int nWidth = 0;
                int nHeight = 0;

                if (result != null) {
                    nWidth = result.getWidth();
                    nHeight = result.getHeight();

                    imageView.setImageBitmap(result);
                }
            }
        }
    }

    /**
     * Image-grid adapter for one topic: the list passed in only carries that topic at position 0,
     * and the cell count comes from the topic's ysImageCount, not from the list size.
     */
    public class MyGridAdapter extends ArrayAdapter<Object> {
        private LayoutInflater mInflater;
        private OneTopicInfo topic;

        public MyGridAdapter(Context context, int resource, List<Object> objects) {
            super(context, resource, objects);
            mInflater = LayoutInflater.from(context);
            topic = (OneTopicInfo) objects.get(0);
        }

        @Override
        public int getCount() {
            // Cell count equals ysImageCount, so the grid shows that many cells regardless of the
            // one-element backing list.
            return topic.ysImageCount;
        }

        /**
         * Each cell's item is simply its position, which also serves as the image number in the
         * cache and download file names.
         */
        @Override
        public Integer getItem(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Log.i("message", "This is position:" + position);
            ViewHolder holder;
            int n = YSDeviceInfo.getScreenWidth(sActivity);

            if (convertView == null) {
                Log.d("message", "convertView == null,Then inflate and findViewById");
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.list_item_image, null);
                holder.imgTopic = (ImageView) convertView.findViewById(R.id.list_item_image_image);

                convertView.setTag(holder);
            } else {
                Log.d("message", "convertView != null,Then findViewById(get Holder)");
                holder = (ViewHolder) convertView.getTag();
            }

            if (convertView != null) {
                Log.d("message", "convertView != null,Then SetValue");
                // A single image is sized to the server-sent width and height, matching the
                // one-column layout set in the row adapter.
                if (topic.ysImageCount == 1) {
                    ViewGroup.LayoutParams layoutParams = holder.imgTopic.getLayoutParams();
                    layoutParams.height = topic.imgHeight;
                    layoutParams.width = topic.imgWidth;
                    holder.imgTopic.setLayoutParams(layoutParams);
                }
                handlerImageClick(holder.imgTopic, position);

                // Cache files are named ysTopicImageTemp followed by the position and .jpg. When a
                // file is missing the cell shows nothing until the download below completes.
                Bitmap bmp = BitmapFactory.decodeFile(topic.ysTopicImageTemp + position + ".jpg");
                if (bmp != null) {
                    holder.imgTopic.setImageBitmap(bmp);
                } else {
                    // This passes the position as the task's block argument, so doInBackground
                    // reads it back from params[0] as the image number; the last argument is not
                    // read.
                    setViewImage(holder.imgTopic, position, 0);
                }
            }

            return convertView;
        }

        private class ViewHolder {
            public ImageView imgTopic;
        }

        /**
         * Opens the full-size viewer on the tapped image position, with the whole topic so the
         * viewer can reach the other images.
         */
        private void handlerImageClick(ImageView imageView, final int position) {
            final int index = position;
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(sActivity, TopicBigImageActivity.class);
                    intent.putExtra(TopicBigImageActivity.TAG_IMAGE_INDEX, index);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(TopicBigImageActivity.TAG_TOPIC, topic);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
        }

        /* 设置图片 */
        public void setViewImage(ImageView v, Object block, int index) {
            new ImageDownloadTask().execute(block, v, index);
        }

        /* 从网络读取图片 */
        private class ImageDownloadTask extends AsyncTask<Object, Object, Bitmap> {
            private ImageView imageView = null;
            Integer index = 0;

            @Override
            protected Bitmap doInBackground(Object... params) {
                Bitmap bmp = null;
                imageView = (ImageView) params[1];
                index = (Integer) params[0];

                try {
                    File file = new File(topic.ysTopicImageTemp + index + ".jpg");
                    if (!file.exists()) {
                        InputStream inputStream = null;
                        inputStream = new URL(topic.topicImageURL + "tb" + index + ".jpg").openStream();

                        try {
                            byte[] imgData = YSImageHandler.readInputStream(inputStream);
                            bmp = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);

                            // The downloaded image is cached only when the network flag is set and
                            // the bytes decoded to a bitmap.
                            if (MainActivity.sNetOk && bmp != null) {
                                YSFunctions.saveBitmap(bmp, topic.ysTopicImageTemp + index + ".jpg");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        bmp = BitmapFactory.decodeFile(topic.ysTopicImageTemp + index + ".jpg");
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
                if (result != null) {
                    imageView.setImageBitmap(result);
                }
            }
        }
    }

    /**
     * Mode 0 loads a page of topics and mode 1 sends a like toggle for the topic in params[1].
     * Parsed topics go into listNew on the worker thread and are merged into the shared list only
     * in onPostExecute on the UI thread.
     */
    public class MyAsyncTask extends AsyncTask<Object, Integer, String> {
        int nIndex = -1;
        OneTopicInfo topic = null;
        List<OneTopicInfo> listNew = new ArrayList<OneTopicInfo>();
        boolean bClear = false;

        /**
         * params[0] selects the mode. Any other value does no work and returns an empty string.
         */
        @Override
        protected String doInBackground(Object... params) {
            nIndex = (int) params[0];
            if (params.length > 1) {
                topic = (OneTopicInfo) params[1];
            }
            String result = "";
            if (nIndex == 0) {
                result = loadData();
            } else if (nIndex == 1) {
                result = updateZanToServer();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if (nIndex == 0) {
                // bClear was set in loadData only for a reload, so the old list is dropped before
                // duplicates are checked; a reload result is therefore never filtered against
                // stale rows.
                if (bClear) {
                    listTopic.clear();
                }
                // A page holding just one topic already in the list counts as the end of the feed,
                // so nothing is added and the notice below shows. Otherwise each new topic is
                // added unless its author and topic id already appear, and an empty page adds
                // nothing without showing the notice.
                if (listNew.size() == 1 && isExistID(listNew.get(0))) {
                    bHaveLoadAll = true;
                } else {
                    for (OneTopicInfo t : listNew) {
                        if (!isExistID(t)) {
                            listTopic.add(t);
                        }
                    }
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // Ends the pull header or footer animation, whichever started this load.
                listView.onRefreshComplete();
                if (listTopic.size() == 0) {
                    labNoTopic.setVisibility(View.VISIBLE);
                } else {
                    labNoTopic.setVisibility(View.INVISIBLE);
                }

                if (bHaveLoadAll) {
                    bHaveLoadAll = false;
                    YSFunctions.popView(sActivity, "已加载全部帖子");
                }
            } else if (nIndex == 1) {
                // Only code 5003 is acted on: the topic is removed from the list with a warning.
                // 2001, 2101 and anything else leave the optimistic like state in place.
                if (result.equals("2001")) {
                } else if (result.equals("2101")) {
                } else if (result.equals("5003")) {
                    YSFunctions.popWarnView(sActivity, "操作失败,因为帖子已经不存在!");
                    listTopic.remove(topic);
                    adapter.notifyDataSetChanged();
                }
            }
            // Hidden after both modes, including the like toggle, which never showed it.
            progressBar.setVisibility(View.INVISIBLE);
            super.onPostExecute(result);
        }

        /**
         * Posts one page request and fills listNew. Errors are only logged, so a failed request
         * leaves listNew empty and the UI just stops refreshing. The return value is always empty.
         */
        private String loadData() {
            HttpClient httpClient = new DefaultHttpClient();
            // Connection, socket and connection-manager timeouts are each set to 3000 ms.
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 3000); //设置连接超时
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000);   //设置请求超时
            ConnManagerParams.setTimeout(httpClient.getParams(), 3000);     //设置超时

            HttpPost httpPost = new HttpPost(strUrl);
            List<NameValuePair> myParams = new ArrayList<NameValuePair>();
            String strUserId = YSFunctions.getSharedPreferences(sActivity, "ysUserID");
            String strCity = YSFunctions.getSharedPreferences(sActivity, "key_local_city");

            // The filtered feed turns the dialog index into an id: 0 means all types and sends
            // "0", while index 2 sends listTopicID.get(1) to skip the catch-all row. The other
            // feed kinds send strType itself.
            if (strType.equals("0")) {
                strTopicType = nTopicTypeIndex == 0 ? "0" : listTopicID.get(nTopicTypeIndex - 1);
            } else {
                strTopicType = strType;
            }

            myParams.add(new BasicNameValuePair("userId", strUserId));
            myParams.add(new BasicNameValuePair("topicType", strTopicType));
            myParams.add(new BasicNameValuePair("topicSubType", strSchoolID));
            myParams.add(new BasicNameValuePair("beginTime", strTimeBegin));
            myParams.add(new BasicNameValuePair("city", strCity));
            myParams.add(new BasicNameValuePair("osType", "ysANDROID"));

            try {
                HttpEntity entity = new UrlEncodedFormEntity(myParams, HTTP.UTF_8);
                httpPost.setEntity(entity);
                HttpResponse httpResponse = httpClient.execute(httpPost);    //发送Post，并返回一个HttpResponse

                int nResult = httpResponse.getStatusLine().getStatusCode();
                if (nResult == HttpStatus.SC_OK) {
                    String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                    try {
                        // The reload flag is consumed as soon as a 200 response arrives, before
                        // parsing, so even a body that fails to parse clears the list in
                        // onPostExecute.
                        if (bReload) {
                            bClear = true;
                            bReload = false;
                        }
                        JSONArray arrTopics = new JSONArray(result);
                        for (int i = 0; i < arrTopics.length(); i++) {
                            JSONObject topicDir = arrTopics.getJSONObject(i);
                            OneTopicInfo topic = new OneTopicInfo();
                            topic.ysUserNickname = topicDir.getString("ysUserNickname");
                            topic.ysTopicID = topicDir.getString("ysTopicID");
                            topic.ysTopicType = topicDir.getString("ysTopicType");
                            topic.ysUserID = topicDir.getString("ysUserID");
                            topic.ysUserSex = topicDir.getString("ysUserSex");
                            topic.ysTopicContent = topicDir.getString("ysTopicContent");
                            topic.ysTopicTime = topicDir.getString("ysTopicTime");
                            // Each topic overwrites the cursor, so after the loop it holds the
                            // time of whichever topic came last in the array, and the next pull-up
                            // continues from there.
                            strTimeBegin = topic.ysTopicTime;
                            topic.ysTopicPlace = topicDir.getString("ysTopicPlace");
                            topic.ysTopicLongitude = (float) topicDir.getDouble("ysTopicLongitude");
                            topic.ysTopicLatitude = (float) topicDir.getDouble("ysTopicLatitude");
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

                            // The avatar URL is the server base followed by ysUserPhoto, and the
                            // cache path is the temp folder plus the URL's last path segment.
                            String strUserPhotoURL = String.format("%s%s", "http://www.topic-host.example:9999/", topicDir.get("ysUserPhoto"));
                            String[] arrTemp = strUserPhotoURL.split("/");
                            String strUserPhoto = String.format("%s%s", "/data/data/com.fenvoza.campus_ads/files/temp/", arrTemp[arrTemp.length - 1]);
                            topic.ysUserPhoto = strUserPhoto;
                            topic.ysUserPhotoURL = strUserPhotoURL;

                            String strTopicImageURL = String.format("%s%s", "http://www.topic-host.example:9999/", topicDir.get("ysTopicImage"));
                            topic.topicImageURL = strTopicImageURL;
                            arrTemp = strTopicImageURL.split("/");
                            // Cache names join the third-from-last and the last segments of the
                            // image URL, then add "b" for full size or "tb" for thumbnails. For a
                            // path ending in 17/pics/p5 the thumbnail base becomes the temp folder
                            // plus 17p5tb, and image 2 is stored as 17p5tb2.jpg.
                            String strTopicImage = String.format("%s%s%sb", "/data/data/com.fenvoza.campus_ads/files/temp/",
                                    arrTemp[arrTemp.length - 3], arrTemp[arrTemp.length - 1]);
                            String strTopicImageTemp = String.format("%s%s%stb", "/data/data/com.fenvoza.campus_ads/files/temp/",
                                    arrTemp[arrTemp.length - 3], arrTemp[arrTemp.length - 1]);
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
         * Runs after the UI has flipped bZan. The new state sets zanType ("1" for liked, "0"
         * otherwise) and moves ysZanCount by one before the request is sent, whatever the server
         * answers. Returns the response body on 200 and an empty string otherwise.
         */
        private String updateZanToServer() {
            HttpClient httpClient = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 3000); //设置连接超时
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000);   //设置请求超时
            ConnManagerParams.setTimeout(httpClient.getParams(), 3000);     //设置超时

            HttpPost httpPost = new HttpPost("http://www.topic-host.example:9999/NewZan.ashx");
            List<NameValuePair> myParams = new ArrayList<NameValuePair>();
            String strTopicID = topic.ysTopicID;
            String strTopicUserID = topic.ysUserID;
            String strUserID = YSFunctions.getSharedPreferences(sActivity, "ysUserID");
            String strZanType = "0";
            if (topic.bZan) {
                strZanType = "1";
                topic.ysZanCount++;
            } else {
                topic.ysZanCount--;
            }

            myParams.add(new BasicNameValuePair("topicType", topic.ysTopicType));
            myParams.add(new BasicNameValuePair("topicID", strTopicID));
            myParams.add(new BasicNameValuePair("topicUserID", strTopicUserID));
            myParams.add(new BasicNameValuePair("userId", strUserID));
            myParams.add(new BasicNameValuePair("zanType", strZanType));
            myParams.add(new BasicNameValuePair("osType", "ysANDROID"));

            try {
                HttpEntity entity = new UrlEncodedFormEntity(myParams, HTTP.UTF_8);
                httpPost.setEntity(entity);
                HttpResponse httpResponse = httpClient.execute(httpPost);    //发送Post，并返回一个HttpResponse

                int nResult = httpResponse.getStatusLine().getStatusCode();
                if (nResult == HttpStatus.SC_OK) {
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
         * Two topics count as the same when both the author id and the topic id match.
         */
        Boolean isExistID(OneTopicInfo topicT) {
            Boolean b = false;
            for (int i = 0; i < listTopic.size(); i++) {
                OneTopicInfo topic = listTopic.get(i);
                if (topicT.ysUserID.equals(topic.ysUserID) &&
                        topicT.ysTopicID.equals(topic.ysTopicID)) {
                    b = true;
                    break;
                }
            }
            return b;
        }
    }

    /**
     * Every segment sets the feed kind, shows the filter buttons only for the filtered feed, and
     * forces a full reload from the current time.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.find_find:
                strType = "0";
                btnSchool.setVisibility(View.VISIBLE);
                btnTopicType.setVisibility(View.VISIBLE);
                bReload = true;
                reloadData(0);
                break;
            case R.id.find_focus:
                strType = "-2";
                btnSchool.setVisibility(View.INVISIBLE);
                btnTopicType.setVisibility(View.INVISIBLE);
                bReload = true;
                reloadData(0);
                break;
            case R.id.find_campus:
                strType = "-1";
                btnSchool.setVisibility(View.INVISIBLE);
                btnTopicType.setVisibility(View.INVISIBLE);
                bReload = true;
                reloadData(0);
                break;
        }
    }

    /**
     * Dialog adapter whose resource argument actually holds the selected row index: that row gets
     * a check image and the last row is drawn in red. Since getView always inflates its own
     * layout, the base class never uses that value as a layout id.
     */
    private static class MyArrayAdapter extends ArrayAdapter<String> {
        private int index = -1;

        public MyArrayAdapter(Context context, int resource, List<String> items) {
            super(context, resource, items);
            index = resource;
        }

        @Override
        public boolean isEnabled(int position) {
            return super.isEnabled(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(sActivity)
                    .inflate(R.layout.list_item_textview_middle, null);
            TextView textView = (TextView) view
                    .findViewById(R.id.list_item_textview_middle_textview1);
            textView.setText(getItem(position));

            if (position == getCount() - 1) {
                textView.setTextColor(Color.RED);
            }

            // The index starts at -1 and the constructor overwrites it. A dialog built with index
            // 0 checks the catch-all row.
            if (position != -1 && position == index) {
                ImageView img = (ImageView) view
                        .findViewById(R.id.list_item_textview_middle_check);
                img.setImageResource(R.drawable.check1);
            }

            return view;
        }

    }
}
