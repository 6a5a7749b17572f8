/*
 * Central store of constant values shared by the rest of the app: preference keys for the user's
 * profile and third-party login tokens, integer codes for how the user logged in, and absolute
 * paths under the app's private data directory for avatar images, temp and cache folders. It has
 * no methods or state. Every String and int here is a compile-time constant, so Java copies the
 * literal into each class that reads it, and changing a value means rebuilding those callers too.
 */
package com.fenvoza.campus_ads;

import android.annotation.SuppressLint;

/**
 * Silences the Android lint check that flags hard-coded /data/data paths, which the path constants
 * below contain.
 */
@SuppressLint("SdCardPath")
public final class YSMacros {
	
	// 用户登录信息及文件路径相关的常量
	
	// 保存用的Key
	public static final String Key_User_Login           = "user_login";
	/**
	 * The names pair with the User_Login_* codes and the User_Login_OK and User_Login_NO values
	 * declared further down.
	 */
	public static final String Key_User_Login_Type      = "user_login_type";
	
	// 用户的数据 key
	public static final String Key_ysFriendCount        = "ysFriendCount";		// 好友数
	public static final String Key_ysFocusCount         = "ysFocusCount";		// 关注数
	public static final String Key_ysFansCount          = "ysFansCount";		// 粉丝数
	public static final String Key_ysPublishCount       = "ysPublishCount";		// 发帖数
	public static final String Key_ysTopicCount         = "ysTopicCount";		// 被评论数
	public static final String Key_ysReportCount        = "ysReportCount";		// 被举报数
	public static final String Key_ysRegisterLatitude   = "ysRegisterLatitude";	// 注册时所在地的经纬度
	public static final String Key_ysRegisterLongitude  = "ysRegisterLongitude";
	public static final String Key_ysRegisterPlace      = "ysRegisterPlace";	// 注册时所在地
	public static final String Key_ysRegisterTime       = "ysRegisterTime";		// 注册时间
	public static final String Key_ysUserNickname       = "ysUserNickname";		// 昵称
	/**
	 * Keys ending in _T form a second set beside the same names without the suffix further down.
	 * The two spellings are separate stored entries, so code must read back with the same spelling
	 * it wrote.
	 */
	public static final String Key_ysUserPhone_T        = "ysUserPhone_T";		// 手机号码 T & AF
	public static final String Key_ysUserSex_T          = "ysUserSex_T";		// 性别 
	public static final String Key_ysUserEmail_T        = "ysUserEmail_T";		// 邮箱 
	public static final String Key_ysUserSignature      = "ysUserSignature";	// 签名 
	public static final String Key_ysUserBirthDay_T     = "ysUserBirthDay_T";	// 生日 
	public static final String Key_ysUserSchool_T       = "ysUserSchool_T";		// 校园 T & AF
	public static final String Key_ysUserEducation_T    = "ysUserEducation_T";	// 学历 
	public static final String Key_ysUserType           = "ysUserType";			// 类型 
	public static final String Key_ysIsLimitedDiscuss   = "ysIsLimitedDiscuss";	// 是否被禁言 
	public static final String Key_ysLiveProvince_T     = "ysLiveProvince_T";	// 现居住省市
	public static final String Key_ysLiveCity_T         = "ysLiveCity_T";		// 现居住城市
	public static final String Key_ysLiveTown_T         = "ysLiveTown_T";		// 现居住城镇
	public static final String Key_ysBirthProvince_T    = "ysBirthProvince_T";	// 出身省市
	public static final String Key_ysBirthCity_T        = "ysBirthCity_T";		// 出身城市
	public static final String Key_ysBirthTown_T        = "ysBirthTown_T";		// 出身城镇
	public static final String Key_ysUserQQ_T           = "ysUserQQ_T";			// QQ
	public static final String Key_ysUserJob_T          = "ysUserJob_T";		// 工作单位
	public static final String Key_ysUserLoveState_T    = "ysUserLoveState_T";	// 婚姻状况
	public static final String Key_ysUserWeight_T       = "ysUserWeight_T";		// 体重
	public static final String Key_ysUserHeight_T       = "ysUserHeight_T";		// 身高
	public static final String Key_ysIDNumber_T         = "ysIDNumber_T";		// 身份证号码
	public static final String Key_ysRealName_T         = "ysRealName_T";		// 真实姓名
	
	// 用户数据 key
	public static final String Key_ysUserID             = "ysUserID";			// 用户ID T & AF
	public static final String Key_ysLoginID            = "ysLoginID";			// 登录ID
	/**
	 * Plain counterparts of the _T keys above. Each literal equals its constant name minus the
	 * Key_ prefix, so the stored key text matches what a reader sees in code.
	 */
	public static final String Key_ysUserPhone          = "ysUserPhone";		// 手机号
	public static final String Key_ysUserPwd            = "ysUserPwd";
	public static final String Key_ysUserEmail          = "ysUserEmail";		// 邮箱
	public static final String Key_ysUserPhoto          = "ysUserPhoto";		// 头像
	public static final String Key_ysUserSex            = "ysUserSex";			// 性别
	public static final String Key_ysUserBirthDay       = "ysUserBirthDay";		// 生日
	public static final String Key_ysUserSchool         = "ysUserSchool";		// 校园
	public static final String Key_ysUserEducation      = "ysUserEducation";	// 学历
	public static final String Key_ysLiveProvince       = "ysLiveProvince";		// 现居住省市
	public static final String Key_ysLiveCity           = "ysLiveCity";			// 现居住城市
	public static final String Key_ysLiveTown           = "ysLiveTown";			// 现居住城镇
	public static final String Key_ysBirthProvince      = "ysBirthProvince";	// 出身省市
	public static final String Key_ysBirthCity          = "ysBirthCity";		// 出身城市
	public static final String Key_ysBirthTown          = "ysBirthTown";		// 出身城镇
	public static final String Key_ysUserQQ             = "ysUserQQ";			// QQ
	public static final String Key_ysUserJob            = "ysUserJob";			// 工作单位
	public static final String Key_ysUserLoveState      = "ysUserLoveState";	// 婚姻状况
	public static final String Key_ysUserWeight         = "ysUserWeight";		// 体重
	public static final String Key_ysUserHeight         = "ysUserHeight";		// 身高
	public static final String Key_ysIDNumber           = "ysIDNumber";			// 身份证号码
	public static final String Key_ysRealName           = "ysRealName";			// 真实姓名
	/**
	 * Access tokens, expiry values and user ids from QQ and Sina Weibo authorization are kept
	 * under these keys next to the profile fields.
	 */
	public static final String Key_QQ_PARAM_ACCESS_TOKEN= "QQ_PARAM_ACCESS_TOKEN";
	public static final String Key_QQ_PARAM_EXPIRES_IN  = "QQ_PARAM_EXPIRES_IN";//QQ授权到期时间
	public static final String Key_QQ_PARAM_OPEN_ID     = "QQ_PARAM_OPEN_ID";
	public static final String Key_SinaWeibo_accessToken = "SinaWeibo_accessToken";
	public static final String Key_SinaWeibo_expirationDate = "SinaWeibo_expirationDate";//新浪微博授权到期时间
	public static final String Key_SinaWeibo_userID     = "SinaWeibo_userID";
	
	
	/**
	 * Login type codes, with -1 marking no login and the others counting up from 0. YSStrings
	 * holds the same numbers as the strings "0", "1" and "2", so a new type needs an entry in both
	 * classes.
	 */
	public static final int    User_Login_None          = -1;//没有登录
	public static final int    User_Login_Phone         = 0; //手机号登录
	public static final int    User_Login_QQ            = 1; //QQ登录
	public static final int    User_Login_Sina          = 2; //Sina登录
	
	/**
	 * Declared as boxed Boolean, so unlike the String and int constants these are ordinary static
	 * fields read at run time rather than inlined literals.
	 */
	public static final Boolean User_Login_OK            = true;
	public static final Boolean User_Login_NO            = false;
	
	public static final String JSON_Area                 = "area.json";
	
	public static final String UserInfoFile              = "userInfo"; // SharePreference 文件名 
	
	/**
	 * These absolute paths embed the package name, so they point into the app's own files
	 * directory only while the installed package id is com.fenvoza.campus_ads. Renaming the
	 * package leaves them pointing elsewhere.
	 */
	public static final String UserHeadPhotoFile         = "/data/data/com.fenvoza.campus_ads/files/userHeadPhoto.jpg"; // 用户使用的普通用户头像
	public static final String UserHeadPhotoBgFile       = "/data/data/com.fenvoza.campus_ads/files/userHeadPhotoBg.jpg"; // 用户使用的高级用户背景框头像
	public static final String UserHeadPhotoFileTemp     = "/data/data/com.fenvoza.campus_ads/files/userHeadPhotoTemp.jpg"; // 用户修改裁剪头像样式使用的临时头像
	
	public static final String UserHeadPhotoFilePeople   = "/data/data/com.fenvoza.campus_ads/files/userHeadPhotoPeople.jpg"; 
	public static final String UserHeadPhotoBgFilePeople = "/data/data/com.fenvoza.campus_ads/files/userHeadPhotoBgPeople.jpg";//底层群众背景头像
	
	public static final String UserHeadPhotoBgFileDefaultXu = "/data/data/com.fenvoza.campus_ads/files/UserHeadPhotoBgFileDefaultXu.jpg";//默认头像底层框
	public static final String UserHeadPhotoBgFileXu     = "/data/data/com.fenvoza.campus_ads/files/UserHeadPhotoBgFileXu.jpg";//底层背景
	
	/**
	 * Dir_Images_Temp, Dir_App_Files and Dir_Images_Cache end with a slash so a file name can be
	 * appended directly, while Dir_Images_Head_Temp has none and needs a separator before a child
	 * name.
	 */
	public static final String Dir_Images_Temp 		     = "/data/data/com.fenvoza.campus_ads/files/temp/";
	/**
	 * Matches the last folder name in Dir_Images_Temp, given without any parent path.
	 */
	public static final String App_Images_Temp 		     = "temp";
	public static final String Dir_Images_Head_Temp      = "/data/data/com.fenvoza.campus_ads/files/temp/head";
	public static final String Dir_App_Files             = "/data/data/com.fenvoza.campus_ads/files/";
	/**
	 * Sibling of files/ under the same package directory, so it sits in the app's cache area
	 * rather than beside the images above.
	 */
	public static final String Dir_Images_Cache          = "/data/data/com.fenvoza.campus_ads/cache/";
}
