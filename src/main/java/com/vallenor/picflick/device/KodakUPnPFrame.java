/*
 * Device for a frame found through UPnP discovery, tagged with the wireless frame type.
 */
package com.vallenor.picflick.device;

import org.cybergarage.upnp.Device;

public class KodakUPnPFrame extends KodakDevice{
	public KodakUPnPFrame(Device upnpDevice) {
		super(upnpDevice);
		
		deviceType = DEVICE_TYPE_WIRELESS_FRAME;
	}
}
