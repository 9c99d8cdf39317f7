/*
 * Keeps a queue of image-sending tasks for devices, stores them through the task content provider,
 * and sends them one at a time from a background loop. Tasks are indexed by ID and grouped per
 * device UUID in TaskClassify buckets. Waiting tasks also sit in pendingList, which run() hands to
 * taskDispatcher about every two seconds. The dispatcher starts at most one send and records it in
 * sendingTask. The observer callbacks then remove the entry at taskIndex, update storage, notify
 * registered observers and may release a permit on PicFlickApp.semaphore; the methods that change
 * the lists hold this instance's lock.
 */
package com.vallenor.picflick.task;

import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.vallenor.app.LifeCycle;
import com.vallenor.media.BitmapManager;
import com.vallenor.picflick.PicFlickApp;
import com.vallenor.picflick.device.DeviceManager;
import com.vallenor.picflick.device.KodakDevice;
import com.vallenor.picflick.provider.PicFlick;
import com.vallenor.structure.EditParam;
import com.vallenor.structure.ImageInfo;
import com.vallenor.structure.SortableHashMap;
import com.vallenor.structure.TaskClassify;
import com.vallenor.utility.GoogleAnalytic;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskManager implements Runnable, TaskObserver, LifeCycle {

	private static final String tag = TaskManager.class.getSimpleName();
	/**
	 * Delay in milliseconds that onResume puts into waitTime before dispatching starts again.
	 */
	private static final long WAIT_TIME = 10000;

	private static final int MEGA_BYTE = 1024 * 1024;

	public static final String KEY_PRINT_NUM = "KEY_PRINT_NUM";
	public static final String KEY_PULSE_NUM = "KEY_PULSE_NUM";
	public static final String KEY_EASYSHARE_NUM = "KEY_EASYSHARE_NUM";
	public static final String KEY_IS_EDITED = "KEY_IS_EDITED";
	public static final String KEY_PRINT_SIZE = "KEY_PRINT_SIZE";
	public static final String KEY_ADD_TASK_RESULT = "KEY_ADD_TASK_RESULT";

	public static final int TASK_ADD_SUCCEED = 0;
	public static final int NO_SELECTED_IMAGE = 3;

	public static final int SOME_IMAGE_NOT_FOUND = 4;

	/**
	 * The one task whose send has started; while it is non-null, taskDispatcher starts nothing
	 * else, and callbacks clear it when their task ID matches.
	 */
	private EKTaskBase sendingTask;
	/**
	 * Position in pendingList of the task the dispatcher last examined. The completion callbacks
	 * remove the entry at this index, so it must still point at the sending task when they run;
	 * the dispatcher returns without advancing it after starting a send.
	 */
	private int taskIndex;

	private ExecutorService taskExecutor = Executors.newSingleThreadExecutor();
	private ExecutorService listUpdater = Executors.newSingleThreadExecutor();

	private final List<TaskObserver> observers = new ArrayList<TaskObserver>();

	/**
	 * Set by onDestroy to end both loops in run(); pauseNow makes each cycle skip dispatching.
	 */
	private boolean exitNow = false;
	private boolean pauseNow = false;

	/**
	 * Extra milliseconds to wait before the next dispatch, set by onResume and counted down by
	 * run().
	 */
	private long waitTime = 0;

	private Context context;

	private Uri taskUri = PicFlick.Task.CONTENT_URI;

	private DeviceManager deviceManager;

	/**
	 * Memory budget for rendering edited images: maxMemPerApp is the memory class in megabytes
	 * capped at 32, maxSize is a sixth of it rounded down, and maxRes is maxSize megabytes divided
	 * by bitmapConfig.
	 */
	private int maxRes = 0;
	private int maxMemPerApp = 0;
	private int maxSize = 0;
	
	private int bitmapConfig = BitmapManager.ARGB_8888;

	private PicFlickApp application;


	/**
	 * Every known task by ID, whatever its status.
	 */
	private SortableHashMap<Long, EKTaskBase> taskStoreByTaskID = new SortableHashMap<Long, EKTaskBase>();
	/**
	 * Per-device buckets of sending, complete and failed tasks, keyed by device UUID.
	 */
	private SortableHashMap<String, TaskClassify> taskStoreByUUID = new SortableHashMap<String, TaskClassify>();
	/**
	 * Waiting tasks in dispatch order; each dispatcher pass scans it from index 0.
	 */
	private Vector<EKTaskBase> pendingList = new Vector<EKTaskBase>();

	private GoogleAnalytic googleAnalytic;

	// Loads stored tasks but does not start the dispatcher thread.
	public TaskManager(Context context, DeviceManager deviceManager) {
		this.deviceManager = deviceManager; 
		this.context = context;

		ActivityManager activityManager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
		maxMemPerApp = activityManager.getMemoryClass();
		// A 48 MB memory class is capped to 32; 32 / 6 = 5.33 floors to 5, so maxRes is 5 *
		// 1048576 divided by bitmapConfig. A 16 MB class gives 2.
		if (maxMemPerApp > 32)
			maxMemPerApp = 32;
		maxSize = (int) (Math.floor(maxMemPerApp / 6F));

		maxRes = maxSize * MEGA_BYTE / bitmapConfig;
 
		loadTasks();
	}
	
	/**
	 * Sets up the same budget as the other constructor, but also keeps the analytics tracker. It
	 * starts run() on taskExecutor only after loadTasks, so the first pass sees the stored tasks.
	 */
	public TaskManager(Context context, DeviceManager deviceManager, GoogleAnalytic googleAnalytic) {
		this.deviceManager = deviceManager; 
		this.context = context;
		this.googleAnalytic = googleAnalytic;

		ActivityManager activityManager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
		maxMemPerApp = activityManager.getMemoryClass();
		if (maxMemPerApp > 32)
			maxMemPerApp = 32;
		maxSize = (int) (Math.floor(maxMemPerApp / 6F));

		maxRes = maxSize * MEGA_BYTE / bitmapConfig;
 
		loadTasks();
		taskExecutor.execute(this);
	}
	
	
	/**
	 * Later dispatcher passes look devices up in this manager.
	 */
	public void updateTaskManager(DeviceManager deviceManager) { 
		this.deviceManager = deviceManager;
	} 
	
	/**
	 * Adding the same observer twice makes it receive each event twice, since the list keeps
	 * duplicates.
	 */
	public void addObserver(TaskObserver observer) {
		Log.i(tag, "Add task observer: " + observer.getClass().getSimpleName());
		synchronized (observers) {
			observers.add(observer);
		}
	}
	
	
	public void removeObserver(TaskObserver observer) {
		Log.i(tag, "Remove task observer: " + observer.getClass().getSimpleName());
		synchronized (observers) {
			observers.remove(observer);
		}
	}

	
	/**
	 * Stops one task by ID, with the caller holding the lock. If it is the sending task, its
	 * sender is told to cancel and sendingTask is cleared, but its pendingList entry stays.
	 * Otherwise the matching pending task is cleaned, removed and its row deleted. Returns false
	 * when neither matches.
	 */
	private boolean cancelTask(long requiredTaskId) { 
		boolean foundRequiredTask = false;

		if (sendingTask != null) {
			if (sendingTask.getTaskId() == requiredTaskId) {
				EKSenderBase taskSender = sendingTask.getTaskSender();
				if (taskSender != null) {
					taskSender.cancelSending();
				}
				sendingTask = null; 
				foundRequiredTask = true;
			}
		}
		if (!foundRequiredTask) {
			for (int i = 0; i < pendingList.size(); i++) {
				EKTaskBase taskNow = pendingList.get(i);
				if (taskNow.getTaskId() == requiredTaskId) {
					taskNow.clean();
					pendingList.remove(i);
					context.getContentResolver().delete(taskUri, "taskid=?",
							new String[] { (taskNow.taskId + "") });
					return true;
				} 
			}
		}
		return foundRequiredTask;
	}

	
	@Override
	public void run() { 
		// Waits up to 36 half-second sleeps (18 s) before the first dispatch, checking exitNow
		// between sleeps.
		int countNum = 0; 
		try { 
			while ((!exitNow) && (countNum < 36)) { 
				countNum++;
				Thread.sleep(500L);
			}
		} catch (Exception localException) { 
			localException.printStackTrace();
		}  
		try {
			// An interrupt from shutdownNow throws InterruptedException, which is not a
			// RuntimeException. It skips the inner catch and reaches the outer one, which ends the
			// thread.
			while (!exitNow) {
				countNum = 0; 
				// Each cycle sleeps 4 x 500 ms before looking at the pause flag.
				while ((!exitNow) && (countNum < 4)) { 
					countNum++;
					Thread.sleep(500L);
				} 
				if (pauseNow)
					continue;
				// Runs after the pause check, so a resumed manager waits the full waitTime; 10000
				// ms takes 20 half-second steps.
				while (waitTime > 0) {
					Thread.sleep(500L);
					waitTime -= 500L;
				}

				// An error in one pass is logged, and the next cycle dispatches again.
				try {
					taskDispatcher();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the observer list under its lock and calls the copy without it, so an observer may
	 * add or remove observers from its callback. Only TASK_PROGRESS uses progress and only
	 * TASK_FAILED uses errorCode; an unknown action calls nothing.
	 */
	private void notify(int action, long taskId, long progress, int errorCode) { 
		List<TaskObserver> observers;
		synchronized (this.observers) {
			observers = new ArrayList<TaskObserver>(this.observers);
		}

		switch (action) {
		case TaskObserver.TASK_BEGIN:
			for (TaskObserver observer : observers) {
				observer.onTaskBegin(taskId);
			}
			break;

		case TaskObserver.TASK_PROGRESS:
			for (TaskObserver observer : observers) {
				observer.onTaskProgress(taskId, progress);
			}
			break;

		case TaskObserver.TASK_CANCEL:
			for (TaskObserver observer : observers) {
				observer.onTaskCancelled(taskId);
			}
			break;

		case TaskObserver.TASK_FAILED:
			for (TaskObserver observer : observers) {
				observer.onTaskFailed(taskId, errorCode);
			}
			break;

		case TaskObserver.TASK_FINISH:
			for (TaskObserver observer : observers) {
				observer.onTaskFinished(taskId);
			}
			break;
		case TaskObserver.TASK_WAIT:
			for (TaskObserver observer : observers) {
				observer.onTaskNeedWait(taskId);
			}
			break;

		}
	}

	@Override
	public void onTaskBegin(long taskId) { 
		Log.i(tag, "Task begin: " + taskId); 
		// Captured before observers run, so analytics gets the task that was sending when the
		// begin event arrived, or nothing if sendingTask was null.
		EKTaskBase sending = sendingTask;
 
		notify(TaskObserver.TASK_BEGIN, taskId, 0, 0); 
		onTaskBeginGoogle(sending);
	}

	/**
	 * Reports device type, print size and copies to the analytics tracker. Device type 2 with size
	 * 1 gives Print and 5x7. A type or size outside the listed cases leaves a label null, and
	 * nothing is tracked; a null tracker also skips tracking.
	 */
	private void onTaskBeginGoogle(EKTaskBase task) {
		String deviceType = null;
		String imageSize = null;
		int copies = 0;
		if (task != null) {
			switch (task.deviceType) {
			case 1:
				deviceType = "EasyShare";
				break;
			case 2:
			case 3:
				deviceType = "Print";
				break;
			case 4:
				deviceType = "Pulse";
				break;
			}

			switch (task.size) {
			case 0:
				imageSize = "4x6";
				break;
			case 1:
				imageSize = "5x7";
				break;
			case 2:
				imageSize = "8.5x11";
				break;
			case 3:
				imageSize = "A4";
				break;
			}

			copies = task.copies;
			if (deviceType != null && imageSize != null) {
				if (googleAnalytic != null) {
					googleAnalytic.trackEvent(deviceType, imageSize, copies);
				}
			}
		}
	}

	
	@Override
	public synchronized void onTaskFailed(long taskId, int err) {

		Log.w(tag, "Task failed: " + taskId + ", error code: " + err); 
		if (taskIndex < pendingList.size()) {
			EKTaskBase task = pendingList.remove(taskIndex);
			TaskClassify taskClassify = taskStoreByUUID.get(task.deviceUUID);
			if (taskClassify != null) {
				taskClassify.markAsFailed(task);
				task.setStatus(EKTaskBase.TASK_STATUS_FAILED);
				context.getContentResolver().update(taskUri, task.contentValues(), 
						"taskid=?",
				        new String[] { (taskId + "") }); 
				
				if (sendingTask != null && sendingTask.getTaskId() == taskId) {
					sendingTask.setStatus(EKTaskBase.TASK_STATUS_FAILED);
					sendingTask = null;
				}
				notify(TaskObserver.TASK_FAILED, taskId, 0, err);

				// A permit is released only when some thread is queued, so no permits build up
				// while nobody waits.
				if (PicFlickApp.semaphore.hasQueuedThreads()) {
					PicFlickApp.semaphore.release(1);
					Log.i("notify", "onTaskFailed getSemaphore release");
				}
			}
		}
	}

	
	@Override
	public synchronized void onTaskFinished(long taskId) { 
		Log.i(tag, "Task finished: " + taskId); 
		
		if (taskIndex < pendingList.size()) {
			EKTaskBase task = pendingList.remove(taskIndex);
			TaskClassify taskClassify = taskStoreByUUID.get(task.deviceUUID);
			if (taskClassify != null) {
				taskClassify.markAsFinished(task);
				context.getContentResolver().delete(taskUri, "taskid=?",
						new String[] { (taskId + "") });
				if (sendingTask != null && sendingTask.getTaskId() == taskId) {
					sendingTask.setStatus(EKTaskBase.TASK_STATUS_DONE);
					sendingTask = null;
					
				}
				notify(TaskObserver.TASK_FINISH, taskId, 0, 0); 
				if (PicFlickApp.semaphore.hasQueuedThreads()) {
					PicFlickApp.semaphore.release(1);
					Log.i("notify", "onTaskFinished getSemaphore release");
				}
			}
		} 
	}

	
	@Override
	public void onTaskProgress(long taskId, long progress) {
		Log.i(tag, "Task progress: " + taskId + ", " + progress + "%");
		notify(TaskObserver.TASK_PROGRESS, taskId, progress, 0); 
	}

	
	@Override 
	public synchronized void onTaskCancelled(long taskId) {
		Log.i(tag, "Task cancelled: " + taskId);
		if (taskIndex < pendingList.size()) {
			pendingList.remove(taskIndex);
			context.getContentResolver().delete(taskUri, "taskid=?",
					new String[] { (taskId + "") });
			if (sendingTask != null && sendingTask.getTaskId() == taskId) {
				sendingTask.setStatus(EKTaskBase.TASK_STATUS_FAILED);
				sendingTask = null;

			}
			
			notify(TaskObserver.TASK_CANCEL, taskId, 0, 0);
			if (PicFlickApp.semaphore.hasQueuedThreads()) {
				PicFlickApp.semaphore.release(1);
				Log.i("notify", "onTaskCancelled getSemaphore release");
			}
		}
	}

	@Override
	public void onTaskNeedWait(long taskId) { 
		
		Log.i(tag, "Task need wait: " + taskId);
		if (sendingTask != null) {
			if (sendingTask.getTaskId() == taskId) {
				sendingTask.setStatus(EKTaskBase.TASK_STATUS_WAITING);
				sendingTask = null;
			}
		}
	}
	
	
	// Walks the pending list and hands the first sendable task to its device.
	// onTaskFailed removes the task at taskIndex, so the index is not advanced after a failure.
	// It holds the lock that the methods changing the list hold, so the list stays as it is read.
	private synchronized void taskDispatcher() { 
		// A pass does nothing while a send is in progress.
		if (sendingTask == null) {
			 
			if (pendingList.size() > 0) {
				// Example: pendingList holds A (no device), B (busy device) and C (ready). A fails
				// and is removed, and the index stays 0, now on B. B is busy, so the index becomes
				// 1. C returns wait for start, so it becomes sendingTask and taskIndex stays 1 for
				// its callbacks.
				taskIndex = 0; 
				while ((taskIndex < pendingList.size())&&(taskIndex<pendingList.size())) {
					EKTaskBase task = pendingList.get(taskIndex);
					KodakDevice device = deviceManager.getDevice(task.getDeviceUUID());
					// Missing device: fail and stay on the same index, because the
					// failure removed the entry.
					if (device == null) {  
						task.setStatus(EKTaskBase.TASK_STATUS_FAILED);
						onTaskFailed(task.getTaskId(), EKTaskBase.TASK_CODE_DEVICE_NOT_EXIST);
						continue;
					} else if (device.isBusyNow()) {
						taskIndex++; 
						continue;
					} else {

						String imageUrl = task.imageUrl;
						EditParam ep = task.editParam;
						// Replaced only for tasks with valid edit parameters; unedited tasks skip
						// rendering and go straight to the file check.
						String fileURI = "";
						if (ep.isValid()) {
							try {
								// Edited images are rendered within maxRes. An out-of-memory or
								// I/O error leaves fileURI null, and the task fails.
								fileURI = BitmapManager.generateTaskImage(task, this.maxRes);
							} catch (OutOfMemoryError e) {
								e.printStackTrace();
								fileURI = null;
							} catch (IOException e) {
								e.printStackTrace();
								fileURI = null;
							}
							// The rendered path replaces the task's image and the original URI is
							// cleared, even when rendering failed.
							task.setEditedFileURI(fileURI);
							task.setOriginalFileURI(null);
							if ((fileURI == null) || (fileURI.length() == 0)) {
								task.setStatus(EKTaskBase.TASK_STATUS_FAILED);
								onTaskFailed(task.getTaskId(), EKTaskBase.TASK_CODE_TASK_IMAGE_CREATED_FAILED);
								continue;
							}
						}

						if (task.fileExist()) {
							EKSenderBase sender = task.prepareTaskSender(device);
							int responeCode = sender.sendFileToDevice();
							switch (responeCode) {
							// A busy device leaves the task pending and tries the next one. Wait for
							// start makes it the sending task and ends this pass. Any other code is
							// passed on as the error code.
							case EKTaskBase.TASK_CODE_DEVICE_BUSY:
								taskIndex++;
								continue;
							case EKTaskBase.TASK_CODE_WAIT_FOR_START:
								task.setStatus(EKTaskBase.TASK_STATUS_SENDING);
								sendingTask = task;
								return;
							default:
								task.setStatus(EKTaskBase.TASK_STATUS_FAILED);
								onTaskFailed(task.getTaskId(), responeCode); 
								continue;
							}
						} else {
							task.setStatus(EKTaskBase.TASK_STATUS_FAILED);
							onTaskFailed(task.getTaskId(), EKTaskBase.TASK_CODE_FILE_NOT_EXIST);
							continue;
						}
					}
				}
			}
		}
	}

	/**
	 * Returns a copy of pendingList made under the lock, so callers can iterate it while the
	 * dispatcher changes the original.
	 */
	public synchronized Vector<EKTaskBase> getSendingTasks() { 
		Vector<EKTaskBase> tasks = new Vector<EKTaskBase>(pendingList);
		return tasks;
	}
	
	/**
	 * Counts waiting tasks, including the one sending, which stays in pendingList until a callback
	 * removes it.
	 */
	public synchronized int getSendingTasksNumber() {
		
		return pendingList.size();
	}


	
	public synchronized SortableHashMap<String, TaskClassify> tasksByUUID() { 
		SortableHashMap<String, TaskClassify> newStore = new SortableHashMap<String, TaskClassify>(taskStoreByUUID);
		return newStore;
	}

	
	/**
	 * Empties every device bucket. Each sending task is cancelled, which stops an active send or
	 * drops it from pendingList. Every sending, complete and failed task loses its ID entry and
	 * its stored row. pendingList is cleared and each bucket removed; afterwards observers get
	 * onTaskFailed with task ID 0 and error 0.
	 */
	public synchronized void removeAllTasks() {
		ArrayList<String> deviceUUIDS = new ArrayList<String>();
		deviceUUIDS = taskStoreByUUID.keys();
		ListIterator<String> it = deviceUUIDS.listIterator();
		String deviceUUID;
		while (it.hasNext()) {
			deviceUUID = it.next();
			TaskClassify tc = taskStoreByUUID.get(deviceUUID);

			List<EKTaskBase> sendingTasks = tc.sendingTask;
			if (sendingTasks != null) {
				Iterator<EKTaskBase> sendingTasksIT = sendingTasks.iterator();
				EKTaskBase task;
				while(sendingTasksIT.hasNext()){
					task = sendingTasksIT.next();
					long taskId = task.getTaskId();
					cancelTask(taskId);
					taskStoreByTaskID.remove(taskId);
					context.getContentResolver().delete(taskUri, "taskid=?",
							new String[] { (taskId + "") });

				}
				sendingTasks.clear();
			}

			List<EKTaskBase> completeTasks = tc.completeTask;
			if (completeTasks != null) {
				Iterator<EKTaskBase> completeTasksIT = completeTasks.iterator();
				EKTaskBase ts;
				while(completeTasksIT.hasNext()){
					ts = completeTasksIT.next();
					taskStoreByTaskID.remove(ts.taskId);
					context.getContentResolver().delete(taskUri, "taskid=?",
							new String[] { (ts.taskId + "") });
				}
				completeTasks.clear();
			}

			List<EKTaskBase> failedTasks = tc.failedTask;
			if (failedTasks != null) {
				Iterator<EKTaskBase> failedTasksIT = failedTasks.iterator();
				EKTaskBase ts;
				while(failedTasksIT.hasNext()){
					ts = failedTasksIT.next();
					taskStoreByTaskID.remove(ts.taskId);
					context.getContentResolver().delete(taskUri, "taskid=?",
							new String[] { (ts.taskId + "") });
				}
				failedTasks.clear();
			}
			while (pendingList.size() > 0) {
				pendingList.clear();
			}

			// Steps back to the key just returned before handing the iterator to removeObject.
			it.previous();
			taskStoreByUUID.removeObject(it);
		}
		notify(TaskObserver.TASK_FAILED, 0, 0, 0);
		if (PicFlickApp.semaphore.hasQueuedThreads()) {
			PicFlickApp.semaphore.release(1);
			String tag = "cancelTask";
			Log.i("notify", "removeAllTasks getSemaphore release");
			Log.i(tag, "semaphore finish");
		}

	}

	/**
	 * Expects uuid to have a bucket. Each failed task's row is deleted, its status reset to
	 * waiting and progress to 0. It is then queued again through addTaskAndSave, which adds it to
	 * pendingList and the sending bucket and inserts a new row.
	 */
	public synchronized void retryFailedTask(String uuid) {
		TaskClassify tc = taskStoreByUUID.get(uuid);
		List<EKTaskBase> failedTasks = tc.failedTask;
		int count = failedTasks.size();
		Iterator<EKTaskBase> it = failedTasks.iterator();
		EKTaskBase task;
		while (it.hasNext()) {
			task = it.next();
			context.getContentResolver().delete(taskUri,
					"taskid=" + task.taskId, null);
			task.status = EKTaskBase.TASK_STATUS_WAITING;
			task.progress = 0;
			// Removing through the iterator comes first; addTask then appends to the sending list,
			// not the failed list being iterated.
			it.remove();

			addTaskAndSave(task);
		}
		notify(TaskObserver.TASK_FAILED, 0, 0, 0);
		Log.i(tag, "Retry " + count + " failed tasks");
	}

	/**
	 * Requeues completed tasks the way retryFailedTask requeues failed ones, but deletes no rows;
	 * addTaskAndSave inserts one for each task.
	 */
	public synchronized void resendCompletedTasks(String uuid) {
		TaskClassify tc = taskStoreByUUID.get(uuid);
		List<EKTaskBase> completeTasks = tc.completeTask;
		int count = completeTasks.size();
		Iterator<EKTaskBase> it = completeTasks.iterator();
		EKTaskBase task;
		while (it.hasNext()) {
			task = it.next();
			task.status = EKTaskBase.TASK_STATUS_WAITING;
			task.progress = 0;
			it.remove();


			addTaskAndSave(task);
		}
		notify(TaskObserver.TASK_FAILED, 0, 0, 0);
		Log.i(tag, "Resend " + count + " complete tasks");
	}

	/**
	 * Cancels and forgets every sending task as removeAllTasks does, but keeps complete and failed
	 * tasks. Observers are not notified, though a queued semaphore thread gets one permit.
	 */
	public synchronized void cancelAllSendingTasks() {

		ArrayList<String> deviceUUIDS = new ArrayList<String>();
		deviceUUIDS = taskStoreByUUID.keys();
		ListIterator<String> it = deviceUUIDS.listIterator();
		String deviceUUID;
		while (it.hasNext()) {
			deviceUUID = it.next();
			TaskClassify tc = taskStoreByUUID.get(deviceUUID);

			List<EKTaskBase> sendingTasks = tc.sendingTask;
			if (sendingTasks != null) {
				Iterator<EKTaskBase> sendingTasksIT = sendingTasks.iterator();
				EKTaskBase task;
				while(sendingTasksIT.hasNext()){
					task = sendingTasksIT.next();
					long taskId = task.getTaskId();
					cancelTask(taskId);
					taskStoreByTaskID.remove(taskId);
					context.getContentResolver().delete(taskUri, "taskid=?",
							new String[] { (taskId + "") });

				}
				sendingTasks.clear();
			}

			while (pendingList.size() > 0) {
				pendingList.clear();
			}
		}
		pendingList.clear(); 
		if (PicFlickApp.semaphore.hasQueuedThreads()) {
			PicFlickApp.semaphore.release(1);
			Log.i("notify", "cancelAllSendingTasks PicFlickApp.getSemaphore().release()");
		}

	}

	/**
	 * Builds a task for each pair of existing image and device and returns per-type counts in a
	 * Bundle. Images whose file is missing are skipped. An empty image list returns only
	 * KEY_ADD_TASK_RESULT set to NO_SELECTED_IMAGE. size is passed on to PicFlick.Task.create.
	 */
	public synchronized Bundle addTasks(List<ImageInfo> images, HashMap<String, EditParam> allEditInfo,
			List<KodakDevice> devices, int size) {
        
		Bundle result = new Bundle();
		if (images.size() == 0) {
			result.putInt(TaskManager.KEY_ADD_TASK_RESULT, TaskManager.NO_SELECTED_IMAGE);
			return result;
		}
		EditParam editInfo;
		EKTaskBase task;
		ImageInfo imageInfo;

		int printImageNum = 0;
		int easyshareImageNum = 0;
		int pulseImageNum = 0;
		int editedImageNum = 0;
		KodakDevice deviceInfo;
		File file;
		for (int i = 0; i < images.size(); i++) {

			imageInfo = images.get(i);
			file = new File(imageInfo.url);
			if (file.exists() == false) {
				continue;
			}

			editInfo = allEditInfo.get(imageInfo.url);
			if (editInfo == null) {
				// A blank EditParam keeps editParam non-null, which taskDispatcher needs when it
				// calls isValid().
				editInfo = new EditParam();
			}
			else{
				// Counts images, not tasks: one edited image sent to two devices adds 1.
				if(editInfo.isValid())
					editedImageNum++;
			}
 
			// One task per image per device: 3 existing images and 2 devices give 6 tasks. Counts
			// are tallied by taskType.
			for (int j = 0; j < devices.size(); j++) {
				deviceInfo = devices.get(j);
				task = PicFlick.Task.create(imageInfo, editInfo, deviceInfo, this, size);
				this.addTaskAndSave(task);
				switch (task.taskType) {
				case EKTaskBase.TASK_TYPE_SEND_TO_PRINTER:
					printImageNum++;
					break;
				case EKTaskBase.TASK_TYPE_SHARE_TO_FRAME:
					easyshareImageNum++;
					break;
				case EKTaskBase.TASK_TYPE_EMAIL_SENDING:
					pulseImageNum++;
					break;
				}
			}
		}
		// KEY_IS_EDITED is put only when true and is absent otherwise.
		if (editedImageNum > 0) {
			result.putBoolean(TaskManager.KEY_IS_EDITED, true);
		}

		result.putInt(TaskManager.KEY_PRINT_NUM, printImageNum);
		result.putInt(TaskManager.KEY_PULSE_NUM, pulseImageNum);
		result.putInt(TaskManager.KEY_EASYSHARE_NUM, easyshareImageNum);
		return result;
	}

	/**
	 * Same as the other overload, but tasks are created without a size argument.
	 */
	public synchronized Bundle addTasks(List<ImageInfo> images, HashMap<String, EditParam> allEditInfo,
			List<KodakDevice> devices) {
        
		Bundle result = new Bundle();
		if (images.size() == 0) {
			result.putInt(TaskManager.KEY_ADD_TASK_RESULT, TaskManager.NO_SELECTED_IMAGE);
			return result;
		}
		EditParam editInfo;
		EKTaskBase task;
		ImageInfo imageInfo;

		int printImageNum = 0;
		int easyshareImageNum = 0;
		int pulseImageNum = 0;
		int editedImageNum = 0;
		KodakDevice deviceInfo;
		File file;
		for (int i = 0; i < images.size(); i++) {

			imageInfo = images.get(i);
			file = new File(imageInfo.url);
			if (file.exists() == false) {
				continue;
			}

			editInfo = allEditInfo.get(imageInfo.url);
			if (editInfo == null) {
				editInfo = new EditParam();
			}
			else{
				if(editInfo.isValid())
					editedImageNum++;
			}
 
			for (int j = 0; j < devices.size(); j++) {
				deviceInfo = devices.get(j);
				task = PicFlick.Task.create(imageInfo, editInfo, deviceInfo, this);
				this.addTaskAndSave(task);
				switch (task.taskType) {
				case EKTaskBase.TASK_TYPE_SEND_TO_PRINTER:
					printImageNum++;
					break;
				case EKTaskBase.TASK_TYPE_SHARE_TO_FRAME:
					easyshareImageNum++;
					break;
				case EKTaskBase.TASK_TYPE_EMAIL_SENDING:
					pulseImageNum++;
					break;
				}
			}
		}
		if (editedImageNum > 0) {
			result.putBoolean(TaskManager.KEY_IS_EDITED, true);
		}

		result.putInt(TaskManager.KEY_PRINT_NUM, printImageNum);
		result.putInt(TaskManager.KEY_PULSE_NUM, pulseImageNum);
		result.putInt(TaskManager.KEY_EASYSHARE_NUM, easyshareImageNum);
		return result;
	}


	// Returns true only for waiting tasks, which are queued for sending.
	private boolean addTask(EKTaskBase task) { 
		
		boolean result = false;
		// The ID index and a device bucket are updated for every status, and the bucket is created
		// on a device's first task. A status other than done, waiting or failed is indexed but put
		// in no bucket list.
		taskStoreByTaskID.put(task.taskId, task);
		TaskClassify taskClassify = taskStoreByUUID.get(task.deviceUUID);
		if (taskClassify == null) {
			taskClassify = new TaskClassify();
			taskStoreByUUID.put(task.deviceUUID, taskClassify);
		}
		
		switch (task.status) {
		case EKTaskBase.TASK_STATUS_DONE:
			taskClassify.completeTask.add(task);
			break;
		case EKTaskBase.TASK_STATUS_WAITING:

			taskClassify.sendingTask.add(task);
			pendingList.add(task); 
			Log.i(tag, "add a task, url: " + task.imageUrl + ", to Name: " + task.deviceName + ", UUID: "
					+ task.deviceUUID);
			result = true;
			break;
		case EKTaskBase.TASK_STATUS_FAILED:
			taskClassify.failedTask.add(task);
			break;
		}
		return result;
	}

	/**
	 * Only waiting tasks get a row here; done and failed tasks added this way stay in memory.
	 */
	private void addTaskAndSave(EKTaskBase task) {
		boolean result = this.addTask(task);
		if (result) {
		  	context.getContentResolver().insert(taskUri, task.contentValues());  
		}
	}

	/**
	 * Reads every stored row while the constructor runs, before any dispatcher starts. A row whose
	 * task ID is already indexed is dropped from the local list, so the first row with a given ID
	 * wins. Stored waiting tasks go back into pendingList.
	 */
	private synchronized void loadTasks() { 
		Cursor cursor = context.getContentResolver().query(taskUri, null, null, null, null);
		List<EKTaskBase> tasks = PicFlick.Task.toList(cursor, this);

		for (Iterator<EKTaskBase> it = tasks.iterator(); it.hasNext(); ) {
			EKTaskBase task = it.next();
			long taskId = task.taskId;
            Log.i("aaa", "taskStoreByTaskID size" + taskStoreByTaskID.size() );

			if (taskStoreByTaskID.get(taskId) == null) {
				this.addTask(task);
				continue;
			}
			it.remove();
		}
		cursor.close();
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDestroy() {
		// exitNow is set before shutdownNow interrupts the worker, so the loops stop once the
		// sleep is broken.
		exitNow = true;
		taskExecutor.shutdownNow();
		listUpdater.shutdownNow();
	}

	@Override
	public void onPause() {
		// run() keeps cycling but skips dispatch while this is set.
		pauseNow = true;
	}

	@Override
	public void onResume() {
		// Dispatch starts again only after the extra delay that run() drains.
		pauseNow = false;
		waitTime = WAIT_TIME;
	}
}
