/*
 * Callback contract for task lifecycle events. TaskManager implements it, passes itself when tasks
 * are created, and relays each event to registered observers, using these constants as notify's
 * action codes.
 */
package com.vallenor.picflick.task;

public interface TaskObserver {
	public static final int TASK_BEGIN = 6001;
	public static final int TASK_FAILED = 6002;
	public static final int TASK_PROGRESS = 6003;
	public static final int TASK_FINISH = 6004;
	public static final int TASK_CANCEL = 6005;
	public static final int TASK_WAIT = 6006;
	
	public void onTaskFailed(long taskId, int err);
	
	public void onTaskBegin(long taskId);
	
	public void onTaskFinished(long taskId);
	
	public void onTaskProgress(long taskId, long progress);
	
	public void onTaskCancelled(long taskId);
	
	public void onTaskNeedWait(long taskId);
}
