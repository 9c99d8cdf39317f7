/*
 * Mail-addressed frame with no UPnP device, carrying the sending account's mail settings and the
 * frame's own account address.
 */
package com.vallenor.picflick.device;

import org.cybergarage.upnp.Device;

public class KodakPulseFrame extends KodakDevice{	
	private String deviceAccount ;//contact_frame + PicFlick.Pulse.POSTFIX
	private String username;
	private String password;
	private String smtpServer;
	
	public String getDeviceAccount() {
		return deviceAccount;
	}

	public void setDeviceAccount(String deviceAccount) {
		this.deviceAccount = deviceAccount;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSmtpServer() {
		return smtpServer;
	}

	public void setSmtpServer(String smtpServer) {
		this.smtpServer = smtpServer;
	}



	/**
	 * The public constructor is the one that sets the pulse type code.
	 */
	public KodakPulseFrame(){
		super(null);
		deviceType = DEVICE_TYPE_PULSE_FRAME;
	}

	private KodakPulseFrame(Device upnpDevice){
		super(null);
	}

	/**
	 * Returns the frame's account in place of a UPnP name, since this device has none; the result
	 * is empty when the account is unset.
	 */
	@Override
	public String getDeviceUUID() {
		return deviceAccount != null ? deviceAccount : "";
	}
	
}
