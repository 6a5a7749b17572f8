/*
 * Holds numeric limits for topic paging, password length, image sizes and emoticon sizes. The
 * fields are static but not final, so any code can change them at runtime for all readers.
 */
package com.fenvoza.campus_ads.ysclasses;

public class YSNumber {

	//******************** 帖子相关 ********************
	
	public static int Num_Topic = 10;			//刷新一次显示10个帖子
	
	//******************** 注册登录相关 ********************

	public static int Num_Pwd_Min = 6;						//密码最小长度
	
	//下面是照片相关
	public static int Image_Head_Max_WH = 512;				//头像最大宽高
	/**
	 * The topic image caps are asymmetric: at most 1500 pixels wide and 2500 pixels high.
	 */
	public static int Image_Topic_Max_Width = 1500;			//帖子最大宽度像素
	public static int Image_Topic_Max_Height = 2500;		//帖子最大高度像素
	public static int Image_Topic_Min_Width = 400;			//帖子最小宽度像素
	/**
	 * A ratio rather than pixels: for example, a 1000-pixel-wide image stays within it up to 1500
	 * pixels high.
	 */
	public static float Image_Topic_Times = (float)1.5;		//帖子的图片宽高的比例最大值（确保不会太长）
	
	//下面是一些控制参数
	public static int Emotion_WH = 20;					//设置表情的大小
	/**
	 * Emoticons inside a TextView use 25, which is larger than the general size of 20.
	 */
	public static int Emotion_WH_TextView = 25;			//设置textview中表情的大小
}
