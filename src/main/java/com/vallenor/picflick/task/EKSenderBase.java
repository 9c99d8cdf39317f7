/*
 * The base for sender threads holds the task and the target device. It starts run on a new thread
 * and exposes a cancel flag that subclasses poll. busyNow is set here and cleared at the end of
 * each subclass's run.
 */
package com.vallenor.picflick.task;

import android.util.Log;

import com.vallenor.picflick.device.KodakDevice;

public abstract class EKSenderBase implements Runnable {
	protected KodakDevice device = null;
	protected EKTaskBase sendingTask = null;
	/**
	 * volatile, so a cancel from the caller's thread is seen by the running sender thread.
	 */
	protected volatile boolean cancelNow = false;
	
	public EKSenderBase(EKTaskBase task, KodakDevice devInstance) {
		sendingTask = task;
		device = devInstance;
	}
	
	public KodakDevice getDevice() {
		return device;
	}
	
	/**
	 * TASK_CODE_WAIT_FOR_START means a thread was started and the outcome will come through the
	 * observer. A null task or a busy device starts nothing.
	 */
	public int sendFileToDevice() {
		int result = EKTaskBase.TASK_CODE_WAIT_FOR_START;
        if (sendingTask == null) {
            result = EKTaskBase.TASK_CODE_EMPTY_TASK_ERR;
        } else if (device.busyNow) {
        	result = EKTaskBase.TASK_CODE_DEVICE_BUSY;
        } else {
        	device.busyNow = true;
        	new Thread(this).start();
        	Log.i("aaa", "send started");
        }
        return result;
	}
	
	public void cancelSending() {
		cancelNow = true;
	}
}
