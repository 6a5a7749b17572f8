/*
 * First step of picking an address for either the birthplace (type 0) or the current residence
 * (type 1) stored in BasicUserInfoFragment.ysNewUserInfo. The screen lists YSArea.listProvinces.
 * Tapping a row writes that province's name into the matching field and swaps this fragment in
 * fragment_container_province for a CityFragment, passing on the type and the province's index.
 * The back icon instead copies province, city and town for that type from ysOldUserInfo back into
 * ysNewUserInfo, sets BasicUserInfoFragment.nType to 1 and finishes the activity. The type is kept
 * in a field and also in the arguments under Mine2Activity.TAG_TYPE, so onAttach can restore it.
 */
package com.fenvoza.campus_ads.mine;

import android.annotation.SuppressLint;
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

public class ProvinceFragment extends Fragment {

    private Activity sActivity;
    private FragmentManager fragmentManager;
    /**
     * Selects which fields are written: 0 the birth fields, 1 the living fields; any other value
     * writes neither.
     */
    private int nType = 0;//0:生源地 1:现居地
    private GroupListAdapter adapter = null;
    private ListView listView = null;
    private ImageView imgBack;
    private SharedPreferences sharedPreferences;

    public ProvinceFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        sActivity = activity;
        fragmentManager = sActivity.getFragmentManager();
        // Requires arguments holding TAG_TYPE; the two-argument constructor sets them, so an
        // instance made with the empty constructor needs setArguments before it is attached.
        nType = getArguments().getInt(Mine2Activity.TAG_TYPE);
    }

    @SuppressLint("ValidFragment")
    public ProvinceFragment(Activity activity, int type) {
        sActivity = activity;
        nType = type;
        fragmentManager = sActivity.getFragmentManager();
        // The type is also put into the arguments so that onAttach can restore nType when the
        // framework recreates the fragment.
        Bundle args = new Bundle();
        args.putInt(Mine2Activity.TAG_TYPE, type);
        setArguments(args);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_province, container, false);

        //Listview监听使用
        adapter = new GroupListAdapter(sActivity, 0, YSArea.listProvinces);
        listView = (ListView) view.findViewById(R.id.province_listView1);
        listView.setAdapter(adapter);
        handlerListItem();

        //back返回上一界面
        imgBack = (ImageView) view.findViewById(R.id.province_back);
        // Only registers the back icon's click listener; nothing is restored until the icon is
        // clicked.
        handlerBack();
        return view;
    }

    //返回
    private void handlerBack() {
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击返回后地址回到原始地址
                if (nType == 0) {
                    BasicUserInfoFragment.ysNewUserInfo.ysBirthProvince = BasicUserInfoFragment.ysOldUserInfo.ysBirthProvince;
                    BasicUserInfoFragment.ysNewUserInfo.ysBirthCity = BasicUserInfoFragment.ysOldUserInfo.ysBirthCity;
                    BasicUserInfoFragment.ysNewUserInfo.ysBirthTown = BasicUserInfoFragment.ysOldUserInfo.ysBirthTown;
                } else if (nType == 1) {
                    BasicUserInfoFragment.ysNewUserInfo.ysLiveProvince = BasicUserInfoFragment.ysOldUserInfo.ysLiveProvince;
                    BasicUserInfoFragment.ysNewUserInfo.ysLiveCity = BasicUserInfoFragment.ysOldUserInfo.ysLiveCity;
                    BasicUserInfoFragment.ysNewUserInfo.ysLiveTown = BasicUserInfoFragment.ysOldUserInfo.ysLiveTown;
                }
                // Set to 1 on this exit whatever nType is here.
                BasicUserInfoFragment.nType = 1;
                sActivity.finish();
                sActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });

    }

    private void handlerListItem() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the same list the adapter shows, so it maps straight to a
                // province; only its name is stored, and the index is handed on for the city step.
                YSProvince selectProvice = YSArea.listProvinces.get(position);
                if (nType == 0) {//0:生源地
                    BasicUserInfoFragment.ysNewUserInfo.ysBirthProvince = selectProvice.name;
                } else if (nType == 1) {//1:现居住地
                    BasicUserInfoFragment.ysNewUserInfo.ysLiveProvince = selectProvice.name;
                }
                //进入City
                createFragmentCity(nType, position);
            }
        });
    }

    //创建City对象
    private void createFragmentCity(int type, int provinceIndex) {
        // The fragment now in the container is the source of the animated swap to the city list.
        Fragment srcFragment = fragmentManager.findFragmentById(R.id.fragment_container_province);
        Fragment destinationFragment = new CityFragment(sActivity, type, provinceIndex);
        android.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Wraps the plain transaction so the replacement with CityFragment in the same container
        // is animated; the transition must be chosen before commit.
        FragmentTransactionExtended fragmentTransactionExtended = new FragmentTransactionExtended(sActivity, fragmentTransaction,
                srcFragment, destinationFragment, R.id.fragment_container_province);
        fragmentTransactionExtended.addTransition(7);
        fragmentTransactionExtended.commit();
    }

    //1.自定义ListView适配器
    private class GroupListAdapter extends ArrayAdapter<YSProvince> {
        public GroupListAdapter(Context context, int resource, List<YSProvince> provinces) {
            super(context, resource, provinces);
        }

        @Override
        public boolean isEnabled(int position) {
            // Defers to ArrayAdapter, so every province row is clickable.
            return super.isEnabled(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated for every call and convertView is not reused; only the
            // province name is shown.
            View view = LayoutInflater.from(sActivity).inflate(R.layout.list_item_province, null);
            YSProvince province = getItem(position);
            TextView textView = (TextView) view.findViewById(R.id.list_item_province_value);
            textView.setText(province.name);
            return view;
        }
    }

}
