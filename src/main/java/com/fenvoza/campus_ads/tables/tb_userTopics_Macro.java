/*
 * String constants naming a topic's fields: type, content, time, place, coordinates, images,
 * counters and flags.
 */
package com.fenvoza.campus_ads.tables;

public class tb_userTopics_Macro {
	public static final String YSTopicID="ysTopicID";
	public static final String YSTopicType="ysTopicType";
	public static final String YSTopicSubType="ysTopicSubType";
	public static final String YSTopicContent="ysTopicContent";
	public static final String YSTopicTime="ysTopicTime";
	public static final String YSPhoneType="ysPhoneType";
	public static final String YSTopicPlace="ysTopicPlace";
	public static final String YSTopicLongitude="ysTopicLongitude";	
	public static final String YSTopicLatitude="ysTopicLatitude";	
	
	/**
	 * The image count and the image field are separate keys, so both have to be read to handle a
	 * topic's images.
	 */
	public static final String YSImageCount="ysImageCount";	
	public static final String YSTopicImage="ysTopicImage";	
	
	public static final String YSZanCount="ysZanCount";	
	public static final String YSPingCount="ysPingCount";	
	
	
	public static final String YSIsZan="ysIsZan";	
	/**
	 * These two width and height values have no "ys" prefix, unlike the surrounding keys.
	 */
	public static final String ImgWidth="imgWidth";	
	public static final String ImgHeight="imgHeight";	
	public static final String YSReadCount="ysReadCount";	
	/**
	 * Same value as tb_userInfo_Macro.YSReportCount, so the one text "ysReportCount" names the
	 * field in both tables.
	 */
	public static final String YSReportCount="ysReportCount";
	public static final String YSZhuanCount="ysZhuanCount";
	public static final String YSIsLimited="ysIsLimited";
}
