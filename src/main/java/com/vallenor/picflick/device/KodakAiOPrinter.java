/*
 * Device for a discovered all-in-one printer, tagged with its type code.
 */
package com.vallenor.picflick.device;

import org.cybergarage.upnp.Device;

public class KodakAiOPrinter extends KodakDevice{

	public KodakAiOPrinter(Device upnpDevice) {
		super(upnpDevice);
		deviceType = DEVICE_TYPE_ALL_IN_ONE_PRINTER;
	}
}
