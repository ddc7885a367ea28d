/*
 * A plain holder for one interface's name, display name, MAC bytes and IP string, filled through
 * the four-argument constructor or SocketContext.fill.
 */
package com.cyromex.discovery;

class SocketInfo {
	private String iface;
	private String iface_display_name;
	private byte[] iface_mac;
	private String iface_ipaddr;
	
	SocketInfo() {
		iface = null;
		iface_display_name = null;
		iface_mac = null;
		iface_ipaddr = null;
	}
	
	SocketInfo(String iface, String iface_display_name, byte[] iface_mac, String iface_ipaddr) {
		setData(iface, iface_display_name, iface_mac, iface_ipaddr);
	}
	
	/**
	 * Declared final, so the constructor's call to it cannot reach a subclass override.
	 */
	public final void setData(String iface, String iface_display_name, byte[] iface_mac, String iface_ipaddr) {
		this.iface = iface;
		this.iface_display_name = iface_display_name;
		this.iface_mac = iface_mac;
		this.iface_ipaddr = iface_ipaddr;
	}
	
	public String getInterface() { return iface; }
	public String getInterfaceDisplayName() { return iface_display_name; }
	public byte[] getInterfaceMac() { return iface_mac; }
	public String getInterfaceIP() { return iface_ipaddr; }
	
	/**
	 * Matches on display name and name only; MAC and IP are ignored. The argument's name and
	 * display name must be non-null.
	 */
	public boolean compare(SocketInfo s) {
		return s.getInterfaceDisplayName().equals(getInterfaceDisplayName()) && 
			s.getInterface().equals(getInterface());
	}
}
