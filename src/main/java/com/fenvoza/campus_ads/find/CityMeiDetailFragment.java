/*
 * Shows one topic's detail screen: a header with the poster's avatar, nickname, time, text,
 * images, location and like and comment counts, above a pull-to-refresh list of comments fetched
 * from a server. onCreateView reads the topic from the arguments, builds the list and its header,
 * and wires the back, more, input and send controls. The header and the list share the topic
 * object and the listPing list. All network work goes through MyAsyncTask, whose first argument
 * picks loading comments, updating the like state or posting a comment, and whose onPostExecute
 * applies the result on the UI thread. Paging depends on strTimeBegin, while bReload and bXiaLa
 * tell a full refresh apart from a load of more comments.
 */
package com.fenvoza.campus_ads.find;

import android.annotation.SuppressLint;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.fenvoza.campus_ads.AnimCommon;
import com.fenvoza.campus_ads.FriendQuanActivity3;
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
 * The fragment gets its host Activity in two ways: the one-argument constructor stores it
 * directly, and onAttach stores it again. Every listener and task below uses sActivity as its
 * Context, so nothing here may run before one of these has set it.
 */
@SuppressLint("ValidFragment")
public class CityMeiDetailFragment extends Fragment {
    /**
     * Host Activity used as the Context for inflating, dialogs, preferences, toasts and intents,
     * and finished by the back button or when the server reports the topic gone.
     */
    private Activity sActivity;
    /**
     * Taken from the host Activity; only the createFragment helpers of the nested adapters read
     * it.
     */
    private FragmentManager fragmentManager;

    /**
     * Passed to YSHandlerTopic as the caller's name on delete, report and favorite.
     */
    public static String Class_Name = "CityMeiDetailFragment";

    /**
     * Built in initListView, then rebuilt and set on the list again by loadPingResult and
     * sendNewPinglunResult when the first real comment replaces the placeholder. Listeners read
     * this field at call time, so they always reach the adapter that is currently set.
     */
    private PingListAdapter adapter = null;
    private PullToRefreshListView listView = null;
    /**
     * Comments shown below the header, shared by reference with PingListAdapter. A lone
     * PingLunBlock whose ysPingUserID is null is a placeholder that the adapter draws as an empty
     * row; loadPingResult and sendNewPinglunResult remove it once real comments exist.
     */
    private List<PingLunBlock> listPing = new ArrayList<PingLunBlock>();


    /**
     * Sent as beginTime with every comment-list request. It starts at the current time;
     * loadPingResult overwrites it with each received comment's ysDiscussTime, so after a batch it
     * holds the time of the last comment in the response, and the next pull-up sends that.
     * reloadData and a successful post reset it to the current time.
     */
    String strTimeBegin = YSFunctions.getCurrentTime();
    String strTopicType = "B";
    /**
     * Endpoint that loadPing posts to; the like and new-comment requests use their own fixed
     * addresses.
     */
    String strUrl = "http://www.server.example:9999/PingLunList.ashx";

    /**
     * Argument key under which the caller must put a OneTopicInfo; onCreateView casts the value
     * without a check, so a missing or wrong value fails there.
     */
    public static String TAG_TOPIC = "tag_topic";//用于接收Arguments中带过来的 topic
    OneTopicInfo topic = null;
    boolean bCanIn = false;
    /**
     * Static, so one value is shared by every instance of this fragment. Pull-down sets it;
     * reloadData only acts while it is true; loadPingResult clears listPing and resets it to false
     * when a non-empty response arrives. An empty response leaves it true.
     */
    static boolean bReload = false;// 是否需要重新加载

    /**
     * Loading indicator from the fragment layout, shown while a comment load runs and hidden in
     * MyAsyncTask.onPostExecute.
     */
    ProgressBar progressBar = null;
    ImageView imgMore = null;
    ViewHolder viewHolder = null;
    /**
     * Header view carrying the topic itself; inflated separately and added to the list above the
     * comments by initViewHolder.
     */
    View upView = null;

    /**
     * Set by loadPingResult when a pull-up returns only a comment that is already shown;
     * onPostExecute then shows the all-loaded toast once and clears it.
     */
    boolean bHaveLoadAll = false;
    /**
     * True for the first load and for pull-down, false for pull-up. Only while it is false can a
     * one-item response be taken as the end of the list.
     */
    boolean bXiaLa = true;
    /**
     * Input box height from the layout, saved before the text watcher resizes the box and restored
     * after a successful post.
     */
    int inputHeight = 0;

    EditText txtPinglun = null;
    Button btnSend = null;

    /**
     * User ID of the comment author being replied to, sent as topicUserIDAt. "0" means a plain
     * comment. Set by tapping another user's comment and reset to "0" after a successful post.
     */
    String strAtUserID = "0";//回复人的ID,0-代表不回复任何人

    public CityMeiDetailFragment() {
    }

    /**
     * Stores the host Activity early so its FragmentManager is available before attachment;
     * onAttach repeats both assignments.
     */
    public CityMeiDetailFragment(Activity activity) {
        sActivity = activity;
        fragmentManager = sActivity.getFragmentManager();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        sActivity = activity;
        fragmentManager = sActivity.getFragmentManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_city_mei_detail, container, false);
        // Inflated with no parent because it becomes a ListView header row, not a child of the
        // fragment layout.
        upView = LayoutInflater.from(sActivity).inflate(R.layout.list_item_city_mei_detail_up, null);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // getArguments must be non-null and carry the topic; every later step reads this field.
        topic = (OneTopicInfo) getArguments().get(TAG_TOPIC);
        bCanIn = getArguments().getBoolean(CityHuiDetailFragment.TAG_HEAD_CAN);

        // The order matters. initListView creates listView and the adapter and starts the first
        // load, which needs progressBar from the line above. initViewHolder then adds upView as a
        // header, before setAdapter below, because older Android ListViews accept headers only
        // before an adapter is set. The input and send handlers come last; they only register
        // listeners that read txtPinglun once the user acts.
        initListView(view);//初始化
        handlerBack(view);//处理返回按钮功能
        handlerMore(view);//处理更多按钮功能
        initViewHolder(view);//初始化ViewHolder
        handlerPinglunInput(view);//处理评论输入框功能
        handlerSend(view);//处理发送按扭

        listView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }


    /**
     * On a fresh fragment listPing is empty, so the progress bar is shown, one placeholder block
     * is added and the first load starts. If the view is recreated while listPing still holds
     * comments, the bar is hidden and the existing rows are reused without a new request. The
     * placeholder keeps the list non-empty so an empty row is drawn under the header until data
     * arrives.
     */
    private void initListView(View view) {
        //1.初始化适配器
        adapter = new PingListAdapter(
                sActivity,
                0,
                listPing);

        listView = (PullToRefreshListView) view.findViewById(R.id.city_mei_detail_listview);
        //初始化去服务器读入数据，准备数据
        if (listPing.size() == 0) {
            progressBar.setVisibility(View.VISIBLE);
            listPing.clear();
            listPing.add(new PingLunBlock());
            adapter.loadData();
        } else {
            progressBar.setVisibility(View.INVISIBLE);
        }

        handlerListViewScroll();


        //点击评论时设置回复对象
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The code treats the first two list positions as rows above the comments, upView
                // among them, so a comment's index is i - 2. Tapping position 3, for example,
                // selects listPing.get(1). The null check skips the placeholder block, and taps on
                // positions 0 and 1 do nothing.
                if (i >= 2 && listPing.get(i - 2).ysPingUserID != null) {
                    PingLunBlock block = listPing.get(i - 2);

                    String strUserID = YSFunctions.getSharedPreferences(sActivity, "ysUserID");
                    // Tapping another user's comment makes the next post a reply to that user and
                    // shows their nickname in the hint. Tapping one's own comment clears the reply
                    // target, since a user cannot reply to themselves here.
                    if (!block.ysPingUserID.equals(strUserID)) {
                        strAtUserID = block.ysPingUserID;
                        txtPinglun.setHint("回复" + block.ysPingUserNickname);
                    } else {
                        strAtUserID = "0";
                        txtPinglun.setHint("请输入评论内容");
                    }

                }
            }
        });


        // BOTH turns on pull-down, which reloads from the current time, and pull-up, which asks
        // for more after the last received comment time.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        initIndicator();
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Do work to refresh the list here.
                Log.d("TAG", "onPullDownToRefresh");
                // bReload makes reloadData run and makes loadPingResult clear the old rows when
                // the new ones arrive.
                bXiaLa = true;
                bReload = true;
                reloadData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Do work to refresh the list here.
                Log.d("TAG", "onPullUpToRefresh");
                // Pull-up keeps strTimeBegin at the last received comment time and does not clear
                // the list; isExistID drops comments that are already present.
                bXiaLa = false;
                adapter.loadData();
            }
        });
    }

    private void handlerListViewScroll() {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // Any change of scroll state hides the soft keyboard, so starting to scroll the
                // comments closes the input.
                YSFunctions.hideKeyboard(sActivity, txtPinglun);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    /**
     * The proxy for the start, or top, sets the pull-down labels; the proxy for the end, or
     * bottom, sets the pull-up labels.
     */
    private void initIndicator() {
        ILoadingLayout startLabels = listView.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("继续下拉...");// 刚下拉时，显示的提示
        startLabels.setRefreshingLabel("正在刷新...");// 刷新时
        startLabels.setReleaseLabel("松开刷新...");// 下来达到一定距离时，显示的提示

        ILoadingLayout endLabels = listView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("继续上拉...");// 刚上拉时，显示的提示
        endLabels.setRefreshingLabel("正在刷新...");// 刷新时
        endLabels.setReleaseLabel("松开刷新...");// 上拉达到一定距离时，显示的提示

    }

    /**
     * Runs only while bReload is set. It resets strTimeBegin to now so the request starts over
     * from the newest comments. The list itself is cleared only later in loadPingResult, so the
     * old comments stay visible until the new response is parsed.
     */
    private void reloadData() {
        if (bReload) {
            bReload = true;
            strTimeBegin = YSFunctions.getCurrentTime();
            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);

            adapter.loadData();
        }
    }

    //返回按钮事件处理
    private void handlerBack(View view) {
        // Hides the keyboard first, then closes the whole host Activity with a slide-right
        // transition, not just this fragment.
        ImageView back = (ImageView) view.findViewById(R.id.city_mei_detail_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YSFunctions.hideKeyboard(sActivity, txtPinglun);
                sActivity.finish();
                sActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });
    }

    //更多按钮事件处理
    private void handlerMore(View view) {
        imgMore = (ImageView) view.findViewById(R.id.city_mei_detail_more);
        imgMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String strUserID = YSFunctions.getSharedPreferences(sActivity, "ysUserID");

                // Compares the saved login user ID with the topic's author. The author gets a
                // delete confirmation; everyone else gets a favorite, report and cancel list.
                if (strUserID.equals(topic.ysUserID)) {
                    final AlertDialog dialog = new AlertDialog.Builder(sActivity).create();
                    dialog.setTitle("提醒");
                    dialog.setMessage("确定要删除该条帖子？");
                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // After the delete request, the stored ysTopicCount2 is lowered by one
                            // but kept from going below zero: a stored 5 becomes 4, and a stored 0
                            // is first raised to 1 and then stored as 0.
                            YSHandlerTopic.getInstance().doDelete(topic, Class_Name, sActivity);
                            dialog.dismiss();
                            Integer count = YSFunctions.getSharedPreferencesInt(sActivity, "ysTopicCount2");
                            if (count < 1)
                                count = 1;
                            YSFunctions.setSharedPreferences(sActivity, "ysTopicCount2", count - 1);
                        }
                    });
                    dialog.show();
                } else {
                    // The last entry is drawn by MyArrayAdapter with the cancel layout; its
                    // position matches the default branch below, which only closes the dialog.
                    String[] items = {"收藏", "举报", "取消"};//设置内容
                    //使用AlertDialog的原生UI构造列表选择对话框
                    final AlertDialog dialog = new AlertDialog.Builder(sActivity).create();
                    LinearLayout layout = (LinearLayout) LayoutInflater.from(sActivity).inflate(R.layout.listview_favorite_report, null);
                    ListView listview = (ListView) layout.findViewById(R.id.listview_favorite_report_listview);
                    MyArrayAdapter adapterSex = new MyArrayAdapter(sActivity, 0, items);
                    listview.setAdapter(adapterSex);

                    //对listview的事件处理
                    listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            // Favorite (0) and report (1) need a login; without one the login flow
                            // starts and the dialog closes. Cancel (2) needs no login and just
                            // closes the dialog.
                            if (!YSGlobal.bLogin && (i == 0 || i == 1)) {
                                YSFunctions.login(sActivity);
                                dialog.cancel();
                            } else {
                                switch (i) {
                                    case 0:
                                        handlerFavorite(i);
                                        break;
                                    case 1:
                                        handlerReport(i);
                                        break;
                                    default:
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

    //处理评论输入框功能
    private void handlerPinglunInput(View view) {
        txtPinglun = (EditText) view.findViewById(R.id.city_mei_detail_input);
        inputHeight = txtPinglun.getLayoutParams().height;
        // Returns true, consuming the action, when it comes from an Enter key event, so Enter does
        // not run the editor's default action.
        txtPinglun.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                return (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER);

            }
        });
        txtPinglun.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only warns when the length is exactly 200; this listener does not cut the text.
                if (s.length() == 200) {
                    YSFunctions.showToast(sActivity, "已达到最大评论字数!");
                }

                ViewGroup.LayoutParams layoutParams = txtPinglun.getLayoutParams();
                int lineNum = txtPinglun.getLineCount();
                // Resizes the box to fit 2 to 4 lines: with a line height of 40 px and 3 lines it
                // becomes 40 * 3 + 10 = 130 px. At 1 line or at 5 and more the height is left as
                // it is, so deleting back to one line keeps the last size until a successful post
                // restores inputHeight.
                if (lineNum > 1 && lineNum < 5) {
                    layoutParams.height = txtPinglun.getLineHeight() * lineNum + 10;
                    txtPinglun.setLayoutParams(layoutParams);

                }
                //打印行数
                Log.d("PingLun", "行数：" + txtPinglun.getLineCount());
                Log.d("PingLun", "行高：" + txtPinglun.getLineHeight());

            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

    }

    //处理发送按扭
    private void handlerSend(View view) {
        btnSend = (Button) view.findViewById(R.id.city_mei_detail_send);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Posting needs a login and text. Only an empty string is rejected, so text made
                // only of spaces is sent. The text is not handed to the task: sendNewPinglun reads
                // txtPinglun on the worker thread, and sendNewPinglunResult reads it again to
                // build the local comment.
                if (!YSGlobal.bLogin) {
                    YSFunctions.login(sActivity);
                } else {
                    if (txtPinglun.getText().toString().isEmpty()) {
                        YSFunctions.popWarnView(sActivity, "评论内容不能为空！");
                    } else {
                        //隐藏键盘
                        YSFunctions.hideKeyboard(sActivity, txtPinglun);
                        //进行评论操作
                        new MyAsyncTask().execute(2, topic);
                    }

                }

            }
        });
    }

    //处理举报功能
    private void handlerReport(int i) {
        // Delegates to the shared YSHandlerTopic instance with the topic, Class_Name and the host
        // Activity.
        YSHandlerTopic.getInstance().doReport(topic, Class_Name, sActivity);
    }

    //处理收藏功能
    private void handlerFavorite(int i) {
        // Delegates to the shared YSHandlerTopic instance with the topic, Class_Name and the host
        // Activity.
        YSHandlerTopic.getInstance().doFavorite(topic, Class_Name, sActivity);

    }

    //初始化ViewHolder
    private void initViewHolder(View view) {
        // Looks up every header view in upView rather than in the fragment layout, fills them from
        // the topic, and then adds upView to the inner ListView. The header handlers get index 0
        // because the header shows exactly one topic.
        viewHolder = new ViewHolder();
        viewHolder.imgHead = (ImageView) upView.findViewById(R.id.city_mei_detail_head);
        viewHolder.nickname = (TextView) upView.findViewById(R.id.city_mei_detail_name);
        viewHolder.imgSex = (ImageView) upView.findViewById(R.id.city_mei_detail_sex);
        viewHolder.labTime = (TextView) upView.findViewById(R.id.city_mei_detail_time);
        viewHolder.labTopicContent = (TextView) upView.findViewById(R.id.city_mei_detail_content);
        viewHolder.linearLayoutImages = (LinearLayout) upView.findViewById(R.id.city_mei_detail_topic_image);
        viewHolder.imgLocation = (ImageView) upView.findViewById(R.id.city_mei_location_image);
        viewHolder.labLocation = (TextView) upView.findViewById(R.id.city_mei_location_text);
        viewHolder.linearZan = (LinearLayout) upView.findViewById(R.id.city_mei_detail_zan);
        viewHolder.linearPing = (LinearLayout) upView.findViewById(R.id.city_mei_detail_ping);
        viewHolder.imgZan = (ImageView) upView.findViewById(R.id.city_mei_detail_zan_icon);
        viewHolder.imgPing = (ImageView) upView.findViewById(R.id.city_mei_detail_ping_icon);
        viewHolder.labZanCount = (TextView) upView.findViewById(R.id.city_mei_detail_zan_text);
        viewHolder.labPingCount = (TextView) upView.findViewById(R.id.city_mei_detail_ping_text);
        updateViewHolder();


        listView.getRefreshableView().addHeaderView(upView);
        //处理头像事件
        handlerHead(viewHolder.imgHead);
        //处理地理位置文本点击事件
        handlerLocation(viewHolder.labLocation, 0);
        //处理赞事件
        handlerZan(viewHolder.linearZan, 0);
        //处理评论事件
        handlerPingLun(viewHolder.linearPing, 0);


    }

    /**
     * Fills the header from topic. Each image comes from a local cache file when that file can be
     * decoded; otherwise an ImageDownloadTask loads it from its URL and saves it under the same
     * local path for next time.
     */
    private void updateViewHolder() {
        //头像加载
        Bitmap bmp = BitmapFactory.decodeFile(topic.ysUserPhoto);
        if (bmp != null) {
            // Only the cached avatar is given rounded corners; ImageDownloadTask sets a downloaded
            // avatar as it is.
            bmp = YSImageHandler.toRoundCorner(bmp, 10);//加载圆角图像
            viewHolder.imgHead.setImageBitmap(bmp);
        } else {
            //下载图片加载
            new ImageDownloadTask().execute(viewHolder.imgHead, topic.ysUserPhoto, topic.ysUserPhotoURL, 0);
        }

        viewHolder.nickname.setText(topic.ysUserNickname);

        // Any value other than exactly "男" shows the girl icon, an empty string included.
        if (topic.ysUserSex.equals("男")) {
            viewHolder.imgSex.setImageResource(R.drawable.boy);
        } else {
            viewHolder.imgSex.setImageResource(R.drawable.girl);
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date dateBegin = null;
        try {
            // A time not in yyyy-MM-dd HH:mm:ss form only prints a stack trace and leaves
            // dateBegin null before getTimeSpace is called.
            dateBegin = sdf.parse(topic.ysTopicTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String timeSpace = YSFunctions.getTimeSpace(dateBegin, new Date());
        viewHolder.labTime.setText(timeSpace);

        YSFunctions.getDistance(
                FriendQuanActivity3.latitude,
                FriendQuanActivity3.longitude,
                topic.ysTopicLatitude,
                topic.ysTopicLongitude);

        viewHolder.labTopicContent.setText(topic.ysTopicContent);

        //加载图片
        for (int i = 0; i < topic.ysImageCount; i++) {
            // Each image gets its own freshly inflated row, appended to linearLayoutImages without
            // clearing it first. Image i is cached as ysTopicImage + i + ".jpg" and fetched from
            // topicImageURL + "b" + i + ".jpg", so for i = 2 the paths end in "2.jpg" and
            // "b2.jpg".
            View convertView = LayoutInflater.from(sActivity).inflate(R.layout.list_item_city_mei_detail, null);
            ImageView imageViewTopic = (ImageView) convertView.findViewById(R.id.city_mei_detail_item_image);
            ProgressBar progressBarTopic = (ProgressBar) convertView.findViewById(R.id.city_mei_detail_item_progressBar);
            //动态设置图片的高度。
            int screenWidth = YSDeviceInfo.getScreenWidth(sActivity);
            Bitmap bmpTopic = BitmapFactory.decodeFile(topic.ysTopicImage + i + ".jpg");
            if (bmpTopic != null) {
                imageViewTopic.setImageBitmap(bmpTopic);
                progressBarTopic.setVisibility(View.INVISIBLE);
                ViewGroup.LayoutParams params = imageViewTopic.getLayoutParams();
                // Scales the image to full screen width and keeps its aspect ratio: on a 1080 px
                // screen an 800 x 600 bitmap gets 1080 / 800 * 600 = 810 px of height.
                params.height = (int) (screenWidth * 1.0 / bmpTopic.getWidth() * bmpTopic.getHeight());
                params.width = screenWidth;
                imageViewTopic.setLayoutParams(params);
            } else {
                // With no cached file the row is a square of screen width with a spinner;
                // ImageDownloadTask resizes it to the real aspect ratio once the bitmap arrives.
                progressBarTopic.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams params = imageViewTopic.getLayoutParams();
                params.height = screenWidth;
                params.width = screenWidth;
                imageViewTopic.setLayoutParams(params);
                // Mode 1 tells ImageDownloadTask to resize the view and to expect the progress bar
                // as the fifth argument.
                new ImageDownloadTask().execute(imageViewTopic, topic.ysTopicImage + i + ".jpg", topic.topicImageURL + "b" + i + ".jpg", 1, progressBarTopic);
            }
            handlerImageClick(imageViewTopic, i);


            viewHolder.linearLayoutImages.addView(convertView);
        }


        viewHolder.labLocation.setText(topic.ysTopicPlace);
        // A liked topic shows the filled icon with a red count; otherwise the empty icon and a
        // black count.
        if (topic.bZan) {
            viewHolder.imgZan.setImageResource(R.drawable.mei_zan_ok);
            viewHolder.labZanCount.setTextColor(Color.rgb(0xff, 0x00, 0x00));
        } else {
            viewHolder.imgZan.setImageResource(R.drawable.mei_zan_no);
            viewHolder.labZanCount.setTextColor(Color.rgb(0x00, 0x00, 0x00));
        }
        viewHolder.labZanCount.setText(String.valueOf(topic.ysZanCount));
        viewHolder.labPingCount.setText(String.valueOf(topic.ysPingCount));

    }

    /**
     * Header views inside upView, filled once by updateViewHolder; the like and comment handlers
     * update them in place later.
     */
    private class ViewHolder {
        public ImageView imgHead;//头像
        public TextView nickname;//昵称
        public ImageView imgSex;//性别图标
        public TextView labTime;//时间
        public TextView labTopicContent;//内容
        public LinearLayout linearLayoutImages;
        public ImageView imgLocation;//地理位置图标ImageView
        public TextView labLocation;//地理位置描述文本TextView
        public LinearLayout linearZan;
        public LinearLayout linearPing;
        public ImageView imgZan;//赞图标
        public ImageView imgPing;//评论图标
        public TextView labZanCount;//赞的数目
        public TextView labPingCount;//评论的数目
    }

    private class ViewHolderImage {
        public ImageView imageView;
        public ProgressBar progressBar;
    }

    //处理地理展示文本点击事件处理
    private void handlerLocation(TextView labLocation, int index) {
        labLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Opens the map at the topic's coordinates, titled with its place text; type 0 is
                // passed as the mode.
                Intent intent = new Intent(sActivity, MapGDActivity.class);
                intent.putExtra(MapGDActivity.TAG_Latitude, topic.ysTopicLatitude);
                intent.putExtra(MapGDActivity.TAG_Longitude, topic.ysTopicLongitude);
                intent.putExtra(MapGDActivity.TAG_Title, topic.ysTopicPlace);//主题标题
                intent.putExtra(MapGDActivity.TAG_Type, 0);
                startActivity(intent);
                AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
            }
        });
    }

    //处理赞事件
    private void handlerZan(LinearLayout linearLayout, final int position) {

        // Updates the header at once, before the server answers: icon, colour and a count of
        // ysZanCount plus or minus one. The stored ysZanCount itself changes later, inside
        // updateZanToServer. For example, 5 likes and not yet liked shows 6 at once, then the task
        // raises the stored count to 6.
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!YSGlobal.bLogin) {
                    YSFunctions.login(sActivity);
                } else {
                    if (topic.bZan == false) {
                        viewHolder.imgZan.setImageResource(R.drawable.mei_zan_ok);
                        viewHolder.labZanCount.setText(String.valueOf(topic.ysZanCount + 1));
                        viewHolder.labZanCount.setTextColor(Color.rgb(0xff, 0x00, 0x00));
                        Animation anim_zoom_alpha = AnimationUtils.loadAnimation(
                                sActivity, R.anim.zan_zoom_alpha);
                        viewHolder.imgZan.startAnimation(anim_zoom_alpha);
                    } else {
                        viewHolder.imgZan.setImageResource(R.drawable.mei_zan_no);
                        viewHolder.labZanCount.setText(String.valueOf(topic.ysZanCount - 1));
                        viewHolder.labZanCount.setTextColor(Color.rgb(0, 0, 0));

                    }
                    // Must flip before the task starts, because updateZanToServer reads bZan to
                    // choose zanType and the direction of the count change.
                    topic.bZan = !topic.bZan;//更新改变赞的状态

                    new MyAsyncTask().execute(1, topic);

                }


            }
        });


    }

    //处理头像事件
    private void handlerHead(ImageView imageView) {

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping one's own avatar does nothing; any other author's profile opens with the
                // whole topic passed under "tag_topic".
                if (!YSFunctions.isMySelf(sActivity, topic.ysUserID)) {
                    Intent intent = new Intent(sActivity, MyPageActivity.class);
                    intent.putExtra("tag_topic", topic);
                    startActivity(intent);
                    AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
                }

            }
        });


    }

    //处理评论事件
    private void handlerPingLun(LinearLayout linearLayout, final int position) {

        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!YSGlobal.bLogin) {
                    YSFunctions.login(sActivity);
                } else {
                    // Only focuses the input and raises the keyboard; the comment itself is posted
                    // by the send button.
                    YSFunctions.showKeyboard(sActivity, txtPinglun);
                }


            }
        });


    }

    //处理图片点击处理
    private void handlerImageClick(ImageView imageView, int index) {
        // Copied into a final local so the anonymous listener can capture it. The viewer gets the
        // start index and the whole topic, which putSerializable requires to be Serializable.
        final int i = index;
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(sActivity, TopicBigImageActivity.class);
                intent.putExtra(TopicBigImageActivity.TAG_IMAGE_INDEX, i);

                Bundle bundle = new Bundle();
                bundle.putSerializable(TopicBigImageActivity.TAG_TOPIC, topic);
                intent.putExtras(bundle);

                startActivity(intent);
            }
        });
    }

    /**
     * Loads one bitmap off the UI thread. Arguments in order: target ImageView, local file path,
     * download URL, mode (0 avatar, 1 topic image) and, only in mode 1, the ProgressBar to hide.
     * An existing file is decoded directly; otherwise the URL is read and the bitmap is saved to
     * the path.
     */
    private class ImageDownloadTask extends AsyncTask<Object, Object, Bitmap> {

        private ImageView imageView = null;
        private String strImgName;
        private String strImgUrl;
        int index = -1;
        private ProgressBar progressBar = null;

        @Override
        protected Bitmap doInBackground(Object... params) {

            Bitmap bmp = null;
            imageView = (ImageView) params[0];
            strImgName = (String) params[1];
            strImgUrl = (String) params[2];
            index = (Integer) params[3];//0-(头像) 1-(图片)
            if (index == 1)
                progressBar = (ProgressBar) params[4];

            try {
                File file = new File(strImgName);
                // The file is saved only when MainActivity.sNetOk is set and the bytes decoded. A
                // bad URL, a network error or undecodable data leaves bmp null, so onPostExecute
                // changes nothing but the spinner.
                if (file.exists() == false) {
                    URL imgUrl = new URL(strImgUrl);
                    InputStream inputStream = imgUrl.openStream();
                    try {
                        byte[] imgData = YSImageHandler.readInputStream(inputStream);
                        bmp = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
                        if (MainActivity.sNetOk && bmp != null)
                            YSFunctions.saveBitmap(bmp, strImgName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    bmp = BitmapFactory.decodeFile(strImgName);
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
                // Topic images are resized to screen width and their aspect ratio, the same sum as
                // in updateViewHolder; avatars keep their layout size.
                if (index == 1) {
                    //动态设置图片的高度。
                    int screenWidth = YSDeviceInfo.getScreenWidth(sActivity);
                    ViewGroup.LayoutParams params = imageView.getLayoutParams();
                    params.height = (int) (screenWidth * 1.0 / result.getWidth() * result.getHeight());
                    params.width = screenWidth;
                    imageView.setLayoutParams(params);
                    progressBar.setVisibility(View.INVISIBLE);
                }

                imageView.setImageBitmap(result);

            }
            // Runs even when result is null, so a failed download ends with a hidden spinner over
            // the empty square placeholder.
            if (progressBar != null)
                progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows topic images as list rows. The count comes from topic.ysImageCount, not from the list
     * passed in, and getItem always returns 0. Each row decodes the cached image or starts a
     * download in the same way as updateViewHolder.
     */
    public class ImageListAdapter extends ArrayAdapter<Integer> {
        private LayoutInflater mInflater;

        public ImageListAdapter(Context context, int resource,
                                List<Integer> objects) {
            super(context, resource, objects);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return topic.ysImageCount;
        }

        @Override
        public Integer getItem(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.i("message", "This is position:" + position);
            int screenWidth = YSDeviceInfo.getScreenWidth(sActivity);
            ViewHolderImage holder;
            // Reuses a recycled row through the ViewHolderImage in its tag and inflates a new one
            // only when none is given.
            if (convertView == null) {
                Log.d("message", "convertView == null,Then inflate and findViewById");
                holder = new ViewHolderImage();
                convertView = mInflater.inflate(
                        R.layout.list_item_city_mei_detail, null);
                holder.imageView = (ImageView) convertView.findViewById(R.id.city_mei_detail_item_image);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.city_mei_detail_item_progressBar);
                //把holder放在convertView里方便下次重用
                convertView.setTag(holder);
                Log.d("", "");
            } else {
                Log.d("message", "convertView != null,Then findViewById(get Holder)");
                holder = (ViewHolderImage) convertView.getTag();
            }

            if (convertView != null) {
                Log.d("message", "convertView != null,Then SetValue");
                Bitmap bmp = BitmapFactory.decodeFile(topic.ysTopicImage + position + ".jpg");
                if (bmp != null) {
                    holder.imageView.setImageBitmap(bmp);
                    holder.progressBar.setVisibility(View.INVISIBLE);
                    ViewGroup.LayoutParams params = holder.imageView.getLayoutParams();
                    params.height = (int) (screenWidth * 1.0 / bmp.getWidth() * bmp.getHeight());
                    params.width = screenWidth;
                    holder.imageView.setLayoutParams(params);
                } else {
                    holder.progressBar.setVisibility(View.VISIBLE);
                    ViewGroup.LayoutParams params = holder.imageView.getLayoutParams();
                    params.height = screenWidth;
                    params.width = screenWidth;
                    holder.imageView.setLayoutParams(params);
                    new ImageDownloadTask().execute(holder.imageView, topic.ysTopicImage + position + ".jpg", topic.topicImageURL + "b" + position + ".jpg", 1, holder.progressBar);
                }

                // Each row rebinds the header's location, like and avatar listeners to this
                // adapter's own handlers, replacing the ones set by initViewHolder.
                handlerLocation(viewHolder.labLocation, position);//地理位置点击处理
                handlerZan(viewHolder.linearZan, position);//赞处理
                handlerHead(viewHolder.imgHead, position);
            }
            return convertView;
        }

        private void handlerImageClick(ImageView imageView, int index) {
            final int i = index;
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(sActivity, TopicBigImageActivity.class);
                    intent.putExtra(TopicBigImageActivity.TAG_IMAGE_INDEX, i);

                    Bundle bundle = new Bundle();
                    bundle.putSerializable(TopicBigImageActivity.TAG_TOPIC, topic);
                    intent.putExtras(bundle);

                    startActivity(intent);
                }
            });
        }

        public void loadData() {
        }

        public void loadMoreData() {
        }

        //处理头像事件
        private void handlerHead(ImageView imageView, final int position) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }

        private void handlerTopic(ImageView imageView, int index) {
            final int i = index;
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    createFragment(CityMeiFragment.FregmentType.Fragment_Detail, i);
                }
            });
        }

        //处理地理展示文本点击事件处理
        private void handlerLocation(TextView labLocation, int index) {
            labLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(sActivity, MapGDActivity.class);
                    intent.putExtra(MapGDActivity.TAG_Latitude, topic.ysTopicLatitude);
                    intent.putExtra(MapGDActivity.TAG_Longitude, topic.ysTopicLongitude);
                    startActivity(intent);
                    AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
                }
            });
        }

        //处理赞事件
        private void handlerZan(LinearLayout linearLayout, final int position) {

            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Starts a like update with the topic's current bZan; this version does not
                    // flip bZan or change the header views.
                    new MyAsyncTask().execute(1, topic);
                }
            });


        }

        private void createFragment(CityMeiFragment.FregmentType type, int position) {
            Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container_friendquan);
            Fragment newFragment = null;
            if (type != CityMeiFragment.FregmentType.Fragment_Head && type != CityMeiFragment.FregmentType.Fragment_Location) {
                CityMeiFragment.FregmentType detailType = CityMeiFragment.FregmentType.Fragment_Detail;
            }
            if (fragment == null) {
                fragmentManager.beginTransaction().
                        add(R.id.fragment_container_friendquan, newFragment).commit();

            } else {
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

        //处理更多按钮事件
        private void handlerMore(ImageView view, final int position) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }

        //处理举报功能
        private void handlerReport(int i) {

        }

        //处理收藏功能
        private void handlerFavorite(int i) {

        }

        //处理删除事件
        private void handlerDelete(ImageView view, int index) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final AlertDialog dialog = new AlertDialog.Builder(sActivity).create();
                    dialog.setTitle("提醒");
                    dialog.setMessage("确定要删除该条帖子？");
                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    dialog.show();
                }
            });
        }

        private class ViewHolderImage {
            public ImageView imageView;
            public ProgressBar progressBar;
        }
    }

    /**
     * Draws listPing under the topic header. It holds the same list object as the fragment, so
     * changes to listPing show after notifyDataSetChanged. getCount treats a null list as empty.
     */
    public class PingListAdapter extends ArrayAdapter<PingLunBlock> {
        private LayoutInflater mInflater;
        // 自定义的一个集合，用于存放评论
        private List<PingLunBlock> mList;

        public PingListAdapter(Context context, int resource,
                               List<PingLunBlock> objects) {
            super(context, resource, objects);
            mList = objects;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mList == null ? 0 : mList.size();
        }

        public PingLunBlock getItem(int position) {
            return mList.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.i("message", "This is position:" + position);
            PingLunBlock ping = getItem(position);
            // The placeholder block, with a null or empty user ID, is drawn from the empty layout,
            // inflated fresh with no tag.
            if (ping.ysPingUserID == null || ping.ysPingUserID.isEmpty()) {
                convertView = mInflater.inflate(R.layout.empty, null);
            } else {
                ViewHolder holder;
                // The tag check keeps a recycled empty row, which has no ViewHolder, from being
                // reused as a comment row.
                if (convertView == null || convertView.getTag() == null) {
                    Log.d("message", "convertView == null,Then inflate and findViewById");
                    holder = new ViewHolder();
                    convertView = mInflater.inflate(
                            R.layout.list_item_ping, null);
                    holder.imgHead = (ImageView) convertView.findViewById(R.id.list_item_ping_head);
                    holder.labNickname = (TextView) convertView.findViewById(R.id.list_item_ping_nickname);
                    holder.labTime = (TextView) convertView.findViewById(R.id.list_item_ping_time);
                    holder.labContent = (TextView) convertView.findViewById(R.id.list_item_ping_content);
                    //把holder放在convertView里方便下次重用
                    convertView.setTag(holder);
                    Log.d("", "");
                } else {
                    Log.d("message", "convertView != null,Then findViewById(get Holder)");
                    holder = (ViewHolder) convertView.getTag();
                }

                if (convertView != null) {
                    Log.d("message", "convertView != null,Then SetValue");
                    // Tags the avatar with its row position; the same position is handed to the
                    // download task below.
                    holder.imgHead.setTag(position);

                    Bitmap bmp = BitmapFactory.decodeFile(ping.ysPingUserPhoto);
                    if (bmp != null) {
                        bmp = YSImageHandler.toRoundCorner(bmp, 10);//加载圆角图像
                        holder.imgHead.setImageBitmap(bmp);
                    } else {
                        // Shows the default avatar with rounded corners at once, so a recycled row
                        // never keeps someone else's face while the real avatar downloads.
                        bmp = YSImageHandler.toRoundCorner(BitmapFactory.decodeResource(sActivity.getResources(), R.drawable.default_head), 10);
                        holder.imgHead.setImageBitmap(bmp);
                        //下载图片加载
                        new com.fenvoza.campus_ads.ysclasses.ImageDownloadTask().execute(holder.imgHead, ping.ysPingUserPhoto, ping.ysPingUserPhotoURL, 10, position);
                    }

                    holder.labNickname.setText(ping.ysPingUserNickname);
                    //获取当前时间，和发布时间的time，最后格式化字符串
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date dateBegin = null;
                    try {
                        dateBegin = sdf.parse(ping.ysDiscussTime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    String timeSpace = YSFunctions.getTimeSpace(dateBegin, new Date());
                    holder.labTime.setText(timeSpace);
                    // A reply is shown as "回复" + nickname + ":" + text, with only the nickname in
                    // bold black. The prefix is two characters, so the span runs from 2 to 2 +
                    // nickname length; for nickname "Tom" that is characters 2 to 5.
                    if (!ping.ysAtUserID.equals("0")) {
                        String strContent = "回复" + ping.ysAtUserNickname + ":" + ping.ysDiscussContent;
                        SpannableStringBuilder style = new SpannableStringBuilder(strContent);
                        style.setSpan(new ForegroundColorSpan(Color.rgb(0x00, 0x00, 0x00)), 2, ping.ysAtUserNickname.length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        style.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 2, ping.ysAtUserNickname.length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); //加粗

                        holder.labContent.setText(style);
                    } else {
                        holder.labContent.setText(String.valueOf(ping.ysDiscussContent));
                    }

                    // Bound again on every getView so a recycled row's avatar opens the profile of
                    // the comment now shown in it.
                    handlerHeadImage(holder.imgHead, position);//头像点击处理

                }
            }
            return convertView;
        }

        private class ViewHolder {
            public ImageView imgHead;
            public TextView labNickname;
            public TextView labTime;
            public TextView labContent;
        }

        private void handlerImageClick(ImageView imageView, int index) {
            final int i = index;
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(sActivity, TopicBigImageActivity.class);
                    intent.putExtra(TopicBigImageActivity.TAG_IMAGE_INDEX, i);

                    Bundle bundle = new Bundle();
                    bundle.putSerializable(TopicBigImageActivity.TAG_TOPIC, topic);
                    intent.putExtras(bundle);

                    startActivity(intent);
                }
            });
        }

        //列表加载数据
        public void loadData() {
            // Shows the fragment's progress bar and starts a comment-list request (mode 0) for the
            // topic with the current strTimeBegin.
            YSFunctions.checkNetWork(sActivity);
            progressBar.setVisibility(View.VISIBLE);
            new MyAsyncTask().execute(0, topic);


        }

        //处理头像事件
        public void handlerHeadImage(ImageView imgView, final int position) {
            // The comment is captured when the row is bound. Tapping another user's avatar builds
            // a minimal OneTopicInfo from the comment author's ID, nickname and photo fields and
            // opens their profile; tapping one's own does nothing.
            final PingLunBlock block = listPing.get(position);
            imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!YSFunctions.isMySelf(sActivity, block.ysPingUserID)) {
                        OneTopicInfo topic = new OneTopicInfo();
                        topic.ysUserID = block.ysPingUserID;
                        topic.ysUserNickname = block.ysPingUserNickname;
                        topic.ysUserPhoto = block.ysPingUserPhoto;
                        topic.ysUserPhotoURL = block.ysPingUserPhotoURL;

                        Intent intent = new Intent(sActivity, MyPageActivity.class);
                        intent.putExtra("tag_topic", topic);
                        startActivity(intent);
                        AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
                    }

                }
            });


        }

        private void handlerTopic(ImageView imageView, int index) {
            final int i = index;
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    createFragment(CityMeiFragment.FregmentType.Fragment_Detail, i);
                }
            });
        }

        //处理地理展示文本点击事件处理
        private void handlerLocation(TextView labLocation, int index) {
            labLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(sActivity, MapGDActivity.class);
                    intent.putExtra(MapGDActivity.TAG_Latitude, topic.ysTopicLatitude);
                    intent.putExtra(MapGDActivity.TAG_Longitude, topic.ysTopicLongitude);
                    startActivity(intent);
                    AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
                }
            });
        }

        //处理赞事件
        private void handlerZan(LinearLayout linearLayout, final int position) {

            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Starts a like update with the topic as it is, without changing bZan or any
                    // view.
                    new MyAsyncTask().execute(1, topic);
                }
            });


        }

        private void createFragment(CityMeiFragment.FregmentType type, int position) {
            Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container_friendquan);
            Fragment newFragment = null;
            if (type != CityMeiFragment.FregmentType.Fragment_Head && type != CityMeiFragment.FregmentType.Fragment_Location) {
                CityMeiFragment.FregmentType detailType = CityMeiFragment.FregmentType.Fragment_Detail;
            }
            if (fragment == null) {
                fragmentManager.beginTransaction().
                        add(R.id.fragment_container_friendquan, newFragment).commit();

            } else {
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

        //处理更多按钮事件
        private void handlerMore(ImageView view, final int position) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }

        //处理举报功能
        private void handlerReport(int i) {

        }

        //处理收藏功能
        private void handlerFavorite(int i) {

        }

        //处理删除事件
        private void handlerDelete(ImageView view, int index) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final AlertDialog dialog = new AlertDialog.Builder(sActivity).create();
                    dialog.setTitle("提醒");
                    dialog.setMessage("确定要删除该条帖子？");
                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    dialog.show();


                }
            });
        }
    }

    //对话框列表中的Adapter,它继承ArrayAdapter,然后把文本信息给装进去
    private class MyArrayAdapter extends ArrayAdapter<String> {


        private int index = -1;

        public MyArrayAdapter(Context context, int resource, String[] items) {
            super(context, resource, items);
            this.index = resource;
        }

        public boolean isEnabled(int position) {
            return super.isEnabled(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view;
            // With the three menu items, positions 0 and 1 are normal entries and position 2 is
            // cancel. Rows are inflated fresh each time, with no recycling.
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
     * Runs one server call per execution. params[0] selects the call (0 load comments, 1 send the
     * like state, 2 post a comment) and params[1] is the topic. This task's topic field hides the
     * fragment's, but both callers pass the fragment's own topic, so count changes made here show
     * in the header.
     */
    public class MyAsyncTask extends AsyncTask<Object, Integer, String> {

        int nIndex = -1;
        OneTopicInfo topic = null;

        @Override
        protected String doInBackground(Object... params) {
            nIndex = (Integer) params[0];//0-获取评论列表 1-更新赞状态 2-发表评论
            if (params.length > 1)
                topic = (OneTopicInfo) params[1];
            // Any other mode leaves the result empty, and onPostExecute then does nothing for it.
            String result = "";
            if (nIndex == 0)
                result = loadPing();
            else if (nIndex == 1)
                result = updateZanToServer();
            else if (nIndex == 2)
                result = sendNewPinglun();

            return result;
        }

        //onPostExecute(String result)在doInBackground(String... params)后执行
        @Override
        protected void onPostExecute(String result) {

            // Applies the comments, stops the pull indicator and hides the loading bar. The
            // all-loaded toast appears at most once per load, because the flag is cleared here.
            if (nIndex == 0) {
                loadPingResult(result);
                listView.onRefreshComplete();
                if (bHaveLoadAll) {
                    bHaveLoadAll = false;
                    YSFunctions.popView(sActivity, "已加载全部评论");
                }
                progressBar.setVisibility(View.INVISIBLE);
            } else if (nIndex == 1) {
                updateZanToServerResult(result);
            } else if (nIndex == 2) {
                sendNewPinglunResult(result);
            }

            super.onPostExecute(result);
        }


        /**
         * Posts the topic type, author, topic ID, beginTime and OS type as UTF-8 form fields, with
         * 3-second connect, socket and connection-manager timeouts. A non-200 status or any caught
         * exception returns "", which loadPingResult treats as no data.
         */
        private String loadPing() {

            HttpClient httpClient = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 3000);
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000);
            ConnManagerParams.setTimeout(httpClient.getParams(), 3000);
            HttpPost httpPost = new HttpPost(strUrl);
            List<NameValuePair> myParams = new ArrayList<NameValuePair>();
            String strTopicID = topic.ysTopicID;
            String strTopicUserID = topic.ysUserID;
            String strTopicType = topic.ysTopicType;

            myParams.add(new BasicNameValuePair("topicType", strTopicType));
            myParams.add(new BasicNameValuePair("topicUserID", strTopicUserID));
            myParams.add(new BasicNameValuePair("topicID", strTopicID));
            myParams.add(new BasicNameValuePair("beginTime", strTimeBegin));
            myParams.add(new BasicNameValuePair("osType", "ysANDROID"));

            try {
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(myParams, HTTP.UTF_8);
                httpPost.setEntity(entity);
                HttpResponse httpResponse = httpClient.execute(httpPost);

                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    HttpEntity httpEntity = httpResponse.getEntity();
                    String response = EntityUtils.toString(httpEntity, HTTP.UTF_8);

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


        private void loadPingResult(String result) {
            try {
                // An empty result skips all parsing; only notifyDataSetChanged runs, so the shown
                // list stays as it was.
                if (!result.isEmpty()) {

                    boolean bEmpty = false;
                    // A lone block with no user ID is the placeholder from initListView. It is
                    // removed, and bEmpty makes the adapter be rebuilt below.
                    if (listPing.size() == 1 && (listPing.get(0).ysPingUserID == null || listPing.get(0).ysPingUserID.isEmpty())) {
                        bEmpty = true;
                        listPing.remove(0);
                    }

                    // A pull-down reload drops the old comments only now that a new response
                    // exists, then lowers the flag so later pull-ups append.
                    if (bReload) {
                        listPing.clear();
                        bReload = false;
                    }

                    JSONArray arrBlock = new JSONArray(result);
                    for (int i = 0; i < arrBlock.length(); i++) {
                        JSONObject topicDir = arrBlock.getJSONObject(i);
                        PingLunBlock pingLun = new PingLunBlock();
                        pingLun.ysPingUserID = topicDir.getString("ysPingUserID");
                        pingLun.ysPingUserNickname = topicDir.getString("ysPingUserNickname");
                        pingLun.ysDiscussTime = topicDir.getString("ysDiscussTime");
                        // Overwritten by every comment parsed, so after the loop it holds the last
                        // element's time, whatever order the server uses.
                        strTimeBegin = pingLun.ysDiscussTime;
                        pingLun.ysDiscussContent = topicDir.getString("ysDiscussContent");
                        pingLun.ysIsHide = topicDir.getBoolean("ysIsHide");
                        pingLun.ysAtUserID = topicDir.getString("ysAtUserID");
                        pingLun.ysAtUserNickname = topicDir.getString("ysAtUserNickname");

                        // The photo URL is the server base address plus the ysPingUserPhoto value;
                        // the local cache path is the app's temp folder plus the URL's last path
                        // segment. A value of "head/u7/a.jpg" is cached as "a.jpg" in that folder.
                        String strUserPhotoURL = String.format("%s%s", "http://www.server.example:9999/", topicDir.get("ysPingUserPhoto"));
                        String[] arrTemp = strUserPhotoURL.split("/");
                        String strUserPhoto = String.format("%s%s", "/data/data/com.fenvoza.campus_ads/files/temp/", arrTemp[arrTemp.length - 1]);
                        pingLun.ysPingUserPhoto = strUserPhoto;
                        pingLun.ysPingUserPhotoURL = strUserPhotoURL;


                        // End-of-list check: on a pull-up, a response of exactly one comment that
                        // is already shown means nothing newer came, so bHaveLoadAll is set and
                        // parsing stops. For example, if the last shown comment is at 12:00 and
                        // the pull-up returns only that comment again, the all-loaded toast
                        // follows.
                        if (arrBlock.length() == 1 && isExistID(pingLun) && !bXiaLa) {
                            bHaveLoadAll = true;
                            break;
                        }

                        // Comments already present, matched by user ID and time, are skipped, so
                        // overlapping pages add no duplicates.
                        if (listPing != null && !isExistID(pingLun))
                            listPing.add(pingLun);

                        //原列表为空时重新设置适配器
                        if (bEmpty) {
                            adapter = new PingListAdapter(
                                    sActivity,
                                    0,
                                    listPing);
                            listView.setAdapter(adapter);
                        }

                    }
                }

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        /**
         * Scans listPing in order. A match needs both the same user ID and the same time string,
         * so two comments by one user at different times both count as new.
         */
        private Boolean isExistID(PingLunBlock pinglunT) {
            Boolean b;
            for (int i = 0; i < listPing.size(); i++) {
                PingLunBlock pinglun = listPing.get(i);
                if (pinglunT.ysPingUserID.equals(pinglun.ysPingUserID) && pinglunT.ysDiscussTime.equals(pinglun.ysDiscussTime)) {
                    b = true;
                    return b;
                }
            }

            b = false;
            return b;
        }


        //将帖子赞状态更新到服务器
        private String updateZanToServer() {
            // Uses the bZan value already flipped by the tap: true sends zanType "1" and raises
            // ysZanCount, false sends "0" and lowers it. The count changes before the request is
            // sent, whatever its outcome.
            HttpClient httpClient = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 3000);
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000);
            ConnManagerParams.setTimeout(httpClient.getParams(), 3000);
            HttpPost httpPost = new HttpPost("http://www.server.example:9999/NewZan.ashx");
            List<NameValuePair> myParams = new ArrayList<NameValuePair>();
            String strTopicID = topic.ysTopicID;
            String strTopicUserID = topic.ysUserID;
            String strUserID = YSFunctions.getSharedPreferences(sActivity, "ysUserID");
            String strZanType = "0";//0-取消赞  1-成功赞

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
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(myParams, HTTP.UTF_8);
                httpPost.setEntity(entity);
                //执行POST方法
                HttpResponse httpResponse = httpClient.execute(httpPost);
                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    HttpEntity httpEntity = httpResponse.getEntity();
                    String response = EntityUtils.toString(httpEntity, HTTP.UTF_8);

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

        //将帖子赞状态更新的数据返回给客户端进行处理
        private void updateZanToServerResult(String result) {

            // Only the topic-gone code triggers any action: it warns, records the topic ID in
            // CityMeiFragment.strDeleteTopicID and closes the host Activity. Every other result,
            // an empty string included, is ignored.
            if (result.equals("2001")) {
            } else if (result.equals("2101")) {//赞更新成功！
            } else if (result.equals("5003")) {//该条帖子已经不存在了。
                YSFunctions.popWarnView(sActivity, "操作失败,因为帖子已经不存在!");
                CityMeiFragment.strDeleteTopicID = topic.ysTopicID;
                sActivity.finish();
                sActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        }


        /**
         * Posts the comment text, read from txtPinglun on the worker thread, together with
         * strAtUserID as the reply target. The timeouts and error handling match loadPing, so any
         * failure returns "".
         */
        private String sendNewPinglun() {
            HttpClient httpClient = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 3000);
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000);
            ConnManagerParams.setTimeout(httpClient.getParams(), 3000);
            HttpPost httpPost = new HttpPost("http://www.server.example:9999/NewPingLun.ashx");
            List<NameValuePair> myParams = new ArrayList<NameValuePair>();
            String strTopicID = topic.ysTopicID;
            String strTopicUserID = topic.ysUserID;
            String strTopicType = topic.ysTopicType;
            String strUserID = YSFunctions.getSharedPreferences(sActivity, "ysUserID");

            myParams.add(new BasicNameValuePair("topicType", strTopicType));
            myParams.add(new BasicNameValuePair("topicID", strTopicID));
            myParams.add(new BasicNameValuePair("topicUserID", strTopicUserID));
            myParams.add(new BasicNameValuePair("userId", strUserID));
            myParams.add(new BasicNameValuePair("topicUserIDAt", strAtUserID));//赋值回复人

            myParams.add(new BasicNameValuePair("pingText", txtPinglun.getText().toString()));
            myParams.add(new BasicNameValuePair("osType", "ysANDROID"));

            try {
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(myParams, HTTP.UTF_8);
                httpPost.setEntity(entity);
                //执行POST方法
                HttpResponse httpResponse = httpClient.execute(httpPost);
                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    HttpEntity httpEntity = httpResponse.getEntity();
                    String response = EntityUtils.toString(httpEntity, HTTP.UTF_8);

                    Log.d("Result",response);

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

        private void sendNewPinglunResult(String result) {
            // Refreshes the list before the result is checked, so it runs for every outcome,
            // failure included.
            adapter.notifyDataSetChanged();
            if (result.equals("2001")) {
                YSFunctions.popWarnView(sActivity, "评论失败!");

            } else if (result.equals("2101")) {//评论成功！
                String strUserID = YSFunctions.getSharedPreferences(sActivity, "ysUserID");
                PingLunBlock block = new PingLunBlock();
                // The new comment is built locally instead of being reloaded: the user's own
                // cached photo, no URL, the current time and the text still in the input box.
                block.ysPingUserPhoto = "/data/data/com.fenvoza.campus_ads/files/userHeadPhoto.jpg";
                block.ysPingUserPhotoURL = "";
                block.ysPingUserID = strUserID;
                block.ysPingUserNickname = YSFunctions.getSharedPreferences(sActivity, "ysUserNickname");
                block.ysDiscussTime = YSFunctions.getCurrentTime();
                block.ysDiscussContent = txtPinglun.getText().toString();
                block.ysIsHide = false;

                block.ysAtUserID = strAtUserID;
                if (strAtUserID.equals("0"))
                    block.ysAtUserNickname = "";
                else {
                    //寻找被回复人的昵称。
                    for (int i = 0; i < listPing.size(); i++) {
                        // Looks for a nickname for the reply target. If the user has several
                        // comments, the last one in the list wins; with no match the nickname
                        // stays unset.
                        PingLunBlock temp = listPing.get(i);

                        if (temp.ysPingUserID.equals(strAtUserID))
                            block.ysAtUserNickname = temp.ysPingUserNickname;
                    }
                }


                // The placeholder goes away before the new comment is put at index 0, so the
                // newest own comment shows at the top.
                if (listPing.size() == 1 && listPing.get(0).ysPingUserID == null)
                    listPing.remove(0);
                listPing.add(0, block);
                adapter.notifyDataSetChanged();
                // If this is now the only comment, the list had just the placeholder before, so a
                // new adapter is set, as loadPingResult does.
                if (listPing.size() == 1 && listPing.get(0).ysPingUserID != null) {
                    adapter = new PingListAdapter(sActivity, 0, listPing);
                    listView.setAdapter(adapter);
                }

                // Reset for the next post: reply target back to "0", paging time to now, input
                // cleared with its default hint and height, and the header comment count raised by
                // one.
                strAtUserID = "0";
                strTimeBegin = YSFunctions.getCurrentTime();
                txtPinglun.setText("");
                txtPinglun.setHint("请输入评论内容");
                ViewGroup.LayoutParams layoutParams = txtPinglun.getLayoutParams();
                layoutParams.height = inputHeight;
                txtPinglun.setLayoutParams(layoutParams);

                YSFunctions.popView(sActivity, "评论成功!");
                topic.ysPingCount++;
                viewHolder.labPingCount.setText(String.valueOf(topic.ysPingCount));
            } else if (result.equals("5001")) {

                // The posting ban code only shows a warning; the text stays in the input.
                YSFunctions.popWarnView(sActivity, "您已经被管理员禁止发帖，请联系客服!");
            } else if (result.equals("5003")) {//该条帖子已经不存在了。
                YSFunctions.popWarnView(sActivity, "操作失败,因为帖子已经不存在!");
                CityMeiFragment.strDeleteTopicID = topic.ysTopicID;
                sActivity.finish();
                sActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        }

    }

}
