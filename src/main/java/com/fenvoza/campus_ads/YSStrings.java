/*
 * Holds message texts, filter and dialog labels, emoji tokens, type letters and login-type
 * strings, plus helpers that find an external storage directory. SDPATH is built once, when the
 * class is first loaded, by calling getExternalSdCardPath and appending an app folder name, so
 * later mount or unmount events do not change it. getExternalSdCardPath first asks Environment
 * whether primary external storage is mounted and only otherwise turns to candidate mount points
 * from getDevMountList, probing each for write access.
 */
package com.fenvoza.campus_ads;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class YSStrings {
	// 提 示 语
	public final static String YS_Guolaiban          = "Campus-Ads";
	public final static String YS_Phone_Register_Have= "该手机号已注册！";
	public final static String YS_Phone_Register_NoHvae= "该手机号尚未注册！";
	public final static String YS_Phone_Register_OK  = "手机号注册账号成功！";
	public final static String YS_Phone_Login_Pwd_Error = "登录密码错误!";
	public final static String YS_Sina_Have_Author   = "微博已经授权过，从服务器获取相关信息！";
	public final static String YS_Sina_No_Author     = "新浪微博尚未授权过，可以授权！";
	public final static String YS_Sina_Author_OK           = "保存Sina微博授权信息到服务器成功！";
	public final static String YS_QQ_Have_Author     = "QQ已经授权过，从服务器获取相关信息！";
	public final static String YS_QQ_No_Author       = "QQ尚未授权过，可以授权！";
	public final static String YS_QQ_Login_Fail     = "QQ登录不成功 没有获取accesstoken";
	public final static String YS_QQ_Author_OK      = "保存QQ授权信息到服务器成功！";
	public final static String YS_Sql_Update_OK         = "更新成功!";
	public final static String YS_Sql_Update_Fail         = "更新失败!";
	public final static String YS_SaveImageToTemp_Topic_Y_OK             = "保存帖子配图原图到temp目录成功！";
	public final static String YS_SaveImageToTemp_Topic_T_OK             = "保存帖子配图到temp目录成功！";
	public final static String YS_SaveImageToTemp_Topic_Y_Fail             = "保存帖子配图原图到temp目录失败！";
	public final static String YS_SaveImageToTemp_Topic_T_Fail            = "保存帖子配图到temp目录失败！";
	public final static String YS_SaveHeadImageToTemp_OK             = "保存头像到temp目录成功！";
    public final static String YS_SaveHeadImageToTemp_Fail             = "保存头像到temp目录失败！";
    public final static String YS_Topic_Publish_OK             = "发表新帖成功！";
    public final static String YS_Topic_Publish_Fail             = "发表新帖失败！";
    public final static String YS_Zan_Update_OK             = "点赞上传到服务器成功！";
    public final static String YS_Zan_Update_Fail             = "点赞上传到服务器失败！";
    public final static String YS_PingLun_Update_OK             = "新评论上传到服务器成功！";
    public final static String YS_PingLun_Update_Fail             = "新评论上传到服务器失败！";
    public final static String YS_String_ModifyPhoto_OK             = "修改头像成功";
	
    // Strings
    public final static String YS_String_NoMoreData	    = "无更多数据....";
    public final static String YS_String_Loading		= "正在加载数据....";
    public final static String YS_String_Error			= "错误代码：%=";
    public final static String YS_String_NoPingLun		= "暂无评论";
    public final static String YS_String_Login_OK		= "登录成功";
    public final static String YS_String_Login_Fail		= "登录失败";
    
    public final static String String_NOLocation		= "无法定位，请在\"设置\"中为校园广告栏打开定位服务";
    public final static String String_Filter_All		= "查看全部";
    public final static String String_Filter_Boy		= "只看男生";
    public final static String String_Filter_Girl		= "只看女生";
    public final static String String_HuodongDetail		= "活动详情";
    public final static String String_QiandaoDetail		= "签到详情";
    public final static String String_NetLose		    = "当前网络不可用";
    public final static String String_Warn	     	    = "提醒";
    public final static String String_OK		    	= "确定";
    public final static String String_Cancel		    = "取消";
    public final static String String_Map_Normal		= "普通地图";
    public final static String String_Map_Satellite		= "卫星地图";
    
    public final static String String_Topic_Delete       = "确定要删除该条帖子？";
    
    public final static String String_Favorite           = "收藏";
    public final static String String_TopicFavorite      = "帖子收藏";
    
    public final static String String_Setup              = "设置";
    public final static String String_AddressOp          = "地址管理";
    
    /**
     * String forms of the YSMacros.User_Login_* codes 0, 1 and 2. There is no string here for the
     * -1 no-login code.
     */
    public final static String YS_LOGIN_Type_Phone      = "0";
    public final static String YS_Login_Type_QQ         = "1";
    public final static String YS_Login_Type_Sina       = "2";
    
    public final static String YS_LocationPlace  = "无法定位";
    
    public final static String YS_PhoneName     = "手机客户端";
    
    public final static String String_DarenLevel       = "官方活动";

    
    // 表情
    public final static String String_Smi       = "/smi";
    public final static String String_Blu       = "/blu";
    public final static String String_Man       = "/man";
    /**
     * Unlike their neighbours, which are slash-prefixed tokens, String_Boy and String_Girl hold
     * the Chinese words for male and female.
     */
    public final static String String_Boy       = "男";
    public final static String String_Boy2      = "/boy";
    public final static String String_Girl      = "女";
    public final static String String_Emo       = "/emo";
    
    
    // 类型指示
    public final static String String_A       = "A";
    public final static String String_B       = "B";
    public final static String String_C       = "C";
    public final static String String_D       = "D";
    
    public final static String YS_Topic_TypeA          = "A";// 商业
    public final static String YS_Topic_TypeB          = "B";// 招聘
    public final static String YS_Topic_TypeC          = "C";// 好友
    public final static String YS_Topic_TypeD          = "D";// 租房
    public final static String YS_Topic_TypeE          = "E";// 二手
    
    // SDCard 文件夹
    public static String SDPATH = getExternalSdCardPath()+"/校园广告栏";
   
    /**
     * Returns the primary external storage directory as text when Environment reports it mounted,
     * else an empty string. Each of the three assignments derives the path from
     * getExternalStorageDirectory, and the value left by the last one,
     * getAbsoluteFile().toString(), is what gets returned.
     */
    public static String getSDPath() {
		String path = "";
		// The state string is compared with MEDIA_MOUNTED. A read-only mount reports a different
		// state and so yields the empty result.
		boolean sdCardExist    = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (sdCardExist)
		{
			path = Environment.getExternalStorageDirectory().toString();
			path = Environment.getExternalStorageDirectory().getAbsolutePath().toString();
			path = Environment.getExternalStorageDirectory().getAbsoluteFile().toString();
		}
		return path;
	}
    
    /**
     * Collects candidate mount paths. For each entry of toSearch that contains dev_mount, the
     * entry two positions later is treated as a path and kept if it exists on disk. Returns a new
     * list, empty when nothing matches.
     */
    private static ArrayList<String> getDevMountList() {
        String[] toSearch = new String[0];
        ArrayList<String> out = new ArrayList<String>();
        for(int i=0; i<toSearch.length; i++) {
        	 if(toSearch[i].contains("dev_mount")) {
             	if(new File(toSearch[i + 2 ]).exists()) {
             		out.add(toSearch[i + 2]);
             	}
             }
        }

        return out;
    }
    
    
    
    /**
     * Returns an absolute path to external storage, or null. Mounted primary storage is returned
     * at once. Otherwise each candidate from getDevMountList that is a writable directory is
     * tested by creating a time-named folder and then removing it.
     */
    public static String getExternalSdCardPath() {
      if ( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ) {
        File path = Environment.getExternalStorageDirectory();
        return path.getAbsolutePath();
      }

      // The loop does not stop at the first success, so each directory that passes isDirectory and
      // canWrite overwrites sd_card_path. The result reflects the last such candidate and becomes
      // null if that one's test folder cannot be created.
      ArrayList<String> dev_mounts = getDevMountList();
      String sd_card_path = null;

      for(String path : dev_mounts) {
        File file = new File(path);
        if( file.isDirectory() && file.canWrite() ) {
          sd_card_path = file.getAbsolutePath();
          // 创建并删除一个测试目录，确认该路径可写
          String testWritable = "/test_" + new SimpleDateFormat("ddMMyyyy_HHmmss").format(new Date());
          // mkdirs returns false when the folder already exists as well as on failure, so a
          // leftover test folder with the same name also rejects the candidate.
          if( new File(sd_card_path + testWritable).mkdirs() ) {
            // The probe folder is removed again so no test_ entry stays behind. The return value
            // of delete is not checked.
            new File(sd_card_path + testWritable).delete();
          }
          else {
        	  sd_card_path = null;
          }
        }
      }
      // Wrapping the path in a File and calling getAbsolutePath again leaves an already absolute
      // path unchanged.
      if( sd_card_path != null ) {
        File sd_card = new File(sd_card_path);
        return sd_card.getAbsolutePath();
      }
      else {
        return null;
      }
    }
}
