package com.fenvoza.campus_ads.find;

import android.app.Activity;
import android.system.OsConstants;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import com.fenvoza.campus_ads.Accounts;
import com.fenvoza.campus_ads.AppHost;
import com.fenvoza.campus_ads.FriendQuanActivity;
import com.fenvoza.campus_ads.MainActivity;
import com.fenvoza.campus_ads.R;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;

import javax.imageio.ImageIO;

/**
 * Steps the 发现 page tests share: other users' topics made through the server's calls, the 发现 tab and its rows,
 * a finger's touches, and a fix to the host's file opening (OpenForReading).
 */
class PageSteps {

	/** A JPEG of the given size, as a camera or the publish screen would send it. */
	static byte[] jpeg(int width, int height) throws Exception {
		// RGB without alpha, since JPEG has no alpha channel. A plain fill is enough because only
		// the size is ever checked.
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = img.getGraphics();
		g.setColor(new Color(200, 60, 30));
		g.fillRect(0, 0, width, height);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	/**
	 * A campus topic (郑州大学, category 校园活动) in 郑州市 at the given place, posted as NewTopicActivity posts it
	 * (NewTopic.ashx, then the photos as YSFileUpload sends them to NewTopicImage.ashx); its id.
	 */
	static String topic(String userId, String content, String place, double lat, double lon, byte[]... photos) throws Exception {
		// newTopic takes longitude before latitude, the reverse of this method's parameters.
		String id = Accounts.newTopic(userId, "C4", "41001", content, place, String.valueOf(lon), String.valueOf(lat), "Robolectric");
		// With no photos, no photo call is made at all.
		if (photos.length > 0)
			Accounts.addPhotos(id, photos);
		return id;
	}

	/** The 发现 tab opened as a user opens it from the app's start. */
	static FriendQuanActivity openFind(MainActivity main) {
		((RadioButton) main.findViewById(R.id.radiobutton3)).performClick();
		return AppHost.openCurrentTab(main, FriendQuanActivity.class).get();
	}

	/** The list's row whose texts hold the given text, built by the list's adapter (waits for it to load). */
	static View row(Activity activity, int listId, String text) {
		// The id belongs to a PullToRefreshListView, and its rows are in the inner ListView.
		ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView) activity.findViewById(listId)).getRefreshableView();
		View[] found = new View[1];
		AppHost.waitFor(() -> {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				// Adapter items that are not topics are passed over.
				if (!(list.getAdapter().getItem(i) instanceof OneTopicInfo))
					continue;
				View v = list.getAdapter().getView(i, null, list);
				// An empty text matches every topic row, which firstRow relies on.
				if (AppHost.texts(v).contains(text)) {
					found[0] = v;
					return true;
				}
			}
			return false;
		});
		// If waiting ends without a match, the failure lists the texts the list did show.
		if (found[0] == null)
			throw new AssertionError("no row with " + text + " in " + AppHost.texts(list));
		return found[0];
	}

	/** A finger's touches on a view: each step is {action, x, y, milliseconds to wait after it}. */
	static void touch(View view, float[]... steps) {
		// All events of a gesture share one down time. It resets at each ACTION_DOWN, so a double
		// tap's second press starts a new gesture.
		long down = android.os.SystemClock.uptimeMillis();
		for (float[] step : steps) {
			long now = android.os.SystemClock.uptimeMillis();
			// step[0] is the MotionEvent action: 0 down, 1 up, 2 move.
			android.view.MotionEvent e = android.view.MotionEvent.obtain(down, now, (int) step[0], step[1], step[2], 0);
			view.dispatchTouchEvent(e);
			e.recycle();
			if ((int) step[0] == android.view.MotionEvent.ACTION_DOWN)
				down = now;
			// Advances the main looper's clock by the step's wait, so gesture detectors see time
			// pass, e.g. 1000 ms for a long press.
			org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis((long) step[3]));
		}
	}

	static void tap(View v) {
		// Waiting 400 ms after the up lets the tap be taken as a single tap once the double-tap
		// window has passed.
		touch(v, new float[] { 0, 100, 100, 50 }, new float[] { 1, 100, 100, 400 });
	}

	static void doubleTap(View v) {
		// The second down comes 100 ms (50 + 50) after the first, inside the double-tap window.
		touch(v, new float[] { 0, 100, 100, 50 }, new float[] { 1, 100, 100, 50 }, new float[] { 0, 100, 100, 50 }, new float[] { 1, 100, 100, 400 });
	}

	static void longPress(View v) {
		// Holding 1000 ms before the up passes the long-press timeout.
		touch(v, new float[] { 0, 100, 100, 1000 }, new float[] { 1, 100, 100, 50 });
	}

	/** A finger drawn from left to right across a pager (to the previous page). */
	static void swipeRight(View pager) {
		// Down at x=40, then ten moves of 25 px to x=290, then up there: 250 px in about 176 ms
		// (eleven waits of 16 ms).
		float[][] steps = new float[12][];
		steps[0] = new float[] { 0, 40, 200, 16 };
		for (int i = 1; i <= 10; i++)
			steps[i] = new float[] { 2, 40 + i * 25, 200, 16 };
		steps[11] = new float[] { 1, 290, 200, 500 };
		touch(pager, steps);
	}

	/** Long-presses a photo and picks 保存图片 in the menu that opens; the saved file, which must decode. */
	static String saveByLongPress(View photo) {
		longPress(photo);
		android.app.AlertDialog menu = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		ListView items = (ListView) menu.findViewById(R.id.listview_favorite_report_listview);
		// 保存图片 must be the menu's first entry, since it is picked by index 0.
		org.junit.Assert.assertEquals("保存图片", AppHost.texts(items.getAdapter().getView(0, null, items)).trim());
		items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
		String toast = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
		org.junit.Assert.assertTrue(toast, toast.startsWith("图片已保存在："));
		// The saved file's path follows the toast's prefix.
		String path = toast.substring("图片已保存在：".length());
		org.junit.Assert.assertNotNull("saved " + path, android.graphics.BitmapFactory.decodeFile(path));
		return path;
	}

	/** The contents of the topics a list shows, top to bottom. */
	static java.util.List<String> topics(Activity activity, int listId) {
		ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView) activity.findViewById(listId)).getRefreshableView();
		java.util.List<String> out = new java.util.ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof OneTopicInfo)
				out.add(((OneTopicInfo) list.getAdapter().getItem(i)).ysTopicContent);
		return out;
	}

	static String texts(Activity activity, int id) {
		return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
	}

	/** The first topic row of a list, once loaded. */
	static View firstRow(Activity activity, int listId) {
		return row(activity, listId, "");
	}

	/**
	 * Robolectric's ShadowLinux.open opens every path read-write, so reading a file that does not exist (as the app's
	 * BitmapFactory.decodeFile of a cache file does, before it downloads what is missing) leaves an empty file behind,
	 * and the app then never downloads. A device fails with ENOENT and creates nothing: so does this; every other open
	 * goes on as before.
	 */
	@Implements(className = "libcore.io.IoBridge", isInAndroidSdk = false)
	public static class OpenForReading {
		@Implementation
		protected static FileDescriptor open(String path, int flags) throws FileNotFoundException {
			// Only a read-only open of a missing path without O_CREAT fails. O_ACCMODE masks the
			// access mode so that O_RDONLY is compared on its own.
			if ((flags & OsConstants.O_ACCMODE) == OsConstants.O_RDONLY && (flags & OsConstants.O_CREAT) == 0 && !new File(path).exists())
				throw new FileNotFoundException(path + ": open failed: ENOENT (No such file or directory)");
			// directlyOn runs the real IoBridge.open without coming back through this shadow, so
			// the call does not recurse.
			return Shadow.directlyOn(ReflectionHelpers.loadClass(OpenForReading.class.getClassLoader(), "libcore.io.IoBridge"), "open",
					ClassParameter.from(String.class, path), ClassParameter.from(int.class, flags));
		}
	}
}
