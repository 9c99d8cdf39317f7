/*
 * Holds one send job: the source and edited image paths, the target device, edit parameters,
 * status, progress, and the observer that receives the outcome. Subclasses choose the sender in
 * prepareTaskSender, which also stores it in taskSender. contentValues flattens the job into named
 * columns for storage. fileExist and clean check and remove the image file the job depends on.
 */
package com.vallenor.picflick.task;

import android.content.ContentValues;

import com.vallenor.picflick.device.KodakDevice;
import com.vallenor.structure.EditParam;
import com.vallenor.utility.Util;

import java.io.File;

public abstract class EKTaskBase {
	/**
	 * status starts at TASK_STATUS_WAITING; the email sender's cancelSending sets
	 * TASK_STATUS_FAILED.
	 */
	public final static int TASK_STATUS_FAILED  = 1;
	public final static int TASK_STATUS_DONE    = 2;
	public final static int TASK_STATUS_WAITING = 3;
	public final static int TASK_STATUS_SENDING = 4;
	
	public final static int TASK_TYPE_SEND_TO_PRINTER = 301;
	public final static int TASK_TYPE_SHARE_TO_FRAME = 302;
	public final static int TASK_TYPE_EMAIL_SENDING = 303;
	
	/**
	 * Codes of 200 and above report how a start attempt went. Negative codes are error reasons,
	 * passed to onTaskFailed or returned by sendFileToDevice.
	 */
	public final static int TASK_CODE_DEVICE_BUSY = 201;
	public final static int TASK_CODE_WAIT_FOR_START = 202;
	public final static int TASK_CODE_SEND_FRAME_ERR = -106;
	public final static int TASK_CODE_SEND_TIMEOUT = -109;
    public final static int TASK_CODE_FILE_NOT_EXIST = -101;
    public final static int TASK_CODE_PRINTER_ERR_STATE = -107;
    public final static int TASK_CODE_DEVICE_ERROR = -102;
    public final static int TASK_CODE_SEND_PRINTER_ERR = -108;
    public final static int TASK_CODE_EMPTY_TASK_ERR = -103;
    public final static int TASK_CODE_DEVICE_NOT_EXIST = -100; 
    public final static int TASK_CODE_TASK_IMAGE_CREATED_FAILED = -210;
    public final static int TASK_CODE_NO_EMAIL_SENDER = -105;
    public final static int TASK_CODE_SEND_EMAIL_ERR = -104;
    
	
	/**
	 * Identifies the task in every observer callback and in the taskid column.
	 */
	public long taskId = 0;
	public int imageId;
	public String bucketId;
	public String imageUrl;
	/**
	 * When set, both senders use this path in place of editedFileURI.
	 */
	public String originalFileURI;
	/**
	 * clean deletes the file at this path, so it is removed once a sender finishes.
	 */
	public String editedFileURI = null;
	public String deviceUUID;
	public String deviceName;
	public int deviceType;
	public long createdTime;
	public int status = TASK_STATUS_WAITING;
	/**
	 * Percentage from 0 to 100, written by the UPnP sender as the upload advances.
	 */
	public long progress;
	public int taskType;
	public EditParam editParam;
	protected int size;
	public int copies = 1;
	
	public String facebookImageId;
	
	public EKSenderBase taskSender = null;
	
	public TaskObserver observer = null;
	
	protected EKTaskBase(TaskObserver taskObserver) {
		observer = taskObserver;
	}
	
	public void setTaskSize(int taskSize) {
		size = taskSize;
	}
	
	public int getTaskSize() {
		return size;
	}
	
	public abstract EKSenderBase prepareTaskSender(KodakDevice device);
	
	/**
	 * Needs editParam to be set, or the edited column throws NullPointerException. Rotation is
	 * stored as degrees that Util.getDegree derives from editParam.matrix. originalFileURI,
	 * editedFileURI, progress and taskType are not written.
	 */
	public ContentValues contentValues() {
		ContentValues values = new ContentValues();
		values.put("taskid", taskId);
		values.put("imageid", imageId);
		values.put("bucketId", bucketId);
		values.put("url", imageUrl);
		values.put("deviceuuid", deviceUUID);
		values.put("devicename", deviceName);
		values.put("devicetype", deviceType);
		values.put("edited", editParam.isValid() ? 1 : 0);
		values.put("rotate", Util.getDegree(editParam.matrix));
		values.put("paperheight", editParam.paperHeight);
		values.put("transx", editParam.transX);
		values.put("transy", editParam.transY);
		values.put("scale", editParam.scale);
		values.put("status", status);
		values.put("created", createdTime);
		values.put("size", size);
		values.put("copies", copies);
		return values;
	}
	
	/**
	 * Looks at the edited file when the edit is valid, and at imageUrl otherwise. A valid edit
	 * with no edited path yet counts as missing. editParam must be non-null.
	 */
	public boolean fileExist() {
		File file = null;
        if (editParam.isValid())
        {
            if (editedFileURI == null)
                return false;
            file = new File(editedFileURI);
        }
        else
        {
            file = new File(imageUrl);
        }
        return ((file != null) && (file.exists()));
    }
	
	/**
	 * Deletes only a regular file. Null, empty or missing paths and directories are ignored, and a
	 * failed delete goes unreported.
	 */
	public static void removeTaskFile(String url) {
        if ((url != null) && (url.length() > 0))
        {	
            File temp = new File(url);
            if ((temp != null) && temp.exists() && temp.isFile())
            {
                temp.delete();
            }
        }        
    }
	
	/**
	 * Only the edited copy is deleted; the original file is never touched.
	 */
	public void clean() {
		if (editedFileURI != null)
            removeTaskFile(editedFileURI);
	}

	public long getTaskId() {
		return taskId;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	public String getOriginalFileURI() {
		return originalFileURI;
	}

	public void setOriginalFileURI(String originalFileURI) {
		this.originalFileURI = originalFileURI;
	}

	public String getEditedFileURI() {
		return editedFileURI;
	}

	public void setEditedFileURI(String editedFileURI) {
		this.editedFileURI = editedFileURI;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getTaskType() {
		return taskType;
	}

	public void setTaskType(int taskType) {
		this.taskType = taskType;
	}
	
	public EKSenderBase getTaskSender() {
		return taskSender;
	}
	
	public void setTaskSender(EKSenderBase senderInstance) {
		taskSender = senderInstance;
	}

	public EditParam getEditParam() {
		return editParam;
	}

	public void setEditParam(EditParam editParam) {
		this.editParam = editParam;
	}

	public int getCopies() {
		return copies;
	}

	public void setCopies(int copies) {
		this.copies = copies;
	}
}
