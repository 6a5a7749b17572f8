/*
 * Shows one topic and the PingLunBlock rows posted under it in a pull-to-refresh list. The topic
 * is a fixed header row (upView, filled through viewHolder). The rows come from listPing, which
 * the server fills page by page. All network work runs in MyAsyncTask, whose first argument picks
 * the job: 0 fetches rows starting at strTimeBegin, 1 posts the current topic.bZan state, and 2
 * posts the text in txtPinglun. Its onPostExecute then changes listPing, the header counters or
 * the input box on the UI thread. Images are read from a local file path first, and are downloaded
 * and saved to that path only when the file is missing.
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
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.fenvoza.campus_ads.AnimCommon;
import com.fenvoza.campus_ads.MainActivity;
import com.fenvoza.campus_ads.MapGDActivity;
import com.fenvoza.campus_ads.MyPageActivity;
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

/**
 * The fragment's arguments must hold an OneTopicInfo under TAG_TOPIC before onCreateView runs;
 * every job in MyAsyncTask is sent with that topic.
 */
public class FriendsQuanDetailFragment extends Fragment{

    /**
     * Argument key for the topic; it has the same text as the literal key used when the topic is
     * put into MyPageActivity intents.
     */
    public static String TAG_TOPIC="tag_topic";

    /**
     * Passed to each YSHandlerTopic call as the name of the calling class.
     */
    public static String Class_Name="FriendsQuanDetailFragment";

    /**
     * Static, so one flag is shared by every instance. Pull-down sets it, reloadData reads it, and
     * loadPingResult clears listPing and resets the flag once a non-empty answer arrives.
     */
    static boolean bReload=false;

    /**
     * Set by the one-argument constructor and again in onAttach, so an instance built with the
     * no-argument constructor still gets its host before onCreateView.
     */
    private Activity sActivity;
    private FragmentManager fragmentManager;

    private PingListAdapter adapter=null;
    private PullToRefreshListView listView=null;
    /**
     * Rows shown below the header. Index 0 may hold a placeholder PingLunBlock whose ysPingUserID
     * is null; getView draws it as an empty row, and both result handlers look for it and remove
     * it before adding real rows.
     */
    private List<PingLunBlock> listPing=new ArrayList<PingLunBlock>();
    /**
     * Sent to the server as beginTime. It starts at the current time, moves to the ysDiscussTime
     * of each parsed row, and is reset to the current time on pull-down reload and after a
     * successful send.
     */
    String strTimeBegin= YSFunctions.getCurrentTime();
    String strTopicType="A";
    String strUrl="http://campus.example:9999/PingLunList.ashx";
    OneTopicInfo topic=null;
    boolean bCanIn=false;
    ImageView imgMore=null;
    ProgressBar progressBar=null;
    /**
     * Holds the header row's views; updateViewHolder, handlerZan and sendNewPinglunResult all
     * write through this one instance.
     */
    ViewHolder viewHolder=null;
    View upView=null;
    EditText txtPinglun=null;
    Button btnSend=null;
    /**
     * "0" means the next send is not addressed to anyone; otherwise it holds the ysPingUserID of
     * the tapped row and is sent as topicUserIDAt.
     */
    String strAtUserID="0";
    /**
     * Height of the input box as laid out, kept so a successful send can undo the growth made
     * while typing.
     */
    int inputHeight=0;
    /**
     * Set by loadPingResult when a one-row answer repeats a row already listed; onPostExecute then
     * shows its popup once and clears the flag.
     */
    boolean bHaveLoadAll=false;

    /**
     * Used when the system recreates the fragment; sActivity and fragmentManager are then set in
     * onAttach.
     */
    public FriendsQuanDetailFragment() {
    }

    /**
     * Stores the host at once so fragmentManager is ready even before attachment.
     */
    public FriendsQuanDetailFragment(Activity activity) {
        this.sActivity =activity;
        fragmentManager=sActivity.getFragmentManager();
    }

    /**
     * Re-reads the host each time the fragment is attached, which replaces whatever the
     * constructor stored.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.sActivity =activity;
        fragmentManager=activity.getFragmentManager();
    }


    /**
     * The call order matters. progressBar and topic must be set before initListView, because
     * loadData shows the bar and sends topic. txtPinglun is created in handlerPinglunInput before
     * the first click can read it. initViewHolder adds the header row before setAdapter, because
     * ListView has long required header views to be added before an adapter is set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_friends_quan_detail, container, false);

        // Inflated with no parent because it is later attached as a header of the inner ListView,
        // not of this layout.
        upView = LayoutInflater.from(sActivity).inflate(R.layout.list_item_friends_quan_detail, null);
        progressBar=(ProgressBar) view.findViewById(R.id.progressBar);
        // getArguments() must not be null here; the topic and the TAG_HEAD_CAN flag are both read
        // from it.
        topic=(OneTopicInfo)this.getArguments().get(FriendsQuanDetailFragment.TAG_TOPIC);
        bCanIn=this.getArguments().getBoolean(CityHuiDetailFragment.TAG_HEAD_CAN);
        initListView(view);
        handlerBack(view);
        handlerMore(view);
        handlerPinglunInput(view);
        handlerSend(view);
        initViewHolder(view);
        listView.setAdapter(adapter);

        return view;
    }

    /**
     * Builds the adapter over listPing and wires the refresh and tap listeners. The first fetch
     * starts only when listPing is empty.
     */
    private void initListView(View view) {
        adapter=new PingListAdapter(sActivity,0,listPing);
        listView=(PullToRefreshListView) view.findViewById(R.id.friend_quan_detail_listview);

        // listPing is an instance field, so it outlives a view rebuild; when rows are already
        // there, no fetch is made and the bar is hidden.
        if(listPing.size()==0) {
            progressBar.setVisibility(View.VISIBLE);
            listPing.clear();
            // A blank PingLunBlock gives the list one empty row until the first answer arrives;
            // loadPingResult removes it and swaps in a fresh adapter.
            listPing.add(new PingLunBlock());
            adapter.loadData();
        }
        else
            progressBar.setVisibility(View.INVISIBLE);

        handlerListViewScroll();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // the first two rows are the refresh header and the topic header
                if(position<2||listPing.get(position-2).ysPingUserID==null)
                    return;
                // Row positions are shifted by two, so position 3 reads listPing.get(1). The
                // placeholder row and taps on the two header rows are ignored by the check above.
                PingLunBlock block=listPing.get(position-2);
                String strUserID= YSFunctions.getSharedPreferences(sActivity,"ysUserID");

                // Tapping another user's row makes the next send a reply to that user and shows
                // their nickname in the hint. Tapping your own row clears the target back to "0".
                if(!block.ysPingUserID.equals(strUserID)){
                    strAtUserID=block.ysPingUserID;
                    txtPinglun.setHint("回复" + block.ysPingUserNickname);
                }
                else{
                    strAtUserID="0";
                    txtPinglun.setHint("请输入评论内容");
                }
            }
        });


        //允许上拉、下拉刷新
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        // Sets the texts of the top and bottom loading labels before any pull can show them.
        initIndicator();
        //自定义刷新监听器
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            // Pull-down only raises bReload and restarts the fetch from the current time. The old
            // rows stay visible until loadPingResult clears listPing, and that happens only when a
            // non-empty answer comes back.
            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ListView> refreshView)
            {
                Log.d("TAG", "onPullDownToRefresh");
                bReload=true;
                FriendsQuanDetailFragment.this.reloadData();
            }

            // Pull-up fetches from the current strTimeBegin, which holds the time of the last row
            // parsed, and the answer is appended to listPing without duplicates.
            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ListView> refreshView)
            {
                Log.d("TAG", "onPullUpToRefresh");
                adapter.loadData();
            }

        });
    }

    /**
     * Any change of scroll state, including the moment scrolling stops, hides the keyboard opened
     * for txtPinglun.
     */
    private void handlerListViewScroll() {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                YSFunctions.hideKeyboard(sActivity,txtPinglun);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
        });
    }

    /**
     * getLoadingLayoutProxy(true,false) reaches only the top loading layout and (false,true) only
     * the bottom one, so each end gets its own set of texts.
     */
    private void initIndicator()
    {
        // 设置顶部刷新标签内容
        ILoadingLayout startLabels = listView.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("继续下拉...");// 正常拉动
        startLabels.setRefreshingLabel("正在刷新...");// 刷新时
        startLabels.setReleaseLabel("松开刷新...");// 松开刷新

        // 设置底部刷新标签内容
        ILoadingLayout endLabels = listView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("继续上拉...");// 正常拉动
        endLabels.setRefreshingLabel("正在刷新...");// 刷新时
        endLabels.setReleaseLabel("松开刷新...");// 松开刷新
    }

    /**
     * Does nothing unless a pull-down set bReload. Resetting strTimeBegin to now makes the fetch
     * start again from the newest rows, not from the last row parsed.
     */
    private void reloadData() {
        if(bReload)
        {
            bReload=true;
            strTimeBegin= YSFunctions.getCurrentTime();
            adapter.loadData();
        }
    }

    /**
     * Back closes the whole host activity rather than popping this fragment, and plays the
     * slide-right animation.
     */
    private void handlerBack(View view) {
        ImageView back=(ImageView)view.findViewById(R.id.friend_quan_detail_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sActivity.finish();
                sActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });
    }

    /**
     * The topic's owner, found by comparing the stored ysUserID with topic.ysUserID, gets a delete
     * confirmation; anyone else gets a list dialog of actions.
     */
    private void handlerMore(View view){
        imgMore=(ImageView)view.findViewById(R.id.friend_quan_detail_more);
        imgMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strUserID=YSFunctions.getSharedPreferences(sActivity,"ysUserID");

                if(strUserID.equals(topic.ysUserID)){
                    AlertDialog dialog = new AlertDialog.Builder(sActivity).create();
                    dialog.setTitle("提醒");
                    dialog.setMessage("确定要删除该条帖子？");
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // After the delete call, the stored ysTopicCount1 is lowered by one
                            // but never below zero. A stored 0 is first raised to 1, so 0 is saved
                            // again; a stored 3 becomes 2. Then the back stack is popped.
                            YSHandlerTopic.getInstance().doDelete(topic,Class_Name,sActivity);

                            dialog.dismiss();
                            Integer count=YSFunctions.getSharedPreferencesInt(sActivity, "ysTopicCount1");
                            if(count<1)
                                count=1;
                            YSFunctions.setSharedPreferences(sActivity, "ysTopicCount1", count - 1);
                            fragmentManager.popBackStack();
                        }
                    });
                    dialog.show();
                }
                else{
                    // Three entries. MyArrayAdapter draws the last one with the cancel layout
                    // because it is the last position.
                    String[] items = { "收藏", "举报", "取消" };
                    // Final so the item listener can close the dialog; the list view is placed
                    // into it through setView below.
                    final AlertDialog dialog = new AlertDialog.Builder(sActivity).create();
                    LinearLayout layout = (LinearLayout) LayoutInflater.from(sActivity).inflate(R.layout.listview_favorite_report, null);
                    ListView listview = (ListView) layout.findViewById(R.id.listview_favorite_report_listview);

                    MyArrayAdapter adapterSex = new MyArrayAdapter(sActivity, 0, items);
                    listview.setAdapter(adapterSex);

                    listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Both actions at positions 0 and 1 need a login. Without one, the
                            // login flow starts and the dialog closes. Position 2 only reaches the
                            // final cancel.
                            if (!YSGlobal.bLogin && (position == 0 || position == 1)) {
                                YSFunctions.login(sActivity);
                                dialog.cancel();
                            } else {
                                switch (position) {
                                    case 0:
                                        handlerFavorite(position);
                                        break;
                                    case 1:
                                        handlerReport(position);
                                        break;
                                }
                                dialog.cancel();
                            }
                        }
                    });
                    dialog.setView(layout);
                    dialog.show();
                }
            }
        });
    }

    /**
     * A tap on the header's head image opens the author's MyPageActivity, but only when both
     * checks say the author is not the current user; the topic itself is passed as the extra.
     */
    private void handlerHead(ImageView imageView) {
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String userID=YSFunctions.getSharedPreferences(sActivity,"ysUserID");
                if(!userID.equals(topic.ysUserID)&&!YSFunctions.isMySelf(sActivity,topic.ysUserID)) {
                    Intent intent = new Intent(sActivity, MyPageActivity.class);
                    intent.putExtra("tag_topic", topic);
                    startActivity(intent);
                    AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
                }
            }
        });
    }

    /**
     * Stores the starting height, consumes the Enter key, and grows the box as lines are added.
     */
    private void handlerPinglunInput(View view) {
        txtPinglun=(EditText)view.findViewById(R.id.friend_quan_detail_input);
        inputHeight=txtPinglun.getLayoutParams().height;
        txtPinglun.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // 注意，这是一定要判断event != null。因为在某些输入法上会返回null。
                if (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode()) {
                    return true;
                }
                return false;
            }

        });
        txtPinglun.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires only when the length is exactly 200, so the toast shows when that length
                // is reached, not on every change past it.
                if(s.length()==200){
                    YSFunctions.showToast(sActivity,"已达到最大评论字数!");
                }

                ViewGroup.LayoutParams layoutParams = txtPinglun.getLayoutParams();
                int lineNum=txtPinglun.getLineCount();

                // Height is line height times line count plus 10 for 2 to 4 lines. For example,
                // 40-pixel lines and 3 lines give 130. One line or five and more leave the height
                // as it is, so removing lines does not shrink the box until a successful send
                // restores inputHeight.
                if(lineNum>1&&lineNum<5) {
                    layoutParams.height=txtPinglun.getLineHeight()*lineNum+10;
                    txtPinglun.setLayoutParams(layoutParams);
                }
                Log.d("PingLun","行数："+txtPinglun.getLineCount());
                Log.d("PingLun","行高："+txtPinglun.getLineHeight());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Empty text only shows a warning. Otherwise the keyboard is hidden and job 2 runs; the text
     * is read again from txtPinglun in the background task and in its result handler.
     */
    private void handlerSend(View view) {
        btnSend=(Button)view.findViewById(R.id.friend_quan_detail_send);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(txtPinglun.getText().toString().isEmpty())
                    YSFunctions.popWarnView(sActivity,"评论内容不能为空！");
                else{
                    YSFunctions.hideKeyboard(sActivity,txtPinglun);
                    new FriendsQuanDetailFragment.MyAsyncTask().execute(2,topic);
                }
            }
        });
    }

    /**
     * Hands the topic to the shared YSHandlerTopic report action, together with the caller name
     * and the host.
     */
    private void handlerReport(int position) {
        YSHandlerTopic.getInstance().doReport(topic,Class_Name,sActivity);
    }

    /**
     * Hands the topic to the shared YSHandlerTopic favourite action, with the same caller name and
     * host.
     */
    private void handlerFavorite(int position) {
        YSHandlerTopic.getInstance().doFavorite(topic,Class_Name,sActivity);
    }

    /**
     * Binds the header views once from upView, adds upView as a header of the inner ListView,
     * fills it from topic, and wires its head, bZan and input taps. Positions in the item listener
     * therefore start after this row.
     */
    private void initViewHolder(View view) {
        Log.d("message", "convertView == null,Then inflate and findViewById");
        viewHolder = new ViewHolder();

        viewHolder.imgHead = (ImageView) upView.findViewById(R.id.list_item_friends_quan_imgHead);
        viewHolder.nickname = (TextView) upView.findViewById(R.id.list_item_friends_quan_nickname);

        viewHolder.labTime = (TextView) upView.findViewById(R.id.list_item_friends_quan_time);
        viewHolder.labPhoneType=(TextView) upView.findViewById(R.id.list_item_friends_quan_phoneDes);
        viewHolder.labTopicContent = (TextView) upView.findViewById(R.id.list_item_friends_quan_topicContent);
        viewHolder.gridView = (GridView) upView.findViewById(R.id.list_item_friends_quan_gridview);

        viewHolder.linearZan=(LinearLayout)upView.findViewById(R.id.list_item_friends_quan_zan);
        viewHolder.linearPing=(LinearLayout)upView.findViewById(R.id.list_item_friends_quan_ping);
        viewHolder.imgZan=(ImageView)upView.findViewById(R.id.list_item_friends_quan_zan_icon);
        viewHolder.imgPing = (ImageView) upView.findViewById(R.id.list_item_friends_quan_ping_icon);
        viewHolder.labZanCount = (TextView) upView.findViewById(R.id.list_item_friends_quan_zan_text);
        viewHolder.labPingCount = (TextView) upView.findViewById(R.id.list_item_friends_quan_ping_text);
        listView.getRefreshableView().addHeaderView(upView);

        updateViewHolder();
        handlerHead(viewHolder.imgHead);
        handlerZan(viewHolder.linearZan, 0);
        handlerPingLun(viewHolder.linearPing,0);
    }

    /**
     * Fills the header from topic. The head image comes from the local file or is downloaded with
     * mode 0, which only sets the bitmap. A ParseException from ysTopicTime prints the stack trace
     * and passes a null dateBegin on to getTimeSpace.
     */
    private void updateViewHolder() {
        int screenWidth= YSDeviceInfo.getScreenWidth(sActivity);
        Bitmap bmp= BitmapFactory.decodeFile(topic.ysUserPhoto);
        if(bmp!=null)
            viewHolder.imgHead.setImageBitmap(bmp);
        else
            new ImageDownloadTask().execute(viewHolder.imgHead,topic.ysUserPhoto,topic.ysUserPhotoURL,0);

        viewHolder.nickname.setText(topic.ysUserNickname);

        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date dateBegin=null;
        try {
            dateBegin=sdf.parse(topic.ysTopicTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String timeSpace=YSFunctions.getTimeSpace(dateBegin,new Date());
        viewHolder.labTime.setText(timeSpace);
        viewHolder.labTopicContent.setText(topic.ysTopicContent);
        viewHolder.labPhoneType.setText(topic.ysPhoneType);
        // A one-element list, because MyGridAdapter takes the topic from index 0 and counts items
        // from ysImageCount.
        List<Object> listTopicGrid=new ArrayList<>();
        listTopicGrid.add(topic);
        viewHolder.adapter=new MyGridAdapter(sActivity,0,listTopicGrid);
        // A single image gets one column sized from imgWidth and imgHeight. Otherwise the rows are
        // the image count divided by 3, rounded up. For example, 5 images on a 1080-wide screen
        // give 2 rows, 360*2 = 720, minus 20 = 700.
        if(topic.ysImageCount==1){
            ViewGroup.LayoutParams layoutParams = viewHolder.gridView.getLayoutParams();
            layoutParams.height=topic.imgHeight;
            viewHolder.gridView.setLayoutParams(layoutParams);
            viewHolder.gridView.setColumnWidth(topic.imgWidth);
            viewHolder.gridView.setNumColumns(1);
        }
        else {
            ViewGroup.LayoutParams layoutParams = viewHolder.gridView.getLayoutParams();
            int n = topic.ysImageCount / 3;
            if (topic.ysImageCount % 3 != 0)
                n++;
            int newHeight = screenWidth / 3 * n;
            newHeight = newHeight - 20;
            layoutParams.height = newHeight;
            viewHolder.gridView.setLayoutParams(layoutParams);
            viewHolder.gridView.setNumColumns(3);
        }
        viewHolder.gridView.setAdapter(viewHolder.adapter);
        // A red counter and the _ok icon mark a topic with bZan set; otherwise the counter is
        // black with the _no icon.
        if(topic.bZan){
            viewHolder.imgZan.setImageResource(R.drawable.friendquan_zan_ok);
            viewHolder.labZanCount.setTextColor(Color.rgb(255, 0, 0));
        }
        else{
            viewHolder.imgZan.setImageResource(R.drawable.friendquan_zan_no);
            viewHolder.labZanCount.setTextColor(Color.rgb(0,0,0));
        }
        viewHolder.labZanCount.setText(String.valueOf(topic.ysZanCount));
        viewHolder.labPingCount.setText(String.valueOf(topic.ysPingCount));
    }

    /**
     * Updates the header first from ysZanCount plus or minus one, then flips topic.bZan before
     * starting job 1. The flip must come first because updateZanToServer picks zanType and changes
     * ysZanCount from the flipped value. For example, false with 7 shows 8, becomes true, and the
     * task sends "1" and sets the count to 8.
     */
    private void handlerZan(LinearLayout linearLayout, final int position) {
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!topic.bZan) {
                    viewHolder.imgZan.setImageResource(R.drawable.friendquan_zan_ok);
                    viewHolder.labZanCount.setText(String.valueOf(topic.ysZanCount+1));
                    viewHolder.labZanCount.setTextColor(Color.rgb(255, 0, 0));
                    //点赞加动画
                    Animation anim_zoom_alpha = AnimationUtils.loadAnimation(sActivity,R.anim.zan_zoom_alpha);
                    viewHolder.imgZan.startAnimation(anim_zoom_alpha);
                }
                else{
                    viewHolder.imgZan.setImageResource(R.drawable.friendquan_zan_no);
                    viewHolder.labZanCount.setText(String.valueOf(topic.ysZanCount-1));
                    viewHolder.labZanCount.setTextColor(Color.rgb(0,0,0));
                }
                topic.bZan=!topic.bZan;
                new MyAsyncTask().execute(1,topic);
            }
        });
    }

    /**
     * A tap on the header's input area only opens the keyboard on txtPinglun.
     */
    private void handlerPingLun(LinearLayout linearLayout, final int position) {
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YSFunctions.showKeyboard(sActivity,txtPinglun);
            }
        });
    }

    private void reloadData(int position) {

    }


    /**
     * List rows for the action dialog. Each call inflates a new view and ignores convertView: the
     * last position uses the cancel layout and every other position uses the middle layout, so
     * with three items, positions 0 and 1 are middle rows and 2 is the cancel row.
     */
    private class MyArrayAdapter extends ArrayAdapter<String>{
        private int index=-1;

        public MyArrayAdapter(Context context, int resource, String[] items) {
            super(context, resource, items);
            index=resource;
        }

        @Override
        public boolean isEnabled(int position) {
            boolean b = super.isEnabled(position);

            return b;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            if (position != this.getCount() - 1) {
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


    /**
     * Views of the single header row; one instance exists per view build, made in initViewHolder.
     */
    private class ViewHolder{
        public ImageView imgHead=null;
        public TextView nickname=null;
        public TextView labTopicContent=null;
        public TextView labTime=null;
        public TextView labPhoneType=null;
        public GridView gridView=null;
        public MyGridAdapter adapter=null;
        public LinearLayout linearZan=null;
        public LinearLayout linearPing=null;
        public ImageView imgZan=null;
        public ImageView imgPing =null;
        public TextView labZanCount=null;
        public TextView labPingCount=null;
    }



    /**
     * Parameters in order: ImageView, local file path, URL, Integer mode, and a ProgressBar read
     * only when the mode is 1. The local file is decoded if it exists; otherwise the bytes are
     * downloaded, decoded, and saved to the path only when MainActivity.sNetOk holds and decoding
     * worked. Errors are printed and leave the result null.
     */
    private class ImageDownloadTask extends AsyncTask<Object,Object,Bitmap> {
        private String strImgName;
        private String strImgUrl;
        private ImageView imageView=null;
        int index=-1;
        private ProgressBar progressBar=null;

        @Override
        protected Bitmap doInBackground(Object... params) {
            Bitmap bmp=null;
            imageView=(ImageView)params[0];
            strImgName=(String)params[1];
            strImgUrl=(String)params[2];
            index=(Integer)params[3];
            if(index==1)
                progressBar=(ProgressBar)params[4];

            try {
                    //如果本地不存在该文件下载，否则直接显示
                    File file=new File(strImgName);
                    if(!file.exists()){
                        URL imgUrl=new URL(strImgUrl);
                        InputStream inputStream=imgUrl.openStream();
                        try {
                            byte[] imgData = YSImageHandler.readInputStream(inputStream);
                            bmp= BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
                            if(MainActivity.sNetOk&&bmp!=null)
                                YSFunctions.saveBitmap(bmp, strImgName);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else{
                        bmp = BitmapFactory.decodeFile(strImgName);
                    }
            }catch(MalformedURLException e){
                e.printStackTrace();
            }catch(IOException e){
                e.printStackTrace();
            }

            return  bmp;
        }

        @Override
        protected void onPostExecute(Bitmap result){
            // Mode 1 fits the view to the screen width and keeps the aspect ratio. A 1080 screen
            // and a 540x300 bitmap give 1080/540*300 = 600 as the height; the bar is then hidden.
            // The header uses mode 0, which only sets the bitmap.
            if(index==1)
            {
                int screenWidth = YSDeviceInfo.getScreenWidth(sActivity);
                ViewGroup.LayoutParams params=imageView.getLayoutParams();
                params.height=(int)(screenWidth*1.0/result.getWidth()*result.getHeight());
                params.width=screenWidth;
                imageView.setLayoutParams(params);
                progressBar.setVisibility(View.INVISIBLE);
            }

            imageView.setImageBitmap(result);
        }
    }



    /**
     * Keeps the very list it is given, which is listPing in every shown call, so changes made to
     * listPing show after notifyDataSetChanged.
     */
    public class PingListAdapter extends ArrayAdapter<PingLunBlock>{
        private List<PingLunBlock> mList=null;
        private LayoutInflater mInflater;

        public PingListAdapter(Context context, int resource, List<PingLunBlock> objects) {
            super(context, resource, objects);
            this.mList = objects;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mList == null ? 0 : mList.size();
        }

        @Override
        public PingLunBlock getItem(int position) {
            return mList.get(position);
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Log.i("message", "This is position:" + position);

            PingLunBlock ping=getItem(position);

            // The placeholder and any row without ysPingUserID get the empty layout and no tag.
            // This is why reuse below also tests getTag(): a recycled empty view is not treated as
            // a holder view.
            if(ping.ysPingUserID==null||ping.ysPingUserID.isEmpty())
                convertView = mInflater.inflate(R.layout.empty, null);
            else {
                ViewHolder holder;
                if (convertView == null || convertView.getTag() == null) {
                    Log.d("message", "convertView == null,Then inflate and findViewById");
                    holder = new ViewHolder();
                    convertView = mInflater.inflate(R.layout.list_item_ping, null);

                    holder.imgHead = (ImageView) convertView.findViewById(R.id.list_item_ping_head);
                    holder.labNickname = (TextView) convertView.findViewById(R.id.list_item_ping_nickname);
                    holder.labTime = (TextView) convertView.findViewById(R.id.list_item_ping_time);
                    holder.labContent = (TextView) convertView.findViewById(R.id.list_item_ping_content);

                    convertView.setTag(holder);
                    Log.d("", "");
                } else {
                    Log.d("message", "convertView != null,Then findViewById(get Holder)");
                    holder = (ViewHolder) convertView.getTag();
                }

                if (convertView != null) {
                    Log.d("message", "convertView != null,Then SetValue");
                    // Stores the row position on the head view; the position is also passed to the
                    // download task below.
                    holder.imgHead.setTag(position);
                    // Uses the locally saved photo with 10-pixel rounded corners when it decodes.
                    // Otherwise it shows the rounded default head and starts the ysclasses
                    // ImageDownloadTask with the view, path, URL, 10 and the position.
                    Bitmap bmp = BitmapFactory.decodeFile(ping.ysPingUserPhoto);
                    if (bmp != null) {
                        bmp = YSImageHandler.toRoundCorner(bmp, 10);
                        holder.imgHead.setImageBitmap(bmp);
                    } else {
                        Bitmap bmp1=YSImageHandler.toRoundCorner(BitmapFactory.decodeResource(sActivity.getResources(), R.drawable.default_head),10);
                        holder.imgHead.setImageBitmap(bmp1);
                        new com.fenvoza.campus_ads.ysclasses.ImageDownloadTask().execute(holder.imgHead, ping.ysPingUserPhoto, ping.ysPingUserPhotoURL, 10, position);
                    }

                    holder.labNickname.setText(ping.ysPingUserNickname);

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date dateBegin = null;
                    try {
                        dateBegin = sdf.parse(ping.ysDiscussTime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    String timeSpace = YSFunctions.getTimeSpace(dateBegin, new Date());
                    holder.labTime.setText(timeSpace);

                    // ysAtUserID "0" means a plain row. Otherwise the two-character prefix is
                    // followed by the at-nickname, so the span from 2 to 2 plus the nickname
                    // length covers exactly that nickname: for "abc" it covers characters 2 to 5,
                    // in bold black.
                    if (!ping.ysAtUserID.equals("0")) {
                        String strContent = "回复" + ping.ysAtUserNickname + ":" + ping.ysDiscussContent;
                        SpannableStringBuilder style = new SpannableStringBuilder(strContent);
                        style.setSpan(new ForegroundColorSpan(Color.rgb(0, 0, 0)), 2, ping.ysAtUserNickname.length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        style.setSpan(new StyleSpan(Typeface.BOLD), 2, ping.ysAtUserNickname.length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.labContent.setText(style);
                    } else
                        holder.labContent.setText(String.valueOf(ping.ysDiscussContent));

                    // Re-wired on each bind so the listener reads listPing at the row's current
                    // position.
                    handlerHeadImage(holder.imgHead, position);
                }
            }

            return convertView;
        }

        /**
         * Opens TopicBigImageActivity at image number index, with the fragment's topic passed as a
         * Serializable extra.
         */
        private void handlerImageClick(ImageView imageView,int position) {
            final int index=position;
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(sActivity,TopicBigImageActivity.class);
                    intent.putExtra(TopicBigImageActivity.TAG_IMAGE_INDEX, index);
                    Bundle bundle=new Bundle();
                    bundle.putSerializable(TopicBigImageActivity.TAG_TOPIC, topic);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
        }

        /**
         * Checks the network through YSFunctions, shows the bar and starts job 0 without waiting
         * for that check. The bar is hidden again in onPostExecute.
         */
        public void loadData() {

            YSFunctions.checkNetWork(sActivity);
            progressBar.setVisibility(View.VISIBLE);

            new MyAsyncTask().execute(0,topic);
        }

        private class ViewHolder{
            public ImageView imgHead=null;
            public TextView labNickname=null;
            public TextView labTime=null;
            public TextView labContent=null;
        }

        /**
         * Reads the row when the listener is set. On a tap it builds an OneTopicInfo holding only
         * that row's user fields and opens MyPageActivity for that user, unless the user is the
         * current one.
         */
        public void handlerHeadImage(ImageView imgView, final int pos){
            final PingLunBlock block=listPing.get(pos);

            imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!YSFunctions.isMySelf(sActivity,block.ysPingUserID)) {
                        OneTopicInfo topic=new OneTopicInfo();
                        topic.ysUserID=block.ysPingUserID;
                        topic.ysUserNickname=block.ysPingUserNickname;
                        topic.ysUserPhoto=block.ysPingUserPhoto;
                        topic.ysUserPhotoURL=block.ysPingUserPhotoURL;

                        Intent intent = new Intent(sActivity, MyPageActivity.class);
                        intent.putExtra("tag_topic", topic);
                        startActivity(intent);
                        AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
                    }
                }
            });
        }

        /**
         * A tap opens a detail fragment through createFragment with Fragment_Detail.
         */
        private void handlerTopic(ImageView imageView,int position) {
            final int index=position;
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createFragment(FriendsQuanFragment.FregmentType.Fragment_Detail,index);
                }
            });
        }

        /**
         * Opens MapGDActivity at the topic's stored latitude and longitude with the slide-left
         * animation.
         */
        private void handlerLocation(TextView labLocation,final int position) {
            labLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(sActivity,MapGDActivity.class);
                    intent.putExtra(MapGDActivity.TAG_Latitude, topic.ysTopicLatitude);
                    intent.putExtra(MapGDActivity.TAG_Longitude, topic.ysTopicLongitude);
                    startActivity(intent);
                    AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
                }
            });
        }



        /**
         * Starts job 1 directly, without updating the header or flipping topic.bZan first as the
         * fragment-level handlerZan does.
         */
        private void handlerZan(LinearLayout linearLayout, final int pos){
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new MyAsyncTask().execute(1,topic);
                }
            });
        }

        /**
         * When the container has no fragment, the new one is added without animation. Otherwise it
         * replaces the current one with slide animations and a back stack entry, so Back returns
         * to the previous fragment.
         */
        private void createFragment(FriendsQuanFragment.FregmentType index,int position){
            Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container_friendquan);
            Fragment newFragment = null;
            if (index != FriendsQuanFragment.FregmentType.Fragment_Head && index != FriendsQuanFragment.FregmentType.Fragment_Location) {
                FriendsQuanFragment.FregmentType type = FriendsQuanFragment.FregmentType.Fragment_Detail;
            }

            if (fragment == null)//fragment容器中还没有this fragment
                fragmentManager.beginTransaction()
                        .add(R.id.fragment_container_friendquan, newFragment)
                        .commit();
            else {
                //切换fragment的平移动画
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(
                        R.animator.fragment_slide_left_enter,
                        R.animator.fragment_slide_left_exit,
                        R.animator.fragment_slide_right_enter,
                        R.animator.fragment_slide_right_exit);

                transaction.replace(R.id.fragment_container_friendquan, newFragment);
                transaction.addToBackStack(null);
                transaction.commit();

            }
        }

        private void handlerMore(ImageView view,final int position){
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }


        private void handlerReport(int position){
        }

        private void handlerFavorite(int position){

        }

        /**
         * Shows a confirmation dialog; the negative button only dismisses it.
         */
        private void handlerDelete(ImageView view,final int pos){
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog dialog = new AlertDialog.Builder(sActivity).create();
                    dialog.setTitle("提醒");
                    dialog.setMessage("确定要删除该条帖子？");
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    dialog.show();
                }
            });
        }
    }


    /**
     * The item count is topic.ysImageCount, not the list size, and each item is just its position.
     * Image number i is the file ysTopicImageTemp + i + ".jpg"; for example, image 2 is read from
     * ysTopicImageTemp + "2.jpg".
     */
    public class MyGridAdapter extends ArrayAdapter<Object> {
        private LayoutInflater mInflater;
        private OneTopicInfo topic;

        public MyGridAdapter(Context context, int resource, List<Object> objects) {
            super(context, resource, objects);
            mInflater=LayoutInflater.from(context);
            this.topic=(OneTopicInfo)objects.get(0);
        }

        /**
         * Taken from the topic, so the single list entry passed in does not limit the grid.
         */
        @Override
        public int getCount(){
            return topic.ysImageCount;
        }

        @Override
        public Integer getItem(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Log.i("message", "This is position:" + position);

            int screenWidth= YSDeviceInfo.getScreenWidth(sActivity);

            ViewHolder holder;
            if(convertView == null){
                Log.d("message", "convertView == null,Then inflate and findViewById");
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.list_item_image, null);
                holder.imgTopic = (ImageView)convertView.findViewById(R.id.list_item_image_image);
                convertView.setTag(holder);
            } else {
                Log.d("message", "convertView != null,Then findViewById(get Holder)");
                holder = (ViewHolder)convertView.getTag();
            }

            if(convertView != null ){
                Log.d("message", "convertView != null,Then SetValue");

                // A lone image takes the topic's stored width and height, matching the one-column
                // grid set in updateViewHolder.
                if(topic.ysImageCount==1){
                    ViewGroup.LayoutParams layoutParams = holder.imgTopic.getLayoutParams();
                    layoutParams.height=topic.imgHeight;
                    layoutParams.width=topic.imgWidth;
                    holder.imgTopic.setLayoutParams(layoutParams);
                }

                // Re-wired on each bind so a recycled cell opens the image at its new position.
                handlerImageClick(holder.imgTopic,position);

                // The cached file is used when it decodes; otherwise the download task fills the
                // cell later.
                Bitmap bmp=BitmapFactory.decodeFile(topic.ysTopicImageTemp+position+".jpg");
                if(bmp!=null)
                    holder.imgTopic.setImageBitmap(bmp);
                else
                    setViewImage(holder.imgTopic,position,0);
            }

            return convertView;
        }



        private void handlerImageClick(ImageView imageView,int position) {
            final int index=position;
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(sActivity,TopicBigImageActivity.class);
                    intent.putExtra(TopicBigImageActivity.TAG_IMAGE_INDEX, index);
                    Bundle bundle=new Bundle();
                    bundle.putSerializable(TopicBigImageActivity.TAG_TOPIC, topic);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
        }

        /**
         * The task reads params[0] as the image number and params[1] as the view, so callers pass
         * the position as block; the third value is sent along but the task reads only the first
         * two.
         */
        public void  setViewImage(ImageView v, Object block,int index) {
            new ImageDownloadTask().execute(block,v,index);
        }

        /**
         * Same read, download and save pattern as the outer task, but the remote name is
         * topicImageURL + "tb" + number + ".jpg", while the local name uses the number alone.
         */
        private class ImageDownloadTask extends AsyncTask<Object,Object,Bitmap> {
            private ImageView imageView=null;

            @Override
            protected Bitmap doInBackground(Object... params) {
                Bitmap bmp=null;
                imageView=(ImageView)params[1];
                Integer index=(Integer)params[0];

                try {
                    //如果本地不存在该文件下载，否则直接显示
                    File file=new File(topic.ysTopicImageTemp+index+".jpg");
                    if(!file.exists()){
                        URL imgUrl=new URL(topic.topicImageURL+"tb"+index+".jpg");
                        InputStream inputStream=imgUrl.openStream();
                        try {
                            byte[] imgData = YSImageHandler.readInputStream(inputStream);
                            bmp= BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
                            if(MainActivity.sNetOk&&bmp!=null)
                                YSFunctions.saveBitmap(bmp, topic.ysTopicImageTemp+index+".jpg");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else{
                        bmp = BitmapFactory.decodeFile(topic.ysTopicImageTemp+index+".jpg");
                    }
                }catch(MalformedURLException e){
                    e.printStackTrace();
                }catch(IOException e){
                    e.printStackTrace();
                }

                return  bmp;
            }

            @Override
            protected void onPostExecute(Bitmap result){
                // A failed load leaves the cell showing what it had, instead of clearing it.
                if(result!=null)
                    imageView.setImageBitmap(result);
            }
        }

        private class ViewHolder{
            public ImageView imgTopic=null;
        }
    }


    /**
     * nIndex picks the job, and topic is taken from params[1] and used by every job method. When
     * only one parameter is given, this topic stays null. onPostExecute calls the matching result
     * handler on the UI thread.
     */
    public class MyAsyncTask extends AsyncTask<Object,Integer,String> {

        int nIndex=-1;
        OneTopicInfo topic=null;

        @Override
        protected String doInBackground(Object... params) {
            nIndex=(Integer)params[0];
            if(params.length>1)
                topic=(OneTopicInfo) params[1];

            String result="";
            if(nIndex==0)
                result=loadPing();
            else if(nIndex==1)
                result=updateZanToServer();
            else if(nIndex==2)
                result=sendNewPinglun();

            return result;
        }

        /**
         * Job 0 also ends the pull-to-refresh animation. Every job hides progressBar, whichever
         * result came back.
         */
        protected void onPostExecute(String result){
            if(nIndex==0) {
                loadPingResult(result);
                listView.onRefreshComplete();
                if(bHaveLoadAll){
                    bHaveLoadAll=false;
                    YSFunctions.popView(sActivity, "已加载全部评论");
                }
            }
            else if(nIndex==1){
                updateZanToServerResult(result);
            }
            else if(nIndex==2){
                sendNewPinglunResult(result);
            }
            progressBar.setVisibility(View.INVISIBLE);

            super.onPostExecute(result);
        }


        /**
         * Posts the topic's type, owner, ID, strTimeBegin and osType as UTF-8 form fields, with
         * 3-second connect, read and pool timeouts. It returns the body only on HTTP 200; any
         * other status or exception gives "", which loadPingResult skips.
         */
        private String loadPing(){
            //第一步：创建HttpClient对象
            HttpClient httpClient = new DefaultHttpClient();
            //设置连接超时和 Socket 超时
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 3000);
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000);
            // This limit applies to waiting for a pooled connection, separate from the connect and
            // socket limits above.
            ConnManagerParams.setTimeout(httpClient.getParams(), 3000);

            //第二步：创建代表请求的对象,参数是访问的服务器地址
            HttpPost httpPost = new HttpPost(strUrl);
            // 设置参数
            List<NameValuePair> myParams = new ArrayList<NameValuePair>();
            // These locals shadow the fields of the same name, so the request always carries the
            // topic's own type.
            String strTopicID=topic.ysTopicID;
            String strTopicUserID=topic.ysUserID;
            String strTopicType=topic.ysTopicType;
            myParams.add(new BasicNameValuePair("topicType", strTopicType));
            myParams.add(new BasicNameValuePair("topicUserID", strTopicUserID));
            myParams.add(new BasicNameValuePair("topicID", strTopicID));
            myParams.add(new BasicNameValuePair("beginTime",strTimeBegin));
            myParams.add(new BasicNameValuePair("osType", "ysANDROID"));
            try {
                HttpEntity entity = new UrlEncodedFormEntity(myParams, HTTP.UTF_8);
                httpPost.setEntity(entity);
                //第三步：执行请求，获取服务器发还的相应对象
                HttpResponse httpResponse = httpClient.execute(httpPost);
                //第四步：检查请求响应状态
                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
                    return EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);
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
         * An empty result changes nothing, so a failed reload keeps the old rows and leaves
         * bReload set. Otherwise the placeholder is removed, listPing is cleared on reload, and
         * each JSON object becomes a PingLunBlock. strTimeBegin ends at the last parsed row's
         * time, so the next pull-up starts from there.
         */
        private void loadPingResult(String result){
            try {
                if(!result.isEmpty()) {
                    boolean bEmpty=false;
                    // Detects the lone placeholder left by initListView; bEmpty remembers it so a
                    // fresh adapter is set below.
                    if(listPing.size()==1&&(listPing.get(0).ysPingUserID==null||listPing.get(0).ysPingUserID.isEmpty())) {
                        bEmpty = true;
                        listPing.remove(0);
                    }
                    if(bReload) {
                        listPing.clear();
                        bReload=false;
                    }
                    JSONArray arrBlock = new JSONArray(result);

                    for (int i = 0; i < arrBlock.length(); i++) {
                        JSONObject topicDir = arrBlock.getJSONObject(i);
                        PingLunBlock pingLun = new PingLunBlock();

                        pingLun.ysPingUserID = topicDir.getString("ysPingUserID");
                        pingLun.ysPingUserNickname = topicDir.getString("ysPingUserNickname");
                        pingLun.ysDiscussTime = topicDir.getString("ysDiscussTime");
                        strTimeBegin=pingLun.ysDiscussTime;
                        pingLun.ysDiscussContent = topicDir.getString("ysDiscussContent");
                        pingLun.ysIsHide = topicDir.getBoolean("ysIsHide");
                        pingLun.ysAtUserID = topicDir.getString("ysAtUserID");
                        pingLun.ysAtUserNickname = topicDir.getString("ysAtUserNickname");
                        // The photo URL is the server base plus the ysPingUserPhoto value. The
                        // local path is the temp directory plus the URL's last path segment, so a
                        // value ending in "/a12.jpg" is cached as temp/a12.jpg.
                        String strUserPhotoURL = String.format("%s%s", "http://campus.example:9999/", topicDir.get("ysPingUserPhoto"));
                        String[] arrTemp = strUserPhotoURL.split("/");
                        String strUserPhoto = String.format("%s%s", "/data/data/com.fenvoza.campus_ads/files/temp/", arrTemp[arrTemp.length - 1]);
                        pingLun.ysPingUserPhoto = strUserPhoto;
                        pingLun.ysPingUserPhotoURL = strUserPhotoURL;

                        // A one-row answer that is already listed means nothing new is left:
                        // bHaveLoadAll is set and the loop stops. In larger answers, rows already
                        // listed are skipped.
                        if(arrBlock.length()==1&&isExistID(pingLun)) {
                            bHaveLoadAll=true;
                            break;
                        }
                        else if (listPing != null && !isExistID(pingLun)) {
                            listPing.add(pingLun);
                        }
                        // Runs inside the loop, so while bEmpty holds, a new adapter is built and
                        // set for each row parsed.
                        if(bEmpty){
                            adapter=new PingListAdapter(sActivity,0,listPing);
                            listView.setAdapter(adapter);
                        }
                    }
                }

                // Refreshes whichever adapter is current after every non-throwing pass, including
                // an empty result.
                if(adapter!=null)
                    adapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Linear scan of listPing. Two rows match only when both ysPingUserID and ysDiscussTime
         * are equal, so one user's two rows at different times are both kept.
         */
        private Boolean isExistID(PingLunBlock pinglunT){
            Boolean b=false;
            for(int i=0;i<listPing.size();i++){
                PingLunBlock pinglun=listPing.get(i);
                if(pinglunT.ysPingUserID.equals(pinglun.ysPingUserID)&&pinglunT.ysDiscussTime.equals(pinglun.ysDiscussTime)) {
                    b = true;
                    break;
                }
            }

            return b;
        }

        /**
         * The new bZan value picks zanType "1" with ysZanCount raised, or "0" with it lowered. The
         * count changes before the request is sent, whether or not the server accepts it. The
         * answer is returned only on HTTP 200, otherwise "".
         */
        private String updateZanToServer(){
            //第一步：创建HttpClient对象
            HttpClient httpClient = new DefaultHttpClient();
            //设置连接超时和 Socket 超时
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 3000);
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000);
            ConnManagerParams.setTimeout(httpClient.getParams(), 3000);

            //第二步：创建代表请求的对象,参数是访问的服务器地址
            HttpPost httpPost = new HttpPost("http://campus.example:9999/NewZan.ashx");
            // 设置参数
            List<NameValuePair> myParams = new ArrayList<NameValuePair>();
            String strTopicID=topic.ysTopicID;
            String strTopicUserID=topic.ysUserID;
            // The user ID is read from shared preferences on this background thread for each
            // request.
            String strUserID=YSFunctions.getSharedPreferences(sActivity, "ysUserID");
            String strZanType="0";
            if(topic.bZan) {
                strZanType = "1";
                topic.ysZanCount++;
            }
            else
                topic.ysZanCount--;
            myParams.add(new BasicNameValuePair("topicType", topic.ysTopicType));
            myParams.add(new BasicNameValuePair("topicID", strTopicID));
            myParams.add(new BasicNameValuePair("topicUserID", strTopicUserID));
            myParams.add(new BasicNameValuePair("userId", strUserID));
            myParams.add(new BasicNameValuePair("zanType", strZanType));
            myParams.add(new BasicNameValuePair("osType","ysANDROID"));
            try {
                HttpEntity entity  =  new  UrlEncodedFormEntity(myParams, HTTP.UTF_8);
                httpPost.setEntity(entity);
                //第三步：执行请求，获取服务器发还的相应对象
                HttpResponse httpResponse  =  httpClient.execute(httpPost);
                //第四步：检查请求响应状态
                if (httpResponse.getStatusLine().getStatusCode()  ==  HttpStatus.SC_OK)
                    return EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);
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
         * Only "5003" acts: it shows the warning, stores this topic's ID in
         * FriendsQuanFragment.strDeleteTopicID, and closes the activity. "2001", "2101", "" and
         * any other answer leave the screen as it is.
         */
        private void updateZanToServerResult(String result){
            if(result.equals("2001")){
            }
            else if(result.equals("2101")){

            }
            else if(result.equals("5003"))
            {
                YSFunctions.popWarnView(sActivity,"操作失败,因为帖子已经不存在!");
                FriendsQuanFragment.strDeleteTopicID=topic.ysTopicID;
                sActivity.finish();
                sActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        }

        /**
         * Reads txtPinglun's text on the background thread and sends strAtUserID as topicUserIDAt,
         * so a reply target chosen by tapping a row goes with this post.
         */
        private String sendNewPinglun(){
            //第一步：创建HttpClient对象
            HttpClient httpClient = new DefaultHttpClient();
            //设置连接超时和 Socket 超时
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 3000);
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000);
            ConnManagerParams.setTimeout(httpClient.getParams(), 3000);

            //第二步：创建代表请求的对象,参数是访问的服务器地址
            HttpPost httpPost = new HttpPost("http://campus.example:9999/NewPingLun.ashx");
            // 设置参数
            List<NameValuePair> myParams = new ArrayList<NameValuePair>();
            String strTopicID=topic.ysTopicID;
            String strTopicUserID=topic.ysUserID;
            String strTopicType=topic.ysTopicType;
            String strUserID=YSFunctions.getSharedPreferences(sActivity, "ysUserID");
            myParams.add(new BasicNameValuePair("topicType", strTopicType));
            myParams.add(new BasicNameValuePair("topicID", strTopicID));
            myParams.add(new BasicNameValuePair("topicUserID", strTopicUserID));
            myParams.add(new BasicNameValuePair("userId", strUserID));
            myParams.add(new BasicNameValuePair("topicUserIDAt", strAtUserID));
            myParams.add(new BasicNameValuePair("pingText", txtPinglun.getText().toString()));
            myParams.add(new BasicNameValuePair("osType", "ysANDROID"));
            try {
                HttpEntity entity  =  new  UrlEncodedFormEntity(myParams, HTTP.UTF_8);
                httpPost.setEntity(entity);
                //第三步：执行请求，获取服务器发还的相应对象
                HttpResponse httpResponse  =  httpClient.execute(httpPost);
                //第四步：检查请求响应状态
                if (httpResponse.getStatusLine().getStatusCode()  ==  HttpStatus.SC_OK) {
                    String s=EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);
                    Log.d("Result",s);
                    return s;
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
         * "2101" puts a local copy of the sent text at index 0, using the user's own saved head
         * photo and the current time, so it shows without a fetch. It then resets the target,
         * hint, text, height and strTimeBegin, and raises the header's count. "2001", "5001" and
         * "5003" show warnings, and "5003" also closes the activity.
         */
        private void sendNewPinglunResult(String result){
            adapter.notifyDataSetChanged();
            if(result.equals("2001")){
                YSFunctions.popWarnView(sActivity,"评论失败!");
            }
            else if(result.equals("2101")){
                String strUserID=YSFunctions.getSharedPreferences(sActivity,"ysUserID");

                PingLunBlock block=new PingLunBlock();
                block.ysPingUserPhoto="/data/data/com.fenvoza.campus_ads/files/userHeadPhoto.jpg";
                block.ysPingUserPhotoURL="";
                block.ysPingUserID=strUserID;
                block.ysPingUserNickname=YSFunctions.getSharedPreferences(sActivity,"ysUserNickname");
                block.ysDiscussTime=YSFunctions.getCurrentTime();
                block.ysDiscussContent=txtPinglun.getText().toString();
                block.ysIsHide=false;
                block.ysAtUserID=strAtUserID;
                // With a target set, the at-nickname is found by scanning listPing for that user
                // ID; when several rows match, the last one wins.
                if(strAtUserID.equals("0"))
                    block.ysAtUserNickname="";
                else{
                    for(int i=0;i<listPing.size();i++){
                        PingLunBlock temp=listPing.get(i);
                        if(temp.ysPingUserID.equals(strAtUserID))
                            block.ysAtUserNickname=temp.ysPingUserNickname;
                    }
                }

                // Drops the placeholder so the new row is not followed by an empty one.
                if(listPing.size()==1&&listPing.get(0).ysPingUserID==null)
                    listPing.remove(0);
                listPing.add(0,block);
                adapter.notifyDataSetChanged();
                // When the new row is the only one, a fresh adapter over listPing is set on the
                // list.
                if(listPing.size()==1&&listPing.get(0).ysPingUserID!=null) {
                    adapter = new PingListAdapter(sActivity, 0, listPing);
                    listView.setAdapter(adapter);
                }

                strAtUserID="0";
                // Restarting from now keeps the next pull-up from fetching the row just added
                // locally.
                strTimeBegin= YSFunctions.getCurrentTime();
                txtPinglun.setText("");
                txtPinglun.setHint("请输入评论内容");

                ViewGroup.LayoutParams layoutParams = txtPinglun.getLayoutParams();
                layoutParams.height=inputHeight;
                txtPinglun.setLayoutParams(layoutParams);

                YSFunctions.popView(sActivity,"评论成功!");

                topic.ysPingCount++;
                viewHolder.labPingCount.setText(String.valueOf(topic.ysPingCount));
            }
            else if(result.equals("5001"))
            {
                YSFunctions.popWarnView(sActivity,"您已经被管理员禁止发帖，请联系客服!");
            }
            else if(result.equals("5003"))
            {
                YSFunctions.popWarnView(sActivity,"操作失败,因为帖子已经不存在!");
                FriendsQuanFragment.strDeleteTopicID=topic.ysTopicID;
                sActivity.finish();
                sActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        }

        /**
         * Returns false for any topic; only the PingLunBlock overload does a real check.
         */
        Boolean isExistID(OneTopicInfo topicT){
            return false;
        }
    }
}
