/*
 * Shows a grid of photo thumbnails for one queue entry: the chosen pictures still pending, or the
 * failed or sent tasks of the group named by the UUID extra. onCreate takes the shared managers
 * from the parent MainTabActivity and sizes square cells from the screen width. It then fills the
 * header through updateListData and attaches ImageAdapter, which reads the uuid, status,
 * imageInfos and taskList fields that updateListData sets. Task and media observer callbacks post
 * messages to handler, so list reloads and view changes run on the thread that created it. The
 * resend button calls dealWithTasks, which sends pending pictures or restarts tasks and moves on
 * to the sending detail screen.
 */
package com.vallenor.picflick;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vallenor.media.BitmapManager;
import com.vallenor.media.ImageManager;
import com.vallenor.picflick.task.EKTaskBase;
import com.vallenor.picflick.task.TaskManager;
import com.vallenor.picflick.task.TaskObserver;
import com.vallenor.picflick.view.CheckedImageView;
import com.vallenor.structure.ImageInfo;
import com.vallenor.structure.SortableHashMap;
import com.vallenor.structure.TaskClassify;
import com.vallenor.utility.GoogleAnalytic;
import com.vallenor.utility.HandsetInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TaskDetailActivity extends NavigationActivity 
	implements TaskObserver, ImageManager.MediaObserver{

	private final static String tag = "TaskDetailActivity";
	/**
	 * onCreate resets these to 3 columns and 20 px spacing before any layout uses them.
	 */
	private int columnCounts = 4;
	private int horizontalSpacing = 8;
	/**
	 * Side length of each square grid cell, set in onCreate from the screen width.
	 */
	private int picwidth;
	private int picheight;
	private GoogleAnalytic googleAnalytic;
	private String pendingViewName = "QueuePendingView";
	private String sentViewName = "QueueSentView";
	private String failedViewName = "QueueFailedView";

	/**
	 * updateListData returns one of these, and onCreate uses it to pick the page-view name to
	 * track.
	 */
	private static final int VIEW_TYPE_PENDING = 0;
	private static final int VIEW_TYPE_SENT = 1;
	private static final int VIEW_TYPE_FAILED = 2;
	
	private TaskManager taskManager;
	/**
	 * Starts empty; updateListData points it at the failed or completed list of the selected task
	 * group.
	 */
	private List<EKTaskBase> taskList = new ArrayList<EKTaskBase>();
	private ImageAdapter adapter;
	private ImageManager imageManager;
	private HandsetInfo handsetInfo;
	private BitmapManager bitmapManager;
	private MainTabActivity parent;
	/**
	 * The image manager's chosen pictures, used by the adapter only in the "Pending" mode.
	 */
	private List<ImageInfo> imageInfos;
	
	private TextView taskStatus;
	private Button resendButton;
	private TextView taskInfo;
	private TextView taskTime;
	private ProgressBar progressBar;
	
	/**
	 * Compared with EKTaskBase.TASK_STATUS_FAILED and TASK_STATUS_DONE to choose which task list
	 * and icons to show.
	 */
	private int status;
	// Without extras the screen shows the pending photos.
	private String uuid = "Pending";
	
	private final int PENDINGTASK = 0;
    private final int SENTTASK = 1;
    private final int FAILEDTASK = 2;
    
    /**
     * Separate from handler further down; the observer callbacks post only to handler, never to
     * this one.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case PENDINGTASK:
                
                break;
            case SENTTASK:
    
                break;
            case FAILEDTASK:
    
               
            default:
                break;
            }
        }
    };
    
	@Override
	protected void onNewIntent(Intent intent) {
		// drop the current list before the new intent is handled
		taskList.clear();
		super.onNewIntent(intent);
	}
	
	@Override
	public boolean equals(Object o) {
		// Any two instances compare equal whatever their state, so equality-based collection
		// lookups such as List.remove or contains match any instance of this class.
		return o!= null && o instanceof TaskDetailActivity;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_detail_layout);
		// The activity must be hosted by a MainTabActivity; every manager here is borrowed from it
		// rather than created.
		parent = (MainTabActivity)getParent();
		googleAnalytic = parent.googleAnalytic;
		taskManager = parent.taskManager;		
		imageManager = parent.imageManager;
		// The media observer stays registered from creation to destruction, while the task
		// observer is only registered between onResume and onPause.
		imageManager.addObserver(this);
		handsetInfo = parent.handsetInfo;
		bitmapManager = parent.bitmapManager;
		columnCounts = 3;
		horizontalSpacing = 20;

		GridView gridview = (GridView) findViewById(R.id.photoGridView);
		progressBar = (ProgressBar) findViewById(R.id.progress_small_title);
		
		gridview.setNumColumns(columnCounts);
		gridview.setHorizontalSpacing(horizontalSpacing);
		gridview.setVerticalSpacing(horizontalSpacing - 2);
		Display d = getWindowManager().getDefaultDisplay();
		int screenwidth = d.getWidth();
		// Example: a 480 px wide screen with 3 columns gives 160 px columns, and subtracting the
		// 20 px spacing gives 140 px square cells.
		int columnwidth = screenwidth / columnCounts;
		gridview.setColumnWidth(columnwidth);
		picwidth = picheight = columnwidth - horizontalSpacing;
		
		taskStatus = (TextView)findViewById(R.id.taskStatus);
		taskInfo = (TextView)findViewById(R.id.taskInfo);
		taskTime = (TextView)findViewById(R.id.taskTime);
		
		((TextView) findViewById(R.id.titleTextView)).setText(R.string.text_menu_queue);
		resendButton = (Button)findViewById(R.id.button_resend_task);
		resendButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Log.i("abc","resend");
				dealWithTasks();
				parent.hideBar(true);
			}
		});
		
		// Must run after the views are looked up, because it writes the header texts and hides or
		// shows resendButton and the info fields.
		int type = updateListData();
		
        // Created after updateListData so that getCount already sees the chosen list or the
        // selected task list.
        adapter = new ImageAdapter(this);     
		gridview.setAdapter(adapter);
		
		switch (type) {
		case VIEW_TYPE_PENDING:
			googleAnalytic.trackPageView(pendingViewName);
			break;
		case VIEW_TYPE_SENT:
			googleAnalytic.trackPageView(sentViewName);
			break;
		case VIEW_TYPE_FAILED:
			googleAnalytic.trackPageView(failedViewName);
			break;
		default:
			break;
		}
	}
	@Override
	protected void onResume() {		 
		// Task events are only received while the screen is in the foreground.
		taskManager.addObserver(this);
		super.onResume();
	}		
	
	@Override
	protected void onPause() {
		taskManager.removeObserver(this);
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		imageManager.removeObserver(this);
		super.onDestroy();
	}
	
	/**
	 * Reads the "UUID" and "Status" extras. A failed status selects failed tasks and a done
	 * status selects sent tasks. Any other status, or no extras, returns VIEW_TYPE_PENDING.
	 * Whenever extras exist, UUID must be present, because uuid.equals is called on it.
	 */
	private int updateListData(){
		imageInfos = imageManager.getChosenList();
		// Stays VIEW_TYPE_PENDING when there are no extras, the group is unknown, or the status is
		// neither failed nor done.
		int type = 0;
		Intent intent = getIntent();
		if(intent != null){
			
			Bundle bundle = intent.getExtras();
			if(bundle != null){
				uuid = bundle.getString("UUID");
				status = bundle.getInt("Status");
				if(uuid.equals("Pending")){
					taskStatus.setText(getResources().getString(R.string.queuelist_pending) + 
							" (" + imageManager.getChosenCount() + ")");
					taskInfo.setVisibility(View.GONE);
					taskTime.setVisibility(View.GONE);
					type = VIEW_TYPE_PENDING;
					resendButton.setVisibility(View.INVISIBLE);
					parent.hideBar(false);
				} else {
					SortableHashMap<String, TaskClassify> taskDictionary = taskManager.tasksByUUID();
					TaskClassify taskClassify = taskDictionary.get(uuid);
					// An unknown UUID leaves taskList and the header texts unchanged.
					if(taskClassify != null){
						if(status == EKTaskBase.TASK_STATUS_FAILED){
							taskList = taskClassify.failedTask;
							taskStatus.setText(getResources().getString(R.string.queuelist_failed) + " (" 
									+ taskList.size() + ")");
							if(taskList.size() > 0){
								String str = getResources().getString(R.string.queuelist_txt_failed);
								// The device name comes from the first task, while the shown time
								// comes from the createdTime of the last task.
								taskInfo.setText(str + " " + taskList.get(0).deviceName);
								// createdTime is passed to Date, which reads it as milliseconds
								// since the epoch.
								Date date = new Date(taskList.get(taskList.size() - 1).createdTime);
								Locale locale = getResources().getConfiguration().locale;
								boolean is24 = android.text.format.DateFormat.is24HourFormat(this);
								String strDate = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT, locale).format(date);
								SimpleDateFormat timeFormat = null;
								// For 15:05 this gives " 03:05 PM" in 12-hour mode or " 15:05 " in
								// 24-hour mode, and the leading space separates it from the short
								// date.
								if (!is24){
									timeFormat = new SimpleDateFormat(" hh:mm a");
								}else{
									timeFormat = new SimpleDateFormat(" HH:mm ");
								}
								String strTime = timeFormat.format(date);
								taskTime.setText(strDate + strTime);
							}
							type = VIEW_TYPE_FAILED;
						} else if(status == EKTaskBase.TASK_STATUS_DONE){
							// Same header layout as the failed branch, but it uses the completed
							// tasks and the sent strings.
							taskList = taskClassify.completeTask;
							taskStatus.setText(getResources().getString(R.string.queuelist_sent) + " (" + taskList.size() + ")");
							
							if(taskList.size() > 0){
								String str = getResources().getString(R.string.queuelist_txt_sent);
								taskInfo.setText(str + " " + taskList.get(0).deviceName);
								Date date = new Date(taskClassify.completeTask.get(taskClassify.completeTask.size() - 1).createdTime);
								Locale locale = getResources().getConfiguration().locale;
								boolean is24 = android.text.format.DateFormat.is24HourFormat(this);
								String strDate = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT, locale).format(date);
								SimpleDateFormat timeFormat = null;
								if (!is24){
									timeFormat = new SimpleDateFormat(" hh:mm a");
								}else{
									timeFormat = new SimpleDateFormat(" HH:mm ");
								}
								String strTime = timeFormat.format(date);
								taskTime.setText(strDate + strTime);
							}
							type = VIEW_TYPE_SENT;
						}
					}
				}
			}
		}
		return type;
	}
	
	private void restartSentTasks(){
		new Thread() {
            @Override
            public void run() {
            	Log.i(tag, "restartSentTasks");
            	// Runs on its own thread, so the notification thread and the screen change below
            	// go ahead without waiting for the resend to finish.
            	taskManager.resendCompletedTasks(uuid);
            }
        }.start();
		parent.startNotificationThread();
		jump2Activity(SendingTaskDetailActivity.class);
	}
	
	private void restartFailedTasks(){
		new Thread() {
            @Override
            public void run() {
            	Log.i(tag, "restartFailedTasks");
            	// Retries the group's failed tasks off the UI thread; the screen switches right
            	// away, as with the sent tasks.
            	taskManager.retryFailedTask(uuid);
            }
        }.start();
		parent.startNotificationThread();
		jump2Activity(SendingTaskDetailActivity.class);
	}
	
	private void sendPictures() {
		getTabActivity().sendPictures();
	}
	
	public void dealWithTasks() {
		// For "Pending", this flags MainTabActivity to send and hands off the chosen pictures.
		// A failed status retries failed tasks, a done status resends completed ones, and any
		// other status does nothing.
		if(uuid.equals("Pending")){			
			// The static flag is set before the hand-off so that MainTabActivity sees the request
			// when sendPictures runs.
			MainTabActivity.willSend = true;
			sendPictures();
		} else {
			if(status == EKTaskBase.TASK_STATUS_FAILED){
				restartFailedTasks();
			} else if(status == EKTaskBase.TASK_STATUS_DONE){
				restartSentTasks();
			}
		}
	}
	
	
	
	class ImageAdapter extends BaseAdapter {
        
        public ImageAdapter(Context c) {
            ctx = c;
        }
        
        
        public int getCount() {
        	// The data source follows the mode: the chosen pictures for "Pending", otherwise the
        	// task list chosen by status.
        	if (uuid.equals("Pending")){
        		return imageInfos.size();
        	} else {
        		return taskList.size();
        	}
            
        }
        
        public Object getItem(int position) {
            return taskList.get(position);
        }
        
        public long getItemId(int position) {
            return position;
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {
        	CheckedImageView ci;
            if (convertView == null) {           
                // A new cell gets the mark icon for the current mode: none when pending, the
                // failed icon for failed tasks, or the select icon for sent ones.
                ci = new CheckedImageView(ctx);
                if (uuid.equals("Pending")){
                	ci.setCheckedMarkImage(null);
                } else if(status == EKTaskBase.TASK_STATUS_FAILED){
                	ci.setCheckedMarkImage(BitmapFactory.decodeResource(getResources(), R.drawable.failed_icon));
                } else if(status == EKTaskBase.TASK_STATUS_DONE){
                    ci.setCheckedMarkImage(BitmapFactory.decodeResource(getResources(), R.drawable.icon_select));
                }
                ci.setLayoutParams(new GridView.LayoutParams(picwidth, picheight));
            } else {
            	ci = (CheckedImageView)convertView;
            }
            
            Bitmap bitmap;
            if(uuid.equals("Pending")){
				ImageInfo imageInfo = imageInfos.get(position);
				if(imageInfo == null)
					return null;
				// Pending pictures get their thumbnails from the content resolver, while task
				// cells look them up in the image manager by bucket id and image URL.
				bitmap = imageInfo.getThumbnail(getContentResolver(), true);
             } else {
	            EKTaskBase ts = taskList.get(position);
	            String bucketId = ts.bucketId;
	    		String url = ts.imageUrl;
	    		bitmap = imageManager.getThumbnail(bucketId, url);
            }
            
            if (bitmap == null)
            	bitmap = bitmapManager.getBadThumbLarge();
            ci.setImageBitmap(bitmap);
            ci.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Every cell is drawn checked.
            ci.setChecked(true);
            return ci;
            
        }
        

        
        Context ctx;
    }
	
	@Override
	public void onBackPressed() {
		// Back restores the parent's bar and returns to the queue list instead of finishing this
		// activity.
		parent.hideBar(false);
		jump2Activity(QueueListActivity.class);
	}
	
	
    //TaskObserver functions
    //=========================================================================
	public void onTaskBegin(long taskID) {
	
	}


	public void onTaskCancelled(long taskID) {
		// Cancel, failure and finish all post to handler, which rebuilds the list on the handler's
		// thread.
		handler.obtainMessage(TASK_CANCEL).sendToTarget();
	}


	public void onTaskFailed(long taskID, int errorCode) {
		handler.obtainMessage(TASK_FAILED).sendToTarget();
	}


	public void onTaskFinished(long taskID) {
		handler.obtainMessage(TASK_FINISH).sendToTarget();
	}


	public void onTaskNeedWait(long taskID) {
		
	}


	public void onTaskProgress(long taskID, long current) {

	}
	
	/**
	 * Task end events reload the data and refresh the grid, while media load and sort events
	 * switch the small progress bar on and off.
	 */
	public Handler handler = new Handler(){
    	@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			case TASK_FAILED:
			case TASK_FINISH:
			case TASK_CANCEL:{				
				
				// Re-reads the intent extras and the task manager's current grouping, so the
				// counts and task lists reflect the latest state before the grid refreshes.
				updateListData();
				adapter.notifyDataSetChanged();
				break;
			}
			case MEDIA_LOAD_BEGIN:			case MEDIA_SORT_BEGIN:
				progressBar.setVisibility(View.VISIBLE);
				break;
			case MEDIA_LOAD_END:			case MEDIA_SORT_END:
				progressBar.setVisibility(View.INVISIBLE);
				// The grid is refreshed once loading or sorting ends, so the pending thumbnails
				// pick up the new media.
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};


	//MediaObverser interfaces
	public void onMediaLoadBegin() {
		// Each media callback only posts a message, and handler makes the view changes.
		handler.obtainMessage(MEDIA_LOAD_BEGIN).sendToTarget();
	}
	public void onMediaLoadEnd() {
		Log.i("aaa", "TaskDetailActivity onMediaLoadEnd");
		handler.obtainMessage(MEDIA_LOAD_END).sendToTarget();
	}
	public void onMediaSortBegin() {
		handler.obtainMessage(MEDIA_SORT_BEGIN).sendToTarget();
	}
	public void onMediaSortEnd() {
		handler.obtainMessage(MEDIA_SORT_END).sendToTarget();
	}
}
