/*
 * Defines the content provider contract for tasks, pulse frames and chosen devices (URIs, MIME
 * types, sort orders and column names) and adds static helpers that turn rows into objects.
 * Task.create builds a new waiting task for an image and a device and stamps it with an id from a
 * counter shared by both overloads. Task.toList rebuilds stored tasks from rows, Pulse.toList
 * turns rows into frame devices that share the caller's account settings, and Chosen turns rows
 * into a name array or an id-to-name map. Every helper that takes a cursor closes it before
 * returning, so the caller must not use that cursor afterwards.
 */
package com.vallenor.picflick.provider;

import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.vallenor.picflick.device.KodakDevice;
import com.vallenor.picflick.device.KodakPulseFrame;
import com.vallenor.picflick.task.EKPulseFrameTask;
import com.vallenor.picflick.task.EKTaskBase;
import com.vallenor.picflick.task.EKUPnPFrameTask;
import com.vallenor.picflick.task.EKUPnPPrinterTask;
import com.vallenor.picflick.task.TaskObserver;
import com.vallenor.structure.EditParam;
import com.vallenor.structure.ImageInfo;
import com.vallenor.utility.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The Content Provider contract for the picflick database
 */
public final class PicFlick {
	/**
	 * Each CONTENT_URI below is built from this authority plus a path, so changing it changes all
	 * three URIs.
	 */
	public static final String AUTHORITY = "com.vallenor.provider.PicFlick";
	
	private PicFlick(){}//prevent instantiation
	
    public static final class Task implements BaseColumns {
    	
    	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/tasks");
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.kodak.task";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.kodak.task";
        /**
         * Sorts on the same column name that IMAGE_ID holds.
         */
        public static final String DEFAULT_SORT_ORDER = "imageid ASC";
        
        public static final String STATUS = "status";
        public static final String DEVICE_NAME = "devicename";
        public static final String TASK_ID = "taskid";
        public static final String CREATED_DATE = "created";
        public static final String TRANSX = "transx";
        public static final String TRANSY = "transy";
        public static final String SCALE = "scale";
        public static final String ROTATE = "rotate";
        public static final String URL = "url";
        public static final String BUCKET_ID = "bucketId";
        public static final String EDITED = "edited";
        public static final String DEVICE_TYPE = "devicetype";
        public static final String DEVICE_UUID = "deviceuuid";
        public static final String IMAGE_ID = "imageid";
        public static final String SIZE = "size";
        public static final String COPIES = "copies";
        public static final String PAPER_HEIGHT = "paperheight";
        
        /**
         * Starts at the clock time in milliseconds when the class is initialized; each create call
         * takes the current value and adds one, so a seed of 1000 gives ids 1000, then 1001.
         */
        private static long nextId = System.currentTimeMillis();
        
        /**
         * Chooses the task class from the device type: the all-in-one and OEM printer types get a
         * printer task, the wireless frame type gets a frame task, and the pulse frame type gets a
         * pulse frame task.
         */
        public static EKTaskBase create (ImageInfo info, EditParam param, KodakDevice kDevice, TaskObserver taskObserver, int size) {
            // Stays null for other device types, and the caller gets null back.
            EKTaskBase printTask = null;
            if(kDevice.deviceType == KodakDevice.DEVICE_TYPE_ALL_IN_ONE_PRINTER || kDevice.deviceType == KodakDevice.DEVICE_TYPE_OEM_PRINTER) {
                printTask = new EKUPnPPrinterTask(taskObserver);
            }else if(kDevice.deviceType == KodakDevice.DEVICE_TYPE_WIRELESS_FRAME){
                printTask = new EKUPnPFrameTask(taskObserver);
            }else if(kDevice.deviceType == KodakDevice.DEVICE_TYPE_PULSE_FRAME){
                printTask = new EKPulseFrameTask(taskObserver);
            }
            
            if(printTask != null) {
            	// Both create methods give each task the next id and the waiting status before returning it.
            	printTask.setTaskId(nextId++);
            	// The size comes from the argument, not from kDevice.size as in the other
            	// overload, and copies are not set here.
            	printTask.setTaskSize(size);
                printTask.setDeviceUUID(kDevice.uuid);
                printTask.deviceName = kDevice.deviceName;
                printTask.setEditParam(param);
                // The image URL is stored twice, as the original file URI here and as imageUrl
                // below.
                printTask.setOriginalFileURI(info.url);
                printTask.setStatus(EKTaskBase.TASK_STATUS_WAITING);
                printTask.imageId = info.id;
                printTask.bucketId = info.bucketId;
                printTask.imageUrl = info.url;
                printTask.deviceType = kDevice.deviceType;
                printTask.setCreatedTime(System.currentTimeMillis());
            }
            return printTask;
        }
        
        /**
         * Creates a print task for a KodakDevice (Kodak Printer only)
         * @param info  The {@link ImageInfo} about the image
         * @param param The {@link EditParam} to be used if accepted (edit info)
         * @param kDevice The target {@link KodakDevice} to print to
         * @param the_observer The {@link TaskObserver} to notify
         * @return an {@link EKTaskBase} object for performing this print job
         */
    	public static EKTaskBase create(ImageInfo info, EditParam param, KodakDevice kDevice, TaskObserver the_observer) {
    		EKTaskBase printTask = null;
    		// Always builds a printer task whatever kDevice.deviceType is, so the null check below
    		// always passes; the device type is still copied into the task.
    		printTask = new EKUPnPPrinterTask(the_observer);

    		if(printTask != null) {
    			printTask.setTaskId(nextId++);
    			// Size and copies are taken from the device object here.
    			printTask.setTaskSize(kDevice.size);
    			printTask.setCopies(kDevice.copies);
    			printTask.setDeviceUUID(kDevice.uuid);
    			printTask.deviceName = kDevice.deviceName;
    			printTask.setEditParam(param);
    			printTask.setOriginalFileURI(info.url);
    			printTask.setStatus(EKTaskBase.TASK_STATUS_WAITING);
    			printTask.imageId = info.id;
    			printTask.bucketId = info.bucketId;
    			printTask.imageUrl = info.url;
    			printTask.deviceType = kDevice.deviceType;
    			printTask.setCreatedTime(System.currentTimeMillis());
    		}
    		return printTask;
    	}
        
        /**
         * Column indexes are looked up once, and then each row is turned into a task whose class
         * is chosen by its device type column. Rows with any other type add nothing to the list.
         * An empty cursor gives an empty list.
         */
        public static List<EKTaskBase> toList(final Cursor cursor, TaskObserver ob) {
            List<EKTaskBase> list = new ArrayList<EKTaskBase>();
            if(cursor.moveToFirst()) {
                final int tIdColumn = cursor.getColumnIndex(Task.TASK_ID);
                final int iIdColumn = cursor.getColumnIndex(Task.IMAGE_ID);
                final int urlColumn = cursor.getColumnIndex(Task.URL);
                final int bIdColumn = cursor.getColumnIndex(Task.BUCKET_ID);
                final int uuidColumn = cursor.getColumnIndex(Task.DEVICE_UUID);
                final int nameColumn = cursor.getColumnIndex(Task.DEVICE_NAME);
                final int typeColumn = cursor.getColumnIndex(Task.DEVICE_TYPE);
                final int editedColumn = cursor.getColumnIndex(Task.EDITED);
                final int phColumn = cursor.getColumnIndex(Task.PAPER_HEIGHT);
                final int rotateColumn = cursor.getColumnIndex(Task.ROTATE);
                final int transXColumn = cursor.getColumnIndex(Task.TRANSX);
                final int transYColumn = cursor.getColumnIndex(Task.TRANSY);
                final int scaleColumn = cursor.getColumnIndex(Task.SCALE);
                final int statusColumn = cursor.getColumnIndex(Task.STATUS);
                final int sizeColumn = cursor.getColumnIndex(Task.SIZE);
                final int dateColumn = cursor.getColumnIndex(Task.CREATED_DATE);
                final int copyColumn = cursor.getColumnIndex(Task.COPIES);
                do{
                	EKTaskBase task = null;
                	switch(cursor.getInt(typeColumn)){
                	case KodakDevice.DEVICE_TYPE_WIRELESS_FRAME:
                		task = new EKUPnPFrameTask(ob);
                		break;
                	case KodakDevice.DEVICE_TYPE_ALL_IN_ONE_PRINTER:
                	case KodakDevice.DEVICE_TYPE_OEM_PRINTER:
                		task = new EKUPnPPrinterTask(ob);
                		((EKUPnPPrinterTask)task).setTaskSize(cursor.getInt(sizeColumn));
                		((EKUPnPPrinterTask)task).setPrintCopies(cursor.getInt(copyColumn));
                		break;
                    case KodakDevice.DEVICE_TYPE_PULSE_FRAME:
                        task = new EKPulseFrameTask(ob);
                        break;
                    default:
                        break;
                	}
                    if(task != null){
                    	// The stored id is assigned directly, so rebuilt tasks keep their ids and
                    	// the nextId counter is not advanced.
                    	task.taskId = cursor.getLong(tIdColumn);
                        task.imageId = cursor.getInt(iIdColumn);
                        task.imageUrl = cursor.getString(urlColumn);
                        task.setOriginalFileURI(task.imageUrl);
                        task.bucketId = cursor.getString(bIdColumn);
                        task.deviceUUID = cursor.getString(uuidColumn);
                        task.deviceName = cursor.getString(nameColumn);
                        task.deviceType = cursor.getInt(typeColumn);
                        // Every row gets a new EditParam built from the stored edit columns.
                        EditParam param = new EditParam();
                        // The edited flag is stored as an integer, and only a value of exactly 1
                        // marks the edit parameters valid.
                        param.setValid(cursor.getInt(editedColumn) == 1);
                        param.paperHeight = cursor.getFloat(phColumn);
                        param.transX = cursor.getFloat(transXColumn);
                        param.transY = cursor.getFloat(transYColumn);
                        param.scale = cursor.getFloat(scaleColumn);
                        // Only a rotation value is stored, so the matrix is rebuilt from it
                        // through Util.getRotateMatrix.
                        param.matrix = Util.getRotateMatrix(cursor.getFloat(rotateColumn));
                        task.editParam = param;
                        task.status = cursor.getInt(statusColumn);
                        task.createdTime = cursor.getLong(dateColumn);
                        // The copies field is set for every task type here, including printer
                        // tasks that already got it through setPrintCopies.
                        task.copies = cursor.getInt(copyColumn);
                        list.add(task);
                    }
                }while(cursor.moveToNext());                
            }  
            // Closed even when the cursor had no rows.
            cursor.close();
            return list;
        }
    }
    
    public static final class Pulse implements BaseColumns {
    	
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/pulses");
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.kodak.pulse";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.kodak.pulse";
        public static final String DEFAULT_SORT_ORDER = "name ASC";
        public static final String NAME = "name";
        public static final String MAIL = "mail";
        public static final String POSTFIX = "@frame.example";
        
        public static List<KodakDevice> toList(final Cursor cursor, String userAccount, String userPassword) {
            List<KodakDevice> list = new ArrayList<KodakDevice>();
            if(cursor.moveToFirst()){
                final int nameColumn = cursor.getColumnIndex(Pulse.NAME);
                final int mailColumn = cursor.getColumnIndex(Pulse.MAIL);
                do{
                    KodakPulseFrame kp = new KodakPulseFrame();
                    kp.uuid = cursor.getString(mailColumn);
                    kp.setDeviceAccount(kp.uuid.trim() + POSTFIX);
                    kp.deviceName = cursor.getString(nameColumn);
                    // Every frame in the list gets the same caller-supplied password and username,
                    // with the SMTP server fixed.
                    kp.setPassword(userPassword);
                    kp.setSmtpServer("smtp.gmail.com");
                    kp.setUsername(userAccount);
                    list.add(kp);
                }while(cursor.moveToNext());
            }
            // Closed even when the cursor had no rows.
            cursor.close();
            return list;
        }
    
    }
    
    public static final class Chosen implements BaseColumns {
    	
    	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/chosens");
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.kodak.chosen";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.kodak.chosen";
        public static final String DEFAULT_SORT_ORDER = "devicename ASC";  
        
        public static final String DEVICE_NAME = "devicename";
        public static final String DEVICE_ID = "deviceid";
        
        /**
         * The array is sized from the row count and filled in cursor order. An empty cursor gives
         * a zero-length array, never null.
         */
        public static String[] toNameArray(final Cursor cursor) {
        	String[] array = null;
            if(cursor.moveToFirst()) {
                final int nameColumn = cursor.getColumnIndex(DEVICE_NAME);
                array = new String[cursor.getCount()];
                int i = 0;
                do{
                    array[i++] = cursor.getString(nameColumn);                
                }while(cursor.moveToNext());
            }else{
                array = new String[0];
            }
            cursor.close();
            return array;
        }
        
        /**
         * Maps device id to device name. When two rows share an id, HashMap.put keeps the later
         * row's name, and an empty cursor gives an empty map.
         */
        public static HashMap<String, String> toHashMap(final Cursor cursor) {
            HashMap<String, String> hashMap = new HashMap<String, String>();
            if(cursor.moveToFirst()) {
                final int idColumn = cursor.getColumnIndex(DEVICE_ID);
                final int nameColumn = cursor.getColumnIndex(DEVICE_NAME);
                do{
                    hashMap.put(cursor.getString(idColumn), cursor.getString(nameColumn));                
                }while(cursor.moveToNext());
            }
            // Closed even when the cursor had no rows.
            cursor.close();
            return hashMap;
        }
    }
}
