/*
 * A width and height pair, set once by the constructor and then only read.
 */
package com.fenvoza.campus_ads.ysclasses;

/**
 * 宽高
 */
public class YSSize {
	private int width;
	private int height;

	public YSSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
