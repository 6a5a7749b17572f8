/*
 * Process-wide static login state read and written without synchronization.
 */
package com.fenvoza.campus_ads.ysclasses;

public class YSGlobal { 

	public static Boolean bLogin = false;				//是否登录,true:已经登录过，false:没有登录过
	/**
	 * Starts at -1 before any login type is assigned.
	 */
	public static int nLoginType = -1;
}
