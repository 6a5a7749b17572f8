/*
 * Shows the user's daily sign-in screen: a label with the count of signed-in days, a month
 * calendar that marks those days, a sign-in button and a toggle that swaps in a web page.
 * onCreateView wires each view and then starts MyAsyncTask with 1 to fetch the day list. Pressing
 * the sign-in button starts it with 0 to post a sign-in, and a matching server reply chains
 * another fetch. The fetch result fills listDays, updates the label and calendar, and decides
 * whether the button stays enabled. A shared preference keyed by the stored user id plus
 * "key_qianDao_today" holds the last sign-in time, which onCreateView reads and both result
 * handlers rewrite.
 */
package com.fenvoza.campus_ads.mine;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvoza.campus_ads.MainActivity;
import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.others.YSCalendarView;
import com.fenvoza.campus_ads.ysclasses.YSFunctions;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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
import org.json.JSONArray;
import org.json.JSONException;

public class DarenLevelFragment extends Fragment {

	private ImageView imgBack = null;

	private Button btnSwitch = null;

	/**
	 * Tracks which mode the switch button shows; it starts false, so the web page stays hidden
	 * until the first press.
	 */
	private boolean bQiandao = false;

	private Button btnQianDao = null;

	private TextView labQiandao = null;

	private WebView webView = null;

	private ProgressBar progressBar = null;

	/**
	 * Holds the strings from the last fetched sign-in list; it is cleared and refilled on each
	 * fetch and handed to the calendar, so its size is the count shown in the label.
	 */
	private List<String> listDays = new ArrayList<String>();
	/**
	 * Set either by the Activity constructor or by onAttach; every click handler and both
	 * background calls read it.
	 */
	private Activity sActivity;
	private FragmentManager fragmentManager;

	private YSCalendarView calendar;

	private TextView calendarCenter;

	private ImageButton calendarLeft;

	private ImageButton calendarRight;

	private SimpleDateFormat format;

	public DarenLevelFragment() {
	}

	/**
	 * Refreshes the activity and its fragment manager each time the fragment attaches, so a
	 * fragment built with the empty constructor still has them before onCreateView runs.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		sActivity = activity;
		fragmentManager = sActivity.getFragmentManager();
	}

	public DarenLevelFragment(Activity activity) {
		sActivity = activity;
		fragmentManager = sActivity.getFragmentManager();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_mine_daren_level,
				container, false);

		handlerBack(view);

		handlerSwitchButton(view);

		handlerQiandao(view);

		// initViews assigns progressBar after the WebViewClient is set, which works because
		// onPageFinished only reads it once a page loads, and a page only loads after a later
		// press of the switch button.
		initViews(view);
		initCalendar(view);

		// The fetch must start after the views above exist, because getQiandaoListResult touches
		// labQiandao, btnQianDao and calendar when the task finishes.
		new MyAsyncTask().execute(1);

		return view;
	}

	/**
	 * Styles the characters from index 3 up to, but not including, the last one in red, bold, size
	 * 85; for "已签到 5 天" (length 7) that is indices 3 to 5, the number with its spaces. The label
	 * text must be at least 4 characters long, or the span end falls before its start.
	 */
	private void setTextColor() {
		String strText = labQiandao.getText().toString();
		SpannableStringBuilder style = new SpannableStringBuilder(strText);
		style.setSpan(new ForegroundColorSpan(Color.rgb(255, 51, 51)), 3,
				strText.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		style.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 3,
				strText.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		style.setSpan(new AbsoluteSizeSpan(85), 3, strText.length() - 1,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		labQiandao.setText(style);
	}

	private void initViews(View view) {

		labQiandao = (TextView) view
				.findViewById(R.id.fragment_mine_daren_leve_text);
		setTextColor();

		webView = (WebView) view
				.findViewById(R.id.fragment_mine_daren_leve_webview);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.INVISIBLE);
			}
		});

		progressBar = (ProgressBar) view
				.findViewById(R.id.fragment_mine_daren_leve_progressBar);
	}

	private void initCalendar(View view) {
		format = new SimpleDateFormat("yyyy-MM-dd");
		calendar = (YSCalendarView) view.findViewById(R.id.calendar);
		calendar.setSelectMore(false);
		calendarLeft = (ImageButton) view.findViewById(R.id.calendarLeft);
		calendarCenter = (TextView) view.findViewById(R.id.calendarCenter);
		calendarRight = (ImageButton) view.findViewById(R.id.calendarRight);
		try {
			// The calendar opens on the month of this fixed date; a parse failure is only logged,
			// and setCalendarData is then skipped.
			Date date = format.parse("2015-01-01");
			calendar.setCalendarData(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// The code expects at least two parts after splitting on '-', taking the first as the year
		// and the second as the month; fewer parts would throw an ArrayIndexOutOfBoundsException.
		// Both arrow buttons below rely on the same rule.
		String[] ya = calendar.getYearAndmonth().split("-");
		calendarCenter.setText(ya[0] + "年" + ya[1] + "月");
		calendarLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String[] ya = calendar.clickLeftMonth().split("-");
				calendarCenter.setText(ya[0] + "年" + ya[1] + "月");
			}
		});
		calendarRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String[] ya = calendar.clickRightMonth().split("-");
				calendarCenter.setText(ya[0] + "年" + ya[1] + "月");
			}
		});

		calendar.setOnItemClickListener(new YSCalendarView.OnItemClickListener() {

			@Override
			public void OnItemClick(Date selectedStartDate, Date selectedEndDate, Date downDate) {

			}
		});
	}

	private void handlerBack(View view) {
		imgBack = (ImageView) view
				.findViewById(R.id.fragment_mine_daren_leve_back);
		imgBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the hosting activity rather than popping a fragment, then plays the
				// slide-right animation.
				sActivity.finish();
				sActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
	}

	private void handlerSwitchButton(View view) {
		btnSwitch = (Button) view
				.findViewById(R.id.fragment_mine_daren_leve_switch);
		// Sets the first label from bQiandao, which is false at this point, so the button first
		// reads 活动详情.
		if (bQiandao == true) {
			btnSwitch.setText("签到详情");
		} else {
			btnSwitch.setText("活动详情");
		}
		btnSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each press flips the mode. The page loads only when checkNetWork leaves
				// MainActivity.sNetOk true; otherwise the label changes but nothing is shown. The
				// page reloads on every switch into this mode.
				bQiandao = !bQiandao;
				if (bQiandao == true) {
					btnSwitch.setText("签到详情");
					YSFunctions.checkNetWork(sActivity);
					if (MainActivity.sNetOk) {
						progressBar.setVisibility(View.VISIBLE);
						webView.loadUrl("http://www.unibanner.example:9999/GuanHuoDong_Android.aspx");
						webView.setVisibility(View.VISIBLE);
					}
				} else {
					btnSwitch.setText("活动详情");
					// Leaving the mode hides the progress bar as well, so it never stays visible
					// over the hidden page.
					progressBar.setVisibility(View.INVISIBLE);
					webView.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	private void handlerQiandao(View view) {
		btnQianDao = (Button) view
				.findViewById(R.id.fragment_mine_daren_leve_qiandao);

		// The sign-in time is stored per user: the key is the user id followed by
		// "key_qianDao_today".
		String strUserId = YSFunctions.getSharedPreferences(sActivity,
				"ysUserID");
		String strUserToday = YSFunctions.getSharedPreferences(sActivity,
				strUserId + "key_qianDao_today");

		// A result of 0 from isToday disables the button at once, before the fetch finishes;
		// getQiandaoListResult later decides the state again from the server list.
		if (YSFunctions.isToday(strUserToday, 1) == 0) {
			btnQianDao.setBackgroundResource(R.drawable.qiandao_no);
			btnQianDao.setEnabled(false);
		}

		btnQianDao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// 签到提交
				new MyAsyncTask().execute(0);

				// Disabling right away stops further taps from starting more submissions while the
				// request runs; qiandaoResult re-enables the button on any reply other than
				// "2101".
				btnQianDao.setBackgroundResource(R.drawable.qiandao_on_pressed);
				btnQianDao.setEnabled(false);
			}
		});
	}

	/**
	 * Runs one of two server calls off the UI thread, chosen by its first argument: 0 posts a
	 * sign-in and 1 fetches the list. Any other value returns "" and onPostExecute does nothing.
	 * Each instance can be executed only once, so every call site creates a new one.
	 */
	public class MyAsyncTask extends AsyncTask<Integer, Integer, String> {

		/**
		 * Stored in doInBackground and read in onPostExecute to route the result to the matching
		 * handler.
		 */
		int nIndex = 0;

		@Override
		protected String doInBackground(Integer... params) {
			nIndex = params[0];
			String result = "";
			if (nIndex == 0) {
				result = qiandao();
			} else if (nIndex == 1) {
				result = getQiandaoList();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (nIndex == 0) {
				qiandaoResult(result);
			} else if (nIndex == 1) {
				getQiandaoListResult(result);
			}
			super.onPostExecute(result);
		}

		/**
		 * Posts userId and osType as a UTF-8 form with 3-second connect, read and connection-pool
		 * timeouts. It returns the body on status 200, and "" on any other status or on an
		 * exception, which is only logged.
		 */
		private String qiandao() {
			HttpClient httpClient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
					3000);
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000);
			ConnManagerParams.setTimeout(httpClient.getParams(), 3000);

			HttpPost httpPost = new HttpPost(
					"http://www.unibanner.example:9999/QianDao.ashx");
			List<NameValuePair> myParams = new ArrayList<NameValuePair>();

			String strUserId = YSFunctions.getSharedPreferences(sActivity,
					"ysUserID");

			myParams.add(new BasicNameValuePair("userId", strUserId));
			myParams.add(new BasicNameValuePair("osType",
					"ysANDROID"));

			try {
				HttpEntity entity = new UrlEncodedFormEntity(myParams, "UTF-8");
				httpPost.setEntity(entity);
				HttpResponse httpResponse = httpClient.execute(httpPost);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					HttpEntity jsonEntity = httpResponse.getEntity();
					String json = EntityUtils.toString(jsonEntity, "UTF-8");

					return json;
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

		/**
		 * Only the exact reply "2101" disables the button, records the current time under the
		 * user's key and fetches the list again to refresh the count. Any other reply, including
		 * "" from a failed request, re-enables the button.
		 */
		private void qiandaoResult(String result) {
			if (result.equals("2101")) {
				btnQianDao.setBackgroundResource(R.drawable.qiandao_no);
				btnQianDao.setEnabled(false);

				String strUserID = YSFunctions.getSharedPreferences(sActivity,
						"ysUserID");
				YSFunctions.setSharedPreferences(sActivity, strUserID
						+ "key_qianDao_today",
						YSFunctions.getCurrentTime());

				new MyAsyncTask().execute(1);
			} else {
				btnQianDao
						.setBackgroundResource(R.drawable.button_press_state_qiandao);
				btnQianDao.setEnabled(true);
			}
		}

		/**
		 * Builds the same request as qiandao but posts it to the list handler; the same
		 * 200-or-empty rule applies to the result.
		 */
		private String getQiandaoList() {
			HttpClient httpClient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
					3000);
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000);
			ConnManagerParams.setTimeout(httpClient.getParams(), 3000);

			HttpPost httpPost = new HttpPost(
					"http://www.unibanner.example:9999/QianDaoList.ashx");
			List<NameValuePair> myParams = new ArrayList<NameValuePair>();

			String strUserId = YSFunctions.getSharedPreferences(sActivity,
					"ysUserID");

			myParams.add(new BasicNameValuePair("userId", strUserId));
			myParams.add(new BasicNameValuePair("osType",
					"ysANDROID"));

			try {
				HttpEntity entity = new UrlEncodedFormEntity(myParams, "UTF-8");
				httpPost.setEntity(entity);
				HttpResponse httpResponse = httpClient.execute(httpPost);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					HttpEntity jsonEntity = httpResponse.getEntity();
					String json = EntityUtils.toString(jsonEntity, "UTF-8");

					return json;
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

		private void getQiandaoListResult(String result) {
			// An empty reply returns before any state changes, so the button keeps whatever state
			// it had.
			if (result != null && !result.equals("")) {
				try {
					// The reply must be a JSON array, and each element is read as a string. A
					// JSONException is only logged, and the steps below still run with whatever
					// listDays holds.
					JSONArray arr = new JSONArray(result);
					if (arr.length() >= 0) {
						listDays.clear();
					}
					for (int i = 0; i < arr.length(); i++) {
						listDays.add(arr.getString(i));
					}
					// For three entries the label becomes "已签到 3 天", which setTextColor then
					// restyles.
					labQiandao.setText("已签到 " + listDays.size() + " 天");
					setTextColor();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}

			// Starts from an enabled button and a cleared stored time. The loop then disables the
			// button and stores the current time again if isToday(entry, 0) returns 0 for any
			// entry.
			btnQianDao.setEnabled(true);
			btnQianDao.setBackgroundResource(R.drawable.qiandao_on);

			String strUserID = YSFunctions.getSharedPreferences(sActivity,
					"ysUserID");
			YSFunctions.setSharedPreferences(sActivity, strUserID
					+ "key_qianDao_today", "");
			for (int i = 0; i < listDays.size(); ++i) {
				if (YSFunctions.isToday(listDays.get(i), 0) == 0) {
					btnQianDao.setBackgroundResource(R.drawable.qiandao_no);
					btnQianDao.setEnabled(false);
					YSFunctions.setSharedPreferences(sActivity, strUserID
							+ "key_qianDao_today",
							YSFunctions.getCurrentTime());
				}
			}

			// The calendar gets the same list object that backs the label count.
			calendar.setDayList(listDays);
		}
	}
}
