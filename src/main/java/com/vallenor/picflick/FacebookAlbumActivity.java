/*
 * Shows a Facebook user's albums as a three-column grid of cover thumbnails and opens an album's
 * photos on tap. RunnableRetriveWorker threads call retriveAlbumAction, whose listener merges the
 * fetched list into the parallel albums and bitmaps lists on the UI thread (albumIsExist,
 * removeNotExistAlbums) and then drives the views through mHandler messages. GridAdapter.getView
 * queues up to three ImageAsyncTask runners on pool for covers not yet loaded; each uses
 * DownloadThumb to read a cached .thumb file or download one, then stores the bitmap back by album
 * ID on the UI thread. Both lists are shared with PicFlickApp under the user ID, so a new instance
 * of the activity reuses them. onResume creates the pool; onPause sets cancelDownload and shuts
 * the pool down.
 */
package com.vallenor.picflick;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.vallenor.controller.facebook.FBAlbum;
import com.vallenor.controller.facebook.FBObject;
import com.vallenor.controller.facebook.FBPhoto;
import com.vallenor.controller.facebook.FBUser;
import com.vallenor.controller.facebook.IRetriveListener;
import com.vallenor.media.BitmapManager;
import com.vallenor.picflick.view.CircleView;
import com.vallenor.utility.GoogleAnalytic;
import com.vallenor.utility.HandsetInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FacebookAlbumActivity extends NavigationActivity
{

    /**
     * Private what-codes for mHandler: REFRESH_START asks for a new album fetch, and REFRESH_INI
     * marks the refresh button as usable again.
     */
    private static final int REFRESH_START = 2001;
    private static final int REFRESH_INI = 2002;

    private FBUser user;
    private GridAdapter adapter;
    private GridView gridView;
    private TextView titleView;
    private ProgressBar progressBar;
    /**
     * albums and bitmaps are parallel lists: bitmaps.get(i) is the cover of albums.get(i), or null
     * while it is not loaded. The merge code adds and removes entries at the same index in both
     * lists.
     */
    private ArrayList<FBAlbum> albums;

    private ArrayList<Bitmap> bitmaps;
    private HashMap<String, ArrayList<FBAlbum>> userAlbums;
    private HashMap<String, ArrayList<Bitmap>> userAlbumBitmaps;
    /**
     * Positions whose cover load is queued or running, stored as decimal strings such as "4".
     * getView skips a marked position, so redraws during a load do not queue it twice.
     */
    private ArrayList<String> loadList;
    private ImageButton refresh;
    /**
     * True when a tap on the refresh button may start a fetch. REFRESH_START clears it, and
     * REFRESH_INI or MSG_ERROR_MSG sets it again.
     */
    private boolean canRefresh;

    /**
     * Pixel size of each cover image, set in onCreate to the column width minus 20.
     */
    private int picHeight;
    private int picWidth;

    private GoogleAnalytic googleAnalytic;

    private ExecutorService pool;

    private HandsetInfo handsetInfo;
    private ImageAsyncTask imageAsyncTask = null;
    /**
     * Set after any cover download throws; getView then queues no new loads until onResume or
     * onPause resets it.
     */
    private boolean netErrorOrSDCardFull = false;
    /**
     * Set in onPause and cleared in onResume. DownloadThumb polls it between network and file
     * steps, so a running download stops early and yields no bitmap.
     */
    private boolean cancelDownload = false;
    private DownloadThumb downloadPicture;
    /**
     * Counts retries of the album-list fetch after IO or JSON errors. It is only ever incremented,
     * so the limit of three applies for the whole life of this activity instance.
     */
    private int tryNum = 0;
    private String TAG = FacebookAlbumActivity.class.getSimpleName();

    /**
     * Three loader slots, where null means free. getView fills the first free slot and
     * setLoaderNull frees it, so at most three cover loads run at once, matching the pool of three
     * threads.
     */
    ImageAsyncTask loader1;
    ImageAsyncTask loader2;
    ImageAsyncTask loader3;

    /**
     * Finds a fetched album in albums by exact ID and returns true if it is there, so the caller
     * does not append it. When the cover photo changed, the old bitmap is cleared, the load mark
     * is dropped and the cached .thumb is deleted, so the next getView downloads the new cover.
     * Example: album "A" at index 2 with its cover changed from X to Y gives bitmaps[2] = null,
     * removes "2" from loadList and deletes A.thumb.
     */
    private boolean albumIsExist(FBAlbum album)
    {
        boolean result = false;
        for (int i = 0; i < albums.size(); i++)
        {
            if (albums.get(i).ID.equals(album.ID))
            {
                mHandler.sendEmptyMessage(HandsetInfo.MSG_PROGRESS_BAR_STOP);
                if (!albums.get(i).cover_photo.equals(album.cover_photo))
                {
                    Log.i("pulse", album.name);
                    bitmaps.set(i, null);

                    albums.get(i).cover_photo = album.cover_photo;

                    albums.get(i).getAlbumCoverPhotoLink();
                    loadList.remove("" + i);
                    File file = new File("/mnt/sdcard/kodakTmp/tmp/" + album.ID + ".thumb");
                    if (file.exists())
                        file.delete();
                }
                result = true;
                break;
            }

        }

        return result;
    }

    /**
     * Drops albums that are no longer in the fetched list. The first pass collects albums with no
     * matching ID in tempAlbums. The second pass removes each of them from both lists after
     * un-choosing their photos. loadList is cleared first because removals shift positions, so the
     * old position marks would point at the wrong cells.
     */
    private void removeNotExistAlbums(ArrayList<FBAlbum> tempAlbums)
    {
        Log.i("refresh", "removeNotExistAlbums");
        ArrayList<FBAlbum> notExistAlbums = new ArrayList<FBAlbum>();
        boolean same = false;
        loadList.clear();
        for (int i = 0; i < albums.size(); i++)
        {
            for (int j = 0; j < tempAlbums.size(); j++)
            {
                if (albums.get(i).ID.endsWith(tempAlbums.get(j).ID))
                {
                    same = true;
                    break;
                }

            }
            if (!same)
            {
                Log.i("abc", "add not exist photo: " + albums.get(i).ID);
                notExistAlbums.add(albums.get(i));
            }
            same = false;

        }

        ArrayList<FBAlbum> copyAlbums;
        for (FBAlbum album : notExistAlbums)
        {
            copyAlbums = albums;

            for (int i = 0; i < copyAlbums.size(); i++)
            {
                if (copyAlbums.get(i).ID.endsWith(album.ID))
                {
                    removeAlbumPhotos(album);
                    albums.remove(i);
                    bitmaps.remove(i);
                }
            }

        }
        getTabActivity().updateBar();

    }

    /**
     * For each chosen photo in the album, this un-chooses it, unmarks its tmp .jpg in the image
     * manager, and removes it from the user, album and global chosen collections. A photo still
     * downloading also decrements FacebookPhotoActivity.pathNum. One pass over the loaded photos
     * does it; an entry that is not flagged chosen there is left as it is.
     */
    private void removeAlbumPhotos(FBAlbum album)
    {
        ArrayList<FBPhoto> chosenPhotos = (ArrayList) PicFlickApp.getChosenAlbumPhotos().get(album.ID);
        if (chosenPhotos != null && chosenPhotos.size() > 0)
        {
            ArrayList<FBPhoto> chosenAlbumPhotos = (ArrayList) PicFlickApp.getChosenAlbumPhotos().get(album.ID);
            ArrayList<FBPhoto> chosenUserPhotos = (ArrayList) PicFlickApp.getChosenProfilePhotos().get(user.ID);
            Log.i("abc", "Album ID: " + album.ID);

            ArrayList<FBPhoto> fbphotos = (ArrayList) ((HashMap) PicFlickApp.getAlbumPhotos().get(user.ID)).get(album.ID);

            if (fbphotos != null)
            {
                for (int i = 0; i < fbphotos.size(); i++)
                {
                    if (fbphotos.get(i).isChosen)
                    {
                        fbphotos.get(i).isChosen = false;
                        Log.i("abc", "-------------------------------------------------------");
                        Log.i("abc", "Chosen Photo ID: " + fbphotos.get(i).ID);

                        getTabActivity().imageManager.markFacebookImage(PicFlickApp.getBucketID(), "/mnt/sdcard/kodakTmp/tmp/"
                                + fbphotos.get(i).ID + ".jpg");
                        if (fbphotos.get(i).downloadState == FBPhoto.DOWNLOAD_ONGOING)
                        {
                            FacebookPhotoActivity.pathNum--;
                        }

                        chosenUserPhotos.remove(fbphotos.get(i));
                        chosenAlbumPhotos.remove(fbphotos.get(i));
                        PicFlickApp.getChosenPhotos().remove(fbphotos.get(i));
                        Log.i("abc", "Removed");
                        Log.i("abc", "chosenUserPhotos size: " + chosenUserPhotos.size());
                        Log.i("abc", "chosenAlbumPhotos size: " + chosenAlbumPhotos.size());

                    }
                }

                PicFlickApp.getChosenAlbumPhotos().put(album.ID, chosenAlbumPhotos);
                PicFlickApp.getChosenProfilePhotos().put(user.ID, chosenUserPhotos);
                Log.i("abc", "static chosenUserPhotos size: " + PicFlickApp.getChosenAlbumPhotos().size());
            }

        }

    }

    /**
     * Asks the user object to fetch its album list, with a listener that reports progress and
     * results. It is called from RunnableRetriveWorker threads. UI work in the callbacks therefore
     * goes through mHandler or runOnUiThread, and a retry starts a new worker that calls this
     * method again.
     */
    private void retriveAlbumAction()
    {
        user.retriveAlbumList(new IRetriveListener()
        {

            @Override
            public void onStart()
            {
                Log.i(TAG, "*************onStart");
            }

            @Override
            public void onError(int error)
            {
                Log.i("aaa", "*************onError stop:" + error);

                // An error code that matches none of the cases does nothing: no message appears
                // and canRefresh stays false.
                switch (error)
                {
                    case HandsetInfo.ON_MALFORMED_URL_EXCEPTION:
                    case HandsetInfo.ON_FILE_NOT_FOUND_EXCEPTION:
                    case HandsetInfo.ON_FACEBOOK_ERROR:
                    {
                        // The unknown-error text carries a "{0}" placeholder, which is replaced
                        // with the numeric error code.
                        errorMSG = getString(R.string.msg_error_msg_unknow_error).replace("{0}", error + "");
                        mHandler.sendEmptyMessage(HandsetInfo.MSG_ERROR_MSG);
                        break;
                    }
                    case HandsetInfo.ON_IO_EXCEPTION:
                    {
                        // IO and JSON errors are retried in a new worker up to three times, counted
                        // by tryNum. After that, IO shows the internet-error text and JSON the
                        // unknown-error text.
                        if (tryNum < 3)
                        {

                            new Thread(new RunnableRetriveWorker()).start();
                            tryNum++;
                        }
                        else
                        {
                            errorMSG = getString(R.string.text_internet_error);
                            mHandler.sendEmptyMessage(HandsetInfo.MSG_ERROR_MSG);
                        }
                        break;
                    }

                    case HandsetInfo.JSON_EXCEPTION:
                    {
                        if (tryNum < 3)
                        {
                            new Thread(new RunnableRetriveWorker()).start();
                            tryNum++;
                        }
                        else
                        {
                            errorMSG = getString(R.string.msg_error_msg_unknow_error).replace("{0}", error + "");
                            mHandler.sendEmptyMessage(HandsetInfo.MSG_ERROR_MSG);
                        }
                        break;
                    }
                }
            }

            @Override
            public void onComplete(final ArrayList<FBObject> result, Boolean fromLocal)
            {
                // The grid reads albums and bitmaps, so the result is merged on the UI thread.
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        Log.i(TAG, "*************onComplete" + result.size());

                        // The merge below still runs on an empty result. removeNotExistAlbums then
                        // finds no match for any album, so every album shown before is removed.
                        if (result.size() == 0)
                        {
                            errorMSG = getString(R.string.msg_no_albums);
                            mHandler.sendEmptyMessage(HandsetInfo.MSG_ERROR_MSG);
                        }
                        ArrayList<FBAlbum> tempAlbums = new ArrayList<FBAlbum>();
                        for (FBObject object : result)
                        {
                            if (object instanceof FBAlbum)
                            {
                                FBAlbum album = (FBAlbum) object;
                                tempAlbums.add(album);
                                if (!albumIsExist(album))
                                {
                                    albums.add(album);
                                    bitmaps.add(null);
                                }
                                if (imageAsyncTask == null)
                                {
                                    Log.i(TAG, "*************onComplete stop");
                                    mHandler.sendEmptyMessage(HandsetInfo.MSG_PROGRESS_BAR_STOP);
                                }
                            }
                        }
                        removeNotExistAlbums(tempAlbums);

                        // After the merge, the grid is redrawn, the list is stored in PicFlickApp
                        // for this user so a new activity instance can reuse it, and the refresh
                        // button is enabled again.
                        mHandler.sendEmptyMessage(HandsetInfo.MSG_FLUSH_DATA);
                        PicFlickApp.getUserAlbums().put(user.ID, albums);
                        mHandler.obtainMessage(REFRESH_INI).sendToTarget();
                    }
                });
            }

        });

    }

    /**
     * Created during activity construction on the main thread, so its messages are handled there.
     * Background threads post here to change views.
     */
    private Handler mHandler = new Handler()
    {

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case HandsetInfo.MSG_FLUSH_DATA:
                    adapter.notifyDataSetChanged();
                    break;
                case HandsetInfo.MSG_PROGRESS_BAR_START:
                    progressBar.setVisibility(View.VISIBLE);
                    break;
                case HandsetInfo.MSG_PROGRESS_BAR_STOP:
                    progressBar.setVisibility(View.INVISIBLE);
                    break;
                // errorMSG is read when the message is handled, not when it is sent, so the toast
                // shows the text written last before handling.
                case HandsetInfo.MSG_ERROR_MSG:
                {
                    canRefresh = true;
                    refresh.setImageResource(R.drawable.ic_menu_refresh3);
                    progressBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(getApplicationContext(), errorMSG, Toast.LENGTH_SHORT).show();
                    break;
                }

                case REFRESH_START:

                    // canRefresh is false while a fetch runs, so repeated taps start only one
                    // worker. It is set back by REFRESH_INI or by MSG_ERROR_MSG.
                    if (canRefresh)
                    {
                        canRefresh = false;
                        refresh.setImageResource(R.drawable.ic_menu_refresh2);
                        new Thread(new RunnableRetriveWorker()).start();
                    }
                    break;
                case REFRESH_INI:
                    if (albums.size() >= 0)
                    {
                        canRefresh = true;
                        refresh.setImageResource(R.drawable.ic_menu_refresh3);
                    }
                    break;
            }
        }

    };

    /**
     * Supplies one cell per entry in albums. Cells are identified only by their position.
     */
    private class GridAdapter extends BaseAdapter
    {

        Context context;
        LayoutInflater factory;

        private GridAdapter(Context c)
        {
            context = c;
            factory = LayoutInflater.from(context);
        }

        public int getCount()
        {
            Log.i(TAG,"getCount albums:" + albums.size()+",bitmaps:"+bitmaps.size() );
            return albums.size();
        }

        public Object getItem(int position)
        {
            Log.i(TAG,"getItem albums:"+position);
            // Returns the position itself rather than the album; the click listener looks the
            // album up in albums.
            return position;
        }

        public long getItemId(int position)
        {
            return position;
        }

        class ViewHolder
        {
            ImageView image;
            TextView text;
            CircleView circleView;
        }

        /**
         * Reuses a recycled cell through its ViewHolder. It shows the loaded cover or a
         * placeholder and may queue a load for the cover. It then shows or hides the count of
         * chosen photos for the album.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            Log.i("refresh", "getView");
            ViewHolder holder;

            if (convertView == null)
            {
                convertView = factory.inflate(R.layout.grid_item_photo_library, null);
                holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.textViewGrid1);
                holder.image = (ImageView) convertView.findViewById(R.id.imageView1);
                holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.image.setLayoutParams(new FrameLayout.LayoutParams(picWidth, picHeight));
                holder.circleView = (CircleView) convertView.findViewById(R.id.circle1);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.text.setText(albums.get(position).name);
            if (bitmaps.get(position) != null)
            {
                holder.image.setImageBitmap(bitmaps.get(position));
            }
            else
            {
                holder.image.setImageResource(R.drawable.icon_photo);
                // A load is queued only if the position is not marked, no download has failed
                // since the last resume, and a loader slot is free. If all three slots are busy,
                // the cell keeps the placeholder until a finished loader calls
                // notifyDataSetChanged, which runs getView again.
                if (!loadList.contains("" + position) && !netErrorOrSDCardFull)
                {
                    Log.i(TAG, "getview start:" + position);
                    if (loader1 == null)
                    {
                        // The mark is added before the task is executed, so a redraw while the
                        // load is running does not queue it again.
                        loadList.add("" + position);
                        loader1 = new ImageAsyncTask(albums.get(position).getAlbumCoverPhotoLink(), "" + position, "loader1", albums.get(position).ID);
                        mHandler.sendEmptyMessage(HandsetInfo.MSG_PROGRESS_BAR_START);
                        pool.execute(loader1);
                    }
                    else if (loader2 == null)
                    {
                        loadList.add("" + position);
                        loader2 = new ImageAsyncTask(albums.get(position).getAlbumCoverPhotoLink(), "" + position, "loader2", albums.get(position).ID);
                        mHandler.sendEmptyMessage(HandsetInfo.MSG_PROGRESS_BAR_START);
                        pool.execute(loader2);
                    }
                    else if (loader3 == null)
                    {
                        loadList.add("" + position);
                        loader3 = new ImageAsyncTask(albums.get(position).getAlbumCoverPhotoLink(), "" + position, "loader3", albums.get(position).ID);
                        mHandler.sendEmptyMessage(HandsetInfo.MSG_PROGRESS_BAR_START);
                        pool.execute(loader3);
                    }
                }
            }
            // The badge shows the size of the album's chosen-photo list, and it is hidden when
            // there is no entry for the album, the entry is null or the list is empty.
            String id = albums.get(position).ID;
            if (PicFlickApp.getChosenAlbumPhotos() != null)
            {
                if (PicFlickApp.getChosenAlbumPhotos().containsKey(id))
                    if (PicFlickApp.getChosenAlbumPhotos().get(id) != null)
                    {
                        if (((ArrayList) PicFlickApp.getChosenAlbumPhotos().get(id)).size() > 0)
                        {
                            holder.circleView.setVisibility(View.VISIBLE);
                            holder.circleView.setNum(((ArrayList) PicFlickApp.getChosenAlbumPhotos().get(id)).size());
                        }
                        else
                        {
                            holder.circleView.setVisibility(View.INVISIBLE);
                        }
                    }
                    else
                    {

                        holder.circleView.setVisibility(View.INVISIBLE);
                    }
                else
                {
                    holder.circleView.setVisibility(View.INVISIBLE);
                }
            }

            return convertView;
        }
    }

    /**
     * A cover download run on the pool. It frees its loader slot when it ends and, unless it was
     * cancelled with nothing loaded, stores its bitmap on the UI thread.
     */
    class ImageAsyncTask implements Runnable
    {

        String loadLink;
        int position;
        String name;
        String id;

        /**
         * The parameters are, in order: cover link, grid position as a decimal string, loader slot
         * name and album ID. Integer.parseInt turns "3" into 3.
         */
        private ImageAsyncTask(String... params)
        {
            downloadPicture = new DownloadThumb();
            loadLink = params[0];
            position = Integer.parseInt(params[1]);
            name = params[2];
            id = params[3];
        }

        Bitmap bitmap;

        /**
         * Frees the slot with the given name. Any name other than "loader1" or "loader2" frees
         * loader3.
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
         * Downloads on a pool thread. On an IOException, the text of the exception picks the
         * message: "No space left" gives the SD-full text, "Permission denied" gives the
         * no-SD-card text, and any other text gives the internet-error text.
         */
        @Override
        public void run()
            
        {
            try
            {
                Log.i(TAG, "doInBackground download000");
                bitmap = downloadPicture.downloadImageFromURL(loadLink, id);
            }
            catch (IOException e1)
            {
                Log.i(TAG,"download thumbnail failed:" + e1.getLocalizedMessage());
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

                // This flag stops getView from queueing further loads, so one failure does not
                // start a burst of failing downloads.
                netErrorOrSDCardFull = true;
                bitmap = null;

            }
            // A cancelled load with no bitmap only frees its slot and does not touch the lists or
            // views.
            if (cancelDownload && bitmap == null)
            {
                Log.i(TAG,"cancel download 4");
                setLoaderNull(name);
            }
            else
            {
                runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        setLoaderNull(name);

                        Log.i(TAG,"*************onPostExecute stop" + position);
                        // A null bitmap without an exception, for example after OutOfMemoryError
                        // in convertToBitmap, only drops the mark. The next getView then queues
                        // the cover again, because netErrorOrSDCardFull is still false.
                        if (bitmap == null)
                        {
                            loadList.remove(position + "");
                        }

                        // The progress bar is hidden only once all three slots are free.
                        if (loader1 == null && loader2 == null && loader3 == null)
                        {
                            mHandler.sendEmptyMessage(HandsetInfo.MSG_PROGRESS_BAR_STOP);
                        }
                        
                        // A refresh may have moved or removed the album since the task was
                        // scheduled, so its position is looked up again by its ID. An album that
                        // is gone has -1, which throws and just clears the load mark.
                        try
                        {
                            int index = -1;
                            for (int i = 0; i < albums.size(); i++)
                            {
                                if (albums.get(i).ID.equals(id))
                                {
                                    index = i;
                                }
                            }
                            bitmaps.set(index, bitmap);
                        }
                        catch (Exception e)
                        {
                            loadList.remove(position + "");

                            return;
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Loads album covers through a file cache at /mnt/sdcard/kodakTmp/tmp/<album ID>.thumb. It
     * checks cancelDownload between steps and returns null once it sees the flag set.
     */
    public class DownloadThumb
    {
        // by albumId
        public Bitmap downloadImageFromURL(String url, String ID) throws IOException
        {
            Bitmap bitmap = null;

            // A cached file is decoded at full size without sampling. If it cannot be decoded, it
            // is deleted and null is returned, so the next attempt finds no file and downloads the
            // cover again.
            File file = new File("/mnt/sdcard/kodakTmp/tmp/" + ID + ".thumb");
            if (file.exists())
            {
                bitmap = BitmapFactory.decodeFile("/mnt/sdcard/kodakTmp/tmp/" + ID + ".thumb");
                if (bitmap == null)
                {
                    Log.e("", "file exists null:" + ID);
                    file.delete();

                }
            }
            else
            {
                HttpEntity entity;
                entity = getHttpEntity(url);
                // getHttpEntity returns null when it sees cancelDownload. This check then skips
                // writing anything to the cache file.
                if (cancelDownload)
                {
                    Log.i(TAG,"cancel download 2");

                }
                else
                {

                    String filePath = getImageBytesStream(entity, ID);

                    if (cancelDownload)
                    {
                        Log.i(TAG,"cancel download 3");

                    }
                    else
                    {
                        // Decodes the file just written with downsampling. A null path from a
                        // cancelled copy is never decoded, because the check above catches the
                        // same flag.
                        bitmap = convertToBitmap(filePath);
                    }
                }
            }

            return bitmap;
        }

        /**
         * Decodes in two passes: the first reads only the image bounds, and the second decodes
         * with a sample size of the longer side divided by 256, clamped to 1..2. Example: 1024x768
         * gives 1024/256 = 4, clamped to 2, so the bitmap is 512x384. 200x150 gives 0, raised to
         * 1, so the image is full size.
         */
        private Bitmap convertToBitmap(String filePath)
        {
            Bitmap bitmap = null;

            try
            {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, options);
                options.inJustDecodeBounds = false;
                if (options.outWidth > options.outHeight)
                {
                    options.inSampleSize = options.outWidth / 256;
                }
                else
                {
                    options.inSampleSize = options.outHeight / 256;
                }
                Log.i(TAG,"sample:" + options.inSampleSize);
                if (options.inSampleSize <= 0)
                    options.inSampleSize = 1;
                if (options.inSampleSize > 2)
                    options.inSampleSize = 2;
                bitmap = BitmapFactory.decodeFile(filePath, options);

            }
            catch (OutOfMemoryError e)
            {
                bitmap = null;
                Log.i(TAG,"bitmap OutOfMemoryError***************");
                e.printStackTrace();
            }


            return bitmap;
        }

        /**
         * Runs one GET with a new DefaultHttpClient. It returns null when cancelDownload is seen
         * before or after the request. IOExceptions from execute and from a non-200 status
         * propagate to ImageAsyncTask.run.
         */
        private HttpEntity getHttpEntity(String url) throws IOException
        {

            HttpEntity entity = null;
            Log.i("aaaa", "album:" + url);
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpGet request = new HttpGet(url);
            if (cancelDownload)
            {
                Log.i(TAG,"cancel download 0");

            }
            else
            {
                HttpResponse response = httpClient.execute(request);
                if (cancelDownload)
                {
                    Log.i(TAG,"cancel download 0.1");

                }
                else
                {
                    int responseCode = response.getStatusLine().getStatusCode();
                    // A non-200 status fails the download, so an error body is never cached.
                    if (responseCode != HttpURLConnection.HTTP_OK)
                    {
                        Log.e("DownloadPicture", "Request URL failed, error code =" + responseCode);
                        throw new IOException("HTTP " + responseCode);
                    }
                    if (cancelDownload)
                    {
                        Log.i(TAG,"cancel download 1");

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
         * Creates the cache directory and copies the response body into <ID>.thumb. It returns the
         * file path only after the whole body is written, and a failed read propagates its
         * IOException.
         */
        private String getImageBytesStream(HttpEntity entity, String ID) throws IOException
        {
            Log.i("aaa", "getImageBytesStream");

            InputStream inputStream = null;

            BitmapManager.createDir();

            String filePath = "/mnt/sdcard/kodakTmp/tmp/" + ID + ".thumb";

            File outputFile = new File(filePath);
            FileOutputStream fileOutput = new FileOutputStream(outputFile);
            boolean complete = false;

            try
            {
                inputStream = entity.getContent();

                byte[] buffer = new byte[1024];
                int bufferLength = 0;

                // Copies 1 KB at a time and checks cancelDownload after every chunk. On cancel it
                // returns null, and the finally block still closes both streams and deletes the
                // part that was written, as after a failed read.
                while ((bufferLength = inputStream.read(buffer)) != -1)
                {
                    fileOutput.write(buffer, 0, bufferLength);
                    if (cancelDownload)
                    {
                        Log.i(TAG,"cancel download read bytes");
                        return null;
                    }
                }
                complete = true;

            }
            finally
            {
                if (fileOutput != null)
                {
                    fileOutput.close();
                }
                if (inputStream != null)
                {
                    inputStream.close();
                }
                if (!complete)
                {
                    outputFile.delete();
                }
            }
            // The file is complete here and is kept as the cache for later calls of
            // downloadImageFromURL.
            return filePath;
        }
    }

    /**
     * Sizes the grid from the screen width. Example: a width of 720 gives columns of 240 and
     * covers of 220x220. It reuses this user's albums from PicFlickApp when they exist, and
     * otherwise starts a fetch. The REFRESH_INI message is queued, so it runs after onCreate
     * returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_library_grid);

        MainTabActivity mainTabActivity = (MainTabActivity) getParent();
        googleAnalytic = mainTabActivity.googleAnalytic;
        handsetInfo = mainTabActivity.handsetInfo;

        user = PicFlickApp.getFacebookUser();

        albums = new ArrayList<FBAlbum>();
        bitmaps = new ArrayList<Bitmap>();
        gridView = (GridView) findViewById(R.id.photoLibraryGrid);
        titleView = (TextView) findViewById(R.id.titleTextView);
        titleView.setText(user.name);
        progressBar = (ProgressBar) findViewById(R.id.progress_small_title);
        loadList = new ArrayList<String>();
        int columcount = 3;
        int columnWidth = handsetInfo.screenWidth / columcount;
        gridView.setColumnWidth(columnWidth);
        gridView.setNumColumns(columcount);
        gridView.setHorizontalSpacing(20);
        gridView.setVerticalSpacing(18);

        picHeight = picWidth = columnWidth - 20;

        adapter = new GridAdapter(FacebookAlbumActivity.this);
        // The shared maps are created and registered in PicFlickApp when absent, so later activity
        // instances find them.
        if (PicFlickApp.getUserAlbums() != null)
        {
            userAlbums = PicFlickApp.getUserAlbums();
        }
        else
        {
            userAlbums = new HashMap<String, ArrayList<FBAlbum>>();
            PicFlickApp.setUserAlbums(userAlbums);
        }
        if (userAlbums.containsKey(user.ID))
        {

            // HashMap.get returns the stored list itself, so later edits to albums and bitmaps
            // also change the lists held in PicFlickApp.
            albums = userAlbums.get(user.ID);

            if (PicFlickApp.getUserAlbumsBitmaps() != null)
            {
                if (PicFlickApp.getUserAlbumsBitmaps().containsKey(user.ID))
                {
                    userAlbumBitmaps = PicFlickApp.getUserAlbumsBitmaps();
                    if (userAlbumBitmaps.get(user.ID) != null)
                        bitmaps = userAlbumBitmaps.get(user.ID);
                }
                else
                {
                    userAlbumBitmaps = new HashMap<String, ArrayList<Bitmap>>();
                }
            }
            else
            {
                userAlbumBitmaps = new HashMap<String, ArrayList<Bitmap>>();
                PicFlickApp.setUserAlbumsBitmaps(userAlbumBitmaps);
            }

        }
        else
        {
            userAlbumBitmaps = new HashMap<String, ArrayList<Bitmap>>();
            if (PicFlickApp.getUserAlbumsBitmaps() == null)
            {
                PicFlickApp.setUserAlbumsBitmaps(userAlbumBitmaps);

            }

            // A fetch runs here only when no albums are cached for this user; otherwise the user
            // starts one with the refresh button.
            new Thread(new RunnableRetriveWorker()).start();
        }

        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // Hands the tapped album to PicFlickApp, which passes it to the photo screen
                // opened next.
                PicFlickApp.setAlbum(albums.get(position));
                if (imageAsyncTask != null)
                    stopAsync();
                PicFlickApp.caller = "FacebookPhoto";
                jump2Activity(FacebookPhotoActivity.class);
            }
        });

        refresh = (ImageButton) findViewById(R.id.refresh_button);
        refresh.setVisibility(View.VISIBLE);
        refresh.setImageResource(R.drawable.ic_menu_refresh2);
        refresh.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                mHandler.obtainMessage(REFRESH_START).sendToTarget();

            }
        });

        mHandler.obtainMessage(REFRESH_INI).sendToTarget();
        googleAnalytic.trackPageView("FacebookAlbumActivity");

    }

    /**
     * Creates a new pool of three threads on each resume, because onPause shut the last one down
     * and a shut-down executor rejects new tasks. It clears both flags so loads can run again, and
     * it reattaches the adapter detached in onPause.
     */
    @Override
    protected void onResume()
    {

        super.onResume();
        PicFlickApp.caller = "FacebookAlbum";
        netErrorOrSDCardFull = false;
        cancelDownload = false;
        gridView.setAdapter(adapter);
        
        pool = Executors.newFixedThreadPool(3);
        adapter.notifyDataSetChanged();
    }

    /**
     * Saves the cover list under the user ID, so a new instance reuses the loaded bitmaps. It then
     * sets cancelDownload so running downloads stop, detaches the adapter and stops the pool.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        netErrorOrSDCardFull = false;
        PicFlickApp.getUserAlbumsBitmaps().put(user.ID, bitmaps);
        cancelDownload = true;
        gridView.setAdapter(null);
        stopAsync();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
    }

    /**
     * Back always opens the profile screen instead of the default back behaviour.
     */
    @Override
    public void onBackPressed()
    {
        jump2Activity(FacebookProfileActivity.class);
    }

    /**
     * shutdownNow drops tasks still waiting in the queue and interrupts running ones. loadList is
     * cleared so covers that did not finish are queued again by getView after resume.
     */
    private void stopAsync()
    {
        pool.shutdown();
        pool.shutdownNow();
        loadList.clear();

    }

    /**
     * Body of a fetch thread. It shows the progress bar through mHandler, because it runs off the
     * UI thread, and then starts the album-list request.
     */
    private class RunnableRetriveWorker implements Runnable
    {
        @Override
        public void run()
        {
            Log.i(TAG, "*************run start");
            mHandler.sendEmptyMessage(HandsetInfo.MSG_PROGRESS_BAR_START);
            retriveAlbumAction();
        }

    }

}
