/*
 * Shows a pull-to-refresh list of comments and replies fetched for the signed-in user, and lets
 * the user open, hide or clear them. MyListAdapter.loadData starts a MyAsyncTask. The task posts
 * the user ID and the paging cursor strTimeBegin to the server, parses the JSON array into
 * NewPingBlock rows in the background, then merges them into listPing on the UI thread. listPing
 * is shared by reference with the adapter, so every removal or clear is followed by
 * notifyDataSetChanged. The static bReload and strDeleteTopicID let other screens ask for a full
 * reload or the removal of one topic's rows, and onResume applies these. Hiding a row or clearing
 * the list also posts to UpdatePing.ashx on a separate thread.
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

public class NewPingLunFragment extends Fragment {
    /**
     * Host activity, set by the activity constructor and refreshed in onAttach; used as the
     * Context for dialogs, preferences, inflation and intents.
     */
    private Activity sActivity;
    private FragmentManager fragmentManager;

    static NewPingLunFragment ysInstance = null;
    /**
     * When true, the next fetch that gets HTTP 200 clears listPing before merging, and the flag is
     * reset there. A failed request leaves it set. onResume also starts a fetch while it is set.
     */
    static boolean bReload = false;
    /**
     * A non-empty value makes onResume drop every row of that topic and then reset it to empty.
     */
    public static String strDeleteTopicID = "";
    Button btnClear;
    ProgressBar progressBar;
    TextView labNoPing = null;

    private MyListAdapter adapter = null;
    private PullToRefreshListView listView = null;
    /**
     * Backing list shared with the adapter (its mList is this same object). Rows are added only in
     * MyAsyncTask.onPostExecute and removed by the UI-thread handlers below.
     */
    private List<NewPingBlock> listPing = new ArrayList<NewPingBlock>();
    /**
     * Paging cursor sent as beginTime. Each parsed row overwrites it with that row's ping time, so
     * the next pull-up continues after the last row received. A pull-down resets it to the current
     * time.
     */
    String strTimeBegin = YSFunctions.getCurrentTime();
    String strUrl = "http://server.example:9999/MessagePingList.ashx";
    /**
     * Set when the server returns an empty body for a non-reload fetch while rows already exist.
     * onPostExecute then shows the "all loaded" popup and clears the flag.
     */
    boolean bHaveLoadAll = false;


    /**
     * Set by the long-click listener so the item click that follows the same gesture does not open
     * the topic; the click listener resets it each time.
     */
    boolean bLongPressed = false;

    /**
     * Used when the system re-creates the fragment; sActivity and fragmentManager are then filled
     * in by onAttach.
     */
    public NewPingLunFragment() {
    }

    public NewPingLunFragment(Activity activity) {
        sActivity = activity;
        fragmentManager = sActivity.getFragmentManager();
        //如果个人主页中有话题被删除，则这里也要一起删除
        strDeleteTopicID = "";
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        sActivity = activity;
        fragmentManager = activity.getFragmentManager();
    }

    /**
     * Only raises the flag; the actual reload happens at the next onResume, or with the next
     * successful fetch.
     */
    public static void refreshData() {
        bReload = true;
    }

    public static NewPingLunFragment getInstance() {
        return ysInstance;
    }

    /**
     * initListView creates the adapter and starts the first fetch before handlerClear assigns
     * btnClear. onPostExecute uses btnClear, but it runs on the UI thread only after this method
     * has returned, so the button exists by then.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_pinglun, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.fragment_new_pinglun_progressBar1);
        labNoPing = (TextView) view.findViewById(R.id.fragment_new_ping_no);
        // Kept hidden until a fetch or a removal leaves the list empty.
        labNoPing.setVisibility(View.INVISIBLE);
        labNoPing.setText("%>_<%暂无新评论");
        initListView(view);
        handlerBack(view);
        handlerClear(view);
        listView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (bReload) {
            adapter.loadData();
        }
        if (!strDeleteTopicID.isEmpty()) {
            // After a removal the next element shifts into index i, so i is stepped back to
            // recheck it. For example, with rows [A, B, B] and topic B, i=1 removes the first B,
            // returns to 1 and then removes the second B.
            for (int i = 0; i < listPing.size(); i++) {
                NewPingBlock block = listPing.get(i);
                if (block.strTopicID.equals(strDeleteTopicID)) {
                    listPing.remove(i);
                    i--;
                }
            }
            // Only the empty label is shown here; the clear button state is updated only in
            // onPostExecute.
            if (listPing.size() == 0) {
                labNoPing.setVisibility(View.VISIBLE);
            }
            adapter.notifyDataSetChanged();
            strDeleteTopicID = "";
        }
    }

    /**
     * 删除指定用户在指定话题下的评论
     */
    public void removeAll(String strUserID, String strTopicID) {
        // Removes every row whose commenter and topic both match, using the same index step-back
        // as onResume. It does not update the empty label or the clear button.
        for (int i = 0; i < listPing.size(); i++) {
            NewPingBlock block = listPing.get(i);
            if (block.strUserID.equals(strUserID) && block.strTopicID.equals(strTopicID)) {
                listPing.remove(i);
                i--;
            }
        }
        adapter.notifyDataSetChanged();
    }


    public class ViewHolder {
        public ImageView imgHead;
        public TextView nickname;
        public TextView labPing;
        public TextView labTime;
        public TextView labContent;
        public ImageView imgTopic;
    }

    /**
     * ArrayAdapter over listPing whose getCount and getItem read the shared list directly, so its
     * contents change only through listPing plus notifyDataSetChanged.
     */
    public class MyListAdapter extends ArrayAdapter<NewPingBlock> {
        private LayoutInflater mInflater;
        private List<NewPingBlock> mList;

        public MyListAdapter(Context context, int textViewResourceId, List<NewPingBlock> objects) {
            super(context, textViewResourceId, objects);
            mInflater = LayoutInflater.from(context);
            mList = objects;
        }

        public int getCount() {
            // Guards against a null list so the ListView sees zero rows instead of failing.
            return mList == null ? 0 : mList.size();
        }

        public NewPingBlock getItem(int position) {
            return mList.get(position);
        }

        /**
         * Reuses convertView and its ViewHolder tag when the ListView recycles a row. Every field
         * of the row is rewritten on each call, so values from an earlier row are overwritten,
         * except the time label when parsing fails.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            Log.i("message", "This is position:" + position);
            ViewHolder holder = null;
            if (convertView == null) {
                Log.d("message", "convertView == null,Then inflate and findViewById");
                convertView = mInflater.inflate(R.layout.list_item_new_ping, null);
                holder = new ViewHolder();
                holder.imgHead = (ImageView) convertView.findViewById(R.id.list_item_new_ping_head);
                holder.nickname = (TextView) convertView.findViewById(R.id.list_item_new_ping_name);
                holder.labPing = (TextView) convertView.findViewById(R.id.list_item_new_ping_ping);
                holder.labTime = (TextView) convertView.findViewById(R.id.list_item_new_ping_time);
                holder.labContent = (TextView) convertView.findViewById(R.id.list_item_new_ping_content);
                holder.imgTopic = (ImageView) convertView.findViewById(R.id.list_item_new_ping_img);
                convertView.setTag(holder);
            } else {
                Log.d("message", "convertView != null,Then findViewById(get Holder)");
                holder = (ViewHolder) convertView.getTag();
            }
            if (convertView != null) {
                Log.d("message", "convertView != null,Then SetValue");
                // The click listener is reattached on each bind so a recycled head image opens the
                // profile of the row it now shows.
                handlerHeadImage(holder.imgHead, position);
                NewPingBlock ping = getItem(position);

                // The head view is tagged with its current row position, and the same position is
                // passed to the download task below.
                holder.imgHead.setTag(position);
                // decodeFile returns null when the cached file is missing or unreadable. In that
                // case a rounded default head is shown, and the shared download task is given the
                // local path, the remote URL, radius 10 and the position.
                Bitmap bmp = BitmapFactory.decodeFile(ping.strImgHead);
                if (bmp != null) {
                    bmp = YSImageHandler.toRoundCorner(bmp, 10);
                    holder.imgHead.setImageBitmap(bmp);
                } else {
                    Bitmap defaultBmp = YSImageHandler.toRoundCorner(BitmapFactory.decodeResource(sActivity.getResources(), R.drawable.default_head), 10);
                    holder.imgHead.setImageBitmap(defaultBmp);
                    new com.fenvoza.campus_ads.ysclasses.ImageDownloadTask().execute(holder.imgHead, ping.strImgHead, ping.strImageHeadUrl, 10, position);
                }

                holder.nickname.setText(ping.strNickname);
                if (ping.bIsAt) {
                    holder.labPing.setText("回复了你");
                } else {
                    holder.labPing.setText("评论了你");
                }
                // The time is parsed and formatted with the same pattern, which normalizes the
                // server string. On ParseException the label keeps whatever text it already had.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/M/d HH:mm:ss");
                Date dateBegin = null;
                try {
                    dateBegin = sdf.parse(ping.strPingTime);
                    holder.labTime.setText(sdf.format(dateBegin));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Plain text is set first so content without emoticon codes still shows. Each code
                // found below replaces the text with the growing spannableString.
                String strContentOld = ping.strPingContent;
                String strContent = strContentOld;
                holder.labContent.setText(strContentOld);
                SpannableString spannableString = new SpannableString(strContentOld);
                int iPosition = 0;
                int index = 0;
                //处理 /smi 表情
                index = strContent.indexOf("/smi");
                // Each code is 7 characters. strContent is cut after each match while iPosition
                // keeps the offset in the original text. For "ab/smiXYZcd/smiXYZ": the first match
                // is at 2, giving span [2,9); the rest is "cd/smiXYZ" and iPosition becomes 9; the
                // next match at 2 gives 11, so the span is [11,18). A code truncated at the end
                // fails index+7 <= length and is left as text.
                while (index != -1 && index + 7 <= strContent.length()) {
                    iPosition += index;
                    String strEmotion = strContent.substring(index, index + 7);
                    handlerEmotion(holder.labContent, strEmotion, iPosition, strContentOld, spannableString);
                    strContent = strContent.substring(index + 7, strContent.length());
                    iPosition += 7;
                    index = strContent.indexOf("/smi");
                }
                //处理 /blu 表情
                strContent = strContentOld;
                iPosition = 0;
                index = strContent.indexOf("/blu");
                while (index != -1 && index + 7 <= strContent.length()) {
                    iPosition += index;
                    String strEmotion = strContent.substring(index, index + 7);
                    handlerEmotion(holder.labContent, strEmotion, iPosition, strContentOld, spannableString);
                    strContent = strContent.substring(index + 7, strContent.length());
                    iPosition += 7;
                    index = strContent.indexOf("/blu");
                }
                //处理 /emo 表情
                strContent = strContentOld;
                iPosition = 0;
                index = strContent.indexOf("/emo");
                while (index != -1 && index + 7 <= strContent.length()) {
                    iPosition += index;
                    String strEmotion = strContent.substring(index, index + 7);
                    handlerEmotion(holder.labContent, strEmotion, iPosition, strContentOld, spannableString);
                    strContent = strContent.substring(index + 7, strContent.length());
                    iPosition += 7;
                    index = strContent.indexOf("/emo");
                }
                //处理 /man 表情
                strContent = strContentOld;
                iPosition = 0;
                index = strContent.indexOf("/man");
                while (index != -1 && index + 7 <= strContent.length()) {
                    iPosition += index;
                    String strEmotion = strContent.substring(index, index + 7);
                    handlerEmotion(holder.labContent, strEmotion, iPosition, strContentOld, spannableString);
                    strContent = strContent.substring(index + 7, strContent.length());
                    iPosition += 7;
                    index = strContent.indexOf("/man");
                }
                //处理 /boy 表情
                strContent = strContentOld;
                iPosition = 0;
                index = strContent.indexOf("/boy");
                while (index != -1 && index + 7 <= strContent.length()) {
                    iPosition += index;
                    String strEmotion = strContent.substring(index, index + 7);
                    handlerEmotion(holder.labContent, strEmotion, iPosition, strContentOld, spannableString);
                    strContent = strContent.substring(index + 7, strContent.length());
                    iPosition += 7;
                    index = strContent.indexOf("/boy");
                }
                // Tagging with the row's block lets the private download task's onPostExecute drop
                // a bitmap whose row has been rebound to another block by recycling.
                holder.imgTopic.setTag(ping);
                if (ping.imageCount == 0) {
                    // INVISIBLE rather than GONE keeps the row layout the same width whether or
                    // not the topic has images.
                    holder.imgTopic.setVisibility(View.INVISIBLE);
                } else {
                    holder.imgTopic.setVisibility(View.VISIBLE);
                    Bitmap bmpTopic = BitmapFactory.decodeFile(ping.strTopicImage);
                    if (bmpTopic != null) {
                        holder.imgTopic.setImageBitmap(bmpTopic);
                    } else {
                        // Type 1 selects the topic-image branch of ImageDownloadTask, because any
                        // type other than 0 loads strTopicImage.
                        setViewImage(holder.imgTopic, ping, 1);
                    }
                }
            }
            return convertView;
        }

        /**
         * Looks up the code without its leading slash as a field of R.drawable by reflection (for
         * example "/smiXYZ" becomes field smiXYZ). An unknown name returns early and leaves the
         * code as plain text. Otherwise the drawable is scaled to a square of
         * YSNumber.Emotion_WH_TextView dip, set as an ImageSpan over exactly the code's
         * characters, and the TextView text is replaced.
         */
        private void handlerEmotion(TextView txtText, String strEmotion, int iPosition, String strString, SpannableString spannableString) {
            Field field = null;
            try {
                field = R.drawable.class.getDeclaredField(strEmotion.substring(1));
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
                return;
            }
            int resourceId = 0;
            try {
                // R.drawable fields are static, so get(null) reads the resource id. If reading or
                // parsing fails, resourceId stays 0.
                resourceId = Integer.parseInt(field.get(null).toString());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resourceId);
            bitmap = YSFunctions.zoomImage(bitmap, YSFunctions.dip2px(sActivity, YSNumber.Emotion_WH_TextView), YSFunctions.dip2px(sActivity, YSNumber.Emotion_WH_TextView));
            ImageSpan imageSpan = new ImageSpan(sActivity, bitmap);
            spannableString.setSpan(imageSpan, iPosition, iPosition + strEmotion.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtText.setText(spannableString);
        }


        /**
         * Parameters are packed in the order the task unpacks them: block at 0, view at 1, and
         * type at 2, where 0 means head and anything else means topic image.
         */
        public void setViewImage(ImageView v, NewPingBlock block, int type) {
            new ImageDownloadTask().execute(block, v, type);
        }

        /**
         * 异步处理图片
         */
        private class ImageDownloadTask extends AsyncTask<Object, Object, Bitmap> {
            private ImageView imageView = null;
            private NewPingBlock block = null;
            private int index = -1;

            @Override
            protected Bitmap doInBackground(Object... params) {
                Bitmap bmp = null;
                imageView = (ImageView) params[1];
                block = (NewPingBlock) params[0];
                index = (Integer) params[2];
                try {
                    // A downloaded head is cached only when MainActivity.sNetOk is true and
                    // decoding produced a bitmap. Decode and save errors are caught inside, so the
                    // method still returns whatever bitmap it has.
                    if (index == 0) {
                        File file = new File(block.strImgHead);
                        if (!file.exists()) {
                            InputStream inputStream = new URL(block.strImageHeadUrl).openStream();
                            try {
                                byte[] imgData = YSImageHandler.readInputStream(inputStream);
                                bmp = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
                                if (MainActivity.sNetOk && bmp != null)
                                    YSFunctions.saveBitmap(bmp, block.strImgHead);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else {
                            bmp = BitmapFactory.decodeFile(block.strImgHead);
                        }
                    } else {
                        File file = new File(block.strTopicImage);
                        // Topic images are fetched straight from the stream and written to
                        // strTopicImage. Any MalformedURLException or IOException lands in the
                        // outer catch and yields null.
                        if (!file.exists()) {
                            bmp = BitmapFactory.decodeStream(new URL(block.strTopicImageUrl).openStream());
                            YSFunctions.saveBitmap(bmp, block.strTopicImage);
                        } else {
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

            protected void onPostExecute(Bitmap result) {
                // Identity comparison with the view's tag, which getView sets to the row's block,
                // so only a view still bound to the same block receives the image.
                if (result != null && imageView.getTag() == block) {
                    imageView.setImageBitmap(result);
                }
            }
        }

        /**
         * 加载新评论数据
         */
        public void loadData() {
            progressBar.setVisibility(View.VISIBLE);
            //发送之前判断一下网络链接
            YSFunctions.checkNetWork(sActivity);
            new MyAsyncTask().execute();
        }

        /**
         * 点击头像，跳转到个人页面
         */
        private void handlerHeadImage(ImageView imgHead, final int position) {
            NewPingBlock pingBlock = getItem(position);
            final int index = position;
            imgHead.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OneTopicInfo topicInfo = new OneTopicInfo();
                    NewPingBlock block = listPing.get(index);
                    topicInfo.ysUserID = block.strUserID;
                    topicInfo.ysUserNickname = block.strNickname;
                    topicInfo.ysUserPhoto = block.strImgHead;
                    topicInfo.ysUserPhotoURL = block.strImageHeadUrl;
                    if (!YSFunctions.isMySelf(sActivity, topicInfo.ysUserID)) {
                        Intent intent = new Intent(sActivity, MyPageActivity.class);
                        intent.putExtra("tag_topic", topicInfo);
                        startActivity(intent);
                        AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
                    }
                }
            });
        }

        /**
         * 跳转到个人主页Fragment
         */
        private void createFragment(int position) {
            Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container_message);
            MyPageFragment newFragment = new MyPageFragment(sActivity);
            NewPingBlock block = listPing.get(position);
            Bundle args = new Bundle();
            args.putString(MyPageFragment.User_ID, block.strUserID);
            args.putSerializable(MyPageFragment.User_Name, block.strNickname);
            args.putSerializable(MyPageFragment.User_Photo, block.strImgHead);
            args.putSerializable(MyPageFragment.User_PhotoURL, block.strImageHeadUrl);
            args.putInt(MyPageFragment.Fragment_Index, MyPageFragment.Fragment_Message);
            newFragment.setArguments(args);
            if (fragment == null) {
                fragmentManager.beginTransaction().add(R.id.fragment_container_message, newFragment).commit();
            } else {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                FragmentTransactionExtended fragmentTransactionExtended = new FragmentTransactionExtended(sActivity, fragmentTransaction, fragment, newFragment, R.id.fragment_container_message);
                fragmentTransactionExtended.addTransition(7);
                fragmentTransactionExtended.commit();
            }
        }

        private class MyArrayAdapter extends ArrayAdapter<String> {
            public MyArrayAdapter(Context context, int textViewResourceId, String[] objects) {
                super(context, textViewResourceId, objects);
            }

            public boolean isEnabled(int position) {
                return super.isEnabled(position);
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                View v;
                if (position != getCount() - 1) {
                    v = LayoutInflater.from(sActivity).inflate(R.layout.list_item_middle, null);
                    TextView textView = (TextView) v.findViewById(R.id.list_item_middle_text);
                    textView.setText(getItem(position));
                } else {
                    v = LayoutInflater.from(sActivity).inflate(R.layout.list_item_cancel, null);
                    TextView textView = (TextView) v.findViewById(R.id.list_item_cancel_text);
                    textView.setText(getItem(position));
                }
                return v;
            }
        }
    }

    /**
     * 获取新评论List数据
     */
    public class MyAsyncTask extends AsyncTask<String, Integer, String> {
        private boolean bClear = false;
        private List<NewPingBlock> newBlocks = new ArrayList<NewPingBlock>();

        @Override
        protected String doInBackground(String... params) {
            loadData();
            return "";
        }

        /**
         * 从网络获取新评论列表数据
         */
        private void loadData() {
            progressBar.setVisibility(View.VISIBLE);
            HttpClient httpClient = new DefaultHttpClient();
            // Connect, socket-read and connection-manager waits are each limited to 3000 ms. A
            // timeout surfaces as an IOException and yields no rows.
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 3000);
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000);
            ConnManagerParams.setTimeout(httpClient.getParams(), 3000);
            HttpPost httpPost = new HttpPost(strUrl);
            List<NameValuePair> myParams = new ArrayList<NameValuePair>();
            // The user ID comes from shared preferences under "ysUserID"; beginTime carries the
            // paging cursor.
            String strUserId = YSFunctions.getSharedPreferences(sActivity, "ysUserID");
            myParams.add(new BasicNameValuePair("userId", strUserId));
            myParams.add(new BasicNameValuePair("beginTime", strTimeBegin));
            myParams.add(new BasicNameValuePair("osType", "ysANDROID"));
            try {
                HttpEntity entity = new UrlEncodedFormEntity(myParams, "UTF-8");
                httpPost.setEntity(entity);
                HttpResponse httpResponse = httpClient.execute(httpPost);
                // A non-200 status parses nothing and leaves bReload as it was, but onPostExecute
                // still runs and ends the refresh indicator.
                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                    if (bReload) {
                        bClear = true;
                        bReload = false;
                    }
                    // Parses when the body is non-empty, when clearing, or when there are no rows
                    // yet. An empty body that reaches the parser throws JSONException, which is
                    // caught and adds nothing. An empty body in any other case means there is
                    // nothing newer, so bHaveLoadAll is set.
                    if (!result.isEmpty() || bClear || listPing.size() == 0) {
                        try {
                            JSONArray arrTopics = new JSONArray(result);
                            for (int i = 0; i < arrTopics.length(); i++) {
                                JSONObject blockDir = arrTopics.getJSONObject(i);
                                NewPingBlock block = new NewPingBlock();
                                block.strUserID = blockDir.getString("ysPingUserID");
                                block.strNickname = blockDir.getString("ysUserNickname");
                                block.strPingTime = blockDir.getString("ysPingTime");
                                block.strTopicID = blockDir.getString("ysTopicID");
                                block.strTopicUserID = blockDir.getString("ysTopicUserID");
                                block.strTopicType = blockDir.getString("ysTopicType");
                                block.strTopicContent = blockDir.getString("ysTopicContent");
                                block.strPingContent = blockDir.getString("ysDiscussContent");
                                block.bIsAt = blockDir.getBoolean("ysIsAt");
                                block.imageCount = blockDir.getInt("ysImageCount");
                                // Overwritten for every row, so after the loop the cursor holds
                                // the last row's time in server order.
                                strTimeBegin = block.strPingTime;
                                //头像
                                String strUserPhotoURL = String.format("%s%s", "http://server.example:9999/", blockDir.get("ysUserPhoto"));
                                String[] arrTemp = strUserPhotoURL.split("/");
                                String strUserPhoto = String.format("%s%s", "/data/data/com.fenvoza.campus_ads/files/temp/", arrTemp[arrTemp.length - 1]);
                                block.strImgHead = strUserPhoto;
                                block.strImageHeadUrl = strUserPhotoURL;
                                //图片
                                String strTopicImageURL = String.format("%s%stb0.jpg", "http://server.example:9999/", blockDir.get("ysTopicImage"));
                                arrTemp = strTopicImageURL.split("/");
                                String strTopicImageTemp = String.format("%s%s%s%s", "/data/data/com.fenvoza.campus_ads/files/temp/", arrTemp[arrTemp.length - 4], arrTemp[arrTemp.length - 2], arrTemp[arrTemp.length - 1]);
                                block.strTopicImage = strTopicImageTemp;
                                block.strTopicImageUrl = strTopicImageURL;
                                newBlocks.add(block);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        bHaveLoadAll = true;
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

        @Override
        protected void onPostExecute(String result) {
            if (bClear) {
                listPing.clear();
            }
            for (NewPingBlock block : newBlocks) {
                if (!isExistID(block))
                    listPing.add(block);
            }
            // The UI is updated only once the adapter exists: the clear button is enabled exactly
            // when rows remain, and the empty label is shown exactly when none do.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                progressBar.setVisibility(View.INVISIBLE);
                //根据列表大小，判断是否禁用清除按钮
                if (listPing.size() <= 0) {
                    btnClear.setEnabled(false);
                } else {
                    btnClear.setEnabled(true);
                }
                //显示暂无新评论
                if (listPing.size() == 0) {
                    labNoPing.setVisibility(View.VISIBLE);
                } else
                    labNoPing.setVisibility(View.INVISIBLE);
                // Ends the pull-down or pull-up indicator whether or not the fetch produced rows.
                listView.onRefreshComplete();
                if (bHaveLoadAll) {
                    bHaveLoadAll = false;
                    YSFunctions.popView(sActivity, "已加载全部帖子");
                }
            }
            super.onPostExecute(result);
        }

        /**
         * 判断是否存在数据
         */
        Boolean isExistID(NewPingBlock blockT) {
            for (int i = 0; i < listPing.size(); i++) {
                NewPingBlock block = listPing.get(i);
                if (block.strUserID.equals(blockT.strUserID) && block.strPingTime.equals(blockT.strPingTime)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Builds the adapter over the shared listPing and starts the first fetch immediately. Both
     * pull directions refresh: a pull-down sets bReload and resets the cursor so the list is
     * replaced from the present, while a pull-up keeps the cursor to append older rows.
     */
    private void initListView(View view) {
        adapter = new MyListAdapter(sActivity, 0, listPing);
        listView = (PullToRefreshListView) view.findViewById(R.id.fragment_new_pinglun_listView);
        adapter.loadData();
        //设置PullToRefresh属性
        listView.setMode(PullToRefreshBase.Mode.BOTH);//上拉下拉都能刷新
        //设置指示器
        initIndicator();
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                Log.d("TAG", "onPullDownToRefresh");
                bReload = true;
                strTimeBegin = YSFunctions.getCurrentTime();
                adapter.loadData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                Log.d("TAG", "onPullUpToRefresh");
                adapter.loadData();
            }

        });
        handlerItemClicked();
        handlerItemLongPressed();
    }

    /**
     * 设置指示器
     */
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

    /**
     * 点击标题左边监听事件
     */
    private void handlerBack(View view) {
        // Closes the whole host activity, with a slide-right transition, rather than popping this
        // fragment.
        ImageView back = (ImageView) view.findViewById(R.id.new_pinglun_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sActivity.finish();
                sActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });
    }

    /**
     * 清除列表数据
     */
    private void handlerClear(View view) {
        // Asks for confirmation only when rows exist. On confirm, the list is emptied locally and
        // updateServerPing(-1) tells the server to clear all of the user's comments.
        btnClear = (Button) view.findViewById(R.id.new_pinglun_clear);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listPing.size() > 0) {
                    final AlertDialog alertDialog = new AlertDialog.Builder(sActivity).create();
                    alertDialog.setTitle("提醒");
                    alertDialog.setMessage("确定要删除所有新评论的显示？");
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            listPing.clear();
                            labNoPing.setVisibility(View.VISIBLE);
                            adapter.notifyDataSetChanged();
                            updateServerPing(-1);
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }

            }
        });
    }

    /**
     * 点击item跳转事件,跳转至话题详情页面
     */
    private void handlerItemClicked() {
        // The position is shifted by one to skip the refreshable ListView's header row. The detail
        // screen receives the commenter, topic owner, topic ID, topic type, and type 0.
        listView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!bLongPressed) {
                    NewPingBlock block = listPing.get(position - 1);
                    Intent intent = new Intent(sActivity, MessageTopicDetailActivity.class);
                    intent.putExtra(TopicDetail.TAG_User_ID_Zan, block.strUserID);
                    intent.putExtra(TopicDetail.TAG_User_ID, block.strTopicUserID);
                    intent.putExtra(TopicDetail.TAG_Topic_ID, block.strTopicID);
                    intent.putExtra(TopicDetail.TAG_Topic_Type, block.strTopicType);
                    intent.putExtra(TopicDetail.TAG_Type, 0);
                    startActivity(intent);
                    AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
                    Log.d("LongPress", "setOnItemClickListener is Called!");
                }
                // Reset unconditionally, so only the single click right after a long press is
                // suppressed.
                bLongPressed = false;
            }
        });
    }

    /**
     * item 长按监听事件
     */
    private void handlerItemLongPressed() {
        // Returns false, so the event is not consumed and the ListView also delivers a click;
        // bLongPressed is what stops that click from opening the topic. The index is shifted by
        // one for the header row, as in the click handler.
        listView.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                final int index = position - 1;
                bLongPressed = true;
                Log.d("LongPress", "setOnItemLongClickListener is Called!");
                final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(sActivity).create();
                dialog.setTitle("提醒");
                dialog.setMessage("您确定要删除该条评论的显示？");
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateServerPing(index);
                        dialog.dismiss();
                    }
                });
                dialog.show();
                return false;
            }
        });
    }

    /**
     * 更新评论状态，position 小于 0 时清除全部
     */
    private void updateServerPing(final int position) {
        // A non-negative position posts that row's identifiers. A negative one posts a block with
        // only strTopicUserID set to the signed-in user, while its other fields stay null; the
        // clear-all path uses this.
        NewPingBlock blockTemp = null;
        if (position >= 0) {
            blockTemp = listPing.get(position);
        } else {
            blockTemp = new NewPingBlock();
            blockTemp.strTopicUserID = YSFunctions.getSharedPreferences(sActivity, "ysUserID");
        }
        final NewPingBlock finalBlockTemp = blockTemp;
        // The block is handed to YSThread and read back in run() through its object field, so the
        // request still has the row's data after the row is removed below.
        new YSThread(finalBlockTemp) {
            @Override
            public void run() {
                NewPingBlock block = (NewPingBlock) object;
                HttpClient httpClient = new DefaultHttpClient();
                HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 3000);
                HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000);
                ConnManagerParams.setTimeout(httpClient.getParams(), 3000);
                HttpPost httpPost = new HttpPost("http://server.example:9999/UpdatePing.ashx");
                List<NameValuePair> myParams = new ArrayList<NameValuePair>();
                myParams.add(new BasicNameValuePair("topicUserID", block.strTopicUserID));
                myParams.add(new BasicNameValuePair("pingUserID", block.strUserID));
                myParams.add(new BasicNameValuePair("topicID", block.strTopicID));
                myParams.add(new BasicNameValuePair("pingTime", block.strPingTime));
                myParams.add(new BasicNameValuePair("osType", "ysANDROID"));
                try {
                    HttpEntity entity = new UrlEncodedFormEntity(myParams, "UTF-8");
                    httpPost.setEntity(entity);
                    HttpResponse httpResponse = httpClient.execute(httpPost);
                    if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                        // The reply is only logged: "2001" is logged as failure, "2101" as
                        // success, and anything else verbatim. Nothing is shown to the user and
                        // the list is not restored on failure.
                        if (result.equals("2001")) {
                            Log.d("PingLunFragment", "更新评论状态失败！");
                        } else if (result.equals("2101")) {
                            Log.d("PingLunFragment", "更新评论状态成功！");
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

        // The row is removed right away without waiting for the server; the clear-all path has
        // already emptied the list in its own handler.
        if (position >= 0) {
            listPing.remove(position);
            if (listPing.size() == 0) {
                labNoPing.setVisibility(View.VISIBLE);
            }
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * One row of the list, filled from the JSON in MyAsyncTask. strImgHead and strTopicImage are
     * local cache paths, and the *Url fields are the matching remote addresses.
     */
    private class NewPingBlock {
        public String strUserID;//评论者ID
        public String strNickname;
        public String strImgHead;
        public String strPingTime;
        public String strTopicID;
        public String strImageHeadUrl;
        public String strTopicUserID;
        public String strTopicType;
        public String strTopicContent;
        public String strPingContent;
        public boolean bIsAt;
        public String strTopicImage;
        public String strTopicImageUrl;
        public int imageCount;
    }

}
