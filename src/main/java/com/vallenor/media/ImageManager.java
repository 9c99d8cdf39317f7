/*
 * Loads JPEG rows from the media store's phone-storage and external image URIs into a two-level
 * map of bucket id to file path to ImageInfo, and tracks which of those images the user has
 * chosen. Load and sort work runs as tasks on one single-thread executor, so a sort queued after a
 * load runs after it finishes. While media is ejected or still scanning, loadImage starts plain
 * threads that call it again until a load can run or the manager is destroyed. Observers hear load
 * and sort begin and end through notifyObservers, which also records the last event in status so
 * notifyObserver can replay it to a late observer. The mark methods keep three views of a
 * selection in step: the flags on each ImageInfo, chosenCollection grouped by bucket, and
 * chosenList in selection order.
 */
package com.vallenor.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Images;
import android.util.Log;

import com.vallenor.app.LifeCycle;
import com.vallenor.picflick.MediaStateReceiver;
import com.vallenor.picflick.PicFlickApp;
import com.vallenor.structure.EditParam;
import com.vallenor.structure.ImageInfo;
import com.vallenor.structure.SortableHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Read and manage local image files in sdcard
 */
public class ImageManager implements LifeCycle {
	private static final String tag = ImageManager.class.getSimpleName();
	/**
	 * Suffixes added to a column name to build the ORDER BY clause passed to the content resolver
	 * query.
	 */
	private static final String ASC = " ASC";
	private static final String DESC = " DESC";
	/**
	 * The load task checks for a null cursor from this URI and skips that source if none is
	 * returned.
	 */
	private static final Uri psUri = Images.Media.getContentUri("phoneStorage");
	private static final Uri exUri = Images.Media.EXTERNAL_CONTENT_URI;
	/**
	 * Static, so it is shared by every ImageManager; mark raises or lowers it by one per toggle
	 * and uncheckImages resets it to zero.
	 */
	public static int facebookPhotoNum = 0;

	private Context context;
	/**
	 * One worker thread, so LoadImageTask and SortImageTask never overlap and run in the order
	 * they were submitted; onDestroy shuts it down.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Guarded by its own monitor; notifyObservers works on a copy, so a callback may add or remove
	 * observers during a broadcast.
	 */
	private final List<MediaObserver> observers = new ArrayList<MediaObserver>();
	/**
	 * Last action broadcast by notifyObservers, or 0 if nothing has been sent yet; notifyObserver
	 * reads it.
	 */
	private int status = 0;
	/**
	 * Rebuilt in place by LoadImageTask and reordered in place by SortImageTask, both on the
	 * executor thread.
	 */
	private volatile SortableHashMap<String, SortableHashMap<String, ImageInfo>> collection = new SortableHashMap<String, SortableHashMap<String, ImageInfo>>();
	/**
	 * Same shape as collection but holds only chosen images; a bucket's entry is removed as soon
	 * as its last image is unchosen.
	 */
	private volatile SortableHashMap<String, SortableHashMap<String, ImageInfo>> chosenCollection = new SortableHashMap<String, SortableHashMap<String, ImageInfo>>();
	/**
	 * Chosen images in the order they were chosen; getChosenAt indexes into it, and LoadImageTask
	 * uses it to restore selections after a reload.
	 */
	private volatile List<ImageInfo> chosenList = new ArrayList<ImageInfo>();
	private HashMap<String, EditParam> editParams = new HashMap<String, EditParam>();
	/**
	 * Kept as fields rather than locals so the catch block in LoadImageTask can reach and close
	 * them.
	 */
	private Cursor psCursor;
	private Cursor exCursor;
	private String sortOrder;
	/**
	 * Cleared by onDestroy; the retry threads in loadImage check it before calling loadImage
	 * again.
	 */
	boolean running = true;
	/**
	 * Lets the first call made while media is ejected still queue one load, so whatever the
	 * provider returns is shown while the retry loop waits.
	 */
	boolean firstStart = true;

	public ImageManager(Context context) {
		this.context = context;
	}

	public void addObserver(MediaObserver observer) {
		Log.i(tag, "Add observer: " + observer.getClass().getSimpleName());
		synchronized (observers) {
			observers.add(observer);
		}
	}

	/**
	 * Replays the current status to the new observer, so one that registers in the middle of a
	 * load still gets the begin or end callback it missed.
	 */
	public void addObserverAndNotify(MediaObserver observer) {
		Log.i(tag, "addObserverAndNotify: " + observer.getClass().getSimpleName());
		addObserver(observer);
		notifyObserver(observer);
	}

	public void removeObserver(MediaObserver observer) {
		Log.i(tag, "Remove observer: " + observer.getClass().getSimpleName());
		synchronized (observers) {
			observers.remove(observer);
		}
	}

	/**
	 * Reads the saved sort index from the "help" preferences (default 0, newest modified first),
	 * then branches on MediaStateReceiver.MEDIA_STATE; each retry thread calls this method again,
	 * so the preferences and state are read afresh on every attempt.
	 */
	private void loadImage(final LoadImageObserver observer) {
		Log.i(tag, "loadImage");
		final SharedPreferences sp = context.getSharedPreferences("help", Context.MODE_PRIVATE);
		setSortOrder(sp.getInt("SORT_TYPE_INDEX", 0)); 
		// media states: 7001 ejected, 7002 mounted (scanning), 7003 scan completed
		String state = Environment.getExternalStorageState();
		// Any state other than mounted, such as removed or shared, is handled as ejected.
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			MediaStateReceiver.MEDIA_STATE = 7001;
		}
		// Runs at most once, because firstStart is cleared here; the block below still starts the
		// retry thread in the same call.
		if (7001 == MediaStateReceiver.MEDIA_STATE && firstStart) {
			firstStart = false; 
			executor.execute(new LoadImageTask(observer));
			Log.w(tag, "Media ejected, check local photos");
		}
		
		if (7001 == MediaStateReceiver.MEDIA_STATE) {
			Log.w(tag, "Media ejected, will check 3 seconds later.");
			// A separate thread is used so the sleep does not block the single executor thread
			// that runs loads and sorts.
			new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(3000);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Placed in finally so an interrupted sleep still leads to a retry unless
						// onDestroy has run.
						if (running) {
							loadImage(observer);
						}
					}
				}
			}).start();
		} else if (7002 == MediaStateReceiver.MEDIA_STATE) {
			Log.w(tag, "Media mounted, will wait for scan completed.");
			// END is sent before BEGIN so observers that were showing an earlier load get it
			// closed before the new one begins.
			notifyObservers(MediaObserver.MEDIA_LOAD_END);
			notifyObservers(MediaObserver.MEDIA_LOAD_BEGIN);
			new Thread(new Runnable() {
				public void run() {
					// Polls until MediaStateReceiver changes the state; loadImage then branches
					// again and may land in the ejected branch if the media was removed meanwhile.
					while (7002 == MediaStateReceiver.MEDIA_STATE && running) {
						try {
							Thread.sleep(2000);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (running) {
						loadImage(observer);
					}
				}
			}).start();
		} else if (7003 == MediaStateReceiver.MEDIA_STATE) {
			Log.w(tag, "Media scan completed, loading images..");
			// BEGIN is sent on the caller's thread before the task is queued; LoadImageTask sends
			// END from its finally block.
			notifyObservers(MediaObserver.MEDIA_LOAD_BEGIN);
			executor.execute(new LoadImageTask(observer));
		}
	}

	/**
	 * Sets sortOrder so the next load queries in the same order, sends BEGIN on the caller's
	 * thread, and queues the in-memory sort; SortImageTask sends END.
	 */
	public void sortImage(int sortType) {
		Log.i(tag, "sortImage sortType:" + sortType);
		setSortOrder(sortType);
		notifyObservers(MediaObserver.MEDIA_SORT_BEGIN);
		executor.execute(new SortImageTask(sortType));
	}

	/**
	 * Callbacks run on whichever thread calls this: the caller for BEGIN from loadImage and
	 * sortImage, the executor thread for END from the tasks. An action outside the four constants
	 * leaves status unchanged and calls no observer.
	 */
	public void notifyObservers(int action) {
		Log.i(tag, "notifyObservers action:" + action);
		List<MediaObserver> snapshot;
		synchronized (observers) {
			snapshot = new ArrayList<MediaObserver>(observers);
		}
		switch (action) {
		case MediaObserver.MEDIA_SORT_BEGIN:
			status = MediaObserver.MEDIA_SORT_BEGIN;
			for (MediaObserver observer : snapshot) {
				observer.onMediaSortBegin();
			}
			break;
		case MediaObserver.MEDIA_SORT_END:
			status = MediaObserver.MEDIA_SORT_END;
			for (MediaObserver observer : snapshot) {
				observer.onMediaSortEnd();
			}
			break;
		case MediaObserver.MEDIA_LOAD_BEGIN:
			status = MediaObserver.MEDIA_LOAD_BEGIN;
			for (MediaObserver observer : snapshot) {
				observer.onMediaLoadBegin();
			}
			break;
		case MediaObserver.MEDIA_LOAD_END:
			 Log.i("aaa", "imageManager MediaObserver.MEDIA_LOAD_END onMediaLoadEnd");
			status = MediaObserver.MEDIA_LOAD_END;
			for (MediaObserver observer : snapshot) {
				observer.onMediaLoadEnd();
			}
			break;
		}
	}

	/**
	 * Replays only the single event last recorded in status to one observer; nothing is sent while
	 * status is still 0.
	 */
	public void notifyObserver(MediaObserver observer) {
		Log.i(tag, "notifyObserver:" + observer.toString());
		switch (status) {
		case 0:
			return;
		case MediaObserver.MEDIA_SORT_BEGIN:
			observer.onMediaSortBegin();
			break;
		case MediaObserver.MEDIA_SORT_END:
			observer.onMediaSortEnd();
			break;
		case MediaObserver.MEDIA_LOAD_BEGIN:
			observer.onMediaLoadBegin();
			break;
		case MediaObserver.MEDIA_LOAD_END:
			 Log.i("aaa", "imageManager notifyObserver onMediaLoadEnd");
			observer.onMediaLoadEnd();
			break;
		}
	}

	public Bitmap getThumbnail(String bucketId, String url) {
		Log.i(tag, "getThumbnail bucketId:" + bucketId + " " + url);
		ImageInfo image = getImage(bucketId, url);
		// Null when the bucket or path is not in collection, for example before the first load has
		// finished.
		return image == null ? null : image.getThumbnail(context.getContentResolver(), true);
	}
	
	/**
	 * Clears every selection view, the edit parameters, PicFlickApp's chosen sets and the static
	 * counter.
	 */
	public void uncheckImages(){
		Log.i(tag, "uncheckImages:");
		chosenCollection.clear();
		editParams.clear();
		// Flags must be cleared through chosenList before it is emptied, since it is the only way
		// to reach the chosen ImageInfo objects; a flag left set would send the next toggle into
		// the remove branch for a bucket no longer in chosenCollection.
		for (ImageInfo image : chosenList) {
			image.isChosenInBucket = false;
			image.isChosenInFacebook = false;
		}
		chosenList.clear();
		PicFlickApp.getChosenAlbumPhotos().clear();
		PicFlickApp.getChosenPhotos().clear();
		PicFlickApp.getChosenProfilePhotos().clear();
		ImageManager.facebookPhotoNum = 0;
	}
	
	private ImageInfo getImage(String bucketId, String url) {
		Log.i(tag, "getImage bucketId:" + bucketId + " " + url);
		SortableHashMap<String, ImageInfo> pics = collection.get(bucketId);
		return pics == null ? null : pics.get(url);
	}

	/**
	 * Maps the sort index to an ORDER BY clause, for example 2 gives the display-name column
	 * followed by " ASC"; any value outside 0 to 3 falls to date added ascending.
	 */
	private void setSortOrder(int sortType) {
		Log.i(tag, "setSortOrder:" + sortType);
		switch (sortType) {
		case 0:
			sortOrder = Images.Media.DATE_MODIFIED + DESC;
			break;
		case 1:
			sortOrder = Images.Media.DATE_MODIFIED + ASC;
			break;
		case 2:
			sortOrder = Images.Media.DISPLAY_NAME + ASC;
			break;
		case 3:
			sortOrder = Images.Media.DISPLAY_NAME + DESC;
			break;
		default:
			sortOrder = Images.Media.DATE_ADDED + ASC;
			break;
		}
	}

	/**
	 * Column indexes are looked up once, before the loop. Only rows whose trimmed mime type is
	 * image/jpeg or image/jpg are kept, grouped by bucket id and keyed by path, so a path returned
	 * by both cursors keeps the later, external entry.
	 */
	private void loadImageFromCursor(Cursor cursor, boolean isPhoneStorage, LoadImageObserver observer) {
		Log.i(tag, "loadImageFromCursor:" + isPhoneStorage);

		int mimeTypeIdx = cursor.getColumnIndex(Images.Media.MIME_TYPE);
		int idIdx = cursor.getColumnIndex(Images.Media._ID);
		int urlIdx = cursor.getColumnIndex(Images.Media.DATA);
		int displayNameIdx = cursor.getColumnIndex(Images.Media.DISPLAY_NAME);
		int bucketIdIdx = cursor.getColumnIndex(Images.Media.BUCKET_ID);
		int bucketNameIdx = cursor.getColumnIndex(Images.Media.BUCKET_DISPLAY_NAME);
		int dateIdx = cursor.getColumnIndex(Images.Media.DATE_MODIFIED);

		if (cursor.moveToFirst()) {
			do {
				if (cursor.getString(mimeTypeIdx) != null
						&& (cursor.getString(mimeTypeIdx).trim().equals("image/jpeg") || cursor.getString(mimeTypeIdx).trim().equals("image/jpg"))) {
					ImageInfo image = new ImageInfo();
					image.isPhoneStorage = isPhoneStorage;
					image.id = cursor.getInt(idIdx);
					image.url = cursor.getString(urlIdx);
					image.displayName = cursor.getString(displayNameIdx);
					image.bucketId = cursor.getString(bucketIdIdx);
					image.bucketDisplayName = cursor.getString(bucketNameIdx);
					image.dateModified = cursor.getString(dateIdx);
					if(image.url.contains("3129.jpg")){
						Log.e("url","url:"+image.url+",id:"+image.id);
					}
					// When the path equals PicFlickApp's stored image URL or lies under the fixed
					// temp directory, that image's bucket id is saved in PicFlickApp.
					if ((PicFlickApp.getFacebookImageUrl() != null && image.url.equals(PicFlickApp
							.getFacebookImageUrl())) || image.url.contains("/mnt/sdcard/kodakTmp/tmp/")) {
						Log.i("aaa", "id:" + image.id + " url:" + image.url + " name:" + image.displayName + " bucketID:"
								+ image.bucketId + " bucketDisplayName:" + image.bucketDisplayName + " dateModified:"
								+ image.dateModified);
						PicFlickApp.setBucketID(image.bucketId);
					}
					// A bucket's map is created the first time one of its images is seen.
					SortableHashMap<String, ImageInfo> pics = collection.get(image.bucketId);
					if (pics == null) {
						pics = new SortableHashMap<String, ImageInfo>();
						collection.put(image.bucketId, pics);
					}
					pics.put(image.url, image);
				}
			} while (cursor.moveToNext());
		}
	}
	/**
	 * Creates and stores a default EditParam on first request for a path, so later calls return
	 * that same instance; this works for paths that are not chosen too.
	 */
	public EditParam getEditParam(String imageUrl) {
		Log.i(tag, "getEditParam:" + imageUrl);
		EditParam param = editParams.get(imageUrl);
		if (param == null) {
			param = new EditParam();
			editParams.put(imageUrl, param);
		}
		return param;
	}
	/**
	 * Returns the manager's own map, so changes made by the caller are seen here.
	 */
	public HashMap<String, EditParam> getEditParams() {
		return editParams;
	}
	public SortableHashMap<String, SortableHashMap<String, ImageInfo>> buckets() {
		return new SortableHashMap<String, SortableHashMap<String, ImageInfo>>(collection);
	}

	public SortableHashMap<String, SortableHashMap<String, ImageInfo>> chosenBuckets() {
		return new SortableHashMap<String, SortableHashMap<String, ImageInfo>>(chosenCollection);
	}

	public SortableHashMap<String, ImageInfo> getBucket(String bucketId) {
		return new SortableHashMap<String, ImageInfo>(collection.get(bucketId));
	}

	public SortableHashMap<String, ImageInfo> bucketAt(int i) {
		return new SortableHashMap<String, ImageInfo>(collection.valueAt(i));
	}

	public int getBucketCount() {
		return collection.size();
	}

	public SortableHashMap<String, ImageInfo> getChosenBucket(String bucketId) {
		return new SortableHashMap<String, ImageInfo>(chosenCollection.get(bucketId));
	}

	public SortableHashMap<String, ImageInfo> chosenBucketAt(int i) {
		return new SortableHashMap<String, ImageInfo>(chosenCollection.valueAt(i));
	}

	/**
	 * Toggles the bucket selection of the image at position imageIdx, so the bucket must be loaded
	 * and the index in range. Selecting adds it to chosenCollection, chosenList and editParams;
	 * unselecting removes it from all three. Returns the new chosen state.
	 */
	public boolean markImage(String bucketId, int imageIdx) {
		Log.i(tag, "markImage bucketId:" + bucketId + " index" + imageIdx);
		boolean isChosen = false;

		ImageInfo image = collection.get(bucketId).valueAt(imageIdx);
		if (image.isChosenInBucket) {
			image.isChosenInBucket = false;
			// A set isChosenInBucket flag assumes the bucket has an entry in chosenCollection.
			SortableHashMap<String, ImageInfo> ccs = chosenCollection.get(bucketId);
			ccs.remove(image.url);
			if (ccs.size() == 0) {
				chosenCollection.remove(bucketId);
			}
			editParams.remove(image.url);
			chosenList.remove(image);
			Log.i("aaa", "public markImage remove chosenlist size:" + chosenList.size() + " chosenCollection size:"
					+ chosenCollection.size());
			isChosen = false;
		} else {
			image.isChosenInBucket = true;
			SortableHashMap<String, ImageInfo> ccs = chosenCollection.get(bucketId);
			if (ccs == null) {
				ccs = new SortableHashMap<String, ImageInfo>();
				chosenCollection.put(bucketId, ccs);
			}
			ccs.put(image.url, image);
			// A fresh EditParam replaces any one stored earlier for this path through
			// getEditParam.
			editParams.put(image.url, new EditParam());
			chosenList.add(image);
			Log.i("aaa", "public markImage add chosenlist size:" + chosenList.size() + " chosenCollection size:"
					+ chosenCollection.size());
			isChosen = true;
		}
		return isChosen;
	}

	/**
	 * Returns false without any change when the bucket or path is not loaded; otherwise toggles
	 * the image's isChosenInFacebook flag through mark and returns its new state.
	 */
	public boolean markFacebookImage(String bucketId, String url) {
		boolean isChosen = false;
		Log.i("aaa", "markFacebook bucketId:" + bucketId + " url:" + url);
		SortableHashMap<String, ImageInfo> images = collection.get(bucketId);
		if(images==null){
			Log.i("aaa", "bucket null");
		}else{
			ImageInfo image = images.get(url);
			if(image==null){
				Log.i("aaa", "imageInfo null");
			}else{
				isChosen = mark(image, bucketId);
			}
		}
		return isChosen;
	}

	/**
	 * Works like the public markImage but on isChosenInFacebook; it also broadcasts MEDIA_LOAD_END
	 * on the caller's thread after each change and moves facebookPhotoNum by one.
	 */
	private boolean mark(ImageInfo image, String bucketId) {
		boolean isChosen = false;
		if (image.isChosenInFacebook) {
			image.isChosenInFacebook = false;
			SortableHashMap<String, ImageInfo> ccs = chosenCollection.get(bucketId);
			ccs.remove(image.url);
			if (ccs.size() == 0) {
				chosenCollection.remove(bucketId);
			}
			editParams.remove(image.url);
			chosenList.remove(image);
			Log.e("aaa",
					"mark remove chosenlist size:" + chosenList.size() + " chosenCollection size:"
							+ chosenCollection.size() + " imageInfo.isChosenInFacebook:" + image.isChosenInFacebook);
			notifyObservers(MediaObserver.MEDIA_LOAD_END);
			facebookPhotoNum--;
			isChosen = false;
		} else {
			image.isChosenInFacebook = true;
			SortableHashMap<String, ImageInfo> ccs = chosenCollection.get(bucketId);
			if (ccs == null) {
				ccs = new SortableHashMap<String, ImageInfo>();
				chosenCollection.put(bucketId, ccs);
			}
			ccs.put(image.url, image);
			editParams.put(image.url, new EditParam());
			chosenList.add(image);
			Log.e("aaa",
					"mark add chosenlist size:" + chosenList.size() + " chosenCollection size:"
							+ chosenCollection.size() + " imageInfo.isChosenInFacebook:" + image.isChosenInFacebook);
			notifyObservers(MediaObserver.MEDIA_LOAD_END);
			facebookPhotoNum++;
			isChosen = true;
		}
		return isChosen;
	}

	/**
	 * Used by LoadImageTask to restore bucket selections after a reload. Unlike the public
	 * markImage it leaves editParams alone, so edits made before the reload are kept.
	 */
	private boolean markImage(String bucketId, String url) {
		boolean isChosen = false;
		Log.i(tag, "markImage bucketId:" + bucketId + " url" + url);
		SortableHashMap<String, ImageInfo> images = collection.get(bucketId);
		if (images != null) {
			ImageInfo image = images.get(url);
			if (image != null) {
				if (image.isChosenInBucket) {
					image.isChosenInBucket = false;
					SortableHashMap<String, ImageInfo> ccs = chosenCollection.get(bucketId);
					ccs.remove(image.url);
					if (ccs.size() == 0) {
						chosenCollection.remove(bucketId);
					}
					chosenList.remove(image);
					Log.i("aaa", "private markImage remove chosenlist size:" + chosenList.size()
							+ " chosenCollection size:" + chosenCollection.size());
				} else {
					image.isChosenInBucket = true;
					SortableHashMap<String, ImageInfo> ccs = chosenCollection.get(bucketId);
					if (ccs == null) {
						ccs = new SortableHashMap<String, ImageInfo>();
						chosenCollection.put(bucketId, ccs);
					}
					ccs.put(image.url, image);
					chosenList.add(image);
					Log.i("aaa", "private markImage add chosenlist size:" + chosenList.size() + " chosenCollection size:"
							+ chosenCollection.size());
				}
				// True means the image was found and toggled, not that it is now chosen.
				isChosen = true;
			}
		}
		return isChosen;
	}

	public int getChosenCount() {
		return chosenList.size();
	}

	public List<ImageInfo> getChosenList() {
		return new ArrayList<ImageInfo>(chosenList);
	}

	public ImageInfo getChosenAt(int idx) {
		// An out-of-range index returns null instead of throwing.
		return idx > -1 && idx < chosenList.size() ? chosenList.get(idx) : null;
	}

	/**
	 * Clears both maps, queries phone storage and then external storage into collection, then
	 * re-selects the previously chosen images by path. MEDIA_LOAD_END and onLoadImageCompleted are
	 * always sent from finally, even after an exception.
	 */
	private class LoadImageTask implements Runnable {
		LoadImageObserver observer;

		private LoadImageTask(LoadImageObserver observer) {
			this.observer = observer;
		}

		public void run() {
			Log.i(tag, "LoadImageTask run:");
			try {
				// chosenList is not cleared here because it is the record of the old selection
				// that is re-applied below.
				chosenCollection.clear();
				collection.clear();
				// A null projection returns every column; sortOrder is read when the task runs, so
				// a sortImage call made before it is honoured.
				psCursor = context.getContentResolver().query(psUri, null, null, null, sortOrder);
				if (psCursor != null) {
					if (psCursor.getCount() != 0) {
						loadImageFromCursor(psCursor, true, observer);
						Log.w("abc", "LoadImageTask run psCursor");
					}
					psCursor.close();
				}

				exCursor = context.getContentResolver().query(exUri, null, null, null, sortOrder);
				if (exCursor != null) {
					if (exCursor.getCount() != 0) {
						loadImageFromCursor(exCursor, false, observer);
						Log.w("abc", "LoadImageTask run exCursor");
					}
					exCursor.close();
				}
				// re-apply previous selections to the freshly loaded images
				List<ImageInfo> list = new ArrayList<ImageInfo>(chosenList);
				// Emptied first because the mark methods append to it; an image whose path is no
				// longer loaded is not found and drops out, so an old list of A and B with only A
				// still on disk becomes just A.
				chosenList.clear();
				for (ImageInfo info : list) {
					Log.i("aaa", info.displayName + " isChosenInFacebook:" + info.isChosenInFacebook + " inBucket:"
							+ info.isChosenInBucket);
					if (info.isChosenInBucket) {
						// markImage looks up the newly loaded ImageInfo for this path, whose flag
						// starts false, so the toggle selects it.
						info.isChosenInBucket = false;
						markImage(info.bucketId, info.url);
					}
					if (info.isChosenInFacebook) {
						info.isChosenInFacebook = false;
						// The toggle counts the photo again, so it is taken off the count first.
						facebookPhotoNum--;
						// With a count of 2, the decrement gives 1 and mark's increment brings it
						// back to 2.
						markFacebookImage(info.bucketId, info.url);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A cursor that a failed read left open is closed here.
				if (psCursor != null) {
					psCursor.close();
				}
				if (exCursor != null) {
					exCursor.close();
				}
			} finally {
				Log.i("aaa", "LoadImageTask run MEDIA_LOAD_END");
				notifyObservers(MediaObserver.MEDIA_LOAD_END);
				observer.onLoadImageCompleted();
			}
		}
	}

	/**
	 * Newest first: dateModified values are compared as strings with the order reversed, and a
	 * null date sorts after any non-null one.
	 */
	class ImageInfoDateDesc extends SortableHashMap.ValueComparator<ImageInfo> {
		@Override
		public int compare(ImageInfo object1, ImageInfo object2) {
			if (object1.dateModified == null)
				return 1;
			if (object2.dateModified == null)
				return -1;
			return object2.dateModified.compareTo(object1.dateModified);
		}
	}

	class ImageInfoDateAsc extends SortableHashMap.ValueComparator<ImageInfo> {
		@Override
		public int compare(ImageInfo object1, ImageInfo object2) {
			Log.i(tag, "ImageInfoDateAsc compare:");
			if (object1.dateModified == null)
				return 1;
			if (object2.dateModified == null)
				return -1;
			return object1.dateModified.compareTo(object2.dateModified);
		}
	}

	/**
	 * Uses String.compareTo, which is case-sensitive, so "B" sorts before "a"; a null name sorts
	 * last.
	 */
	class ImageInfoNameAsc extends SortableHashMap.ValueComparator<ImageInfo> {
		@Override
		public int compare(ImageInfo object1, ImageInfo object2) {
			if (object1.displayName == null)
				return 1;
			if (object2.displayName == null)
				return -1;
			return object1.displayName.compareTo(object2.displayName);
		}
	}

	class ImageInfoNameDesc extends SortableHashMap.ValueComparator<ImageInfo> {
		@Override
		public int compare(ImageInfo object1, ImageInfo object2) {
			if (object1.displayName == null)
				return 1;
			if (object2.displayName == null)
				return -1;
			return object2.displayName.compareTo(object1.displayName);
		}
	}

	/**
	 * Reorders each bucket's images in place with the comparator for the chosen type; the order of
	 * the buckets is left unchanged. Because it shares the executor, it runs only after any queued
	 * load has finished.
	 */
	private class SortImageTask implements Runnable {
		int type;

		public SortImageTask(int sortType) {
			// An out-of-range type is treated as 0, newest modified first.
			this.type = sortType > 3 || sortType < 0 ? 0 : sortType;
		}

		public void run() {
			Log.i(tag, "SortImageTask run:");
			SortableHashMap.ValueComparator<ImageInfo> comparator = null;
			switch (type) {
			case 0:
				comparator = new ImageInfoDateDesc();
				break;
			case 1:
				comparator = new ImageInfoDateAsc();
				break;
			case 2:
				comparator = new ImageInfoNameAsc();
				break;
			case 3:
				comparator = new ImageInfoNameDesc();
				break;
			default:
				return;
			}
			List<String> keys = collection.keys();
			for (String s : keys) {
				SortableHashMap<String, ImageInfo> images = collection.get(s);
				images.sortByValue(comparator);
			}
			notifyObservers(MediaObserver.MEDIA_SORT_END);
		}
	}

	/**
	 * The four constants are the action codes passed to notifyObservers and the values that status
	 * holds; 0 means no event yet.
	 */
	public interface MediaObserver {
		public static final int MEDIA_LOAD_BEGIN = 0x1001;
		public static final int MEDIA_LOAD_END = 0x1002;
		public static final int MEDIA_SORT_BEGIN = 0x1003;
		public static final int MEDIA_SORT_END = 0x1004;

		public void onMediaLoadBegin();

		public void onMediaLoadEnd();

		public void onMediaSortBegin();

		public void onMediaSortEnd();
	}

	/**
	 * Called on the executor thread at the end of LoadImageTask, after MEDIA_LOAD_END has been
	 * broadcast.
	 */
	public interface LoadImageObserver {
		void onLoadImageCompleted();
	}

	@Override
	public void onCreate() {
	}

	/**
	 * Clearing running stops the retry threads after their current sleep, and shutdownNow
	 * interrupts any task still running on the executor.
	 */
	@Override
	public void onDestroy() {
		running = false;
		firstStart = false;
		executor.shutdownNow();
	}

	@Override
	public void onPause() {
	}

	/**
	 * Entry point that starts a load with the current media state.
	 */
	public void onLoadResume(LoadImageObserver observer) {

		loadImage(observer);
	}

	@Override
	public void onResume() {
	}
}
