/*
 * String constants naming a school record's fields; each value equals its constant's name.
 */
package com.fenvoza.campus_ads.tables;

public class tb_schoolList_Macro {

	public static final String ysSchoolID="ysSchoolID";
	public static final String ysSchool="ysSchool";
	public static final String ysProvince="ysProvince";
	public static final String ysCity="ysCity";	
}
