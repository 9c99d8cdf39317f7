package com.vallenor.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.provider.MediaStore;
import android.util.Log;

import com.vallenor.picflick.R;
import com.vallenor.picflick.task.EKTaskBase;
import com.vallenor.structure.EditParam;
import com.vallenor.structure.ImageInfo;
import com.vallenor.utility.HandsetInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * Keeps position-keyed thumbnail caches for photos and buckets, a small media cache and bad-image
 * flags, plus static helpers for decoding, editing and saving images.
 */
public class BitmapManager {

	// application tmp folder
	public static final String APP_TEMP_FOLDER = "/mnt/sdcard/kodakTmp/tmp/";

	private static final String tag = BitmapManager.class.getSimpleName();

	/**
	 * Width over height for each task size, indexed by getTaskSize(); every value is below 1.
	 */
	private static final float PAPER_RATIOS[] = { 2.0f / 3.0f, 5.0f / 7.0f,
			17.0f / 22.0f, 17.0f / 22.0f };

	public static final int RGB_565 = 2;
	public static final int ARGB_8888 = 4;

	public static final int THUMBNAIL_BOUNDS = 96;
	
	public static final int UNIFORM_THUMBNAIL_BOUND = 96 + 24;

	private Context context;

	// bitmap cache
	private Queue<Integer> photoUrlList = new LinkedList<Integer>();
	private Map<Integer, Bitmap> photoThumbCache = new HashMap<Integer, Bitmap>();

	private Queue<Integer> bucketUrlList = new LinkedList<Integer>();
	private Map<Integer, Bitmap> bucketThumbCache = new HashMap<Integer, Bitmap>();

	private Map<Integer, Bitmap> mediaCache = new HashMap<Integer, Bitmap>();

	private Map<Integer, Boolean> photoAvailCache = new HashMap<Integer, Boolean>();

	private Map<Integer, Boolean> bucketAvailCache = new HashMap<Integer, Boolean>();

	private int MAX_CACHE = 100;

	private int HALF_CACHE = 30;

	// handset information
	private HandsetInfo handsetInfo;

	// thumbnails for broken photos
	private Bitmap badThumbLow;
	private Bitmap badThumbMedium;
	private Bitmap badThumbLarge;

	private Bitmap defaultThumb;

	public BitmapManager(Context context) {
		this.context = context;
		// init default thumbnail
		badThumbLow = BitmapFactory.decodeResource(this.context.getResources(),
				R.drawable.icon_broken_low);
		badThumbMedium = BitmapFactory.decodeResource(
				this.context.getResources(), R.drawable.icon_broken_medium);
		badThumbLarge = BitmapFactory.decodeResource(
				this.context.getResources(), R.drawable.icon_broken_large);

		// Placeholder thumbnail of THUMBNAIL_BOUNDS pixels square filled with one colour.
		defaultThumb = Bitmap.createBitmap(THUMBNAIL_BOUNDS, THUMBNAIL_BOUNDS,
				Bitmap.Config.ARGB_8888);
		defaultThumb.eraseColor(0xA0A0A0A0);
	}

	/* ---------------- Getter & Setter ---------------- */
	public Bitmap getBadThumbLow() {
		return badThumbLow;
	}

	public Bitmap getBadThumbMedium() {
		return badThumbMedium;
	}

	public Bitmap getBadThumbLarge() {
		return badThumbLarge;
	}

	public Bitmap getDefaultThumb() {
		return defaultThumb;
	}

	public Bitmap bucketThumbCache(int position) {
		return bucketThumbCache.get(position);
	}

	public Bitmap photoThumbCache(int position) {
		return photoThumbCache.get(position);
	}

	public boolean isPhotoBadAt(int position) {
		// True whenever any flag was stored for the position, whether true or false. Only
		// clearCache resets it.
		return photoAvailCache.get(position) != null;
	}

	public void setPhotoBadAt(int position, boolean isDummy) {
		photoAvailCache.put(position, isDummy);
	}

	public boolean isBucketBadAt(int position) {
		return bucketAvailCache.get(position) != null;
	}

	public void setBucketBadAt(int position, boolean isDummy) {
		bucketAvailCache.put(position, isDummy);
	}

	public void cachePhotoThumb(int position, Bitmap bitmap) {
		// cache photo thumbnail
		if (photoUrlList.size() > MAX_CACHE) {
			int key;
			for (int i = 0; i < HALF_CACHE; i++) {
				key = photoUrlList.poll();
				photoThumbCache.remove(key);
			}
		}
		photoUrlList.add(position);
		photoThumbCache.put(position, bitmap);
	}

	public void cacheBucketThumb(int position, Bitmap bitmap) {
		// cache bucket thumbnail
		if (bucketUrlList.size() > MAX_CACHE) {
			int key;
			for (int i = 0; i < HALF_CACHE; i++) {
				key = bucketUrlList.poll();
				bucketThumbCache.remove(key);
			}
		}
		bucketUrlList.add(position);
		bucketThumbCache.put(position, bitmap);
	}

	public void cacheMedia(int position, Bitmap bitmap) {
		mediaCache.put(position, bitmap);
		// Keeps the map near the current position: once it holds more than 3 entries, the entries
		// two steps away on either side are removed. E.g. caching 5 removes 3 and 7.
		if (mediaCache.size() > 3) {
			mediaCache.remove(position - 2);
			mediaCache.remove(position + 2);
		}
	}

	public Bitmap mediaCache(int position) {
		return mediaCache.get(position);
	}

	public void clearCache() {
		Log.w(tag, "Clear thumbnail cache..");
		bucketUrlList.clear();
		photoUrlList.clear();

		bucketThumbCache.clear();
		photoThumbCache.clear();

		bucketAvailCache.clear();
		photoAvailCache.clear();

		mediaCache.clear();

		System.gc();
	}

	public void setHandsetInfo(HandsetInfo hi) {
		handsetInfo = hi;
		calculateProperParam();
	}

	/**
	 * According to the current handset info, proper parameters (such as max
	 * cache size, etc.) will be adjusted.
	 */
	private void calculateProperParam() {
		// The division runs first, so the memory figure counts in whole steps of 16. E.g. 24 gives
		// 1*120 = 120 with half 60, 32 gives 240, and anything below 16 gives 0.
		MAX_CACHE = handsetInfo.MAX_MEM_PER_APP / 16 * 120;
		HALF_CACHE = MAX_CACHE / 2;
	}

	/* ---------------- Static Methods ---------------- */
	/**
	 * Get a cache file url for a editTask.
	 * 
	 * @param task
	 *            the specified editTask.
	 * @return cache file url for the editTask.
	 */
	private static String getCacheUrl(EKTaskBase task) {
		/*
		 * photo url is in this format: <APP_TEMP_FOLDER><bucketId>_<imageId>.pf
		 */
		return APP_TEMP_FOLDER + task.bucketId + "_" + task.imageId + ".pf";
	}

	/**
	 * Get a proper sample size for decoding the original photo, according to
	 * the maximum number of pixels.
	 * 
	 * @param w
	 *            original width.
	 * @param h
	 *            original height.
	 * @param maxRes
	 *            maximum number of pixels.
	 * @return sample size.
	 */
	private static int getSampleSize(int w, int h, int maxRes) {
		int sampleSize = 1;

		// Grows the sample size one step at a time until the decoded pixel count w*h/s² fits
		// maxRes; e.g. 4000x3000 with maxRes 2,000,000 gives 12M at 1, 3M at 2 and 1.33M at 3, so
		// 3.
		while (w * h / sampleSize / sampleSize > maxRes) {
			sampleSize++;
		}

		// Above 6 the size snaps up to the next power of two (never below 8) only if that is less
		// than 3 away; e.g. 7 becomes 8 and 14 becomes 16, but 13 stays 13 because 16 is 3 away.
		if (sampleSize > 6) {
			int temp = getTwoPower(sampleSize);

			if (temp - sampleSize < 3) {
				sampleSize = temp;
			}
		}

		return sampleSize;
	}

	/**
	 * Get a proper sample size.
	 * 
	 * @param oldw
	 *            width.
	 * @param oldh
	 *            height.
	 * @param bw
	 *            bounding width.
	 * @param bh
	 *            bounding height.
	 * @return proper sample size.
	 */
	public static int getProperSampleSize(int oldw, int oldh, int bw, int bh) {
		int sample = 1;
		if (oldw > bw) {
			// Adding 0.8 before flooring rounds up once the fraction reaches 0.2; e.g. 250/100
			// gives 3.3, so 3, and 210/100 gives 2.9, so 2. The larger of the two axis results
			// wins.
			sample = (int) Math.floor((float) oldw / bw + 0.8f);
		}
		if (oldh > bh) {
			int temp = (int) Math.floor((float) oldh / bh + 0.8f);
			if (temp > sample) {
				sample = temp;
			}
		}
		return sample;
	}

	/**
	 * Generate a editTask's intermediary image, according to the maximum number
	 * of pixels.
	 * 
	 * @param task
	 *            the specified editTask.
	 * @param maxRes
	 *            maximum number of pixels.
	 * @return generated image's url or null if failed.
	 * @throws OutOfMemoryError
	 *             not enough memory to generate image.
	 * @throws IOException
	 *             image cannot be written to the local cache.
	 */
	public static String generateTaskImage(EKTaskBase task, int maxRes)
			throws OutOfMemoryError, IOException {
		Log.i(tag, "generating task image with max resolution: " + maxRes);
		String generatedUrl = getCacheUrl(task);
		String path = task.imageUrl;
		BitmapFactory.Options opts;

		File file = new File(path);
		if (!file.exists()) {
			return null;
		} else {
			opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);
		}
		int imageWidth = opts.outWidth;
		int imageHeight = opts.outHeight;

		// A bounds-only decode reports -1 when the file cannot be decoded; nothing is written in
		// that case.
		if (imageHeight == -1 || imageWidth == -1) {
			return null;
		}

		// Get proper sample size
		int sampleSize = getSampleSize(imageWidth, imageHeight, maxRes);

		// Decode
		opts.inSampleSize = sampleSize;
		opts.inDither = true;
		opts.inJustDecodeBounds = false;
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

		try {
			Bitmap decoded = BitmapFactory.decodeFile(path, opts);

			// getTaskSize() must be 0 to 3 to index PAPER_RATIOS.
			float paperRatio = PAPER_RATIOS[task.getTaskSize()];
			Bitmap result = transform(decoded, task.editParam, paperRatio);

			// save final result to local cache
			saveToCache(result, generatedUrl);

			Log.i(tag, "generated task image, url: " + path + ", width: "
					+ result.getWidth() + ", height: " + result.getHeight()
					+ ", sample size: " + sampleSize);
			// The result is only needed as a file, so it is released here and the caller gets just
			// the path.
			result.recycle();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			// Running out of memory in decode, transform or save gives null, while an IOException
			// from saveToCache propagates.
			generatedUrl = null;
		}
		return generatedUrl;
	}

	/**
	 * Scale the bitmap's width and height, according to the maximum width and
	 * maximum height.
	 * 
	 * @param url
	 *            image's url.
	 * @param maxWidth
	 *            maximum width.
	 * @param maxHeight
	 *            maximum height.
	 * @return scaled image.
	 */
	public static Bitmap getFitBitmap(String url, int maxWidth, int maxHeight) {
		File file = new File(url);
		if (!file.exists()) {
			Log.e(tag, "get fit bitmap failed, file not exist: " + url);
			return null;
		}
		int samplesize = 1;
		Bitmap bitmap = null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(url, opts);
		if (opts.outWidth != -1 && opts.outHeight != -1) {
			int width = opts.outWidth;
			int height = opts.outHeight;
			if (width > maxWidth) {
				samplesize = (int) Math.floor((float) width / maxWidth + 0.8f);
			}
			if (height > maxHeight) {
				int temp = (int) Math.floor((float) height / maxHeight + 0.8f);
				if (temp > samplesize) {
					samplesize = temp;
				}
			}
		} else {
			Log.e(tag,
					"get fit bitmap failed, outWidth or outHeight equals -1: "
							+ url);
			return null;
		}

		// if sample size is larger than or equals 8, round it up to a power
		// of two
		if (samplesize >= 8) {
			samplesize = getTwoPower(samplesize);
		}

		// decode original photo
		opts.inSampleSize = samplesize;

		opts.inDither = true;
		opts.inJustDecodeBounds = false;

		try {
			bitmap = BitmapFactory.decodeFile(url, opts);
			if (bitmap != null) {
				Log.i(tag, "generated view image, url: " + url + ", width: "
						+ bitmap.getWidth() + ", height: "
						+ bitmap.getHeight());
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * Get the smallest power of two, at least 8, that is not less than the
	 * specified number.
	 * 
	 * @param number
	 *            specified number.
	 * @return the power of two.
	 */
	private static int getTwoPower(int number) {
		int i;
		// The exponent starts at 3, so the result is never below 8; e.g. 5 gives 8, 9 gives 16 and
		// 16 stays 16.
		for (i = 3; Math.pow(2, i) < number; i++)
			;
		return (int) Math.round(Math.pow(2, i));
	}

	/**
	 * Apply parameters contained inside editParam to the bitmap, and return the
	 * transformed bitmap.
	 * 
	 * @param bitmap
	 *            the source bitmap.
	 * @param editParam
	 *            parameters will be applied to the bitmap.
	 * @param paperRatio
	 *            paper ratio.
	 * @return transformed bitmap.
	 */
	private static Bitmap transform(Bitmap bitmap, EditParam editParam,
			float paperRatio) {
		float oldPaperHeight = editParam.paperHeight;

		float paperWidth;
		float paperHeight;
		float drawableRatio;
		boolean landscape = false;

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		// The paper is always portrait (width below height) and is sized to fit inside the bitmap.
		// A landscape bitmap is laid on it turned 90 degrees, so the paper's short side matches
		// the bitmap's height. E.g. 2000x2000 with ratio 2/3 gives a 1333x2000 paper.
		if (width > height) {
			landscape = true;
			drawableRatio = (float) height / width;
			if (paperRatio > drawableRatio) {
				// short side is bitmap's height
				paperWidth = height;
				paperHeight = paperWidth / paperRatio;
			} else {
				// long side is bitmap's width
				paperHeight = width;
				paperWidth = paperHeight * paperRatio;
			}
		} else {
			drawableRatio = (float) width / height;
			if (paperRatio > drawableRatio) {
				// short side is bitmap's width
				paperWidth = width;
				paperHeight = paperWidth / paperRatio;
			} else {
				// long side is bitmap's height
				paperHeight = height;
				paperWidth = paperHeight * paperRatio;
			}
		}

		// transX and transY were stored for a paper of oldPaperHeight pixels; this maps them to
		// the output size. E.g. old height 600 and new height 3000 give scale 5, so a transX of 10
		// becomes 50.
		float scale = paperHeight / oldPaperHeight;
		float tX = editParam.transX * scale;
		float tY = editParam.transY * scale;

		Rect outPaper = new Rect();
		Rect src = new Rect();
		Rect dst = new Rect();

		outPaper.left = (int) (-paperWidth / 2);
		outPaper.right = (int) (paperWidth / 2);
		outPaper.top = (int) (-paperHeight / 2);
		outPaper.bottom = (int) (paperHeight / 2);

		// calculate image destination coordinates
		if (landscape) {
			// In landscape, dst is laid out in the rotated frame: its left comes from the paper's
			// top and its bottom from the paper's right, so that after the 90 degree rotation it
			// covers the paper.
			dst.left = outPaper.top;
			dst.bottom = outPaper.right;
			if (drawableRatio > paperRatio) {
				dst.right = dst.left + outPaper.height();
				dst.top = (int) (dst.bottom - outPaper.height() * drawableRatio);
			} else {
				dst.top = dst.bottom - outPaper.width();
				dst.right = (int) (dst.left + outPaper.width() / drawableRatio);
			}
		} else {
			dst.left = outPaper.left;
			dst.top = outPaper.top;
			if (drawableRatio > paperRatio) {
				dst.bottom = outPaper.bottom;
				dst.right = (int) (dst.left + outPaper.height() * drawableRatio);
			} else {
				dst.right = outPaper.right;
				dst.bottom = (int) (dst.top + outPaper.width() / drawableRatio);
			}
		}

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);

		Bitmap paper = Bitmap.createBitmap((int) paperWidth,
				(int) paperHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(paper);

		canvas.drawColor(Color.WHITE);
		// Moves the origin to the paper centre, because outPaper and dst are centre-relative. The
		// order translate, rotate, offset, user scale, then matrix sets where each transform
		// applies; reordering moves the image.
		canvas.translate(paperWidth / 2, paperHeight / 2);

		if (landscape) {
			canvas.rotate(90.0f);
			// After the 90 degree rotation the axes are swapped, so the offset is passed as (tY,
			// -tX) to keep the same on-paper direction.
			canvas.translate(tY, -tX);
		} else {
			canvas.translate(tX, tY);
		}
		canvas.scale(editParam.scale, editParam.scale);
		canvas.concat(editParam.matrix);

		src.left = 0;
		src.top = 0;
		src.right = bitmap.getWidth();
		src.bottom = bitmap.getHeight();

		// draw bitmap on canvas
		canvas.drawBitmap(bitmap, src, dst, paint);
		// The source bitmap is recycled here, so callers must not use it after transform returns.
		bitmap.recycle();
		return paper;
	}

	/**
	 * Save a bitmap to local cache storage.
	 * 
	 * @param bitmap
	 *            the specified bitmap will be saved.
	 * @param path
	 *            saving url.
	 * @throws IOException
	 */
	public static void saveToCache(Bitmap bitmap, String path)
			throws IOException {
		// The file is written whether or not the folder's permissions could be set; a folder
		// that cannot be written makes this throw.
		createDir();
		// write image to cache
		File file = new File(path);
		file.createNewFile();
		FileOutputStream fos = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
		} finally {
			fos.close();
		}
	}

	/**
	 * Create an application tmp file folder under path
	 * /mnt/sdcard/kodakTmp/tmp.
	 * 
	 * @return true if successful, false otherwise.
	 */
	public static boolean createDir() {
		boolean success = true;
		// make dir
		File destDir = new File(BitmapManager.APP_TEMP_FOLDER);
		// chmod runs only when the folder did not exist. An existing folder returns true, and
		// success depends only on the chmod exit status.
		if (!destDir.exists()) {
			destDir.mkdirs();
			try {
				Process process = Runtime.getRuntime().exec(
						"chmod 777 " + destDir);
				int status;
				status = process.waitFor();
				if (status != 0) {
					success = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				success = false;
			}
		}
		return success;
	}

	/**
	 * Get the thumbnail for image, according to the maximum THUMBNAIL_BOUNDS
	 * pixels.
	 * 
	 * @param imageInfo
	 *            the specified image.
	 * @param context
	 *            current context.
	 * @return thumbnail bitmap.
	 */
	public static Bitmap getThumbnail(ImageInfo imageInfo, Context context) {
		Bitmap bitmap = null;
		try {
			if (imageInfo.isPhoneStorage) {
				// image stored in phone
				ExifInterface exif = new ExifInterface(imageInfo.url);
				byte[] data = exif.getThumbnail();
				// For phone storage, a missing or empty EXIF thumbnail yields null, with no media
				// store fallback.
				if (data == null) {
					bitmap = null;
				} else if (data.length == 0) {
					bitmap = null;
				} else {
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inJustDecodeBounds = true;
					BitmapFactory.decodeByteArray(data, 0, data.length, opts);
					int sample;
					// Integer division of the long side by 96; e.g. 512x384 gives 5 and 160x120
					// gives 1. A side under 96 gives 0, which the decoder treats as 1.
					if (opts.outWidth > opts.outHeight) {
						sample = opts.outWidth / THUMBNAIL_BOUNDS;
					} else {
						sample = opts.outHeight / THUMBNAIL_BOUNDS;
					}
					opts.inJustDecodeBounds = false;
					opts.inSampleSize = sample;
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,
							opts);
				}
			} else {
				// image stored in external storage
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inDither = false;
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				bitmap = MediaStore.Images.Thumbnails.getThumbnail(context
						.getContentResolver(), imageInfo.id,
						MediaStore.Images.Thumbnails.MICRO_KIND, options);
			}
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			bitmap = null;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			bitmap = null;
		}
		return bitmap;
	}
	
	/**
	 * Get the thumbnail for the image, preferring the embedded EXIF thumbnail
	 * and falling back to the media store thumbnail for images not stored in
	 * the phone. Also records whether the image is landscape.
	 * @param imageInfo
	 * @param context
	 * @return thumbnail bitmap, or null if none is available.
	 */
	public static Bitmap getUniformThumbnail(ImageInfo imageInfo, Context context){
		Bitmap bitmap = null;
		
		BitmapFactory.Options opts = new BitmapFactory.Options();
		
		try {
			ExifInterface exifInfo = new ExifInterface(imageInfo.url);
			// The EXIF thumbnail is tried for every image. A missing thumbnail, an IOException or
			// running out of memory falls through to the code below.
			if(exifInfo.hasThumbnail()){
				// use the embedded EXIF thumbnail
				byte[] data = exifInfo.getThumbnail();
				
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(data, 0, data.length, opts);
				
				int sample;
				
				if(opts.outWidth>opts.outHeight){
					imageInfo.landscape = true;
					sample = opts.outWidth/THUMBNAIL_BOUNDS;
				}else{
					sample = opts.outHeight/THUMBNAIL_BOUNDS;
					imageInfo.landscape = false;
				}
				
				opts.inJustDecodeBounds = false;
				opts.inSampleSize = sample;
				opts.inPurgeable = true;
				
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
				return bitmap;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}catch(OutOfMemoryError e){
			e.printStackTrace();
		}
		
		// The media store fallback is used only for images not in phone storage, so a phone image
		// without an EXIF thumbnail gives null.
		if(!imageInfo.isPhoneStorage){
			opts.inJustDecodeBounds = true;
			// Decodes bounds only to record orientation; if that fails, landscape keeps its
			// previous value.
			BitmapFactory.decodeFile(imageInfo.url,opts);
			
			if(opts.outWidth!=-1&&opts.outHeight!=-1){
				imageInfo.landscape = opts.outWidth>opts.outHeight;
			}else{
				Log.w(tag, "get image width & height failed.");
			}
			
			opts.inJustDecodeBounds = false;
			opts.inPurgeable = true;
			
			bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), imageInfo.id, MediaStore.Images.Thumbnails.MICRO_KIND, opts);
		}else{
			bitmap = null;
		}
		return bitmap;
	}
}
