/*
 * Runs a CyberGarage control point whose device callbacks pass through a type filter and an
 * IP-keyed map before reaching the observer. As a result, a second device at an already reported
 * IP is ignored, and only the device that was reported can remove its entry. Discovery work runs
 * on short-lived threads that lock the manager, the same lock onDestroy takes, so a destroyed
 * manager never starts again. The Wi-Fi multicast lock is held from construction until onDestroy.
 */
package com.vallenor.picflick.device;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.vallenor.picflick.PicFlickApp;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.device.DeviceChangeListener;

/**
 * Finds UPnP printers and frames with a control point and reports each to the observer once, keyed
 * by the IP of its description, until it leaves. Printers made by Kodak are all-in-one printers,
 * other printers OEM printers; a media server that can create objects is a frame. Discovery starts
 * at construction and runs off the calling thread.
 */
public class UPnPDeviceManager implements DeviceChangeListener {
	private static final String tag = UPnPDeviceManager.class.getSimpleName();

	public interface UPnPDeviceObserver {
		void onUPnPDeviceAdded(Device upnpDevice, String deviceName, String deviceIp, int type);

		void onUPnPDeviceRemoved(String deviceIp);
	}

	private final UPnPDeviceObserver observer;
	private final ControlPoint controlPoint = new ControlPoint();
	/** UDN of the device reported for each IP. */
	private final HashMap<String, String> reported = new HashMap<String, String>();
	private WifiManager.MulticastLock multicastLock;
	private boolean destroyed = false;

	public UPnPDeviceManager(UPnPDeviceObserver observer) {
		this.observer = observer;
		controlPoint.addDeviceChangeListener(this);
		WifiManager wifi = (WifiManager) PicFlickApp.getContext().getSystemService(Context.WIFI_SERVICE);
		// Android drops Wi-Fi multicast packets unless this lock is held, and SSDP discovery
		// depends on multicast.
		multicastLock = wifi.createMulticastLock(tag);
		multicastLock.acquire();
		// The first start runs in the background, so the constructor returns at once.
		restart();
	}

	public void onResume() {
		// On resume, only a new search request is sent; the control point is not restarted.
		background(false);
	}

	public void onPause() {
	}

	public synchronized void onDestroy() {
		// Set under the same lock the background threads take, so a thread that has not yet run
		// returns without restarting the stopped control point.
		destroyed = true;
		controlPoint.stop();
		if (multicastLock.isHeld()) {
			multicastLock.release();
		}
	}

	/** Stops and starts discovery again, e.g. on another network. */
	public void restart() {
		background(true);
	}

	private void background(final boolean restart) {
		new Thread(tag) {
			@Override
			public void run() {
				synchronized (UPnPDeviceManager.this) {
					if (destroyed) {
						return;
					}
					if (restart) {
						controlPoint.stop();
						controlPoint.start();
					} else {
						controlPoint.search();
					}
				}
			}
		}.start();
	}

	@Override
	public void deviceAdded(Device device) {
		int type = typeOf(device);
		String ip = ipOf(device);
		// Devices that are neither printer nor frame, and devices whose location is not a parsable
		// URL, are never reported.
		if (type == 0 || ip == null) {
			return;
		}
		// The check and the insert happen under one lock, so two callbacks for the same IP report
		// it only once. The observer is called outside the lock.
		synchronized (reported) {
			if (reported.containsKey(ip)) {
				return;
			}
			// The UDN is kept so that only this device's removal clears the entry, not the removal
			// of another device at the same IP.
			reported.put(ip, device.getUDN());
		}
		Log.i(tag, "found " + device.getFriendlyName() + " at " + ip);
		observer.onUPnPDeviceAdded(device, device.getFriendlyName(), ip, type);
	}

	@Override
	public void deviceRemoved(Device device) {
		String ip = ipOf(device);
		synchronized (reported) {
			if (ip == null || !device.getUDN().equals(reported.get(ip))) {
				return;
			}
			reported.remove(ip);
		}
		observer.onUPnPDeviceRemoved(ip);
	}

	/** The KodakDevice type of the device, or 0 for a device that is neither printer nor frame. */
	static int typeOf(Device device) {
		String deviceType = device.getDeviceType();
		if (deviceType.contains(":device:Printer:")) {
			// The manufacturer is matched regardless of case; a printer from any other maker is an
			// OEM printer.
			return device.getManufacture().toLowerCase().contains("kodak") ? KodakDevice.DEVICE_TYPE_ALL_IN_ONE_PRINTER
					: KodakDevice.DEVICE_TYPE_OEM_PRINTER;
		}
		// A media server counts as a frame only if its description offers a CreateObject action.
		if (deviceType.contains(":device:MediaServer:") && device.getAction("CreateObject") != null) {
			return KodakDevice.DEVICE_TYPE_WIRELESS_FRAME;
		}
		return 0;
	}

	private static String ipOf(Device device) {
		try {
			// The host part of the description URL becomes the key. For example, a location whose
			// host is a dotted IP gives that IP string.
			return new URL(device.getLocation()).getHost();
		} catch (MalformedURLException e) {
			return null;
		}
	}
}
