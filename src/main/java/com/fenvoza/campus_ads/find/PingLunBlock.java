/*
 * Public-field data holder with no behavior; every String field starts null, and so does ysIsHide.
 */
package com.fenvoza.campus_ads.find;

public class PingLunBlock {
	public String ysPingUserID = null;
	public String ysPingUserNickname = null;
	public String ysPingUserPhoto = null;
	public String ysPingUserPhotoURL = null;
	public String ysAtUserID = null;
	public String ysAtUserNickname = null;
	public String ysDiscussContent = null;
	public String ysDiscussTime = null;
	public Boolean ysIsHide;
}
