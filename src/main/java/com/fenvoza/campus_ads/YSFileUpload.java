/*
 * Uploads files as one multipart POST on a new background thread and reports the outcome to the
 * Handler given at construction. uploadFileToServer starts the thread. uploadFiles builds and
 * sends the request and returns true only on HTTP 200. The thread then sends UPLOAD_SUCCESS or
 * UPLOAD_FAIL as an empty message.
 */
package com.fenvoza.campus_ads;

import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class YSFileUpload {

	/**
	 * These are message codes carried in the what field, so the handler can tell upload results
	 * apart from its other messages.
	 */
	public static final int UPLOAD_SUCCESS = 291;
	public static final int UPLOAD_FAIL = 292;
	private Handler handler;
	
	public YSFileUpload(Handler handler) {
		this.handler = handler;
	}

	/**
	 * files 表示上传文件，
	 * params表示多余的附加参数
	 */
	public void uploadFileToServer(final String urlS, final Map<String, String> params,
			final ArrayList<File> files) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// An exception from the request is also reported to the handler as
					// UPLOAD_FAIL.
					if (uploadFiles(urlS, params, files)) {// 真正执行上传动作
						handler.sendEmptyMessage(UPLOAD_SUCCESS);
					} else {
						handler.sendEmptyMessage(UPLOAD_FAIL);
					}

				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(UPLOAD_FAIL);
				}
			}
		}).start();
	}

	private boolean uploadFiles(String urlServer, Map<String, String> params,
			ArrayList<File> files) throws ClientProtocolException, IOException {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(urlServer);

		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		int index = 0;
		// Parts are named by their position: three files become file0, file1 and file2, and each
		// uses that same name as its filename.
		for (File file : files) {
			builder.addBinaryBody("file" + index, file,
					ContentType.DEFAULT_BINARY, "file" + index);// 文件
			index++;
		}

		// 判断方法和文件类型
		String method = params.get("method");
		String fileTypes = params.get("fileTypes");

		builder.addTextBody("method", method);
		builder.addTextBody("fileTypes", fileTypes);
		// 生成请求
		HttpEntity entity = builder.build();

		httpPost.setEntity(entity);

		HttpResponse response = httpclient.execute(httpPost);
		boolean status = false;
		if (response.getStatusLine().getStatusCode() == 200) {
			// Reads the whole body as UTF-8 before reporting success. Any status other than 200
			// counts as a failure.
			EntityUtils.toString(response.getEntity(), "UTF-8");
			status = true;
		} else {
			status = false;
		}
		return status;
	}
}
