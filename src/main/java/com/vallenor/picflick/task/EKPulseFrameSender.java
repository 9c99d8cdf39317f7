/*
 * Emails one image file as an attachment to the address the device holds, using SMTP settings
 * chosen from the sender's mail domain. The constructor copies the login and target address off a
 * KodakPulseFrame. run is started on its own thread by sendFileToDevice. It picks the file, looks
 * up server, security mode and port with getSmtpInfo, builds a MIME message with an empty subject
 * and an empty text part, and sends it through a Transport. A missing file fails at once;
 * otherwise onTaskBegin is followed by finished, cancelled or failed. After that, any opened
 * transport is closed, the task's edited file is removed and the device's busy flag is cleared.
 */
package com.vallenor.picflick.task;

import com.vallenor.picflick.device.KodakDevice;
import com.vallenor.picflick.device.KodakPulseFrame;
import com.vallenor.picflick.mail.Address;
import com.vallenor.picflick.mail.Message;
import com.vallenor.picflick.mail.Transport;
import com.vallenor.picflick.mail.internet.MimeBodyPart;
import com.vallenor.picflick.mail.internet.MimeMessage;
import com.vallenor.picflick.mail.internet.MimeMultipart;
import com.vallenor.picflick.mail.internet.TextBody;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class EKPulseFrameSender extends EKSenderBase {
	
	private final static String tag = "EKPulseFrameSender";
	
    final int STATUS_BASE = 100;
    final int STATUS_BEFORE_CHECK_ACCOUNT = 101;
    final int STATUS_SENDING_DATA         = 102;
    final int STATUS_SENDING_END          = 103;
    final int STATUS_ERROR_EXCEPTION_FOUND  = -99;
    final int STATUS_ERROR_TIMEOUT          = -199;
    
    /**
     * Keys of the map that getSmtpInfo returns; run reads each value back by these names for
     * Transport.getInstance.
     */
    public final static String KEY_PORT = "port";
    public final static String KEY_SECURITY = "security";
    public final static String KEY_SMTP_SERVER = "smtp";
    
    /**
     * Each domain constant is compared with the text after the last '@'. The yahoo constant is
     * matched as a substring, and the others as whole domains.
     */
    public final static String GMAIL = "gmail.com";
    public final static String GMAIL_SMTP_SERVER = "smtp.gmail.com";
    public final static String GMAIL_SECURITY = "smtp+tls+";
    public final static String GMAIL_PORT = "587";
    
    public final static String YAHOO = "yahoo";
    /**
     * Only a prefix: getSmtpInfo appends the sender's full domain, so yahoo.co.uk gives
     * smtp.mail.yahoo.co.uk.
     */
    public final static String YAHOO_SMTP_SERVER = "smtp.mail.";
    public final static String YAHOO_SECURITY = "smtp";
    public final static String YAHOO_PORT = "25";
    
    public final static String AOL = "aol.com";
    public final static String AOL_SMTP_SERVER = "smtp.aol.com";
    public final static String AOL_SECURITY = "smtp";
    public final static String AOL_PORT = "25";
    
    public final static String HOTMAIL = "hotmail.com";
    public final static String HOTMAIL_SMTP_SERVER = "smtp.live.com";
    public final static String HOTMAIL_SECURITY = "smtp+tls+";
    public final static String HOTMAIL_PORT = "587";
    
    /**
     * Has no settings of its own and uses the HOTMAIL server, security and port.
     */
    public final static String LIVE = "live.com";
    
    public final static String SINA = "sina.com";
    public final static String SINA_SMTP_SERVER = "smtp.sina.com";
    public final static String SINA_SECURITY = "smtp";
    public final static String SINA_PORT = "25";
    
    public final static String SINACN = "sina.cn";
    public final static String SINACN_SMTP_SERVER = "smtp.sina.com.cn";
    public final static String SINACN_SECURITY = "smtp";
    public final static String SINACN_PORT = "25";
    
    public final static String NETEASE = "163.com";
    public final static String NETEASE_SMTP_SERVER = "smtp.163.com";
    public final static String NETEASE_SECURITY = "smtp";
    public final static String NETEASE_PORT = "25";
    
	/**
	 * Set only when the device is a KodakPulseFrame, and null otherwise.
	 */
	private String sender;
	private String password;
	private String targetAddress;
	
	public static Map<String, String> getSmtpInfo(String emailAddress) {
		Map<String, String> map = new HashMap<String, String>();
		int index = emailAddress.lastIndexOf('@');
		if (index != -1) {
			String type = emailAddress.substring(index + 1).toLowerCase();
			// Checked first with contains, so any domain holding "yahoo", such as yahoo.fr or
			// yahoo.com.cn, takes this branch.
			if (type.contains(YAHOO)) {
				map.put(KEY_SMTP_SERVER, YAHOO_SMTP_SERVER + type);
				map.put(KEY_SECURITY, YAHOO_SECURITY);
				map.put(KEY_PORT, YAHOO_PORT);
			} else if (GMAIL.equalsIgnoreCase(type)) {
				map.put(KEY_SMTP_SERVER, GMAIL_SMTP_SERVER);
				map.put(KEY_SECURITY, GMAIL_SECURITY);
				map.put(KEY_PORT, GMAIL_PORT);
			} else if (HOTMAIL.equalsIgnoreCase(type) || LIVE.equalsIgnoreCase(type)) {
				map.put(KEY_SMTP_SERVER, HOTMAIL_SMTP_SERVER);
				map.put(KEY_SECURITY, HOTMAIL_SECURITY);
				map.put(KEY_PORT, HOTMAIL_PORT);
			} else if (AOL.equalsIgnoreCase(type)) {
				map.put(KEY_SMTP_SERVER, AOL_SMTP_SERVER);
				map.put(KEY_SECURITY, AOL_SECURITY);
				map.put(KEY_PORT, AOL_PORT);
			} else if (NETEASE.equalsIgnoreCase(type)) {
				map.put(KEY_SMTP_SERVER, NETEASE_SMTP_SERVER);
				map.put(KEY_SECURITY, NETEASE_SECURITY);
				map.put(KEY_PORT, NETEASE_PORT);
				
			} else if (SINA.equalsIgnoreCase(type)) {
				map.put(KEY_SMTP_SERVER, SINA_SMTP_SERVER);
				map.put(KEY_SECURITY, SINA_SECURITY);
				map.put(KEY_PORT, SINA_PORT);
			} else if (SINACN.equalsIgnoreCase(type)) {
				map.put(KEY_SMTP_SERVER, SINACN_SMTP_SERVER);
				map.put(KEY_SECURITY, SINACN_SECURITY);
				map.put(KEY_PORT, SINACN_PORT);
			}
		}
		// The system properties picflick.smtp.host and picflick.smtp.port, when set, point the
		// connection at another server, such as one on this machine.
		if (!map.isEmpty()) {
			map.put(KEY_SMTP_SERVER, System.getProperty("picflick.smtp.host", map.get(KEY_SMTP_SERVER)));
			map.put(KEY_PORT, System.getProperty("picflick.smtp.port", map.get(KEY_PORT)));
		}
		return map;
	}

	/**
	 * With any other device type the three login fields stay null. If the file exists, run's
	 * getSmtpInfo(null) then throws and the task fails with TASK_CODE_SEND_EMAIL_ERR.
	 */
	public EKPulseFrameSender(EKTaskBase task, KodakDevice devInstance) {
		super(task, devInstance);
		if (devInstance instanceof KodakPulseFrame) {
			KodakPulseFrame device = (KodakPulseFrame) devInstance;
            sender = device.getUsername();
            password = device.getPassword();
            targetAddress = device.getDeviceAccount();
		}
	}
	
	@Override
	public void run() {
		long taskId = sendingTask.taskId;
        TaskObserver taskObserver = sendingTask.observer;
        String imgFileName = null;
        Transport transport = null;
        try
        {
        	// The original file wins when set; the edited copy is used only when no original is
        	// recorded.
        	if (sendingTask.originalFileURI == null) {
        		imgFileName = sendingTask.editedFileURI;
        	} else {
        		imgFileName = sendingTask.originalFileURI;
        	}
            File fileImage = new File(imgFileName);
            // A missing path or a directory fails without onTaskBegin, so no transport is opened
            // and nothing is sent.
            if ((!fileImage.exists()) || (!fileImage.isFile())) {
                if (taskObserver != null)
                    taskObserver.onTaskFailed(taskId, EKTaskBase.TASK_CODE_FILE_NOT_EXIST);
            } else {
                if (taskObserver != null)
                    taskObserver.onTaskBegin(taskId);
                // An unknown domain gives an empty map, so null server, security and port are
                // passed on.
                Map<String, String> serverMap = getSmtpInfo(sender);
                transport = Transport.getInstance(serverMap.get(KEY_SECURITY), sender, password, serverMap.get(KEY_SMTP_SERVER), 
                		serverMap.get(KEY_PORT), taskObserver, sendingTask);
                MimeMessage message = new MimeMessage();
                Address from = new Address(sender);
                message.setFrom(from);
                Address[] recipients = new Address[1];
                recipients[0] = new Address(targetAddress);
                message.setRecipients(Message.RecipientType.TO, recipients);
                message.setSubject("");
                MimeMultipart mp = new MimeMultipart();
                TextBody bodytext = new TextBody("");
    			mp.addBodyPart(new MimeBodyPart(bodytext, "text/plain"));
    			// Lowercased only for the test, so both .pf and .PF match while the path is
    			// attached in its own case.
    			String tmpFileName = imgFileName.toLowerCase();
    			if (tmpFileName.endsWith(".pf"))
                	message.addAttachmentsToMessage(mp, imgFileName, imgFileName + ".jpg");
                else
                	message.addAttachmentsToMessage(mp, imgFileName);

                message.setBody(mp);
                transport.sendMessage(message);
                // cancelNow is checked only after sendMessage returns, so a cancel during the send
                // still lets the mail go out but is reported as cancelled.
                if (taskObserver != null) {
                    if (cancelNow)
                    {
                        if (taskObserver != null)
                            taskObserver.onTaskCancelled(taskId);
                    }
                    else
                    {
                        taskObserver.onTaskFinished(taskId);
                    }
                }
            }
        } catch(Exception exp) {
            exp.printStackTrace();
            if (taskObserver != null) {
                if (cancelNow) {
                    if (taskObserver != null)
                        taskObserver.onTaskCancelled(taskId);
                } else {
                    taskObserver.onTaskFailed(taskId, EKTaskBase.TASK_CODE_SEND_EMAIL_ERR);
                }
            }
        } finally {
            // Close errors are swallowed, so they cannot displace the outcome already reported.
            try {
            	if (transport != null) {
            		transport.close();
            		transport = null;
            	}
            } catch (Exception exp) {
            }
        }
        // Reached on every path, after the observer has been told, so the edited copy is deleted
        // and the device freed even after a failure.
        sendingTask.clean();
        device.busyNow = false;
	}
	
	@Override
	public void cancelSending() {
		super.cancelSending();
		sendingTask.status = EKTaskBase.TASK_STATUS_FAILED;
	}
}
