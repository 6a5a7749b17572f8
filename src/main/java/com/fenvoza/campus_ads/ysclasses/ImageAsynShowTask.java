/*
 * Decodes a local image file in the background, shows it in an ImageView, then hides the TextView
 * kept as that view's tag.
 */
package com.fenvoza.campus_ads.ysclasses;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ImageAsynShowTask extends AsyncTask<Object, Object, Bitmap>{
	private ImageView imageView=null;
	private String strImgName;
 
	@Override
	protected Bitmap doInBackground(Object... params) { 
		// Expects params[0] to be the ImageView and params[1] a file path; other types throw
		// ClassCastException.
		imageView = (ImageView) params[0];
		strImgName = (String) params[1];
		Bitmap bitmap = BitmapFactory.decodeFile(strImgName);  
		return bitmap;
	}
	
	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// If decoding fails the view is left unchanged and the tagged text stays visible.
		if(bitmap!=null){
			imageView.setImageBitmap(bitmap);
			
			// The image view's tag must be a TextView, or this cast throws.
			TextView tv = (TextView) imageView.getTag();
			tv.setVisibility(View.INVISIBLE);
		}  
	}
}
