/*
 * Sends one image to a UPnP printer: it reads the printer state with GetPrinterAttributes, opens a
 * job with CreateJob to get a job id and data sink URL, then streams the image as a multipart body
 * in a hand-written HTTP POST over a plain socket. Images over 6 MB are first re-encoded in memory
 * as a downsampled JPEG, and the file path is used if that fails. A watchdog thread shares the
 * volatile fields with the posting thread, aborting the send when progress stalls. Results go to
 * the task's observer, and device.busyNow is cleared once the attempt ends.
 */
package com.vallenor.picflick.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.vallenor.picflick.device.KodakDevice;
import com.vallenor.utility.MultipleDocGenerator;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;

import org.cybergarage.upnp.Action;

public class EKUPnPPrinterSender extends EKSenderBase {

	/**
	 * Return codes of upnpGetPrinterAttributesAction, which run branches on.
	 */
	private final int PRINTER_STATUS_IDLE = 0;
	private final int PRINTER_STATUS_BUSY = 1;
	private final int PRINTER_STATUS_ERROR = 2;

	/**
	 * Both are filled only by a successful CreateJob; jobId is later needed for CancelJob and
	 * dataSinkURL is the POST target.
	 */
	protected String jobId;
	protected String dataSinkURL;

	/**
	 * Shared between the posting thread and the watchdog, hence volatile; taskEnd set by either
	 * side stops the other from reporting a second outcome.
	 */
	private volatile boolean taskEnd;
	private volatile Socket sendingSocket = null;
	private volatile long sendingProgress = 0;
	private volatile MultipleDocGenerator mimeContent = null;

	public EKUPnPPrinterSender(EKTaskBase task, KodakDevice device) {
		super(task, device);
	}

	@Override
	public void run() {
		TaskObserver observer = sendingTask.observer;
		// Only an "idle" state starts the job. A busy printer gets a wait callback and any other
		// result fails with TASK_CODE_PRINTER_ERR_STATE. busyNow is cleared here because startTask, which clears it
		// otherwise, is never reached.
		int result = upnpGetPrinterAttributesAction();
		if (result == PRINTER_STATUS_IDLE) {
			startTask(observer);
		} else {
			device.busyNow = false;
			if (observer != null) {
				if (result == PRINTER_STATUS_BUSY) {
					observer.onTaskNeedWait(sendingTask.taskId);
				} else {
					observer.onTaskFailed(sendingTask.taskId, EKTaskBase.TASK_CODE_PRINTER_ERR_STATE);
				}
			}
		}
	}

	protected void startTask(TaskObserver observer) {
		if (observer != null) {
			observer.onTaskBegin(sendingTask.taskId);
		}
		if (upnpCreateJobAction()) {
			try {
				Log.i("resize", "post image");
				postImage(observer);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("UPnP Printer Sender", "Kodak AiO Printer Sending Failed["
						+ e.getClass().getName() + "]" + e.getMessage());
				if (null != observer) {
					// Any exception escaping postImage is reported with this code, whatever its
					// cause.
					observer.onTaskFailed(sendingTask.taskId, EKTaskBase.TASK_CODE_FILE_NOT_EXIST);
				}
				sendingTask.clean();
			}
		} else {
			if (observer != null) {
				observer.onTaskFailed(sendingTask.taskId, EKTaskBase.TASK_CODE_SEND_PRINTER_ERR);
			}
			sendingTask.clean();
		}
		device.busyNow = false;
	}

	// 0: device-state = idle, printer can accept next job
	// 1: device-state is processing, printer can not, wait until idle
	// 2: can not determinate device state
	private int upnpGetPrinterAttributesAction() {
		// Stays at error when the action is missing, the post fails or the state is empty or
		// unrecognised, for example "stopped".
		int result = PRINTER_STATUS_ERROR;
		Action cmd = device.getDeviceInstance().getAction("GetPrinterAttributes");
		if ((cmd != null) && (cmd.postControlAction())) {
			String status = cmd.getArgumentValue("PrinterState");
			if ((status != null) && (status.length() > 0)) {
				// Lower-casing lets "Idle" or "Processing" match; any state starting with
				// "process" counts as busy.
				status = status.toLowerCase();
				if (status.startsWith("process")) {
					result = PRINTER_STATUS_BUSY;
				} else if (status.equals("idle")) {
					result = PRINTER_STATUS_IDLE;
				}
			}
		}
		return result;
	}

	private boolean upnpCreateJobAction() {
		boolean result = false;
		Action cmd = device.getDeviceInstance().getAction("CreateJob");
		if (cmd != null) {
			// Defaults used when the task is not a printer task: the printer's own media and zero
			// copies.
			String mediaSize = "device-setting";
			int copies = 0;
			if (sendingTask instanceof EKUPnPPrinterTask) {
				EKUPnPPrinterTask job = (EKUPnPPrinterTask) sendingTask;
				mediaSize = job.getPrintSize();
				copies = job.copies;
			}
			cmd.setArgumentValue("JobName", "KodakONEPrinting");
			cmd.setArgumentValue("JobOriginatingUserName", "Android");
			cmd.setArgumentValue("Copies", String.valueOf(copies));
			Log.i("copy", "upnpCreateJobAction: " + String.valueOf(copies));
			cmd.setArgumentValue("MediaSize", mediaSize);
			cmd.setArgumentValue("Sides", "device-setting");
			cmd.setArgumentValue("OrientationRequested",
					"device-setting");
			cmd.setArgumentValue("PrintQuality", "device-setting");
			cmd.setArgumentValue("NumberUp", "device-setting");

			cmd.setArgumentValue("DocumentFormat", "unknown");
			cmd.setArgumentValue("MediaType", "device-setting");

			// A failed post leaves jobId and dataSinkURL unchanged.
			if (cmd.postControlAction()) {
				jobId = cmd.getArgumentValue("JobId");
				dataSinkURL = cmd.getArgumentValue("DataSink");
				result = true;
			}
		}
		return result;
	}


	private void upnpCancelJobAction() {
		Action cmd = device.getDeviceInstance().getAction("CancelJob");
		if (cmd != null) {
			cmd.setArgumentValue("JobId", jobId);
			cmd.postControlAction();
		}
	}

//	图片超过大小限制时需要压缩
	private boolean resize(String fileURI) {
		// True only for an existing file above the limit; a missing file returns false, so the
		// caller sends it by path.
		boolean flag = false;

		File imgFile = new File(fileURI);
		// 6 * 1024 * 1024 = 6,291,456 bytes.
		long limit = 6 * 1024 * 1024;
		long length;

		if (imgFile.exists()) {

			length = imgFile.length();
			if (length > limit) {

				flag = true;
				Log.i("resize", "length:" + length);
			}

		}

		return flag;

	}

	private byte[] image2byte(String fileURI) {

		try {

			BitmapFactory.Options op = new BitmapFactory.Options();
			// First pass reads only the dimensions into op, so the sample size can be chosen
			// before any pixels are decoded.
			op.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(fileURI, op); // 此时返回bm为空
			op.inJustDecodeBounds = false;

			// Stays 2 when the file is missing.
			int sample = 2;
			File file = new File(fileURI);
			if (file.exists()) {
				// Tall images (height more than 1.4 times width) are scaled by height, others by
				// width, e.g. 4000x6000 has ratio 1.5 and height 6000, giving sample 4.
				if (op.outHeight > op.outWidth
						&& (float) op.outHeight / (float) op.outWidth > 1.4) {
					//可能 是长图
					if (op.outHeight >= 5000 && op.outHeight < 6500) {
						sample = 4;
					} else if (op.outHeight >= 6500 && op.outHeight < 8500) {
						sample = 6;
					} else if (op.outHeight >= 8500 && op.outHeight < 16000) {
						sample = 8;
					} else if (op.outHeight >= 16000 && op.outHeight < 20000) {
						sample = 10;
					} else {
						// Heights below 5000 or from 20000 also land here: 4500 gives 3, 30000
						// gives 20, and under 1500 gives 0, which the decoder treats as 1.
						sample = op.outHeight / 1500;
					}

				} else {
					//普通图
					if (op.outWidth >= 5000 && op.outWidth < 6500) {
						sample = 4;
					} else if (op.outWidth >= 6500 && op.outWidth < 8500) {
						sample = 6;
					} else if (op.outWidth >= 8500 && op.outWidth < 16000) {
						sample = 8;
					} else if (op.outWidth >= 16000 && op.outWidth < 20000) {
						sample = 10;
					} else {
						sample = op.outWidth / 1500;
					}

				}
			}

			// The decoder may round this down to a power of two.
			op.inSampleSize = sample;
			Log.i("resize", "0height:" + op.outHeight + ",width:" + op.outWidth
					+ ",sample:" + sample);
			Bitmap outBitmap = BitmapFactory.decodeFile(fileURI, op);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			outBitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos);

			Log.i("resize", "compress size:" + baos.toByteArray().length);

			// Over 8 MB triggers one re-encode at quality 80; its result is returned whatever its
			// size.
			if (baos.toByteArray().length > 8 * 1024 * 1024) {
				baos.reset();
				outBitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
				Log.i("resize", "re compress size:" + baos.toByteArray().length);

			}

			return baos.toByteArray();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		}
	}

	private void postImage(final TaskObserver observer) throws Exception {
		long taskId = sendingTask.taskId;
		String uri;
		// The original file is preferred over the edited one.
		if (sendingTask.originalFileURI != null) {

			// 有原图就用原图
			uri = sendingTask.originalFileURI;
		} else {
			uri = sendingTask.editedFileURI;
		}


		mimeContent = null;
		if (uri != null) {
			boolean tag = resize(uri);
			if (tag) {
				byte[] data = image2byte(uri);
				if (data != null) {
					Log.i("resize", "data not null:" + uri);
					mimeContent = new MultipleDocGenerator(data);
				} else {
					Log.i("resize", "data null:" + uri);

					mimeContent = new MultipleDocGenerator(uri);

				}

			} else {

				mimeContent = new MultipleDocGenerator(uri);
			}

			// Cancel is checked before any socket is opened, so only the content and the printer
			// job need undoing.
			if (cancelNow) {
				mimeContent.release();
				upnpCancelJobAction();
				if (observer != null) {
					observer.onTaskCancelled(taskId);
				}
				sendingTask.clean();
			} else {

				// upnp print
				long total = mimeContent.getTotalLen();
				// Declared outside the try so the catch can tell whether the full length was sent.
				long sentDataLen = 0;
				StringBuffer httpheader = new StringBuffer();
				sendingSocket = null;
				taskEnd = false;
				try {
					sendingProgress = 0;
					// Captured so the watchdog can interrupt this thread when it gives up.
					final Thread postThread = Thread.currentThread();
					final TaskObserver sendingObserver = observer;

					// watchdog: stop the task when no progress is made for about 15 seconds
					(new Thread(new Runnable() {
						@Override
						public void run() {
							// Stall is judged on the integer percentage: 30 checks at 500 ms each,
							// about 15 seconds without the percent changing, end the task.
							long lastProgress = 0;
							long stallCount = 0;
							try {
								while (!taskEnd) {
									Thread.sleep(500);
									if (lastProgress == sendingProgress) {
										stallCount++;
										if (stallCount >= 30) {
											if (sendingSocket != null) {
												Log.e("PostThread Monitor",
														"No data send, force task to stop");
												// Closing the socket makes the blocked write in the
												// posting thread throw; the catch there then sees
												// taskEnd and stays silent.
												sendingSocket.close();
												sendingSocket = null;
											}

											if (mimeContent != null) {
												mimeContent.release();
												mimeContent = null;
											}
											if (sendingObserver != null
													&& taskEnd == false
													) {

												sendingObserver
														.onTaskFailed(
																taskId,
																EKTaskBase.TASK_CODE_SEND_TIMEOUT);
											}
											// Tells the posting thread that the timeout is
											// reported.
											taskEnd = true;
											sendingTask.clean();
											postThread.interrupt();
											break;
										}
									} else {
										lastProgress = sendingProgress;
										stallCount = 0;
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					})).start();

					// The header is built before connecting and written before any body bytes; its
					// Content-Length is total.
					sendingSocket = prepareConnection4PostDataSocket(
							httpheader, total);
					DataOutputStream out = new DataOutputStream(
							sendingSocket.getOutputStream());
					out.write(httpheader.toString().getBytes());
					out.flush();
					long leftLen = total;
					// Sends in 4096-byte chunks, e.g. total 10,000 goes as 4096, 4096, 1808; a
					// total of zero skips the loop and reports finished.
					while (leftLen > 0) {
						long sendLen = 0;
						if (leftLen >= 4096) {
							sendLen = 4096;
						} else {
							sendLen = leftLen;
						}
						mimeContent.output(out, (int) sendLen);
						leftLen -= sendLen;
						sentDataLen += sendLen;
						// Integer percent, e.g. after 8192 of 10,000 bytes it is 81.
						sendingProgress = sentDataLen * 100 / total;
						sendingTask.progress = sendingProgress;
						if (observer != null) {
							observer.onTaskProgress(taskId, sendingProgress);
						}

						// Cancel is checked after each chunk; the socket is nulled here so the
						// finally block does not close it twice.
						if (cancelNow) {
							sendingSocket.close();
							sendingSocket = null;
							taskEnd = true;
							upnpCancelJobAction();
							if (observer != null) {
								observer.onTaskCancelled(taskId);
							}
							return;
						}
					}
					if (leftLen <= 0) {
						if (observer != null) {
							observer.onTaskFinished(taskId);
						}
					}
				} catch (final Exception e) {
					e.printStackTrace();
					// Failure is reported only when the full length was not sent, and not after
					// the watchdog has reported the timeout.
					if (!taskEnd && (sentDataLen != total) && (observer != null)) {

						observer.onTaskFailed(taskId, EKTaskBase.TASK_CODE_SEND_PRINTER_ERR);
					}
				} finally {
					// Runs on every exit, including the cancel return; setting taskEnd lets the
					// watchdog loop end at its next check.
					if (mimeContent != null) {
						mimeContent.release();
					}
					taskEnd = true;
					if (sendingSocket != null) {
						sendingSocket.close();
					}

					sendingTask.clean();
				}
			}
		} else {
			// A task with no file path is reported as cancelled, not failed.
			if (observer != null) {
				observer.onTaskCancelled(taskId);
			}
			sendingTask.clean();
		}
	}

	private Socket prepareConnection4PostDataSocket(StringBuffer headers,
													long dataLen)
			throws
			IOException {
		String dsPath = null;
		URL url = new URL(dataSinkURL);
		if ((dataSinkURL != null) && (dataSinkURL.length() > 0)) {
			int colon = dataSinkURL.indexOf("://");
			if (colon > 0) {
				colon += 3;
				int pos = dataSinkURL.indexOf('/', colon);
				if (pos > colon) {
					dsPath = dataSinkURL.substring(pos);
				}
			}
		}
		if (dsPath == null) {
			dsPath = "/DataSinkLocation";
		}
		headers.append("POST").append(' ');
		headers.append(dsPath);
		headers.append(" HTTP/1.1\r\n");
		// Connection: close plus an exact Content-Length lets the printer know where the body
		// ends.
		headers.append("Connection: close\r\n");
		headers.append("User-Agent: PDC_Mobile/1.0.1\r\n");

		headers.append("Host: ").append(url.getHost()).append("\r\n");
		headers.append("Content-Type: application/vnd.pwg-multiplexed; type=\"application/vnd.pwg-xhtml-print+xml\"\r\n");
		headers.append("Content-Length: ").append(dataLen).append("\r\n\r\n");

		// A data sink without a port uses the scheme's own.
		Socket socket = new Socket(url.getHost(), url.getPort() == -1 ? url.getDefaultPort() : url.getPort());

		return socket;
	}

}
