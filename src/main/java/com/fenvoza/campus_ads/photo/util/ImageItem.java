/*
 * Mutable record of one picture: its id, thumbnail and full paths, and selection state.
 */
package com.fenvoza.campus_ads.photo.util;

/**
 * 一张图片的信息
 */
public class ImageItem {
	public String imageId;
	public String thumbnailPath;
	public String imagePath;
	public boolean isSelected = false;
}
