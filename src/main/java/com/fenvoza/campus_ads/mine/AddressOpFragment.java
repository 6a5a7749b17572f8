/*
 * Shows the signed-in user's saved addresses in a pull-to-refresh list and lets the user open one
 * on a map, delete one after confirming, or go to the add screen. The addresses are fetched as a
 * JSON array from an HTTP endpoint. Each load goes through MyListAdapter.loadData, which starts
 * MyAsyncTask: the POST runs in the background, and parsing into listAddress happens in
 * onPostExecute, so the list only changes on the UI thread. Paging is driven by strTimeBegin,
 * which each parse moves to the last entry's time, while the static bReload flag tells the next
 * parse to clear the list first. A delete posts on its own thread and drops the row locally at
 * once.
 */
package com.fenvoza.campus_ads.mine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.fenvoza.campus_ads.AddressAddActivity;
import com.fenvoza.campus_ads.AnimCommon;
import com.fenvoza.campus_ads.MapGDActivity;
import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.message.YSThread;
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

public class AddressOpFragment extends Fragment {
    /**
     * Host activity, set by the one-argument constructor or by onAttach, so with the no-argument
     * constructor it stays null until the fragment is attached.
     */
    private Activity sActivity;
    private FragmentManager fragmentManager;

    private ImageView imgBack;
    private ImageView imgAddressAdd;

    private static final int Request_Code = 0;

    // 控件变量
    private ProgressBar progressBar = null;
    private TextView labNoAddress = null;

    /**
     * Static, so one flag is shared by every instance; when true, the next successful parse clears
     * listAddress before adding rows, and onResume starts a fresh load.
     */
    static boolean bReload = false;
    /**
     * Set by loadAddressResult when a page brings nothing new, then read and reset by
     * onPostExecute so the all-loaded notice shows once.
     */
    boolean bHaveLoadAll = false;

    /**
     * The same list object is handed to MyListAdapter, so adding or removing here and then calling
     * notifyDataSetChanged is what updates the rows.
     */
    private List<AddressBlock> listAddress = new ArrayList<>();

    private MyListAdapter adapter = null;
    private PullToRefreshListView listView = null;
    /**
     * Paging cursor sent as beginTime; it starts at the current time, is reset to it on a reload,
     * and after each parse holds the time of the last entry received, so a pull-up asks for
     * entries following that one.
     */
    String strTimeBegin = YSFunctions.getCurrentTime(); // 上拉加载

    /**
     * One saved address as parsed from a JSON object: its server ID (used for deletes and
     * duplicate checks), title, text, coordinates and time stamp.
     */
    public class AddressBlock {
        String strAddressID;
        String strAddressTitle;
        String strAddressValue;
        double latitude;
        double longitude;
        String strTime;
    }

    /**
     * The framework can recreate the fragment through this constructor; sActivity and
     * fragmentManager are then filled in by onAttach.
     */
    public AddressOpFragment() {
    }

    public AddressOpFragment(Activity activity) {
        this.sActivity = activity;
        fragmentManager = sActivity.getFragmentManager();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.sActivity = activity;
        fragmentManager = activity.getFragmentManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 获取布局
        View view = inflater.inflate(R.layout.fragment_mine_address_op, container, false);
        imgBack = (ImageView) view.findViewById(R.id.mine_address_op_back);
        imgAddressAdd = (ImageView) view.findViewById(R.id.mine_address_op_add);
        progressBar = (ProgressBar)view.findViewById(R.id.mine_address_op_progressbar);
        labNoAddress = (TextView) view.findViewById(R.id.mine_address_op_no);
        labNoAddress.setVisibility(View.INVISIBLE);

        handlerBack();
        handlerAddressAdd();

        // 地址列表
        adapter = new MyListAdapter(sActivity, 0, listAddress);
        listView = (PullToRefreshListView) view.findViewById(R.id.mine_address_op_listview);
        // Must run after both adapter and listView are assigned, since it calls adapter.loadData
        // and configures listView.
        initListView(view);
        listView.setAdapter(adapter);

        handlerItemClicked(); // 点击ListItem
        handlerItemLongPressed(); // 长按ListItem

        return view;
    }

    private void initListView(View view) {
        // An empty list means nothing has been fetched for this instance yet, so the first page is
        // requested; when the view is recreated over a filled list, the rows are reused and no
        // request is made.
        if (listAddress.size() == 0) {
            progressBar.setVisibility(View.VISIBLE);
            labNoAddress.setVisibility(View.VISIBLE);
            listAddress.clear();
            adapter.loadData();
        } else {
            progressBar.setVisibility(View.INVISIBLE);
            labNoAddress.setVisibility(View.INVISIBLE);
        }

        // 下拉刷新 / 上拉加载
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        initIndicator();

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                Log.d("TAG", "onPullDownToRefresh");
                // Setting the flag first lets reloadData go ahead and makes the parse of the
                // answer replace the list instead of appending to it.
                bReload = true;
                reloadData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                Log.d("TAG", "onPullUpToRefresh");

                // Keeps strTimeBegin as the last parse left it, so the request continues after the
                // last shown entry and its rows are appended.
                adapter.loadData();
            }
        });
    }

    private void initIndicator() {
        ILoadingLayout startLabels = listView.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("继续下拉...");// 刚下拉时，显示的提示
        startLabels.setRefreshingLabel("正在刷新...");// 刷新时
        startLabels.setReleaseLabel("松开刷新...");// 下拉达到一定距离时，显示的提示

        ILoadingLayout endLabels = listView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("继续上拉...");// 刚上拉时，显示的提示
        endLabels.setRefreshingLabel("正在刷新...");// 刷新时
        endLabels.setReleaseLabel("松开刷新...");// 上拉达到一定距离时，显示的提示
    }

    // 重新刷新
    private void reloadData() {
        // Only proceeds when a reload was requested; resetting strTimeBegin to now restarts the
        // listing from the newest end.
        if (bReload) {
            bReload = true;
            strTimeBegin = YSFunctions.getCurrentTime();
            adapter.loadData();
        }
    }

    // Custom Functions _ 数据列表点击
    private void handlerItemClicked() {
        listView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // onItemLongClick returns false, so a click can also arrive after a long press;
                // the flag skips opening the map for that click and is cleared either way so the
                // next tap works.
                if (!bLongPressed) {
                    // The refreshable ListView's positions are one ahead of listAddress, so
                    // position 1 maps to entry 0.
                    AddressBlock address = listAddress.get(position - 1);
                    handlerLocation(address);
                }
                bLongPressed = false;
            }
        });

    }

    boolean bLongPressed = false;
    private void handlerItemLongPressed() {
        listView.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Same one-step shift as in the click handler, captured as final for the dialog's
                // confirm button.
                final int index = position - 1;

                bLongPressed = true;
                Log.d("LongPress", "setOnItemLongClickListener is Called!");

                AlertDialog dialog = new AlertDialog.Builder(sActivity).create();
                dialog.setTitle("提醒");
                dialog.setMessage("您确定要删除该条地址收藏？");
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs only on the positive button; cancel just dismisses, and the list
                        // stays unchanged.
                        updateServerAddress(index);
                        dialog.dismiss();
                    }
                });
                dialog.show();

                return false;
            }
        });
    }
    /**
     * Sends the delete for listAddress entry index on a background thread and removes that entry
     * locally without waiting for the reply; a negative index sends a blank block and leaves the
     * list alone.
     */
    private void updateServerAddress(final int index) {
        AddressBlock target;
        if (index >= 0) {
            target = listAddress.get(index);
        } else {
            target = new AddressBlock();
        }

        new YSThread(target) {
            public void run() {
                // The target handed to YSThread is read back here as object and cast to
                // AddressBlock; only its strAddressID goes into the request.
                AddressBlock block = (AddressBlock)object;
                /**
                 * 开始请求
                 */
                // HttpPost连接对象
                HttpClient httpClient = new DefaultHttpClient();
                // 设置连接超时
                HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 3000);
                // 设置请求超时 3秒
                HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000);
                // 设置从管理器请求连接时所用超时
                ConnManagerParams.setTimeout(httpClient.getParams(), 3 * 1000);
                HttpPost httpPost = new HttpPost("http://www.listings-host.example:9999/AddressDelete.ashx");
                // 使用NamevaluePair来保存要传递的Post参数
                List<NameValuePair> myParams = new ArrayList<NameValuePair>();
                String strUserID = YSFunctions.getSharedPreferences(sActivity, "ysUserID");
                myParams.add(new BasicNameValuePair("userId", strUserID)); // 客户编号
                myParams.add(new BasicNameValuePair("add_id", block.strAddressID));
                myParams.add(new BasicNameValuePair("osType", "ysANDROID"));
                // 设置字符集
                HttpEntity entity = null;
                try {
                    entity = new UrlEncodedFormEntity(myParams, "UTF-8");
                    // 发送请求
                    httpPost.setEntity(entity);
                    HttpResponse httpResponse = httpClient.execute(httpPost);
                    // 得到应答的字符串
                    if (httpResponse.getStatusLine().getStatusCode() == 200) {
                        String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                        // The body is compared as plain text: "2001" and "2101" each get their own
                        // log line, and anything else is logged as is.
                        if (result.equals("2001")) {
                            Log.d("PingLunFragment", "删除地址收藏失败！");
                        } else if (result.equals("2101")) {
                            Log.d("PingLunFragment", "删除地址收藏成功！");

                        } else {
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
        }.start();

        // 更新本机数据
        if (index >= 0) {
            // Runs on the calling UI thread right after the thread starts, so the row disappears
            // before the server has answered.
            listAddress.remove(index);

            // 是否有数据
            if (listAddress.size() == 0) {
                // Shows the empty label once the last entry is gone; it is not hidden here, since
                // removing rows can never make the list non-empty.
                labNoAddress.setVisibility(View.VISIBLE);
            }
            adapter.notifyDataSetChanged();
        }
    }

    private void handlerLocation(AddressBlock block) {
        // Opens the map screen with the block's coordinates and title; the caller has already
        // applied the position shift.
        Intent intent = new Intent(sActivity, MapGDActivity.class);
        intent.putExtra(MapGDActivity.TAG_Latitude, block.latitude);
        intent.putExtra(MapGDActivity.TAG_Longitude, block.longitude);
        intent.putExtra(MapGDActivity.TAG_Title, block.strAddressTitle);
        intent.putExtra(MapGDActivity.TAG_Type, 1);
        startActivity(intent);
        // Applied after startActivity so the push-left animation belongs to this transition.
        AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
    }

    // Custom Functions _ 左上角返回
    private void handlerBack() {
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the whole host activity, not just this fragment, with the slide-right
                // transition.
                sActivity.finish();
                sActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });
    }

    // Custom Functions_地址添加
    private void handlerAddressAdd() {
        imgAddressAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the add screen without asking for a result; a refresh afterwards depends
                // on bReload being set before onResume runs again.
                Intent intent = new Intent(sActivity, AddressAddActivity.class);
                startActivity(intent);
            }
        });
    }

    // 刷新完成
    public static void setRefreshOK() {
        // Public and static so other code can ask for a reload: the flag is shared by every
        // instance and is checked in onResume.
        bReload = true;
    }

    @Override
    public void onResume() {
        // A pending reload restarts from the current time, and the parse then clears the list
        // because bReload is still true.
        if (bReload) {
            strTimeBegin = YSFunctions.getCurrentTime();
            adapter.loadData();
        }

        super.onResume();
    }

    /**
     * Backs the list rows with the fragment's listAddress and also owns loadData, the single entry
     * point that starts a fetch.
     */
    public class MyListAdapter extends ArrayAdapter<AddressBlock> {
        private LayoutInflater mInflater;
        private List<AddressBlock> mList;

        // 构造器
        public MyListAdapter(Context context, int resource, List<AddressBlock> objects) {
            super(context, resource, objects);
            mInflater = LayoutInflater.from(context);
            mList = objects;
        }

        @Override
        public int getCount() {
            // Returns 0 for a null list instead of throwing.
            return mList == null ? 0 : mList.size();
        }

        @Override
        public AddressBlock getItem(int position) {
            return mList.get(position);
        }

        @Override
        public boolean isEnabled(int position) {
            return super.isEnabled(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unneccessary calls to findViewById()
            // on each row.
            ViewHolder holder;

            // When convertView is not null, we can reuse it directly, there is no need to re-inflate it.
            // We only inflate a new View when the convertView supplied by ListView is null.
            if (convertView == null) {
                // Creates a ViewHolder and stores references to the two children views, we want to bind data to.
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.list_item_address, null);

                holder.labTitle = (TextView) convertView.findViewById(R.id.list_item_address_title);
                holder.labValue = (TextView) convertView.findViewById(R.id.list_item_address_value);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // getItem reads mList, which is listAddress itself, so rows always reflect the list's
            // current contents.
            AddressBlock address = getItem(position);
            holder.labTitle.setText(address.strAddressTitle);
            holder.labValue.setText(address.strAddressValue);

            return convertView;
        }

        // 为线程提供的加载内容
        public void loadData() {
            // 检查网络
            YSFunctions.checkNetWork(sActivity);
            // 控制进度圈
            progressBar.setVisibility(View.VISIBLE);

            // Each call starts a new task; the progress bar shown just before is hidden again in
            // onPostExecute, whether or not the fetch worked.
            MyAsyncTask task = new MyAsyncTask();
            task.execute();
        }

        private class ViewHolder {
            public TextView labTitle;
            public TextView labValue;
        }
    }

    /**
     * Fetches and parses one page: doInBackground does only the network request, and
     * onPostExecute, back on the UI thread, parses into listAddress and refreshes the views.
     */
    public class MyAsyncTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... strings) {
            // Never null: an empty string stands for any failure, and the parse then treats it as
            // invalid JSON.
            return loadAddress();
        }

        @Override
        protected void onPostExecute(String s) {
            // When the adapter is still null, parsing and view updates are skipped and only the
            // progress bar is hidden.
            if (adapter != null) {
                loadAddressResult(s);
                adapter.notifyDataSetChanged();

                // 是否有数据
                if (listAddress.size() == 0) {
                    labNoAddress.setVisibility(View.VISIBLE);
                } else {
                    labNoAddress.setVisibility(View.INVISIBLE);
                }

                // Stops the pull indicator started by either pull direction; a task started by
                // loadData without a pull calls it too.
                listView.onRefreshComplete();
                if (bHaveLoadAll) {
                    bHaveLoadAll = false;
                    YSFunctions.popView(sActivity, "已加载全部地址");
                }
            }

            // 结束进度圈
            progressBar.setVisibility(View.INVISIBLE);

            super.onPostExecute(s);
        }

        /**
         * POSTs userId, beginTime and osType with 3-second connection, socket and pool timeouts;
         * it returns the UTF-8 body on status 200 and an empty string for any other status or
         * exception.
         */
        private String loadAddress() {
            /**
             * 开始请求
             */
            // HttpPost连接对象
            HttpClient httpClient = new DefaultHttpClient();
            // 设置连接超时
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 3000);
            // 设置请求超时 3秒
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000);
            // 设置从管理器请求连接时所用超时
            ConnManagerParams.setTimeout(httpClient.getParams(), 3 * 1000);
            HttpPost httpPost = new HttpPost("http://www.listings-host.example:9999/AddressList.ashx");

            // 使用NamevaluePair来保存要传递的Post参数
            List<NameValuePair> myParams = new ArrayList<NameValuePair>();

            // The user ID comes from shared preferences under "ysUserID", as in the delete
            // request.
            String strUserId = YSFunctions.getSharedPreferences(sActivity, "ysUserID");
            myParams.add(new BasicNameValuePair("userId", strUserId)); // 客户编号
            myParams.add(new BasicNameValuePair("beginTime", strTimeBegin));
            myParams.add(new BasicNameValuePair("osType", "ysANDROID"));

            // 设置字符集
            HttpEntity entity = null;
            try {
                entity = new UrlEncodedFormEntity(myParams, "UTF-8");
                // 发送请求
                httpPost.setEntity(entity);
                HttpResponse httpResponse = httpClient.execute(httpPost);
                // 得到应答的字符串，这也是一个JSON格式保存的数据
                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    String strResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                    // 返回结果
                    return strResult;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) { // 网络延迟，超时，没有网络
                e.printStackTrace();
            }

            // Reached for non-200 replies as well as after a caught exception.
            return "";
        }

        // 转换数据
        private void loadAddressResult(String result) {
            try {
                // An empty or non-array body throws here, before the reload clear, so a failed
                // fetch leaves listAddress and bReload unchanged.
                JSONArray arrAddressTemp = new JSONArray(result);

                // 刷新 清除原来数据
                if (bReload) {
                    // The clear happens only after the body has parsed as an array, so a reload
                    // replaces the rows; bReload is then reset so later pages append.
                    listAddress.clear();
                    bReload = false;
                }

                // 解析
                for (int i = 0; i < arrAddressTemp.length(); i++) {
                    // A missing key or wrong type throws JSONException, which stops the loop, and
                    // the entries already added stay in the list.
                    JSONObject userJson = arrAddressTemp.getJSONObject(i);
                    AddressBlock block = new AddressBlock();
                    block.strAddressID = userJson.getString("addressID");
                    block.strAddressTitle = userJson.getString("addressTitle");
                    block.strAddressValue = userJson.getString("addressContent");
                    block.latitude = userJson.getDouble("latitude");
                    block.longitude = userJson.getDouble("longitude");

                    block.strTime = userJson.getString("addressDT");
                    // Overwritten for every entry, so after the loop the cursor is the last
                    // entry's time; with three entries, for example, it ends on the third one's
                    // addressDT.
                    strTimeBegin = block.strTime;

                    // A one-entry answer whose ID is already listed means the page brought back
                    // only the boundary entry, so everything is loaded: the flag is set and the
                    // method returns without adding anything.
                    if ((arrAddressTemp.length() == 1) && isExistID(block)) {
                        bHaveLoadAll = true;
                        return;
                    }

                    // Rows are added only when their addressID is not yet listed, so an entry
                    // repeated across pages appears once.
                    if (listAddress != null && (!isExistID(block))) {
                        listAddress.add(block);
                    }

                    // 假如没收藏，就添加
                    if (!isExistID(block)) {
                        listAddress.add(block);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Scans the list by addressID and breaks at the first match, so i equals the size only
         * when nothing matched; with two entries and no match, i ends at 2 and false is returned.
         */
        private boolean isExistID(AddressBlock block) {
            int i = 0;
            for ( ; i< listAddress.size(); i++) {
                AddressBlock addressBlock = listAddress.get(i);
                // Calls equals on the new block's ID, so that ID must not be null; parsed IDs come
                // from getString.
                if (block.strAddressID.equals(addressBlock.strAddressID)) {
                    break;
                }
            }

            if (i == listAddress.size()) {
                return false;
            } else {
                return true;
            }
        }
    }
}
