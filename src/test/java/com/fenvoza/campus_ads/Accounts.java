package com.fenvoza.campus_ads;

import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.fenvoza.campus_ads.ysclasses.YSGlobal;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Users for the tests: made through the server's own calls, or logged in through the app's own screens. */
public class Accounts {

	/** A form POST to the server replacement, as the app sends it; the answer's body. */
	public static String post(String path, String... fields) throws Exception {
		StringBuilder form = new StringBuilder("osType=ysANDROID");
		for (int i = 0; i + 1 < fields.length; i += 2) {
			form.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:9999/" + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in.transferTo(body);
			return body.toString("UTF-8");
		}
	}

	/** Registers a phone account on the server (PhoneRegister.ashx, multipart as RegisterInfoFragment sends it); its user id. */
	public static String register(String phone, String pwd, String nickname, String sex) throws Exception {
		String boundary = "----ysTestBoundary";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		String[] parts = { "phone", phone, "nickname", nickname, "pwd", pwd, "sex", sex, "osType", "ysANDROID" };
		for (int i = 0; i < parts.length; i += 2) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + parts[i] + "\"\r\n\r\n" + parts[i + 1] + "\r\n")
				.getBytes(StandardCharsets.UTF_8));
		}
		body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:9999/PhoneRegister.ashx").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try (OutputStream out = c.getOutputStream()) {
			body.writeTo(out);
		}
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			in.transferTo(answer);
			return answer.toString("UTF-8");
		}
	}

	/** Logs in through the app: 我的 tab, 登录, phone and password, the login button; back on the 我的 tab. */
	public static FouthActivity login(MainActivity main, String phone, String pwd) {
		((RadioButton) main.findViewById(R.id.radiobutton4)).performClick();
		FouthActivity fouth = AppHost.openCurrentTab(main, FouthActivity.class).get();
		((Button) fouth.findViewById(R.id.fourth_login_no_upsid_btnLogin)).performClick();
		MineActivity mine = AppHost.follow(fouth, MineActivity.class).get();
		((EditText) mine.findViewById(R.id.fragment_login_pyshone)).setText(phone);
		((EditText) mine.findViewById(R.id.fragment_login_pwd)).setText(pwd);
		((Button) mine.findViewById(R.id.fragment_login_btnLogin)).performClick();
		assertTrue("login", AppHost.waitFor(() -> mine.isFinishing() && YSGlobal.bLogin));
		return AppHost.openCurrentTab(main, FouthActivity.class).get();
	}
}
