/*
 * A task that sends its image by email: it marks itself as an email-sending task and builds an
 * EKPulseFrameSender for the chosen device.
 */
package com.vallenor.picflick.task;

import com.vallenor.picflick.device.KodakDevice;

public class EKPulseFrameTask extends EKTaskBase {
	
	public EKPulseFrameTask(TaskObserver taskObserver) {
		super(taskObserver);
	    taskType = EKTaskBase.TASK_TYPE_EMAIL_SENDING;
	}
	
	public EKSenderBase prepareTaskSender(KodakDevice device) {
		taskSender = new EKPulseFrameSender(this, device);
		return taskSender;
	}
}
