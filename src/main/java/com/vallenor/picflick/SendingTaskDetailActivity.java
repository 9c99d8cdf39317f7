/*
 * Shows the images still being sent as a grid of thumbnails, each with its own progress bar, along
 * with the device name of the first task and a button that cancels every sending task. Task and
 * media observer callbacks only post a message code to a handler, so all UI work runs on the
 * thread that built the handler. The handler re-reads the task list from the task manager and
 * redraws the grid. After a media-end, finish, cancel, failure or progress event, an empty list
 * makes the screen stop observing images and switch to the queue list. Shared services come from
 * the parent tab activity, and observers are added in onResume and removed in onPause.
 */
package com.vallenor.picflick;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallenor.media.BitmapManager;
import com.vallenor.media.ImageManager;
import com.vallenor.picflick.task.EKTaskBase;
import com.vallenor.picflick.task.TaskManager;
import com.vallenor.picflick.task.TaskObserver;
import com.vallenor.utility.GoogleAnalytic;
import com.vallenor.utility.HandsetInfo;

import java.util.Vector;

public class SendingTaskDetailActivity extends NavigationActivity implements TaskObserver, ImageManager.MediaObserver {
    private static final String tag = SendingTaskDetailActivity.class.getSimpleName();

    /**
     * Small title spinner, made visible while media loads or sorts and hidden again when that
     * ends.
     */
    private ProgressBar progressBar;
    private BitmapManager bitmapManager;

    private TextView tvAddress, taskStatus;
    private ImageAdapter adapter;
    /**
     * Replaced by updateData on each event; the adapter reads whatever list this holds at draw
     * time.
     */
    private Vector<EKTaskBase> sendingTasks;

    /**
     * Both defaults are overwritten in onCreate with 3 columns and 20-pixel spacing before the
     * grid uses them.
     */
    private int columncounts = 4;
    private int horizontalspacing = 8;

    private TaskManager taskManager;
    private HandsetInfo handsetInfo;
    private GoogleAnalytic googleAnalytic;
    private ImageManager imageManager;
    /**
     * Square cell size in pixels, computed in onCreate from the screen width and needed by getView
     * before any cell is built.
     */
    private int picwidth, picheight;

    /**
     * Builds one cell per entry of the outer sendingTasks, so its count changes whenever
     * updateData swaps the list.
     */
    class ImageAdapter extends BaseAdapter {
        Context context;

        public ImageAdapter(Context c) {
            context = c;
        }

        public int getCount() {
            return sendingTasks.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return 0;
        }

        // build a thumbnail cell with a progress bar for each sending task
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.i(TAG, "getView position:" + position);
            RelativeLayout layout;
            ImageView iv;
            ProgressBar pb;
            // Fresh cells get fixed child ids so that a recycled cell can find its image and bar
            // again in the else branch.
            if (convertView == null) { // if it's not recycled, initialize some
                                       // attributes
                layout = new RelativeLayout(context);
                iv = new ImageView(context);
                iv.setId(39392);
                iv.setLayoutParams(new GridView.LayoutParams(picwidth, picheight));
                layout.setLayoutParams(new AbsListView.LayoutParams(picwidth, picheight));
                pb = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
                Drawable progressdrawable = getResources().getDrawable(R.drawable.progressbar_drawable);
                pb.setProgressDrawable(progressdrawable);
                pb.setId(39393);
                pb.setProgress(0);
                layout.addView(iv);

                // The bar is 90% of the cell wide and 15% high, offset 5% from the left and 70%
                // from the top; with a 220-pixel cell it is 198 by 33 at (11, 154).
                RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams((int) (0.9f * picwidth),
                        (int) (0.15f * picheight));
                p.setMargins((int) (0.05f * picwidth), (int) (0.7f * picheight), 0, 0);
                layout.addView(pb, p);
            }
            else {
                layout = (RelativeLayout) convertView;
                iv = (ImageView) layout.findViewById(39392);
                pb = (ProgressBar) layout.findViewById(39393);
            }
            Bitmap bitmap = null;
            EKTaskBase ts = sendingTasks.elementAt(position);
            // A null task gets the large placeholder thumbnail and zero progress instead of
            // failing.
            if (ts != null) {
                String bucketId = ts.bucketId;
                String url = ts.imageUrl;
                bitmap = imageManager.getThumbnail(bucketId, url);
            }
            if (bitmap == null) {
                bitmap = bitmapManager.getBadThumbLarge();
            }
            iv.setImageBitmap(bitmap);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            int p = 0;
            // The task's progress is truncated to int, and the bar's range is not set here, so it
            // is read against the bar's default maximum.
            if (ts != null) p = (int) ts.progress;
            pb.setProgress(p);
            return layout;
        }
    }

    /**
     * Each message code stands for one observer callback; the message carries no task id or value,
     * so every case re-reads state itself.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // media
                case MEDIA_LOAD_BEGIN: {
                    progressBar.setVisibility(View.VISIBLE);
                }
                    break;

                case MEDIA_LOAD_END: { // falls through to refresh the list
                    Log.i(TAG, "MEDIA_LOAD_END");
                }
                // Reached from MEDIA_LOAD_END by fall-through; hides the spinner, redraws the
                // grid, and leaves for the queue list once nothing is left to send.
                case MEDIA_SORT_END: {
                    progressBar.setVisibility(View.INVISIBLE);
                    updateData();
                    adapter.notifyDataSetChanged();
                    if (sendingTasks.size() == 0) {
                        Log.i(TAG, "MEDIA_SORT_END");
                        imageManager.removeObserver(SendingTaskDetailActivity.this);
                        jump2Activity(QueueListActivity.class);
                    }

                }
                    break;
                case MEDIA_SORT_BEGIN: {
                    progressBar.setVisibility(View.VISIBLE);
                }
                    break;

                // sendtask
                case TASK_BEGIN:
                // Begin and wait only refresh the data and show the first task's device name; the
                // grid is not redrawn here.
                case TASK_WAIT: {
                    updateData();
                    if (sendingTasks.size() > 0) {
                        tvAddress.setText(sendingTasks.get(0).deviceName);
                    }
                }
                    break;
                case TASK_CANCEL:
                case TASK_FAILED:
                // Any end state clears the address line; leaving also calls the parent's
                // hideBar(false), which the media path does not.
                case TASK_FINISH: {
                    updateData();
                    tvAddress.setText("");
                    adapter.notifyDataSetChanged();
                    if (sendingTasks.size() == 0) {
                        Log.i(TAG, "TASK_CANCEL");
                        imageManager.removeObserver(SendingTaskDetailActivity.this);
                        parent.hideBar(false);
                        jump2Activity(QueueListActivity.class);
                    }
                }
                    break;
                // Each progress callback re-reads the list and redraws every cell, not just the
                // one whose task moved.
                case TASK_PROGRESS: {
                    updateData();
                    adapter.notifyDataSetChanged();
                    if (sendingTasks.size() == 0) {
                        Log.i(TAG, "TASK_PROGRESS");
                        imageManager.removeObserver(SendingTaskDetailActivity.this);
                        parent.hideBar(false);
                        jump2Activity(QueueListActivity.class);
                    }
                }
                    break;
            }
        }
    };
    private String TAG = SendingTaskDetailActivity.class.getSimpleName();
    private String viewName = "QueueSendingView";

    MainTabActivity parent;
    private boolean hideBar = false;

    /**
     * Filled from the launching intent's extras, but onResume then overwrites caller with the
     * app-wide value.
     */
    private String caller = null;
    private Bundle otherInfo = null;

    protected void onCreate(android.os.Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.task_detail_sending);
        Log.i(TAG, "onCreate");
        // The activity must be hosted inside MainTabActivity: any other parent fails the cast, and
        // a null parent fails on the next line.
        parent = (MainTabActivity) getParent();

        googleAnalytic = parent.googleAnalytic;
        taskManager = parent.taskManager;
        handsetInfo = parent.handsetInfo;
        bitmapManager = parent.bitmapManager;
        imageManager = parent.imageManager;

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                caller = bundle.getString("Caller");
                otherInfo = bundle.getBundle("OtherInfo");
            }
        }

        // Loads the task list before the adapter exists, so getCount has a list on the first
        // layout.
        updateData();
        columncounts = 3;
        horizontalspacing = 20;

        GridView gridview = (GridView) findViewById(R.id.photogridview);
        progressBar = (ProgressBar) findViewById(R.id.progress_small_title);

        gridview.setNumColumns(columncounts);
        gridview.setHorizontalSpacing(horizontalspacing);
        gridview.setVerticalSpacing(horizontalspacing - 2);
        // Example: a 720-pixel screen with 3 columns gives 240-pixel columns and 220-pixel square
        // thumbnails, with 18-pixel vertical spacing.
        Display display = getWindowManager().getDefaultDisplay();
        int screenwidth = display.getWidth();
        int columnwidth = screenwidth / columncounts;
        gridview.setColumnWidth(columnwidth);
        picwidth = columnwidth - horizontalspacing;
        picheight = picwidth;

        TextView textview = (TextView) findViewById(R.id.titleTextView);
        textview.setText(R.string.text_menu_queue);

        tvAddress = (TextView) findViewById(R.id.sendingAddress);
        tvAddress.setText("");
        taskStatus = (TextView) findViewById(R.id.taskStatus);
        String sendingStr = getResources().getString(R.string.queuelist_sending2);
        taskStatus.setText(sendingStr);
        Button cancelButton = (Button) findViewById(R.id.bt_sending_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.w("SendingTaskDetailActivity", "Cancel All Sending Tasks");
                taskManager.cancelAllSendingTasks();
                parent.hideBar(false);
                // Posts TASK_CANCEL itself, so the grid refreshes and the screen leaves when the
                // list is now empty, without waiting for the task manager's callbacks.
                handler.obtainMessage(TASK_CANCEL).sendToTarget();
            }
        });
        adapter = new ImageAdapter(this);
        gridview.setAdapter(adapter);
        googleAnalytic.trackPageView(viewName);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, "onNewIntent");
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                caller = bundle.getString("Caller");
                otherInfo = bundle.getBundle("OtherInfo");
            }
        }
        updateData();
    }

    @Override
    protected void onResume() {
        imageManager.addObserver(this);
        // Keeps the previous screen's caller value and then marks this screen as the caller for
        // whichever screen comes next.
        caller = PicFlickApp.caller;
        PicFlickApp.caller = "SendingTask";
        taskManager.addObserver(this);
        if (taskManager.getSendingTasks().size() > 0) {
            EKTaskBase tb = taskManager.getSendingTasks().get(0);
            // Only a sending task sets the address text; any other status leaves it as it is.
            switch (tb.status) {

                case EKTaskBase.TASK_STATUS_SENDING: {
                    tvAddress.setText(tb.deviceName);
                }
                    break;
            }
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Both observers are dropped while paused, so events during that time are not seen;
        // onResume re-reads the first task's status instead.
        imageManager.removeObserver(this);
        taskManager.removeObserver(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        imageManager.removeObserver(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed");
        imageManager.removeObserver(this);
        parent.hideBar(false);
        jump2Activity(QueueListActivity.class);
    }

    /**
     * Every instance of this class equals every other instance of it, whatever its state.
     */
    public boolean equals(Object obj) {
        return (obj != null) && (obj instanceof SendingTaskDetailActivity);
    }

    /**
     * Takes the task manager's current list as is; nothing here copies it.
     */
    public void updateData() {
        sendingTasks = taskManager.getSendingTasks();
    }

    /**
     * Each observer callback only posts its message code; task ids, error codes and progress
     * values are dropped here.
     */
    public void onTaskBegin(long taskId) {
        handler.obtainMessage(TASK_BEGIN).sendToTarget();
    }

    public void onTaskCancelled(long taskId) {
        handler.obtainMessage(TASK_CANCEL).sendToTarget();
    }

    public void onTaskFailed(long taskId, int errorCode) {
        handler.obtainMessage(TASK_FAILED).sendToTarget();
    }

    public void onTaskFinished(long taskId) {
        handler.obtainMessage(TASK_FINISH).sendToTarget();
    }

    public void onTaskNeedWait(long taskId) {
        handler.obtainMessage(TASK_WAIT).sendToTarget();
    }

    public void onTaskProgress(long taskId, long progress) {
        handler.obtainMessage(TASK_PROGRESS).sendToTarget();
    }

    public void onMediaLoadBegin() {
        handler.obtainMessage(MEDIA_LOAD_BEGIN).sendToTarget();
    }

    public void onMediaLoadEnd() {
        handler.obtainMessage(MEDIA_LOAD_END).sendToTarget();
    }

    public void onMediaSortBegin() {
        handler.obtainMessage(MEDIA_SORT_BEGIN).sendToTarget();
    }

    public void onMediaSortEnd() {
        handler.obtainMessage(MEDIA_SORT_END).sendToTarget();
    }

}
