/*
 * Keeps the app's registry of output devices: printers and frames found by UPnP discovery, plus
 * mail-addressed pulse frames stored in a content provider, each held in a map keyed by uuid (the
 * IP for discovered devices, the mail address for pulse frames). The user's choices are kept in
 * two forms, a uuid-to-name buffer that mirrors the chosen table and a list of live device
 * objects, and the marking methods update both along with the table. The constructor loads the
 * chosen table and any cached pulse frames, then creates the discovery manager, whose add and
 * remove callbacks fill the maps and restore chosen flags. Observers hear of additions and
 * removals through notify, and lifecycle calls are passed on to the discovery manager.
 */
package com.vallenor.picflick.device;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.vallenor.app.LifeCycle;
import com.vallenor.picflick.PicFlickApp;
import com.vallenor.picflick.provider.PicFlick;
import com.vallenor.structure.SortableHashMap;
import com.vallenor.utility.GoogleAnalytic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.cybergarage.upnp.Device;

public class DeviceManager implements UPnPDeviceManager.UPnPDeviceObserver, LifeCycle{
	
	private static final String tag = DeviceManager.class.getSimpleName();
	
	/**
	 * Callbacks for device arrival and removal; the two constants are the type codes that notify
	 * switches on.
	 */
	public interface DeviceObserver{
		int DEVICE_ADD = 5001;
		int DEVICE_REMOVE = 5002;
		void onAddDevice(String deviceName, String deviceIp, int deviceType);
		void onRemoveDevice(String location);
	}
	
	private Uri pulseUri = PicFlick.Pulse.CONTENT_URI;
	private Uri chosenUri = PicFlick.Chosen.CONTENT_URI;
	
	/**
	 * Guarded by its own monitor rather than the manager's, so adding or removing an observer does
	 * not wait on device work.
	 */
	private final List<DeviceObserver> observers = new ArrayList<DeviceManager.DeviceObserver>();
	
	/**
	 * Discovered frames, printers and pulse frames, each keyed by device uuid.
	 */
	private SortableHashMap<String, KodakDevice> frames = new SortableHashMap<String, KodakDevice>();
	private SortableHashMap<String, KodakDevice> printers = new SortableHashMap<String, KodakDevice>();
	private SortableHashMap<String, KodakDevice> pulses = new SortableHashMap<String, KodakDevice>();
	/**
	 * Live device objects whose chosen flag is set; it holds only devices currently known, while
	 * the buffer below may also name devices not yet discovered.
	 */
	private List<KodakDevice> chosenDevices = new ArrayList<KodakDevice>();
	/**
	 * Maps uuid to device name for each row of the chosen table, so a choice survives until the
	 * device is discovered again.
	 */
	private HashMap<String, String> chosenBuffer = new HashMap<String, String>();
	private UPnPDeviceManager upnpDeviceManager;
	private GoogleAnalytic googleAnalytic;
    private Context context;
    
	/**
	 * Mail credentials copied into each pulse frame when it is built; later changes reach existing
	 * frames only through updatePassword or updatePulseFrame.
	 */
	private String sender;
	private String senderPwd;
	
	public DeviceManager(Context ctx, GoogleAnalytic googleAnalytic){
		this.context = ctx;
		this.googleAnalytic = googleAnalytic;
		
		// The chosen buffer is loaded first because the pulse loop below and the discovery
		// callbacks check it to restore chosen flags.
		Cursor cursor = context.getContentResolver().query(chosenUri, null, null, null, null);
		chosenBuffer = PicFlick.Chosen.toHashMap(cursor);
		cursor.close();
		
		SharedPreferences settings = context.getSharedPreferences("help", 0);
	    sender =  settings.getString("user_name",null);
	    senderPwd = settings.getString("pwd",null);
	    // Cached pulse frames are loaded only when both credentials are stored; otherwise the
	    // pulses map starts empty.
	    if(sender != null && senderPwd != null){
	    	
	    	//init the cached pulse frames
	    	Cursor pulseCursor =  context.getContentResolver().query(pulseUri, null, null, null, null);
			List<KodakDevice> pulseList = PicFlick.Pulse.toList(pulseCursor, sender, senderPwd);
			pulseCursor.close();
			for(KodakDevice pulseDevice : pulseList){
				
				pulses.put(pulseDevice.uuid, pulseDevice);
				if(chosenBuffer.containsKey(pulseDevice.uuid)){
					pulseDevice.chosen = true;
					chosenDevices.add(pulseDevice);
				}

			}
	    }
    
	
		// Created last, after the buffer and maps are filled, since its callbacks read them.
		upnpDeviceManager = new UPnPDeviceManager(this);
	}

	
	@Override
	public void onResume() {
		upnpDeviceManager.onResume();
	}

	@Override
	public void onPause() {
		upnpDeviceManager.onPause();
	}

	@Override
	public void onDestroy() {
		Log.w(tag, "on destroy");
		upnpDeviceManager.onDestroy();
	}

	@Override
	public void onCreate() {
	}
	
	public void onRestart(){
		upnpDeviceManager.restart();
	}

	public void addObserver(DeviceObserver observer) {
		Log.i(tag, "add observer: " + observer.getClass().getSimpleName());
		synchronized (observers) {
			observers.add(observer);
		}
		
	}

	public void removeObserver(DeviceObserver observer) {
		Log.i(tag, "remove observer: " + observer.getClass().getSimpleName());
		synchronized (observers) {
			observers.remove(observer);
		}
		
	}
	
	/**
	 * Takes a snapshot of the observer list under its lock and then calls observers from the
	 * snapshot, so a callback that adds or removes an observer does not disturb the loop. When
	 * called from the synchronized methods below, callbacks still run while the manager's lock is
	 * held. A removal passes only the address; other type codes are ignored.
	 */
	public void notify(int type, String deviceIp, String deviceName, int deviceType){
		List<DeviceObserver> observers;
		synchronized (this.observers) {
			observers = new ArrayList<DeviceObserver>(this.observers);
		}
		
		switch(type){
		case DeviceObserver.DEVICE_ADD:
			for(DeviceObserver observer : observers){
				observer.onAddDevice(deviceName, deviceIp, deviceType);
			}
			break;
		case DeviceObserver.DEVICE_REMOVE:
			for(DeviceObserver observer : observers){
				observer.onRemoveDevice(deviceIp);
			}
			break;
		default:
			break;
		}
	}

	public synchronized SortableHashMap<String, KodakDevice> printers(){
		return new SortableHashMap<String, KodakDevice>(printers);
	}
	
	public synchronized SortableHashMap<String, KodakDevice> frames(){
		return new SortableHashMap<String, KodakDevice>(frames);
	}
	
	public synchronized SortableHashMap<String, KodakDevice> pulses(){
		return new SortableHashMap<String, KodakDevice>(pulses);
	}
	
	/**
	 * Looks in printers, then frames, then pulses and returns the first match, or null when the
	 * uuid is in none of them.
	 */
	public synchronized KodakDevice getDevice(String uuid){
		KodakDevice device;
		if((device = printers.get(uuid)) == null)
			if((device = frames.get(uuid)) == null)
				device = pulses.get(uuid);
		return device;
	}
	
	public void setPulseSender(String sender){
		this.sender = sender;
	}
	
	public String getSender(){
		return this.sender;
	}
	
	public void setSenderPwd(String senderPwd){
		this.senderPwd = senderPwd;
	}
	
	/**
	 * Returns a new list, so later changes to the chosen set do not show in it.
	 */
	public synchronized List<KodakDevice> chosenDevices(){
		return new ArrayList<KodakDevice>(chosenDevices);
	}
	
	/**
	 * Clears only the in-memory chosen state; rows in the chosen table and the chosen flags on
	 * device objects stay as they are.
	 */
	public synchronized void removeAllDevices(){
		chosenDevices.clear();
		chosenBuffer.clear();
	}
	
	/**
	 * click the "chosen" checkbox
	 * @param uuid
	 * @return true if the device is now chosen
	 */
	public synchronized boolean markDevice(String uuid){
		// An unknown uuid sends a removal with a null address to the observers and reports the
		// device as not chosen.
		KodakDevice device = getDevice(uuid);
		if(null == device){
			notify(DeviceObserver.DEVICE_REMOVE, null, null, 0);
			return false;
		}
		if(device.chosen){
			device.chosen = false;
			chosenDevices.remove(device);
			chosenBuffer.remove(device.uuid);
			context.getContentResolver().delete(chosenUri, "deviceid=?", new String[]{device.uuid});
			Log.i(tag, "unmark device: " + device.uuid);
			return false;
		}else{
			device.chosen = true;
			chosenDevices.add(device);
			chosenBuffer.put(device.uuid, device.deviceName);
			context.getContentResolver().insert(chosenUri, device.contentValues());
			Log.i(tag, "mark device: " + device.uuid);
			return true;
		}
	}
	
	/**
	 * Marks a known device chosen and files it again under the map for its type. Other types are
	 * still chosen but not filed. A device that is chosen already is left as it is.
	 */
	public synchronized boolean addDevice(String uuid){
		KodakDevice device = getDevice(uuid);
		if(null == device){
			notify(DeviceObserver.DEVICE_REMOVE, null, null, 0);
			return false;
		}else if(!chosenDevices.contains(device)){
			device.chosen = true;
			if(device.getDeviceType() == KodakDevice.DEVICE_TYPE_ALL_IN_ONE_PRINTER || device.getDeviceType() == KodakDevice.DEVICE_TYPE_OEM_PRINTER)
				printers.put(uuid, device);
			else if(device.getDeviceType() == KodakDevice.DEVICE_TYPE_WIRELESS_FRAME)
				frames.put(uuid, device);
			else if(device.getDeviceType() == KodakDevice.DEVICE_TYPE_PULSE_FRAME)
				pulses.put(uuid, device);
			
			chosenDevices.add(device);
			chosenBuffer.put(device.uuid, device.deviceName);
			context.getContentResolver().insert(chosenUri, device.contentValues());
			Log.i(tag, "mark device: " + device.uuid);
			
		}
		
		return true;
	}
	
	/*
	 * unmark the offline device
	 */
	public synchronized void unmarkOfflineDevices(){
		
		if(chosenBuffer == null || chosenBuffer.size() == 0)
			return;
		
		// Drops buffer entries and table rows for uuids missing from all three maps, using the
		// iterator's remove because the buffer changes while it is walked. The chosen list and the
		// device flags are not touched.
		for(Iterator<String> iter = chosenBuffer.keySet().iterator();iter.hasNext();){
			String uuid = iter.next();
			if(!printers.containsKey(uuid) 
			&& !frames.containsKey(uuid) 
			&& !pulses.containsKey(uuid)){
				Log.w(tag, "remove offline device: " + uuid);
				iter.remove();
				context.getContentResolver().delete(chosenUri, "deviceid=?", new String[]{uuid});
			}
		}
	}
	
	/*
	 * check the existence of the pulse frame
	 * return true if it exists
	 */
	public boolean checkPulseExistence(String account){
		// True when a pulse frame is stored under this mail address.
		if(pulses.containsKey(account)){
			return true;
		}else
			return false;
	}
	
	/*
	 * update the password of all the pulse frames
	 */
	public synchronized void updatePassword(String password){
		if(pulses == null || pulses.values() == null || pulses.values().values()==null)
			return;
		
		// The cast relies on the pulses map holding only pulse frames.
		for(Iterator<KodakDevice> iterator = pulses.values().values().iterator();iterator.hasNext();){
			KodakDevice device = iterator.next();
			KodakPulseFrame frame = (KodakPulseFrame)device;
			frame.setPassword(password);
		}
		
	}
	
	/*
	 * update the account and password of all the pulse frames at the same time
	 */
	public synchronized void updatePulseFrame(String account, String password){
		if(pulses == null || pulses.values() == null || pulses.values().values() == null)
			return;
		
		// Sets account and password together on each stored pulse frame; the manager's own sender
		// fields are not changed, so frames built later still take those.
		for(Iterator<KodakDevice> iterator = pulses.values().values().iterator();iterator.hasNext();){
			KodakDevice device = iterator.next();
			KodakPulseFrame frame = (KodakPulseFrame)device;
				frame.setUsername(account);
				frame.setPassword(password);
		}
	}
	
	/**
	 * Replaces the pulse frame stored under the old address with one under
	 * the new address, keeping its chosen state.
	 */
	public synchronized void updatePulse(String newAddress, String pulseName, String oldAddress){
		
		//remember the chosen tag of the old address
		boolean oldChosenTag = false;
		// Example: renaming a@x to b@x while a@x is chosen sets the tag, drops a@x from the
		// buffer, list and map, and rewrites the pulse row whose mail is a@x. It then stores a new
		// frame under b@x and changes the chosen row's deviceid from a@x to b@x.
		if(chosenBuffer.containsKey(oldAddress))
			oldChosenTag = true;
		
		//remove the old records
		chosenBuffer.remove(oldAddress);
		chosenDevices.remove(pulses.remove(oldAddress));
		
		
		//database update
		ContentResolver resolver = context.getContentResolver();
			ContentValues values = new ContentValues();
			values.put("name", pulseName);
			values.put("mail", newAddress);
			resolver.update(pulseUri, values, "mail=?", new String[]{oldAddress});
		
		// A new frame is built rather than the old one edited, using the manager's current
		// credentials; its account is the trimmed address plus the pulse postfix.
		KodakPulseFrame frame = new KodakPulseFrame();
		frame.uuid = newAddress;
		frame.setDeviceAccount(frame.uuid.trim()+PicFlick.Pulse.POSTFIX);
		frame.deviceName = pulseName;
		frame.setPassword(senderPwd);
		frame.setSmtpServer("smtp.gmail.com");
		frame.setUsername(sender);
		
		//keep the old chosen tag
		frame.chosen = oldChosenTag;
		
		pulses.put(newAddress, frame);
		
        if(oldChosenTag){
        	//reserve the chosen tag of the old address
        	chosenBuffer.put(frame.uuid, frame.deviceName);
        	chosenDevices.add(frame);
        	
        	resolver.update(chosenUri, frame.contentValues(), "deviceid=?", new String[]{oldAddress});
        }
		
		
		// Observers are not notified of the rename.
		Log.w(tag, "update pulses, old address: " + oldAddress + PicFlick.Pulse.POSTFIX + ", new address: " + newAddress + PicFlick.Pulse.POSTFIX);
		
	
		
	}
	/**
	 * An address that is already stored is ignored: no row, no frame, no notification. A new frame
	 * starts unchosen.
	 */
	public synchronized void addPulseFrame(String pulseName, String pulseMailAddress){
		if(!pulses.containsKey(pulseMailAddress)){
			ContentValues values = new ContentValues();
			values.put("name", pulseName);
			values.put("mail", pulseMailAddress);
			context.getContentResolver().insert(this.pulseUri, values);
			
			KodakPulseFrame pulseFrame = new KodakPulseFrame();
			pulseFrame.uuid = pulseMailAddress;
			pulseFrame.deviceName = pulseName;
			pulseFrame.setDeviceAccount(pulseMailAddress+PicFlick.Pulse.POSTFIX);
			pulseFrame.setUsername(sender);
			pulseFrame.setSmtpServer("smtp.gmail.com");
			pulseFrame.setPassword(senderPwd);
			
			pulses.put(pulseMailAddress, pulseFrame);
			Log.i(tag, "pulses added, name: " + pulseName + ", mail: " + pulseMailAddress);
			notify(DeviceObserver.DEVICE_ADD, pulseMailAddress, pulseName, KodakDevice.DEVICE_TYPE_PULSE_FRAME);
		}
	}
	
	/**
	 * Runs even for an unknown address: the deletes match no rows and observers still receive the
	 * removal.
	 */
	public synchronized void removePulseFrame(String pulseMailAddress){
		context.getContentResolver().delete(pulseUri, "mail=?", new String[]{pulseMailAddress});
		context.getContentResolver().delete(chosenUri, "deviceid=?", new String[]{pulseMailAddress});
		chosenDevices.remove(pulses.remove(pulseMailAddress));
		chosenBuffer.remove(pulseMailAddress);
		Log.i(tag, "pulses removed, mail: " + pulseMailAddress);
		notify(DeviceObserver.DEVICE_REMOVE, pulseMailAddress, null, 0);
	}
	
	
	/**
	 * check the selected devices status
	 * @return 0 if all selected devices are online
	 */
	public static final int SELECTED_DEVICE_OFFLINE = 1;
	public static final int NO_SELECTED_DEVICE = 2;
	/**
	 * Returns NO_SELECTED_DEVICE for an empty buffer, SELECTED_DEVICE_OFFLINE at the first chosen
	 * uuid missing from all three maps, and 0 otherwise; nothing is changed.
	 */
	public synchronized int checkSelectedDevice(){
		
		Log.i("aaa", "devices size:" + chosenBuffer.size());
		
		if(chosenBuffer == null || chosenBuffer.size() == 0)
			return NO_SELECTED_DEVICE;
		
		for(Iterator<String> iter = chosenBuffer.keySet().iterator();iter.hasNext();){
			String uuid = iter.next();
			if(!printers.containsKey(uuid) 
			&& !frames.containsKey(uuid) 
			&& !pulses.containsKey(uuid)){
				return SELECTED_DEVICE_OFFLINE;
			}
		}
		return 0;
	}
	
	@Override
	public synchronized void onUPnPDeviceAdded(Device upnpDevice, String deviceName, String deviceIp, int type) {
		Log.i(tag, deviceIp + " added.");
		
		KodakDevice device = null;
		if(type == KodakDevice.DEVICE_TYPE_WIRELESS_FRAME){
			device = new KodakUPnPFrame(upnpDevice);
			
			device.deviceName = deviceName;
			device.uuid = deviceIp;
			frames.put(device.uuid, device);
			
			// The reported value is the map size after this insert.
			googleAnalytic.trackEvent("Discovery", "ESFrameFound", frames.size());	//report to GA
		}else if(type == KodakDevice.DEVICE_TYPE_ALL_IN_ONE_PRINTER){
			device = new KodakAiOPrinter(upnpDevice);
			
			device.deviceName = deviceName;
			device.uuid = deviceIp;
			// Printers take the print size that is set in the app when they are discovered.
			device.setSize(PicFlickApp.getPrintSize());
			printers.put(device.uuid, device);
			
			googleAnalytic.trackEvent("Discovery", "PrintersFound", printers.size());	//report to GA
		}else if(type == KodakDevice.DEVICE_TYPE_OEM_PRINTER){
			device = new KodakOEMPrinter(upnpDevice);
			
			device.deviceName = deviceName;
			device.uuid = deviceIp;
			device.setSize(PicFlickApp.getPrintSize());
			printers.put(device.uuid, device);
			
			googleAnalytic.trackEvent("Discovery", "PrintersFound", printers.size());	//report to GA
		}
			
		// Restores a choice saved in the chosen table when the device reappears at the same IP.
		if(device != null && chosenBuffer.containsKey(deviceIp)){
			device.chosen =true;
			chosenDevices.add(device);
		}
		
		notify(DeviceObserver.DEVICE_ADD, deviceIp, deviceName, type);
	}
	
	@Override
	public synchronized void onUPnPDeviceRemoved(String deviceIp) {
		Log.i(tag, deviceIp + " removed.");
		// Only printers and frames are dropped; pulse frames do not come from discovery and stay.
		// The loop breaks right after its removal, so the list is not iterated again once it has
		// changed.
		printers.remove(deviceIp);
		frames.remove(deviceIp);
		for(KodakDevice device : chosenDevices){
			if(device.uuid.equals(deviceIp)){
				chosenDevices.remove(device);
				break;
			}
		}
		notify(DeviceObserver.DEVICE_REMOVE, deviceIp, null, 0);
	}
}
