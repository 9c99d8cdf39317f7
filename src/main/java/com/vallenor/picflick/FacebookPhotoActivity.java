/*
 * Shows the photos of one album as a three-column grid of thumbnails and lets the user toggle
 * photos into a selection shared through PicFlickApp. onCreate reuses photo lists and bitmaps
 * cached per user ID and album ID, or starts a RunnableRetriveWorker whose onComplete merges the
 * fetched photos on the UI thread. GridAdapter.getView fills cells from bitmaps, a list kept
 * index-parallel to fbphotos, and starts up to three ImageAsyncTask loaders that save .thumb files
 * through DownloadThumb. Choosing a photo with no local .jpg queues a DownloadPhoto on the static
 * photoPool; once the file is scanned and the image manager reloads, its path is queued and marked
 * through mHandler. pathNum counts chosen photos whose full download is pending, and
 * cancelDownload, set in onPause, makes thumbnail downloads stop between steps.
 */
package com.vallenor.picflick;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.vallenor.controller.facebook.DownloadPicture;
import com.vallenor.controller.facebook.FBAlbum;
import com.vallenor.controller.facebook.FBObject;
import com.vallenor.controller.facebook.FBPhoto;
import com.vallenor.controller.facebook.FBUser;
import com.vallenor.controller.facebook.FBWrapper;
import com.vallenor.controller.facebook.IRetriveListener;
import com.vallenor.media.BitmapManager;
import com.vallenor.media.ImageManager;
import com.vallenor.structure.ImageInfo;
import com.vallenor.utility.GoogleAnalytic;
import com.vallenor.utility.HandsetInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Registered with the image manager in onCreate; its four media callbacks are all left empty, so
 * registration has no effect in this class beyond being listed as an observer.
 */
public class FacebookPhotoActivity extends NavigationActivity implements ImageManager.MediaObserver {

    private GridView gridview;
    private String TAG = FacebookPhotoActivity.class.getSimpleName();
    /**
     * Runs the thumbnail loaders. onCreate makes it with five threads, stopAsync shuts it down in
     * onPause, and onResume makes a new one with three threads.
     */
    private ExecutorService pool;
    private HandsetInfo handsetInfo;
    private FBAlbum album;
    private FBUser user;
    private GridAdapter adapter;
    /**
     * Album ID to thumbnail list for the current user; onPause stores this map in PicFlickApp
     * under user.ID so a later visit can reuse the thumbnails.
     */
    private HashMap<String, ArrayList<Bitmap>> albumBitmaps;
    /**
     * Index-parallel to fbphotos: entry i is the thumbnail of fbphotos[i], or null while it is not
     * loaded. onComplete appends to both lists together and removeNotExistPhotos removes from both
     * at the same index, so getView and the click handler can index both with one position.
     */
    private ArrayList<Bitmap> bitmaps;
    private ArrayList<FBPhoto> fbphotos;
    /**
     * User ID, then album ID, to thumbnail list; published to PicFlickApp when no app-wide map
     * exists yet.
     */
    private HashMap<String, HashMap<String, ArrayList<Bitmap>>> userAlbumBitmaps;
    /**
     * User ID, then album ID, to photo list; this is the same map object PicFlickApp returns from
     * getAlbumPhotos, so puts into it update the app-wide cache.
     */
    private HashMap<String, HashMap<String, ArrayList<FBPhoto>>> userAlbumPhotos;
    private ProgressBar progressBar;
    /**
     * Chosen photos of this album only; every change is republished with
     * getChosenAlbumPhotos().put(album.ID, ...).
     */
    private ArrayList<FBPhoto> chosenPhotos;
    /**
     * Chosen photos across all albums of the user, republished under user.ID in
     * getChosenProfilePhotos after each change.
     */
    private ArrayList<FBPhoto> chosenUserPhotos;
    /**
     * Grid positions, as strings, whose thumbnail load was already started, so getView does not
     * start a second loader for the same cell. A failed load removes its position so the cell can
     * be tried again; stopAsync and removeNotExistPhotos clear it entirely, the latter because
     * positions shift.
     */
    private ArrayList<String> loadList;
    private BitmapManager bitmapManager;
    /**
     * The three loader slots: a slot is non-null while its task is queued or running and is set
     * back to null by setLoaderNull, which caps concurrent thumbnail loads at three.
     */
    ImageAsyncTask loader1;
    ImageAsyncTask loader2;
    ImageAsyncTask loader3;
    private ImageManager imageManager;
    private GoogleAnalytic googleAnalytic;
    private HashMap<String, ArrayList<FBPhoto>> albumPhotos;
    /**
     * Replaced by each ImageAsyncTask constructor with a new DownloadThumb; run reads the field at
     * the time it executes.
     */
    private DownloadThumb downloadPicture;
    /**
     * Cell size in pixels, set in onCreate to the column width minus 20 and used for both sides,
     * so cells are square.
     */
    private int picWidth;
    private int picHeight;
    FBWrapper wrapper = FBWrapper.sharedWrapper();
    /**
     * Set by a failed thumbnail download; while true getView starts no new loaders. onResume and
     * onPause reset it.
     */
    private boolean netErrorOrSDCardFull = false;
    /**
     * Written by the image manager's reload callback and read by the waiting loop in the click
     * handler, so it must be volatile for the loop to see the change.
     */
    private volatile boolean loadFinish = false;
    /**
     * Retries of the album retrieval, shared by IO and JSON errors and capped at three.
     */
    private int tryNum = 0;
    /**
     * Set in onPause and cleared in onResume; DownloadThumb checks it between its network and file
     * steps and returns null once it is set.
     */
    private boolean cancelDownload = false;
    /**
     * Static, so it spans activity instances: IDs of photos whose full-size download is queued or
     * running. An ID is added just before the task is queued and removed in DownloadPhoto's
     * finally block.
     */
    public static ArrayList<String> downloadList = new ArrayList<String>();

    /**
     * Static executor for full-size downloads, created with five threads on the first selection
     * that needs one.
     */
    public static ExecutorService photoPool;
    private final static int REFRESH_START = 2001;
    private final static int REFRESH_INI = 2002;
    /**
     * Static count of chosen photos whose full-size download is still pending. While it is
     * positive, getView skips reconciling the grid with the image manager's chosen list;
     * minusPathNum lowers it and never below zero.
     */
    public static int pathNum = 0;
    /**
     * Paths of finished downloads waiting to be marked, consumed from the head by MSG_MARK_IMAGE.
     */
    private ArrayList<String> paths;

    /**
     * Created with the activity on the main thread, so handleMessage runs there; worker threads
     * and pool tasks post here to touch views.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                // Redraws the grid, which also lets getView start loaders for cells still lacking
                // a thumbnail.
                case HandsetInfo.MSG_FLUSH_DATA:
                    adapter.notifyDataSetChanged();
                    break;
                case HandsetInfo.MSG_PROGRESS_BAR_START:
                    progressBar.setVisibility(View.VISIBLE);
                    Log.i("aaa", "bar start");
                    break;
                case HandsetInfo.MSG_PROGRESS_BAR_STOP:
                    progressBar.setVisibility(View.INVISIBLE);
                    break;
                // Each MSG_MARK_IMAGE consumes only the head of paths. Paths are queued in order by
                // completed downloads, one message per queued path.
                case HandsetInfo.MSG_MARK_IMAGE:
                    if (paths.size() > 0)
                    {
                        boolean mark = imageManager.markFacebookImage(PicFlickApp.getBucketID(), paths.get(0));

                        for (int i = 0; i < paths.size(); i++)
                        {
                            Log.e("abc", "path " + i + "=" + paths.get(i));
                        }
                        paths.remove(0);

                        Log.e("abc", "path num:" + pathNum + ",mark:" + mark);
                    }

                    break;
                // Shows errorMSG, which each sender assigns just before sending, stops the
                // progress bar and re-enables the refresh button.
                case HandsetInfo.MSG_ERROR_MSG:
                    canRefresh = true;
                    refresh.setImageResource(R.drawable.ic_menu_refresh3);
                    progressBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(getApplicationContext(), errorMSG, Toast.LENGTH_SHORT).show();
                    break;
                case REFRESH_START:
                    // canRefresh stops a second retrieval from starting while one runs. It is set
                    // back to true by MSG_ERROR_MSG or REFRESH_INI.
                    if (canRefresh)
                    {
                        canRefresh = false;
                        refresh.setImageResource(R.drawable.ic_menu_refresh2);
                        new Thread(new RunnableRetriveWorker()).start();
                    }
                    break;
                // Sent at the end of onCreate and after each merged retrieval to re-enable the
                // refresh button.
                case REFRESH_INI:
                    if (fbphotos.size() >= 0)
                    {
                        canRefresh = true;
                        refresh.setImageResource(R.drawable.ic_menu_refresh3);
                    }
                    break;

            }
        }
    };
    private ImageButton refresh;
    /**
     * Starts false, so taps on refresh do nothing until the first REFRESH_INI is handled.
     */
    private boolean canRefresh = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_library_grid);

        // This activity runs inside a MainTabActivity and shares its analytics, handset, bitmap
        // and image managers rather than creating its own.
        MainTabActivity activity = (MainTabActivity) getParent();
        googleAnalytic = activity.googleAnalytic;
        handsetInfo = activity.handsetInfo;
        bitmapManager = activity.bitmapManager;
        paths = new ArrayList<String>();

        imageManager = activity.imageManager;
        imageManager.addObserverAndNotify(this);

        // The user and album were chosen on earlier screens and are read from PicFlickApp;
        // album.name titles the screen.
        user = PicFlickApp.getFacebookUser();
        album = PicFlickApp.getAlbum();
        fbphotos = new ArrayList<FBPhoto>();
        chosenPhotos = new ArrayList<FBPhoto>();
        chosenUserPhotos = new ArrayList<FBPhoto>();
        bitmaps = new ArrayList<Bitmap>();
        albumBitmaps = new HashMap<String, ArrayList<Bitmap>>();
        albumPhotos = new HashMap<String, ArrayList<FBPhoto>>();

        TextView titleView = (TextView) findViewById(R.id.titleTextView);
        titleView.setText(album.name);
        progressBar = (ProgressBar) findViewById(R.id.progress_small_title);
        pool = Executors.newFixedThreadPool(5);
        loadList = new ArrayList<String>();

        // Reuses the thumbnails saved for this user by an earlier onPause, if any.
        if (PicFlickApp.getAlbumBitmaps() != null)
        {
            if (PicFlickApp.getAlbumBitmaps().containsKey(user.ID))
            {
                albumBitmaps = PicFlickApp.getAlbumBitmaps().get(user.ID);
            }
        }

        gridview = (GridView) findViewById(R.id.photoLibraryGrid);
        adapter = new GridAdapter(this);
        gridview.setNumColumns(3);
        gridview.setHorizontalSpacing(20);
        gridview.setVerticalSpacing(18);
        Display display = this.getWindowManager().getDefaultDisplay();

        // For example, a 720-pixel-wide display gives 240-pixel columns and 220-pixel square
        // cells.
        int screenwidth = display.getWidth();
        int columnwidth = screenwidth / 3;
        gridview.setColumnWidth(columnwidth);
        picWidth = columnwidth - 20;
        picHeight = picWidth;

        // The photo cache is created and published once, so later puts reach the app-wide map.
        if (PicFlickApp.getAlbumPhotos() != null)
        {
            userAlbumPhotos = PicFlickApp.getAlbumPhotos();

        }
        else
        {
            userAlbumPhotos = new HashMap<String, HashMap<String, ArrayList<FBPhoto>>>();
            PicFlickApp.setAlbumPhotos(userAlbumPhotos);
        }

        // Cache miss for this user and album: the lists stay empty and a background retrieval
        // fills them; onComplete then stores the result in albumPhotos and the cache.
        if (!userAlbumPhotos.containsKey(user.ID) || !userAlbumPhotos.get(user.ID).containsKey(album.ID))
        {
            userAlbumBitmaps = new HashMap<String, HashMap<String, ArrayList<Bitmap>>>();
            if (PicFlickApp.getAlbumBitmaps() == null)
            {
                PicFlickApp.setAlbumBitmaps(userAlbumBitmaps);
            }

            if (userAlbumPhotos.get(user.ID) != null)
            {
                albumPhotos = userAlbumPhotos.get(user.ID);
            }

            new Thread(new RunnableRetriveWorker()).start();

        }
        else
        {
            // Cache hit: fbphotos is the cached list object itself, so later changes to it also
            // change the cache.
            fbphotos = userAlbumPhotos.get(user.ID).get(album.ID);
            if (PicFlickApp.getAlbumBitmaps() != null)
            {
                // Expects PicFlickApp's bitmap map to hold an entry for user.ID whenever the photo
                // cache holds this album.
                if (PicFlickApp.getAlbumBitmaps().get(user.ID).containsKey(album.ID))
                {
                    userAlbumBitmaps = PicFlickApp.getAlbumBitmaps();

                    if (userAlbumBitmaps.get(user.ID).get(album.ID) != null)
                    {
                        bitmaps = userAlbumBitmaps.get(user.ID).get(album.ID);
                    }
                }
                else
                {
                    userAlbumBitmaps = new HashMap<String, HashMap<String, ArrayList<Bitmap>>>();

                }
            }
            else
            {
                userAlbumBitmaps = new HashMap<String, HashMap<String, ArrayList<Bitmap>>>();
                PicFlickApp.setAlbumBitmaps(userAlbumBitmaps);
            }
        }

        refresh = (ImageButton) findViewById(R.id.refresh_button);
        refresh.setVisibility(View.VISIBLE);
        // The busy icon is shown until REFRESH_INI swaps in the idle one.
        refresh.setImageResource(R.drawable.ic_menu_refresh2);
        refresh.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Routed through the handler so the canRefresh check and update happen on the UI
                // thread.
                mHandler.obtainMessage(REFRESH_START).sendToTarget();
            }
        });

        getChosenPhotos();

        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Taps on cells whose thumbnail has not loaded yet are ignored.
                if (bitmaps.get(position) != null)
                {
                    final FBPhoto fbphoto = fbphotos.get(position);

                    // Deselect: a pending download is taken off pathNum, then the photo leaves all
                    // three selection lists and the lists are republished. minusPathNum rechecks
                    // the state itself, so these outer checks only pick which log line is written.
                    if (fbphoto.isChosen)
                    {

                        fbphoto.isChosen = false;

                        if (fbphoto.downloadState == FBPhoto.DOWNLOAD_ONGOING)
                        {
                            Log.e("pathNum", "on going--:pathNum" + pathNum);
                            minusPathNum(fbphoto);
                        }
                        else if (fbphoto.downloadState == FBPhoto.DOWNDLOAD_NOT_START)
                        {
                            if (downloadList.contains(fbphoto.ID))
                            {
                                Log.e("pathNum", "not start--:pathNum" + pathNum);
                                minusPathNum(fbphoto);

                            }
                        }

                        PicFlickApp.getChosenPhotos().remove(fbphoto);
                        chosenPhotos.remove(fbphoto);
                        chosenUserPhotos.remove(fbphoto);

                        Log.e("resize", "2 size:" + chosenPhotos.size());
                        PicFlickApp.getChosenAlbumPhotos().put(album.ID, chosenPhotos);
                        PicFlickApp.getChosenProfilePhotos().put(user.ID, chosenUserPhotos);

                        // When the full-size file already exists, markFacebookImage is called for
                        // it here as well, on deselection.
                        File file = new File("/mnt/sdcard/kodakTmp/tmp/" + fbphoto.ID + ".jpg");

                        if (file.exists())
                        {

                            boolean mark = imageManager.markFacebookImage(PicFlickApp.getBucketID(), "/mnt/sdcard/kodakTmp/tmp/"
                                    + fbphoto.ID + ".jpg");
                            Log.i("aaa", "unmark sucessful:" + mark);
                            Log.i("abc", ">>>>>>>>>>>>>>>>>>>>> mark: " + mark);
                        }
                    }
                    else
                    {

                        // Select: the photo is added to the album and user lists only if absent,
                        // then the full-size file decides whether to mark now or download first.
                        fbphoto.isChosen = true;

                        if (!chosenPhotos.contains(fbphoto))
                        {
                            chosenPhotos.add(fbphoto);

                            Log.e("resize", "3 size:" + chosenPhotos.size());
                            PicFlickApp.getChosenAlbumPhotos().put(album.ID, chosenPhotos);
                        }

                        if (!chosenUserPhotos.contains(fbphoto))
                        {
                            chosenUserPhotos.add(fbphoto);
                            PicFlickApp.getChosenProfilePhotos().put(user.ID, chosenUserPhotos);
                        }

                        PicFlickApp.getChosenPhotos().add(fbphoto);

                        File file = new File("/mnt/sdcard/kodakTmp/tmp/"
                                + fbphotos.get(position).ID + ".jpg");
                        // A photo marked done whose file is gone, for example deleted from
                        // storage, is set back to not started so it is downloaded again.
                        if (!file.exists() && fbphotos.get(position).downloadState == FBPhoto.DOWNLOAD_DONE)
                        {
                            fbphotos.get(position).downloadState = FBPhoto.DOWNDLOAD_NOT_START;
                        }

                        if (fbphotos.get(position).downloadState == FBPhoto.DOWNDLOAD_NOT_START)
                        {

                            boolean mark;
                            // Not started but the file exists: with a bucket ID it is marked at
                            // once; without one, the image manager is told about the file and
                            // asked to reload first.
                            if (file.exists())
                            {

                                if (PicFlickApp.getBucketID() != null)
                                {
                                    mark = imageManager.markFacebookImage(PicFlickApp.getBucketID(), "/mnt/sdcard/kodakTmp/tmp/"
                                            + fbphoto.ID + ".jpg");
                                    Log.e("aaa", "mark sucessful:" + mark);
                                }
                                else
                                {
                                    PicFlickApp.setFacebookImageUrl("/mnt/sdcard/kodakTmp/tmp/"
                                            + fbphotos.get(position).ID + ".jpg");
                                    loadFinish = false;

                                    imageManager.onLoadResume(new ImageManager.LoadImageObserver()
                                    {
                                        @Override
                                        public void onLoadImageCompleted()
                                        {
                                            loadFinish = true;
                                        }
                                    });
                                    // wait until the image manager has reloaded
                                    while (!loadFinish)
                                    {

                                    }

                                    mark = imageManager.markFacebookImage(PicFlickApp.getBucketID(), "/mnt/sdcard/kodakTmp/tmp/"
                                            + fbphoto.ID + ".jpg");
                                    Log.i("aaa", "mark sucessful:" + mark);
                                    Log.i("abc", ">>>>>>>>>>>>>>>>>>>>> mark: " + mark);

                                }

                            }
                            else
                            {

                                // Needs more than 50 MB free; readSDCardavailSize returns 0 when
                                // storage is not mounted, which takes the else branch.
                                if (readSDCardavailSize() > 50)
                                {
                                    Log.e("aaa", "start download pic");
                                    if (photoPool == null)
                                    {
                                        photoPool = Executors.newFixedThreadPool(5);
                                    }
                                    Log.i("pathNum", "size > 50:pathNum++:" + pathNum);
                                    // Counts the photo as pending; DownloadPhoto's finally block
                                    // lowers the count again through minusPathNum.
                                    pathNum++;

                                    // Listed and counted before the download starts, which takes
                                    // both back when it ends.
                                    if (!downloadList.contains(fbphoto.ID))
                                    {
                                        downloadList.add(fbphoto.ID);
                                        photoPool.execute(new DownloadPhoto(fbphoto.source, fbphoto.ID, position));
                                    }

                                }
                                else
                                {
                                    // Not enough space: the selection is undone in every list and
                                    // the storage-full message is shown.
                                    fbphoto.isChosen = false;
                                    chosenPhotos.remove(fbphoto);
                                    chosenUserPhotos.remove(fbphoto);
                                    PicFlickApp.getChosenPhotos().remove(fbphoto);

                                    Log.e("resize", "4 size:" + chosenPhotos.size());
                                    PicFlickApp.getChosenAlbumPhotos().put(album.ID, chosenPhotos);
                                    PicFlickApp.getChosenProfilePhotos().put(user.ID, chosenUserPhotos);

                                    errorMSG = getString(R.string.MSG_SDCRAD_FULL);
                                    mHandler.sendEmptyMessage(HandsetInfo.MSG_ERROR_MSG); 
                                }
                            }
                        }
                        else if (fbphotos.get(position).downloadState == FBPhoto.DOWNLOAD_ONGOING)
                        {
                            Log.i("pathNum", "DOWNLOAD_ONGOING:pathNum++:" + pathNum);
                            pathNum++;

                        }
                        else
                        {
                            boolean mark = imageManager.markFacebookImage(PicFlickApp.getBucketID(), "/mnt/sdcard/kodakTmp/tmp/"
                                    + fbphoto.ID + ".jpg");
                            Log.i("aaa", "mark sucessful:" + mark);
                        }

                    }

                    // Only the tapped cell's check mark is updated, instead of redrawing the whole
                    // grid.
                    ViewHolder holder = (ViewHolder) view.getTag();
                    holder.mark.setVisibility(fbphoto.isChosen ? View.VISIBLE : View.INVISIBLE);

                    // Lets the parent tab activity refresh its selection bar with the new count.
                    getTabActivity().updateBar();
                    Log.i("aaa", "facebookphoto update");
                }

            }
        });

        // Queued now, so it is handled after onCreate returns and the views exist.
        mHandler.obtainMessage(REFRESH_INI).sendToTarget();
        googleAnalytic.trackPageView("FacebookPhotoActivity");
       

    }

    /**
     * Free space on external storage in whole megabytes, truncated. For example, 25600 free blocks
     * of 4096 bytes give 104857600 bytes, which is 100 MB. Returns 0 when storage is not mounted.
     */
    private int readSDCardavailSize()
    {
        int avail = 0;
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState))
        {
            File dir = Environment.getExternalStorageDirectory();
            StatFs fileStats = new StatFs(dir.getPath());
            long blockSize = fileStats.getBlockSize();
            long totalBlocks = fileStats.getBlockCount();
            long availableBlocks = fileStats.getAvailableBlocks();
            String blockSizeInfo = "block size:" + blockSize;
            String blockCountInfo = "block count:" + totalBlocks;
            String totalSizeInfo = "total size:" + (totalBlocks * blockSize / 1024) + "KB";
            Log.e("", blockSizeInfo + "," + blockCountInfo + "," + totalSizeInfo);
            String availableCountInfo = "available block count\u00d4\u00ba\u00f6:" + availableBlocks;
            String availableSizeInfo = "available size:" + (availableBlocks * blockSize / 1024 / 1024) + "MB";
            Log.e("", availableCountInfo + "," + availableSizeInfo);
            avail = (int) (availableBlocks * blockSize / 1024 / 1024);
        }

        return avail;
    }

    /**
     * Collects photos already flagged as chosen into chosenPhotos and swaps chosenUserPhotos for
     * the app-wide list of this user when one exists, so edits here reach that stored list.
     */
    private void getChosenPhotos()
    {
        for (int i = 0; i < fbphotos.size(); i++)
        {
            if (fbphotos.get(i).isChosen)
            {
                chosenPhotos.add(fbphotos.get(i));
            }
        }

        if (PicFlickApp.getChosenProfilePhotos().containsKey(user.ID))
        {
            chosenUserPhotos = PicFlickApp.getChosenProfilePhotos().get(user.ID);
        }
    }

    @Override
    protected void onResume()
    {

        Log.i(TAG, "onResume");
        super.onResume();

        // The album's chosen list is reloaded from PicFlickApp on every resume, replacing what
        // getChosenPhotos built in onCreate.
        if (PicFlickApp.getChosenAlbumPhotos().containsKey(album.ID))
        {
            chosenPhotos = PicFlickApp.getChosenAlbumPhotos().get(album.ID);
        }
        else
        {
            chosenPhotos = new ArrayList<FBPhoto>();
        }
        PicFlickApp.caller = "FacebookPhoto";

        // Clearing both flags lets getView and DownloadThumb load thumbnails again after a pause
        // or an earlier failure.
        netErrorOrSDCardFull = false;
        cancelDownload = false;

        // Reattaches the adapter that onPause removed and creates a new pool, since stopAsync shut
        // the previous one down.
        gridview.setAdapter(adapter);

        pool = Executors.newFixedThreadPool(3);

        adapter.notifyDataSetChanged();

    }

    @Override
    protected void onPause()
    {
        super.onPause();
        netErrorOrSDCardFull = false;

        // Saves this user's thumbnails so a return visit can show them without downloading.
        PicFlickApp.getAlbumBitmaps().put(user.ID, albumBitmaps);
        // Makes running thumbnail downloads stop at their next check and return null.
        cancelDownload = true;

        // Detaching the adapter keeps getView from starting new loaders while paused.
        gridview.setAdapter(null);

        stopAsync();

       

    }

    @Override
    public void onBackPressed()
    {
        // Goes back to FacebookAlbumActivity through jump2Activity rather than finishing this
        // screen.
        jump2Activity(FacebookAlbumActivity.class);

    }

    /**
     * shutdownNow interrupts running loaders and drops queued ones; loadList is cleared so every
     * missing thumbnail is requested again after resume.
     */
    private void stopAsync()
    {
        pool.shutdown();
        pool.shutdownNow();
        loadList.clear();

    }

   

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
    }

    class GridAdapter extends BaseAdapter
    {

        Context context;
        LayoutInflater factory;

        private GridAdapter(Context c)
        {
            context = c;
            factory = LayoutInflater.from(context);
        }

        /**
         * The count comes from fbphotos; bitmaps must hold at least as many entries, since getView
         * indexes it with the same position.
         */
        public int getCount()
        {
            Log.i(TAG, "getCount size:" + fbphotos.size() + ",bitmaps:" + bitmaps.size());
            return fbphotos.size();
        }

        public Object getItem(int position)
        {
            return position;
        }

        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Binds one cell: it clears stale selection flags, may deselect photos the image manager
         * no longer lists, shows the thumbnail or a placeholder, and starts a loader for a missing
         * thumbnail when a slot is free.
         */
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            Log.i("refresh", "getView");
            final ViewHolder holder;

            // LOADING a New Cell
            if (convertView == null)
            {

                // A new cell is inflated at picWidth by picHeight and its views are kept in a
                // ViewHolder tag, so recycled cells skip findViewById.
                convertView = factory.inflate(R.layout.bucket_item, null);

                holder = new ViewHolder();

                convertView.setLayoutParams(new AbsListView.LayoutParams(picWidth, picHeight));

                holder.icon = (ImageView) convertView.findViewById(R.id.bucketItemImageView);
                holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.mark = (ImageView) convertView.findViewById(R.id.checkMark);

                holder.icon.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
                holder.mark
                        .setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT, 85));

                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            // A photo counts as chosen only while it is in PicFlickApp's chosen list; the flag is
            // cleared otherwise.
            if (PicFlickApp.getChosenPhotos().size() == 0)
            {
                if (fbphotos.get(position).isChosen)
                {
                    fbphotos.get(position).isChosen = false;

                }
            }

            if (!PicFlickApp.getChosenPhotos().contains(fbphotos.get(position)))
                fbphotos.get(position).isChosen = false;

            // A local list that shadows the chosenPhotos field: it holds the image manager's
            // chosen images.
            List<ImageInfo> chosenPhotos = imageManager.getChosenList();

            // With no download pending and Facebook photos known to the image manager, each photo
            // whose ID appears in no chosen image URL is deselected everywhere. Pending downloads
            // have no file in that list yet and would be cleared, which is why the check waits for
            // pathNum to reach zero.
            if (pathNum <= 0)
            {
                if (ImageManager.facebookPhotoNum > 0)
                {
                    for (int i = 0; i < fbphotos.size(); i++)
                    {
                        boolean exit = false;

                        for (int j = 0; j < chosenPhotos.size(); j++)
                        {
                            // The match is a substring test of the photo ID against the image's
                            // URL.
                            if (chosenPhotos.get(j).url.contains(fbphotos.get(i).ID))
                            {
                                exit = true;
                                break;
                            }
                        }

                        if (!exit)
                        {
                            fbphotos.get(i).isChosen = false;
                            PicFlickApp.getChosenPhotos().remove(fbphotos.get(i));
                        }
                    }
                }

            }

            final FBPhoto fbphoto = fbphotos.get(position);

            if (bitmaps.get(position) != null)
            {

                holder.icon.setImageBitmap(bitmaps.get(position));
            }
            else
            {

                holder.icon.setImageResource(R.drawable.icon_photo);

                Log.i("photo", "getview::::::::" + position);
                // A missing thumbnail is requested only once per position and not after a failure;
                // when all three slots are busy nothing starts, and the cell is tried again on the
                // redraw each finishing loader triggers.
                if (!loadList.contains("" + position) && !netErrorOrSDCardFull)
                {

                    Log.i("photo", "getview" + position);

                    if (loader1 == null)
                    {
                        Log.i("photo", "loader1 getview:" + position);
                        // The position is recorded before the URL check, so a photo with an empty
                        // picture or source URL stays on the placeholder and is not tried again.
                        loadList.add("" + position);

                        if (!fbphotos.get(position).picture.equals("") && !fbphotos.get(position).source.equals(""))
                        {
                            // The constructor reads these by index: thumbnail URL, position, slot
                            // name, photo ID.
                            loader1 = new ImageAsyncTask(new String[] { fbphotos.get(position).picture, "" + position, "loader1",
                                    fbphotos.get(position).ID });

                            mHandler.sendEmptyMessage(HandsetInfo.MSG_PROGRESS_BAR_START);
                            pool.execute(loader1);

                        }

                    }
                    else if (loader2 == null)
                    {
                        Log.i("photo", "loader2 getview:" + position);
                        loadList.add("" + position);

                        if (!fbphotos.get(position).picture.equals("") && !fbphotos.get(position).source.equals(""))
                        {
                            loader2 = new ImageAsyncTask(new String[] { fbphotos.get(position).picture, "" + position, "loader2",
                                    fbphotos.get(position).ID });
                            mHandler.sendEmptyMessage(HandsetInfo.MSG_PROGRESS_BAR_START);
                            pool.execute(loader2);

                        }

                    }
                    else if (loader3 == null)
                    {
                        Log.i("photo", "loader3 getview:" + position);
                        loadList.add("" + position);

                        if (!fbphotos.get(position).picture.equals("") && !fbphotos.get(position).source.equals(""))
                        {
                            loader3 = new ImageAsyncTask(new String[] { fbphotos.get(position).picture, "" + position, "loader3",
                                    fbphotos.get(position).ID });
                            mHandler.sendEmptyMessage(HandsetInfo.MSG_PROGRESS_BAR_START);
                            pool.execute(loader3);

                        }

                    }

                }

            }

            if (fbphoto.isChosen)
            {
                holder.mark.setVisibility(View.VISIBLE);

            }
            else
            {
                holder.mark.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

    }

   
    @Override
    public void onMediaLoadBegin()
    {
    }

    @Override
    public void onMediaLoadEnd()
    {
    }

    @Override
    public void onMediaSortBegin()
    {
    }

    @Override
    public void onMediaSortEnd()
    {
    }

    /**
     * Loads one thumbnail on a pool thread and applies the result on the UI thread, freeing its
     * loader slot in both paths.
     */
    class ImageAsyncTask implements Runnable
    {

        Bitmap bitmap;
        String thumbnailLink;
        int position;
        String name;
        String id;

        /**
         * Any name other than loader1 or loader2 frees loader3.
         */
        void setLoaderNull(String name)
        {
            if (name.equals("loader1"))
            {
                loader1 = null;
            }
            else if (name.equals("loader2"))
            {
                loader2 = null;
            }
            else
            {
                loader3 = null;
            }
        }

        /**
         * Integer.parseInt throws on a non-numeric position, so callers must pass the position as
         * digits.
         */
        private ImageAsyncTask(String... param)
        {
            thumbnailLink = param[0];
            position = Integer.parseInt(param[1]);
            name = param[2];
            id = param[3];
            downloadPicture = new DownloadThumb();

        }

        @Override
        public void run()
        {

            try
            {

                Log.i(TAG, "doInBackground download000");

                // Returns the cached .thumb file decoded, or downloads it; null also comes back on
                // cancel or a failed decode.
                bitmap = downloadPicture.downloadImageFromURL(thumbnailLink, id);

            }
            catch (IOException e1)
            {
                Log.i(TAG, "download thumbnail failed:" + e1.getLocalizedMessage());

                // String.valueOf turns a null message into the text null, which matches neither
                // check and so yields the internet error message.
                String error = String.valueOf(e1.getLocalizedMessage());

                if (error.contains("No space left"))
                {
                    errorMSG = getString(R.string.MSG_SDCRAD_FULL);
                    mHandler.sendEmptyMessage(HandsetInfo.MSG_ERROR_MSG);
                }
                else if (error.contains("Permission denied"))
                {
                    errorMSG = getString(R.string.MSG_ERROR_NO_SDCARD);
                    mHandler.sendEmptyMessage(HandsetInfo.MSG_ERROR_MSG);
                }
                else
                {
                    errorMSG = getString(R.string.text_internet_error);
                    mHandler.sendEmptyMessage(HandsetInfo.MSG_ERROR_MSG);
                }

                // Stops getView from starting more loaders until onResume or onPause resets the
                // flag.
                netErrorOrSDCardFull = true;
                bitmap = null;

            }

            // On cancel with no bitmap, only the slot is freed and the UI thread is not touched.
            if (cancelDownload && bitmap == null)
            {
                Log.i(TAG, "cancel download 4");

                setLoaderNull(name);

                return;
            }

            // The rest runs on the UI thread because it changes bitmaps, loadList and the adapter.
            runOnUiThread(new Runnable() {

                @Override
                public void run()
                {
                    setLoaderNull(name);

                    Log.i(TAG, "*************onPostExecute" + " stop" + position);

                    // The progress bar stops only once all three slots are free.
                    if (loader1 == null && loader2 == null && loader3 == null)
                    {
                        mHandler.sendEmptyMessage(HandsetInfo.MSG_PROGRESS_BAR_STOP);
                    }

                    try
                    {
                        // A refresh can move or remove the photo while its thumbnail downloads,
                        // so its position is looked up again by its ID. A photo that is gone has
                        // -1, which throws here. The position is then dropped from loadList and
                        // the result is discarded.
                        int index = -1;
                        for (int i = 0; i < fbphotos.size(); i++)
                        {
                            if (fbphotos.get(i).ID.equals(id))
                            {
                                index = i;
                            }
                        }
                        // If the ID occurs more than once, the loop keeps the last match.
                        bitmaps.set(index, bitmap);
                        Log.i("abc", "ImageAsyncTask position" + position);
                    }
                    catch (Exception e)
                    {
                        Log.i("abc", "catch error " + position);
                        loadList.remove("" + position);
                        return;
                    }

                    // A null result removes the position from loadList so the cell can be
                    // requested again.
                    if (bitmap == null)
                    {
                        if (loadList.contains("" + position))
                        {
                            loadList.remove("" + position);
                        }
                    }

                    albumBitmaps.put(album.ID, bitmaps);

                    // The redraw shows the new thumbnail and lets getView fill the freed slot with
                    // another missing cell.
                    adapter.notifyDataSetChanged();

                }

            });

        }

    }

    /**
     * Downloads one full-size photo to <ID>.jpg, has the media scanner index it, asks the image
     * manager to reload and queues the path for marking if the photo is still chosen.
     */
    private class DownloadPhoto implements Runnable
    {
        Bitmap bitmap;
        String imageURL;
        String path;
        int position;
        // Taken when the download is asked for, since a refresh can shift the positions.
        FBPhoto photo;

        /**
         * The path argument is the photo ID, used as the file name.
         */
        private DownloadPhoto(String imageURL, String path, int position)
        {
            this.imageURL = imageURL;
            this.path = path;
            this.position = position;
            photo = fbphotos.get(position);
        }

        @Override
        public void run()
        {
            DownloadPicture downloadPhoto = new DownloadPicture();
            OutputStream out = null;
            // Makes sure the target directory exists; the result is only logged.
            boolean bcreated = BitmapManager.createDir();
            

            // Marked as running, so the click handler and minusPathNum treat it as pending.
            photo.downloadState = FBPhoto.DOWNLOAD_ONGOING;

            File file = new File("/mnt/sdcard/kodakTmp/tmp/", "/" + path + ".jpg");

            try
            {

                Log.i(TAG, "DownloadPicture" + "*************onStart" + ":" + bcreated);

                // A null bitmap makes compress below throw, which falls into the generic catch.
                bitmap = downloadPhoto.downloadImageFromURL(imageURL);

                Log.i(TAG, "DownloadPicture" + "*************onGoing");
                file.createNewFile();
                out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();

                String path = "/mnt/sdcard/kodakTmp/tmp/" + this.path + ".jpg";
                String[] paths = { path };

                // The scan runs asynchronously; its callback points PicFlickApp at the new file,
                // reloads the image manager and, if the photo is still chosen, queues the path
                // once and sends MSG_MARK_IMAGE. The handler checks that paths is not empty, so a
                // repeated message does nothing once the queue is drained.
                MediaScannerConnection.scanFile(PicFlickApp.getContext(), paths, null,
                        new MediaScannerConnection.OnScanCompletedListener()
                        {
                            @Override
                            public void onScanCompleted(final String path, Uri uri)
                            {
                                Log.i("aaa", "scan completed:" + path);

                                PicFlickApp.setFacebookImageUrl(path);
                                imageManager.onLoadResume(new ImageManager.LoadImageObserver()
                                {
                                    @Override
                                    public void onLoadImageCompleted()
                                    {
                                        if (photo.isChosen)
                                        {
                                            if (!FacebookPhotoActivity.this.paths.contains(path))
                                            {
                                                FacebookPhotoActivity.this.paths.add(path);
                                            }

                                            Log.e("abc", "MSG_MARK_IMAGE path num:" + pathNum);

                                            mHandler.sendEmptyMessage(HandsetInfo.MSG_MARK_IMAGE);

                                        }
                                    }
                                });

                            }
                        });

                // Set as soon as the scan is requested, before the scan or the mark has happened.
                photo.downloadState = FBPhoto.DOWNLOAD_DONE;

                Log.i(TAG, "DownloadPicture" + "*************onDown");

            }
            catch (IOException e)
            {
                photo.downloadState = FBPhoto.DOWNDLOAD_NOT_START;

                imageManager.notifyObservers(MEDIA_LOAD_END);
                photo.isChosen = false;

                Log.e("abc", "path num:" + pathNum);

                PicFlickApp.getChosenPhotos().remove(photo);
                chosenPhotos.remove(photo);
                chosenUserPhotos.remove(photo);

                Log.e("resize", "1 size:" + chosenPhotos.size());
                PicFlickApp.getChosenAlbumPhotos().put(album.ID, chosenPhotos);
                PicFlickApp.getChosenProfilePhotos().put(user.ID, chosenUserPhotos);

                mHandler.sendEmptyMessage(HandsetInfo.MSG_FLUSH_DATA);
                getTabActivity().updateBar();

                if (String.valueOf(e.getLocalizedMessage()).contains("No space left"))
                {
                    errorMSG = getString(R.string.MSG_SDCRAD_FULL);
                    mHandler.sendEmptyMessage(HandsetInfo.MSG_ERROR_MSG); 
                }
                else
                {
                    errorMSG = getString(R.string.msg_error_msg_unknow_error).replace("{0}", "257");

                    mHandler.sendEmptyMessage(HandsetInfo.MSG_ERROR_MSG);
                }
                Log.i(TAG, "DownloadPicture" + "*************failed");
                e.printStackTrace();

            }
            catch (Exception e)
            {

                errorMSG = getString(R.string.msg_error_msg_unknow_error).replace("{0}", "257");

                mHandler.sendEmptyMessage(HandsetInfo.MSG_ERROR_MSG);

                new Thread(new RunnableRetriveWorker()).start();

            }
            finally
            {

                // Runs before the ID leaves downloadList, so a failed download in the not-started
                // state still finds it listed and pathNum is lowered; a finished one is lowered
                // through its done and chosen state.
                minusPathNum(photo);

                Log.i("pathNum", "finally:pathNum--:" + pathNum);

                // With the ID gone, the photo can be queued again by a later selection.
                downloadList.remove(photo.ID);

                if (out != null)
                {
                    try
                    {
                        out.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }

            }
        }

    }

    /**
     * Thumbnail cache: each thumbnail is kept as <ID>.thumb in the temp directory and decoded from
     * there, downloading only when the file is missing.
     */
    public class DownloadThumb
    {

        /**
         * Return the cached thumbnail if it exists, otherwise download it, save it as a file and decode it.
         * 
         * @Param String imageURL The URL for the Image you want to download
         * @Return Bitmap The image as a Bitmap object, or null
         * @throws IOException
         */
        @SuppressWarnings("deprecation")
        public Bitmap downloadImageFromURL(String imageURL, String fileName) throws IOException
        {
            Bitmap bitmap = null;

            File file = new File("/mnt/sdcard/kodakTmp/tmp/" + fileName + ".thumb");
            // A cached file is decoded at full size without sampling; a file that fails to decode
            // is deleted and null returned, so the next attempt downloads it again.
            if (file.exists())
            {
                Log.e("", "file exists:" + fileName);
                bitmap = BitmapFactory.decodeFile("/mnt/sdcard/kodakTmp/tmp/" + fileName + ".thumb");
                if (bitmap == null)
                {
                    Log.e("", "file exists null:" + fileName);
                    file.delete();
                }
            }
            else
            {
                Log.e("", "file not exists:" + fileName);
                HttpEntity entity = getHttpEntity(imageURL);
                // Each cancel check leaves bitmap null, which ImageAsyncTask treats as a cancelled
                // load.
                if (cancelDownload)
                {
                    Log.i(TAG, "cancel download 2");
                }
                else
                {
                    String path = getImageBytesStream(entity, fileName);
                    if (cancelDownload)
                    {
                        Log.i(TAG, "cancel download 3");
                    }
                    else
                    {

                        bitmap = convertToBitmap(path);

                    }
                }

            }

            return bitmap;
        }

        /**
         * Decodes in two passes: the first reads only the size, the second samples so the longer
         * side is about 128 pixels. For example, 1024 by 768 gives a sample size of 8 and a 128 by
         * 96 bitmap; images under 128 pixels give 0, which is raised to 1.
         */
        private Bitmap convertToBitmap(String path)
        {

            try
            {
                BitmapFactory.Options o = new BitmapFactory.Options();
                // Decode with inJustDecodeBounds = true to check
                // dimensions
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, o);
                // Decode bitmap with inSampleSize set
                o.inJustDecodeBounds = false;

                int sampleSize;
                if (o.outWidth > o.outHeight)
                {
                    sampleSize = o.outWidth / 128;

                }
                else
                {
                    sampleSize = o.outHeight / 128;

                }

                Log.i(TAG, "sample:" + sampleSize);

                if (sampleSize <= 0)
                {
                    sampleSize = 1;
                }

                o.inSampleSize = sampleSize;

                Bitmap bitmap = BitmapFactory.decodeFile(path, o);

                return bitmap;

            }
            catch (OutOfMemoryError e)
            {
                while (true)
                {
                    Log.i(TAG, "bitmap OutOfMemoryError***************");
                    e.printStackTrace();

                    try
                    {
                        return null;
                    }
                    catch (OutOfMemoryError e1)
                    {
                        e = e1;
                    }
                }

            }

        }

        /**
         * Sends a GET with a new client per call and returns the response entity, or null when
         * cancelDownload is set at any of its checks or the response has no body.
         */
        private HttpEntity getHttpEntity(String imgURL) throws IOException
        {
            HttpEntity entity = null;

            Log.i("aaaa", "photo:" + imgURL);

            DefaultHttpClient client = new DefaultHttpClient();

            HttpGet request = new HttpGet(imgURL);

            if (cancelDownload)
            {
                Log.i(TAG, "cancel download 0");
            }
            else
            {
                HttpResponse response = client.execute(request);
                if (cancelDownload)
                {
                    Log.i(TAG, "cancel download 0.1");
                }
                else
                {
                    int statusCode = response.getStatusLine().getStatusCode();
                    // A non-200 status fails the download, so an error body is never saved.
                    if (statusCode != HttpStatus.SC_OK)
                    {
                        Log.e("DownloadPicture", "Request URL failed, error code =" + statusCode);
                        throw new IOException("HTTP " + statusCode);
                    }
                    if (cancelDownload)
                    {
                        Log.i(TAG, "cancel download 1");

                    }
                    else
                    {
                        entity = response.getEntity();
                        if (entity == null)
                        {
                            Log.e("DownloadPicture", "HttpEntity is null");
                        }
                    }
                }

            }

            return entity;
        }

        /**
         * Streams the entity to <ID>.thumb in 1 KB chunks and returns the path only after a
         * complete read; null means the read was cancelled.
         */
        private String getImageBytesStream(HttpEntity entity, String fileName) throws IOException
        {

            Log.i("aaa", "getImageBytesStream");
            InputStream is = null;
            String path;
            FileOutputStream out;
            BitmapManager.createDir();
            path = "/mnt/sdcard/kodakTmp/tmp/" + fileName + ".thumb";

            File file = new File(path);
            out = new FileOutputStream(file);
            boolean complete = false;

            try
            {
                is = entity.getContent();

                byte[] buffer = new byte[1024];
                int readBytes = 0;

                while ((readBytes = is.read(buffer)) != -1)
                {
                    out.write(buffer, 0, readBytes);

                    // A cancel, like a failed read, deletes the partial .thumb file in the
                    // finally block, so the next attempt downloads it again.
                    if (cancelDownload)
                    {
                        Log.i(TAG, "cancel download read bytes");
                        return null;
                    }

                }

                complete = true;
                return path;

            }
            finally
            {
                if (out != null)
                    out.close();
                if (is != null)
                    is.close();
                if (!complete)
                    file.delete();
            }

        }
    }

    /**
     * Keeps a cell's image and check mark views so recycled cells skip the lookups.
     */
    static class ViewHolder
    {
        ImageView icon;
        ImageView mark;
    }

    /**
     * Lowers pathNum by at most one and never below zero, depending on the photo's state. It is
     * called from the click handler on the UI thread and from DownloadPhoto on pool threads, hence
     * the lock on the activity. For example, deselecting a photo whose download is running finds
     * the running state and takes the first branch.
     */
    private void minusPathNum(FBPhoto fbphoto)
    {
        synchronized (this)
        {
            File file = new File("/mnt/sdcard/kodakTmp/tmp/" + fbphoto.ID + ".jpg");
            if (fbphoto.downloadState == FBPhoto.DOWNLOAD_ONGOING && pathNum > 0)
            {
                Log.e("pathNum", "on going--:pathNum" + pathNum);
                pathNum--;
            }
            else if (fbphoto.downloadState == FBPhoto.DOWNDLOAD_NOT_START && downloadList.contains(fbphoto.ID)
                    && pathNum > 0)
            {
                Log.e("pathNum", "not start--:pathNum" + pathNum);
                pathNum--;
            }
            else if (fbphoto.downloadState == FBPhoto.DOWNLOAD_DONE && fbphoto.isChosen && pathNum > 0)
            {
                Log.e("pathNum", "DOWNLOAD_DONE--:pathNum" + pathNum);
                pathNum--;
            }
            else if (fbphoto.downloadState == FBPhoto.DOWNDLOAD_NOT_START && !fbphoto.isChosen && pathNum > 0)
            {
                Log.e("pathNum", "DOWNLOAD_FAILED--:pathNum" + pathNum);
                pathNum--;
            }
            else
            {
                Log.e("pathNum", "UNKNOWN:pathNum" + pathNum);

            }

        }
    }

    /**
     * True when a photo with the same ID is already in fbphotos; a match also stops the progress
     * bar.
     */
    private boolean photoIsExist(FBPhoto photo)
    {
        boolean isExist = false;

        for (int i = 0; i < fbphotos.size(); i++)
        {
            if (fbphotos.get(i).ID.equals(photo.ID))
            {
                Log.i("abc", "Photo is exist: " + photo.ID);
                isExist = true;
                mHandler.sendEmptyMessage(HandsetInfo.MSG_PROGRESS_BAR_STOP); 
                return isExist;
            }
        }
        return isExist;
    }

    /**
     * Drops photos the server no longer returns, matching IDs by suffix. Removed chosen photos are
     * passed to markFacebookImage, their pending count is released and they leave all selection
     * lists. Each photo is removed from fbphotos and bitmaps at the same index, keeping the lists
     * parallel, and loadList is cleared because positions shift.
     */
    private void removeNotExistPhotos(ArrayList<FBPhoto> serverPhotos)
    {
        // Another reference to the same list as fbphotos, not a copy.
        ArrayList<FBPhoto> newFBPhotos = fbphotos; 
        ArrayList<FBPhoto> notExistPhotos = new ArrayList<FBPhoto>(); 
        boolean isSame = false; 

        loadList.clear(); 

        for (int i = 0; i < fbphotos.size(); i++)
        {
            for (int j = 0; j < serverPhotos.size(); j++)
            {
                if (fbphotos.get(i).ID.endsWith(serverPhotos.get(j).ID))
                {
                    isSame = true;
                    break;
                }
            }

            if (!isSame)
            {
                Log.i("abc", "add not exist photo: " + fbphotos.get(i).ID);
                notExistPhotos.add(fbphotos.get(i));
            }
            else
            {
                isSame = false;
            }
        }

        for (FBPhoto fbphoto : notExistPhotos)
        {
            Log.i("abc", "remove not exist photo: " + fbphoto.ID);
            
            if (fbphoto.isChosen)
            {
                fbphoto.isChosen = false; 

                imageManager.markFacebookImage(PicFlickApp.getBucketID(), "/mnt/sdcard/kodakTmp/tmp/"
                        + fbphoto.ID + ".jpg");

                if (fbphoto.downloadState == FBPhoto.DOWNLOAD_ONGOING)
                {
                    pathNum--;
                }

                chosenPhotos.remove(fbphoto);
                chosenUserPhotos.remove(fbphoto);
                PicFlickApp.getChosenPhotos().remove(fbphoto);
            }

            for (int i = 0; i < newFBPhotos.size(); i++)
            {
                if (newFBPhotos.get(i).ID.endsWith(fbphoto.ID))
                {
                    fbphotos.remove(i + 0); 
                    bitmaps.remove(i + 0); 
                }
            }
        }

        Log.e("resize", "0 size:" + chosenPhotos.size());
        PicFlickApp.getChosenAlbumPhotos().put(album.ID, chosenPhotos);
        PicFlickApp.getChosenProfilePhotos().put(user.ID, chosenUserPhotos);
        
        getTabActivity().updateBar();
    }

    /**
     * Runs a retrieval on its own thread; started from onCreate, the refresh button, error retries
     * and a failed full-size download.
     */
    private class RunnableRetriveWorker implements Runnable
    {

        @Override
        public void run()
        {

            Log.i(TAG, "*************onStart");
            mHandler.sendEmptyMessage(HandsetInfo.MSG_PROGRESS_BAR_START);

            retrivePhotosAction();

        }

    }

    /**
     * Asks the album for its photos; errors are retried or shown, and results are merged into the
     * grid and caches.
     */
    private void retrivePhotosAction()
    {

        album.retrivePhotos(new IRetriveListener()
        {

            @Override
            public void onStart()
            {
                Log.i(TAG, "*************onStart");
            }

            @Override
            public void onError(int errorCode)
            {
                Log.i(TAG, "*************onError:" + errorCode);

                switch (errorCode)
                {
                    // An IO error is retried on a new thread while tryNum is below three; after
                    // that the internet error message is shown.
                    case HandsetInfo.ON_IO_EXCEPTION:
                        if (tryNum < 3)
                        {
                            new Thread(new RunnableRetriveWorker()).start();
                            tryNum++;

                            break;
                        }

                        errorMSG = getString(R.string.text_internet_error);
                        mHandler.sendEmptyMessage(HandsetInfo.MSG_ERROR_MSG);
                        break;

                    // IO and JSON errors share tryNum, so at most three retries are made between
                    // them. Once JSON runs out of retries, it falls through to the generic message
                    // carrying its code.
                    case HandsetInfo.JSON_EXCEPTION:

                        if (tryNum < 3)
                        {

                            new Thread(new RunnableRetriveWorker()).start();
                            tryNum++;
                            break;
                        }

                    // These errors are not retried; the message carries the error code.
                    case HandsetInfo.ON_MALFORMED_URL_EXCEPTION:
                    case HandsetInfo.ON_FILE_NOT_FOUND_EXCEPTION:
                    case HandsetInfo.ON_FACEBOOK_ERROR:
                        errorMSG = getString(R.string.msg_error_msg_unknow_error).replace("{0}", String.valueOf(errorCode));
                        mHandler.sendEmptyMessage(HandsetInfo.MSG_ERROR_MSG); 

                        break;

                }

            }

            @Override
            public void onComplete(final ArrayList<FBObject> fbobjects, Boolean fromLocal)
            {
                // The grid reads fbphotos and bitmaps, so the result is merged on the UI thread.
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        Log.i(TAG, "*************onComplete" + fbobjects.size());

                        // An empty result shows the no-photos message but still merges, so
                        // removeNotExistPhotos then removes every photo from the grid.
                        if (fbobjects.size() == 0)
                        {
                            errorMSG = getString(R.string.msg_no_photos);
                            mHandler.sendEmptyMessage(HandsetInfo.MSG_ERROR_MSG); 
                        }

                        ArrayList<FBPhoto> tempfbphotos = new ArrayList<FBPhoto>();
                        for (FBObject fbobject : fbobjects)
                        {
                            if (fbobject instanceof FBPhoto)
                            {
                                FBPhoto fbphoto = (FBPhoto) fbobject;

                                tempfbphotos.add(fbphoto);

                                // New photos are appended with a null thumbnail, keeping bitmaps
                                // parallel; photos already shown keep their place, selection and
                                // thumbnail.
                                if (!photoIsExist(fbphoto))
                                {
                                    fbphotos.add(fbphoto);
                                    bitmaps.add(null);

                                }

                            }
                        }

                        Log.i("abc", "************ fbphotos size: " + fbphotos.size());
                        removeNotExistPhotos(tempfbphotos);

                        mHandler.sendEmptyMessage(HandsetInfo.MSG_FLUSH_DATA);

                        Log.i("abc", "fbphotos size: " + fbphotos.size());

                        // Both lists are stored under the album, and albumPhotos under the user in
                        // PicFlickApp, so a later visit hits the cache.
                        albumBitmaps.put(album.ID, bitmaps);
                        albumPhotos.put(album.ID, fbphotos);
                        PicFlickApp.getAlbumPhotos().put(user.ID, albumPhotos);
                
                        mHandler.obtainMessage(REFRESH_INI).sendToTarget();

                    }
                });
            }
        });

    }
}
