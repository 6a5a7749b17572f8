/*
 * Static helpers shared across screens. Preference readers go through getValue, which fetches the
 * raw stored object, so each typed getter can convert whatever type was written and fall back to
 * an empty or zero value instead of throwing. Both visible prompts go through popToast, and
 * checkNetWork writes its result to the shared MainActivity.sNetOk flag that callers test right
 * after calling it. The remaining helpers format relative times, distances and counts, size topic
 * images from the width cached by YSDeviceInfo, and read or write files.
 */
package com.fenvoza.campus_ads.ysclasses;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvoza.campus_ads.AnimCommon;
import com.fenvoza.campus_ads.MainActivity;
import com.fenvoza.campus_ads.MineActivity;
import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.YSMacros;
import com.fenvoza.campus_ads.YSStrings;
import com.fenvoza.campus_ads.find.OneTopicInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 公共函数：SharedPreferences 读写、提示框、时间距离计算、图片保存等
 */
public class YSFunctions {

	//******************** SharedPreferences（文件 YSMacros.UserInfoFile）********************

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(YSMacros.UserInfoFile, Context.MODE_PRIVATE);
	}

	// 取出任意类型的值，没有时为 null
	private static Object getValue(Context context, String key) {
		// getAll returns the stored object whatever its type, which avoids the ClassCastException
		// a typed getter throws on a mismatch.
		return getPrefs(context).getAll().get(key);
	}

	/**
	 * 读取字符串，没有时返回 ""（不返回 null）
	 */
	public static String getSharedPreferences(Context context, String key) {
		Object value = getValue(context, key);
		if (value == null)
			return "";
		// Non-string values go through toString, so a stored int 5 reads as "5" and true as
		// "true".
		return value.toString();
	}

	/**
	 * 读取整数，没有时返回 0；以字符串等其他类型保存的值也可读取
	 */
	public static int getSharedPreferencesInt(Context context, String key) {
		Object value = getValue(context, key);
		if (value instanceof Number)
			return ((Number) value).intValue();
		if (value instanceof String) {
			try {
				// Parsing as a double accepts decimal strings and truncates toward zero: " 3.7 "
				// reads as 3 and "-2.9" as -2.
				return (int) Double.parseDouble(((String) value).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		// Booleans map to 1 and 0; any other type, including a missing key, gives 0.
		if (value instanceof Boolean)
			return ((Boolean) value) ? 1 : 0;
		return 0;
	}

	/**
	 * 读取浮点数，没有时返回 0
	 */
	public static float getSharedPreferencesFloat(Context context, String key) {
		Object value = getValue(context, key);
		if (value instanceof Number)
			return ((Number) value).floatValue();
		if (value instanceof String) {
			try {
				return Float.parseFloat(((String) value).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}

	/**
	 * 读取布尔值，没有时返回 false
	 */
	public static boolean getSharedPreferencesBolean(Context context, String key) {
		Object value = getValue(context, key);
		if (value instanceof Boolean)
			return (Boolean) value;
		if (value instanceof String)
			return ((String) value).trim().equalsIgnoreCase("true") || ((String) value).trim().equals("1");
		if (value instanceof Number)
			return ((Number) value).intValue() != 0;
		return false;
	}

	public static void setSharedPreferences(Context context, String key, String value) {
		// commit writes synchronously before returning, so a read right afterwards sees the new
		// value.
		getPrefs(context).edit().putString(key, value).commit();
	}

	public static void setSharedPreferences(Context context, String key, int value) {
		getPrefs(context).edit().putInt(key, value).commit();
	}

	public static void setSharedPreferences(Context context, String key, boolean value) {
		getPrefs(context).edit().putBoolean(key, value).commit();
	}

	public static void setSharedPreferences(Context context, String key, float value) {
		getPrefs(context).edit().putFloat(key, value).commit();
	}

	//******************** 登录 ********************

	/**
	 * 打开登录界面
	 */
	public static void login(Context context) {
		Intent intent = new Intent(context, MineActivity.class);
		intent.putExtra(MineActivity.TAG_INDEX_FRAGMENT, MineActivity.KEY_LOGIN_FRAGMENT);
		context.startActivity(intent);
		AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
	}

	/**
	 * 是否是自己（与保存的 ysUserID 相同）
	 */
	public static boolean isMySelf(Context context, String userId) {
		String strUserID = getSharedPreferences(context, YSMacros.Key_ysUserID);
		// An empty saved id never matches, so a logged-out user is never treated as the owner,
		// even when userId is also empty.
		return !strUserID.equals("") && strUserID.equals(userId);
	}

	//******************** 提示 ********************

	// 自定义 Toast：布局 R.layout.toast，文字在 R.id.toast_msg
	private static void popToast(Context context, String msg, boolean bWarn) {
		View view = LayoutInflater.from(context).inflate(R.layout.toast, null);
		TextView labMsg = (TextView) view.findViewById(R.id.toast_msg);
		labMsg.setText(msg);
		// Warning toasts differ only by red text; both are centered and short.
		if (bWarn)
			labMsg.setTextColor(Color.rgb(255, 80, 80));
		Toast toast = new Toast(context);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(view);
		toast.show();
	}

	/**
	 * 普通提示
	 */
	public static void popView(Context context, String msg) {
		popToast(context, msg, false);
	}

	/**
	 * 警告提示
	 */
	public static void popWarnView(Context context, String msg) {
		popToast(context, msg, true);
	}

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 检查网络，结果保存在 MainActivity.sNetOk，无网络时提示
	 */
	public static void checkNetWork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// Offline means no active network, or one that is not connected; the static flag is
		// overwritten on every call.
		MainActivity.sNetOk = info != null && info.isConnected();
		if (!MainActivity.sNetOk)
			popWarnView(context, YSStrings.String_NetLose);
	}

	//******************** 时间、距离 ********************

	public static String getCurrentTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(new Date());
	}

	/**
	 * 时间差：刚刚、N分钟前、N小时前、N天前，超过30天显示日期
	 */
	public static String getTimeSpace(Date begin, Date end) {
		if (begin == null)
			return "";
		// Whole seconds, truncated; an end before begin gives a negative count and so "刚刚". 5400 s
		// passes the minute test and yields 5400/3600 = 1 hour.
		long nSeconds = (end.getTime() - begin.getTime()) / 1000;
		if (nSeconds < 60)
			return "刚刚";
		if (nSeconds < 3600)
			return (nSeconds / 60) + "分钟前";
		if (nSeconds < 3600 * 24)
			return (nSeconds / 3600) + "小时前";
		// Thirty days is 2,592,000 seconds; at or beyond that, the begin date itself is shown.
		if (nSeconds < 3600 * 24 * 30)
			return (nSeconds / (3600 * 24)) + "天前";
		return new SimpleDateFormat("yyyy-MM-dd").format(begin);
	}

	/**
	 * 两个经纬度之间的距离：不足1000米显示 "120m"，否则 "1.5km"
	 */
	public static String getDistance(double lat1, double lng1, double lat2, double lng2) {
		double radLat1 = Math.toRadians(lat1);
		double radLat2 = Math.toRadians(lat2);
		double a = radLat1 - radLat2;
		double b = Math.toRadians(lng1) - Math.toRadians(lng2);
		// Haversine central angle in radians; multiplied by 6378137 m, the WGS-84 equatorial
		// radius, it gives the great-circle distance.
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
		double distance = s * 6378137.0;
		// Metres are truncated, so 999.9 shows "999m" and 1500 shows "1.5km".
		if (distance < 1000)
			return (int) distance + "m";
		return String.format("%.1fkm", distance / 1000);
	}

	/**
	 * 是否是今天，是今天返回 0，更早返回负数，更晚返回正数，无法解析返回 -1
	 * flag 1："yyyy-MM-dd HH:mm:ss"；flag 0：签到日期 "yyyy-MM-dd"
	 */
	public static int isToday(String time, int flag) {
		// Any flag other than 1 parses date-only strings.
		SimpleDateFormat sdf = new SimpleDateFormat(flag == 1 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
		Date date;
		try {
			date = sdf.parse(time);
		} catch (ParseException e) {
			return -1;
		}
		SimpleDateFormat sdfDay = new SimpleDateFormat("yyyy-MM-dd");
		// Compares day strings, which sort chronologically, so the time of day is ignored. -1 is
		// returned both for an earlier day and for a parse failure.
		int nRet = sdfDay.format(date).compareTo(sdfDay.format(new Date()));
		return nRet == 0 ? 0 : (nRet < 0 ? -1 : 1);
	}

	//******************** 帖子 ********************

	/**
	 * 单张帖子图片的显示大小：以屏幕宽度的2/3为边长，宽高比例不超过 YSNumber.Image_Topic_Times
	 * （屏幕宽度由 YSDeviceInfo.getScreenWidth 保存）
	 */
	public static YSSize getTopicNewSize(OneTopicInfo topic) {
		// sScreenWidth stays 0 until YSDeviceInfo.getScreenWidth has run, and in that case every
		// size here is 0.
		int nMax = YSDeviceInfo.sScreenWidth * 2 / 3;
		float fTimes = YSNumber.Image_Topic_Times;
		int w = topic.imgWidth;
		int h = topic.imgHeight;
		// Missing or non-positive dimensions fall back to a square.
		if (w <= 0 || h <= 0)
			return new YSSize(nMax, nMax);
		int nWidth, nHeight;
		// The longer side gets nMax, and the shorter is scaled proportionally but not below
		// nMax/fTimes. On a 1080 px screen nMax is 720, so a 1000x200 image gets height max(144,
		// 720/fTimes).
		if (w >= h) {
			nWidth = nMax;
			nHeight = Math.max(nMax * h / w, (int) (nMax / fTimes));
		} else {
			nHeight = nMax;
			nWidth = Math.max(nMax * w / h, (int) (nMax / fTimes));
		}
		return new YSSize(nWidth, nHeight);
	}

	/**
	 * 阅读数：一万以上显示 "1.2万"
	 */
	public static String convertReadNum(int num) {
		if (num < 10000)
			return String.valueOf(num);
		// One decimal, rounded: 12345 gives "1.2万" and 99999 gives "10.0万".
		return String.format("%.1f万", num / 10000.0);
	}

	//******************** 图片、尺寸 ********************

	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds to the nearest pixel: 3 dp at density 1.5 is 4.5 +
		// 0.5, giving 5 px.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 缩放图片到指定宽高
	 */
	public static Bitmap zoomImage(Bitmap bgimage, double newWidth, double newHeight) {
		float width = bgimage.getWidth();
		float height = bgimage.getHeight();
		Matrix matrix = new Matrix();
		// The x and y factors are separate, so the aspect ratio is not kept.
		matrix.postScale(((float) newWidth) / width, ((float) newHeight) / height);
		return Bitmap.createBitmap(bgimage, 0, 0, (int) width, (int) height, matrix, true);
	}

	/**
	 * 保存为 JPEG，自动创建目录
	 */
	public static void saveBitmap(Bitmap bitmap, String path) {
		File file = new File(path);
		File dir = file.getParentFile();
		if (dir != null && !dir.exists())
			dir.mkdirs();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// Quality 100 gives the least JPEG loss; errors are only logged, which can leave a
			// partial or missing file.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 清空图片缓存目录 files/temp/
	 */
	public static void clearImagesTempDir() {
		deleteFiles(new File(YSMacros.Dir_Images_Temp));
	}

	// 删除目录下的所有文件（保留目录）
	private static void deleteFiles(File dir) {
		// listFiles returns null when the path is missing or not a directory, and that branch then
		// ends quietly.
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (int i = 0; i < files.length; i++) {
			// Subdirectories are emptied recursively but kept, as is the top directory.
			if (files[i].isDirectory())
				deleteFiles(files[i]);
			else
				files[i].delete();
		}
	}

	//******************** 其他 ********************

	public static int getIndex(List<String> list, String value) {
		for (int i = 0; i < list.size(); i++) {
			// Compares with each element's equals and returns the first matching index.
			if (list.get(i).equals(value))
				return i;
		}
		return -1;
	}

	/**
	 * 读取 assets 中的文件全文（如 area.json），失败返回 ""
	 */
	public static String getJson(Context context, String fileName) {
		StringBuilder sb = new StringBuilder();
		try {
			InputStream in = context.getAssets().open(fileName);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null)
				sb.append(line).append('\n');
			reader.close();
		} catch (IOException e) {
			// On failure, whatever was read so far is returned; a failure to open gives the empty
			// string.
			e.printStackTrace();
		}
		return sb.toString();
	}

	public static int getLocalVersionCode(Context context) throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
	}

	public static void hideKeyboard(Context context, EditText editText) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	public static void showKeyboard(Context context, EditText editText) {
		// Focus comes first so the input method targets this field.
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}
}
