/*
 * Shows the send queue as a list: one optional row for images chosen but not yet sent, one
 * optional row for tasks now sending, then one row per device and status for failed or finished
 * tasks. The activity takes its managers from the parent tab activity and registers as an observer
 * of task and media events. Each event is posted to a handler, which rebuilds the row data and
 * refreshes the adapter. The adapter and the click listener both map a list position to a row
 * using the same arithmetic on pendingRow, the sending entry and taskLists. For example, with one
 * pending row, two sending tasks and taskRowCount 3, there are five rows: position 0 is pending, 1
 * is sending, and 2 to 4 read taskLists indexes 0 to 2.
 */
package com.vallenor.picflick;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vallenor.media.BitmapManager;
import com.vallenor.media.ImageManager;
import com.vallenor.picflick.task.EKTaskBase;
import com.vallenor.picflick.task.TaskManager;
import com.vallenor.picflick.task.TaskObserver;
import com.vallenor.picflick.view.SwipeListView;
import com.vallenor.structure.ImageInfo;
import com.vallenor.structure.SortableHashMap;
import com.vallenor.structure.TaskClassify;
import com.vallenor.utility.GoogleAnalytic;
import com.vallenor.utility.HandsetInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class QueueListActivity extends NavigationActivity implements TaskObserver,
		ImageManager.MediaObserver

{


	
	/**
	 * Tag used for log.
	 */
   
	private String TAG = QueueListActivity.class.getSimpleName();
	private static final String tag = QueueListActivity.class.getSimpleName();
	/**
	 * Treats every QueueListActivity instance as equal to every other, so any collection that
	 * compares with equals matches whichever instance is present.
	 */
	public boolean equals(Object o) {
		Log.i(TAG, "equals" + o);
		return (o!=null && o instanceof QueueListActivity);
	}
	
	
	/**
	 * Created in onCreate after updateData, because getCount reads sendingTasks and would fail on
	 * the still-null vector if built earlier.
	 */
	private QueueAdapter adapter;

	private String caller = null;
	private Bundle otherInfo = null;

	/**
	 * Either 0 or 1, set by updatePendingRow from the chosen image count.
	 */
	private int pendingRow = 0;
	/**
	 * Rows for failed or finished tasks, summed per device by updateTaskRow rather than taken from
	 * taskLists.size().
	 */
	private int taskRowCount = 0;

	/**
	 * Entries persist across updates; updateTaskRow appends only lists not already present, and
	 * removeDeviceTask drops lists that have become empty.
	 */
	private List<SwippeTaskList> taskLists = new ArrayList<QueueListActivity.SwippeTaskList>();
	private ArrayList<SwippeTaskList> sendingTaskLists;

	private View sendButton;

	private MainTabActivity parent;
	private TaskManager taskManager;
	private ImageManager imageManager;
	private List<ImageInfo> bucket;

	private Vector<EKTaskBase> sendingTasks;

	private GoogleAnalytic googleAnalytic;
	private String viewName = "QueueHomeView";
	private ProgressBar progressBar;
	private HandsetInfo handsetInfo;

	private BitmapManager bitmapManager;

	 /**
	  * Holds the tasks of one device that share a status; isSwipped is only read when logging in
	  * printTaskList.
	  */
	 class SwippeTaskList{
		public List<EKTaskBase> tasks;
		public boolean isSwipped;
		public SwippeTaskList(List<EKTaskBase> tasks,boolean isSwipped){
			this.tasks=tasks;
			this.isSwipped=isSwipped;
			
		}
		public SwippeTaskList(List<EKTaskBase> tasks){
			this.tasks=tasks;
			this.isSwipped=false;
		}
	}
	@Override
	protected void onNewIntent(Intent intent) {
		Log.i(TAG, "onNewIntent");
		updateData();
		adapter.notifyDataSetChanged();
		super.onNewIntent(intent);

	}

	@Override
	protected void onResume() {
		taskManager.addObserver(this);
		updateHint();

		// The previous screen's caller is read before it is overwritten with "QueueList", so
		// onBackPressed can return to that screen; a resume after a pause keeps it.
		if (!"QueueList".equals(PicFlickApp.caller)) {
			caller = PicFlickApp.caller;
		}
		PicFlickApp.caller = "QueueList";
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

	class QueueAdapter extends BaseAdapter {
		private final String tag = QueueAdapter.class.getSimpleName();

		private LayoutInflater mInflater;

		public QueueAdapter(Context context) {
			mInflater = LayoutInflater.from(context);

		}

		/**
		 * Adds exactly one row for all sending tasks together, however many there are.
		 */
		@Override
		public int getCount() {
			int sendingNumber = getSendingTaskNumber();
			if (sendingNumber == 0)
				return taskRowCount + pendingRow;
			else
				return taskRowCount + pendingRow + 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.i(TAG, "getView");
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.task_item_two, null);
				// Returning false leaves the touch unconsumed, so the list still receives clicks
				// and swipes.
				convertView.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						
						return false;
					}
				});
			}

			ImageView imgV = (ImageView) convertView
					.findViewById(R.id.ThumbnailImage);
			TextView statusText = (TextView) convertView
					.findViewById(R.id.StatusText);
			TextView deviceText = (TextView) convertView
					.findViewById(R.id.DeviceText);
			TextView timeText = (TextView) convertView
					.findViewById(R.id.TimeText);

			int sendingNumber = getSendingTaskNumber();
			int sendEntryNum = sendingNumber == 0 ? 0 : 1;

			// Every position except the pending row at 0 goes through this branch; when pendingRow
			// is 0, position 0 can be the sending row or the first task row.
			if (pendingRow == 0 || position != 0) {

				if (position == pendingRow + 0 && sendingNumber != 0) {
					String sending = getResources().getString(
							R.string.queuelist_sending2);
					statusText.setText(sending);

					// The sending row's thumbnail comes from the first sending task only.
					EKTaskBase task = sendingTasks.elementAt(0);

					String bucketId = task.bucketId;
					String url = task.imageUrl;

					Bitmap bitmap = imageManager.getThumbnail(bucketId, url);
					if (bitmap == null) {
						bitmap = bitmapManager.getBadThumbLow();
					}

					imgV.setImageBitmap(bitmap);
					imgV.setScaleType(ImageView.ScaleType.CENTER_CROP);
					deviceText.setText("");
					timeText.setText("");
				} else if (position < pendingRow + taskRowCount + sendEntryNum) {

					// Subtracts the pending and sending rows to get the taskLists index, e.g.
					// position 3 with both present reads index 1.
					List<EKTaskBase> tsL = taskLists.get(position - pendingRow
							- sendEntryNum).tasks;
					if (tsL != null && tsL.size() != 0) {
						String bucketId = tsL.get(0).bucketId;
						String url = tsL.get(0).imageUrl;

						Bitmap bitmap = imageManager
								.getThumbnail(bucketId, url);
						if (bitmap == null) {
							bitmap = bitmapManager.getBadThumbLow();
						}

						imgV.setImageBitmap(bitmap);
						imgV.setScaleType(ImageView.ScaleType.CENTER_CROP);

						String sendto = "";
						// A status other than failed or done leaves the status text as the
						// recycled view had it.
						if (tsL.get(0).status == EKTaskBase.TASK_STATUS_FAILED) {
							String failed = getResources().getString(
									R.string.queuelist_failed);
							sendto = getResources().getString(
									R.string.queuelist_txt_failed);
							statusText.setText(failed + " (" + tsL.size() + ")");
						} else if (tsL.get(0).status == EKTaskBase.TASK_STATUS_DONE) {
							String sent = getResources().getString(
									R.string.queuelist_sent);
							sendto = getResources().getString(
									R.string.queuelist_txt_sent);
							statusText.setText(sent + " (" + tsL.size() + ")");
						}

						boolean is24hour = DateFormat.is24HourFormat(QueueListActivity.this);

						deviceText
								.setText(sendto + " " + tsL.get(0).deviceName);

						// The time shown is the creation time of the last task in the group; the
						// date uses the locale's short format and the time follows the device's 12
						// or 24 hour setting.
						Date date = new Date(tsL.get(tsL.size() - 1).createdTime);
						Locale locale = getResources().getConfiguration().locale;
						java.text.DateFormat fm = java.text.DateFormat
								.getDateInstance(java.text.DateFormat.SHORT,
										locale);

						String datestr = fm.format(date);
						SimpleDateFormat fmt;
						if (is24hour == false)
							fmt = new SimpleDateFormat(" hh:mm a");
						else
							fmt = new SimpleDateFormat(" HH:mm ");

						String timestr = fmt.format(date);

						timeText.setText(datestr + timestr);
						
					}

				}
			} else {
				String pending;
				// With an empty chosen list the recycled row's image and texts are not reset.
				if (bucket.size() > 0) {
					ImageInfo imageInfo = bucket.get(0);
					Bitmap bitmap = imageInfo
							.getThumbnail(getContentResolver(), true);
				
					if (bitmap == null) {
						bitmap = bitmapManager.getBadThumbLow();
					}

					imgV.setImageBitmap(bitmap);
					imgV.setScaleType(ImageView.ScaleType.CENTER_CROP);

					pending = getResources()
							.getString(R.string.queuelist_pending);
					statusText.setText(pending + " ("
							+ imageManager.getChosenCount() + ")");

					deviceText.setText("");
					timeText.setText("");

				}

			}
			return convertView;
		}
	}

	/**
	 * Needs to be hosted inside MainTabActivity, since the cast of getParent and the shared
	 * managers, analytics and bar control all come from it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.queue_list_layout);
		Log.i(TAG, "onCreate");
		parent = (MainTabActivity) getParent();
		googleAnalytic = parent.googleAnalytic;

		taskManager = parent.taskManager;
		imageManager = parent.imageManager;
		// Registered here and removed in onDestroy, so media events arrive for the whole life of
		// the activity, unlike task events.
		imageManager.addObserver(this);
		handsetInfo = parent.handsetInfo;

		bitmapManager = parent.bitmapManager;

		
		parent.hideBar(false);

		updateData();

		SwipeListView listView = (SwipeListView) findViewById(R.id.queueListView);

		

		
		adapter = new QueueAdapter(this);
		listView.setAdapter(adapter);

		progressBar = (ProgressBar) findViewById(R.id.progress_small_title);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Bundle bundle = new Bundle();

				int sendingNumber = getSendingTaskNumber();
				int sendEntryNum = sendingNumber == 0 ? 0 : 1;

				// Uses the same position layout as getView; the pending row opens the detail
				// screen with the marker UUID "Pending" and status 0.
				if (pendingRow > 0 && position == 0) {
					bundle.putString("UUID", "Pending");
					bundle.putInt("Status", 0);
					jump2ActivityWithExtras(TaskDetailActivity.class, bundle);

				} else if (position == pendingRow + 0 && sendingNumber != 0) {
					QueueListActivity.this.parent.hideBar(true);
					jump2Activity(SendingTaskDetailActivity.class);

				} else if (position < taskRowCount + pendingRow + sendEntryNum
						&& taskLists
								.size() > (position - pendingRow - sendEntryNum)
						&& taskLists.get(position - pendingRow - sendEntryNum).tasks
								.size() > 0) {

					bundle.putString("UUID",
							taskLists.get(position - pendingRow - sendEntryNum).tasks
									.get(0).deviceUUID);
					 bundle.putInt("Status",
					 taskLists.get(position-pendingRow-sendEntryNum).tasks.get(0).status);

					jump2ActivityWithExtras(TaskDetailActivity.class, bundle);

					QueueListActivity.this.parent.hideBar(true);

				}
			}
		});
		listView.setOnItemSwipeListener(new SwipeListView.OnItemSwipeListener() {
			@Override
			public void onItemSwipe(SwipeListView lv, int position,
					boolean isLeftToRight) {

			}
		});
		listView.setOnNothingClickListener(new SwipeListView.OnNothingClickListener() {

			@Override
			public void onNothingClick(SwipeListView lv) {

			}
		});

		TextView titleTv = (TextView) findViewById(R.id.titleTextView);

		titleTv.setText(R.string.text_menu_queue);
		googleAnalytic.trackPageView(viewName);
		
		
	}

	/**
	 * Synchronized on the activity together with updateTaskRow and getSendingTaskNumber.
	 */
	private synchronized void updatePendingRow() {

		Log.i(TAG, "updatePendingRow");

		if (imageManager.getChosenCount() > 0) {
			pendingRow = 1;
		} else {
			pendingRow = 0;
		}
	}

	/**
	 * The chosen list and sending tasks are fetched first, then the row counts, and the hint last,
	 * because the hint reads those counts.
	 */
	private void updateData() {

		Log.i(TAG, "updateData");

		bucket = imageManager.getChosenList();
		sendingTasks = taskManager.getSendingTasks();

		updatePendingRow();

		updateTaskRow();
		updateHint();
	}

	/**
	 * Reads the sending count fresh from the task manager instead of the cached sendingTasks
	 * vector; the hint shows only when all three counts are zero.
	 */
	private void updateHint() {

		TextView hint = (TextView) findViewById(R.id.no_task_in_queue);
		if ((taskRowCount + pendingRow + taskManager.getSendingTasksNumber()) == 0) {
			hint.setVisibility(View.VISIBLE);
		} else {
			hint.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Resets only the counter; taskLists keeps its earlier entries and only gains groups not yet
	 * present.
	 */
	private synchronized void updateTaskRow() {
		Log.i(TAG, "updateTaskRow");
		taskRowCount = 0;

		SortableHashMap<String, TaskClassify> taskMap = taskManager
				.tasksByUUID();

		ArrayList<String> keys = taskMap.keys();
		for (int i = 0; i < keys.size(); i++) {
			TaskClassify tc = taskMap.get(keys.get(i));

			// A device with any sending task contributes one row fewer, because all sending tasks
			// share the single sending row.
			taskRowCount += tc.size();
			if (tc.getSendingCount() > 0)
				taskRowCount--;

			// Failed and finished tasks of one device become two separate groups and so two rows.
			if ((tc.getFailedCount() > 0) && !isDeviceTaskAdded(tc.failedTask)) {
				taskLists.add(new SwippeTaskList( tc.failedTask));

			}

			if ((tc.getCompleteCount() > 0)
					&& !isDeviceTaskAdded(tc.completeTask)) {
				taskLists.add(new SwippeTaskList( tc.completeTask));

			}

		}
		removeDeviceTask();
		printTaskList();
	}

	private synchronized int getSendingTaskNumber() {
		Log.i(TAG, "getSendingTaskNumber");
		return sendingTasks.size();
	}

	/**
	 * Logs each group's device, status and swipe flag, then any sending groups.
	 */
	private void printTaskList() {
		Log.i(TAG, "printTaskList");
		for (int i = 0; i < taskLists.size(); i++) {
			String statusstr = "";

			SwippeTaskList temp = taskLists.get(i);
			if(temp==null||temp.tasks==null||temp.tasks.size()==0)
				continue;
			switch (temp.tasks.get(0).status) {
			case EKTaskBase.TASK_STATUS_FAILED:
				statusstr = "failed";
				break;
			case EKTaskBase.TASK_STATUS_DONE:
				statusstr = "sent";
				break;
			default:
				break;

			}
			String s =temp.isSwipped? " button showing":" button not showing";
			
			Log.i(tag, temp.tasks.get(0).deviceName + "----" + statusstr
					+ " tasks----" + s);
		}
		if(sendingTaskLists == null || sendingTaskLists.size() == 0) return;
		for(SwippeTaskList temp:sendingTaskLists){
			if(temp==null||temp.tasks==null||temp.tasks.size()==0)
				continue;
			Log.i(tag, temp.tasks.get(0).deviceName + "----"+"sending");
		}
	}

	/**
	 * A group counts as present when some stored group's first task has the same status and device
	 * UUID as this one's first task; null or empty input returns false.
	 */
	private boolean isDeviceTaskAdded(List<EKTaskBase> taskList) {
		Log.i(TAG, "isDeviceTaskAdded");
		if (taskList == null || taskList.size() == 0) {
			return false;
		}

		for (SwippeTaskList temp : taskLists) {

			if (temp.tasks.size() == 0) {
				continue;
			}

			if (taskList.get(0).status == temp.tasks.get(0).status) {
				if (taskList.get(0).deviceUUID
						.equals(temp.tasks.get(0).deviceUUID)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Drops groups whose task list is null or empty.
	 */
	private void removeDeviceTask() {
		Log.i(TAG, "removeDeviceTask");
		for (int i = 0; i < taskLists.size(); i++) {
			SwippeTaskList temp = taskLists.get(i);
			if (temp.tasks == null || temp.tasks.size() == 0) {
				taskLists.remove(i);
				// Steps the index back after removal so the element that shifted into slot i is
				// not skipped.
				i--;
			}
		}
		if(sendingTaskLists == null) return;
		// Uses the iterator's remove so the list is not changed behind the loop.
		Iterator<SwippeTaskList> sendingIT = sendingTaskLists.iterator();
		while(sendingIT.hasNext()){
			SwippeTaskList temp=sendingIT.next();
			if(temp.tasks == null || temp.tasks.size() == 0){
				sendingIT.remove();
			}
		}
		
	}

	/**
	 * Returns to the screen recorded in caller by onResume and clears the shared caller before
	 * leaving; "Edit" goes back only while images are still chosen, and any other or missing
	 * caller falls through to the photo library.
	 */
	@Override
	public void onBackPressed() {
		Log.i(TAG, "onBackPressed");

		if (caller != null && caller != "QueueList") {
			this.getTabActivity().hideBar(false);
			if (caller.equals("PhotoLibrary") == true) {
				PicFlickApp.caller = null;

				jump2Activity(PhotoLibraryActivity.class);
				return;
			} else if (caller.equals("Album") == true) {
				PicFlickApp.caller = null;
				jump2ActivityWithExtras(BucketPhotosActivity.class,
						PicFlickApp.bundle);
				return;
			} else if (caller.equals("FacebookProfile") == true) {
				PicFlickApp.caller = null;

				jump2Activity(FacebookProfileActivity.class);
				return;
			} else if (caller.equals("FacebookAlbum") == true) {
				PicFlickApp.caller = null;

				jump2Activity(FacebookAlbumActivity.class);
				return;
			}

			else if (caller.equals("FacebookPhoto") == true) {
				PicFlickApp.caller = null;

				jump2Activity(FacebookPhotoActivity.class);
				return;
			} else if (caller.equals("Edit") == true
					&& imageManager.getChosenCount() > 0) {
				PicFlickApp.caller = null;

				jump2Activity(ImageSwitchActivity.class);
				return;
			}

		}

		jump2Activity(PhotoLibraryActivity.class);
	}

	@Override
	public void onTaskBegin(long taskId) {

	}

	/**
	 * Task callbacks only post a message; the handler does the list update.
	 */
	@Override
	public void onTaskCancelled(long taskId) {
		handler.obtainMessage(TASK_CANCEL)
				.sendToTarget();

	}

	@Override
	public void onTaskFailed(long taskId, int errorCode) {
		handler.obtainMessage(TASK_FAILED)
				.sendToTarget();
	}

	@Override
	public void onTaskFinished(long taskId) {
		handler.obtainMessage(TASK_FINISH)
				.sendToTarget();
	}

	@Override
	public void onTaskNeedWait(long taskId) {

	}

	@Override
	public void onTaskProgress(long taskId, long progress) {

	}

	/**
	 * Created with the default constructor, it handles messages on the thread that built the
	 * activity; the media messages control the progress bar and the task messages only reload
	 * data, since a task change does not touch media loading.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// media load / sort begin
			case MEDIA_LOAD_BEGIN:
			case MEDIA_SORT_BEGIN:
				progressBar.setVisibility(View.VISIBLE);
				break;
			// media load / sort end
			case MEDIA_LOAD_END:
			case MEDIA_SORT_END:
				progressBar.setVisibility(View.INVISIBLE);
				updateData();
				adapter.notifyDataSetChanged();
				break;
			// task state callbacks
			case TASK_BEGIN:
			case TASK_FAILED:
			case TASK_FINISH:
			case TASK_CANCEL:
				updateData();
				adapter.notifyDataSetChanged();
				break;
			}
		}
	};

	@Override
	public void onMediaLoadBegin() {
		// A load or sort begin shows the progress bar; its end hides it and reloads the data.
		handler.obtainMessage(MEDIA_LOAD_BEGIN)
				.sendToTarget();

	}

	@Override
	public void onMediaLoadEnd() {
		handler.obtainMessage(MEDIA_LOAD_END).sendToTarget();

	}

	@Override
	public void onMediaSortBegin() {
		handler.obtainMessage(MEDIA_SORT_BEGIN)
				.sendToTarget();
	}

	@Override
	public void onMediaSortEnd() {
		handler.obtainMessage(MEDIA_SORT_END).sendToTarget();
	}

}
