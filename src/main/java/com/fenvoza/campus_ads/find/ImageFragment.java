/*
 * Shows one image in a zoomable PhotoView, loading the full picture from a local file path when it
 * is already there. Otherwise it shows a temporary local image, and ImageDownloadTask fetches the
 * full image from the URL in the background, caches it at the same local path and swaps it in. The
 * three strings live both in fields and in the arguments Bundle, so onAttach can restore them
 * before onCreateView reads them. A tap closes the hosting activity, while a long press opens a
 * two-row dialog whose first row saves the displayed picture to a new file.
 */
package com.fenvoza.campus_ads.find;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvoza.campus_ads.MainActivity;
import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.YSImageHandler;
import com.fenvoza.campus_ads.photo.zoom.PhotoView;
import com.fenvoza.campus_ads.photo.zoom.PhotoViewAttacher;
import com.fenvoza.campus_ads.ysclasses.YSFunctions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageFragment extends Fragment {
	
	/**
	 * Local path of the full image: the first source tried, and the place where a downloaded copy
	 * is cached.
	 */
	private String strImgName;
	private String strImgUrl;
	private String strImgNameTemp;
	private Activity sActivity;
	ProgressBar progressBar;
	PhotoView dragImageView;

	public ImageFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		sActivity = activity;
		// Rereads all three strings from the arguments, so a fragment rebuilt through the empty
		// constructor still has them; getArguments() returns null if no Bundle was ever set.
		strImgName = getArguments().getString("imgName");
		strImgUrl = getArguments().getString("imgUrl");
		strImgNameTemp = getArguments().getString("imgTemp");
	}

	/**
	 * Keeps the values in fields for immediate use and also in the Bundle, which the framework
	 * holds onto when it recreates the fragment.
	 */
	public ImageFragment(Activity activity, String imgName, String imgUrl, String imgTemp) {
		sActivity = activity;
		strImgName = imgName;
		strImgUrl = imgUrl;
		strImgNameTemp = imgTemp;
		Bundle args = new Bundle();
		args.putString("imgName", imgName);
		args.putString("imgUrl", imgUrl);
		args.putString("imgTemp", imgTemp);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_image, container, false);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
		dragImageView = (PhotoView) view.findViewById(R.id.image_view);

		// decodeFile returns null when the file is missing or cannot be decoded, and that choice
		// sends control to the download path.
		Bitmap bmpTopic = BitmapFactory.decodeFile(strImgName);
		if (bmpTopic != null) {
			progressBar.setVisibility(View.INVISIBLE);
			dragImageView.setImageBitmap(bmpTopic);
		} else {
			// Show the temporary image while the full one is downloaded
			progressBar.setVisibility(View.VISIBLE);
			bmpTopic = BitmapFactory.decodeFile(strImgNameTemp);
			if (bmpTopic != null) {
				dragImageView.setImageBitmap(bmpTopic);
			}
			// The view is handed to the task as its first parameter, and onPostExecute later
			// writes the result into it.
			new ImageDownloadTask().execute(dragImageView);
		}

		  // A click and a PhotoView tap both finish the whole activity, not only this fragment.
		  dragImageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					sActivity.finish();
					Log.d("ImageView", "setOnClickListener");
				}
			});
		  
		dragImageView
				.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {

					@Override
					public void onViewTap(View view, float x, float y) {
						Log.d("ImageView", "setOnViewTapListener");
						sActivity.finish();
					}
				});

		dragImageView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				Log.d("ImageView", "setOnLongClickListener");
				handlerPhoto();
				return false;
			}
		});

		return view;
	}

	private void handlerPhoto(){
		final String[] items = { "保存图片", "取消" };
		final AlertDialog dialog = new AlertDialog.Builder(sActivity).create();
		LinearLayout layout = (LinearLayout) LayoutInflater.from(sActivity)
				.inflate(R.layout.listview_favorite_report, null);
		ListView listview = (ListView) layout
				.findViewById(R.id.listview_favorite_report_listview);
		// The resource argument -1 is not used to build rows, since the overridden getView
		// inflates its own layout.
		MyArrayAdapter adapterKind = new MyArrayAdapter(sActivity, -1,
				items);
		listview.setAdapter(adapterKind);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(
					AdapterView<?> parent,
					View view, int position, long id) {
				// Row 0 saves the picture and row 1 does nothing, so in both cases the dialog is
				// simply closed afterwards.
				switch (position) {
				case 0:
					saveImage();
					break;
				case 1:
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
	
	private void saveImage(){
		// The drawing cache holds the view's rendered pixels, so the saved bitmap is what is on
		// screen at the view's current size, not the original file. Disabling the cache afterwards
		// releases it.
		dragImageView.setDrawingCacheEnabled(true);
		Bitmap bmp = dragImageView.getDrawingCache();
		String strFilePath = YSImageHandler.getFileName();
		YSFunctions.saveBitmap(bmp, strFilePath);
		YSFunctions.showToast(sActivity, "图片已保存在："+strFilePath);
		dragImageView.setDrawingCacheEnabled(false);		
	}
	
	/**
	 * doInBackground runs off the main thread, and onPostExecute runs on the UI thread, where it
	 * can touch views.
	 */
	private class ImageDownloadTask extends AsyncTask<Object, Object, Bitmap> {

		private PhotoView imageView = null;

		@Override
		protected Bitmap doInBackground(Object... params) {

			Bitmap bmp = null;

			imageView = (PhotoView) params[0];

			try {
				File file = new File(strImgName);

				// If the file appeared after onCreateView checked, it is decoded locally instead
				// of downloaded again.
				if (!file.exists()) {
					URL url = new URL(strImgUrl);

					InputStream inputStream = url.openStream();

					try {
						byte[] byteData = YSImageHandler
								.readInputStream(inputStream);
						bmp = BitmapFactory.decodeByteArray(byteData, 0,
								byteData.length);
						// The file is written only when a bitmap was decoded and
						// MainActivity.sNetOk is true, so a failed download leaves no file and the
						// next open tries the network again.
						if (MainActivity.sNetOk && bmp != null) {
							YSFunctions.saveBitmap(bmp, strImgName);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					bmp = BitmapFactory.decodeFile(strImgName);
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Null on any failure; onPostExecute then keeps the temporary image on screen.
			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				imageView.setImageBitmap(result);
			}

			// The spinner is hidden whether or not a bitmap arrived.
			progressBar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * @ClassName: MyArrayAdapter
	 * @Description: data adapter class
	 */
	private class MyArrayAdapter extends ArrayAdapter<String> {

		/**
		 * Holds the resource argument, which is -1 for the only adapter built here.
		 */
		private int index = -1;

		public MyArrayAdapter(Context context, int resource,
				String[] data) {
			super(context, resource, data);
			index = resource;
		}

		@Override
		public boolean isEnabled(int position) {
			return super.isEnabled(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(sActivity).inflate(
					R.layout.list_item_middle, null);

			TextView textView = (TextView) view
					.findViewById(R.id.list_item_middle_text);
			textView.setText(getItem(position));
			// The last row is drawn in red; with the two items from handlerPhoto, that is row 1.
			if (position == getCount() - 1) {
				textView.setTextColor(Color.RED);
			}
			if (position != -1 && position == index) {
				ImageView imageview = (ImageView) view
						.findViewById(R.id.list_item_textview_middle_check);
				imageview.setImageResource(R.drawable.check1);
			}

			return view;
		}
	}
	  
}
