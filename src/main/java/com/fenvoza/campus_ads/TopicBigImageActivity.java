/*
 * Shows one topic's images in a full-screen pager. The OneTopicInfo and the starting index come
 * from the intent, and each page is an ImageFragment built from the topic's paths and URL plus the
 * page number. The page counter label is rewritten as the pager scrolls.
 */
package com.fenvoza.campus_ads;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvoza.campus_ads.find.ImageFragment;
import com.fenvoza.campus_ads.find.OneTopicInfo;
import com.fenvoza.campus_ads.photo.zoom.ViewPagerFixed;

public class TopicBigImageActivity extends FragmentActivity {

	public static String TAG_IMAGE_INDEX = "image_index";
	public static String TAG_TOPIC = "tag_topic";

	private OneTopicInfo topic = null;
	private int imageIndex = 0;
	private ViewPagerFixed mViewPager = null;
	private TextView labPageNum = null;
	private Button btnOK = null;
	RelativeLayout layout = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topic_big_image);
		layout = (RelativeLayout) this
				.findViewById(R.id.topic_big_image_activity);
		// A missing index defaults to the first image. The topic extra is required, because the
		// adapter reads it for every page.
		this.imageIndex = getIntent().getIntExtra(TAG_IMAGE_INDEX, 0);
		this.topic = (OneTopicInfo) getIntent().getSerializableExtra(TAG_TOPIC);

		mViewPager = (ViewPagerFixed) layout
				.findViewById(R.id.topic_big_viewpager);
		// Forces the pager to fill its parent, whatever the layout file sets.
		ViewGroup.LayoutParams params = mViewPager.getLayoutParams();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		mViewPager.setLayoutParams(params);
		labPageNum = (TextView) layout.findViewById(R.id.topic_big_pageNum);
		btnOK = (Button) layout.findViewById(R.id.topic_big_ok);
		// The button is hidden on this screen; its click handler closes the activity.
		btnOK.setVisibility(View.INVISIBLE);
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TopicBigImageActivity.this.finish();
			}
		});
		initPager();
	}

	private void initPager() {
		FragmentManager fManager = getSupportFragmentManager();
		// FragmentStatePagerAdapter keeps the saved state of off-screen pages rather than the
		// whole fragments.
		mViewPager.setAdapter(new FragmentStatePagerAdapter(fManager) {
			@Override
			public int getCount() {
				return topic.ysImageCount;
			}

			@Override
			public Fragment getItem(int position) {
				return new ImageFragment(TopicBigImageActivity.this,
						topic.ysTopicImage + position + ".jpg",
						topic.topicImageURL + "b" + position + ".jpg",
						topic.ysTopicImageTemp + position + ".jpg");
			}
		});
		// Opens on the requested image; the index must be below ysImageCount to land on a real
		// page.
		mViewPager.setCurrentItem(imageIndex);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				Log.d("viewPager", "--------changed:" + state);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				Log.d("viewPager", "-------scrolled position:" + position);
				Log.d("viewPager", "-------scrolled positionOffset:"
						+ positionOffset);
				Log.d("viewPager", "-------scrolled positionOffsetPixels:"
						+ positionOffsetPixels);
				// The position is zero-based and the label is one-based, so on the third of five
				// images it reads "3/5". During a drag, position is the leftmost visible page.
				labPageNum.setText((position + 1) + "/" + topic.ysImageCount);
			}

			@Override
			public void onPageSelected(int position) {
				Log.d("viewPager", "------selected:" + position);
			}
		});
	}
}
