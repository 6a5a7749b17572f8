/*
 * Holds a city's name and the names of its towns.
 */
package com.fenvoza.campus_ads.mine;

import java.util.List;

public class YSCity
{
	// 市名字
	public String name;
	
	// 市下的镇
	public List<String> listTown;
}
