/*
 * String constants naming a user's core fields, each value being the exact key text to use when
 * reading or writing that field.
 */
package com.fenvoza.campus_ads.tables;

public class tb_userInfo_Macro {
	
	/**
	 * Most values here match a preference key written as a literal in UpdateUserInfo.initUserInfo
	 * and setUserInfo, such as "ysUserID" and "ysLoginID".
	 */
	public static final String YSUserID="ysUserID";
	public static final String YSLoginID="ysLoginID";
	/**
	 * The value keeps the uppercase "YS" prefix, so it is not equal to the lowercase "ysUserType"
	 * key that UpdateUserInfo writes.
	 */
	public static final String YSUserType="YSUserType";
	public static final String YSUserPwd="ysUserPwd";
	public static final String YSUserPhone="ysUserPhone";
	public static final String YSUserPhoto="ysUserPhoto";
	public static final String YSUserNickname="ysUserNickname";
	public static final String YSUserSignature="ysUserSignature";
	/**
	 * Four separate keys with distinct numeric suffixes; none of them equals the single
	 * "ysTopicCount" key that UpdateUserInfo stores.
	 */
	public static final String YSTopicCount1="ysTopicCount1";
	public static final String YSTopicCount2="ysTopicCount2";
	public static final String YSTopicCount3="ysTopicCount3";
	public static final String YSTopicCount4="ysTopicCount4";
	public static final String YSFriendCount="ysFriendCount";
	public static final String YSFansCount="ysFansCount";
	public static final String YSFocusCount="ysFocusCount";
	public static final String YSUserBirthDay="ysUserBirthDay";
	public static final String YSUserSex="ysUserSex";	//男女
	public static final String YSRegisterTime="ysRegisterTime";
	public static final String YSRegisterPlace="ysRegisterPlace";
	public static final String YSRegisterLongitude="ysRegisterLongitude";
	public static final String YSRegisterLatitude="ysRegisterLatitude";
	public static final String YSPublishCount="ysPublishCount";
	public static final String YSIsLimitedDiscuss="ysIsLimitedDiscuss";	//false
	public static final String YSReportCount="ysReportCount";
	public static final String YSFocusTime="ysFocusTime";
	public static final String YSFocusType="ysFocusType";
	
}
