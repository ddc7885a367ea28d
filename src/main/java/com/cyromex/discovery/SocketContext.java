/*
 * Bundles a multicast socket with its network interface, its local address and an optional port.
 * The interface getters read straight from the NetworkInterface, and fill copies name, display
 * name, hardware address and IP text into a SocketInfo.
 */
package com.cyromex.discovery;

import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;

class SocketContext {
	private MulticastSocket socket;
	private NetworkInterface iface;
	private InetAddress addr;
	private int port;
	
	SocketContext(MulticastSocket socket, NetworkInterface iface, InetAddress addr) {
		this.socket = socket;
		this.iface = iface;
		this.addr = addr;
		// -1 marks that no port was given.
		this.port = -1;
	}
	
	SocketContext(MulticastSocket socket, NetworkInterface iface, InetAddress addr, int port) {
		this.socket = socket;
		this.iface = iface;
		this.addr = addr;
		this.port = port;
	}
	
	public MulticastSocket get_socket() {
		return socket;
	}
	
	public NetworkInterface get_interface() {
		return iface;
	}
	
	public InetAddress get_address() {
		return addr;
	}
	
	public int get_port() {
		return port;
	}
	
	public String get_interface_name() {
		return iface.getName();
	}
	
	public String get_interface_display() {
		return iface.getDisplayName();
	}
	
	/**
	 * Returns null when the interface reports a SocketException; getHardwareAddress itself can
	 * also return null, for example when the interface has no hardware address.
	 */
	public byte[] get_interface_mac() {
		try {
			return iface.getHardwareAddress();
		} catch(SocketException ex) {
			return null;
		}
	}
	
	public String get_interface_ipaddr() {
		return addr.getHostAddress();
	}
	
	/**
	 * The interface name goes into SocketInfo's iface and the display name into
	 * iface_display_name.
	 */
	public void fill(SocketInfo s) {
		s.setData(
			get_interface_name(), 
			get_interface_display(), 
			get_interface_mac(),
			get_interface_ipaddr());
	}
}
