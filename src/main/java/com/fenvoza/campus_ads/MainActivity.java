/*
 * Runs the app's main screen: a four-tab host switched by a radio group, an embedded AMap map
 * whose location layer uses this activity as its location source, and a connectivity receiver that
 * keeps sNetOk current. Location fixes fill the static latitude, longitude, strLocation and
 * strCity fields, save them, and then start MyAsyncTask with indexes 0 to 2. onCreate starts
 * indexes 3 to 5 itself, without waiting for a fix. Each MyAsyncTask posts one form request off
 * the UI thread and handles the reply in onPostExecute, mostly by saving it through YSFunctions.
 * The public static fields are shared state for any class that reads them.
 */
package com.fenvoza.campus_ads;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.MarkerOptions;
import com.fenvoza.campus_ads.message.MyAsyncTaskMessage;
import com.fenvoza.campus_ads.ysclasses.YSFunctions;
import com.fenvoza.campus_ads.ysclasses.YSGlobal;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * The map calls activate and deactivate on this activity through LocationSource, and the location
 * manager created in activate delivers fixes through the AMapLocation overload of
 * onLocationChanged.
 */
public class MainActivity extends TabActivity implements LocationSource, AMapLocationListener{

	/**
	 * Public static so code outside this activity can reach the bottom buttons; initTabActivity
	 * and every check change overwrite them with freshly looked-up views.
	 */
	public static RadioButton radioButtonMsg = null;
	public static RadioButton radioButtonFind = null;
	public static RadioButton radioButtonMine = null;
	/**
	 * Assigned in onCreate to the current instance and never cleared here.
	 */
	public static MainActivity ysInstance = null;
	/**
	 * Written by NetState on each connectivity broadcast, and once directly at startup by
	 * listenNetState.
	 */
	public static boolean sNetOk = false;
	/**
	 * Rebuilt by createImageText from the JSON array stored under Key_TopicImageText.
	 */
	public static List<String> listImageText = new ArrayList<String>();
	
	private TabHost tabHost = null;
	LinearLayout linearLocationing = null;
	/**
	 * Seeded in onCreate from the stored floats, then overwritten only by fixes whose latitude is
	 * non-zero; task 0 sends both values.
	 */
	public static double latitude = 0;
	public static double longitude = 0;
	/**
	 * Set only by a fix that has a non-empty address.
	 */
	public static String strLocation = "";
	public static String strCity = "";
	/**
	 * Set true on the first fix with an address and never reset in this class.
	 */
	public static boolean bLocationOK = false;
	
	/**地图类定义*/ 
	private MapView mapView;
    private AMap aMap;
    private UiSettings mUiSettings;
    /**定位需要的声明*/
    private LocationManagerProxy aMapManager;//定位管理器
    /**
     * Set by activate and cleared by deactivate.
     */
    private LocationSource.OnLocationChangedListener mListener;//定位监听器
    private MarkerOptions markerOption;

    /**网络状态检测*/
    private NetState receiver = new NetState();
    /**
     * listenNetState adds CONNECTIVITY_ACTION to this filter and registers the receiver field
     * above with it.
     */
    private IntentFilter filter = new IntentFilter();
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		/**去除title*/
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The title is removed before setContentView because window features must be requested
		// before any content is added.
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_main);

		//检查软件更新
		new MyAsyncTask().execute(3);

		// Index 3 checks the version, 4 fetches the run text and 5 fetches the image text; unlike
		// indexes 0 to 2 they do not wait for a location fix.
		new MyAsyncTask().execute(4);
		new MyAsyncTask().execute(5);
		
		linearLocationing = (LinearLayout)findViewById(R.id.activity_main_load);
		
		// The loading overlay appears only while Key_Local_First is false, which in practice means
		// the first launch; the flag is then set true, and the first location callback hides the
		// overlay again.
		boolean bFirst = YSFunctions.getSharedPreferencesBolean(MainActivity.this, "Key_Local_First");
		if(bFirst == false){
			linearLocationing.setVisibility(LinearLayout.VISIBLE);
			YSFunctions.setSharedPreferences(MainActivity.this, "Key_Local_First", true);
		}
		// Set before the helper calls below so they can reach the instance.
		ysInstance = this;
		this.initGlobalParams();
		this.createImageText();
		
		// MapView needs every lifecycle call forwarded: onCreate here, then onResume, onPause,
		// onSaveInstanceState and onDestroy below, and getMap only after onCreate.
		mapView = (MapView)findViewById(R.id.map);
		mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        
        /**读取缓存的定位信息*/
        strCity = YSFunctions.getSharedPreferences(MainActivity.this, "key_local_city");
        latitude = YSFunctions.getSharedPreferencesFloat(MainActivity.this, "Key_Local_Latitude");
        longitude = YSFunctions.getSharedPreferencesFloat(MainActivity.this, "Key_Local_Longitude");
        
        // Must run after initGlobalParams, because mkdir creates only the last level and
        // initGlobalParams is what creates the parent files directory.
        this.createImagesTemp();
        
        // The activity is passed as the Context for reading area.json on the background thread.
        LoadAreaJson loadJson = new LoadAreaJson();
		loadJson.execute(this);
		this.initTabActivity();
		this.listenNetState();
		
		// Runs on every launch and advances the launch counter.
		this.clearImagesTempDir();
	}
	
	/**
	 * Counts launches in Key_App_Run_Times. Below 10, it empties temp/head and adds one; at 10, it
	 * deletes the entries directly inside temp and resets to 0. Starting from 0, launches 1 to 10
	 * clear head only, launch 11 clears temp, and the cycle repeats. File.delete removes a
	 * subdirectory only if it is empty.
	 */
	public void clearImagesTempDir(){
		int nCount = YSFunctions.getSharedPreferencesInt(MainActivity.this, "Key_App_Run_Times");
		if(nCount >= 10){
			File file_cache = new File("/data/data/com.fenvoza.campus_ads/files/temp/");  
	        if(file_cache.exists()){  
	        	File[] files = file_cache.listFiles();
				for (int i = 0; i < files.length; i++) {  
				   files[i].delete();      
				}
	        }
			YSFunctions.setSharedPreferences(MainActivity.this, "Key_App_Run_Times", 0);
		}else{
			File file_cache = new File("/data/data/com.fenvoza.campus_ads/files/temp/head");  
			if(file_cache.exists()){  
				File[] files = file_cache.listFiles();
				for (int i = 0; i < files.length; i++) {  
					files[i].delete();      
				}
			}
			YSFunctions.setSharedPreferences(MainActivity.this, "Key_App_Run_Times", nCount + 1);
		}
	}

    /**
     * 方法必须重写
     */
    @Override
    protected void onResume() {
        super.onResume();
        // initMap runs on every resume, before the map's own onResume, so the UI settings and
        // location source are applied again each time.
        initMap();
        mapView.onResume();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onPause() {
    	System.out.println("pause");
    	// The transition is applied only when both AnimCommon ids are non-zero, and clear() keeps
    	// it from being applied again on a later pause.
    	if(AnimCommon.in != 0 && AnimCommon.out != 0){
    		super.overridePendingTransition(AnimCommon.in, AnimCommon.out);
    		AnimCommon.clear();
    	}
        super.onPause();
        mapView.onPause();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the map save its own state into the same bundle it receives in onCreate.
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }
    
	/**
	 * The Location-based callbacks are required by the listener interface and left empty; fixes
	 * arrive through the AMapLocation overload below.
	 */
	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	/**
	 * Handles every fix. The overlay is hidden whether the fix succeeds or fails. Error code 0 is
	 * the success path, and only a non-empty address counts as a full result. In that case it
	 * sends the login location, fetches the school and topic lists, and saves the new values. On
	 * failure it falls back to a cached city.
	 */
	@Override
	public void onLocationChanged(AMapLocation aLocation) {
        linearLocationing.setVisibility(LinearLayout.INVISIBLE);
		if (aLocation != null && aLocation.getAMapException().getErrorCode() == 0) {
			// A zero latitude is treated as no coordinates, so the previous values are kept.
			if(aLocation.getLatitude() != 0){
				latitude = aLocation.getLatitude();
				longitude = aLocation.getLongitude();
			}
			String s = "国家：" + aLocation.getCountry() + "\n" + "省份："
					+ aLocation.getProvince() + "\n" + "城市："
					+ aLocation.getCity() + "\n" + "区(县)："
					+ aLocation.getDistrict() + "\n" + "街道："
					+ aLocation.getStreet() + "\n" + "地址："
					+ aLocation.getAddress() + "\n" + "路：" + aLocation.getRoad();
			if (aLocation.getAddress().equals("") == false) {
				strLocation = aLocation.getAddress();
				strCity = aLocation.getCity();
				bLocationOK = true;// 获取地址成功
				// Task 0 runs only for a logged-in user, as read from preferences in
				// initGlobalParams.
				if(YSGlobal.bLogin){
					MyAsyncTask taskLogin = new MyAsyncTask();
					taskLogin.execute(0);
				}
				
				// This comparison must come before the save below, because at this point the
				// stored city is still the previous one. For example, stored "A" and fix "B" shows
				// a popup for "B" and then stores "B"; a later fix of "B" shows nothing.
				String strCityTemp = YSFunctions.getSharedPreferences(MainActivity.this, "key_local_city");
				if(strCityTemp == null || !strCity.equals(strCityTemp)){
					YSFunctions.popView(MainActivity.this, strCity);
				}
				
				// Indexes 1 and 2 both send strCity, which was just set above.
				MyAsyncTask task = new MyAsyncTask();
				task.execute(1);
				MyAsyncTask task1 = new MyAsyncTask();
				task1.execute(2);

				YSFunctions.setSharedPreferences(MainActivity.this,
						"key_local_city", strCity);
				YSFunctions.setSharedPreferences(MainActivity.this,
						"Key_Local_Latitude", (float)latitude);
				YSFunctions.setSharedPreferences(MainActivity.this,
						"Key_Local_Longitude", (float)longitude);
				YSFunctions.setSharedPreferences(MainActivity.this,
						"key_local_place", strLocation);
			}
			Log.d("Location", "纬度：" + latitude + "经度：" + longitude);
		} else {//当定位失败时，采用城市缓存 
			// Fallback order: the current strCity, then the stored city, then a fixed default city
			// name.
			if(strCity == null || strCity.isEmpty()){
				strCity = YSFunctions.getSharedPreferences(MainActivity.this, "key_local_city");
				if(strCity == null || strCity.isEmpty()){
					strCity = "郑州";
				}
			}
			
			// The warning appears only when no earlier successful fix has ever stored a city.
			String strCityTemp = YSFunctions.getSharedPreferences(MainActivity.this, "key_local_city");
			if(strCityTemp == null || strCityTemp.isEmpty()){
				YSFunctions.popWarnView(MainActivity.this, "无法定位，请在\"设置\"中为校园广告栏打开定位服务");
			}
		}
	}

	// activate：激活定位。定位图层开启时由定位资源提供者调用，传入定位回调接口OnLocationChangedListener。
	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		// The map calls this once the my-location layer is enabled. The null check means repeated
		// activation, for example after each resume, creates and registers only one manager, with
		// the "lbs" provider and a 10 metre distance step.
		mListener = listener;
		if (aMapManager == null) {
			aMapManager = LocationManagerProxy.getInstance(this);
			/*
			 * 参数依次为定位provider、时间间隔、距离间隔（米）、定位监听者
			 */
			aMapManager.requestLocationData("lbs", -1,
					10, this);// 这里-1不是0
		}
	}

	//deactivate：停止定位。是当定位图层隐藏或去除的时候，会自动调用这个停止定位的方法，在这个地方一定要把定位管理器销毁掉，否则会一直占用定位资源。
	@Override
	public void deactivate() {
		// Updates are removed before destroy, and the field is nulled so the next activate builds
		// a new manager.
		mListener = null;
		if (aMapManager != null) {
			aMapManager.removeUpdates(this);
			aMapManager.destroy();
		}
		aMapManager = null;
	}
   
	/**
	 * 初始化地图，设置或加载必要参数
	 */
	private void initMap() {
		if (aMap != null) {
			aMap = mapView.getMap();
		}
		
		// The location source is registered before the my-location layer is enabled, because
		// enabling the layer is what makes the map call activate on this activity.
		mUiSettings = aMap.getUiSettings();
		mUiSettings.setScaleControlsEnabled(true);//设置是否可用比例尺控件
		mUiSettings.setZoomControlsEnabled(true);//设置是否可以显示缩放按钮
		mUiSettings.setCompassEnabled(true);//设置指南针是否显示	
		aMap.setLocationSource(this);	
		mUiSettings.setMyLocationButtonEnabled(true); //设置默认定位按钮是否显示
		aMap.setMyLocationEnabled(true);  		
		mUiSettings.setScrollGesturesEnabled(true);//设置地图能否通过手势滑动
		mUiSettings.setZoomGesturesEnabled(true);//设置地图能否缩放
	}
	
	/**
	 * 全局参数初始化
	 */
	private void initGlobalParams(){
		// YSGlobal.bLogin decides in onLocationChanged whether task 0 runs.
		YSGlobal.bLogin = YSFunctions.getSharedPreferencesBolean(MainActivity.this, "user_login");
		YSGlobal.nLoginType = YSFunctions.getSharedPreferencesInt(MainActivity.this, "user_login_type");
		
		
		// Creates the files directory if it is missing; createImagesTemp depends on it existing.
		File file = new File("/data/data/com.fenvoza.campus_ads/files");  
		if (!file.exists() && !file.isDirectory()) {
			System.out.println("//不存在");
			file.mkdir();
		} 
		
		// BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded;
		// only then is the bundled drawable decoded and passed to YSImageHandler.xuHuaDefaultBg.
		Bitmap bmp = BitmapFactory.decodeFile("/data/data/com.fenvoza.campus_ads/files/UserHeadPhotoBgFileDefaultXu.jpg");
		if(bmp == null){
			bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.default_nologin_bg);
			if(bmp != null){
				YSImageHandler.xuHuaDefaultBg(bmp);
			}
		}
	}
	
	/**
	 * An empty stored string clears the list. A valid non-empty array replaces the contents, so
	 * '["a","b"]' gives [a, b]. Invalid JSON or an empty array leaves the list as it was.
	 */
	public void createImageText(){
		String strText = YSFunctions.getSharedPreferences(MainActivity.this, "Key_TopicImageText");
		if(strText.isEmpty()){
			listImageText.clear();
		}else{
			try {
				JSONArray arrText = new JSONArray(strText);
				if(arrText != null && arrText.length() > 0){
					listImageText.clear();
					for(int i = 0; i < arrText.length(); i++){
						listImageText.add(arrText.getString(i));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 监听网络状态
	 */
	private void listenNetState(){
		// Calling onReceive directly sets sNetOk at once, without waiting for the first broadcast;
		// a null intent is acceptable because onReceive reads neither argument.
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);      
        registerReceiver(receiver, filter);
        receiver.onReceive(this, null);
	}
	
	private void initTabActivity(){
		
		tabHost = (TabHost)findViewById(android.R.id.tabhost);
		tabHost.setFocusable(true);
		
		TabHost.TabSpec tab1spec = tabHost.newTabSpec("1");
		Intent intentMain = new Intent(this, FirstActivity.class);
		tab1spec.setIndicator("消息").setContent(intentMain);
		// The host must be set up with the local activity manager before the first addTab, because
		// the tab contents are Intents that launch embedded activities.
		tabHost.setup(this.getLocalActivityManager());
		tabHost.addTab(tab1spec);
		
		TabHost.TabSpec tab2spec = tabHost.newTabSpec("2");
		Intent intentSecond = new Intent(this, SecondActivity.class);
		tab2spec.setIndicator("好友").setContent(intentSecond);
		tabHost.addTab(tab2spec);
		
		TabHost.TabSpec tab3spec = tabHost.newTabSpec("3");
		Intent intentThird = new Intent(this, FriendQuanActivity.class);
		tab3spec.setIndicator("发现").setContent(intentThird);
		tabHost.addTab(tab3spec);
		
		TabHost.TabSpec tab4spec = tabHost.newTabSpec("4");
		Intent intentFouth = new Intent(this, FouthActivity.class);
		tab4spec.setIndicator("我的").setContent(intentFouth);
		tabHost.addTab(tab4spec);
		
		// Tab indexes are 0 for FirstActivity, 1 for SecondActivity, 2 for FriendQuanActivity and
		// 3 for FouthActivity.
		tabHost.setCurrentTab(0);
		
		RadioGroup radioGroup = (RadioGroup)this.findViewById(R.id.main_radiogroup);
		radioButtonMsg = (RadioButton) findViewById(R.id.radiobutton1);
		radioButtonFind = (RadioButton) findViewById(R.id.radiobutton3);
		radioButtonMine = (RadioButton) findViewById(R.id.radiobutton4);
		// The listener maps radiobutton1 to tab 0, radiobutton3 to tab 2 and radiobutton4 to tab
		// 3; no button here selects tab 1.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// All three buttons are reset to grey, and only the checked one is then coloured
				// orange; MyAsyncTaskMessage is started on every switch.
				radioButtonMsg = (RadioButton)findViewById(R.id.radiobutton1);
				radioButtonMsg.setTextColor(Color.argb(255, 137, 137, 137));
				radioButtonFind = (RadioButton)findViewById(R.id.radiobutton3);
				radioButtonFind.setTextColor(Color.argb(255, 137, 137, 137));
		    	radioButtonMine = (RadioButton)findViewById(R.id.radiobutton4);
		    	radioButtonMine.setTextColor(Color.argb(255, 137, 137, 137));
				
		    	RadioButton radio = (RadioButton)findViewById(checkedId);
		    	radio.setTextColor(0xFFFF4600);
		    	new MyAsyncTaskMessage().execute();
				switch(checkedId){
				case R.id.radiobutton1:
					tabHost.setCurrentTab(0);
					break;
				case R.id.radiobutton3:
					tabHost.setCurrentTab(2);
					break;
				case R.id.radiobutton4:
					tabHost.setCurrentTab(3);
					break;
				}
			}
		});
	}
	
	/**
	 * The device counts as online when either the mobile or the Wi-Fi network is connected; other
	 * network types are not checked.
	 */
	private class NetState extends BroadcastReceiver {

		@Override
		public void onReceive(Context content, Intent intent) {
			// Uses the outer activity's getSystemService rather than the context passed in, which
			// is why a direct call with a null intent works.
			ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE); 
	        NetworkInfo gprs = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);  
	        NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

	        // 设备可能不支持某种网络类型，此时getNetworkInfo返回null
	        if((gprs == null || !gprs.isConnected()) && (wifi == null || !wifi.isConnected())){  
	        	MainActivity.sNetOk = false;  
	        	Log.d("NetState", "网络断开");
	        }else{  
	        	MainActivity.sNetOk = true;
	        	Log.d("NetState", "网络正常");
	        } 
		}
		
	}
	
	/**
	 * Creates the temp directory that clearImagesTempDir empties.
	 */
	private void createImagesTemp(){
		File file = new File("/data/data/com.fenvoza.campus_ads/files/temp/");  
        if (!file.exists() && !file.isDirectory()) {  
        	System.out.println("//不存在");  
        	 file.mkdir();
        } else {  
        	System.out.println("//目录存在");  
        }  
	}
	
	/**
	 * 处理按键事件，返回键将程序移到后台
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    boolean ret = true;
	    switch (keyCode){
	    case KeyEvent.KEYCODE_BACK:
			// Back sends the whole task to the background instead of finishing, so the tabs and
			// map keep their state; with false, this only takes effect when this activity is the
			// root of its task.
			this.moveTaskToBack(false);
    		ret = true;
	        break;	
	    default:
	    	ret = super.onKeyDown(keyCode, event);
	    	break;
	    }
	    return ret;
	}
	
	/**
	 * Reads the bundled area.json through YSFunctions.getJson and parses it on a background
	 * thread. The result, which is null if parsing fails, is handed to YSArea on the UI thread.
	 */
	public class LoadAreaJson extends AsyncTask<Context, Integer, JSONArray>{

		@Override
		protected JSONArray doInBackground(Context... params) {
			JSONArray arrJson = this.getJsonString(params[0]);
			return arrJson;
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			YSArea.arrAreaJson = result;
			YSArea.getArea();
			super.onPostExecute(result);
		}
		
		public JSONArray getJsonString(Context context){
			String strJson = YSFunctions.getJson(context, "area.json");
			JSONArray arrJson = null;
			try {
				arrJson = new JSONArray(strJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return arrJson;
		}
	}
	
	/**
	 * Each instance runs exactly one request, chosen by the first parameter (0 to 5), because an
	 * AsyncTask can be executed only once. nIndex is written in doInBackground and read in
	 * onPostExecute to pick the handler. With no parameters or an unknown index, the result is ""
	 * and nothing is handled.
	 */
	public class MyAsyncTask extends AsyncTask<Integer, Integer, String>{
		Integer nIndex = -1;
		boolean bGetTextOK = false;
		
		@Override
		protected String doInBackground(Integer... params) {
			String strResult = "";
			// Only updateRunText sets this flag, and only on HTTP 200, so that index 4 parses only
			// a real reply.
			this.bGetTextOK = false;
			if(params.length > 0){
				nIndex = params[0];
				
				// The two posts run one after the other, and only the second reply is returned;
				// the reply from updateLoginInfo is dropped.
				if(nIndex == 0){
					this.updateLoginInfo();
					strResult = this.updateUserLocation();
				}
				else if(nIndex == 1){//获取学校列表	
					strResult = this.getSchoolList();
				}else if(nIndex == 2){//获取话题分类列表
					strResult = this.getTopicTypeList();
				}else if(nIndex == 3){//检查软件更新
					strResult = this.updateSoftCheck();
				}else if(nIndex == 4){//更新无广告条文字
					strResult = this.updateRunText();
				}else if(nIndex == 5){//获取图文内容
					strResult = this.getTopicImageText();
				}
			}
			
			return strResult;
		}

		/**
		 * 更新登录信息
		 */
		private String updateLoginInfo(){
			// Each request helper follows the same pattern: a fresh client with 3000 ms connect,
			// socket and connection-pool timeouts, UTF-8 form fields, and the body returned only
			// on status 200. Any other status or exception returns "".
			HttpClient httpClient  = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 3000); //连接超时
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000); //请求超时
			ConnManagerParams.setTimeout(httpClient.getParams(), 3000);
			
			HttpPost httpPost = new HttpPost("http://www.appserver.example:9999/UpdateLoginPlace.ashx");
			List<NameValuePair> myParams = new ArrayList<NameValuePair>();
			// The user id is read from preferences through YSFunctions.
			String strUserID = YSFunctions.getSharedPreferences(MainActivity.this, "ysUserID"); 
			
			myParams.add(new BasicNameValuePair("userId", strUserID));
			myParams.add(new BasicNameValuePair("location", strLocation));
			myParams.add(new BasicNameValuePair("city", strCity));      	
			myParams.add(new BasicNameValuePair("latitude", String.valueOf(latitude)));
			myParams.add(new BasicNameValuePair("longitude", String.valueOf(longitude)));
			myParams.add(new BasicNameValuePair("osType", "ysANDROID"));            	
	
			try {
				HttpEntity entity = new UrlEncodedFormEntity(myParams, "UTF-8");
				httpPost.setEntity(entity);
				HttpResponse  httpResponse  = httpClient.execute(httpPost);
				if(httpResponse.getStatusLine().getStatusCode() == 200){
					HttpEntity httpEntity = httpResponse.getEntity();
					return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return "";
		}
		
		/**
		 * 更新用户定位
		 */
		private String updateUserLocation(){
			// Sends the same fields as updateLoginInfo, to a different endpoint.
			HttpClient httpClient  = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 3000); //连接超时
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000); //请求超时
			ConnManagerParams.setTimeout(httpClient.getParams(), 3000);
			
			HttpPost httpPost = new HttpPost("http://www.appserver.example:9999/UpdateLocation.ashx");
			List<NameValuePair> myParams = new ArrayList<NameValuePair>();
			String strUserID = YSFunctions.getSharedPreferences(MainActivity.this, "ysUserID"); 
			
			myParams.add(new BasicNameValuePair("userId", strUserID));
			myParams.add(new BasicNameValuePair("location", strLocation));
			myParams.add(new BasicNameValuePair("city", strCity));      	
			myParams.add(new BasicNameValuePair("latitude", String.valueOf(latitude)));
			myParams.add(new BasicNameValuePair("longitude", String.valueOf(longitude)));
			myParams.add(new BasicNameValuePair("osType", "ysANDROID"));            	
	
			try {
				HttpEntity entity = new UrlEncodedFormEntity(myParams, "UTF-8");
				httpPost.setEntity(entity);
				HttpResponse  httpResponse  = httpClient.execute(httpPost);
				if(httpResponse.getStatusLine().getStatusCode() == 200){
					HttpEntity httpEntity = httpResponse.getEntity();
					return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return "";
		}
		
		/**
		 * 获取开通校园广告栏的学校列表
		 */
		private String getSchoolList(){
			// Sends only the city and OS type, so the reply depends on strCity at the moment the
			// task runs.
			HttpClient httpClient  = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 3000); //连接超时
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000); //请求超时
			ConnManagerParams.setTimeout(httpClient.getParams(), 3000);
			
			HttpPost httpPost = new HttpPost("http://www.appserver.example:9999/CitySchoolList.ashx");
			List<NameValuePair> myParams = new ArrayList<NameValuePair>();
			myParams.add(new BasicNameValuePair("city", strCity));    
			myParams.add(new BasicNameValuePair("osType", "ysANDROID"));            	
	
			try {
				HttpEntity entity = new UrlEncodedFormEntity(myParams, "UTF-8");
				httpPost.setEntity(entity);
				HttpResponse  httpResponse  = httpClient.execute(httpPost);
				if(httpResponse.getStatusLine().getStatusCode() == 200){
					return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return "";
		}
		
		/**
		 * 获取话题分类列表  
		 */
		private String getTopicTypeList(){
			HttpClient httpClient  = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 3000); //连接超时
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000); //请求超时
			ConnManagerParams.setTimeout(httpClient.getParams(), 3000);
			
			HttpPost httpPost = new HttpPost("http://www.appserver.example:9999/TopicTypeList2.ashx");
			List<NameValuePair> myParams = new ArrayList<NameValuePair>();
			myParams.add(new BasicNameValuePair("city", strCity));    
			myParams.add(new BasicNameValuePair("osType", "ysANDROID"));            	
	
			try {
				HttpEntity entity = new UrlEncodedFormEntity(myParams, "UTF-8");
				httpPost.setEntity(entity);
				HttpResponse  httpResponse  = httpClient.execute(httpPost);
				if(httpResponse.getStatusLine().getStatusCode() == 200){
					return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return "";
		}
		
		/**
		 * 获取更新版本信息
		 */
		private String updateSoftCheck(){
			// Sends only the OS type; onPostExecute expects a reply shaped like [versionCode,
			// downloadUrl].
			HttpClient httpClient  = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 3000); //连接超时
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000); //请求超时
			ConnManagerParams.setTimeout(httpClient.getParams(), 3000);
			
			HttpPost httpPost = new HttpPost("http://www.appserver.example:9999/UpdateSoft.ashx");
			List<NameValuePair> myParams = new ArrayList<NameValuePair>();
			  
			myParams.add(new BasicNameValuePair("osType", "ysANDROID"));            	
	
			try {
				HttpEntity entity = new UrlEncodedFormEntity(myParams, "UTF-8");
				httpPost.setEntity(entity);
				HttpResponse  httpResponse  = httpClient.execute(httpPost);
				if(httpResponse.getStatusLine().getStatusCode() == 200){
					return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return "";
		}
		
		/**
		 * 更新无广告栏滚动文字
		 */
		private String updateRunText(){
			// Index 4 handling depends on the flag set here.
			HttpClient httpClient  = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 3000); //连接超时
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000); //请求超时
			ConnManagerParams.setTimeout(httpClient.getParams(), 3000);
			
			HttpPost httpPost = new HttpPost("http://www.appserver.example:9999/RunText.ashx");
			List<NameValuePair> myParams = new ArrayList<NameValuePair>();
			myParams.add(new BasicNameValuePair("city", strCity));
			myParams.add(new BasicNameValuePair("osType", "ysANDROID"));            	
	
			try {
				HttpEntity entity = new UrlEncodedFormEntity(myParams, "UTF-8");
				httpPost.setEntity(entity);
				HttpResponse  httpResponse  = httpClient.execute(httpPost);
				if(httpResponse.getStatusLine().getStatusCode() == 200){
					String strResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
					this.bGetTextOK = true;
					return strResult;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return "";
		}
		
		private String getTopicImageText(){
			HttpClient httpclient  = new DefaultHttpClient();  
			HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 3000); //连接超时
			HttpConnectionParams.setSoTimeout(httpclient.getParams(), 3000); //请求超时
			ConnManagerParams.setTimeout(httpclient.getParams(), 3000);
			
			HttpPost httpPost = new HttpPost("http://www.appserver.example:9999/TopicImageText.ashx");
			List<NameValuePair> myParams = new ArrayList<NameValuePair>();
			myParams.add(new BasicNameValuePair("city", strCity)); 
			myParams.add(new BasicNameValuePair("osType", "ysANDROID")); 
			
			try {
				HttpEntity entity = new UrlEncodedFormEntity(myParams, "UTF-8");
				httpPost.setEntity(entity);
				HttpResponse  httpResponse  = httpclient.execute(httpPost);
				if(httpResponse.getStatusLine().getStatusCode() == 200){
					return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} 
			
			return "";
		}

		@Override
		protected void onPostExecute(final String result) {
			if(nIndex == 0){
				if(result.equals("2101")){
					
				}else if(result.equals("2001")){
					
				}
			}else if(nIndex == 1){
				//学校列表
				JSONArray arr;
				// A failed request returns "", which throws a JSONException that is caught here;
				// only a non-empty array is stored, so a failed or empty reply keeps the previous
				// school list.
				try {
					arr = new JSONArray(result);
				
					if(arr != null && arr.length() > 0){
						YSFunctions.setSharedPreferences(MainActivity.this, "Key_City_SchoolList", result);		
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else if(nIndex == 2){
				//话题类型列表
				JSONArray arr;
				try {
					arr = new JSONArray(result);
				
					// Same rule as the school list: only a non-empty array replaces the stored
					// topic types.
					if(arr != null && arr.length() > 0){
						YSFunctions.setSharedPreferences(MainActivity.this, "Key_TopicTypeList", result);		
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else if(nIndex == 3){
				JSONArray arr;
				try {
					arr = new JSONArray(result);
					
					if(arr != null && arr.length() > 0){
						// Element 0 is the server version code and element 1 is the download URL.
						// The dialog appears on any mismatch with the local code, higher or lower,
						// and confirming opens the URL with ACTION_VIEW.
						int version = Integer.parseInt(arr.getString(0));	
						final String strURL = arr.getString(1);
						//检查是否需要更新客户端版本信息
						int curVersion;
						try {
							curVersion = YSFunctions.getLocalVersionCode(MainActivity.this);
							if(version != curVersion){
								AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
								alertDialog.setTitle("提醒");
								alertDialog.setMessage("校园广告栏新版本已发布，点击确定更新软件。");
								alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
								   public void onClick(DialogInterface dialog, int which) {
									   dialog.dismiss();
								   }
								});
			
								alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
								   public void onClick(DialogInterface dialog, int which) {
									   Uri uri = Uri.parse(strURL);
									   Intent it = new Intent(Intent.ACTION_VIEW, uri);
									   startActivity(it);
								   }
								});
			
								alertDialog.show();
							}
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else if(nIndex == 4){
				JSONArray arr;
				try {
					arr = new JSONArray(result);
					// Element 0 is the text for the message tab and element 1 the text for the
					// find tab; each is saved only when it differs from the stored value.
					if(this.bGetTextOK){
						String strMsg = YSFunctions.getSharedPreferences(MainActivity.this, "Key_Run_Text_Msg");
						String strFind = YSFunctions.getSharedPreferences(MainActivity.this, "Key_Run_Text_Find");
						String strNewMsg = arr.getString(0);
						String strNewFind = arr.getString(1);
						if(!strMsg.equals(strNewMsg)){
							YSFunctions.setSharedPreferences(MainActivity.this, "Key_Run_Text_Msg", arr.getString(0));
						}
						if(!strFind.equals(strNewFind)){
							YSFunctions.setSharedPreferences(MainActivity.this, "Key_Run_Text_Find", arr.getString(1));
						}
						
						// Cleared so this reply is not applied twice.
						this.bGetTextOK = false;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else if(nIndex == 5){
				String strText = YSFunctions.getSharedPreferences(MainActivity.this, "Key_TopicImageText");
				// The stored text is replaced and the list rebuilt only when the reply is
				// non-empty and differs. For example, a failed request ("") leaves both untouched,
				// and an identical reply skips the rebuild.
				if(!result.isEmpty() && (strText.isEmpty() || !strText.equals(result))){
					YSFunctions.setSharedPreferences(MainActivity.this, "Key_TopicImageText", result);
					createImageText();
				}
			}
			
			super.onPostExecute(result);
		}
		
	}
}
