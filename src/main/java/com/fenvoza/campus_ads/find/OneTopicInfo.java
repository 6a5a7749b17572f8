/*
 * Serializable holder of one user's topic data in public fields, so it can travel in an Intent
 * extra; NearPeopleFragment fills only the four user fields and leaves the rest at their defaults.
 */
package com.fenvoza.campus_ads.find;

import java.io.Serializable;

public class OneTopicInfo implements Serializable {
	public String ysUserID = null;
	public String ysUserNickname = null;
	public String ysUserPhoto = null;
	public String ysUserPhotoURL = null;
	public String ysUserSex = null;
	public int ysUserType = 0;
	public String ysTopicID = null;
	public String ysTopicImage = null;
	public String ysTopicImageTemp = null;//存储临时图片连接
	public String ysTopicPlace = null;
	public double ysTopicLongitude = 0;
	public double ysTopicLatitude = 0;
	public String ysTopicTime = null;
	public String ysTopicContent = null;
	public String ysPhoneType = null;
	public String ysTopicType = null;
	public String ysTopicSubType = null;
	public int ysReportCount = 0;
	public int ysReadCount = 0;
	/**
	 * Boxed Booleans without initializers start null, unlike the int and double fields, which
	 * start at 0.
	 */
	public Boolean ysIsLimited;
	public int ysImageCount = 0;
	public Boolean bZan;
	public int ysPingCount = 0;
	public int ysZhuanCount = 0;
	public int ysZanCount = 0;
	public int imgHeight = 0;
	public int imgWidth = 0;
	public String topicImageURL;
	public float cellHeight;
}
