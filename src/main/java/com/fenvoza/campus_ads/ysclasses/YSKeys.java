/*
 * Holds constant key strings, grouped by comments into device token, find page and message page
 * entries.
 */
package com.fenvoza.campus_ads.ysclasses;

public class YSKeys {
	//下面是设备token
	public static final String Key_DeviceToken = "deviceToken";		//判断客户端标识


	//下面是发现页面
	public static final String Key_Run_Text_Find = "Key_Run_Text_Find";	//记录需要滚动的内容
	public static final String Key_App_Run_Times = "Key_App_Run_Times";	//记录软件被启动的次数
	/**
	 * The string value, not the constant name, is the actual key. Values mix the "Key_" and "key_"
	 * prefixes, so changing a value's case turns it into a different key.
	 */
	public static final String Key_GuanBeginTime = "key_guanBeginTime";	
	public static final String Key_QianDao_Today = "key_qianDao_today";	
	
	public static final String Key_Local_Longitude = "Key_Local_Longitude";	
	public static final String Key_Local_Latitude = "Key_Local_Latitude";	
	public static final String Key_Local_First = "Key_Local_First";	
	/**
	 * Lowercase-prefixed like Key_GuanBeginTime, even though the constant name uses "Key_".
	 */
	public static final String Key_Local_City = "key_local_city";	
	public static final String Key_Local_Place = "key_local_place";	
	public static final String Key_City_SchoolList = "Key_City_SchoolList";	
	public static final String Key_TopicTypeList = "Key_TopicTypeList";	
	public static final String Key_TopicImageText = "Key_TopicImageText";	
	public static final String Key_SchoolName = "Key_SchoolName";
	public static final String Key_SchoolID = "Key_SchoolID";
	
	//下面是消息页面
	public static final String Key_Run_Text_Msg = "Key_Run_Text_Msg";	//记录需要滚动的内容
	
}
