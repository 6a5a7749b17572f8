/*
 * Library zoomable image view made available in this package; all three constructors forward
 * unchanged, so code and XML layouts can use it directly.
 */
package com.fenvoza.campus_ads.photo.zoom;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 可缩放的 ImageView（uk.co.senab.photoview.PhotoView）
 */
public class PhotoView extends uk.co.senab.photoview.PhotoView {

	public PhotoView(Context context) {
		super(context);
	}

	public PhotoView(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public PhotoView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
	}
}
