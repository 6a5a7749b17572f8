/*
 * Holds a province's name and its cities, each a YSCity.
 */
package com.fenvoza.campus_ads.mine;

import java.util.List;

public class YSProvince {
	// 省份名字
	public String name;
	
	// 省份下的市
	public List<YSCity> listCity;
}
