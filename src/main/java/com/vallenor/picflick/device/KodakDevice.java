/*
 * Base for each device the manager tracks, holding the uuid that serves as map key and
 * chosen-table id, the display name, chosen and busy flags, print options and the discovered UPnP
 * device, if there is one. Subclasses set the type code in their constructors.
 */
package com.vallenor.picflick.device;

import android.content.ContentValues;

import com.vallenor.picflick.task.EKSenderBase;

import org.cybergarage.upnp.Device;

public abstract class KodakDevice{
	
	public static final int DEVICE_TYPE_UNKNOWN = 404;
	public static final int DEVICE_TYPE_WIRELESS_FRAME = 1;
	public static final int DEVICE_TYPE_ALL_IN_ONE_PRINTER = 2;
	public static final int DEVICE_TYPE_OEM_PRINTER = 3;
	public static final int DEVICE_TYPE_PULSE_FRAME = 4;
	
	public static final int SIZE_4X6 = 0;
	public static final int SIZE_5X7 = 1;
	public static final int SIZE_85X11 = 2;
	public static final int SIZE_A4 = 3;
	
	/**
	 * Key in the manager's maps and deviceid in the chosen table: the IP for discovered devices,
	 * the mail address for pulse frames.
	 */
	public String uuid = "";
	public String deviceName = "";
	
	public boolean chosen = false;
	protected long timeStamp;
	/**
	 * Stays unknown until a subclass constructor sets one of the codes above.
	 */
	public int deviceType = DEVICE_TYPE_UNKNOWN;
	
	public boolean busyNow = false;
	
	protected EKSenderBase sender;
	protected Device upnpDevice;
	public int size;
	public int copies;
	public int getSize() {
		return size;
	}


	public void setSize(int size) {
		this.size = size;
	}


	public int getCopies() {
		return copies;
	}


	public void setCopies(int copies) {
		this.copies = copies;
	}


	protected KodakDevice(Device upnpDevice){
		this.upnpDevice = upnpDevice;
		timeStamp = System.currentTimeMillis();
	}
	
	public ContentValues contentValues(){
		ContentValues values = new ContentValues();
		values.put("deviceid", uuid);
		values.put("devicename", deviceName);
		return values;
	}
	
	public String getDeviceUUID(){
		// The UPnP unique device name, or an empty string when no discovered device is behind this
		// object.
		return upnpDevice != null ? upnpDevice.getUDN() : "";
	}
	
	public Device getDeviceInstance(){
		return upnpDevice;
	}
	
	public long getTimeStamp(){
		return timeStamp;
	}
	
	public void resetTimeStamp(){
		timeStamp = System.currentTimeMillis();
	}
	
	public int getDeviceType(){
		return deviceType;
	}
	
	public boolean isBusyNow(){
		return busyNow;
	}
	
}
