/*
 * Holds the images of one named bucket together with a separately stored count.
 */
package com.fenvoza.campus_ads.photo.util;

import java.util.List;

/**
 * 选择图片类别集合(所有图片，所有文件夹下图片)
 */
public class ImageBucket {
	public int count = 0;//所选图片总数
	public String bucketName;
	public List<ImageItem> imageList;
}
