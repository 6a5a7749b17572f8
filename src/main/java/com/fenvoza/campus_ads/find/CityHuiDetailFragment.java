/*
 * Shows one topic post with its comment thread, and handles liking, commenting, replying to a
 * commenter, emotion input, and favorite, report or delete actions on the post. onCreateView reads
 * the OneTopicInfo and two flags from the fragment arguments. It then builds the post header
 * (upView) into the pull-to-refresh list and starts the first comment load. The three form posts
 * made here all run through MyAsyncTask, whose first parameter picks loading comments (0), sending
 * the like state (1) or posting a comment (2). Comments arrive in batches keyed by the time cursor
 * strTimeBegin and are kept in listPing, which PingListAdapter renders. Emotion codes, a slash
 * plus a three-letter category and three digits, are drawn inline by finding the R.drawable field
 * of that name and covering the code with an ImageSpan. nParentType decides which parent fragment
 * hears about likes, comments and deletes, and whose stored location the distance is measured
 * from.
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
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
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
import com.fenvoza.campus_ads.FriendQuanActivity;
import com.fenvoza.campus_ads.MainActivity;
import com.fenvoza.campus_ads.MapGDActivity;
import com.fenvoza.campus_ads.MineActivity;
import com.fenvoza.campus_ads.MyPageActivity;
import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.TopicBigImageActivity;
import com.fenvoza.campus_ads.YSImageHandler;
import com.fenvoza.campus_ads.others.InputMethodLayout;
import com.fenvoza.campus_ads.photo.zoom.ViewPagerFixed;
import com.fenvoza.campus_ads.ysclasses.YSDeviceInfo;
import com.fenvoza.campus_ads.ysclasses.YSFunctions;
import com.fenvoza.campus_ads.ysclasses.YSGlobal;
import com.fenvoza.campus_ads.ysclasses.YSHandlerTopic;
import com.fenvoza.campus_ads.ysclasses.YSNumber;
import com.fenvoza.campus_ads.ysclasses.YSSize;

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

public class CityHuiDetailFragment extends Fragment {

    /**
     * Argument keys read in onCreateView. TAG_TOPIC carries the OneTopicInfo that is shown,
     * TAG_HEAD_CAN is the boolean copied into bHeadCanIn, and TAG_PARENT_TYPE is the int copied
     * into nParentType.
     */
    public static String TAG_TOPIC = "tag_topic";
    public static String TAG_HEAD_CAN = "TAG_HEAD_CAN";
    public static String TAG_PARENT_TYPE = "TAG_PARENT_TYPE";
    /**
     * Caller tag handed to YSHandlerTopic for delete, report and favorite when nParentType is 0.
     * With nParentType 1, MyPageFragment.Class_Name_Detail is handed over instead.
     */
    public static String Class_Name = "CityHuiDetailFragment";
    private InputMethodLayout layout;
    private Activity sActivity;
    private PingListAdapter adapter = null;
    private PullToRefreshListView listView = null;
    /**
     * Comment rows shared by PingListAdapter, which keeps this same list as mList, and by
     * MyAsyncTask. It can hold one placeholder block with a null or empty ysPingUserID. The
     * adapter draws that block with the empty layout, and loading or sending removes it before
     * real rows go in.
     */
    private List<PingLunBlock> listPing = new ArrayList<PingLunBlock>();
    private FragmentManager fragmentManager;
    /**
     * Time cursor sent as beginTime when comments are requested. It starts at the current time,
     * and a pull-down reload or a successful send resets it to the current time. loadPingResult
     * moves it to each parsed comment's ysDiscussTime, so a pull-up asks from the last parsed
     * comment's time.
     */
    String strTimeBegin = YSFunctions.getCurrentTime();
    String strTopicType = "C";
    /**
     * Endpoint that loadPing posts to; the like and send requests use their own addresses inside
     * MyAsyncTask.
     */
    String strUrl = "http://www.board-server.example:9999/PingLunList.ashx";
    OneTopicInfo topic = null;
    /**
     * When false, tapping the author's head in the post header does nothing. When true, the tap
     * opens MyPageActivity for any author other than the current user.
     */
    boolean bHeadCanIn = false;
    /**
     * Chooses the parent screen: 0 ties this detail to CityHuiFragment and FriendQuanActivity's
     * location, 1 to MyPageFragment and MineActivity's location. Any other value skips the parent
     * updates and leaves the distance text empty.
     */
    int nParentType = 0;
    ImageView imgMore = null;
    /**
     * Static, so its value is shared by every instance of this fragment. A pull-down sets it;
     * loadPingResult empties listPing while it is set and then clears it.
     */
    static boolean bReload = false;
    ProgressBar progressBar = null;
    /**
     * Holds the views of the post header upView. initViewHolder fills it once; it is read again
     * when a like or a sent comment changes the counts.
     */
    ViewHolder viewHolder = null;
    View upView = null;
    EditText txtPinglun = null;
    Button btnSend = null;
    /**
     * User ID the next comment replies to; "0" means no reply target. Tapping another user's
     * comment sets it, sendNewPinglun sends it as topicUserIDAt, and a successful send puts it
     * back to "0".
     */
    String strAtUserID = "0";
    /**
     * Height of the comment box as laid out, captured before onTextChanged grows it so that a
     * successful send can restore it.
     */
    int inputHeight = 0;
    /**
     * Set by loadPingResult when a pull-up brings back only a comment that is already listed.
     * onPostExecute then shows the all-loaded message once and clears the flag.
     */
    boolean bHaveLoadAll = false;
    /**
     * True for the first load and for pull-down reloads, false after a pull-up. The all-loaded
     * check in loadPingResult only fires while it is false.
     */
    boolean bXiaLa = true;
    /**
     * linearEmotion becomes visible when InputMethodLayout reports state -3. linearEmotionBottom
     * holds the emotion pager that the category buttons open. Scrolling the list, losing focus or
     * pressing send hides both.
     */
    LinearLayout linearEmotion = null;
    LinearLayout linearEmotionBottom = null;
    private ViewPagerFixed mViewPager = null;
    /**
     * Five emotion category buttons. Each tag is 0 while its panel is closed and 1 while its pages
     * are showing. Opening one button resets the others, so only one can be 1 at a time.
     */
    ImageView imgEmotion1 = null, imgEmotion2 = null, imgEmotion3 = null, imgEmotion4 = null, imgEmotion5 = null;
    EmotionOnclickListener emotionOnclickListener = null;
    /**
     * Page views for the category chosen last. They are rebuilt on every category click and served
     * by the PagerAdapter set in initPager.
     */
    private List<View> listEmotionView = new ArrayList<View>();

    /**
     * The framework uses this no-argument constructor when it recreates the fragment; onAttach
     * then supplies sActivity and fragmentManager.
     */
    public CityHuiDetailFragment() {
    }

    public CityHuiDetailFragment(Activity activity) {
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_city_hui_detail, container, false);
        layout = (InputMethodLayout)view.findViewById(R.id.input_method_layout);
        // The keyboard listener reacts only to state -3, by showing the emotion bar; other states
        // leave both panels as they are.
        layout.setOnkeyboarddStateListener(new InputMethodLayout.onKeyboardsChangeListener() {
            @Override
            public void onKeyBoardStateChange(int state) {
                switch (state){
                    case -3:
                        linearEmotion.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            }
        });
        // The post header is inflated apart from the fragment layout. initViewHolder reads its
        // child views and adds it to the list as a header.
        upView = LayoutInflater.from(sActivity).inflate(R.layout.list_item_city_hui_detail_up, null);
        // progressBar has to be found before initListView, which sets its visibility; loadData
        // shows it again while a request runs.
        progressBar = (ProgressBar)view.findViewById(R.id.progressBar);


        // The topic must be read before initListView, because the first loadData passes the topic
        // field to MyAsyncTask at that moment.
        topic = (OneTopicInfo)getArguments().get(TAG_TOPIC);
        bHeadCanIn = getArguments().getBoolean(TAG_HEAD_CAN);
        nParentType = getArguments().getInt(TAG_PARENT_TYPE);

        initListView(view);
        handlerBack(view);
        handlerMore(view);
        handlerEmotion(view);
        handlerPinglunInput(view);
        handlerSend(view);
        initViewHolder(view);
        listView.setAdapter(adapter);
        return view;
    }

    private void initListView(View view) {

        // The adapter wraps listPing itself, so rows that MyAsyncTask adds or removes appear after
        // notifyDataSetChanged.
        adapter = new PingListAdapter(sActivity, 0, listPing);

        listView = (PullToRefreshListView)view.findViewById(R.id.city_hui_detail_listview);

        // An empty listPing means first creation, so the spinner shows and the first batch is
        // requested. When the view is rebuilt while comments are still held, nothing is fetched
        // again.
        if(listPing.size() == 0) {
            progressBar.setVisibility(View.VISIBLE);
            listPing.clear();
            adapter.loadData();
        }
        else {
            progressBar.setVisibility(View.INVISIBLE);
        }

        handlerListViewScroll();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0 and 1 are not comment rows, so comment i of listPing sits at
                // position i + 2. Tapping someone else's comment makes the next send a reply to
                // that user; tapping one's own comment clears the reply target.
                if(position >= 2) {
                    PingLunBlock block = listPing.get(position - 2);
                    String strUserID = YSFunctions.getSharedPreferences(sActivity, "ysUserID");
                    if(!block.ysPingUserID.equals(strUserID)) {
                        strAtUserID = block.ysPingUserID;
                        txtPinglun.setHint("回复" + block.ysPingUserNickname);
                    } else {
                        strAtUserID = "0";
                        txtPinglun.setHint("请输入评论内容");
                    }
                }
            }
        });

        // Mode BOTH enables the pull-down reload and the pull-up load of more comments handled
        // below.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        initIndicator();
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // On a pull-down, bReload makes reloadData restart from the current time and makes
                // loadPingResult replace the list rather than append to it.
                bReload = true;
                bXiaLa = true;
                reloadData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull-up keeps strTimeBegin at the last parsed comment's time, so the request
                // continues from there and loadPingResult appends.
                bXiaLa = false;
                adapter.loadData();
            }
        });
    }

    private void handlerListViewScroll() {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll state change, including the start of a drag, closes the keyboard and
                // both emotion panels.
                YSFunctions.hideKeyboard(sActivity, txtPinglun);
                linearEmotion.setVisibility(View.GONE);
                linearEmotionBottom.setVisibility(View.GONE);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    private void initIndicator() {

        // The first proxy sets the labels of the top (pull-down) indicator and the second those of
        // the bottom (pull-up) one.
        ILoadingLayout startLabels = listView.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("继续下拉...");
        startLabels.setRefreshingLabel("正在刷新...");
        startLabels.setReleaseLabel("松开刷新...");

        ILoadingLayout endLabels = listView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("继续上拉...");
        endLabels.setRefreshingLabel("正在刷新...");
        endLabels.setReleaseLabel("松开刷新...");

    }

    private void reloadData() {
        // Runs only while bReload is set, which the pull-down callback does just before calling
        // this; the cursor goes back to the current time before the request starts.
        if(bReload) {
            bReload = true;
            strTimeBegin = YSFunctions.getCurrentTime();
            adapter.loadData();
        }
    }

    private void handlerBack(View view) {
        ImageView back = (ImageView)view.findViewById(R.id.city_hui_detail_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard, then closes the whole host activity with a slide-right
                // transition rather than popping this fragment.
                YSFunctions.hideKeyboard(sActivity,txtPinglun);
                sActivity.finish();
                sActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });
    }

    private void handlerMore(View view) {
        imgMore = (ImageView)view.findViewById(R.id.city_hui_detail_more);
        imgMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strUserID = YSFunctions.getSharedPreferences(sActivity, "ysUserID");
                // Only the topic's author gets the delete dialog; everyone else gets the favorite,
                // report and cancel list.
                if(strUserID.equals(topic.ysUserID)) {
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
                            // Confirming while logged out only opens login. The delete, the
                            // counter update and the back-stack pop all need a logged-in user.
                            if(!YSGlobal.bLogin) { YSFunctions.login(sActivity); }
                            else {
                                if(nParentType == 0) {
                                    YSHandlerTopic.getInstance().doDelete(topic, Class_Name, sActivity);
                                } else if(nParentType == 1) {
                                    YSHandlerTopic.getInstance().doDelete(topic, MyPageFragment.Class_Name_Detail, sActivity);
                                }

                                dialog.dismiss();
                                // The stored topic counter drops by one but never below 0. A
                                // stored 0 is raised to 1 first, so 0 is written back; a stored 5
                                // becomes 4.
                                Integer count = YSFunctions.getSharedPreferencesInt(sActivity, "ysTopicCount3");
                                if (count < 1) count = 1;
                                YSFunctions.setSharedPreferences(sActivity, "ysTopicCount3", count - 1);
                                // popBackStack leaves this detail fragment right after the delete
                                // request is handed to YSHandlerTopic.
                                fragmentManager.popBackStack();
                            }
                        }
                    });

                    dialog.show();
                } else {
                    // The last entry is the cancel row, which MyArrayAdapter draws with its own
                    // layout.
                    String[] items = {"收藏", "举报", "取消"};
                    final AlertDialog dialog = new AlertDialog.Builder(sActivity).create();

                    LinearLayout layout = (LinearLayout) LayoutInflater.from(sActivity).inflate(R.layout.listview_favorite_report, null);
                    ListView listview = (ListView)layout.findViewById(R.id.listview_favorite_report_listview);
                    MyArrayAdapter adapterSex = new MyArrayAdapter(sActivity, 0, items);
                    listview.setAdapter(adapterSex);
                    listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Favorite (0) and report (1) need a login and otherwise open login
                            // instead. Cancel (2) and the handled choices just close the dialog.
                            if(!YSGlobal.bLogin && (position == 0 || position == 1)) {
                                YSFunctions.login(sActivity);
                                dialog.cancel();
                            }
                            else {
                                switch (position) {
                                    case 0: handlerFavorite(position); break;
                                    case 1: handlerReport(position); break;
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

    private void handlerHead(ImageView imageView) {
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The author's page opens only for someone else's post and only when the
                // TAG_HEAD_CAN argument was true; the transition is set through AnimCommon.
                if(!YSFunctions.isMySelf(sActivity, topic.ysUserID) && bHeadCanIn) {
                    Intent intent = new Intent(sActivity, MyPageActivity.class);
                    intent.putExtra("tag_topic", topic);
                    startActivity(intent);
                    AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
                }
            }
        });
    }

    /**
     * Binds the emotion panels and the five category buttons, all starting with tag 0 (closed).
     * Each button gets its own EmotionOnclickListener, which tells the buttons apart by comparing
     * the clicked view.
     */
    private void handlerEmotion(View view) {
        linearEmotion = (LinearLayout)view.findViewById(R.id.city_hui_detail_emotion);
        linearEmotionBottom = (LinearLayout)view.findViewById(R.id.city_hui_detail_emotion_bottom);
        mViewPager = (ViewPagerFixed) view.findViewById(R.id.city_hui_detail_emotion_viewpager);

        imgEmotion1 = (ImageView)view.findViewById(R.id.city_hui_detail_emotion1);
        imgEmotion1.setTag(0);
        imgEmotion1.setOnClickListener(new EmotionOnclickListener());

        imgEmotion2 = (ImageView)view.findViewById(R.id.city_hui_detail_emotion2);
        imgEmotion2.setTag(0);
        imgEmotion2.setOnClickListener(new EmotionOnclickListener());

        imgEmotion3 = (ImageView)view.findViewById(R.id.city_hui_detail_emotion3);
        imgEmotion3.setTag(0);
        imgEmotion3.setOnClickListener(new EmotionOnclickListener());

        imgEmotion4 = (ImageView)view.findViewById(R.id.city_hui_detail_emotion4);
        imgEmotion4.setTag(0);
        imgEmotion4.setOnClickListener(new EmotionOnclickListener());

        imgEmotion5 = (ImageView)view.findViewById(R.id.city_hui_detail_emotion5);
        imgEmotion5.setTag(0);
        imgEmotion5.setOnClickListener(new EmotionOnclickListener());
    }

    private void initPager() {
        // Pages come straight from listEmotionView, so the category listener must fill that list
        // before it calls initPager. isViewFromObject compares identity because instantiateItem
        // returns the page view itself as the key.
        mViewPager.setAdapter(new PagerAdapter() {
            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                return arg0 == arg1;
            }
            @Override
            public int getCount() {
                return listEmotionView.size();
            }
            @Override
            public Object instantiateItem(View container, int position) {

                ((ViewPager)container).addView(listEmotionView.get(position));
                return listEmotionView.get(position);
            }
            @Override
            public void destroyItem(View container, int position, Object object) {
                // The list may have been rebuilt with fewer pages since this page was created, so
                // a position past its end is skipped. Otherwise the child that is the same view
                // object as that page is removed.
                if(listEmotionView.size() > position) {
                    ViewPager pager = ((ViewPager) container);
                    for (int i = 0; i < pager.getChildCount(); i++) {
                        View view = pager.getChildAt(i);
                        if(listEmotionView.get(position) == view) {
                            pager.removeView(view);
                        }
                    }
                }
            }
        });
        // The page listener only writes debug logs and has no effect on the panel.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                Log.d("viewPager", "--------changed:" + state);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
                Log.d("viewPager", "-------scrolled position:" + position);
                Log.d("viewPager", "-------scrolled positionOffset:" + positionOffset);
                Log.d("viewPager", "-------scrolled positionOffsetPixels:" + positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                Log.d("viewPager", "------selected:" + position);
            }
        });
    }

    private void handlerPinglunInput(View view) {
        txtPinglun = (EditText)view.findViewById(R.id.city_hui_detail_input);
        // Read before any text is typed, so it is the starting height that is restored after a
        // send.
        inputHeight = txtPinglun.getLayoutParams().height;
        txtPinglun.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Editor actions carrying the Enter key are consumed. onKeyListener also consumes
                // Enter key-downs, so pressing Enter does not add a line break through these
                // paths.
                if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    return true;
                }
                return false;
            }
        });
        txtPinglun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the box switches back to typing: the pager panel closes, every category
                // button gets its default icon back and every tag returns to 0.
                linearEmotionBottom.setVisibility(View.GONE);

                imgEmotion1.setImageResource(R.drawable.smi000);
                imgEmotion2.setImageResource(R.drawable.blu000);
                imgEmotion3.setImageResource(R.drawable.emo000);
                imgEmotion4.setImageResource(R.drawable.man000);
                imgEmotion5.setImageResource(R.drawable.boy000);

                imgEmotion1.setTag(0);
                imgEmotion2.setTag(0);
                imgEmotion3.setTag(0);
                imgEmotion4.setTag(0);
                imgEmotion5.setTag(0);
            }
        });
        txtPinglun.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The notice appears only when the length is exactly 200 after a change.
                if(s.length() == 200) YSFunctions.showToast(sActivity, "已达到最大评论字数!");
                ViewGroup.LayoutParams layoutParams = txtPinglun.getLayoutParams();

                int lineNum = txtPinglun.getLineCount();
                // The box is resized for 2 to 4 lines, e.g. a line height of 40 px and 3 lines
                // give 3 * 40 + 10 = 130 px. At 1 line, or at 5 or more lines, the height is left
                // as it was.
                if(lineNum > 1 && lineNum < 5) {
                    layoutParams.height = txtPinglun.getLineHeight() * lineNum + 10;
                    txtPinglun.setLayoutParams(layoutParams);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        txtPinglun.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus closes only the pager panel; losing focus closes both panels.
                if (hasFocus) {
                    linearEmotionBottom.setVisibility(View.GONE);
                } else {
                    linearEmotion.setVisibility(View.GONE);
                    linearEmotionBottom.setVisibility(View.GONE);
                }
            }

        });

        txtPinglun.setOnKeyListener(onKeyListener);
    }

    private void handlerSend(View view) {
        btnSend = (Button)view.findViewById(R.id.city_hui_detail_send);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both panels close before any check, so they close even when the send is refused.
                linearEmotion.setVisibility(View.GONE);
                linearEmotionBottom.setVisibility(View.GONE);
                if(!YSGlobal.bLogin) {
                    YSFunctions.login(sActivity);
                } else {
                    // Empty text gives a warning and no request is made.
                    if (txtPinglun.getText().toString().isEmpty()) {
                        YSFunctions.popWarnView(sActivity, "评论内容不能为空！");
                    } else {
                        YSFunctions.hideKeyboard(sActivity, txtPinglun);
                        // Operation 2 of MyAsyncTask posts the box text together with strAtUserID;
                        // sendNewPinglunResult handles the reply.
                        new MyAsyncTask().execute(2, topic);
                    }
                }
            }
        });
    }

    private void handlerReport(int position) {
        // Goes through YSHandlerTopic with a caller tag chosen by nParentType, the same way as
        // favorite; any other parent type sends nothing.
        if(nParentType == 0) {
            YSHandlerTopic.getInstance().doReport(topic, Class_Name, sActivity);
        } else if(nParentType == 1) {
            YSHandlerTopic.getInstance().doReport(topic, MyPageFragment.Class_Name_Detail,  sActivity);
        }
    }

    private void handlerFavorite(int position) {
        if(nParentType == 0) {
            YSHandlerTopic.getInstance().doFavorite(topic, Class_Name,  sActivity);
        } else if(nParentType == 1) {
            YSHandlerTopic.getInstance().doFavorite(topic, MyPageFragment.Class_Name_Detail,  sActivity);
        }
    }

    private void initViewHolder(View view) {
        // The holder points at views inside upView, not the fragment layout, so upView must
        // already be inflated.
        viewHolder = new ViewHolder();


        viewHolder.imgHead = (ImageView)upView.findViewById(R.id.list_item_city_hui_detail_head);
        viewHolder.nickname = (TextView)upView.findViewById(R.id.list_item_city_hui_detail_nickname);
        viewHolder.labTime = (TextView)upView.findViewById(R.id.list_item_city_hui_detail_time);
        viewHolder.labDistance = (TextView)upView.findViewById(R.id.list_item_city_hui_detail_distance);

        viewHolder.labTopicContent = (TextView)upView.findViewById(R.id.list_item_city_hui_detail_content);

        viewHolder.gridView = (GridView)upView.findViewById(R.id.list_item_city_hui_detail_gridview);

        viewHolder.imgLocation = (ImageView)upView.findViewById(R.id.list_item_city_hui_detail_location_icon);
        viewHolder.labLocation = (TextView)upView.findViewById(R.id.list_item_city_hui_detail_location_text);

        viewHolder.linearZan = (LinearLayout)upView.findViewById(R.id.list_item_city_hui_detail_zan);
        viewHolder.linearPing = (LinearLayout)upView.findViewById(R.id.list_item_city_hui_detail_ping);
        viewHolder.imgZan = (ImageView)upView.findViewById(R.id.list_item_city_hui_detail_zan_icon);
        viewHolder.imgPing = (ImageView)upView.findViewById(R.id.list_item_city_hui_detail_ping_icon);
        viewHolder.labZanCount = (TextView)upView.findViewById(R.id.list_item_city_hui_detail_zan_text);
        viewHolder.labPingCount = (TextView)upView.findViewById(R.id.list_item_city_hui_detail_ping_text);

        viewHolder.labReadCount = (TextView)upView.findViewById(R.id.list_item_city_hui_detail_read_num);

        // Added as a header of the inner ListView before onCreateView calls setAdapter, which
        // ListView before Android 4.4 requires.
        listView.getRefreshableView().addHeaderView(upView);

        // Fills the header from topic first, then wires the click handlers for head, location,
        // like and comment count.
        updateViewHolder();

        handlerHead(viewHolder.imgHead);
        handlerLocation(viewHolder.labLocation, 0);
        handlerZan(viewHolder.linearZan, 0);
        handlerPingLun(viewHolder.linearPing, 0);
    }

    private void updateViewHolder() {
        int screenWidth = YSDeviceInfo.getScreenWidth(sActivity);

        // A cached head photo at the local path is drawn as a bordered circle. When it cannot be
        // decoded, ImageDownloadTask fetches it from ysUserPhotoURL with index 0, which skips the
        // resize done for index 1.
        Bitmap bmp = BitmapFactory.decodeFile(topic.ysUserPhoto);
        if(bmp != null) { bmp = YSImageHandler.toCircleBitmapWithBorder(bmp, 0, 0); viewHolder.imgHead.setImageBitmap(bmp);}
        else {
            new ImageDownloadTask().execute(viewHolder.imgHead, topic.ysUserPhoto, topic.ysUserPhotoURL, 0);
        }
        viewHolder.nickname.setText(topic.ysUserNickname);

        // ysTopicTime is parsed as yyyy-MM-dd HH:mm:ss, and the elapsed text comes from
        // YSFunctions.getTimeSpace measured against now.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date dateBegin = null;
        try { dateBegin = sdf.parse(topic.ysTopicTime); } catch (ParseException e) { e.printStackTrace(); }
        String timeSpace = YSFunctions.getTimeSpace(dateBegin ,new Date());

        viewHolder.labTime.setText(timeSpace);

        String strDistance = "";
        // Distance is measured from the parent screen's stored coordinates. A latitude or
        // longitude of exactly 0 counts as no location and shows the location-unavailable text
        // instead.
        if (nParentType == 0) {
            if(FriendQuanActivity.latitude != 0 && FriendQuanActivity.longitude != 0) {
                strDistance = YSFunctions.getDistance(FriendQuanActivity.latitude, FriendQuanActivity.longitude, topic.ysTopicLatitude, topic.ysTopicLongitude);
            } else {
                strDistance = "无法定位";
            }
        }
        else if (nParentType == 1) {
            if(MineActivity.latitude != 0 && MineActivity.longitude != 0) {
                strDistance = YSFunctions.getDistance(MineActivity.latitude, MineActivity.longitude, topic.ysTopicLatitude, topic.ysTopicLongitude);
            } else {
                strDistance = "无法定位";
            }
        }

        // Topics of type A hide the distance label, though its text is still set.
        if(topic.ysTopicType.equals("A")) {
            viewHolder.labDistance.setVisibility(View.INVISIBLE);
        } else viewHolder.labDistance.setVisibility(View.VISIBLE);

        viewHolder.labDistance.setText(strDistance);

        String strContent = topic.ysTopicContent;
        // Plain text is set first. Each matched emotion code then adds a span to the one shared
        // spannableString, and handlerEmotion sets that string on the label again.
        viewHolder.labTopicContent.setText(strContent);
        String strContentOld = strContent;
        SpannableString spannableString = null;
        spannableString = new SpannableString(strContentOld);


        // emotion codes are 7 characters long, e.g. "/smi001"
        int nIndex = 0;
        int nIndex2 = 0;
        //smi
        while((nIndex = strContent.indexOf("/smi")) != -1 && nIndex + 7 <= strContent.length()) {
            // indexOf runs on the remaining tail, so nIndex2 adds up the offsets into the original
            // text. For "ab/smi001cd/smi002", the first nIndex is 2, the span covers 2..9 and
            // nIndex2 becomes 9. The tail is then "cd/smi002", the next nIndex is 2 and that span
            // covers 11..18. A prefix with fewer than 7 characters left stops the scan.
            nIndex2 += nIndex;
            handlerEmotion(viewHolder.labTopicContent, strContent.substring(nIndex,
                    nIndex + 7), nIndex2, strContentOld, spannableString);
            strContent = strContent.substring(nIndex + 7, strContent.length());
            nIndex2 += 7;
        }
        // Each category restarts from the full text with the offset at 0. The five scans only add
        // spans and never change the string, so every offset refers to the same text.
        nIndex2 = 0;
        strContent = strContentOld;
        //blu
        while((nIndex = strContent.indexOf("/blu")) != -1 && nIndex + 7 <= strContent.length()) {
            nIndex2 += nIndex;
            handlerEmotion(viewHolder.labTopicContent, strContent.substring(nIndex,
                    nIndex + 7), nIndex2, strContentOld, spannableString);
            strContent = strContent.substring(nIndex + 7, strContent.length());
            nIndex2 += 7;
        }
        nIndex2 = 0;
        strContent = strContentOld;
        //emo
        while((nIndex = strContent.indexOf("/emo")) != -1 && nIndex + 7 <= strContent.length()) {
            nIndex2 += nIndex;
            handlerEmotion(viewHolder.labTopicContent, strContent.substring(nIndex,
                    nIndex + 7), nIndex2, strContentOld, spannableString);
            strContent = strContent.substring(nIndex + 7, strContent.length());
            nIndex2 += 7;
        }
        nIndex2 = 0;
        strContent = strContentOld;
        //man
        while((nIndex = strContent.indexOf("/man")) != -1 && nIndex + 7 <= strContent.length()) {
            nIndex2 += nIndex;
            handlerEmotion(viewHolder.labTopicContent, strContent.substring(nIndex,
                    nIndex + 7), nIndex2, strContentOld, spannableString);
            strContent = strContent.substring(nIndex + 7, strContent.length());
            nIndex2 += 7;
        }
        nIndex2 = 0;
        strContent = strContentOld;
        //boy
        while((nIndex = strContent.indexOf("/boy")) != -1 && nIndex + 7 <= strContent.length()) {
            nIndex2 += nIndex;
            handlerEmotion(viewHolder.labTopicContent, strContent.substring(nIndex,
                    nIndex + 7), nIndex2, strContentOld, spannableString);
            strContent = strContent.substring(nIndex + 7, strContent.length());
            nIndex2 += 7;
        }

        // The grid adapter takes the topic as its only list item and reports ysImageCount cells,
        // one per image index.
        List<Object> listTopicGrid = new ArrayList<Object>();
        listTopicGrid.add(topic);
        viewHolder.adapter = new MyGridAdapter(sActivity, 0, listTopicGrid);

        // One image: the grid takes its size from getTopicNewSize, with one column of that width.
        // Otherwise the grid has three columns and ceil(count / 3) rows, each about a third of the
        // screen width high.
        if(topic.ysImageCount == 1) {
            YSSize sz = YSFunctions.getTopicNewSize(topic);
            ViewGroup.LayoutParams layoutParams = viewHolder.gridView.getLayoutParams();
            layoutParams.height = sz.getHeight();
            viewHolder.gridView.setLayoutParams(layoutParams);
            viewHolder.gridView.setColumnWidth(sz.getWidth());
            viewHolder.gridView.setNumColumns(1);
        } else  {
            ViewGroup.LayoutParams layoutParams = viewHolder.gridView.getLayoutParams();
            // Worked numbers: 5 images on a 1080 px screen give n = 1, plus 1 for the remainder,
            // so 2 rows and a height of 1080 / 3 * 2 - 20 = 700 px.
            int n = topic.ysImageCount / 3;
            if(topic.ysImageCount % 3 != 0) n++;
            int newHeight = screenWidth / 3 * n - 20;
            layoutParams.height = newHeight;
            viewHolder.gridView.setLayoutParams(layoutParams);
            viewHolder.gridView.setNumColumns(3);
        }
        viewHolder.gridView.setAdapter(viewHolder.adapter);

        viewHolder.labLocation.setText(topic.ysTopicPlace);

        // A liked topic shows the filled icon and a red count, otherwise the empty icon and a
        // black count; handlerZan switches between the same two states on click.
        if(topic.bZan) {
            viewHolder.imgZan.setImageResource(R.drawable.mei_zan_ok);
            viewHolder.labZanCount.setTextColor(Color.rgb(255, 0, 0));
        }
        else {viewHolder.imgZan.setImageResource(R.drawable.mei_zan_no);viewHolder.labZanCount.setTextColor(Color.rgb(0, 0, 0));}

        int nNum = topic.ysZanCount;
        // Counts below zero show as 0, for likes here and for comments just below.
        if(nNum < 0) nNum = 0;
        viewHolder.labZanCount.setText(String.valueOf(nNum)); //赞

        nNum = topic.ysPingCount;
        if(nNum < 0) nNum = 0;
        viewHolder.labPingCount.setText(String.valueOf(nNum)); //评

        // The read count is formatted by YSFunctions.convertReadNum rather than shown raw.
        viewHolder.labReadCount.setText(YSFunctions.convertReadNum(topic.ysReadCount));
    }

    /**
     * Shared by the five category buttons. A click rebuilds listEmotionView for the clicked
     * button's category. If that button was closed, the pager panel opens; if it was open, the
     * panel closes and the keyboard comes back.
     */
    class EmotionOnclickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // All icons go back to their category defaults first, so at most the clicked one shows
            // the text icon afterwards.
            imgEmotion1.setImageResource(R.drawable.smi000);
            imgEmotion2.setImageResource(R.drawable.blu000);
            imgEmotion3.setImageResource(R.drawable.emo000);
            imgEmotion4.setImageResource(R.drawable.man000);
            imgEmotion5.setImageResource(R.drawable.boy000);

            ImageView imgView = (ImageView) v;
            int nEmotionNum = 0;
            String strEmotionType = "";
            if (v == imgEmotion1) {
                // Number of emotions in each category. Together with the three-letter prefix, it
                // decides how many pages are built and which drawable names the cells ask for.
                nEmotionNum = 27;
                strEmotionType = "smi";
            }
            else if (v == imgEmotion2) {
                nEmotionNum = 80;
                strEmotionType = "blu";
            }
            else if (v == imgEmotion3) {
                nEmotionNum = 100;
                strEmotionType = "emo";
            }
            else if (v == imgEmotion4) {
                nEmotionNum = 46;
                strEmotionType = "man";
            }
            else if (v == imgEmotion5) {
                nEmotionNum = 35;
                strEmotionType = "boy";
            }

            // 21 cells per page, the last one is the delete key
            int i = nEmotionNum % 21;
            // The page count is ceil(count / 21). For smi, 27 % 21 = 6 and 27 / 21 = 1, so j = 2
            // pages.
            int j = nEmotionNum / 21;
            if (i != 0) j++;

            listEmotionView.clear();
            for (int k = 0; k < j; k++) {
                LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(sActivity).inflate(R.layout.fragment_emotion, null);
                GridView gridView = (GridView) linearLayout.findViewById(R.id.emotion_gridview);
                List<String> listTemp = new ArrayList<String>();
                listTemp.add(strEmotionType);

                // Each page starts at emotion number k * 20, since 20 cells hold emotions and one
                // is the delete key. For smi, page 0 gets nNum2 21 and cells 0 to 19 show smi000
                // to smi019. The count then drops to 7, so page 1 starts at 20 with nNum2 7 and
                // shows smi020 to smi026, followed by empty cells.
                int nNum2 = 21;
                if (nEmotionNum < 21) nNum2 = nEmotionNum;
                EmotionGridAdapter adapter = new EmotionGridAdapter(sActivity, k * 20, nNum2, listTemp);
                // Subtracting 21 and adding 1 removes the 20 emotions just placed, e.g. 27 becomes
                // 7.
                nEmotionNum = nEmotionNum - 21 + 1;
                gridView.setAdapter(adapter);

                listEmotionView.add(linearLayout);
            }

            // Tags are set with autoboxed ints, which reuse the cached Integer objects, so a
            // reference comparison with Integer.valueOf(0) matches a tag of 0. Opening a closed
            // button resets the others, swaps its icon for the text icon, shows the pager panel
            // and hides the keyboard. An open button instead closes the panel and brings the
            // keyboard back.
            if (v.getTag() == Integer.valueOf(0)) {
                imgEmotion1.setTag(0);
                imgEmotion2.setTag(0);
                imgEmotion3.setTag(0);
                imgEmotion4.setTag(0);
                imgEmotion5.setTag(0);
                v.setTag(1);
                imgView.setImageResource(R.drawable.icon_text);
                linearEmotionBottom.setVisibility(View.VISIBLE);
                YSFunctions.hideKeyboard(sActivity, txtPinglun);
            } else {
                v.setTag(0);
                linearEmotionBottom.setVisibility(View.GONE);
                YSFunctions.showKeyboard(sActivity, txtPinglun);
            }

            // Old pages are removed from the pager before initPager sets a new adapter over the
            // rebuilt list.
            mViewPager.removeAllViews();

            initPager();

        }
    }

    /**
     * True when R.drawable has a field with exactly this name; the delete key uses it to check
     * whether the last six characters form an emotion name.
     */
    private boolean isEmotion(String strEmotion) {
        boolean bResult = true;
        try {
            R.drawable.class.getDeclaredField(strEmotion);
        } catch (NoSuchFieldException e) {
            bResult = false;
            e.printStackTrace();
        }
        return bResult;
    }

    /**
     * Turns one 7-character code found at index in the full text into an image. The leading slash
     * is dropped to get the drawable field name, e.g. "/smi005" gives smi005. If there is no such
     * field, the code stays as plain text.
     */
    private void handlerEmotion(TextView txtText, String strEmotion,
                                int index, String strText, SpannableString spannableString) {
        Field field = null;
        try { field = R.drawable.class.getDeclaredField(strEmotion.substring(1));
        } catch (NoSuchFieldException e) { e.printStackTrace(); return;}
        int resourceId = 0;
        // The field holds the drawable's int resource ID; it is read as an object and parsed back
        // to an int.
        try { resourceId = Integer.parseInt(field.get(null).toString());
        } catch (NumberFormatException e) { e.printStackTrace();
        } catch (IllegalAccessException e) { e.printStackTrace();
        } catch (IllegalArgumentException e) { e.printStackTrace(); }

        // The drawable is scaled to a square of YSNumber.Emotion_WH_TextView dp converted to
        // pixels. The span then covers exactly the 7 characters from index, and the label is set
        // again so that each added span shows.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resourceId);
        bitmap = YSFunctions.zoomImage(bitmap, YSFunctions.dip2px(sActivity, YSNumber.Emotion_WH_TextView),
                YSFunctions.dip2px(sActivity, YSNumber.Emotion_WH_TextView));
        ImageSpan imageSpan = new ImageSpan(sActivity, bitmap);

        spannableString.setSpan(imageSpan, index, strEmotion.length() + index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        txtText.setText(spannableString);
    }

    /**
     * Opens MapGDActivity on the topic's coordinates, with its place name as the title and type 1.
     */
    private void handlerLocation(TextView labLocation, int position) {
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

    /**
     * Updates the header at once and sends the change afterwards. The shown count is ysZanCount
     * plus or minus one, because updateZanToServer changes ysZanCount only later, on the
     * background thread. For example, with 5 likes and not yet liked, the header shows 6, bZan
     * becomes true, and the task raises ysZanCount to 6 and sends zanType 1.
     */
    private void handlerZan(LinearLayout linearLayout, int position) {
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!YSGlobal.bLogin) {
                    YSFunctions.login(sActivity);
                } else {
                    if(!topic.bZan) {
                        viewHolder.imgZan.setImageResource(R.drawable.mei_zan_ok);
                        viewHolder.labZanCount.setText(String.valueOf(topic.ysZanCount + 1));
                        viewHolder.labZanCount.setTextColor(Color.rgb(255, 0, 0));
                        Animation anim_zoom_alpha = AnimationUtils.loadAnimation(sActivity, R.anim.zan_zoom_alpha);
                        viewHolder.imgZan.startAnimation(anim_zoom_alpha);

                        if(nParentType == 0) {
                            // The parent list is told through a static method on CityHuiFragment
                            // for type 0, or through the MyPageFragment instance for type 1.
                            CityHuiFragment.updateTopicZanNum(topic.ysTopicID, topic.ysUserID, true);
                        } else if(nParentType == 1) {
                            MyPageFragment.getInstance().updateTopicZanNum(topic.ysTopicID, topic.ysUserID, true);
                        }
                    }
                    else { viewHolder.imgZan.setImageResource(R.drawable.mei_zan_no);viewHolder.labZanCount.setText(String.valueOf(topic.ysZanCount - 1));viewHolder.labZanCount.setTextColor(Color.rgb(0, 0, 0));
                        if(nParentType == 0) {
                            CityHuiFragment.updateTopicZanNum(topic.ysTopicID, topic.ysUserID, false);
                        } else if(nParentType == 1) {
                            MyPageFragment.getInstance().updateTopicZanNum(topic.ysTopicID, topic.ysUserID, false);
                        }
                    }
                    // bZan is flipped before the task starts, because updateZanToServer reads it
                    // to choose zanType and the direction of the count change.
                    topic.bZan = !topic.bZan;
                    new MyAsyncTask().execute(1, topic);
                }
            }
        });
    }

    /**
     * Tapping the comment counter in the header opens the keyboard on the comment box for
     * logged-in users, and opens login otherwise.
     */
    private void handlerPingLun(LinearLayout linearLayout, int position) {
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!YSGlobal.bLogin) {
                    YSFunctions.login(sActivity);
                } else{
                    YSFunctions.showKeyboard(sActivity, txtPinglun);
                }
            }
        });
    }

    /**
     * Parameters are the target ImageView, a local cache path, a download URL, an index and, when
     * the index is 1, a ProgressBar. The index 1 path resizes the image to the screen width; the
     * header head photo uses 0.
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
            imageView = (ImageView)params[0];
            strImgName = (String)params[1];
            strImgUrl = (String)params[2];
            index = (Integer)params[3];
            if(index == 1)
                progressBar = (ProgressBar)params[4];
            try {
                File file = new File(strImgName);
                // A cached file is decoded directly. Otherwise the URL is read and decoded, and
                // the bitmap is saved to the cache path only when MainActivity.sNetOk is set and
                // decoding worked. A failure leaves the result null.
                if (!file.exists()) {
                    InputStream inputStream = new URL(strImgUrl).openStream();
                    try {
                        //从InputStream流里面读取数据到byte数组
                        byte[]imgData = YSImageHandler.readInputStream(inputStream);
                        //实例化Bitmap对象
                        bmp = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
                        if(MainActivity.sNetOk&&bmp!=null) {
                            YSFunctions.saveBitmap(bmp, strImgName);
                        }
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
            // Index 1 scales the view to the screen width and keeps the aspect ratio: a 540 x 300
            // image on a 1080 px screen gets 1080 / 540 * 300 = 600 px of height.
            if(index == 1) {
                int screenWidth = YSDeviceInfo.getScreenWidth(sActivity);
                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                params.height = (int)(screenWidth * 1.0 / result.getWidth() * result.getHeight());
                params.width = screenWidth;
                imageView.setLayoutParams(params);
                progressBar.setVisibility(View.INVISIBLE);
            }
            imageView.setImageBitmap(result);
        }
    }

    /**
     * Views inside upView, the post header; separate from the ViewHolder classes nested in the
     * adapters.
     */
    private class ViewHolder {
        public ImageView imgHead;
        public TextView nickname;
        public TextView labTime;
        public TextView labDistance;

        public TextView labTopicContent;

        public MyGridAdapter adapter;
        public GridView gridView;

        public ImageView imgLocation;
        public TextView labLocation;

        public LinearLayout linearZan;
        public LinearLayout linearPing;
        public ImageView imgZan;
        public ImageView imgPing;
        public TextView labZanCount;
        public TextView labPingCount;

        public TextView labReadCount;
    }

    /**
     * Grid of the topic's images. The topic comes in as the only list item. getCount reports
     * ysImageCount, and getItem returns the position itself, which also serves as the image index.
     */
    public class MyGridAdapter extends ArrayAdapter<Object> {
        private LayoutInflater mInflater;
        private OneTopicInfo topic;

        public MyGridAdapter(Context context, int resource, List<Object> objects) {
            super(context, resource, objects);
            mInflater = LayoutInflater.from(context);
            topic = (OneTopicInfo)objects.get(0);
        }

        @Override
        public int getCount() {
            return topic.ysImageCount;
        }

        @Override
        public Integer getItem(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            YSDeviceInfo.getScreenWidth(sActivity);

            ViewHolder holder = null;
            // A new cell inflates list_item_image and keeps its holder as the tag; a recycled cell
            // reuses that holder.
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = mInflater.inflate(R.layout.list_item_image, null);

                holder.imgTopic = (ImageView)convertView.findViewById(R.id.list_item_image_image);
                holder.labText = (TextView)convertView.findViewById(R.id.list_item_image_text);

                holder.imgTopic.setTag(holder.labText);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            if(convertView != null) {
                // A single image is sized with getTopicNewSize, the same call that sized the grid
                // column in updateViewHolder.
                if(topic.ysImageCount == 1) {

                    YSSize sz = YSFunctions.getTopicNewSize(topic);
                    ViewGroup.LayoutParams layoutParams = holder.imgTopic.getLayoutParams();
                    layoutParams.width = sz.getWidth();
                    layoutParams.height = sz.getHeight();
                    holder.imgTopic.setLayoutParams(layoutParams);
                }
                // Every cell opens the big-image viewer at its own index.
                handlerImageClick(holder.imgTopic, position);
                holder.labText.setVisibility(View.VISIBLE);
                // While the image is missing, the cell shows a random caption from
                // MainActivity.listImageText in a random color. The caption is hidden when there
                // are no captions or when a cached image decodes.
                if(MainActivity.listImageText.size() > 0) {
                    int nPos = (int) (Math.random() * MainActivity.listImageText.size() - 1);
                    holder.labText.setText(MainActivity.listImageText.get(nPos));
                    holder.labText.setTextColor(Color.rgb((int) (Math.random() * 255),
                            (int) (Math.random() * 255), (int) (Math.random() * 255)));
                }
                else holder.labText.setVisibility(View.INVISIBLE);

                // Cached thumbnails are named ysTopicImageTemp plus the index plus .jpg, e.g.
                // index 2 gives ysTopicImageTemp + "2.jpg". When no cached image decodes, the
                // inner ImageDownloadTask is started.
                Bitmap bmp = BitmapFactory.decodeFile(topic.ysTopicImageTemp + position + ".jpg");
                if(bmp != null){ holder.imgTopic.setImageBitmap(bmp); holder.labText.setVisibility(View.INVISIBLE); }
                else {
                    setViewImage(holder.imgTopic, position, 0);
                }
            }
            return convertView;
        }

        /**
         * Passes the index and the whole topic to TopicBigImageActivity, which picks the image to
         * show.
         */
        private void handlerImageClick(ImageView imageView, int position) {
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

        /**
         * The task reads its first parameter as the image index and its second as the view, so
         * block must be the Integer position.
         */
        public void setViewImage(ImageView v, Object block, int index) {
            new ImageDownloadTask().execute(block, v, index);
        }

        /**
         * Looks for ysTopicImageTemp + index + .jpg first, and otherwise downloads topicImageURL +
         * "tb" + index + ".jpg", e.g. tb2.jpg for index 2. The download is saved under the local
         * name when MainActivity.sNetOk is set. A null result leaves the view as it was.
         */
        private class ImageDownloadTask extends AsyncTask<Object, Object, Bitmap> {
            private ImageView imageView = null;
            @Override
            protected Bitmap doInBackground(Object... params) {
                Bitmap bmp = null;
                imageView = (ImageView)params[1];
                Integer index = (Integer)params[0];
                try {
                    File file = new File(topic.ysTopicImageTemp + index + ".jpg");
                    if (!file.exists()) {
                        InputStream inputStream = new URL(topic.topicImageURL + "tb" + index + ".jpg").openStream();
                        try {
                            //从InputStream流里面读取数据到byte数组
                            byte[]imgData = YSImageHandler.readInputStream(inputStream);
                            //实例化Bitmap对象
                            bmp = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
                            if(MainActivity.sNetOk&&bmp!=null) {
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
                if(result != null)
                    imageView.setImageBitmap(result);
            }
        }

        private class ViewHolder {
            public ImageView imgTopic;
            public TextView labText;
        }
    }


    /**
     * Serves one page of emotion cells. The constructor reuses its resource argument as the first
     * emotion number on the page (k * 20). nNum is how many cells may hold emotions, and the first
     * list item is the three-letter category prefix.
     */
    public class EmotionGridAdapter extends ArrayAdapter<String> {
        private LayoutInflater mInflater;
        private List<String> list;
        private int nIndex = 0;
        private int nNum = 0;
        String strType = "";

        public EmotionGridAdapter(Context context, int resource, int nNum, List<String> objects) {
            super(context, resource, objects);
            mInflater = LayoutInflater.from(context);
            list = objects;
            nIndex = resource;
            this.nNum = nNum;
            strType = list.get(0);

        }

        @Override
        public int getCount() {
            // Every page has 21 cells. Unused cells come back as empty, and cell 20 is the delete
            // key on every page.
            return 21;
        }

        @Override
        public String getItem(int position) {
            // Builds the drawable name for a cell: the prefix plus the emotion number, padded to
            // three digits. On the smi page that starts at 20, position 5 gives value 25 and
            // "smi025". Position 20 gives value 40, and 1 + 40 + 1 = 42 is a multiple of 21 whose
            // quotient 2 equals the page number plus 1, so it returns "emo_del". Positions at or
            // above nNum give "empty".
            String str = strType;
            int value =  position + nIndex;
            if(value == 0 || ((nIndex / 20) + value + 1) % 21 != 0  ||
                    ((nIndex / 20) + 1) != (((nIndex / 20) + value + 1) / 21)) {
                if(position >= nNum) return "empty";
                // Padding keeps names three digits long: 5 gives "005", 45 gives "045", and 100 or
                // more is used as it is.
                if(value < 10) str += "00" + value;
                else if(value < 100) str += "0" + value;
                else str += value;
            } else {
                str = "emo_del";
            }


            return str;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = mInflater.inflate(R.layout.list_item_image_emotion, null);

                holder.imgEmotion = (ImageView)convertView.findViewById(R.id.list_item_image_emotion_image);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            // The drawable is found by the name getItem returns, so the lookup relies on
            // R.drawable fields named "empty" and "emo_del" as well as on every emotion name.
            if(convertView != null) {
                handlerImageClick(holder.imgEmotion, position);
                Field field = null;
                try { field = R.drawable.class.getDeclaredField(getItem(position));
                } catch (NoSuchFieldException e) { e.printStackTrace();}
                int resourceId = 0;
                try { resourceId = Integer.parseInt(field.get(null).toString());
                } catch (NumberFormatException e) { e.printStackTrace();
                } catch (IllegalAccessException e) { e.printStackTrace();
                } catch (IllegalArgumentException e) { e.printStackTrace(); }
                holder.imgEmotion.setImageResource(resourceId);

            }
            return convertView;
        }

        private void handlerImageClick(ImageView imageView, int position) {
            final int index = position;
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cell 20 on each page is the delete key; any other cell that is not empty
                    // appends its emotion.
                    if (index == 0 || (index + 1) % 21 != 0) {

                        if (!getItem(index).equals("empty")) {
                            Field field = null;
                            try { field = R.drawable.class.getDeclaredField(
                                    getItem(index));
                            } catch (NoSuchFieldException e) { e.printStackTrace();}
                            int resourceId = 0;
                            try { resourceId = Integer.parseInt(field.get(null).toString());
                            } catch (NumberFormatException e) { e.printStackTrace();
                            } catch (IllegalAccessException e) { e.printStackTrace();
                            } catch (IllegalArgumentException e) { e.printStackTrace(); }
                            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resourceId);
                            bitmap = YSFunctions.zoomImage(bitmap, YSFunctions.dip2px(sActivity, 25),
                                    YSFunctions.dip2px(sActivity, 25));
                            ImageSpan imageSpan = new ImageSpan(sActivity, bitmap);

                            // The appended text is the full code, "/" plus the name (such as
                            // "/smi005"), with the image span over all 7 characters. The text sent
                            // to the server therefore carries the code, which updateViewHolder and
                            // PingListAdapter turn back into images.
                            SpannableString spannableString = new SpannableString("/"+getItem(index));
                            spannableString.setSpan(imageSpan, 0, spannableString.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            txtPinglun.append(spannableString);

                        }
                    } else {
                        // delete key: remove the trailing emotion code
                        String strTextTemp = txtPinglun.getText().toString();
                        // The last seven characters are removed, slash included, only when the
                        // last six name an emotion drawable; plain text at the end is left alone.
                        if(strTextTemp.length() >= 7) {
                            strTextTemp = strTextTemp.substring(strTextTemp.length() - 6);
                            if(isEmotion(strTextTemp)) {
                                txtPinglun.getEditableText().delete(
                                        txtPinglun.getText().toString().length() - 7,
                                        txtPinglun.getText().toString().length() );
                            }
                        }
                    }
                }
            });
        }

        public void setViewImage(ImageView v, Object block, int index) {
            new ImageDownloadTask().execute(block, v, index);
        }

        private class ImageDownloadTask extends AsyncTask<Object, Object, Bitmap> {
            private ImageView imageView = null;
            @Override
            protected Bitmap doInBackground(Object... params) {
                Bitmap bmp = null;
                imageView = (ImageView)params[1];
                Integer index = (Integer)params[0];
                try {
                    File file = new File(topic.ysTopicImageTemp + index + ".jpg");
                    if (!file.exists()) {
                        InputStream inputStream = new URL(topic.topicImageURL + "tb" + index + ".jpg").openStream();
                        try {
                            //从InputStream流里面读取数据到byte数组
                            byte[]imgData = YSImageHandler.readInputStream(inputStream);
                            //实例化Bitmap对象
                            bmp = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
                            if(MainActivity.sNetOk&&bmp!=null) {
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
                if(result != null)
                    imageView.setImageBitmap(result);
            }
        }

        private class ViewHolder {
            public ImageView imgEmotion;
        }
    }

    /**
     * List adapter for the favorite, report and cancel dialog; the resource argument is stored as
     * index.
     */
    private class MyArrayAdapter extends ArrayAdapter<String> {
        private int index = -1;
        public MyArrayAdapter(Context context, int resource, String[] items) {
            super(context, resource, items);
            index = resource;
        }

        @Override
        public boolean isEnabled(int position) {
            return super.isEnabled(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            // Every row but the last uses the middle-row layout; the last row uses the cancel
            // layout.
            if (position != getCount() - 1) {
                view =  LayoutInflater.from(sActivity).inflate(R.layout.list_item_middle, null);
                TextView textView = (TextView) view.findViewById(R.id.list_item_middle_text);
                textView.setText(getItem(position));

            }
            else {
                view =  LayoutInflater.from(sActivity).inflate(R.layout.list_item_cancel, null);
                TextView textView = (TextView) view.findViewById(R.id.list_item_cancel_text);
                textView.setText(getItem(position));
            }
            return view;
        }
    }

    /**
     * Comment list. Each row shows the commenter's head, nickname, elapsed time and content, with
     * a reply prefix when the comment answers another user, and with inline emotion images.
     */
    public class PingListAdapter extends ArrayAdapter<PingLunBlock> {
        private List<PingLunBlock> mList = null;
        private LayoutInflater mInflater = null;

        private class ViewHolder {
            public ImageView imgHead;
            public TextView labNickname;
            public TextView labTime;
            public TextView labContent;
        }

        public PingListAdapter(Context context, int resource, List<PingLunBlock> objects) {
            super(context, resource, objects);
            mList = objects;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // An empty list still reports one row, so getView can show empty_view in it.
            return mList != null && mList.size() != 0 ? mList.size() : 1;
        }

        @Override
        public PingLunBlock getItem(int position) {
            return mList.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            if (mList.size() == 0) {
                view = mInflater.inflate(R.layout.empty_view, null);
            }
            else {

                PingLunBlock ping = getItem(position);
                // A placeholder block with no user ID gets the empty layout, and convertView is
                // not used for it.
                if(ping.ysPingUserID == null || ping.ysPingUserID.isEmpty()) {
                    view = mInflater.inflate(R.layout.empty, null);
                } else {
                    ViewHolder holder = null;
                    // A recycled view without a holder tag, such as either empty layout, cannot be
                    // reused, so a fresh comment row is inflated.
                    if (convertView == null || convertView.getTag() == null) {
                        holder = new ViewHolder();

                        convertView = mInflater.inflate(R.layout.list_item_ping, null);
                        holder.imgHead = (ImageView) convertView.findViewById(R.id.list_item_ping_head);
                        holder.labNickname = (TextView) convertView.findViewById(R.id.list_item_ping_nickname);
                        holder.labTime = (TextView) convertView.findViewById(R.id.list_item_ping_time);
                        holder.labContent = (TextView) convertView.findViewById(R.id.list_item_ping_content);

                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    if (convertView != null) {
                        // The row position is stored on the head view before the shared
                        // ImageDownloadTask starts. Until the download lands, the default head is
                        // shown with rounded corners.
                        holder.imgHead.setTag(position);
                        Bitmap bmp = BitmapFactory.decodeFile(ping.ysPingUserPhoto);
                        if (bmp != null) {
                            bmp = YSImageHandler.toRoundCorner(bmp, 10); holder.imgHead.setImageBitmap(bmp);
                        } else {
                            Bitmap bmp1 = YSImageHandler.toRoundCorner(BitmapFactory.decodeResource(sActivity.getResources(), R.drawable.default_head), 10); holder.imgHead.setImageBitmap(bmp1);
                            new com.fenvoza.campus_ads.ysclasses.ImageDownloadTask().execute(holder.imgHead, ping.ysPingUserPhoto, ping.ysPingUserPhotoURL, 10, position);
                        }

                        holder.labNickname.setText(ping.ysPingUserNickname);

                        // ysDiscussTime is parsed with the same yyyy-MM-dd HH:mm:ss pattern as the
                        // topic time.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date dateBegin = null;
                        try {
                            dateBegin = sdf.parse(ping.ysDiscussTime);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        String timeSpace = YSFunctions.getTimeSpace(dateBegin, new Date());

                        holder.labTime.setText(timeSpace);

                        boolean bHuifu = false;

                        String strContent;
                        // A ysAtUserID other than "0" marks a reply. The content is then shown as
                        // the reply prefix, the target's nickname and a colon, followed by the
                        // text.
                        if(!ping.ysAtUserID.equals("0")) {
                            strContent = "回复" + ping.ysAtUserNickname + ":" + ping.ysDiscussContent;
                            bHuifu = true;
                        } else strContent = ping.ysDiscussContent;
                        holder.labContent.setText(strContent);
                        String strContentOld = strContent;

                        SpannableString spannableString = new SpannableString(strContentOld);
                        if (bHuifu) {
                            StyleSpan span = new StyleSpan(android.graphics.Typeface.BOLD);
                            // The prefix is two characters long, so the nickname is bold from 2 to
                            // 2 + its length; for a nickname "Li" the bold range is 2..4.
                            spannableString.setSpan(span, 2, 2 + ping.ysAtUserNickname.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        // The emotion scans below work on strContent with the prefix included, so
                        // their offsets line up with spannableString.
                        holder.labContent.setText(spannableString);
                        // emotion codes are 7 characters long, e.g. "/smi001"
                        int nIndex = 0;
                        int nIndex2 = 0;
                        //smi
                        while ((nIndex = strContent.indexOf("/smi")) != -1 && nIndex + 7 <= strContent.length()) {
                            nIndex2 += nIndex;
                            handlerEmotion(holder.labContent, strContent.substring(nIndex,
                                    nIndex + 7), nIndex2, strContentOld, spannableString);
                            strContent = strContent.substring(nIndex + 7, strContent.length());
                            nIndex2 += 7;
                        }
                        nIndex2 = 0;
                        strContent = strContentOld;
                        //blu
                        while ((nIndex = strContent.indexOf("/blu")) != -1 && nIndex + 7 <= strContent.length()) {
                            nIndex2 += nIndex;
                            handlerEmotion(holder.labContent, strContent.substring(nIndex,
                                    nIndex + 7), nIndex2, strContentOld, spannableString);
                            strContent = strContent.substring(nIndex + 7, strContent.length());
                            nIndex2 += 7;
                        }
                        nIndex2 = 0;
                        strContent = strContentOld;
                        //emo
                        while ((nIndex = strContent.indexOf("/emo")) != -1 && nIndex + 7 <= strContent.length()) {
                            nIndex2 += nIndex;
                            handlerEmotion(holder.labContent, strContent.substring(nIndex,
                                    nIndex + 7), nIndex2, strContentOld, spannableString);
                            strContent = strContent.substring(nIndex + 7, strContent.length());
                            nIndex2 += 7;
                        }
                        nIndex2 = 0;
                        strContent = strContentOld;
                        //man
                        while ((nIndex = strContent.indexOf("/man")) != -1 && nIndex + 7 <= strContent.length()) {
                            nIndex2 += nIndex;
                            handlerEmotion(holder.labContent, strContent.substring(nIndex,
                                    nIndex + 7), nIndex2, strContentOld, spannableString);
                            strContent = strContent.substring(nIndex + 7, strContent.length());
                            nIndex2 += 7;
                        }
                        nIndex2 = 0;
                        strContent = strContentOld;
                        //boy
                        while ((nIndex = strContent.indexOf("/boy")) != -1 && nIndex + 7 <= strContent.length()) {
                            nIndex2 += nIndex;
                            handlerEmotion(holder.labContent, strContent.substring(nIndex,
                                    nIndex + 7), nIndex2, strContentOld, spannableString);
                            strContent = strContent.substring(nIndex + 7, strContent.length());
                            nIndex2 += 7;
                        }

                        // Tapping the head opens that commenter's page.
                        handlerHeadImage(holder.imgHead, position);
                    }
                    view = convertView;
                }
            }

            return view;
        }

        /**
         * Same code-to-image step as the outer handlerEmotion, used here for comment rows.
         */
        private void handlerEmotion(TextView txtText, String strEmotion,
                                    int index, String strText, SpannableString spannableString) {
            Field field = null;
            try { field = R.drawable.class.getDeclaredField(strEmotion.substring(1));
            } catch (NoSuchFieldException e) { e.printStackTrace(); return;}
            int resourceId = 0;
            try { resourceId = Integer.parseInt(field.get(null).toString());
            } catch (NumberFormatException e) { e.printStackTrace();
            } catch (IllegalAccessException e) { e.printStackTrace();
            } catch (IllegalArgumentException e) { e.printStackTrace(); }

            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resourceId);
            bitmap = YSFunctions.zoomImage(bitmap, YSFunctions.dip2px(sActivity, YSNumber.Emotion_WH_TextView),
                    YSFunctions.dip2px(sActivity, YSNumber.Emotion_WH_TextView));
            ImageSpan imageSpan = new ImageSpan(sActivity, bitmap);

            spannableString.setSpan(imageSpan, index, strEmotion.length() + index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            txtText.setText(spannableString);
        }

        private void handlerImageClick(ImageView imageView, int position) {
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

        /**
         * Checks the network, shows the spinner and starts operation 0. MyAsyncTask.onPostExecute
         * hides the spinner again whatever the result.
         */
        public void loadData() {
            YSFunctions.checkNetWork(sActivity);
            progressBar.setVisibility(View.VISIBLE);
            new MyAsyncTask().execute(0, topic);
        }

        public void loadMoreData() {

        }

        /**
         * Passes MyPageActivity a minimal OneTopicInfo carrying only the commenter's ID, nickname,
         * photo path and photo URL. Tapping one's own head does nothing.
         */
        public void handlerHeadImage(ImageView imgView, int position) {
            final PingLunBlock block = listPing.get(position);
            imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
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

        private void handlerTopic(ImageView imageView, int position) {

            final int index = position;
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createFragment(CityMeiFragment.FregmentType.Fragment_Detail, index);
                }
            });

        }

        private void handlerLocation(TextView labLocation, int position) {
            labLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(sActivity, MapGDActivity.class);
                    intent.putExtra(MapGDActivity.TAG_Latitude, topic.ysTopicLatitude);
                    intent.putExtra(MapGDActivity.TAG_Longitude, topic.ysTopicLongitude);
                    startActivity(intent);
                    AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
                }
            });
        }

        private void handlerZan(LinearLayout linearLayout, int position) {
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new MyAsyncTask().execute(1, topic);
                }
            });
        }

        private void createFragment(CityMeiFragment.FregmentType index, int position) {
            Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container_friendquan);
            Fragment newFragment = null;
            switch (index) {
                case Fragment_Head:
                case Fragment_Location:
                case Fragment_Detail:
                default:
                    break;
            }
            if (fragment == null) {
                fragmentManager.beginTransaction().add(R.id.fragment_container_friendquan, newFragment).commit();
            } else {


                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.animator.fragment_slide_left_enter,
                        R.animator.fragment_slide_left_exit, R.animator.fragment_slide_right_enter,
                        R.animator.fragment_slide_right_exit);
                transaction.replace(R.id.fragment_container_friendquan, newFragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        }

        private void handlerMore(ImageView view, int position) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        private void handlerReport(int position) {
        }

        private void handlerFavorite(int position) {
        }

        private void handlerDelete(ImageView view, int position) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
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



    /**
     * Runs one of three form posts off the UI thread. params[0] chooses 0 to load comments, 1 to
     * send the like state or 2 to post a comment, and params[1] is the topic. The network call
     * runs in doInBackground, and the matching result handler runs on the UI thread in
     * onPostExecute.
     */
    public class MyAsyncTask extends AsyncTask<Object, Integer, String> {
        int nIndex = -1;
        OneTopicInfo topic = null;
        @Override
        protected String doInBackground(Object... params) {
            nIndex = (Integer) params[0];
            // Every caller in this file passes the topic, and all three operations read it.
            if(params.length > 1)
                topic = (OneTopicInfo) params[1];
            String result = "";
            if(nIndex == 0)
            {
                result = loadPing();
            } else if(nIndex == 1) {
                result = updateZanToServer();
            } else if(nIndex == 2) {
                result = sendNewPinglun();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // After a load, the pull indicator is closed and the all-loaded notice, if flagged, is
            // shown once.
            if(nIndex == 0) {
                loadPingResult(result);
                listView.onRefreshComplete();
                if(bHaveLoadAll) {
                    bHaveLoadAll = false;
                    YSFunctions.popView(sActivity, "已加载全部评论");
                }
            } else if(nIndex == 1) {
                updateZanToServerResult(result);
            } else if(nIndex == 2) {
                sendNewPinglunResult(result);
            }
            // The spinner hides after every operation, including likes and sends.
            progressBar.setVisibility(View.INVISIBLE);
            super.onPostExecute(result);
        }

        /**
         * Posts the topic's type, author and ID, the time cursor and the OS tag as a UTF-8 form,
         * and returns the body of a 200 response. Any other status, or an exception, returns an
         * empty string, which loadPingResult treats as nothing new.
         */
        private String loadPing() {

            HttpClient httpClient = new DefaultHttpClient();
            // The connect wait, the socket read and the connection-pool wait are each capped at 3
            // * 1000 = 3000 ms.
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 3 * 1000);
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3 * 1000);
            ConnManagerParams.setTimeout(httpClient.getParams(), 3 * 1000);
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
                HttpEntity entity = new UrlEncodedFormEntity(myParams, "UTF-8");
                httpPost.setEntity(entity);
                HttpResponse httpResponse = httpClient.execute(httpPost);
                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    HttpEntity mHttpEntity = httpResponse.getEntity();
                    String result = EntityUtils.toString(mHttpEntity, "UTF-8");
                    return result;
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
         * Merges one JSON array of comments into listPing. An empty result changes nothing but the
         * redraw.
         */
        private void loadPingResult(String result) {
            try {
                if(!result.isEmpty()) {
                    boolean bEmpty = false;
                    // A lone placeholder row is removed first, and bEmpty is remembered so that
                    // the adapter is rebuilt when real rows arrive.
                    if(listPing.size() == 1
                            && ((listPing.get(0).ysPingUserID == null
                                    || listPing.get(0).ysPingUserID.isEmpty()))) {
                        bEmpty = true;
                        listPing.remove(0);
                    }
                    // A pull-down replaces the list. It is cleared here, so the reload drops old
                    // rows only once a non-empty response has arrived.
                    if(bReload) { listPing.clear(); bReload = false; }

                    JSONArray arrBlock = new JSONArray(result);

                    for(int i=0; i<arrBlock.length(); i++) {
                        JSONObject topicDir = arrBlock.getJSONObject(i);
                        PingLunBlock pingLun = new PingLunBlock();
                        pingLun.ysPingUserID = topicDir.getString("ysPingUserID");
                        pingLun.ysPingUserNickname = topicDir.getString("ysPingUserNickname");
                        pingLun.ysDiscussTime = topicDir.getString("ysDiscussTime");
                        // The cursor follows each parsed comment, so it ends at the last comment
                        // in the array.
                        strTimeBegin = pingLun.ysDiscussTime;
                        pingLun.ysDiscussContent = topicDir.getString("ysDiscussContent");
                        pingLun.ysIsHide = topicDir.getBoolean("ysIsHide");
                        pingLun.ysAtUserID = topicDir.getString("ysAtUserID");
                        pingLun.ysAtUserNickname = topicDir.getString("ysAtUserNickname");

                        // The photo URL is the server base plus the returned path. The cache path
                        // is the app's temp folder plus the last path segment, e.g. a returned
                        // path head/42.jpg is cached as temp/42.jpg.
                        String strUserPhotoURL = String.format("%s%s", "http://www.board-server.example:9999/", topicDir.get("ysPingUserPhoto"));
                        String [] arrTemp = strUserPhotoURL.split("/");
                        String strUserPhoto = String.format("%s%s", "/data/data/com.fenvoza.campus_ads/files/temp/", arrTemp[arrTemp.length -1]);

                        pingLun.ysPingUserPhoto = strUserPhoto;
                        pingLun.ysPingUserPhotoURL = strUserPhotoURL;
                        // On a pull-up, a response holding just one comment that is already listed
                        // sets bHaveLoadAll and stops the loop.
                        if(arrBlock.length() == 1 && isExistID(pingLun) && !bXiaLa) {
                            bHaveLoadAll = true;
                            break;
                        }
                        // Comments already listed, with the same user ID and the same discuss
                        // time, are skipped, so overlapping batches do not add duplicate rows.
                        if(listPing != null && !isExistID(pingLun)) listPing.add(pingLun);
                        // After a placeholder was removed, the adapter is recreated and set on the
                        // list again, once for every parsed comment in that batch.
                        if(bEmpty) {
                            adapter = new PingListAdapter(sActivity, 0, listPing);
                            listView.setAdapter(adapter);
                        }
                    }
                }
                // Redraws the rows after any change above, and also when the response was empty.
                if(adapter != null) adapter.notifyDataSetChanged();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Boolean isExistID(OneTopicInfo topicT) {
            Boolean b = false;
            return b;
        }

        /**
         * Two comments count as the same when both the commenter ID and the discuss time are
         * equal.
         */
        private Boolean isExistID(PingLunBlock pinglunT) {
            Boolean b = false;
            for(int i=0; i<listPing.size(); i++) {
                PingLunBlock pinglun = listPing.get(i);
                if(pinglunT.ysPingUserID.equals(pinglun.ysPingUserID)
                        && pinglunT.ysDiscussTime.equals(pinglun.ysDiscussTime)) {b = true; break;}
            }
            return b;
        }


        /**
         * Sends the current bZan state: zanType "1" after a like, "0" after an unlike. ysZanCount
         * moves by one in the same direction before the request is made.
         */
        private String updateZanToServer() {

            HttpClient httpClient = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 3 * 1000);
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3 * 1000);
            ConnManagerParams.setTimeout(httpClient.getParams(), 3 * 1000);
            HttpPost httpPost = new HttpPost("http://www.board-server.example:9999/NewZan.ashx");
            List<NameValuePair> myParams = new ArrayList<NameValuePair>();
            String strTopicID = topic.ysTopicID;
            String strTopicUserID = topic.ysUserID;
            String strUserID = YSFunctions.getSharedPreferences(sActivity, "ysUserID");
            String strZanType = "0";
            if(topic.bZan) { strZanType = "1"; topic.ysZanCount ++; }
            else topic.ysZanCount --;
            myParams.add(new BasicNameValuePair("topicType", topic.ysTopicType));
            myParams.add(new BasicNameValuePair("topicID", strTopicID));
            myParams.add(new BasicNameValuePair("topicUserID", strTopicUserID));
            myParams.add(new BasicNameValuePair("userId", strUserID));
            myParams.add(new BasicNameValuePair("zanType", strZanType));
            myParams.add(new BasicNameValuePair("osType", "ysANDROID"));

            try {
                HttpEntity entity = new UrlEncodedFormEntity(myParams, "UTF-8");
                httpPost.setEntity(entity);
                HttpResponse httpResponse = httpClient.execute(httpPost);
                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    HttpEntity mHttpEntity = httpResponse.getEntity();
                    String result = EntityUtils.toString(mHttpEntity, "UTF-8");
                    return result;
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
         * Results "2001" and "2101" need no action. "5003" shows the topic-gone warning, records
         * the topic ID in the parent fragment's static strDeleteTopicID and closes the host
         * activity.
         */
        private void updateZanToServerResult(String result) {
            if(result.equals("2001")) {
            } else if(result.equals("2101")) {
            } else if(result.equals("5003")) {
                YSFunctions.popWarnView(sActivity, "操作失败,因为帖子已经不存在!");
                if(nParentType == 0) {
                    CityHuiFragment.strDeleteTopicID = topic.ysTopicID;
                }
                else if(nParentType == 1) {
                    MyPageFragment.strDeleteTopicID = topic.ysTopicID;
                }
                sActivity.finish();
                sActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        }

        /**
         * Posts the topic keys, the sender's ID, the reply target strAtUserID and the comment
         * text. Like the other requests, it returns the body only for status 200, and otherwise an
         * empty string, which matches none of the result branches.
         */
        private String sendNewPinglun() {

            HttpClient httpClient = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 3 * 1000);
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3 * 1000);
            ConnManagerParams.setTimeout(httpClient.getParams(), 3 * 1000);
            HttpPost httpPost = new HttpPost("http://www.board-server.example:9999/NewPingLun.ashx");
            List<NameValuePair> myParams = new ArrayList<NameValuePair>();
            String strTopicID = topic.ysTopicID;
            String strTopicUserID = topic.ysUserID;
            String strTopicType = topic.ysTopicType;
            String strUserID = YSFunctions.getSharedPreferences(sActivity, "ysUserID");
            myParams.add(new BasicNameValuePair("topicType", strTopicType));
            myParams.add(new BasicNameValuePair("topicID", strTopicID));
            myParams.add(new BasicNameValuePair("topicUserID", strTopicUserID));
            myParams.add(new BasicNameValuePair("userId", strUserID));
            myParams.add(new BasicNameValuePair("topicUserIDAt", strAtUserID));
            myParams.add(new BasicNameValuePair("pingText", txtPinglun.getText().toString()));
            myParams.add(new BasicNameValuePair("osType", "ysANDROID"));

            try {
                HttpEntity entity = new UrlEncodedFormEntity(myParams, "UTF-8");
                httpPost.setEntity(entity);
                HttpResponse httpResponse = httpClient.execute(httpPost);
                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    HttpEntity mHttpEntity = httpResponse.getEntity();
                    String result = EntityUtils.toString(mHttpEntity, "UTF-8");
                    return result;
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
         * The list redraws first, then the result code picks the branch; an empty result only
         * redraws.
         */
        private void sendNewPinglunResult(String result) {
            adapter.notifyDataSetChanged();
            // On "2001" only a failure warning shows, and the typed text stays in the box.
            if(result.equals("2001")) {
                YSFunctions.popWarnView(sActivity, "评论失败!");
            } else if(result.equals("2101")) {
                // On "2101" the parent list's comment count is raised and the new comment is added
                // locally instead of being reloaded from the server.
                if(nParentType == 0) {
                    CityHuiFragment.updateTopicPingNum(topic.ysTopicID, topic.ysUserID);
                } else if(nParentType == 1) {
                    MyPageFragment.getInstance().updateTopicPingNum(topic.ysTopicID, topic.ysUserID);
                }

                String strUserID = YSFunctions.getSharedPreferences(sActivity, "ysUserID");
                PingLunBlock block = new PingLunBlock();
                // The new row uses the user's own head photo path with an empty URL, the current
                // time and the box text.
                block.ysPingUserPhoto = "/data/data/com.fenvoza.campus_ads/files/userHeadPhoto.jpg"; block.ysPingUserPhotoURL = "";
                block.ysPingUserID = strUserID;
                block.ysPingUserNickname = YSFunctions.getSharedPreferences(sActivity, "ysUserNickname");
                block.ysDiscussTime = YSFunctions.getCurrentTime();
                block.ysDiscussContent = txtPinglun.getText().toString();
                block.ysIsHide = false;
                block.ysAtUserID = strAtUserID;
                // The reply target's nickname is taken from listPing; if that user has several
                // comments listed, the last match wins.
                if(strAtUserID.equals("0")) block.ysAtUserNickname = "";
                else {
                    for(int i=0; i<listPing.size(); i++) {
                        PingLunBlock temp = listPing.get(i);
                        if(temp.ysPingUserID.equals(strAtUserID)) {
                            block.ysAtUserNickname = temp.ysPingUserNickname;
                        }
                    }
                }

                // A lone placeholder with a null user ID is dropped, and the new comment goes to
                // the top of the list.
                if(listPing.size() == 1 && listPing.get(0).ysPingUserID == null) listPing.remove(0);
                listPing.add(0, block);
                adapter.notifyDataSetChanged();

                // If the new comment is the only row, the adapter is recreated and set on the list
                // again, as loadPingResult does after removing a placeholder.
                if(listPing.size() == 1 && listPing.get(0).ysPingUserID != null) {
                    adapter = new PingListAdapter(sActivity, 0, listPing);
                    listView.setAdapter(adapter);
                }

                // After a send, the reply target resets to "0" and the cursor moves to the current
                // time.
                strAtUserID = "0";
                strTimeBegin = YSFunctions.getCurrentTime();

                txtPinglun.setText("");
                txtPinglun.setHint("请输入评论内容");
                ViewGroup.LayoutParams layoutParams = txtPinglun.getLayoutParams();
                // The box goes back to inputHeight after it is cleared, because onTextChanged does
                // not resize it at one line.
                layoutParams.height = inputHeight;
                txtPinglun.setLayoutParams(layoutParams);
                YSFunctions.popView(sActivity, "评论成功!");
                // The topic's own comment count and the header label both go up by one.
                topic.ysPingCount ++;
                viewHolder.labPingCount.setText(String.valueOf(topic.ysPingCount));
            } else if(result.equals("7001")) {
                // On "7001" a restriction warning shows. "5003" handles a removed topic the same
                // way the like result does.
                YSFunctions.popWarnView(sActivity, "您已被管理员限制评论，请联系客服");
            } else if(result.equals("5003")) {
                YSFunctions.popWarnView(sActivity, "操作失败,因为帖子已经不存在!");
                if(nParentType == 0) {
                    CityHuiFragment.strDeleteTopicID = topic.ysTopicID;
                }
                else if(nParentType == 1) {
                    MyPageFragment.strDeleteTopicID = topic.ysTopicID;
                }
                sActivity.finish();
                sActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        }
    }

    /**
     * Consumes Enter key-downs from the comment box and hides the soft keyboard if the input
     * method manager is active; key-ups and other keys pass through.
     */
    private View.OnKeyListener onKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean bResult = false;
            if(KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_DOWN){
                InputMethodManager manager = (InputMethodManager) sActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if(manager.isActive()){
                    manager.hideSoftInputFromWindow(v.getApplicationWindowToken(),0);
                }
                bResult = true;
            }
            return bResult;
        }
    };
}
