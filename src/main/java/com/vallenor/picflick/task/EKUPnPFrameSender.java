/*
 * Uploads an image to a UPnP frame in two steps. First, a CreateObject control action asks the
 * device for a new image item and returns an address to post to. Then the file is written raw over
 * a socket as an HTTP POST. postImage streams it in 4096-byte chunks and reports percentage
 * progress. A watchdog thread shares sendingSocket, sendingProgress, imgInputStream and taskEnd
 * with the posting thread. It closes the socket when progress stops moving, and taskEnd records
 * whether the timeout was already reported.
 */
package com.vallenor.picflick.task;

import android.util.Log;

import com.vallenor.picflick.device.KodakDevice;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;

import org.cybergarage.upnp.Action;

public class EKUPnPFrameSender extends EKSenderBase {
	private final static int BUFFER_SIZE = 4096;
	
    /**
     * Taken from CreateObject's ObjectID; DestroyObject sends it back when a finished upload was
     * cancelled.
     */
    protected String objectId = null;
    /**
     * The upload address cut from the Result text; prepareConnection4PostDataSocket derives host,
     * port and path from it.
     */
    protected String postURL = null;

    /**
     * These volatile fields are read and written by both the posting thread and the watchdog.
     */
    private volatile Socket     sendingSocket = null;
    /**
     * The last percentage sent. The watchdog only checks it for change, so a byte count that grows
     * without moving the percentage counts as a stall.
     */
    private volatile long       sendingProgress = 0;
    /**
     * Ends the watchdog loop. The posting thread's catch reads it to tell whether the watchdog has
     * already reported a timeout.
     */
    private volatile boolean    taskEnd;
    private FileInputStream imgInputStream = null;
	
	public EKUPnPFrameSender(EKTaskBase task, KodakDevice devInstance) {
		super(task, devInstance);
	}
	
	@Override
	public void run() {
		
        TaskObserver taskObserver = sendingTask.observer;
        if (taskObserver != null)
            taskObserver.onTaskBegin(sendingTask.taskId);
        
        // If the create action fails there is no upload address, so the task fails with
        // TASK_CODE_SEND_FRAME_ERR and no socket is opened.
        if (upnpCreateObjectAction())
        {
            try
            {
                postImage(taskObserver);
            } catch (Exception exp)
            {
                exp.printStackTrace();
                Log.e("UPnP Frame Sender", "Kodak Wireless Frame Sending Failed[" + exp.getClass().getName() + "]" + exp.getMessage());
                if (taskObserver != null)
                    taskObserver.onTaskFailed(sendingTask.taskId, EKTaskBase.TASK_CODE_FILE_NOT_EXIST);
                sendingTask.clean(); 
            }
        }
        else
        {
            if (taskObserver != null)
                taskObserver.onTaskFailed(sendingTask.taskId, EKTaskBase.TASK_CODE_SEND_FRAME_ERR);
            sendingTask.clean(); 
        }
        // Cleared after every branch, so the device accepts the next task once this run ends.
        device.busyNow = false;
    }
	
	/**
	 * Returns true only when the device has a CreateObject action, the action posts successfully
	 * and its Result contains an upload address. The item title is six random digits, each 0 to 9,
	 * as in KodakPicFlick_042917.jpg, so leading zeros are kept.
	 */
	private boolean upnpCreateObjectAction() {
		boolean result = false;
		Action createAction = device.getDeviceInstance().getAction("CreateObject");
		if (createAction != null) {
			StringBuffer randomStr = new StringBuffer();
	        String elementsHead = "<DIDL-Lite xmlns:dc='http://purl.org/dc/elements/1.1/' xmlns:upnp='urn:schemas-upnp-org:metadata-1-0/upnp/' xmlns='urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/'><item id='' restricted='false'><dc:title>";
	        String elementsTail = "</dc:title><upnp:class>object.item.imageItem</upnp:class></item></DIDL-Lite>";
	        for (int i=0; i<6; i++) {
	            randomStr.append(Integer.toString((int)(Math.random()*10)));
	        }
            String randomFileName = "KodakPicFlick_" + randomStr + ".jpg";
            createAction.setArgumentValue("ContainerID", "0");
            createAction.setArgumentValue("Elements", elementsHead + randomFileName + elementsTail);
            if (createAction.postControlAction()) {
            	objectId = createAction.getArgumentValue("ObjectID");
                
                String actionResult = createAction.getArgumentValue("Result");
                int begin_pos = actionResult.indexOf("Uri=\'") + 5;
                int end_pos = actionResult.indexOf("'/", begin_pos);
                // A result without the upload address fails like a failed action.
                if (begin_pos > 4 && end_pos > -1) {
                    postURL = actionResult.substring(begin_pos, end_pos);
                    result = true;
                }
            }
		}
		return result;
	}
	
	/**
	 * Asks the device to drop the created item; the action's return value is not checked.
	 */
	private void upnpDestroyObjectAction() {
		Action destroyAction = device.getDeviceInstance().getAction("DestroyObject");
		if (destroyAction != null) {
			destroyAction.setArgumentValue("ObjectID", objectId);
			destroyAction.postControlAction();
		}
	}
	
	private void postImage(TaskObserver taskObserver) throws Exception {
		
		long taskId = sendingTask.taskId;
		String imgFileURL = null;
		if (sendingTask.originalFileURI != null)
			imgFileURL = sendingTask.originalFileURI;
		else
			imgFileURL = sendingTask.editedFileURI;
		
        imgInputStream = null;
		long totalLen = 0;
		if (imgFileURL != null) {
			File file = new File(imgFileURL);
			// A missing file throws before any socket is opened, and run reports it as
			// TASK_CODE_FILE_NOT_EXIST.
			if (file.exists() == false)
                throw new Exception("Invalid Image file");
			totalLen = (int) file.length();
			imgInputStream = new FileInputStream(file);
        }
        // A cancel before connecting closes the file, removes the edited copy and reports
        // cancelled without posting.
        if (cancelNow) {
            if (imgInputStream != null)
                imgInputStream.close();
            sendingTask.clean(); 
            if (taskObserver != null)
                taskObserver.onTaskCancelled(taskId);
            return;
        }
		long totalSend = 0;
        StringBuffer headerCache = new StringBuffer();
        sendingSocket = null;
        taskEnd = false;
        try {
            // Builds the POST header into headerCache and opens the socket. The header is written
            // only after the watchdog starts.
            sendingSocket = prepareConnection4PostDataSocket(headerCache, totalLen);
            sendingProgress = 0;
            // Kept so the watchdog can interrupt this thread after a timeout.
            Thread postingThread = Thread.currentThread();
			final TaskObserver sendingObserver = taskObserver;
            // Watchdog: aborts the upload when progress stalls for 30 checks of 500 ms
            new Thread(new Runnable() {
                public void run() {
                    int waitTime = 0;
                    long lastProgress = 0;
                    try {
                        while (taskEnd == false) {
                            Thread.sleep(500);
                            if (lastProgress != sendingProgress) {
                                lastProgress = sendingProgress;
                                waitTime = 0;
                            } else {
                                waitTime ++;
                                // 30 checks of 500 ms is about 15 seconds with no change in
                                // percentage.
                                if (waitTime >= 30) {
                                    if (sendingSocket != null) {
                                        // Closing the socket and the stream makes the posting
                                        // thread's next write or read fail, which ends its loop.
                                        sendingSocket.close();
                                        sendingSocket = null;
                                    }
                                    if (imgInputStream != null) {
                                        imgInputStream.close();
                                        imgInputStream = null;
                                    }
                                    if ((sendingObserver != null) && (taskEnd == false)) {
                                        sendingObserver.onTaskFailed(taskId, EKTaskBase.TASK_CODE_SEND_TIMEOUT);
                                    }
                                    // Tells the posting thread that the timeout is reported.
                                    taskEnd = true;
                                    sendingTask.clean(); 
                                    postingThread.interrupt();
                                    break;
                                }
                            }
                        }
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }
                }
            }).start();
            DataOutputStream os = new DataOutputStream(sendingSocket.getOutputStream());
            os.write(headerCache.toString().getBytes());
            os.flush();
            long leftLen = totalLen;
            long sendingLen = 0;
            byte[] imageBuffer = new byte[BUFFER_SIZE];
            // Each pass reads up to BUFFER_SIZE bytes and advances by what read returned. For a
            // 10000-byte file with full reads, the passes send 4096, 4096 and 1808 bytes. Integer
            // division puts progress at 40, 81 and then 100, reached only when the last byte is
            // sent.
            while (leftLen > 0) {
            	if (leftLen >= BUFFER_SIZE)
            		sendingLen = BUFFER_SIZE;
            	else 
            		sendingLen = leftLen;
            	sendingLen = imgInputStream.read(imageBuffer, 0, (int)sendingLen);
            	os.write(imageBuffer, 0, (int)sendingLen);
            	leftLen -= sendingLen;
            	totalSend += sendingLen;
            	sendingProgress = (100 * totalSend) / totalLen;
            	sendingTask.progress = sendingProgress;
            	if (taskObserver != null) {
                    taskObserver.onTaskProgress(taskId, sendingProgress);
                }
            	os.flush();
            }
            os.flush();
            if (imgInputStream != null) {
                imgInputStream.close();
                imgInputStream = null;
            }
            // Set before the cancel check, so the watchdog stops however the upload ends.
            taskEnd = true;
            // A cancel takes effect only after the whole file is sent; the device's new object is
            // then destroyed.
            if (cancelNow) {
                sendingSocket.close();
                sendingSocket = null;
                upnpDestroyObjectAction();
                if (taskObserver != null)
                    taskObserver.onTaskCancelled(taskId);
                return;
            }
            if (taskObserver != null)
                taskObserver.onTaskFinished(taskId);
		} catch (Exception exp) {
            // Set already when the watchdog has reported the timeout.
            boolean reported = taskEnd;
            taskEnd = true;
			exp.printStackTrace();
			// A failure after every byte has been written reports nothing here.
			if (!reported && (totalSend != totalLen) && (taskObserver != null)) {
				taskObserver.onTaskFailed(taskId, EKTaskBase.TASK_CODE_SEND_FRAME_ERR);
			}
		} finally {
            // Repeating the closes in finally releases the file and socket on every exit,
            // including the cancel return. clean runs here too, so after a timeout it runs twice,
            // and removeTaskFile ignores the already missing file.
            taskEnd = true;
			if (imgInputStream != null)
				imgInputStream.close();
			if (sendingSocket != null)
				sendingSocket.close();
			sendingTask.clean();
		}
	}
	
	private Socket prepareConnection4PostDataSocket(StringBuffer headerCache, long contentLength) throws IOException {
		String destinationUrl = null;
		URL url = new URL(postURL);
		if ((postURL != null) && (postURL.length() > 0)) {
            int startIndex = postURL.indexOf("://");
            if (startIndex > 0) {
            	startIndex += 3;
            	int endIndex = postURL.indexOf('/', startIndex);
                if (endIndex > startIndex) {
                	destinationUrl = postURL.substring(endIndex);
                }
            }
		}
		if (destinationUrl == null)
            destinationUrl = "/";
		headerCache.append("POST").append(' ');
        headerCache.append(destinationUrl);
        headerCache.append(" HTTP/1.1\r\n");
        headerCache.append("Connection: close\r\n");
        headerCache.append("User-Agent: PDC_Mobile/1.0.1\r\n");
        headerCache.append("Host: ").append(url.getHost()).append("\r\n");
        headerCache.append("Content-Type: image/jpeg\r\n");
        headerCache.append("Content-Length: ").append(contentLength).append("\r\n\r\n");
        // An upload address without a port uses the scheme's own.
        Socket socket = new Socket(url.getHost(), url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
        return socket;
	}
	
}
