/*
 * Sorts tasks into three lists: sending, failed and complete. Marking a task failed or finished
 * moves it out of the sending list, and size counts how many of the three groups are non-empty,
 * from 0 to 3.
 */
package com.vallenor.structure;

import com.vallenor.picflick.task.EKTaskBase;

import java.util.ArrayList;
import java.util.List;

public class TaskClassify{

	public TaskClassify(){
		sendingTask = new ArrayList<EKTaskBase>();
		failedTask = new ArrayList<EKTaskBase>();
		completeTask = new ArrayList<EKTaskBase>();
	}
	
	public List<EKTaskBase> sendingTask;
	public List<EKTaskBase> failedTask;
	public List<EKTaskBase> completeTask;
	
	public int getSendingCount(){return sendingTask.size();}
	public int getFailedCount(){return failedTask.size();}
	public int getCompleteCount(){return completeTask.size();}
	
	/**
	 * If the task is not in the sending list, remove does nothing and the task is still added, so
	 * calling this twice stores it twice.
	 */
	public void markAsFailed(EKTaskBase task){
		sendingTask.remove(task);
		failedTask.add(task);
	}
	
	public void markAsFinished(EKTaskBase task){
		sendingTask.remove(task);
		completeTask.add(task);
	}
	
	// number of non-empty task groups
	public int size(){
		int size = 0;
		if (sendingTask.size() > 0) {
			size++;
		}

		if (failedTask.size() > 0) {
			size++;
		}

		if (completeTask.size() > 0) {
			size++;
		}
		return size;
	}
	
}
