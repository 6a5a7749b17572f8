/*
 * Shows a grouped menu list. setData fills eight rows, and the header labels "A", "B" and "C" also
 * go into listTag. GroupListAdapter uses listTag to treat those rows as disabled headers with
 * their own layout, and gives the other rows icons and titles by position. Tapping a menu row
 * opens FriendQuanActivity3 with the matching fragment key; the first menu row requires a login
 * first.
 */
package com.fenvoza.campus_ads;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvoza.campus_ads.ysclasses.YSFunctions;
import com.fenvoza.campus_ads.ysclasses.YSGlobal;

import java.util.ArrayList;
import java.util.List;

public class ThirdFragment extends Fragment {

	private Activity sActivity;
	private FragmentManager fragmentManager;
	
	/**
	 * Keeps the activity and its fragment manager from construction. The no-argument constructor
	 * leaves both null, and onCreateView then fills them from getActivity, as when the framework
	 * recreates the fragment.
	 */
	public ThirdFragment(Activity activity) {
		sActivity = activity;
		fragmentManager = sActivity.getFragmentManager();
	}

	public ThirdFragment() {
	}

	private GroupListAdapter adapter = null;
	private ListView listView = null;
	private List<String> list = new ArrayList<String>();
	private List<String> listTag = new ArrayList<String>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_third, container, false);
		if (sActivity == null) {
			sActivity = getActivity();
			fragmentManager = sActivity.getFragmentManager();
		}

		// setData clears both lists first, so building the view again does not duplicate rows.
		setData();
		adapter = new GroupListAdapter(sActivity, list, listTag);
		listView = (ListView) view.findViewById(R.id.list_find);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions follow setData: 1 is the first menu row, 3 to 5 are the second group
				// and 7 is the last row. The header positions 0, 2 and 6 are disabled and fall to
				// default.
				switch (position) {
				case 1:
					// When the user is not logged in, the login flow runs and no screen is opened.
					if (!YSGlobal.bLogin) {
						YSFunctions.login(sActivity);
					} else {
						createActivity(FriendQuanActivity3.KEY_FRIENDS_QUAN_FRAGMENT);
					}
					break;
				case 3:
					createActivity(FriendQuanActivity3.KEY_CITY_MEI_FRAGMENT);
					break;
				case 4:
					createActivity(FriendQuanActivity3.KEY_CITY_HUI_FRAGMENT);
					break;
				case 5:
					createActivity(FriendQuanActivity3.KEY_CITY_YU_FRAGMENT);
					break;
				case 7:
					createActivity(FriendQuanActivity3.KEY_NEAR_PEOPLE_FRAGMENT);
					break;
				default:
					break;
				}
			}
		});
		listView.setAdapter(adapter);

		return view;
	}

	/**
	 * The index tells FriendQuanActivity3 which fragment to show. The push-left animation pair is
	 * passed to AnimCommon.set after the activity is started.
	 */
	private void createActivity(int index) {
		Intent intentJingXuan = new Intent(sActivity, FriendQuanActivity3.class);
		intentJingXuan.putExtra(FriendQuanActivity3.TAG_INDEX_FRAGMENT, index);
		startActivity(intentJingXuan);
		AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
	}

	/**
	 * Each header label is added to both lists, so a row is a header exactly when its text is in
	 * listTag. The order of the adds defines the positions used by the click handler and by
	 * getView.
	 */
	public void setData() {
		list.clear();
		listTag.clear();
		list.add("A");
		listTag.add("A");
		list.add("朋友圈");
		list.add("B");
		listTag.add("B");
		list.add("同城之美");
		list.add("同城之惠");
		list.add("同城之娱");
		list.add("C");
		listTag.add("C");
		list.add("附近的人");
	}

	private static class GroupListAdapter extends ArrayAdapter<String> {
		private List<String> listTag = null;
		public GroupListAdapter(Context context, List<String> objects,
				List<String> tags) {
			super(context, 0, objects);
			this.listTag = tags;
		}

		@Override
		public boolean isEnabled(int position) {
			// Header rows are not clickable and are not drawn as selectable.
			if (this.listTag.contains(this.getItem(position)))
				return false;
			else
				return super.isEnabled(position);
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Returns 1 for headers and 0 for menu rows. With getViewTypeCount at 2, recycled
			// views are reused only for rows of the same kind.
			return listTag.contains(this.getItem(position)) ? 1 : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.i("message", "This is position:" + position);

			ViewHolder holder;
			if (convertView == null) {
				Log.d("message", "convertView == null,Then inflate and findViewById");

				// Header and item rows have different layouts; a recycled view is only reused
				// for a row of the same kind, as given by getItemViewType.
				if(listTag.contains(this.getItem(position))) {
					convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.group_list_item_tag, null);
				} else {
					convertView = LayoutInflater.from(getContext()).inflate(
							R.layout.list_item_base, null);
				}

				holder = new ViewHolder();

				holder.imgIcon = (ImageView) convertView.findViewById(R.id.imgLeft);
				holder.labTitle =(TextView)(convertView.findViewById(R.id.group_list_item_text));

				convertView.setTag(holder);
			} else {
				Log.d("message", "convertView != null,Then findViewById(get Holder)");

				holder = (ViewHolder) convertView.getTag();
			}

			if (convertView != null) {
				Log.d("message", "convertView != null,Then SetValue");

				// Icons are chosen by position, so they must change whenever the row order in
				// setData changes.
				if(position == 1) {
					holder.imgIcon.setImageResource(R.drawable.find_friendquan);
				} else if(position == 3) {
					holder.imgIcon.setImageResource(R.drawable.find_mei);
				} else if(position == 4) {
					holder.imgIcon.setImageResource(R.drawable.find_hui);
				} else if(position == 5) {
					holder.imgIcon.setImageResource(R.drawable.find_yu);
				} else if(position == 7) {
					holder.imgIcon.setImageResource(R.drawable.find_near);
				}

				// Titles are written only for non-header rows; the header rows at 0, 2 and 6 keep
				// whatever their layout shows.
				if(position != 0 && position != 2 && position != 6 && position != 8)
					holder.labTitle.setText(getItem(position));
			}

			return convertView;
		}

		/**
		 * Holds the row's icon and title views in the row's tag, so recycled rows skip
		 * findViewById.
		 */
		static class ViewHolder {
			public ImageView imgIcon = null;
			public TextView labTitle = null;
		}
	}
}
