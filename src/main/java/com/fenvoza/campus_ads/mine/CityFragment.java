/*
 * Lists the cities of one province taken from YSArea.listProvinces, where nIndex picks the
 * province. Tapping a city stores its name in BasicUserInfoFragment.ysNewUserInfo, as the birth
 * city when nType is 0 or the live city when nType is 1. If the city has towns, a TownFragment
 * replaces this fragment in the same container. Otherwise the matching town field is cleared,
 * BasicUserInfoFragment.nType is set to 1 and the host activity is finished. The back arrow pops
 * the fragment back stack.
 */
package com.fenvoza.campus_ads.mine;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.desarrollodroide.libraryfragmenttransactionextended.FragmentTransactionExtended;
import com.fenvoza.campus_ads.Mine2Activity;
import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.YSArea;

import java.util.List;

public class CityFragment extends Fragment {
    private Activity sActivity;
    private FragmentManager fragmentManager;

    private ImageView imgBack;
    private int nType = 0;
    private int nIndex = 0;

    private GroupListAdapter adapter = null;
    private ListView listView = null;

    private List<YSCity> list = null;

    private SharedPreferences sharedPreferences;

    public CityFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        sActivity = activity;
        fragmentManager = sActivity.getFragmentManager();
        // Type and index are read back from the arguments bundle so they are restored when the
        // system re-creates the fragment through the empty constructor; this requires arguments to
        // have been set before attach.
        nType = getArguments().getInt(Mine2Activity.TAG_TYPE);
        nIndex = getArguments().getInt(Mine2Activity.TAG_INDEX);
    }

    /**
     * Keeps type and index both in fields and in the arguments bundle, so onAttach can restore the
     * same values.
     */
    public CityFragment(Activity activity, int type, int index) {
        this.sActivity = activity;
        nType = type;
        nIndex = index;

        fragmentManager = sActivity.getFragmentManager();
        Bundle args = new Bundle();
        args.putInt(Mine2Activity.TAG_TYPE, type);
        args.putInt(Mine2Activity.TAG_INDEX, index);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 获取布局
        View view = inflater.inflate(R.layout.fragment_city, container, false);

        // The adapter is given this same list object, so a click position from the ListView
        // indexes the same city in list.
        list = YSArea.listProvinces.get(nIndex).listCity;
        adapter = new GroupListAdapter(sActivity, 0, list);
        listView = (ListView) view.findViewById(R.id.city_listView1);
        listView.setAdapter(adapter);
        handlerListItem();

        imgBack = (ImageView) view.findViewById(R.id.city_back);
        handlerBack();

        return view;
    }

    private void handlerBack() {
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentManager.popBackStack();
            }
        });
    }

    private void handlerListItem() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 先保存市
                final YSCity city = list.get(position);
                // Only types 0 (birth) and 1 (live) write anything; any other nType leaves the
                // user info untouched but still goes on to navigate.
                if (nType == 0) {
                    BasicUserInfoFragment.ysNewUserInfo.ysBirthCity = city.name;
                } else if (nType == 1) {
                    BasicUserInfoFragment.ysNewUserInfo.ysLiveCity = city.name;
                }

                // 判断有无下级数据
                if (city.listTown.size() > 0) {
                    createFragmentTown(nType, nIndex, position);
                } else {
                    if (nType == 0) {
                        BasicUserInfoFragment.ysNewUserInfo.ysBirthTown = "";
                    } else if (nType == 1) {
                        BasicUserInfoFragment.ysNewUserInfo.ysLiveTown = "";
                    }

                    // 通知基本资料页面操作完成了
                    BasicUserInfoFragment.nType = 1;

                    // 关闭页面
                    sActivity.finish();
                    sActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                }
            }
        });
    }

    private void createFragmentTown(int nType, int index, int indexCity) {
        // The fragment currently shown in fragment_container_province is passed as the outgoing
        // side of the animated swap, and the new TownFragment is placed in that same container.
        Fragment srcFragment = fragmentManager.findFragmentById(R.id.fragment_container_province);
        Fragment destinationFragment;
        destinationFragment = new TownFragment(sActivity, nType, index, indexCity);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        FragmentTransactionExtended fragmentTransactionExtended = new FragmentTransactionExtended(sActivity, fragmentTransaction, srcFragment, destinationFragment, R.id.fragment_container_province);
        fragmentTransactionExtended.addTransition(7);
        fragmentTransactionExtended.commit();
    }

    private class GroupListAdapter extends ArrayAdapter<YSCity> {
        public GroupListAdapter(Context context, int resource, List<YSCity> objects) {
            super(context, resource, objects);
        }

        @Override
        public boolean isEnabled(int position) {
            return super.isEnabled(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view is inflated for every position and convertView is not reused, so each
            // row starts from the layout defaults.
            View view = LayoutInflater.from(sActivity).inflate(R.layout.list_item_province, null);

            YSCity city = getItem(position);

            TextView textView = (TextView) view.findViewById(R.id.list_item_province_value);
            textView.setText(city.name);

            ImageView imgRight = (ImageView) view.findViewById(R.id.list_item_province_arrow);
            // The arrow is hidden for cities without towns, matching the click handler, which
            // finishes the activity for them instead of opening a town list.
            if (city.listTown.size() <= 0) {
                imgRight.setVisibility(View.INVISIBLE);
            }

            return view;
        }
    }
}
