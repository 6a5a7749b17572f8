/*
 * Reads the default display's width in pixels and caches it in sScreenWidth, which stays 0 until
 * getScreenWidth is called once.
 */
package com.fenvoza.campus_ads.ysclasses;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * 设备信息
 */
public class YSDeviceInfo {

	// 最近一次取得的屏幕宽度（像素），YSFunctions.getTopicNewSize 使用
	static int sScreenWidth = 0;

	/**
	 * 屏幕宽度（像素）
	 */
	public static int getScreenWidth(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		sScreenWidth = dm.widthPixels;
		return sScreenWidth;
	}
}
