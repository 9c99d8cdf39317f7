/*
 * Shows one album (bucket) as a three-column grid of square thumbnails that the user taps to mark.
 * onCreate and onNewIntent read the bucket id from the intent extras, fetch the bucket from the
 * ImageManager shared by the parent tab activity, and bind an ImageAdapter. Media load and sort
 * callbacks are posted to the Handler, which refreshes the bucket and the grid. getView reads
 * thumbnails from BitmapManager's position-keyed cache and, on a miss, starts a ThumbLoader only
 * when none is running. Its onPostExecute caches the bitmap or marks the position bad, then
 * redraws the grid, which requests the next missing thumbnail.
 */
package com.vallenor.picflick;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vallenor.media.BitmapManager;
import com.vallenor.media.ImageManager;
import com.vallenor.structure.ImageInfo;
import com.vallenor.structure.SortableHashMap;
import com.vallenor.utility.GoogleAnalytic;
import com.vallenor.utility.HandsetInfo;

public class BucketPhotosActivity extends NavigationActivity implements ImageManager.MediaObserver {
	private final static String INTENT_KEY_BUCKET_ID = "bucket_id_key";
	private final static String INTENT_KEY_BUCKET_NAME = "bucket_name_key";
	public static final String tag = BucketPhotosActivity.class.getSimpleName();
	private GoogleAnalytic googleAnalytic;
	private String viewName = "PhotosView";
	private HandsetInfo handsetInfo;
	private BitmapManager bitmapManager;
	private GridView gridView;
	private String bucketId;
	private ImageManager imageManager;
	private SortableHashMap<String, ImageInfo> bucket;
	private ImageAdapter adapter;
	private int picWidth, picHeight;
	ThumbLoader loader;
	boolean isPhoneStorage = false;
	private String TAG = BucketPhotosActivity.class.getSimpleName();
	private ProgressBar progressBar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "BucketPhotosActivity");
		setContentView(R.layout.bucket_photos_view);
		// The activity must be hosted by a MainTabActivity, whose analytics, image, handset and
		// bitmap managers it shares rather than creating its own.
		MainTabActivity parent = (MainTabActivity) getParent();
		googleAnalytic = parent.googleAnalytic;
		imageManager = parent.imageManager;
		// Registered here and removed in onDestroy, so media callbacks reach this activity for its
		// whole lifetime.
		imageManager.addObserver(this);
		handsetInfo = parent.handsetInfo;
		bitmapManager = parent.bitmapManager;
		gridView = (GridView) findViewById(R.id.photoGridView);
		progressBar = (ProgressBar)findViewById(R.id.progress_small_title);
		PicFlickApp.caller="Album";
		int columnCounts = 3;
		gridView.setNumColumns(columnCounts);
		gridView.setHorizontalSpacing(20);
		gridView.setVerticalSpacing(18);
		Display display = getWindowManager().getDefaultDisplay();
		int screenwidth = display.getWidth();
		// For example, a 720-pixel-wide display gives columns 240 wide and square cells of 220 by
		// 220.
		int columnwidth = screenwidth / columnCounts;
		gridView.setColumnWidth(columnwidth);
		picWidth = picHeight = columnwidth - 20;
		// Bucket fields are set only when the id extra is present; otherwise bucketId stays null
		// and the next block binds no adapter or click listener.
		if (getIntent() != null && getIntent().getExtras().containsKey(INTENT_KEY_BUCKET_ID)) {
			bucketId = getIntent().getExtras().getString(INTENT_KEY_BUCKET_ID);
			System.out.println("ID ID ID ID ID ID ID ID :"+bucketId);
			bucket = imageManager.getBucket(bucketId);
			isPhoneStorage = getIntent().getExtras().getBoolean("bucket_location_key");
		}
		if (bucketId != null && !bucketId.equals("")) {
			String albumName = getIntent().getExtras().getString(INTENT_KEY_BUCKET_NAME);
			TextView titleView = (TextView) findViewById(R.id.titleTextView);
			titleView.setText(albumName);
			adapter = new ImageAdapter(this);
			gridView.setAdapter(adapter);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Taps on unreadable photos are ignored, and a photo can be marked only once
					// its thumbnail is cached, that is, after it has been shown.
					if (bitmapManager.isPhotoBadAt(position))
						return;
					if (bitmapManager.photoThumbCache(position) != null) {
						// The flag returned by markImage drives the check mark; the clicked view's
						// tag holds the ViewHolder that getView attached.
						boolean isChosen = imageManager.markImage(bucketId, position);
						ViewHolder holder = (ViewHolder) view.getTag();
						holder.mark.setVisibility(isChosen ? View.VISIBLE : View.INVISIBLE);
						getTabActivity().updateBar();
						Log.i("aaa", "bucketphotos update");
					}
				}
			});
		}
		googleAnalytic.trackPageView(viewName);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.i(TAG, "onNewIntent");
		if (intent != null && intent.getExtras().containsKey(INTENT_KEY_BUCKET_ID)) {
			String oldId = bucketId;
			bucketId = intent.getExtras().getString(INTENT_KEY_BUCKET_ID);
			bucket = imageManager.getBucket(bucketId);
			isPhoneStorage = intent.getExtras().getBoolean("bucket_location_key");
			// The bucket is always re-fetched, but the title and a fresh adapter are set only when
			// the id differs (ignoring case), so reopening the same album keeps the current grid.
			if (!TextUtils.isEmpty(bucketId) && !bucketId.equalsIgnoreCase(oldId)) {
				String albumName = intent.getExtras().getString(INTENT_KEY_BUCKET_NAME);
				TextView titleView = (TextView) findViewById(R.id.titleTextView);
				titleView.setText(albumName);
				adapter = new ImageAdapter(this);
				gridView.setAdapter(adapter);
			}
			PicFlickApp.caller="Album";
			PicFlickApp.bundle = intent.getExtras();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		PicFlickApp.caller="Album";
		Log.i("aaa", "photo onResume complete");
		// onPause dropped the thumbnail cache, so redrawing makes getView load the visible
		// thumbnails again.
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		// Frees the cached bitmaps while the activity is hidden; they are reloaded one at a time
		// after onResume.
		bitmapManager.clearCache();
		super.onPause();
	}
 
	@Override
	protected void onDestroy() {
		imageManager.removeObserver(this);
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		jump2Activity(PhotoLibraryActivity.class);
	}

	@Override
	public void onMediaLoadBegin() {
		handler.obtainMessage(MEDIA_LOAD_BEGIN).sendToTarget();
	}

	@Override
	public void onMediaLoadEnd() {
		Log.i("aaa", "bucketPhotosActivity onMediaLoadEnd");
		handler.obtainMessage(MEDIA_LOAD_END).sendToTarget();
	}

	@Override
	public void onMediaSortBegin() {
		handler.obtainMessage(MEDIA_SORT_BEGIN).sendToTarget();
	}

	@Override
	public void onMediaSortEnd() {
		handler.obtainMessage(MEDIA_SORT_END).sendToTarget();
	}

	/**
	 * Created during construction, so it handles messages on the thread that built the activity,
	 * where the progress bar and grid may be changed.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int action = msg.what;
			switch (action) {
			case MEDIA_LOAD_BEGIN:
				progressBar.setVisibility(View.VISIBLE);
				break;
			case MEDIA_LOAD_END:
				progressBar.setVisibility(View.INVISIBLE);
				// A finished load may have changed the album's contents, so the bucket is fetched
				// again before redrawing.
				bucket = imageManager.getBucket(bucketId);
				adapter.notifyDataSetChanged();
				break;
			case MEDIA_SORT_BEGIN:
				progressBar.setVisibility(View.VISIBLE);
				break;
			case MEDIA_SORT_END:
				progressBar.setVisibility(View.INVISIBLE);
				// Thumbnails are cached by grid position, and a sort moves images to other positions, so
				// the old cache is dropped together with the old order.
				bitmapManager.clearCache();
				bucket = imageManager.getBucket(bucketId);
				adapter.notifyDataSetChanged();
				break;
			}
		}
	};

	/**
	 * An inner class, so it always reads the activity's current bucket field; after the Handler
	 * swaps the bucket, notifyDataSetChanged alone is enough.
	 */
	class ImageAdapter extends BaseAdapter {
		public final String tag = ImageAdapter.class.getSimpleName();
		Context context;
		LayoutInflater mInflater;

		public ImageAdapter(Context c) {
			context = c;
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * An empty grid while no bucket is loaded.
		 */
		public int getCount() {
			return bucket != null ? bucket.size() : 0;
		}

		/**
		 * Items and ids are unused; the click handler and the thumbnail cache work by position
		 * only.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}
		

		public View getView(final int position, View convertView, ViewGroup parent) {
			Log.i(TAG, "getView position:" + position);
			View v = null;
			ViewHolder holder;
			if (convertView == null) {
				// Inflated without a parent, so the cell size is set explicitly; -1 fills the cell
				// with the image and -2 keeps the check mark at its own size in the bottom-right
				// corner.
				v = mInflater.inflate(R.layout.bucket_item, null);
				holder = new ViewHolder();
				v.setLayoutParams(new AbsListView.LayoutParams(picWidth, picHeight));
				holder.icon = (ImageView) v.findViewById(R.id.bucketItemImageView);
				holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
				holder.mark = (ImageView) v.findViewById(R.id.checkMark);
				holder.icon.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
				holder.mark.setLayoutParams(new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.RIGHT));
				v.setTag(holder);
			} else {
				v = convertView;
				holder = (ViewHolder) v.getTag();
			}
			ImageInfo imageInfo = bucket.valueAt(position);
			// A position marked bad shows the large placeholder and never shows a check mark.
			if (bitmapManager.isPhotoBadAt(position)) {
				holder.icon.setImageBitmap(bitmapManager.getBadThumbLarge());
				holder.mark.setVisibility(View.INVISIBLE);
			} else {
				if (imageInfo.isChosenInBucket)
					holder.mark.setVisibility(View.VISIBLE);
				else
					holder.mark.setVisibility(View.INVISIBLE);
				Bitmap bitmap=bitmapManager.photoThumbCache(position);
				if (bitmap != null){
					holder.icon.setImageBitmap(bitmap);					
				} else {
					// Clears the image a recycled view still holds from another position until
					// this thumbnail arrives.
					holder.icon.setImageBitmap(null);
					// Thumbnails load one at a time: with positions 0 to 8 visible and nothing
					// cached, getView(0) starts a loader and 1 to 8 stay blank; once 0 is cached,
					// the redraw starts 1, and so on.
					if (loader == null) {
						loader = new ThumbLoader();
						// The position travels with the image so the result is stored in the right
						// cache slot and can be checked against the bucket.
						imageInfo.tag = position;
						loader.execute(imageInfo);
						Log.i(TAG,"loader execute");
					}
				}
			}
			return v;
		}

	}

	static class ViewHolder {
		ImageView icon;
		ImageView mark;
	}

	class ThumbLoader extends AsyncTask<ImageInfo, Void, ThumbHolder> {
		@Override
		protected ThumbHolder doInBackground(ImageInfo... params) {
			Log.i(TAG, "doInBackground");
			ImageInfo info = params[0];
			// The thumbnail is read through the content resolver off the UI thread.
			return new ThumbHolder(info, info.getThumbnail(getContentResolver(), true));
		}

		@Override
		protected void onPostExecute(ThumbHolder result) {
			Log.i(TAG, "onPostExecute");
			// Cleared first, so the next getView can start a new loader even when this result is
			// dropped.
			loader = null;
			ImageInfo info = result.info;
			Bitmap bitmap=result.bitmap;			
			// A new bucket or a sort may have put another photo at this position while it loaded;
			// then the result is dropped and the grid loads that photo.
			if (bucket == null || info.tag >= bucket.size() || !bucket.valueAt(info.tag).url.equals(info.url)) {
				adapter.notifyDataSetChanged();
				return;
			}
			// A failed load marks the position bad, so it shows the placeholder and is never
			// requested again.
			if (bitmap == null){
				bitmapManager.setPhotoBadAt(info.tag, true);
			} else {
				bitmapManager.cachePhotoThumb(info.tag, bitmap);
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Pairs the loaded bitmap with its image, so onPostExecute knows which position and url it
	 * belongs to.
	 */
	public static class ThumbHolder {
		public Bitmap bitmap;
		public ImageInfo info;

		public ThumbHolder(ImageInfo i, Bitmap b) {
			bitmap = b;
			info = i;
		}
	}
}
