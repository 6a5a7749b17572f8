/*
 * String constants naming the fields of a discussion entry on a topic: who posted it, who it
 * addresses, its text, its time and a hide flag.
 */
package com.fenvoza.campus_ads.tables;

public class tb_userTopicPing_Macro {

	public static final String YSPingUserID="ysPingUserID";	 
	public static final String YSPingUserNickname="ysPingUserNickname";	
	public static final String YSPingUserPhoto="ysPingUserPhoto";	
	public static final String YSAtUserID="ysAtUserID";	 
	public static final String YSAtUserNickname="ysAtUserNickname";	
	public static final String YSDiscussContent="ysDiscussContent";	 
	public static final String YSDiscussTime="ysDiscussTime";
	public static final String YSIsHide="ysIsHide";
	
}
