/*
 * Robolectric tests of the full-screen photo screens: a topic's photos in TopicBigImageActivity's
 * pager, and one user photo in ShowBigImageActivity. Graphics are native so that decoded photos
 * keep their real sizes. Each test registers an author and posts through PageSteps, opens the
 * board from the main screen, and taps a photo. It then tells which image is shown by its
 * intrinsic size, written as width x height.
 */
package com.fenvoza.campus_ads.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvoza.campus_ads.Accounts;
import com.fenvoza.campus_ads.AppHost;
import com.fenvoza.campus_ads.FriendQuanActivity;
import com.fenvoza.campus_ads.MainActivity;
import com.fenvoza.campus_ads.MyPageActivity;
import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.ShowBigImageActivity;
import com.fenvoza.campus_ads.TopicBigImageActivity;
import com.fenvoza.campus_ads.photo.zoom.PhotoView;
import com.fenvoza.campus_ads.photo.zoom.ViewPagerFixed;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 8: a topic's photos full screen (TopicBigImageActivity, ImageFragment pages) and a single photo (ShowBigImageActivity). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PageSteps.OpenForReading.class)
public class PagePhotosTest {

	@Before
	public void setUp() {
		FeedScreens.freshProcess();
	}

	@Test
	public void aTopicsPhotosOpenFullScreenAtTheTappedOneAndSwipe() throws Exception {
		String author = Accounts.register("13800000001", "secret1", "小王", "男");
		// The two photos have different sizes, 40x30 and 60x20, so the size alone tells which one
		// a page shows.
		String topicId = PageSteps.topic(author, "运动会照片", "郑州大学", 34.81, 113.53, PageSteps.jpeg(40, 30), PageSteps.jpeg(60, 20));
		FriendQuanActivity find = PageSteps.openFind(AppHost.startMain());
		GridView grid = (GridView) PageSteps.row(find, R.id.city_hui_listView, "运动会照片").findViewById(R.id.list_item_city_hui_gridview);
		assertEquals(2, grid.getAdapter().getCount());
		// Tapping the second thumbnail (index 1) must open the pager at page 1.
		FeedScreens.row(grid, 1).findViewById(R.id.list_item_image_image).performClick();

		TopicBigImageActivity big = AppHost.follow(find, TopicBigImageActivity.class).get();
		ViewPagerFixed pager = (ViewPagerFixed) big.findViewById(R.id.topic_big_viewpager);
		assertEquals(1, pager.getCurrentItem());
		assertEquals("60x20", size(shownPhoto(pager).getDrawable()));
		// The full second photo is also kept on disk, named after the topic id with the b1 suffix.
		// Its width of 60 identifies it.
		assertEquals("full photo kept", 60, android.graphics.BitmapFactory.decodeFile(AppHost.FILES + "/temp/TopicImage" + topicId + "b1.jpg").getWidth());

		// A right swipe goes back to page 0. The counter then reads 1/2, because it counts from
		// one.
		PageSteps.swipeRight(pager);
		assertEquals(0, pager.getCurrentItem());
		assertEquals("1/2", ((TextView) big.findViewById(R.id.topic_big_pageNum)).getText().toString());
		assertEquals("40x30", size(shownPhoto(pager).getDrawable()));
		// A tap on the shown photo closes the screen.
		PageSteps.tap(shownPhoto(pager));
		assertTrue(big.isFinishing());
	}

	/** The photos recreated by the system (a restore after the process was gone) show the same photo again. */
	@Test
	public void recreatedPhotosShowTheSamePhoto() throws Exception {
		String author = Accounts.register("13800000001", "secret1", "小王", "男");
		PageSteps.topic(author, "运动会照片", "郑州大学", 34.81, 113.53, PageSteps.jpeg(40, 30), PageSteps.jpeg(60, 20));
		FriendQuanActivity find = PageSteps.openFind(AppHost.startMain());
		GridView grid = (GridView) PageSteps.row(find, R.id.city_hui_listView, "运动会照片").findViewById(R.id.list_item_city_hui_gridview);
		FeedScreens.row(grid, 1).findViewById(R.id.list_item_image_image).performClick();
		ActivityController<TopicBigImageActivity> big = AppHost.follow(find, TopicBigImageActivity.class);
		// recreate() rebuilds the activity from its saved state. The pager must still show the
		// tapped 60x20 photo rather than the first one.
		big.recreate();
		AppHost.settle();
		ViewPagerFixed pager = (ViewPagerFixed) big.get().findViewById(R.id.topic_big_viewpager);
		assertEquals("60x20", size(shownPhoto(pager).getDrawable()));
	}

	@Test
	public void theAuthorsPhotoOpensAloneZoomsAndIsSaved() throws Exception {
		String author = Accounts.register("13800000001", "secret1", "小王", "男");
		// The author's photo is set to 80x70 before the topic is posted, so the size shows this
		// exact photo reached the single-photo screen.
		Accounts.postMultipart("UpdateUserPhoto.ashx", new byte[][] { PageSteps.jpeg(80, 70) }, "userId", author);
		PageSteps.topic(author, "运动会照片", "郑州大学", 34.81, 113.53);
		ShowBigImageActivity show = openAuthorsPhoto(PageSteps.openFind(AppHost.startMain()));
		PhotoView photo = (PhotoView) show.findViewById(R.id.show_big_image_imgHead);
		assertEquals("80x70", size(photo.getDrawable()));

		// A double tap must zoom past 1.5x. After that, a long press saves the photo and a tap
		// closes the screen.
		PageSteps.doubleTap(photo);
		assertTrue("zoomed", photo.getScale() > 1.5f);
		PageSteps.saveByLongPress(photo);
		PageSteps.tap(photo);
		assertTrue(show.isFinishing());
	}

	@Test
	public void aPhotoThatCannotBeLoadedShowsTheDefaultHead() throws Exception {
		String author = Accounts.register("13800000001", "secret1", "小王", "男");
		// No photo was uploaded for this author, so the view must hold a drawable the size of
		// default_head.
		PageSteps.topic(author, "没有头像", "郑州大学", 34.81, 113.53);
		ShowBigImageActivity show = openAuthorsPhoto(PageSteps.openFind(AppHost.startMain()));
		Drawable shown = ((ImageView) show.findViewById(R.id.show_big_image_imgHead)).getDrawable();
		assertEquals(size(show.getResources().getDrawable(R.drawable.default_head, null)), size(shown));
	}

	/** 发现 → the first row's author → their page → the photo in its header. */
	private static ShowBigImageActivity openAuthorsPhoto(FriendQuanActivity find) {
		PageSteps.firstRow(find, R.id.city_hui_listView).findViewById(R.id.list_item_city_hui_head).performClick();
		MyPageActivity page = AppHost.follow(find, MyPageActivity.class).get();
		// The header view may appear only after the page has loaded, so the test waits for it
		// before clicking.
		AppHost.waitFor(() -> page.findViewById(R.id.my_page_upside_imgHead) != null);
		page.findViewById(R.id.my_page_upside_imgHead).performClick();
		return AppHost.follow(page, ShowBigImageActivity.class).get();
	}

	/** The photo of the pager's current page. */
	private static PhotoView shownPhoto(ViewPagerFixed pager) {
		// Pages sit side by side, each one pager width wide. The current page is therefore the
		// child whose left edge is currentItem times the width. For example, page 1 of a 480-px
		// pager starts at 480.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth())
				return (PhotoView) pager.getChildAt(i).findViewById(R.id.image_view);
		// Thrown when no child sits at the current page's offset.
		throw new AssertionError("no page " + pager.getCurrentItem());
	}

	/**
	 * Gives the intrinsic size, so a 60x20 JPEG gives "60x20". The tests compare pictures this way
	 * without comparing pixels.
	 */
	static String size(Drawable d) {
		return d.getIntrinsicWidth() + "x" + d.getIntrinsicHeight();
	}
}
