package com.fenvoza.campus_ads;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import com.amap.api.location.LocationManagerProxy;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import campusserver.CampusServer;

/**
 * What the device and the install give the app in the tests: its files folder, a position, the
 * server replacement on this machine, and a main looper that is run until the app's work settles.
 */
public class AppHost {

	/**
	 * This is the app's files folder for this package; prepare empties it.
	 */
	public static final String FILES = "/data/data/com.fenvoza.campus_ads/files";

	/** Fresh server data, the files folder made as at install, and the host's position. */
	public static void prepare() {
		// Order: the old files go first, then files/temp is made as at install, then the server
		// starts and its data is reset.
		deleteTree(new File(FILES));
		new File(FILES + "/temp").mkdirs();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CampusServer.start(9999);
		// Resetting after start gives every test the same server data, even when the server is
		// already running in this JVM.
		CampusServer.reset();
		// An AsyncTask's background work runs inline on the calling thread. Its result is still
		// posted to the main looper, which settle runs.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		// This is a position in 郑州市, matching the geocoder's answer below; StartTest expects
		// key_local_city to be 郑州市.
		location.setLatitude(34.7466);
		location.setLongitude(113.6253);
		location.setTime(System.currentTimeMillis());
		// The provider must be enabled as well, or its last known location is not used.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
		Address address = new Address(Locale.CHINA);
		address.setCountryName("中国");
		address.setAdminArea("河南省");
		address.setLocality("郑州市");
		address.setSubLocality("金水区");
		address.setThoroughfare("文化路");
		address.setAddressLine(0, "河南省郑州市金水区文化路");
		// Every geocoder lookup made through LocationManagerProxy answers with this one address.
		shadowOf(LocationManagerProxy.getGeocoder(context())).setFromLocation(Collections.singletonList(address));
	}

	/** Each test starts as a fresh install: the files folder of an earlier run is gone. */
	private static void deleteTree(File file) {
		// Children are deleted before their folder, since a non-empty folder cannot be deleted. A
		// missing path does nothing.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		file.delete();
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until cond holds, for at most ten seconds. */
	public static boolean waitFor(BooleanSupplier cond) {
		// The limit uses the wall clock, not the looper's clock.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// idle runs only the tasks due now; delayed tasks stay pending until their time.
			shadowOf(Looper.getMainLooper()).idle();
			// The condition is checked only after idling, so at least one idle always runs.
			if (cond.getAsBoolean()) {
				return true;
			}
			try {
				// The short sleep lets answers from other threads, such as the server's, arrive.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// sleep clears the interrupt flag when it throws; the wait then gives false.
				return false;
			}
		}
		return false;
	}

	/** Runs the main looper for a short while, so that posted work and other threads' answers land. */
	public static void settle() {
		long end = System.currentTimeMillis() + 300;
		// The condition turns true only after 300 ms, so the looper is always run for the whole
		// time.
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/** MainActivity started as the launcher starts it, its start-up work run, and its first tab (消息) started as TabHost does. */
	public static MainActivity startMain() {
		// setup() runs create, start, postCreate, resume and visible, in that order.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		openCurrentTab(main, FirstActivity.class);
		return main;
	}

	/** Starts the activity of the tab that MainActivity's TabHost shows now (the host records it only). */
	public static <T extends Activity> ActivityController<T> openCurrentTab(MainActivity main, Class<T> cls) {
		TabHost tabHost = (TabHost) main.findViewById(android.R.id.tabhost);
		// Robolectric's TabHost does not start tab activities, so the intent is read from the
		// current spec.
		Intent intent = shadowOf(shadowOf(tabHost).getCurrentTabSpec()).getContentAsIntent();
		// Each call builds a new instance; an earlier tab activity is not reused.
		ActivityController<T> tab = Robolectric.buildActivity(cls, intent).setup();
		settle();
		return tab;
	}

	/** Back on a screen after the one it started has closed: paused and resumed as the host does, and its work settled. */
	public static void backTo(ActivityController<?> screen) {
		// Pausing and then resuming is what the screen goes through when the screen it started
		// closes, so its onResume work runs again.
		screen.pause().resume();
		settle();
	}

	/** Starts the activity that the given one started last, its extras passed through a parcel as the system passes them. */
	public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// getNextStartedActivity removes the intent from the queue, so each start can be followed
		// only once.
		if (intent == null || !intent.getComponent().getClassName().equals(cls.getName())) {
			throw new AssertionError("not started: " + cls.getSimpleName() + " (got " + intent + ")");
		}
		// The parcel round trip makes copies of the extras and fails on any that cannot be
		// parcelled, as a real start does.
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		// The position is rewound before reading, or reading would begin at the end.
		parcel.setDataPosition(0);
		intent = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		ActivityController<T> next = Robolectric.buildActivity(cls, intent).setup();
		settle();
		return next;
	}

	/**
	 * A drag on a pull-to-refresh list, down from the top (refresh) or up (load more), then release; the list is first
	 * scrolled to its first or last row, and a drag up that only scrolls the list to its end is followed by another, as a
	 * user does.
	 */
	public static void pull(PullToRefreshListView view, boolean loadMore) {
		ListView list = view.getRefreshableView();
		// the loading views around the rows cannot be selected
		list.setSelection(loadMore ? list.getAdapter().getCount() - 2 : 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The drag starts 10 px in from the edge and moves in 12 steps of one twelfth of the
		// height, so it covers the view's height. For example, a 1200 px view moves 100 px per
		// step.
		float x = view.getWidth() / 2f, y = loadMore ? view.getHeight() - 10 : 10, dy = (loadMore ? -1 : 1) * view.getHeight() / 12f;
		// Up to ten drags are tried, stopping at the first release that starts a refresh.
		for (int tries = 0; tries < 10; tries++) {
			long t = SystemClock.uptimeMillis();
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			for (int i = 1; i <= 12; i++) {
				// The moves are 50 ms apart and share the down event's time.
				view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, x, y + i * dy, 0));
			}
			// held still before the release, so that the list does not fling on
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_MOVE, x, y + 12 * dy, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y + 12 * dy, 0));
			// The state is read right after the release, before the looper runs and the refresh
			// can finish.
			boolean refreshing = view.isRefreshing();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			if (refreshing) {
				break;
			}
		}
		settle();
	}

	/** Presses 确定 (the positive button) on the dialog shown last, and its work settles. */
	public static void confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("dialog", dialog);
		// getButton gives the button only once the dialog has been shown.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	/** A camera or crop screen's answer to a request of from: the JPEG written where the app asked (its output extra), then RESULT_OK with data. */
	public static void answerWithPicture(Activity from, Intent request, byte[] jpeg, Intent data) throws Exception {
		// A request without EXTRA_OUTPUT makes this throw a NullPointerException.
		File file = new File(((Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), jpeg);
		shadowOf(from).receiveResult(request, Activity.RESULT_OK, data);
		settle();
	}

	/** The text of the toast shown last: the app's own view (YSFunctions.popView / popWarnView) or a plain toast; "" when none. */
	public static String toast() {
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null)
			return "";
		View view = toast.getView();
		// The app's own toast view holds R.id.toast_msg; a plain makeText toast falls back to the
		// shadow's text.
		TextView msg = view == null ? null : (TextView) view.findViewById(R.id.toast_msg);
		return msg != null ? msg.getText().toString() : ShadowToast.getTextOfLatestToast();
	}

	/** The texts of the visible TextViews under a view, one a line. */
	public static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		// An invisible or gone view is skipped together with everything under it.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons and EditTexts are TextViews too, so their text is collected as well.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), sb);
			}
		}
	}
}
