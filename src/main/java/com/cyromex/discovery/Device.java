/*
 * Mutable holder for one discovered device: its MAC as text, the IP address reported in its info
 * reply, firmware text, a second address string and the receiving interface's SocketInfo.
 * DiscoveryProto builds it from a discovery reply, passing the datagram's sender address as the
 * second address, and hands it to listeners such as DeviceTableModel.
 */
package com.cyromex.discovery;

import java.net.InetAddress;

public class Device {
    private String macAddress;
    private InetAddress ipAddress;
    private String firmwareVersion;
    private String wiliIpAddress;
    private SocketInfo iface;

    public Device(String mac, InetAddress ip, String fwVersion, String wiliIpAddress, SocketInfo iface){
        this.macAddress = mac;
        this.ipAddress = ip;
        this.firmwareVersion = fwVersion;
	this.wiliIpAddress = wiliIpAddress;
	this.iface = iface;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }
    public InetAddress getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(InetAddress ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setHwIpAddress(String wiliIpAddress) {
	this.wiliIpAddress = wiliIpAddress;
    }

    public String getWiliIpAddress() {
	return wiliIpAddress;
    }

    /**
     * Both interface getters read through the SocketInfo given at construction, which has no
     * setter; a null one makes them throw NullPointerException.
     */
    public String getInterface() {
	return iface.getInterface();
    }

    public String getInterfaceIP() {
	return iface.getInterfaceIP();
    }

    /**
     * Yields ip[mac] - firmware - second address, with the IP in numeric text form.
     */
    @Override
    public String toString() {
        return ipAddress.getHostAddress() + "[" + macAddress + "] - "
	    + firmwareVersion + " - " + wiliIpAddress;
    }
}
