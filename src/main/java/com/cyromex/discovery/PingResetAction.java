/*
 * Resets a device on older firmware in three phases. It waits until the device stops answering
 * discovery, runs OShell.reset to ping it through a static ARP entry, then waits for it to answer
 * again. legacy_reset blocks the calling thread while deviceFound arrives on other threads. The
 * two communicate through dev_online and state_counter, whose states grow by OR-ing bits, so each
 * later state compares greater. stop stores ST_USERSTOP, which exceeds every other state and so
 * ends both wait loops.
 */
package com.cyromex.discovery;

/**
 * Pings device to reboot
 */
class PingResetAction implements ResetAction 
{
	private ResetActionHandler parent;
	private Device reset_device;
	
	private volatile boolean dev_online;
	private volatile int state_counter;
	
	private static final int ST_UNKNOWN = 0x0000;
	
	/**
	 * Each state adds one low bit to the previous one (1, 3, 7, 15), so OR-ing the next state
	 * moves forward. Because ST_USERSTOP has all these bits set, OR-ing onto it leaves it
	 * unchanged: 0xFFFF | 0x7 = 0xFFFF.
	 */
	private static final int ST_RUSTY = 0x0001;
	
	private static final int ST_DEVICE_OFFLINE = 0x0003;
	
	private static final int ST_DEVICE_PINGING = 0x0007;
	private static final int ST_DEVICE_ONLINE = 0x000F;
	
	private static final int ST_USERSTOP = 0xFFFF;
	
	private static final int PING_TIMEOUT = 20;
	
	private OShell os = new OShell();
	
	private String strState(int state) {
		switch(state) {
		case ST_UNKNOWN:
			return "Unknown";
		case ST_RUSTY:
			return "Rusty";
		case ST_DEVICE_OFFLINE:
			return "Offline";
		case ST_DEVICE_PINGING:
			return "Pinging";
		case ST_DEVICE_ONLINE:
			return "Online";
		case ST_USERSTOP:
			return "UserStop";
		}
		return "";
	}
	
	public PingResetAction(ResetActionHandler parent, Device reset_device) {
		this.parent = parent;
		this.reset_device = reset_device;
		if(Main.get_verbose())
			OShell.set_verbose();
	}
	
	/**
	 * Synchronized with stop so the state test and the OR here cannot interleave with a user stop.
	 */
	public synchronized void deviceFound(Device dev) {
		if(reset_device == null) return;
		String fmac = dev.getMacAddress();
		// While waiting for the device to go offline, a matching reply only renews dev_online;
		// during pinging, a reply completes the reset by raising the state to ST_DEVICE_ONLINE.
		if(state_counter == ST_RUSTY) {	
			if(fmac.compareTo(reset_device.getMacAddress()) == 0)
				dev_online = true;
		} else if(state_counter == ST_DEVICE_PINGING) {
			if(fmac.compareTo(reset_device.getMacAddress()) == 0)
				state_counter |= ST_DEVICE_ONLINE;
		}
	}
	
	public void deviceBootState(String mac){}
	public void deviceWorkState(String mac){}
	public void deviceExtended(String mac){}
	public void deviceReseting(String mac){}
	public void deviceMarked(String mac){}
	
	// utility
	public void sleep(int time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException ex) {}
	}
	
	public void run() {
		state_counter = ST_UNKNOWN;
		String device_mac = reset_device.getMacAddress();
		String link_iface = reset_device.getInterface();
		// The Windows arp -s pattern takes the interface's IP address rather than its name.
		if(OShell.get_os() == OShell.OS_WIN32)
			link_iface = reset_device.getInterfaceIP();
		// legacy_reset catches its own exceptions, so autoextend is switched back on after it
		// returns.
		Main.getDiscovery().set_autoextend(false);
		legacy_reset(device_mac, link_iface);
		Main.getDiscovery().set_autoextend(true);
	}
	
	public void legacy_reset(String devMac, String iface) {
		state_counter |= ST_RUSTY;
		try {
			parent.setStatus(LanguageFactory.get_text("status-waiting"));
			parent.setHint(LanguageFactory.get_text("reset-hint-reboot-wait"));
			
			dev_online = true;
			
			// Each pass clears dev_online, sends discovery and waits 3 s. The device counts as
			// offline once a whole 3 s window passes without a matching deviceFound.
			while(state_counter < ST_DEVICE_OFFLINE) {
				if(!dev_online) {
					// mark device offline
					state_counter |= ST_DEVICE_OFFLINE;
					break;
				}
				dev_online = false;
				// send discovery
				Main.getLegacyDiscovery().send_discovery();
				// wait for discovery reply
				sleep(3000);
			}
			
			if(state_counter == ST_USERSTOP)
				return;
			
			parent.setStatus(LanguageFactory.get_text("status-attempting"));
			parent.setHint(LanguageFactory.get_text("reset-hint-reboot-real"));
			
			state_counter |= ST_DEVICE_PINGING;
			// A non-zero result covers both a MAC rejected by addArp and a failed arp command.
			if(os.reset(devMac, iface, PING_TIMEOUT) != 0) {
				parent.reset_finish(LanguageFactory.get_text("status-failed"), 
						LanguageFactory.get_text("status-hint-superuser"));
				return;
			}
			
			parent.setStatus(LanguageFactory.get_text("status-devstate"));
			parent.setHint("");
			
			// This loop has no iteration limit; it ends only when deviceFound sets the online
			// state or stop sets ST_USERSTOP.
			while(state_counter < ST_DEVICE_ONLINE) {
				Main.getLegacyDiscovery().send_discovery();
				sleep(3000);
			}
			if(state_counter == ST_USERSTOP)
				return;
			
			// deviceFound will set the ST_DEVICE_ONLINE flag
			parent.reset_finish(LanguageFactory.get_text("status-complete"), "");
		} catch(Exception ex) {
			if(parent.is_verbose())
				ex.printStackTrace();
			parent.reset_finish(LanguageFactory.get_text("status-failed"),
					ex.getMessage());
		}
	}
	
	public synchronized void stop() {
		state_counter = ST_USERSTOP;
		os.cancel_reset();
	}

	public boolean is_canceled() {
		return state_counter == ST_USERSTOP;
	}
}
