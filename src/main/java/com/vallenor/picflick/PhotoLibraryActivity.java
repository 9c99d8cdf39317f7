/*
 * Shows the device's image buckets as a three-column grid, with a fixed Facebook tile at position
 * 0, so grid position p maps to buckets.valueAt(p - 1). onCreate takes the shared managers and
 * bucket maps from the parent MainTabActivity, and ImageManager callbacks become handler messages
 * so the bucket reload runs on the UI thread. Thumbnails load through two slots, loader1 and
 * loader2, on a two-thread pool. getView fills a free slot; the loader's UI-thread completion
 * caches the bitmap and frees the slot; the refresh that follows makes getView start the next
 * pending position. onResume must run before any getView, because it creates pool and loadList,
 * and onPause shuts both down.
 */
package com.vallenor.picflick;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vallenor.media.BitmapManager;
import com.vallenor.media.ImageManager;
import com.vallenor.picflick.view.CircleView;
import com.vallenor.structure.ImageInfo;
import com.vallenor.structure.SortableHashMap;
import com.vallenor.utility.GoogleAnalytic;
import com.vallenor.utility.HandsetInfo;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PhotoLibraryActivity extends NavigationActivity implements
		ImageManager.MediaObserver {

	public static final String tag = "PhotoLibraryActivity";

	/**
	 * Bundle keys filled by the grid click handler for BucketPhotosActivity; the same bundle is
	 * also stored in PicFlickApp.
	 */
	public static final String KEY_BUCKET_ID = "bucket_id_key";
	public static final String KEY_BUCKET_NAME = "bucket_name_key";
	public static final String KEY_BUCKET_LOCATION = "bucket_location_key";

	private static final int DIALOG_ABOUT_MESSAGE = 1;

	GridView listView;

	private ImageManager imageManager;
	private HandsetInfo handsetInfo;
	private GoogleAnalytic googleAnalytic;
	private String viewName = "AlbumsView";

	private ExecutorService pool;
	/**
	 * Grid positions, as strings, whose thumbnail load is in flight, so a rebind never starts a
	 * second load for the same position; recreated in onResume and cleared in onPause.
	 */
	private ArrayList<String> loadList;
	/**
	 * Bucket key to that bucket's images, with the temp bucket removed; its order is the grid
	 * order after the Facebook tile.
	 */
	private SortableHashMap<String, SortableHashMap<String, ImageInfo>> buckets;
	/**
	 * Looked up with the same keys as buckets to compute each cell's badge count.
	 */
	private SortableHashMap<String, SortableHashMap<String, ImageInfo>> chosenBuckets;

	private BitmapManager bitmapManager;

	/**
	 * Each slot pairs a Thread with its ThumbLoader; a null loader means the slot is free for
	 * getView to use.
	 */
	Thread loadThumb1;
	Thread loadThumb2;
	ThumbLoader loader1;
	ThumbLoader loader2;
	private ProgressBar progressBar;

	private PhotoLibraryAdapter adapter;

	/**
	 * picWidth and picHeight are equal, so every thumbnail is a square one column wide minus 20
	 * px.
	 */
	private int picWidth;

	private int picHeight;

	private String TAG = PhotoLibraryActivity.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_library_grid);
		Log.i(TAG, "onCreate");

		// The activity must be hosted by MainTabActivity, since this cast and the shared fields
		// read below depend on it.
		MainTabActivity parent = (MainTabActivity) getParent();
		googleAnalytic = parent.googleAnalytic;

		imageManager = parent.imageManager;
		imageManager.addObserverAndNotify(this);

		handsetInfo = parent.handsetInfo;

		bitmapManager = parent.bitmapManager;


		progressBar = (ProgressBar) findViewById(R.id.progress_small_title);

		listView = (GridView) findViewById(R.id.photoLibraryGrid);

		// The temp bucket must be removed right after every buckets() fetch. onNewIntent and
		// MEDIA_LOAD_END repeat this pair.
		buckets = imageManager.buckets();
		removeTempFolder();
		chosenBuckets = imageManager.chosenBuckets();

		adapter = new PhotoLibraryAdapter(this);
		listView.setAdapter(adapter);

		// Example: with screenWidth 720, each column is 240 px and each thumbnail 220 px, leaving
		// 20 px of the column as spacing.
		int columncounts = 3;
		int columnwidth = this.handsetInfo.screenWidth / columncounts;

		this.picHeight = picWidth = columnwidth
				- 20;

		listView.setColumnWidth(columnwidth);
		listView.setNumColumns(columncounts);
		listView.setHorizontalSpacing(20);
		listView.setVerticalSpacing(18);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Position 0 is the Facebook tile; every other position is shifted down by one to
				// index buckets.
				if (position == 0) {
					PicFlickApp.setCaller("FacebookProfile");
					jump2Activity(FacebookProfileActivity.class);

				} else {
					SortableHashMap<String, ImageInfo> bucket = buckets
							.valueAt(position - 1);

					// Taps on a missing or empty bucket are ignored. The first image supplies the
					// bucket id, display name and whether it sits in phone storage.
					if (bucket != null && bucket.size() > 0) {
						ImageInfo imageInfo = bucket.get(bucket.keys().get(0));

						boolean location = imageInfo.isPhoneStorage;

						Bundle bundle = new Bundle();
						bundle.putString(KEY_BUCKET_ID, imageInfo.bucketId);

						bundle.putString(KEY_BUCKET_NAME,
								imageInfo.bucketDisplayName);
						bundle.putBoolean(KEY_BUCKET_LOCATION, location);

						PicFlickApp.setCaller("Album");
						PicFlickApp.setBundle(bundle);
						jump2ActivityWithExtras(BucketPhotosActivity.class,
								bundle);
					}

				}

			}

		});
		TextView titleView = (TextView) findViewById(R.id.titleTextView);
		titleView.setText(getResources()
				.getString(R.string.text_tab_pictures));

		PicFlickApp.setCaller("PhotoLibrary");

		googleAnalytic.trackPageView(viewName);
	}

	/**
	 * Removes the bucket whose key equals PicFlickApp.getBucketID(); a null id leaves buckets
	 * unchanged.
	 */
	private void removeTempFolder() {
		if (PicFlickApp.getBucketID() != null) {
			buckets.remove(PicFlickApp.getBucketID());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.i(TAG, "onNewIntent");
		super.onNewIntent(intent);

		buckets = imageManager.buckets();
		removeTempFolder();
		chosenBuckets = imageManager.chosenBuckets();
	}

	protected void onResume() {
		super.onResume();

		PicFlickApp.setCaller("PhotoLibrary");

		// Reattaches the adapter that onPause detached. The pool is new on each resume because
		// onPause shut the old one down, and a shut-down executor rejects new tasks.
		listView.setAdapter(adapter);
		loadList = new ArrayList<String>();

		pool = Executors.newFixedThreadPool(2);

		MainTabActivity.checkWifiState = MainTabActivity.WIFI_LIBRARY;
		Log.i(TAG, "onResume");
		Log.i("aaa", "onResume complete:");
		adapter.notifyDataSetChanged();
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Log.i(TAG, "onCreateDialog");
		Dialog dialog = null;
		switch (id) {
		case DIALOG_ABOUT_MESSAGE:

			LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

			final View textEntryView = factory.inflate(
					R.layout.about_msg_view, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.icon);
			builder.setTitle(R.string.about_title);

			builder.setView(textEntryView);

			builder.setPositiveButton(R.string.text_btn_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();
						}
					});
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {
		// Stops media callbacks before clearing the maps, so no handler message reloads a map that
		// is being torn down.
		imageManager.removeObserver(this);
		buckets.clear();
		chosenBuckets.clear();
		super.onDestroy();

	}

	@Override
	protected void onPause() {
		// Detaching the adapter first stops getView from starting loads while the pool is shut
		// down and the slots are emptied. Completions already queued still run; their slot check
		// fails, because the slots are now null.
		listView.setAdapter(null);

		pool.shutdown();

		bitmapManager.clearCache();

		loadList.clear();
		if (this.loadThumb1 != null) {
			loadThumb1.interrupt();
			loadThumb1 = null;
			loader1 = null;
		}
		if (this.loadThumb2 != null) {
			loadThumb2.interrupt();
			loadThumb2 = null;
			loader2 = null;
		}

		super.onPause();
	}

	@Override
	public void onMediaLoadEnd() {
		Log.i("aaa", "photoLibrary onMediaLoadEnd");
		handler.obtainMessage(MEDIA_LOAD_END).sendToTarget();
	}

	/**
	 * Sort callbacks need no action here.
	 */
	@Override
	public void onMediaSortEnd() {

	}

	@Override
	public void onMediaLoadBegin() {
		handler.obtainMessage(MEDIA_LOAD_BEGIN).sendToTarget();
	}

	@Override
	public void onMediaSortBegin() {

	}

	/**
	 * Loads one bucket thumbnail. name says which slot it occupies, and position is the grid
	 * position whose loadList entry it removes on completion.
	 */
	class ThumbLoader implements Runnable {
		int position;
		String name;
		ImageInfo imageInfo;

		@Override
		public void run() {
			Log.i(TAG, "thread start to run");
			doInBack();
		}

		private ThumbLoader(ImageInfo info, int p, String name) {
			imageInfo = info;
			position = p;
			this.name = name;
		}

		private void doInBack() {
			// The thumbnail is decoded on the pool thread; only the result is handed to the UI
			// thread.
			final BucketPhotosActivity.ThumbHolder result = new BucketPhotosActivity.ThumbHolder(imageInfo, imageInfo
					.getThumbnail(getContentResolver(), false));
			try {
				// A short 100 ms pause; an interruption is only logged, and the result is still
				// delivered.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Log.i(TAG, "onPostExecute");
					// The name decides which slot is freed, so getView can start the next pending
					// thumbnail. A slot that a pause freed and a later load took is left alone.
					if (name.equals("loader1")) {
						if (loader1 == ThumbLoader.this) {
							loadThumb1.interrupt();
							loadThumb1 = null;
							loader1 = null;
						}
					} else {
						if (loader2 == ThumbLoader.this) {
							loadThumb2.interrupt();
							loadThumb2 = null;
							loader2 = null;
						}
					}

					ImageInfo info = result.info;
					Bitmap bitmap = result.bitmap;
					// A null bitmap marks the position bad, so getView shows the placeholder and
					// never retries it. Both writes use info.tag, which getView set to the grid
					// position.
					if (bitmap == null) {
						bitmapManager.setBucketBadAt(info.tag, true);
					} else {
						bitmapManager.cacheBucketThumb(info.tag, bitmap);
					}

					// Removing the position lets getView start a new load for it if its cached
					// thumbnail is later gone.
					loadList.remove(position + "");
					System.gc();
					adapter.notifyDataSetChanged();

				}

			});

		}
	}

	// listview适配器
	public class PhotoLibraryAdapter extends BaseAdapter {
		Context context;

		private LayoutInflater mInflater; // 动态布局映射

		public PhotoLibraryAdapter(Context context) {
			this.context = context;
			mInflater = LayoutInflater.from(context);

		}

		// 获得项数
		public int getCount() {
			// One more than the bucket count for the Facebook tile, so even with no buckets the
			// grid shows one cell.
			return buckets.size() + 1;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		// 获得视图
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;

			// Only freshly inflated cells look up their child views; recycled cells reuse the
			// holder stored as the view tag.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.grid_item_photo_library, null);
				viewHolder = new ViewHolder();

				viewHolder.text = (TextView) convertView
						.findViewById(R.id.textViewGrid1);
				viewHolder.imageView = (ImageView) convertView
						.findViewById(R.id.imageView1);
				viewHolder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				viewHolder.circleView = (CircleView) convertView
						.findViewById(R.id.circle1);
				viewHolder.imageView.setLayoutParams(new FrameLayout.LayoutParams(
						picWidth, picHeight));

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// The Facebook tile's badge shows how many Facebook photos are chosen and is hidden
			// when there are none.
			if (position == 0) {

				viewHolder.text.setText(getString(R.string.settings_facebook));
				Drawable drawable = context.getResources().getDrawable(
						R.drawable.icon_facebook);
				Bitmap bm = ((BitmapDrawable) drawable).getBitmap();

				viewHolder.imageView.setImageBitmap(bm);

				if (PicFlickApp.getChosenPhotos().size() == 0) {
					viewHolder.circleView.setVisibility(View.INVISIBLE);
				} else {
					viewHolder.circleView.setVisibility(View.VISIBLE);
					viewHolder.circleView.setNum(PicFlickApp.getChosenPhotos()
							.size());
				}
			} else {

				SortableHashMap<String, ImageInfo> imgList = buckets
						.valueAt(position - 1);

				if (viewHolder.text == null) {
					Log.i(TAG, "viewHolder == null");
				}

				if (imgList.valueAt(0) == null) {
					Log.i(TAG, "imgList.valueAt(0).bucketDisplayName == null");
				}

				viewHolder.text.setText(imgList.valueAt(0).bucketDisplayName);
				final ImageInfo imageInfo = imgList.valueAt(0);
				Bitmap bm;
				// Picks the image: placeholder for a bad position, cached bitmap if present,
				// otherwise start a load if none is in flight and a slot is free. With both slots
				// busy, bm stays null until a completion's refresh rebinds this cell.
				if (bitmapManager.isBucketBadAt(position)) {
					bm = bitmapManager.getBadThumbMedium();
				} else {
					bm = bitmapManager.bucketThumbCache(position);
					if (bm == null
							&& !loadList.contains(position + "")) {
						Log.i(TAG, "loader null");

						if (loader1 == null) {

							loadList.add(position + "");

							loader1 = new ThumbLoader(imageInfo, position,
									"loader1");
							// Setting tag to the position ties the completion's cache write to the
							// key this method reads.
							imageInfo.tag = position;
							Log.i(TAG, "loader start");

							Log.i(TAG, "loader execute");
							loadThumb1 = new Thread(loader1);
							loadThumb1.setPriority(Thread.MIN_PRIORITY);
							pool.execute(loadThumb1);
						} else if (loader2 == null) {
							loadList.add(position + "");

							loader2 = new ThumbLoader(imageInfo, position,
									"loader2");
							imageInfo.tag = position;
							loadThumb2 = new Thread(loader2);
							loadThumb2.setPriority(Thread.MIN_PRIORITY);
							pool.execute(loadThumb2);
						}
					}
				}
				viewHolder.imageView.setImageBitmap(bm);
				int columnwidth = handsetInfo.screenWidth / 3;
				int picsize = columnwidth
						- 20;

				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						picsize, picsize);
				viewHolder.imageView.setLayoutParams(params);

				// Refetched on every bind, so the badge follows choices made on other screens.
				chosenBuckets = imageManager.chosenBuckets();

				SortableHashMap<String, ImageInfo> photoDictionary = chosenBuckets
						.get(buckets.keyAt(position - 1));
				if (photoDictionary != null) {
					Log.i(TAG, "photoDictionary:" + photoDictionary.size());
					int num = 0;
					// num counts entries chosen for Facebook but not in the bucket, and only when
					// the temp bucket id matches the first entry's bucketId; in every other case
					// it stays 0.
					if (PicFlickApp.getBucketID() != null
							&& photoDictionary.size() > 0
							&& PicFlickApp.getBucketID().equals(
									photoDictionary.get(
											photoDictionary.keyAt(0)).bucketId)) {
						for (int kk = 0; kk < photoDictionary.size(); kk++) {
							ImageInfo info = photoDictionary.get(photoDictionary
									.keyAt(kk));
							if (!info.isChosenInBucket
									&& info.isChosenInFacebook) {
								num++;
							}

						}
					}
					Log.i(TAG, "photoDictionary:" + photoDictionary.size()
							+ "num:" + num);
					for (int kk = 0; kk < photoDictionary.size(); kk++) {
						Log.i(TAG,
								"photoDictionary:"
										+ photoDictionary.size()
										+ "num:"
										+ num
										+ " name:"
										+ photoDictionary.get(
												photoDictionary.keyAt(kk)).displayName
										+ " isChosenInBucket:"
										+ photoDictionary.get(
												photoDictionary.keyAt(kk)).isChosenInBucket);
						// The first entry chosen in the bucket shows the badge and returns.
						// Example: 5 entries with num 2 give a badge of 3. If no entry is chosen,
						// the loop ends with the badge hidden.
						if (photoDictionary.get(photoDictionary.keyAt(kk)).isChosenInBucket) {

							viewHolder.circleView.setVisibility(View.VISIBLE);
							viewHolder.circleView
									.setNum(photoDictionary.size() - num);
							return convertView;
						}
						viewHolder.circleView.setVisibility(View.INVISIBLE);
					}
				} else {
					// A bucket with no chosen entries gets no badge.
					viewHolder.circleView.setVisibility(View.INVISIBLE);
				}
			}

			return convertView;
		}
	}

	// 通过委派方式，加快显示
	private class ViewHolder {
		ImageView imageView;
		TextView text;
		CircleView circleView;
	}

	/**
	 * MEDIA_LOAD_BEGIN shows the progress bar, and 0 only refreshes. MEDIA_LOAD_END hides the bar and reloads the buckets minus the temp folder.
	 */
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int action = msg.what;
			switch (action) {
			case 0:
				adapter.notifyDataSetChanged();
				break;
			case MEDIA_LOAD_BEGIN:
				progressBar.setVisibility(View.VISIBLE);
				break;
			case MEDIA_LOAD_END:
				progressBar.setVisibility(View.INVISIBLE);
				buckets = imageManager.buckets();
				removeTempFolder();
				adapter.notifyDataSetChanged();
				break;
			}
		}
	};

}
