/*
 * Shows the logged-in user's "mine" page: a ListView whose header displays the profile background,
 * round avatar, nickname, signature and topic, following and fan counts, followed by a grouped
 * menu. Header values are read once per view creation from the "userInfo" preferences and from
 * image files in the app's files directory. Every tap on a header link or an enabled menu row
 * starts MineActivity with an index extra that picks the screen to show, then sets the push-left
 * animations through AnimCommon. GroupListAdapter renders the menu and treats the strings listed
 * in listTag as disabled group separators.
 */
package com.fenvoza.campus_ads.mine;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvoza.campus_ads.AnimCommon;
import com.fenvoza.campus_ads.MineActivity;
import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.YSImageHandler;
import com.fenvoza.campus_ads.find.MyPageFragment;
import com.fenvoza.campus_ads.ysclasses.YSDeviceInfo;
import com.fenvoza.campus_ads.ysclasses.YSFunctions;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds its view in onCreateView by first filling the menu and adapter, then wiring item clicks
 * on the same ListView.
 */
public class MineHaveLoginFragment extends Fragment {

    /**
     * Menu rows in display order; separators and real entries are mixed, so adapter positions
     * depend on this exact order.
     */
    private List<String> list = new ArrayList<String>();
    /**
     * Strings that mark separator rows; any row whose text equals one of these is treated as a
     * separator by the adapter.
     */
    private List<String> listTag = new ArrayList<String>();

    /**
     * Assigned only when the header view inflates, and read right after for the nickname,
     * signature and counts.
     */
    private SharedPreferences sharedPreferences;
    private GroupListAdapter adapter = null;
    /**
     * Host activity used for inflation, preferences, intents and screen width; set either by the
     * first constructor or by onAttach.
     */
    private Activity sActivity;
    private ListView listView = null;
    private FragmentManager fragmentManager;

    /**
     * Stores the activity immediately; onAttach assigns it again when the fragment is attached.
     */
    public MineHaveLoginFragment(Activity activity) {
        sActivity = activity;
        fragmentManager = sActivity.getFragmentManager();
    }

    /**
     * Public no-argument constructor, which the platform uses when it re-creates the fragment;
     * sActivity then comes only from onAttach.
     */
    public MineHaveLoginFragment() {
    }

    /**
     * Runs before onCreateView, so sActivity is set here even when the no-argument constructor was
     * used.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        sActivity = activity;
        fragmentManager = sActivity.getFragmentManager();
    }

    /**
     * Order matters: initListView assigns the listView field that handlerItems then receives.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mine_have_login, container, false);

        initListView(view);
        handlerItems(listView);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /*
        初始化ListView，并更改ListView布局的上外边界
     */
    public void initListView(View view) {
        // The lists are fields and onCreateView can run again for the same instance, so without
        // clearing, every rebuild would append a second copy of the menu.
        if (list.size() != 0) list.clear();
        if (listTag.size() != 0) listTag.clear();

        /*
            空的StartItem，作用是为了更改上外边界
         */
        list.add("A");
        listTag.add("A");

        list.add("官方活动");
        list.add("B");
        listTag.add("B");

        list.add("帖子收藏");
        list.add("地址管理");

        list.add("C");
        listTag.add("C");

        list.add("设置");

        // Resulting adapter positions: 0 A, 1 官方活动, 2 B, 3 帖子收藏, 4 地址管理, 5 C, 6 设置; separators sit
        // at 0, 2 and 5.
        adapter = new GroupListAdapter(sActivity, list, listTag);

        listView = (ListView) view.findViewById(R.id.mine_have_login_listView1);

        int screenWidth = YSDeviceInfo.getScreenWidth(sActivity);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) listView.getLayoutParams();
        // Pulls the list up by a third of the screen width; Java integer division truncates toward
        // zero, so a width of 1080 or 1081 gives a top margin of -360.
        layoutParams.setMargins(0, screenWidth * -1 / 3, 0, 0);
        listView.setLayoutParams(layoutParams);

        // The header is added before setAdapter, which older platform versions require for
        // addHeaderView.
        handlerHeaderView(listView);

        listView.setAdapter(adapter);

    }

    /*
        加载HeaderView
     */
    private void handlerHeaderView(ListView listView) {
        // Inflated without a parent because ListView itself takes ownership when the view is added
        // as a header.
        View headView = LayoutInflater.from(sActivity).inflate(R.layout.mine_have_login_upside, null);
        if (headView != null) {
            listView.addHeaderView(headView);
            sharedPreferences = sActivity.getSharedPreferences("userInfo", Context.MODE_PRIVATE);

            int screenWidth = YSDeviceInfo.getScreenWidth(sActivity);

            //----1、头部背景----//
            ImageView imageBgView = (ImageView) headView.findViewById(R.id.mine_have_login_upside_bg);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageBgView.getLayoutParams();
            // With a 1080 width the background is 720 high, so after the -360 list margin its
            // upper half lies above the list's laid-out top.
            layoutParams.height = screenWidth * 2 / 3; //高度为屏幕宽度的2/3
            imageBgView.setLayoutParams(layoutParams);
            Bitmap bmp = BitmapFactory.decodeFile("/data/data/com.fenvoza.campus_ads/files/UserHeadPhotoBgFileXu.jpg");
            // decodeFile returns null when the file is missing or cannot be decoded, so the
            // default background file is tried; if that also fails, the image view is cleared.
            if (bmp == null)
                bmp = BitmapFactory.decodeFile("/data/data/com.fenvoza.campus_ads/files/UserHeadPhotoBgFileDefaultXu.jpg");
            imageBgView.setImageBitmap(bmp);

            //----2、头像----//
            ImageView imgHead = (ImageView) headView.findViewById(R.id.mine_have_login_upside_imgHead);
            Bitmap bmpHead = BitmapFactory.decodeFile("/data/data/com.fenvoza.campus_ads/files/userHeadPhoto.jpg");
            // No saved photo falls back to the bundled default_head drawable, so the avatar is
            // converted even without a local file.
            if (bmpHead == null)
                bmpHead = BitmapFactory.decodeResource(sActivity.getResources(), R.drawable.default_head);

            // Sized from the avatar view's layout height, with a 3.0 border drawn in dark grey at
            // alpha 200 of 255.
            bmpHead = YSImageHandler.toCircleBitmapWithBorder(bmpHead, imgHead.getLayoutParams().height, 3.0F, Color.argb(200, 50, 50, 50));
            imgHead.setImageBitmap(bmpHead);

            //----3、其中文本的父布局----//
            LinearLayout linearLayoutUpside = (LinearLayout) headView.findViewById(R.id.mine_have_login_upside_margin);
            LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) linearLayoutUpside.getLayoutParams();
            layoutParams2.height = screenWidth / 3;
            // For a 1080 width this gives a 360-high text block offset 360 from the top of its
            // parent, matching the 720-high background split into two halves.
            layoutParams2.setMargins(0, screenWidth / 3, 0, 0);
            linearLayoutUpside.setLayoutParams(layoutParams2);
            // The whole nickname and signature block opens the profile info screen, not just the
            // text.
            linearLayoutUpside.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(sActivity, MineActivity.class);
                    intent.putExtra(MineActivity.TAG_INDEX_FRAGMENT, MineActivity.KEY_MINEINFO_FRAGMENT);
                    startActivity(intent);
                    AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
                }
            });

            //----4、昵称----//
            TextView labNickname = (TextView) headView.findViewById(R.id.mine_have_login_upside_textNickname);
            // An empty string is shown when the key was never stored.
            labNickname.setText(sharedPreferences.getString("ysUserNickname", ""));

            //----5、个性签名----//
            TextView labSignature = (TextView) headView.findViewById(R.id.mine_have_login_upside_textSignature);
            labSignature.setText(sharedPreferences.getString("ysUserSignature", ""));

            /*
                话题
            */
            int num = 0;
            TextView labTopicTitle = (TextView) headView.findViewById(R.id.mine_have_login_upside_topicTitle);
            TextView labTopic = (TextView) headView.findViewById(R.id.mine_have_login_upside_topicValue);
            // Starts from zero and is clamped below, so a negative stored value still displays as
            // 0.
            num += YSFunctions.getSharedPreferencesInt(sActivity, "ysTopicCount");//从本地读取话题数量
            if(num < 0)
                num = 0;
            labTopic.setText(String.valueOf(num));
            // Title and value each get their own listener instance; both start the same screen.
            labTopicTitle.setOnClickListener(new TopicOnClick());
            labTopic.setOnClickListener(new TopicOnClick());

            /*
                关注
             */
            TextView labFocusTitle = (TextView) headView.findViewById(R.id.mine_have_login_upside_focusTitle);
            TextView labFocus = (TextView) headView.findViewById(R.id.mine_have_login_upside_focusValue);
            // The following and fan counts are read directly from "userInfo" with a default of 0
            // and are not clamped.
            labFocus.setText(String.valueOf(sharedPreferences.getInt("ysFocusCount", 0)));
            labFocusTitle.setOnClickListener(new FocusOnClick());
            labFocus.setOnClickListener(new FocusOnClick());

            /*
                粉丝
             */
            TextView labFansTitle = (TextView) headView.findViewById(R.id.mine_have_login_upside_fansTitle);
            TextView labFans = (TextView) headView.findViewById(R.id.mine_have_login_upside_fansValue);
            labFans.setText(String.valueOf(sharedPreferences.getInt("ysFansCount", 0)));
            labFans.setOnClickListener(new FansOnClick());
            labFansTitle.setOnClickListener(new FansOnClick());
        }
    }

    /**
     * 加載子項
     *
     * @param listView
     */
    private void handlerItems(ListView listView) {
        // Click positions include the header at 0, so each case is one higher than the adapter
        // position: 2 maps to adapter row 1, 4 to 3, 5 to 4 and 7 to 6.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Separator rows are disabled by the adapter and the header has no case, so only
                // these four positions start a screen.
                switch (position) {
                    case 2: //"官方活动"
                        createFragment(MineActivity.KEY_MINE_DAREN_LEVEL_FRAGMENT);
                        break;
                    case 4: //"帖子收藏"
                        createFragment(MineActivity.KEY_MINE_TOPIC_FAVORITE_FRAGMENT);
                        break;
                    case 5: //"地址管理"
                        createFragment(MineActivity.KEY_MINE_ADDRESS_OP_FRAGMENT);
                        break;

                    case 7: //"设置"
                        createFragment(MineActivity.KEY_MINE_SETUP_FRAGMENT);
                        break;
                }
            }

            // The index extra tells MineActivity which screen to open; the animation is set after
            // startActivity, the same order used by every listener here.
            private void createFragment(int index) {
                Intent intent = new Intent(sActivity, MineActivity.class);
                intent.putExtra(MineActivity.TAG_INDEX_FRAGMENT, index);
                startActivity(intent);
                AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
            }
        });
    }

    //粉丝监听
    private class FansOnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(sActivity, MineActivity.class);
            intent.putExtra(MineActivity.TAG_INDEX_FRAGMENT, MineActivity.KEY_MINE_FANS_FRAGMENT);
            // Passes the stored user ID under the key MyPageFragment uses, so the fan list opens
            // for the current user.
            intent.putExtra(MyPageFragment.User_ID, YSFunctions.getSharedPreferences(sActivity, "ysUserID"));
            startActivity(intent);
            AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    //关注监听
    private class FocusOnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(sActivity, MineActivity.class);
            // Same pattern as the fan listener, but opens the following list for the stored user
            // ID.
            intent.putExtra(MineActivity.TAG_INDEX_FRAGMENT, MineActivity.KEY_MINE_FOCUS_FRAGMENT);
            intent.putExtra(MyPageFragment.User_ID, YSFunctions.getSharedPreferences(sActivity, "ysUserID"));
            startActivity(intent);
            AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    //话题监听
    private class TopicOnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(sActivity, MineActivity.class);
            // Opens the topic list for the stored user ID; the header's topic title and value both
            // use this listener.
            intent.putExtra(MineActivity.TAG_INDEX_FRAGMENT, MineActivity.KEY_MINE_TOPIC_FRAGMENT);
            intent.putExtra(MyPageFragment.User_ID, YSFunctions.getSharedPreferences(sActivity, "ysUserID"));
            startActivity(intent);
            AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    /*
        继承于ArrayAdapter，作用是ListView中部分item显示时没有“下一页”标志，并且不可点击
     */
    private static class GroupListAdapter extends ArrayAdapter<String> {

        /**
         * The same list object the fragment fills, so separator checks see the fragment's current
         * tags.
         */
        private List<String> listTag = null;

        public GroupListAdapter(Context context, List<String> objects, List<String> tags) {
            // Resource id 0 is passed because getView inflates its own layouts and never uses
            // ArrayAdapter's default row.
            super(context, 0, objects);
            this.listTag = tags;
        }

        /**
         * Separators compare by string equality, so a real entry that matches a tag string would
         * also become unclickable.
         */
        @Override
        public boolean isEnabled(int position) {
            // 分组标签项不可点击
            return listTag.contains(getItem(position)) ? false : super.isEnabled(position);
        }

        /**
         * Two view types keep the ListView from recycling a separator layout into an entry row, or
         * the reverse, so the cached holder always matches its layout.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return listTag.contains(getItem(position)) ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.i("message", "This is position:" + position);
            ViewHolder holder = null;

            // The layout is chosen from the same separator test that getItemViewType uses, so a
            // recycled view always has the expected layout.
            if (convertView == null) {
                Log.d("message", "convertView == null,Then inflate and findViewById");

                if (listTag.contains(getItem(position))) //分组标签项
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.group_list_item_tag, null);
                else
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_base, null);

                // On a separator layout the icon or title lookups may find nothing; they are only
                // used at entry positions below.
                holder = new ViewHolder();
                holder.imgIcon = (ImageView) convertView.findViewById(R.id.imgLeft);
                holder.labTitle = (TextView) convertView.findViewById(R.id.group_list_item_text);

                convertView.setTag(holder);
            } else {
                Log.d("message", "convertView != null,Then findViewById(get Holder)");
                holder = (ViewHolder) convertView.getTag();
            }

            if (convertView != null) {
                Log.d("message", "convertView != null,Then SetValue");

                // Positions here are adapter positions, without the header offset used in
                // onItemClick. Each entry row sets its icon every time, so a recycled row never
                // keeps another row's icon.
                if (position == 1)
                    holder.imgIcon.setImageResource(R.drawable.mine_daren);
                else if (position == 3)
                    holder.imgIcon.setImageResource(R.drawable.mine_favorite);
                else if (position == 4)
                    holder.imgIcon.setImageResource(R.drawable.mine_address);
                else if (position == 6)
                    holder.imgIcon.setImageResource(R.drawable.mine_setup);

                // The title is set only at the listed non-separator positions, using the row's
                // string from the list.
                if(   position != 0 //分组标签项不显示标题
                   && position != 2
                   && position != 5
                   && position != 7)
                    holder.labTitle.setText(getItem(position));
            }

            return convertView;
        }

        /**
         * Caches the icon and title views on each row view through setTag, so recycled rows skip
         * findViewById.
         */
        static class ViewHolder {
            public ImageView imgIcon = null;
            public TextView labTitle = null;
        }
    }
}
