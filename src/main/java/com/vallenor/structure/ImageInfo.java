/*
 * Holds the media-store metadata and selection flags for one image, and builds a small preview of
 * it or reports its orientation. getThumbnail prefers the EXIF thumbnail embedded in the file at
 * url and decodes it at reduced size. If the file has no EXIF thumbnail, it asks MediaStore for
 * the micro thumbnail of id. isLandscape reads only the image bounds, with a timer that cancels
 * the read after two seconds.
 */
package com.vallenor.structure;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.provider.MediaStore;
import android.util.Log;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ImageInfo {
	public String bucketId;
	public String bucketDisplayName;
	public String title;
	public String displayName;
	public String url;
	public int tag;
	public int size;
	public int id;
	public String mimeType;
	public Date dateAdded;
	public String dateModified;
	
	public boolean isChosenInBucket;
	public boolean isChosenInFacebook;
	public boolean isChosen;
	public boolean isPhoneStorage;	 //pseudo property of photo of each phone storage folder
	public boolean landscape;
	
	public static final int UNIFORM_THUMBNAIL_BOUND = 120;
	/**
	 * Target for the longer side of an EXIF thumbnail: the sample size is that side divided by
	 * this, so a 160x120 thumbnail gives 160/96 = 1 and a 320x240 one gives 3.
	 */
	public static final int THUMBNAIL_BOUNDS = 96;
	
	public ImageInfo(){
		isChosenInBucket = false;
		isChosenInFacebook = false;
		isChosen = false;
		isPhoneStorage = false;
		landscape = false;
	}

	public Bitmap getThumbnail(ContentResolver cr, boolean isBucketPhotos) {
		Bitmap bitmap = null;
		try {

			Log.e("url","url:"+url);
			ExifInterface exif = new ExifInterface(url);
			byte[] thumbdata = exif.getThumbnail();
			
			//If there is no EXIF thumbnail, get thumbnail by mediaStore
			//A. downsampling
			//B. decode as ARGB_8888
			if(thumbdata==null||thumbdata.length==0){
				Log.i("url","false:"+url+",id:"+id);
				BitmapFactory.Options options = new BitmapFactory.Options();
	            options.inDither = false;
	            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
	            options.inJustDecodeBounds = false;
	            int sampleSize=1;
	            
	        	// Bucket photos keep full MediaStore micro-thumbnail resolution, while other
	        	// callers ask for a sample size of 3.
	        	if( isBucketPhotos ){
	        		options.inSampleSize = sampleSize; //A.
		            bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, this.id,
							MediaStore.Images.Thumbnails.MICRO_KIND, options);
		        }else{
		        	sampleSize=3;  //reduce memory impact
		        	options.inSampleSize = sampleSize; //A.
		        	bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, this.id,
							MediaStore.Images.Thumbnails.MICRO_KIND, options);
		        }
           
		        Log.e("ImageInfo","bitmap Density:"+bitmap.getDensity()+", height"+bitmap.getHeight()+", width:"+bitmap.getWidth()+",sample:"+sampleSize);

			}
			else{
				Log.i("url","true:"+url);
				
					  if(thumbdata.length!=0) 
					  { 
						  int downSampling =1;
						  BitmapFactory.Options options = new BitmapFactory.Options();
						  // The first pass only fills outWidth and outHeight, so the sample size
						  // can be chosen before any pixels are allocated.
						  options.inJustDecodeBounds = true; 
						  BitmapFactory.decodeByteArray(thumbdata, 0,thumbdata.length,options);
						  if(options.outWidth>options.outHeight)  
						  { 
							  downSampling = options.outWidth/THUMBNAIL_BOUNDS; 
						  }
						  else
						  { 
							  downSampling = options.outHeight/THUMBNAIL_BOUNDS;  
						  } 
						  Log.i("aaa","sample:"+url); 
						  // The second pass decodes the pixels. A thumbnail under 96 pixels gives
						  // a sample size of 0, which BitmapFactory treats the same as 1.
						  options.inJustDecodeBounds = false; 
						  options.inSampleSize = downSampling; 
						  bitmap = BitmapFactory.decodeByteArray(thumbdata, 0,thumbdata.length,options);
					  }			
			}
		} catch (Exception e) {
			e.printStackTrace();
			bitmap = null;
		} catch (OutOfMemoryError error) {
			error.printStackTrace();
			bitmap = null;
	
		}
		return bitmap;
	}

	public boolean isLandscape() {
		// Read only the image bounds; decoding is cancelled after 2 seconds
		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inJustDecodeBounds = true;
		Timer t = new Timer();
		// Timer fires on its own thread after 2000 ms and calls requestCancelDecode on the same
		// options object that decodeFile is filling.
		t.schedule(new DecodeCanceller(option), 2000);
		BitmapFactory.decodeFile(url, option);
		// The timer's thread is ended once the decode is done.
		t.cancel();

		boolean result;
		// A failed or cancelled bounds decode leaves -1 in the out fields, and that case counts as
		// not landscape. Square images also return false.
		if (option.outHeight != -1
				&& option.outWidth != -1) {
			result = (option.outWidth > option.outHeight) ? true : false;
		} else {
			result = false;
		}

		return result;
	}
	
	/**
	 * Shares the options object with the decoding thread, so that a cancel request from the timer
	 * thread reaches the decode in progress.
	 */
	private static final class DecodeCanceller extends TimerTask {
		   
	    private BitmapFactory.Options options;

	    public DecodeCanceller(BitmapFactory.Options opts) {
	        options = opts;
	    }

	    @Override
	    public void run() {
	        options.requestCancelDecode();
	    }

	}
}
