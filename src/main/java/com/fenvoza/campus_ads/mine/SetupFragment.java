/*
 * Shows the settings screen as a single ListView built from one flat string list, where
 * single-letter marker strings act as section headers. setData fills the rows and the marker tags,
 * and initListView wraps both in GroupListAdapter and routes clicks by row position. Depending on
 * the row, a click opens a detail fragment through createFragment, clears the image cache or opens
 * a web page. The back button closes the hosting activity. Row positions are hard-coded in three
 * places (the click switch, createFragment and getView), so they must stay in step with the order
 * built in setData.
 */
package com.fenvoza.campus_ads.mine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.desarrollodroide.libraryfragmenttransactionextended.FragmentTransactionExtended;
import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.mine.setup.AboutUsFragment;
import com.fenvoza.campus_ads.mine.setup.ContactUsFragment;
import com.fenvoza.campus_ads.mine.setup.FeedbackFragment;
import com.fenvoza.campus_ads.mine.setup.PrivacyFragment;
import com.fenvoza.campus_ads.mine.setup.UseHelpFragment;
import com.fenvoza.campus_ads.mine.setup.UserAgreementFragment;
import com.fenvoza.campus_ads.ysclasses.YSFunctions;

import java.util.ArrayList;
import java.util.List;

public class SetupFragment extends Fragment {

	/**
	 * Set by the Activity constructor and again by onAttach; the no-argument constructor leaves
	 * both null until onAttach runs.
	 */
	private Activity sActivity = null;
	private FragmentManager fragmentManager = null;

	private Button imgBack;
	
	private GroupListAdapter adapter = null;
	private ListView listView = null;
	
	// 各分组名
	private List<String> list = new ArrayList<String>();
	
	// 分组title的标记，用于改变非group类型的Item变为group
	private List<String> listTag = new ArrayList<String>();

	public SetupFragment()
	{
	}

	/**
	 * Lets a caller supply the activity before attachment; onAttach later overwrites both fields
	 * with the activity the fragment is actually attached to.
	 */
	public SetupFragment(Activity activity)
	{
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

		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_mine_setup, container,
				false);
		
		// 布局定位
		imgBack = (Button) view.findViewById(R.id.fragment_mine_setup_back);
		
		// 监听事件
		handlerBack();
		
		// 设置数据
		setData();
		
		// 布局初始化
		initListView(view);
		
		return view;
	}
	
	private void handlerBack() {
		// 处理“返回”按钮事件
		imgBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// overridePendingTransition applies to the transition started by finish(), so it
				// has to follow that call directly.
				sActivity.finish();
				// 添加activity切换时动画
				sActivity.overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
			}});
	}
	
	
	private void initListView(View view) {

		// The adapter takes the same list and listTag objects that setData has just filled, since
		// onCreateView calls setData before this method.
		adapter = new GroupListAdapter(sActivity, list, listTag);
		listView = (ListView) view.findViewById(R.id.list_mine_setup);
		listView.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            	
	            	// Positions follow the order built in setData: 0, 3, 8 and 13 are header
	            	// markers that the adapter disables, and rows without a case here, such as 6
	            	// for the version label, do nothing when clicked.
	            	switch (position) {
	            	// 隐私策略
	            	case 1:
	        			createFragment(position);
	            		break;
	            	case 2:
	            		// 用户协议	
	            		createFragment(position);
	            		break;	
	            	// 使用帮助
	            	case 5:
	            		createFragment(position);
	            		break;
	            	// 清空缓存
	            	case 7:
	            		// Clears the temporary image directory, then confirms with a popup message
	            		// through YSFunctions.popView.
	            		YSFunctions.clearImagesTempDir();
	            		YSFunctions.popView(sActivity, "清理完毕");
	        			break;
	            	// 打分支持我们
	            	case 9:
	            		// Opens a fixed store page in whatever app handles ACTION_VIEW for this
	            		// URI.
	            		Uri uri = Uri.parse("http://zhushou.360.cn/detail/index/soft_id/3100333");
	            		Intent it = new Intent(Intent.ACTION_VIEW, uri);
	            		startActivity(it);
	            		break;
	            	case 10:
	            		// 意见反馈	
	            		createFragment(position);
	            		break;
	            	case 11:
	            		//关于我们	
	            		createFragment(position);
	            		break;		
	            	case 12:
	            		//联系我们	
	            		createFragment(position);
	            		break;			
	            	}
	            }
	       });
		
		listView.setAdapter(adapter);
	}
	
	/**
	 * Finds the fragment currently in fragment_container_mine and places the chosen detail
	 * fragment there. If the container is empty it does a plain add; otherwise
	 * FragmentTransactionExtended receives both the old and the new fragment for an animated swap.
	 * The click handler only passes positions 1, 2, 5, 10, 11 and 12, and each of these has a case
	 * below that hands sActivity to the new fragment.
	 */
	private void createFragment(int position)
	{
		Fragment fragment = fragmentManager
				.findFragmentById(R.id.fragment_container_mine);
		Fragment newFragment = null;
		switch (position)
		{
		case 1:
			newFragment = new PrivacyFragment(sActivity);
			break;
		case 2:
			newFragment = new UserAgreementFragment(sActivity);
			break;
		case 5:
			newFragment = new UseHelpFragment(sActivity);
			break;
		case 10:
			newFragment = new FeedbackFragment(sActivity);
			break;
		case 11:
			// 关于我们	
    		newFragment=new AboutUsFragment(sActivity);
			break;
		case 12:
			// 联系我们	
    		newFragment = new ContactUsFragment(sActivity);
			break;
		default:
			break;
		}

		if (fragment == null) {// 容器中还没有Fragment时直接add
			fragmentManager.beginTransaction()
					.add(R.id.fragment_container_mine, newFragment).commit();
		} else {
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			FragmentTransactionExtended fragmentTransactionExtended = 
			new FragmentTransactionExtended(sActivity, fragmentTransaction, fragment, newFragment, R.id.fragment_container_mine);
			fragmentTransactionExtended.addTransition(7);
			fragmentTransactionExtended.commit();
		}
	}
	
	/**
	 * Clears both lists first, so running it on every onCreateView rebuilds the same fourteen rows
	 * instead of appending to them. Each marker from "A" to "D" goes into both list and listTag,
	 * and that shared string is how the adapter tells headers from rows. The resulting positions
	 * are A=0, 隐私策略=1, 用户协议=2, B=3, 推荐给好友=4, 使用帮助=5, version=6, 清空缓存=7, C=8, 打分支持我们=9, 意见反馈=10,
	 * 关于校园广告栏=11, 联系我们=12 and D=13.
	 */
	public void setData() {
		list.clear();
		listTag.clear();
		
		list.add("A");// 第一项为关键字，循环生成时使用
		listTag.add("A");// 标记为分类关键字（非打开的Fragment就修改成“Group”）
		list.add("隐私策略");
		list.add("用户协议");
		
		list.add("B");// 增加“B”标记
		listTag.add("B");//标记为分类关键字（非打开的Fragment就修改成“Group”）
		list.add("推荐给好友");
		list.add("使用帮助");
		list.add("当前版本：1.9.0(19)");
		list.add("清空缓存");
		
		// 增加关于我们和联系我们
		list.add("C");// 增加“C”标记
		listTag.add("C");//标记为分类关键字（非打开的Fragment就修改成“Group”）
		list.add("打分支持我们");
		list.add("意见反馈");
		list.add("关于校园广告栏");
		list.add("联系我们");
		
		list.add("D");// 增加“D”标记
		listTag.add("D");//标记为分类关键字（非打开的Fragment就修改成“Group”）
	}
	
	
	// ListView适配器
	private static class GroupListAdapter extends ArrayAdapter<String> {

		// 分组关键字
		private List<String> listTag = null;

		public GroupListAdapter(Context context, List<String> list,
				List<String> listTag) {
			// Passes resource 0 because getView below inflates its own layouts and never uses that
			// resource.
			super(context, 0, list);
			this.listTag = listTag;
		}


		@Override
		public boolean isEnabled(int position) {
			// Disables every row whose text equals a tag, so header rows cannot be clicked; a
			// normal row whose text matched a tag would be disabled as well.
			if (listTag.contains(getItem(position))) {
				return false;
			}
			return super.isEnabled(position);
		}


		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a fresh view on every call, using the header layout for tag rows and
			// list_item_setup for the others. Titles are written only at positions other than 0,
			// 3, 8 and 13, the header positions from setData, so the marker letters are never put
			// into a header. The arrow is hidden at 6 and 7, the version and clear-cache rows.
			View v = null;
			// 如果在分组关键字中包含，那么就用分组样式布局
			if (listTag.contains(getItem(position))) {
				v = LayoutInflater.from(getContext()).inflate(
						R.layout.group_list_item_tag, null);
			} else {
				v = LayoutInflater.from(getContext()).inflate(
						R.layout.list_item_setup, null);
			}
			TextView txt = (TextView) v.findViewById(R.id.list_item_setup_title);
			if (position!=0 && position!=3 && position!=8 && position!=13){
				txt.setText(getItem(position));
			}
			
			ImageView img = (ImageView)v.findViewById(R.id.list_item_setup_arrow);
			
			// 版本和清理缓存不需要 右箭头
			if (position==6 ||  position==7){
				img.setVisibility(View.INVISIBLE);
			}
			
			return v;
		}
	}


}
