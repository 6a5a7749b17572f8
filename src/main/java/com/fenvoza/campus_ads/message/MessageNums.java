package com.fenvoza.campus_ads.message;

/**
 * Counts behind the message list badges. A value of 0 or less shows no badge.
 */
public class MessageNums {
	public int fansNum = 0;
	public int pingNum = 0;
	public int zanNum = 0;
	public int guanNum = 0;
}
