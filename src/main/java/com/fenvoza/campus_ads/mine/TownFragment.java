/*
 * Lists the towns of one city, picked by province and city index from the static
 * YSArea.listProvinces tree, and records the tapped town on the user info being edited. The type
 * and both indices travel in the fragment arguments, so onAttach can restore what the
 * four-argument constructor stored. A tap writes the town into
 * BasicUserInfoFragment.ysNewUserInfo, sets BasicUserInfoFragment.nType to 1 and closes the
 * activity. The back image only pops the fragment back stack.
 */
package com.fenvoza.campus_ads.mine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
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

import com.fenvoza.campus_ads.Mine2Activity;
import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.YSArea;

import java.util.List;

public class TownFragment extends Fragment {
	
	private Activity sActivity = null;
	private FragmentManager fragmentManager = null;
	
	// 布局
	private ImageView imgBack;
	
	// SharedPreferences
	private SharedPreferences sharedPreferences;
	
	/**
	 * 0 stores a birth town and 1 a living town; any other value stores nothing but still closes
	 * the screen.
	 */
	private int nType = 0;
	private int nIndexP = 0;
	private int nIndexC = 0;
	
	private GroupListAdapter adapter = null;
	private ListView listView = null;
	private List<String> list = null;


	public TownFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		sActivity = activity;
		fragmentManager = sActivity.getFragmentManager();
		// Reads back the values the four-argument constructor put into the arguments under
		// Mine2Activity's keys, so a fragment rebuilt through the no-argument constructor keeps
		// them.
		nType = getArguments().getInt(Mine2Activity.TAG_TYPE);
		nIndexP = getArguments().getInt(Mine2Activity.TAG_INDEX);
		nIndexC = getArguments().getInt(Mine2Activity.TAG_INDEX2);
	}

	public TownFragment(Activity activity, int type, int indexP, int indexC)
	{
		sActivity = activity;
		
		nType = type;
		nIndexP = indexP;
		nIndexC = indexC;

		fragmentManager = sActivity.getFragmentManager();
		Bundle args = new Bundle();
		args.putInt(Mine2Activity.TAG_TYPE, type);
		args.putInt(Mine2Activity.TAG_INDEX, indexP);
		args.putInt(Mine2Activity.TAG_INDEX2, indexC);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_town, container,
				false);
		
		// 取得所选市下的镇列表
		list = YSArea.listProvinces.get(nIndexP).listCity.get(nIndexC).listTown;
		
		adapter = new GroupListAdapter(sActivity, 0, list);
		listView = (ListView) view.findViewById(R.id.town_listView1);
		listView.setAdapter(adapter);
		
		// 监听事件
		handlerListItem();
		
		// 返回按钮处理
		imgBack = (ImageView) view.findViewById(R.id.town_back);
		
		// 监听事件
		handlerBack();
		
		return view;
	}
	
	private void handlerBack() {
		// 处理“返回”按钮事件
		imgBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// 返回栈
				fragmentManager.popBackStack();
			}});
	}
	
	private void handlerListItem() {
		
		listView.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            	
	            	// The position indexes list directly because every row is enabled and rows
	            	// appear in list order.
	            	String strTown = list.get(position);
	            	if (nType==0) {
	            		BasicUserInfoFragment.ysNewUserInfo.ysBirthTown = strTown;
	            	}else if(nType==1) {
	            		BasicUserInfoFragment.ysNewUserInfo.ysLiveTown = strTown;
	            	}
	            	
	            	BasicUserInfoFragment.nType = 1;
	            	sActivity.finish();
	    			// 添加activity切换时动画
	    			sActivity.overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
	            }
		});
		
		
	}
	
	// ListView适配器
	private class GroupListAdapter extends ArrayAdapter<String> {
		public GroupListAdapter(Context context, int resource, List<String> objects) {
			super(context, resource, objects);
		}


		@Override
		public boolean isEnabled(int position) {
			return super.isEnabled(position);
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			View v = null;
			
			// 加载布局文件
			v = LayoutInflater.from(sActivity).inflate(R.layout.list_item_province, null);
			// 镇名称
			String strNameProvince = getItem(position);
			TextView txt = (TextView)v.findViewById(R.id.list_item_province_value);
			txt.setText(strNameProvince);
			// 右边的箭头
			ImageView img = (ImageView)v.findViewById(R.id.list_item_province_arrow);
			img.setVisibility(View.INVISIBLE);
			
			return v;
		}
	}
}
