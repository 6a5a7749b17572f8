/*
 * Shows one photo full-screen in a zoomable PhotoView and lets the user save what is on screen.
 * onCreate decodes the file path passed in the "PHOTO" intent extra, falling back to a bundled
 * default image, then wires a tap to close the screen and a long press to open a two-item dialog.
 * Choosing the first dialog item runs saveImage, which captures the view's drawing cache and
 * writes it to a file named by YSImageHandler.
 */
package com.fenvoza.campus_ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvoza.campus_ads.photo.zoom.PhotoView;
import com.fenvoza.campus_ads.photo.zoom.PhotoViewAttacher;
import com.fenvoza.campus_ads.ysclasses.YSFunctions;

public class ShowBigImageActivity extends Activity {

	PhotoView imgView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature has to be requested before setContentView, or the framework throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_show_big_image);
		String strPhoto = this.getIntent().getStringExtra("PHOTO");
		imgView = (PhotoView) this
				.findViewById(R.id.show_big_image_imgHead);
		// decodeFile returns null when the path is missing, unreadable or not an image, and that
		// null selects the default drawable below.
		Bitmap bmpHead = BitmapFactory.decodeFile(strPhoto);
		if (bmpHead == null)
			bmpHead = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.default_head);
		imgView.setImageBitmap(bmpHead);
		imgView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
			@Override
			public void onViewTap(View view, float x, float y) {
				Log.d("ImageView", "setOnViewTapListener");
				ShowBigImageActivity.this.finish();
			}
		});
		imgView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Log.d("ImageView", "setOnLongClickListener");
				handlerPhoto();
				// Returning false leaves the long press unconsumed, so other handlers on the view
				// still receive it.
				return false;
			}
		});
	}

	/**
	 * Builds a dialog whose body is a list. Every item click closes the dialog, and only position
	 * 0 also saves.
	 */
	private void handlerPhoto() {
		String[] items = { "保存图片", "取消" };
		final AlertDialog dialog = new AlertDialog.Builder(this)
				.create();
		LinearLayout layout = (LinearLayout) LayoutInflater
				.from(ShowBigImageActivity.this).inflate(
						R.layout.listview_favorite_report, null);
		ListView listview = (ListView) layout
				.findViewById(R.id.listview_favorite_report_listview);
		// -1: no item is shown as checked
		MyArrayAdapter adapterKind = new MyArrayAdapter(ShowBigImageActivity.this,
				-1, items);
		listview.setAdapter(adapterKind);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switch (position) {
				case 0:
					saveImage();
					break;
				default:
					break;
				}
				dialog.cancel();
			}
		});
		dialog.setView(layout);
		dialog.show();
	}

	/**
	 * Takes the bitmap as it is currently drawn, including any zoom or pan, rather than re-reading
	 * the source file.
	 */
	private void saveImage() {
		imgView.setDrawingCacheEnabled(true);
		Bitmap bmp = imgView.getDrawingCache();
		String strFilePath = YSImageHandler.getFileName();
		YSFunctions.saveBitmap(bmp, strFilePath);
		YSFunctions.showToast(ShowBigImageActivity.this, "图片已保存在：" + strFilePath);
		// The cache is turned off only after the bitmap has been written, because disabling it
		// discards the cached bitmap.
		imgView.setDrawingCacheEnabled(false);
	}

	/**
	 * Draws each option with a custom row. The last option is shown in red, and a check mark
	 * appears on the row whose position equals the stored index.
	 */
	private class MyArrayAdapter extends ArrayAdapter<String> {
		private int index = -1;

		public MyArrayAdapter(Context context, int resource, String[] items) {
			super(context, resource, items);
			// The resource argument is kept as the checked position, not used as a layout id;
			// getView inflates its own row layout.
			index = resource;
		}

		@Override
		public boolean isEnabled(int position) {
			return super.isEnabled(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(ShowBigImageActivity.this).inflate(
					R.layout.list_item_textview_middle, null);
			TextView textView = (TextView) view
					.findViewById(R.id.list_item_textview_middle_textview1);
			textView.setText(getItem(position));
			if (position == this.getCount() - 1)
				textView.setTextColor(Color.RED);
			if (position != -1) {
				if (position == index) {
					ImageView imageView = (ImageView) view
							.findViewById(R.id.list_item_textview_middle_check);
					imageView.setImageResource(R.drawable.check1);
				}
			}
			return view;
		}
	}

}
