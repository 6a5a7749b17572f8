package com.fenvoza.campus_ads.message;

/**
 * A thread that holds one arbitrary object for its run code to use.
 */
public class YSThread extends Thread {

	public Object object = null;
	public YSThread(Object object) {
		this.object = object;
	}

}
