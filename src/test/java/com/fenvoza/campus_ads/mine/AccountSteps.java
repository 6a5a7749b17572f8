package com.fenvoza.campus_ads.mine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvoza.campus_ads.AppHost;
import com.fenvoza.campus_ads.FouthActivity;
import com.fenvoza.campus_ads.MainActivity;
import com.fenvoza.campus_ads.MineActivity;
import com.fenvoza.campus_ads.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Steps the account tests share: the 我的 tab, typing, the toast shown, the SMS code, an image upload. */
class AccountSteps {

	/** The 我的 tab chosen in MainActivity and its FouthActivity started. */
	static FouthActivity mineTab(MainActivity main) {
		((RadioButton) main.findViewById(R.id.radiobutton4)).performClick();
		return AppHost.openCurrentTab(main, FouthActivity.class).get();
	}

	/** The MineActivity that the activity started last, asserting the screen key it was given. */
	static MineActivity mine(Activity from, int key) {
		Intent next = shadowOf(from).peekNextStartedActivity();
		assertEquals(key, next.getIntExtra(MineActivity.TAG_INDEX_FRAGMENT, -1));
		return AppHost.follow(from, MineActivity.class).get();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		AppHost.settle();
	}

	/** The text of the latest toast: the app's own toast view (popView/popWarnView) or a plain one. */
	static String toast() {
		Toast t = ShadowToast.getLatestToast();
		if (t == null)
			return "";
		View v = t.getView();
		TextView msg = v == null ? null : (TextView) v.findViewById(R.id.toast_msg);
		return msg != null ? msg.getText().toString() : ShadowToast.getTextOfLatestToast();
	}

	/** The code the SMS stand-in "sent" to the phone last. */
	static String smsCode(String phone) {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SMSSDK");
		for (int i = logs.size() - 1; i >= 0; i--)
			if (logs.get(i).msg.startsWith("verification code for " + phone + ": "))
				return logs.get(i).msg.substring(logs.get(i).msg.lastIndexOf(' ') + 1);
		throw new AssertionError("no code sent to " + phone);
	}

	/** A w x h JPEG of one colour. */
	static byte[] jpeg(int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.rgb(200, 40, 40));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** The width of the image the server serves at its relative path, or -1. */
	static int servedWidth(String path) throws Exception {
		try (InputStream in = new URL("http://127.0.0.1:9999/" + path).openStream()) {
			Bitmap b = BitmapFactory.decodeStream(in);
			return b == null ? -1 : b.getWidth();
		}
	}

	/** The width of the image file the app keeps, or -1 when there is none. */
	static int width(String file) {
		Bitmap b = BitmapFactory.decodeFile(AppHost.FILES + "/" + file);
		return b == null ? -1 : b.getWidth();
	}

	/** A multipart POST of the fields, osType and a file part, as the app sends photos (UpdateUserPhoto, QQWeiboLogin). */
	static String upload(String path, byte[] file, String... fields) throws Exception {
		String boundary = "----ysAccountBoundary";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		String[] parts = Arrays.copyOf(fields, fields.length + 2);
		parts[fields.length] = "osType";
		parts[fields.length + 1] = "ysANDROID";
		for (int i = 0; i < parts.length; i += 2)
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + parts[i] + "\"\r\n\r\n"
					+ parts[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"file\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(file);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:9999/" + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try (OutputStream out = c.getOutputStream()) {
			body.writeTo(out);
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
