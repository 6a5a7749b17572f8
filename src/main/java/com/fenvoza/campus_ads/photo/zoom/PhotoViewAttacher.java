/*
 * Adds nothing to the library attacher; the single constructor hands the ImageView straight to it.
 */
package com.fenvoza.campus_ads.photo.zoom;

import android.widget.ImageView;

/**
 * uk.co.senab.photoview.PhotoViewAttacher，PhotoViewAttacher.OnViewTapListener 等接口即为它的
 */
public class PhotoViewAttacher extends uk.co.senab.photoview.PhotoViewAttacher {

	public PhotoViewAttacher(ImageView imageView) {
		super(imageView);
	}
}
