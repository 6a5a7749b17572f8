/*
 * String constants that name the fields of an address record: id, title, content, coordinates and
 * a time value.
 */
package com.fenvoza.campus_ads.tables;

public class tb_address_Macro {

	public static final String YSAddressID="addressID";
	public static final String YSAddressTitle="addressTitle";
	public static final String YSAddressContent="addressContent";
	/**
	 * Unlike most keys in the other tables, these values have no "ys" prefix, so "longitude" here
	 * is a different key from "ysTopicLongitude".
	 */
	public static final String YSAddressLongitude="longitude";
	public static final String YSAddressLatitude="latitude";
	public static final String YSAddressDateTime="addressDT";
	
}
