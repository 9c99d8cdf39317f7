/*
 * Shows the signed-in Facebook account's users as a three-column grid of named thumbnails, and
 * tapping one opens that user's albums. The user list and the thumbnail bitmaps are parallel lists
 * kept index for index and stored in PicFlickApp; a null bitmap slot means that thumbnail is not
 * loaded yet. The user list is fetched through FBWrapper on a worker thread, and the result is
 * merged on the UI thread: new users are added, changed pictures are reset, and users no longer
 * returned are dropped along with their chosen photos. Thumbnails load one at a time: getView
 * starts a single ImageAsyncTask for an empty slot it draws, and that task's completion redraws
 * the grid, which starts the next. Background work changes views only by posting mHandler
 * messages.
 */
package com.vallenor.picflick;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.vallenor.controller.facebook.FBAlbum;
import com.vallenor.controller.facebook.FBObject;
import com.vallenor.controller.facebook.FBPhoto;
import com.vallenor.controller.facebook.FBUser;
import com.vallenor.controller.facebook.FBWrapper;
import com.vallenor.controller.facebook.IRetriveListener;
import com.vallenor.media.BitmapManager;
import com.vallenor.picflick.view.CircleView;
import com.vallenor.utility.GoogleAnalytic;
import com.vallenor.utility.HandsetInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FacebookProfileActivity extends NavigationActivity {
	private String TAG = FacebookProfileActivity.class.getSimpleName();

	MainTabActivity parent;
	private GoogleAnalytic googleAnalytic;
	private ImageButton refresh;
	private SharedPreferences sharedPreferences;
	private Bundle otherInfo;
	private String caller;
	private HandsetInfo handsetInfo;
	private GridAdapter adapter;

	private GridView gridview;
	private int picWidth;
	private int picHeight;
	private DownloadThumb downloadPicture;
	private ArrayList<Bitmap> bitmaps;
	private ProgressBar progressBar;
	private ArrayList<FBUser> users;
	private Activity mActivity;
	/**
	 * Set when a thumbnail download throws; while true, getView starts no new download, so a
	 * failing request is not retried on every redraw. onResume and onPause clear it.
	 */
	private boolean netErrorOrSDCardFull = false;
	private Facebook facebook;
	Context context;
	FBWrapper fbWrapper = FBWrapper.sharedWrapper();
	private ProgressDialog pd;
	private Semaphore lock = new Semaphore(1);
	/**
	 * The one running thumbnail task, or null. getView starts a task only while this is null, and
	 * onPostExecute or stopAsync set it back to null.
	 */
	private ImageAsyncTask imageAsyncTask = null;
	private static final int REFRESH_START = 2001;
	private static final int REFRESH_INI = 2002;
	
	{
		// Instance initializer: it runs before onCreate, so facebook is already set when
		// onActivityResult, onResume or the login callbacks use it.
		FBWrapper.sharedWrapper();
		facebook = FBWrapper.facebook;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands the login dialog's activity result to the Facebook SDK, which then calls the
		// DialogListener passed to fbWrapper.authorize.
		facebook.authorizeCallback(requestCode, resultCode, data);
		Log.i(TAG, "onActivityResult ");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.photo_library_grid);
		// The cast assumes this activity is hosted by a MainTabActivity; the analytics, screen
		// info and the parent's progress handler all come from it.
		parent = (MainTabActivity) this.getParent();
		googleAnalytic = parent.googleAnalytic;
		handsetInfo = parent.handsetInfo;
		mActivity = this;
		context = PicFlickApp.getContext();
		sharedPreferences = getSharedPreferences("help", Context.MODE_PRIVATE);
		TextView title = (TextView) findViewById(R.id.titleTextView);
		title.setText(R.string.settings_facebook);
		progressBar = (ProgressBar) findViewById(R.id.progress_small_title);
		// Lists cached in PicFlickApp are reused, so reopening the screen shows the known users
		// and loaded thumbnails without a new fetch.
		if (PicFlickApp.getUserBitmaps() != null) {
			bitmaps = PicFlickApp.getUserBitmaps();
		} else {
			bitmaps = new ArrayList<Bitmap>();
		}

		if (PicFlickApp.getUsers() != null) {
			users = PicFlickApp.getUsers();
			
		} else {
			users = new ArrayList<FBUser>();
		}
		ArrayList<FBUser> tempsUsers = new ArrayList<FBUser>();
		// The screen fetches on its own only when nothing is cached: at once if the session is
		// valid, otherwise after the login dialog. With a cache, a new fetch waits for the refresh
		// button.
		if (PicFlickApp.getUsers() == null) { 
			if(fbWrapper.isFBSessionValid(PicFlickApp.getContext()))
			{
				new Thread(new RunnableRetriveWorker()).start();
			}else{
				fbWrapper.authorize(mActivity, new Facebook.DialogListener() {
					public void onComplete(Bundle values) {
						System.out.println("<< 0.end to login");
						fbWrapper.refreshFBSession(mActivity);
						new Thread(new RunnableRetriveWorker()).start();
					}

					public void onFacebookError(FacebookError e) {
						System.out.println("<< 0.fail to login:" + e.getLocalizedMessage());
					}

					public void onError(DialogError e) {
						System.out.println("<< 0.fail to login:" + e.getLocalizedMessage());
						// Only a dialog error shows a message; a Facebook error or a cancel leaves
						// the empty grid as it is.
						errorMSG = getString(R.string.msg_cannot_connectto_facebook);
						mHandler.sendEmptyMessage(HandsetInfo.MSG_ERROR_MSG);
					}

					public void onCancel() {
					}

					public void onBackPressed() {
						jump2Activity(PhotoLibraryActivity.class);
					}
				});
			}
			
		}
		adapter = new GridAdapter(this);
		gridview = (GridView) findViewById(R.id.photoLibraryGrid);		
		int columcount = 3;
		// Example: on a 720-pixel-wide screen, each column is 240 pixels and each thumbnail is 220
		// by 220.
		int columnWidth = handsetInfo.screenWidth / columcount;
		gridview.setColumnWidth(columnWidth);
		gridview.setNumColumns(columcount);
		gridview.setHorizontalSpacing(20);
		gridview.setVerticalSpacing(18);

		// Thumbnails are square and 20 pixels narrower than a column. getView sizes new image
		// views from these values, so they are set before the adapter is attached.
		picHeight = picWidth = columnWidth - 20;
		gridview.setAdapter(adapter);

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				// position indexes users directly, as getCount does. The running thumbnail task is
				// cancelled before leaving, so its result is not applied after the switch.
				FBUser user = users.get(position);
				PicFlickApp.setFacebookUser(user);
				if (imageAsyncTask != null) {
					stopAsync();
				}
				// caller records which screen opened the album screen; onResume sets it back to
				// this screen.
				PicFlickApp.caller = "FacebookAlbum";
				jump2Activity(FacebookAlbumActivity.class);
			}
		});
		refresh = (ImageButton) findViewById(R.id.refresh_button);
		refresh.setVisibility(View.VISIBLE);
		refresh.setImageResource(R.drawable.ic_menu_refresh2);
		refresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Posting through mHandler puts the canRefresh check on the UI thread, where it is
				// also reset.
				mHandler.obtainMessage(REFRESH_START).sendToTarget();
			}
		});
		// The first REFRESH_INI enables the refresh button; until it is handled, canRefresh is
		// false.
		mHandler.obtainMessage(REFRESH_INI).sendToTarget();
		googleAnalytic.trackPageView("FacebookProfileActivity");
	}

	protected void onResume() {
		super.onResume();
		PicFlickApp.caller = "FacebookProfile";
		// Clearing the flag lets thumbnail downloads be tried again when the user comes back after
		// a failure.
		netErrorOrSDCardFull = false;
		// Asks the SDK to renew the access token if needed; with a null listener, the result is
		// not reported here.
		facebook.extendAccessTokenIfNeeded(this, null);
		// The redraw picks up chosen-photo counts changed on other screens and restarts loading
		// for empty slots.
		adapter.notifyDataSetChanged();
	}

	protected void onPause() {
		super.onPause();
		netErrorOrSDCardFull = false;
		// A hidden screen keeps no thumbnail download running.
		if (imageAsyncTask != null) {
			stopAsync();
		}
	}

	@Override
	public void onBackPressed() {
		// super is not called, so Back always goes to PhotoLibraryActivity through jump2Activity.
		jump2Activity(PhotoLibraryActivity.class);
	}

	/**
	 * Showing images in the gridView
	 * */
	class GridAdapter extends BaseAdapter {
		Context context;
		private LayoutInflater factory;

		/**
		 * The adapter draws one cell per user and reads users and bitmaps at the same index, so
		 * both lists must stay the same length.
		 */
		private GridAdapter(Context c) {
			context = c;
			factory = LayoutInflater.from(context);
		}

		public int getCount() {
			Log.i(TAG, "getCount Users:" + users.size());
			return users.size();
		}

		public Object getItem(int position) {
			// The item is just its position; callers look up users themselves.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		// create a new ImageView for each item referenced by the Adapter
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A new cell looks up its views once and keeps them in a ViewHolder tag; a recycled
			// cell reuses them. The image size is set only here, because picWidth and picHeight do
			// not change after onCreate.
			if (convertView == null) {
				convertView = factory.inflate(R.layout.grid_item_photo_library, null);
				viewHolder = new ViewHolder();
				viewHolder.text = (TextView) convertView.findViewById(R.id.textViewGrid1);
				viewHolder.image = (ImageView) convertView.findViewById(R.id.imageView1);
				viewHolder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				viewHolder.circleView = (CircleView) convertView.findViewById(R.id.circle1);
				FrameLayout.LayoutParams laParams = new FrameLayout.LayoutParams(picWidth, picHeight);
				viewHolder.image.setLayoutParams(laParams);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.text.setText(users.get(position).name);
			// Example: slots 0 and 1 are loaded and slot 2 is null. Drawing cell 2 shows the
			// placeholder and, if no task is running and no download has failed, starts a task for
			// user 2. Its onPostExecute fills slot 2 and redraws, and the next empty slot drawn
			// starts the next task.
			if (bitmaps.get(position) != null) {
				viewHolder.image.setImageBitmap(bitmaps.get(position));
			} else {
				viewHolder.image.setImageResource(R.drawable.icon_people);
				if (imageAsyncTask == null && !netErrorOrSDCardFull) {
					imageAsyncTask = new ImageAsyncTask();
					// Arguments are passed as strings: the picture URL, the position as text, and
					// the user ID that names the cache file.
					imageAsyncTask.execute(users.get(position).picture, position + "", users.get(position).ID);
					mHandler.sendEmptyMessage(HandsetInfo.MSG_PROGRESS_BAR_START);
				}
			}
			String userID = users.get(position).ID;

			// The badge shows how many of this user's photos are chosen; a missing or empty list
			// hides it, and INVISIBLE keeps its space in the layout.
			if (PicFlickApp.getChosenProfilePhotos().containsKey(userID)
					&& PicFlickApp.getChosenProfilePhotos().get(userID).size() > 0) {
				viewHolder.circleView.setVisibility(View.VISIBLE);
				viewHolder.circleView.setNum(PicFlickApp.getChosenProfilePhotos().get(userID).size());
			} else {
				viewHolder.circleView.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}
	}

	private class ViewHolder {
		TextView text;
		ImageView image;
		CircleView circleView;
	}

	/**
	 * Thumbnails are cached on external storage as <id>.thumb, so a cache hit decodes the file
	 * with no network request.
	 */
	private class DownloadThumb {
		public Bitmap downloadImageFromURL(String imageURL, String id) throws IOException {
			Bitmap bm = null;
			File file = new File("/mnt/sdcard/kodakTmp/tmp/" + id + ".thumb");
			// A cached file that will not decode is deleted and null is returned. The slot stays
			// empty, and the next attempt downloads again because the file is gone.
			if (file.exists()) {
				bm = BitmapFactory.decodeFile("/mnt/sdcard/kodakTmp/tmp/" + id + ".thumb");
				if (bm == null) {
					Log.e("", "file exists null:" + id);
					file.delete();
				}
			} else {
				HttpEntity httpEntity = getHttpEntity(imageURL);
				String out = getImageBytesStream(httpEntity, id);
				// The bitmap is decoded from the saved file, not from the network stream.
				bm = convertToBitmap(out);
			}
			return bm;
		}

		/*
		 * Temporary buffered small bitmap for display scale
		 */
		private Bitmap convertToBitmap(String out) {
			Bitmap bm = null;
			try {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// The first decode reads only the image dimensions and allocates no pixels.
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(out, opts);
				opts.inJustDecodeBounds = false;
				int sample = 1;
				// The sample size is the longer side divided by 256, limited to 1 or 2. Example: a
				// 600-pixel side gives 2; 1200 gives 4, which is lowered to 2; 200 gives 0, which
				// is raised to 1.
				if (opts.outWidth > opts.outHeight) {
					sample = opts.outWidth / 256;
				} else {
					sample = opts.outHeight / 256;
				}
				Log.i(TAG, "sample:" + sample);
				if (sample <= 0)
					sample = 1;
				if (sample > 2)
					sample = 2;
				opts.inSampleSize = sample;
				bm = BitmapFactory.decodeFile(out, opts);
			} catch (OutOfMemoryError e) {
				Log.i(TAG, "bitmap OutOfMemoryError***************");
				e.printStackTrace();
			}
			return bm;
		}

		private HttpEntity getHttpEntity(String url) throws IOException {
			Log.i("aaaa", "album:" + url);
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url);
			HttpResponse response = httpClient.execute(httpGet);
			// A non-200 status fails the download, so an error body is never cached.
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK) {
				Log.e("DownloadPicture", "Request URL failed, error code =" + statusCode);
				throw new IOException("HTTP " + statusCode);
			}
			HttpEntity entity = response.getEntity();
			if (entity == null) {
				Log.e("DownloadPicture", "HttpEntity is null");
			}
			return entity;
		}

		/*
		 * Write the entity content to the thumbnail file and return its path
		 */
		private String getImageBytesStream(HttpEntity entity, String id) throws IOException {
			Log.i("aaa", "getImageBytesStream");
			InputStream is = null;
			BitmapManager.createDir();
			String fileName = "/mnt/sdcard/kodakTmp/tmp/" + id + ".thumb";
			File fileOut = new File(fileName);
			FileOutputStream out = new FileOutputStream(fileOut);
			boolean complete = false;
			try {
				is = entity.getContent();
				// Copies the body in 1 KB chunks until read returns -1 at the end of the stream.
				byte[] array = new byte[1024];
				int len = 0;
				while ((len = is.read(array)) != -1) {
					out.write(array, 0, len);
				}
				complete = true;
			} finally {
				if (out != null) {
					out.close();
				}
				if (is != null) {
					is.close();
				}
				// A download that broke off leaves no partial file to be decoded later.
				if (!complete) {
					fileOut.delete();
				}
			}
			return fileName;
		}
	}

	/**
	 * Each task loads one thumbnail: doInBackground runs off the UI thread, and onPostExecute runs
	 * on it.
	 */
	class ImageAsyncTask extends AsyncTask<String, Void, Bitmap> {
		int position;

		private ImageAsyncTask() {
			downloadPicture = new DownloadThumb();
		}

		@Override
		protected Bitmap doInBackground(String... arg0) {
			Bitmap bitmap = null;
			// The position is kept in a field so onPostExecute knows which slot to fill.
			position = Integer.parseInt(arg0[1]);
			try {
				Log.i(TAG, "doInBackground download000");
				bitmap = downloadPicture.downloadImageFromURL(arg0[0], arg0[2]);
			} catch (IOException e1) {
				Log.i(TAG, "download thumbnail failed:" + e1.getLocalizedMessage());
				// The exception text picks the message: "No space left" means storage is full,
				// "Permission denied" means there is no SD card, and anything else is a network
				// error. String.valueOf turns a null message into "null", so contains cannot
				// throw.
				String msg = String.valueOf(e1.getLocalizedMessage());
				if (msg.contains("No space left")) {
					errorMSG = getString(R.string.MSG_SDCRAD_FULL);
					mHandler.sendEmptyMessage(HandsetInfo.MSG_ERROR_MSG);
				} else if (msg.contains("Permission denied")) {
					errorMSG = getString(R.string.MSG_ERROR_NO_SDCARD);
					mHandler.sendEmptyMessage(HandsetInfo.MSG_ERROR_MSG);
				} else {
					errorMSG = getString(R.string.text_internet_error);
					mHandler.sendEmptyMessage(HandsetInfo.MSG_ERROR_MSG);
				}
				// Any download failure stops further automatic downloads until onResume or onPause
				// clears the flag.
				netErrorOrSDCardFull = true;
			}
			return bitmap;
		}

		protected void onPostExecute(Bitmap result) {
			// The field is cleared first, so the notifyDataSetChanged below can start the next
			// download.
			imageAsyncTask = null;
			mHandler.sendEmptyMessage(HandsetInfo.MSG_PROGRESS_BAR_STOP);
			parent.handler.sendEmptyMessage(HandsetInfo.MSG_PROGRESS_BAR_STOP);
			// The size check covers the lists shrinking while the task ran, because a refresh can
			// remove users. A null result leaves the slot empty.
			if (bitmaps.size() > position) {
				bitmaps.set(position, result);
			}
			PicFlickApp.setUserBitmaps(bitmaps);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * AsyncTask does not call onPostExecute for a cancelled task, so the field is cleared here
	 * instead.
	 */
	private void stopAsync() {
		if (imageAsyncTask != null) {
			imageAsyncTask.cancel(true);
			imageAsyncTask = null;
		}
	}

	/**
	 * Callers run this in a new Thread, so the user fetch never blocks the UI thread.
	 */
	private class RunnableRetriveWorker implements Runnable {

		@Override
		public void run() {
			// This goes through mHandler because views can only be changed on the UI thread.
			mHandler.sendEmptyMessage(HandsetInfo.MSG_PROGRESS_BAR_START);
			((FacebookProfileActivity)mActivity).allRetriveActions();
		}

	}

	/**
	 * Fetches the user list with fbWrapper.retriveUsers. The listener reports the start, an error
	 * code, or completion with the list of objects.
	 */
	private void allRetriveActions() {
		fbWrapper.retriveUsers(new IRetriveListener(){

			@Override
			public void onStart() {
				Log.i(TAG, "*************onStart");
				parent.handler.sendEmptyMessage(HandsetInfo.MSG_PROGRESS_BAR_START);
			}

			@Override
			public void onError(int errorCode) {
				// Four request or parse errors show a generic message with the code put in place
				// of {0}. An IO error shows the network message. The password case signs out and
				// logs in again. Any other code does nothing.
				switch (errorCode) {
				case HandsetInfo.ON_MALFORMED_URL_EXCEPTION:
				case HandsetInfo.ON_FILE_NOT_FOUND_EXCEPTION:
				case HandsetInfo.ON_FACEBOOK_ERROR:
				case HandsetInfo.JSON_EXCEPTION:
					errorMSG = getString(R.string.msg_error_msg_unknow_error).replace("{0}",errorCode+"");
					mHandler.sendEmptyMessage(HandsetInfo.MSG_ERROR_MSG);
					Log.i("abc", "error ");
					break;
				case HandsetInfo.ON_IO_EXCEPTION:
					
					errorMSG = getString(R.string.text_internet_error);
					mHandler.sendEmptyMessage(HandsetInfo.MSG_ERROR_MSG);
					Log.i("abc", "ON_IO_EXCEPTION ");
					break;
				case HandsetInfo.ON_FACEBOOK_ERROR_PSW_HACKED:
					// session is no longer valid: sign out and log in again
					mHandler.sendEmptyMessage(HandsetInfo.MSG_LOGOUT);
					Log.i("abc", "HandsetInfo.MSG_LOGOUT");
					break;
				}
			}

			public void onComplete(final ArrayList<FBObject> response, Boolean fromLocal) {
				// The grid reads users and bitmaps, so the result is merged on the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						ArrayList<FBUser> tempsUsers;			
						tempsUsers = new ArrayList<FBUser>();
						// Each returned user is recorded in tempsUsers. A new ID is appended to
						// users with a null bitmap slot, so the lists stay aligned; a known ID
						// goes through userIsExist, which resets a changed picture.
						for (FBObject o : response) {
							if (o instanceof FBUser) {
								FBUser user = (FBUser) o;
								tempsUsers.add(user);
								if (!userIsExist(user)) {
									users.add(user);
									bitmaps.add(null);
							
								}
								mHandler.sendEmptyMessage(HandsetInfo.MSG_FLUSH_DATA);
								mHandler.sendEmptyMessage(HandsetInfo.MSG_PROGRESS_BAR_STOP);
							}
							PicFlickApp.setUsers(users);
							PicFlickApp.setUserBitmaps(bitmaps);
						}
				
						// This runs after the loop because tempsUsers must hold the whole response
						// before absent users can be found.
						removeNotExistUsers(tempsUsers);
				
			
				
						// REFRESH_INI enables the refresh button again once the merge is done.
						mHandler.obtainMessage(REFRESH_INI).sendToTarget();
					}
				});
			}			
		});
	}

	/**
	 * Matches users by ID. On a match, any entry with that ID whose picture URL has changed gets
	 * its bitmap slot cleared, its URL updated and its cached .thumb file deleted, so the grid
	 * downloads the new picture.
	 */
	private boolean userIsExist(FBUser user) {	
		for (int i = 0; i < users.size(); i++) {
			
			if (users.get(i).ID.equals(user.ID)) {
				Log.i("refresh", "User is exist: " + user.name);
				mHandler.sendEmptyMessage(HandsetInfo.MSG_PROGRESS_BAR_STOP);
				for (int j = 0; j < users.size(); j++) {
					if (users.get(j).ID.equals(user.ID) && !users.get(j).picture.equals(user.picture)) {
						bitmaps.set(j, null);
						users.get(j).picture = user.picture;
						File f = new File("/mnt/sdcard/kodakTmp/tmp/" + user.ID + ".thumb");
						if(f.exists()){
							f.delete();
						}
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Makes two passes. The first collects users whose ID is not in tempsUsers; the second removes
	 * each one from users and bitmaps at the same index and clears its chosen photos. Example:
	 * users A, B, C with response A, C removes B and its bitmap, leaving A, C.
	 */
	private void removeNotExistUsers(ArrayList<FBUser> tempsUsers) {
		Log.i("refresh", "removeNotExistUsers");
		ArrayList<FBUser> notExistUsers = new ArrayList<FBUser>();
		boolean same = false;
		for (int i = 0; i < users.size(); i++) {
			for (int j = 0; j < tempsUsers.size(); j++) {
				if (users.get(i).ID.equals(tempsUsers.get(j).ID)) {
					same = true;
					Log.i("refresh", "same: " + users.get(i).name);
					break;
				}
			}
			if (!same) {
				Log.i("refresh", "add not exist photo: " + users.get(i).ID);
				notExistUsers.add(users.get(i));
			} else {
				same = false;
			}
		}
		for (FBUser user : notExistUsers) {
			ArrayList<FBUser> copyUsers = users;
			for (int k = 0; k < copyUsers.size(); k++) {
				int offset = 0;
				if (copyUsers.get(k).ID.equals(user.ID.toString())) {
					Log.i("refresh", ">>>>>>>>>>>>>>>>>>>>>" + user.name);
					removeUserPhotos(user);
					users.remove(k + offset);
					bitmaps.remove(k + offset);
				}
			}
		}
		getTabActivity().updateBar();
	}

	/**
	 * Unmarks every chosen photo of the user in each of the user's albums. It clears isChosen,
	 * calls markFacebookImage with the photo's local .jpg path, and removes the photo from the
	 * user, album and global chosen lists. It returns at once if the user or the user's cached
	 * album photos are missing.
	 */
	private void removeUserPhotos(FBUser user) {
		if (user == null || PicFlickApp.getAlbumPhotos() == null || PicFlickApp.getAlbumPhotos().get(user.ID) == null) {
			return;
		}
		ArrayList<FBAlbum> albums = PicFlickApp.getUserAlbums().get(user.ID);
		for (int i = 0; i < albums.size(); i++) {
			Log.i("refresh", "*********************************************************");
			Log.i("refresh", "Album: " + albums.get(i).name);
			ArrayList<FBPhoto> chosenAlbumPhotos = PicFlickApp.getChosenAlbumPhotos().get(albums.get(i).ID);
			ArrayList<FBPhoto> chosenUserPhotos = PicFlickApp.getChosenProfilePhotos().get(user.ID);
			Log.i("refresh", "Album ID: " + albums.get(i).ID);
			ArrayList<FBPhoto> fbphotos = PicFlickApp.getAlbumPhotos().get(user.ID).get(albums.get(i).ID);
			if (fbphotos != null)
				for (int j = 0; j < fbphotos.size(); j++) {
					if (fbphotos.get(j).isChosen) {
						fbphotos.get(j).isChosen = false;
						Log.i("refresh", "-------------------------------------------------------");
						Log.i("refresh", "Chosen Photo ID: " + fbphotos.get(j).ID);
						getTabActivity().imageManager.markFacebookImage(PicFlickApp.getBucketID(),"/mnt/sdcard/kodakTmp/tmp/" + fbphotos.get(j).ID + ".jpg");
						// pathNum is decremented only for a photo whose download is still ongoing.
						if(fbphotos.get(j).downloadState == FBPhoto.DOWNLOAD_ONGOING){
							FacebookPhotoActivity.pathNum--;
						}
						chosenUserPhotos.remove(fbphotos.get(j));
						chosenAlbumPhotos.remove(fbphotos.get(j));
						
						chosenUserPhotos.remove(fbphotos.get(j));
						chosenAlbumPhotos.remove(fbphotos.get(j));
						PicFlickApp.getChosenPhotos().remove(fbphotos.get(j));
				
						Log.i("refresh", "Removed");
						Log.i("refresh", "chosenUserPhotos size: " + chosenUserPhotos.size());
						Log.i("refresh", "chosenAlbumPhotos size: " + chosenAlbumPhotos.size());
						Log.i("refresh", "static chosenUserPhotos size: " + PicFlickApp.getChosenAlbumPhotos().size());
					}
				}
			// After each album, the updated lists are stored back under the album ID and the user
			// ID.
			PicFlickApp.getChosenAlbumPhotos().put(albums.get(i).ID, chosenAlbumPhotos);
			PicFlickApp.getChosenProfilePhotos().put(user.ID, chosenUserPhotos);
		}
	}

	/**
	 * MSG_FLUSH_DATA redraws the grid, the progress bar messages show and hide the spinner,
	 * MSG_ERROR_MSG shows errorMSG and re-enables refresh, MSG_REOAUTH starts login, MSG_LOGOUT
	 * signs out, and REFRESH_* drive the refresh button.
	 */
	private Handler mHandler = new Handler() {
		// The Handler is created in a field initializer while the activity is built on the UI
		// thread, so every message here is handled on that thread.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Sign-out runs on a worker thread. MSG_REOAUTH, which starts the new login, is posted
			// only after a permit on PicFlickApp.signOutSemaphore has been acquired.
			case HandsetInfo.MSG_LOGOUT:
				// sign out, then ask for authorization again
				pd = new ProgressDialog(FacebookProfileActivity.this);
				// The title feature is requested before show, so the waiting dialog appears
				// without a title bar.
				pd.requestWindowFeature(Window.FEATURE_NO_TITLE);
				pd.setMessage(getString(R.string.text_facebook_waiting));
				pd.show();

				new Thread(new Runnable() {
					public void run() {
						try {
							// The logout and session refresh run on this worker thread, while the
							// dialog keeps showing on the UI thread.
							FBWrapper.facebook.logout(PicFlickApp.getContext());
							// The signed-out session is stored and the sign-out gives its permit.
							fbWrapper.refreshFBSession(PicFlickApp.getContext());
							PicFlickApp.signOutSemaphore.release();
							PicFlickApp.signOutSemaphore.acquire();

							
							pd.dismiss();
							
							mHandler.sendEmptyMessage(HandsetInfo.MSG_REOAUTH);
							Log.i("abc", "Sign out finished.");
						} catch (MalformedURLException e) {
							e.printStackTrace();
						} catch (IOException e) {
							pd.dismiss();
							Log.i("abc", "ioexception");
							e.printStackTrace();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

					}
				}).start();

				break;
			case HandsetInfo.MSG_REOAUTH:
				// authorize and reload the user list
				Log.i("abc", "lock acquire successful");
				// Uses the same login flow as onCreate, but errors are only logged here.
				fbWrapper.authorize(mActivity, new Facebook.DialogListener() {
					public void onComplete(Bundle values) {
						System.out.println("<< 0.end to login");
						fbWrapper.refreshFBSession(mActivity);
						new Thread(new RunnableRetriveWorker()).start();
					}

					public void onFacebookError(FacebookError e) {
						System.out.println("<< 0.fail to login:" + e.getLocalizedMessage());
						Log.i(TAG, "*************onFacebookError"+e.getLocalizedMessage());
					}

					public void onError(DialogError e) {
						System.out.println("<< 0.fail to login:" + e.getLocalizedMessage());
						Log.i(TAG, "*************onError");
					}

					public void onCancel() {
					}

					public void onBackPressed() {
						jump2Activity(PhotoLibraryActivity.class);
					}
				});
				break;
			case HandsetInfo.MSG_PROGRESS_BAR_START:
				// The user fetch and the thumbnail downloads share this progress bar, so a stop
				// from either one hides it.
				progressBar.setVisibility(View.VISIBLE);
				Log.i("aaa", "bar start");
				break;

			case HandsetInfo.MSG_PROGRESS_BAR_STOP:
				progressBar.setVisibility(View.INVISIBLE);
				break;
			

			case HandsetInfo.MSG_ERROR_MSG:
				// show errorMSG and allow refreshing again
				refresh.setImageResource(R.drawable.ic_menu_refresh3);
				// errorMSG is set by the sender just before posting, so a later error can replace
				// the text before this runs.
				canRefresh = true;
				progressBar.setVisibility(View.INVISIBLE);
				Toast.makeText(getApplicationContext(), errorMSG, Toast.LENGTH_SHORT).show();
				break;
				
			case REFRESH_START:
				// canRefresh keeps a second retrieval from starting while one is running.
				// MSG_ERROR_MSG or REFRESH_INI sets it back.
				if(canRefresh){
					canRefresh = false;
					refresh.setImageResource(R.drawable.ic_menu_refresh2);
					Log.i("abc", "refresh facebook user profiles");
					new Thread(new RunnableRetriveWorker()).start();
				}
				
				break;
			// Ends a load: the idle icon is restored and refreshing is allowed again.
			case REFRESH_INI:
				if(users.size() >= 0){
					canRefresh = true;
					refresh.setImageResource(R.drawable.ic_menu_refresh3);
				}
				break;
			case HandsetInfo.MSG_FLUSH_DATA:
				adapter.notifyDataSetChanged();
				break;
			}
		}
	};
	
	/**
	 * canRefresh starts false, so the refresh button does nothing until the REFRESH_INI posted in
	 * onCreate is handled.
	 */
	private boolean canRefresh = false;
	
}
