/*
 * Collects a feedback title, content and contact text and posts them, with the saved user id, as a
 * UTF-8 form. Submitting checks that the content is not blank, refreshes the shared network flag
 * through YSFunctions.checkNetWork, disables the button and starts MyAsyncTask. The task's
 * background half makes the HTTP call and returns the response body or an empty string. Its
 * UI-thread half re-enables the button, then either thanks the user and pops the back stack on
 * code 2101 or shows a failure warning for anything else.
 */
package com.fenvoza.campus_ads.mine.setup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.fenvoza.campus_ads.MainActivity;
import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.ysclasses.YSFunctions;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * 意见反馈：标题、内容、联系方式，提交到 Feedback.ashx（2101 成功，2001 失败）。
 */
@SuppressLint("ValidFragment")
public class FeedbackFragment extends Fragment {

	private Activity sActivity;
	private FragmentManager fragmentManager;

	private EditText txtTitle = null;
	private EditText txtContent = null;
	private EditText txtContact = null;
	private Button btnSubmit = null;

	public FeedbackFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		sActivity = activity;
		fragmentManager = sActivity.getFragmentManager();
	}

	public FeedbackFragment(Activity activity) {
		sActivity = activity;
		fragmentManager = sActivity.getFragmentManager();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_feedback, container,
				false);

		txtTitle = (EditText) view.findViewById(R.id.feedback_title);
		txtContent = (EditText) view.findViewById(R.id.feedback_content);
		txtContact = (EditText) view.findViewById(R.id.feedback_contact);

		// 返回
		Button back = (Button) view.findViewById(R.id.fragment_feedback_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the soft keyboard before the fragment is popped.
				hideKeyboard();
				fragmentManager.popBackStack();
			}
		});

		// 提交
		btnSubmit = (Button) view.findViewById(R.id.feedback_submit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				// Only the content is required; title and contact may be empty. Whitespace-only
				// content counts as empty.
				if (txtContent.getText().toString().trim().isEmpty()) {
					YSFunctions.popWarnView(sActivity, "请输入反馈内容!");
				} else {
					// checkNetWork stores its result in MainActivity.sNetOk and shows its own
					// warning when offline, so no other message is shown here.
					YSFunctions.checkNetWork(sActivity);
					if (MainActivity.sNetOk) {
						// Stays disabled until onPostExecute, which blocks repeat submissions
						// while a request is pending.
						btnSubmit.setEnabled(false);
						new MyAsyncTask().execute();
					}
				}
			}
		});

		return view;
	}

	private void hideKeyboard() {
		YSFunctions.hideKeyboard(sActivity, txtTitle);
		YSFunctions.hideKeyboard(sActivity, txtContent);
		YSFunctions.hideKeyboard(sActivity, txtContact);
	}

	public class MyAsyncTask extends AsyncTask<Integer, Integer, String> {

		/**
		 * Field initializers run when the task is constructed in onClick on the UI thread, so the
		 * EditText values are read there, not on the background thread.
		 */
		String strTitle = txtTitle.getText().toString();
		String strContent = txtContent.getText().toString();
		String strContact = txtContact.getText().toString();

		@Override
		protected String doInBackground(Integer... params) {

			HttpClient httpClient = new DefaultHttpClient();
			// 3-second limits for connecting, for socket reads, and for waiting on a pooled
			// connection.
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
					3000);
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000);
			ConnManagerParams.setTimeout(httpClient.getParams(), 3000);

			HttpPost httpPost = new HttpPost(
					"http://www.unibanner.example:9999/Feedback.ashx");
			List<NameValuePair> myParams = new ArrayList<NameValuePair>();
			// A missing user id is sent as an empty string, since getSharedPreferences returns ""
			// rather than null.
			myParams.add(new BasicNameValuePair("userId", YSFunctions
					.getSharedPreferences(sActivity, "ysUserID")));
			myParams.add(new BasicNameValuePair("title", strTitle));
			myParams.add(new BasicNameValuePair("content", strContent));
			myParams.add(new BasicNameValuePair("contact", strContact));
			myParams.add(new BasicNameValuePair("osType", "ysANDROID"));

			try {
				HttpEntity entity = new UrlEncodedFormEntity(myParams, "UTF-8");
				httpPost.setEntity(entity);
				HttpResponse httpResponse = httpClient.execute(httpPost);
				// Non-200 responses and caught exceptions both fall through to the empty result,
				// which onPostExecute treats as failure.
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					return EntityUtils.toString(httpResponse.getEntity(),
							"UTF-8");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			btnSubmit.setEnabled(true);
			// An exact string comparison; any other body, including the empty string, shows the
			// failure warning.
			if (result.equals("2101")) {
				YSFunctions.popView(sActivity, "感谢您的反馈!");
				fragmentManager.popBackStack();
			} else {
				YSFunctions.popWarnView(sActivity, "反馈提交失败!");
			}
			super.onPostExecute(result);
		}
	}
}
