package com.fenvoza.campus_ads;

import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.fenvoza.campus_ads.ysclasses.YSGlobal;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/** Users for the tests: made through the server's own calls, or logged in through the app's own screens. */
public class Accounts {

	/** A form POST to the server replacement, as the app sends it; the answer's body. */
	public static String post(String path, String... fields) throws Exception {
		// osType=ysANDROID always comes first, as the app sends it.
		StringBuilder form = new StringBuilder("osType=ysANDROID");
		// Fields are given as name/value pairs, and a trailing name without a value is dropped.
		// Only values are URL-encoded.
		for (int i = 0; i + 1 < fields.length; i += 2) {
			form.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		// The port is fixed at 9999, where AppHost.prepare starts the server replacement.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:9999/" + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		// An HTTP error status makes getInputStream throw, which fails the test.
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in.transferTo(body);
			return body.toString("UTF-8");
		}
	}

	/**
	 * A multipart POST to the server replacement, as the app's uploads (YSFileUpload) send it: osType and the fields as
	 * text parts, then the JPEGs as file parts (file0, file1, ... for a topic's photos on NewTopicImage.ashx, else one
	 * part named file); the answer's body.
	 */
	public static String postMultipart(String path, byte[][] jpegs, String... fields) throws Exception {
		// The boundary must not occur inside any part's content.
		String boundary = "----ysTestBoundary";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"osType\"\r\n\r\nysANDROID\r\n").getBytes(StandardCharsets.UTF_8));
		for (int i = 0; i + 1 < fields.length; i += 2)
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n")
					.getBytes(StandardCharsets.UTF_8));
		for (int i = 0; i < jpegs.length; i++) {
			// For example, two photos on NewTopicImage.ashx go as file0 and file1; any other path
			// sends each one as file.
			String name = path.equals("NewTopicImage.ashx") ? "file" + i : "file";
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\"" + name
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			body.write(jpegs[i]);
			body.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		// The closing delimiter adds "--" after the boundary.
		body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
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

	/** Registers a phone account on the server (PhoneRegister.ashx, multipart as RegisterInfoFragment sends it); its user id. */
	public static String register(String phone, String pwd, String nickname, String sex) throws Exception {
		// An empty array writes only the text parts. The answer body is returned unchanged as the
		// id.
		return postMultipart("PhoneRegister.ashx", new byte[0][], "phone", phone, "nickname", nickname, "pwd", pwd, "sex", sex);
	}

	/** A topic posted in 郑州市 as NewTopicActivity posts it (NewTopic.ashx); its id. */
	public static String newTopic(String userId, String type, String subType, String content, String place, String longitude,
			String latitude, String phoneType) throws Exception {
		return post("NewTopic.ashx", "userId", userId, "city", "郑州市", "ysTopicType", type, "ysTopicSubType", subType,
				"ysTopicContent", content, "ysTopicPlace", place, "ysTopicLongitude", longitude, "ysTopicLatitude", latitude,
				"ysPhoneType", phoneType);
	}

	/** Photos added to a topic as NewTopicActivity sends them after NewTopic.ashx (NewTopicImage.ashx: method = the topic id, file0, file1, ...); the answer. */
	public static String addPhotos(String topicId, byte[]... jpegs) throws Exception {
		return postMultipart("NewTopicImage.ashx", jpegs, "method", topicId, "fileTypes", "jpg");
	}

	/** A black JPEG of the given size, written by javax.imageio. */
	public static byte[] jpeg(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A new TYPE_INT_RGB image is all zeros, so it is black, and it has no alpha channel for
		// the JPEG writer.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	/** Logs in through the app: 我的 tab, 登录, phone and password, the login button; back on the 我的 tab. */
	public static FouthActivity login(MainActivity main, String phone, String pwd) {
		((RadioButton) main.findViewById(R.id.radiobutton4)).performClick();
		// Each screen is built by hand, because Robolectric only records an activity start.
		FouthActivity fouth = AppHost.openCurrentTab(main, FouthActivity.class).get();
		((Button) fouth.findViewById(R.id.fourth_login_no_upsid_btnLogin)).performClick();
		MineActivity mine = AppHost.follow(fouth, MineActivity.class).get();
		((EditText) mine.findViewById(R.id.fragment_login_pyshone)).setText(phone);
		((EditText) mine.findViewById(R.id.fragment_login_pwd)).setText(pwd);
		((Button) mine.findViewById(R.id.fragment_login_btnLogin)).performClick();
		// Login counts as done once MineActivity is finishing and YSGlobal.bLogin is set, within
		// ten seconds.
		assertTrue("login", AppHost.waitFor(() -> mine.isFinishing() && YSGlobal.bLogin));
		// This builds a new FouthActivity after login, so it starts with the logged-in state.
		return AppHost.openCurrentTab(main, FouthActivity.class).get();
	}
}
