/*
 * Builds the "mine" screen shown to a user who is not logged in: a ListView with a profile header
 * and a grouped menu. onCreateView must run after sActivity is set; it first fills the row lists
 * and attaches the header (initListView, then handlerHeaderView), and then wires row clicks
 * (handlerItems). The header's avatar, login and register controls each start MineActivity with an
 * extra naming the fragment to open. The topic, focus and fan counters, and the first three menu
 * rows, call YSFunctions.login instead. GroupListAdapter draws plain rows and non-clickable group
 * separators from the same string list.
 */
package com.fenvoza.campus_ads.mine;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvoza.campus_ads.AnimCommon;
import com.fenvoza.campus_ads.MineActivity;
import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.YSImageHandler;
import com.fenvoza.campus_ads.ysclasses.YSDeviceInfo;
import com.fenvoza.campus_ads.ysclasses.YSFunctions;

import java.util.ArrayList;
import java.util.List;

public class MineNoLoginFragment extends Fragment{
	/**
	 * @category 1:活动页面布局文件的初始化
	 * @category 2:按钮事件(未登录)
	 * 
	 * */
	
	private GroupListAdapter adapter = null;
	/**
	 * Header and menu rows are added to this ListView, which is set up in initListView.
	 */
	private ListView listView = null;
	/**
	 * Holds the adapter's items in display order. Single letters mark separators and the rest are
	 * menu titles.
	 */
	private List<String> list = new ArrayList<String>();	
	/**
	 * Holds the separator strings. The adapter keeps this same list object, so clearing or
	 * refilling it here changes which rows the adapter treats as separators.
	 */
	private List<String> listTag = new ArrayList<String>();
	/**
	 * Set by the constructor or by onAttach. Every view, resource and Intent call in this class
	 * depends on it being non-null before onCreateView.
	 */
	private Activity sActivity;
	private FragmentManager fragmentManager;
	
	public MineNoLoginFragment(){
	}
	
	/**
	 * Lets the caller supply the activity before attachment. onAttach overwrites it with the
	 * attached activity anyway.
	 */
	public MineNoLoginFragment(Activity context){
		this.sActivity = context;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// onAttach runs before onCreateView, so the activity reference is ready when the views are
		// built.
		this.sActivity = activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_mine_no_login,
				container, false);
		fragmentManager = sActivity.getFragmentManager();
		this.initListView(view);
		this.handlerItems(listView);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	public void initListView(View view) {
		// Clearing first keeps rows from being added twice when the view is created again for the
		// same fragment instance.
		list.clear();
		listTag.clear();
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
		
		// Resulting adapter positions: 0 A, 1 官方活动, 2 B, 3 帖子收藏, 4 地址管理, 5 C, 6 设置.
		adapter = new GroupListAdapter(sActivity, list, listTag);
		listView = (ListView) view.findViewById(R.id.listView1);
	
		int width = YSDeviceInfo.getScreenWidth(sActivity);
		RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) listView.getLayoutParams();
		// A negative top margin of a quarter of the screen width pulls the list upward. For a 1080
		// px wide screen the margin is -270 px.
		linearParams.setMargins(0, -1*width/4, 0, 0); // 通过自定义坐标来放置你的控件
		listView.setLayoutParams(linearParams);
		// The header must be added before setAdapter on the next lines so it appears as row 0 of
		// the list.
		this.handlerHeaderView(listView);
		
		listView.setAdapter(adapter);
	}
	
	
	/**
	 * 功能：处理头部
	 * 
	 * @param listView
	 * */
	private void handlerHeaderView(ListView listView){

		// Because the header is inflated with no parent, its root's RelativeLayout params are not
		// applied by inflation.
		LinearLayout layout = (LinearLayout) LayoutInflater.from(sActivity).inflate(R.layout.mine_no_login_upside, null);
		listView.addHeaderView(layout); //添加头部
		
		int width = YSDeviceInfo.getScreenWidth(sActivity);
		
		ImageView imageBgView = (ImageView) layout.findViewById(R.id.mine_no_login_upside_bg);
		RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) imageBgView
				.getLayoutParams();
		// Makes the background 4:3 against the screen width. For a width of 1080 the height is 810
		// px.
		linearParams.height = width * 3 / 4;
		imageBgView.setLayoutParams(linearParams);
		
		Bitmap bmp = BitmapFactory.decodeFile("/data/data/com.fenvoza.campus_ads/files/UserHeadPhotoBgFileDefaultXu.jpg"); 
		// When the cached file is missing or cannot be decoded, the bundled drawable is blurred
		// with radius 12. The result is saved to the same path, so later creations load the saved
		// file instead of blurring again.
		if (bmp==null){
			bmp = BitmapFactory.decodeResource(MineNoLoginFragment.this.getResources(), R.drawable.default_nologin_bg);
			bmp = YSImageHandler.fastblur(bmp, 12);
			YSFunctions.saveBitmap(bmp, "/data/data/com.fenvoza.campus_ads/files/UserHeadPhotoBgFileDefaultXu.jpg");
		}		
		imageBgView.setImageBitmap(bmp);
		
		
		LinearLayout linearLayoutUpside = (LinearLayout) layout.findViewById(R.id.mine_no_login_upside_margin);
		RelativeLayout.LayoutParams linearParamsUpside = (RelativeLayout.LayoutParams) linearLayoutUpside.getLayoutParams();
		// Pushes this block down to the bottom edge of the background. With a width of 1080 and a
		// block height of 200, the top margin is 810 - 200 = 610.
		linearParamsUpside.setMargins(0, width*3/4 - linearParamsUpside.height, 0, 0); // 通过自定义坐标来放置你的控件
		linearLayoutUpside.setLayoutParams(linearParamsUpside);
		
		ImageView imgHead = (ImageView)layout.findViewById(R.id.fourth_login_no_upsid_imgHead);
		Bitmap bmpHead = BitmapFactory.decodeResource(sActivity.getResources(),
				R.drawable.default_head); // 获取资源图片
		// The avatar is sized to the ImageView's layout height and drawn with a 3 px border in
		// dark grey at alpha 230.
		bmpHead = YSImageHandler.toCircleBitmapWithBorder(bmpHead, imgHead.getLayoutParams().height, 3, Color.argb(230, 50, 50, 50));
		imgHead.setImageBitmap(bmpHead);
		
		// The avatar and the login button put the same extra, KEY_LOGIN_FRAGMENT, and use the same
		// left-push animation. The register button below differs only in its fragment key.
		imgHead.setOnClickListener(new View.OnClickListener () {
			public void onClick(View v) {	
				Intent intent = new Intent(sActivity, MineActivity.class);
				intent.putExtra(MineActivity.TAG_INDEX_FRAGMENT, MineActivity.KEY_LOGIN_FRAGMENT);
				startActivity(intent);
				AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);	
			}
		});	
		//登录按钮
		Button btnLogin = (Button)layout.findViewById(R.id.fourth_login_no_upsid_btnLogin);
		btnLogin.setOnClickListener(new View.OnClickListener () {
			public void onClick(View v) {		
				Intent intent = new Intent(sActivity, MineActivity.class);
				intent.putExtra(MineActivity.TAG_INDEX_FRAGMENT, MineActivity.KEY_LOGIN_FRAGMENT);
				startActivity(intent);
				AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);	
				
			}
		});
		//注册按钮
		Button btnRegister = (Button)layout.findViewById(R.id.fourth_login_no_upsid_btnRegister);
		btnRegister.setOnClickListener(new View.OnClickListener () {
			public void onClick(View v) {
				Intent intent = new Intent(sActivity, MineActivity.class);
				intent.putExtra(MineActivity.TAG_INDEX_FRAGMENT, MineActivity.KEY_REGISTER_FRAGMENT);
				startActivity(intent);
				AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);				
			}
		});		
		//动态
		TextView labTopicTitle = (TextView)layout.findViewById(R.id.mine_no_login_upside_topicTitle);
		TextView labTopic = (TextView)layout.findViewById(R.id.mine_no_login_upside_topicValue);
		// The counters are fixed at 0 in this screen. Tapping either a title or its value calls
		// YSFunctions.login.
		labTopic.setText(String.valueOf("0"));
		labTopicTitle.setOnClickListener(new TopicOnClick());
		labTopic.setOnClickListener(new TopicOnClick());
		//关注
		TextView labFocusTitle = (TextView)layout.findViewById(R.id.mine_no_login_upside_focusTitle);
		TextView labFocus = (TextView)layout.findViewById(R.id.mine_no_login_upside_focusValue);
		labFocus.setText(String.valueOf("0"));
		labFocusTitle.setOnClickListener(new FocusOnClick());
		labFocus.setOnClickListener(new FocusOnClick());
		//粉丝
		TextView labFansTitle = (TextView)layout.findViewById(R.id.mine_no_login_upside_fansTitle);
		TextView labFans = (TextView)layout.findViewById(R.id.mine_no_login_upside_fansValue);
		labFans.setText(String.valueOf("0"));
		labFans.setOnClickListener(new FansOnClick());
		labFansTitle.setOnClickListener(new FansOnClick());
		
	}
	
	/**
	 * TopicOnClick, FocusOnClick and FansOnClick have identical bodies and differ only in which
	 * labels they are attached to.
	 */
	private class TopicOnClick implements  View.OnClickListener {
		public void onClick(View v) {
			YSFunctions.login(sActivity);
		}
    }
	
	private class FocusOnClick implements  View.OnClickListener {
		public void onClick(View v) {
			YSFunctions.login(sActivity);
		}
    }
	
	private class FansOnClick implements  View.OnClickListener {
		public void onClick(View v) {
			YSFunctions.login(sActivity);
		}
    }
	
	/**
	 * 功能：处理列表中项目的点击事件
	 * 
	 * @param listView
	 * */
	private void handlerItems(ListView listView){
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Positions here include the header at 0, so each menu row sits one past its
				// adapter index. 官方活动 is 2, 帖子收藏 4 and 地址管理 5, and these call login. Separators
				// are disabled, so the other clicks reaching else are the header and 设置 at 7.
				if (position >=2 && position <=5) {
					YSFunctions.login(sActivity);
				} 
				else {
					createFragment(MineActivity.KEY_MINE_SETUP_FRAGMENT);
				}
			}
			// Starts MineActivity with the given fragment key, then applies the same push
			// animation used by the header buttons.
			private void createFragment(int index){
				Intent intent = new Intent(sActivity, MineActivity.class);
				intent.putExtra(MineActivity.TAG_INDEX_FRAGMENT, index);
				startActivity(intent);
				AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
	}
	
	/**
	 * Separator rows are recognised by matching string content against listTag. Any item whose
	 * text equals a tag is treated as a separator, wherever it appears.
	 */
	private static class GroupListAdapter extends ArrayAdapter<String> {
		private List<String> listTag = null;

		public GroupListAdapter(Context context, List<String> objects, List<String> listTag) {
			super(context, 0, objects);
			this.listTag = listTag;
		}

		@Override
		public int getViewTypeCount() {
			// There are two view types, 1 for separators and 0 for menu rows. Tagging them this
			// way makes ListView recycle a convertView only into a row of the same kind.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return listTag.contains(getItem(position)) ? 1 : 0;
		}

		/** 分隔不可点击 */
		@Override
		public boolean isEnabled(int position) {
			String item = getItem(position);
			// Returning false keeps separators from being clicked or selected.
			if (listTag.contains(item)) {
				return false;
			}
			return super.isEnabled(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			Log.i("message", "This is position:" + position);

			ViewHolder holder = null;
			if (convertView == null) {
				Log.d("message", "convertView == null,Then inflate and findViewById");
				String item = getItem(position);
				// The layout is chosen only when no recycled view is given. Reusing a view is
				// correct because getItemViewType has already matched its kind.
				if (listTag.contains(item)) {
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.group_list_item_tag, null);
				} else {
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_base, null);
				}
				holder = new ViewHolder();
				holder.imgIcon = (ImageView) convertView.findViewById(R.id.imgLeft);
				holder.labTitle = (TextView) convertView.findViewById(R.id.group_list_item_text);
				convertView.setTag(holder);
			}
			else{
				Log.d("message", "convertView != null,Then findViewById(get Holder)");
				holder = (ViewHolder)convertView.getTag();
			}

			if (convertView != null) {
				Log.d("message", "convertView != null,Then SetValue");
				// Positions here are adapter indices, without the header offset. 1, 3, 4 and 6 are
				// the four menu rows and each gets its own icon.
				if (position == 1) {
					holder.imgIcon.setImageResource(R.drawable.mine_daren);
				}
				else if (position == 3) {
					holder.imgIcon.setImageResource(R.drawable.mine_favorite);
				}
				else if (position == 4) {
					holder.imgIcon.setImageResource(R.drawable.mine_address);
				}
				else if (position == 6) {
					holder.imgIcon.setImageResource(R.drawable.mine_setup);
				}
				// Separator rows 0, 2 and 5 skip setText, so they show whatever text their
				// separator layout defines.
				if (position != 0 && position != 2 && position!=5 && position !=7) {
					holder.labTitle.setText(getItem(position));
				}
			}
			return convertView;
		}

		static class ViewHolder {
			public ImageView imgIcon = null;
			public TextView labTitle = null;
		}
	}
}
