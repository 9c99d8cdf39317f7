/*
 * Holds a print job's media size and copy count and creates the UPnP sender for it. setTaskSize
 * maps the device size constant to a printer media name, sending both 8.5x11 and A4 to letter and
 * any other size to "device-setting".
 */
package com.vallenor.picflick.task;

import com.vallenor.picflick.device.KodakDevice;

/**
 * Print job task. Its media size is passed to the printer's CreateJob action.
 */
public class EKUPnPPrinterTask extends EKTaskBase {
	private String printSize = "device-setting";
	private int printCopies = 0;

	public EKUPnPPrinterTask(TaskObserver observer) {
		super(observer);
		taskType = TASK_TYPE_SEND_TO_PRINTER;
	}

	@Override
	public EKSenderBase prepareTaskSender(KodakDevice device) {
		// Kept in taskSender as well as returned.
		taskSender = new EKUPnPPrinterSender(this, device);
		return taskSender;
	}

	public String getPrintSize() {
		return printSize;
	}

	@Override
	public void setTaskSize(int taskSize) {
		super.setTaskSize(taskSize);
		if (taskSize == KodakDevice.SIZE_4X6) {
			printSize = "na_index4x6_4x6in";
		} else if (taskSize == KodakDevice.SIZE_5X7) {
			printSize = "na_5x7_5x7in";
		} else if ((taskSize == KodakDevice.SIZE_85X11) || (taskSize == KodakDevice.SIZE_A4)) {
			printSize = "na_letter_8.5x11in";
		} else {
			printSize = "device-setting";
		}
	}

	public int getPrintCopies() {
		return printCopies;
	}

	public void setPrintCopies(int copies) {
		printCopies = copies;
	}
}
