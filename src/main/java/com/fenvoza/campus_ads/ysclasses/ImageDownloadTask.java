/*
 * Loads a bitmap for an ImageView, either from a local file or, if that file is absent, by
 * downloading it from a URL. The download can also cache the bitmap to the file. It then shapes
 * the bitmap as a circle or as rounded corners and shows it only if the view still belongs to the
 * same list index.
 */
package com.fenvoza.campus_ads.ysclasses;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.fenvoza.campus_ads.MainActivity;
import com.fenvoza.campus_ads.YSImageHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageDownloadTask  extends AsyncTask<Object, Object, Bitmap>{
	private ImageView imageView=null;
	private String strImgName;
	private String strImgUrl;
	/**
	 * A value of -1 selects the circular shape; any other value is used as the corner radius.
	 */
	int radius=0;
	/**
	 * Stays -1 when no fifth parameter is passed, which makes the image show whatever the view's
	 * tag holds.
	 */
	int index=-1;
	@Override
	protected Bitmap doInBackground(Object... params) { 
		Bitmap   bitmap   =   null;  
		imageView = (ImageView) params[0];
		strImgName = (String) params[1];
		strImgUrl = (String) params[2]; 
		// params[3] must be an Integer; auto-unboxing a null here throws.
		radius = (Integer) params[3]; 
		if(params.length>4){
			  index = (Integer) params[4];
		}
		
		try {   
 
			File file = new File(strImgName);

			if (!file.exists()) {
				InputStream inputStream = new URL(strImgUrl).openStream();   
				try { 
					final byte[] bt = YSImageHandler.readInputStream(inputStream);    
	                bitmap = BitmapFactory.decodeByteArray(bt, 0, bt.length);
					// The downloaded bitmap is written to the file only while MainActivity.sNetOk
					// is true. Otherwise it is shown but not cached, so the next run downloads it
					// again.
					if(MainActivity.sNetOk)
					{
						if(bitmap != null)
							YSFunctions.saveBitmap(bitmap, strImgName);
					}
				} catch (Exception e) {   
					e.printStackTrace();   
				}   
			}  else{
				bitmap = BitmapFactory.decodeFile(strImgName); 
			}
		} catch (MalformedURLException e1) {   
			 
			e1.printStackTrace();   
		} catch (IOException e) {   
		 
			e.printStackTrace();   
		}  
		// Null when the download, the decoding or the file read fails, and onPostExecute then does
		// nothing.
		return bitmap;
	}
	
	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if(bitmap!=null){ 
			Bitmap map;
			if(radius==-1){
				map = YSImageHandler.toCircleBitmapWithBorder(bitmap, 0.0f,
						0);
			}
			else{
				map = YSImageHandler.toRoundCorner(bitmap, radius);	
			} 
			// The tag must be null or an Integer. For example, if the task was started with index
			// 3 but the reused view's tag is now 5, the image is dropped.
			Integer indexTemp=(Integer)imageView.getTag(); 
			if(indexTemp==null){
				imageView.setImageBitmap(map);	
			}else 
			if(indexTemp.intValue()==index || index==-1){
				imageView.setImageBitmap(map);	
				Log.d("Index", "index="+index+",indexTemp="+indexTemp);
			} else {
				// the view has been reused for another index; leave it unchanged
				Log.d("Index", "index="+index+",indexTemp="+indexTemp);
			}
		}  
	}
}
