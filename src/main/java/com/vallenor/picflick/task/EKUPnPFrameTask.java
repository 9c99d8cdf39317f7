/*
 * A task that shares its image to a UPnP frame: it marks itself as a share-to-frame task and
 * builds an EKUPnPFrameSender for the chosen device.
 */
package com.vallenor.picflick.task;

import com.vallenor.picflick.device.KodakDevice;

public class EKUPnPFrameTask extends EKTaskBase {
	
	public EKUPnPFrameTask(TaskObserver taskObserver) {
		super(taskObserver);
	    taskType = EKTaskBase.TASK_TYPE_SHARE_TO_FRAME;
	}

	public EKSenderBase prepareTaskSender(KodakDevice device) {
		taskSender = new EKUPnPFrameSender(this, device);
		return taskSender;
	}

}
