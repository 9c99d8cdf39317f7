/*
 * Printer variant that reuses the all-in-one setup but reports the OEM type code.
 */
package com.vallenor.picflick.device;

import org.cybergarage.upnp.Device;

public class KodakOEMPrinter extends KodakAiOPrinter{
	public KodakOEMPrinter(Device upnpDevice) {
		super(upnpDevice);
		
		deviceType = DEVICE_TYPE_OEM_PRINTER;
	}
}
