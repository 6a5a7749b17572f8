/*
 * Turns a static JSON array of areas into a static three-level list of province, city and town
 * names. Callers set arrAreaJson and then call getArea, which rebuilds listProvinces from it.
 */
package com.fenvoza.campus_ads;

import com.fenvoza.campus_ads.mine.YSCity;
import com.fenvoza.campus_ads.mine.YSProvince;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YSArea {

	public static List<YSProvince> listProvinces;

	public static final String KEY_city_name = "city_name";
	public static final String KEY_citys = "citys";
	public static final String KEY_city_code = "city_code";
	public static final String KEY_super_city_code = "super_city_code";
	public static final String KEY_prefix = "prefix";
	public static final String KEY_area = "area";
	public static final String KEY_level = "level";

	public static JSONArray arrAreaJson;

	/**
	 * A null or empty array returns at once and leaves listProvinces as it was.
	 */
	public static void getArea() {
		if (arrAreaJson == null || arrAreaJson.length() <= 0)
			return;
		int count = arrAreaJson.length();
		List<YSProvince> list = new ArrayList<YSProvince>();
		for (int i = 0; i < count; i++) {
			try {
				JSONObject obj = arrAreaJson.getJSONObject(i);
				String strValue = obj.getString(KEY_city_name);

				YSProvince province = new YSProvince();
				province.name = strValue;
				province.listCity = new ArrayList<YSCity>();
				// Both nesting levels keep their children under "citys" and their names under
				// "city_name". Towns are stored only as name strings.
				JSONArray arrCitys = obj.getJSONArray(KEY_citys);
				int cityCount = arrCitys.length();
				for (int j = 0; j < cityCount; j++) {
					JSONObject objcity = arrCitys.getJSONObject(j);
					String strValue2 = objcity.getString(KEY_city_name);

					YSCity city = new YSCity();
					city.name = strValue2;
					city.listTown = new ArrayList<String>();
					JSONArray arrTowns = objcity.getJSONArray(KEY_citys);
					int townCount = arrTowns.length();
					for (int k = 0; k < townCount; k++) {
						JSONObject objtown = arrTowns.getJSONObject(k);
						String strValue3 = objtown.getString(KEY_city_name);

						city.listTown.add(strValue3);
					}
					province.listCity.add(city);
				}
				// A JSONException anywhere inside a province skips that whole province, and the
				// remaining provinces are still parsed.
				list.add(province);
			} catch (JSONException e) {
			}
		}
		// The new list is assigned to listProvinces only once every province has been processed.
		listProvinces = list;
	}

}
