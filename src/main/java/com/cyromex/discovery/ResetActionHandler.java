/*
 * Coordinates the reset of the device selected in the main window. run picks a strategy from the
 * device's firmware version, shows a modal ResetDialog and runs the strategy on the calling
 * thread. Discovery events are forwarded to the current strategy, which reports progress back
 * through setStatus, setHint and reset_finish. The dialog's Cancel button calls reset_cancel to
 * stop the strategy.
 */
package com.cyromex.discovery;

import javax.swing.SwingUtilities;

public class ResetActionHandler implements Runnable, DiscoveryProtoListener 
{
	private Main parent;
	
	// reset observers
	private ResetAction reset;
	private ResetDialog reset_dialog;
	
	private boolean verbose;
	
	public ResetActionHandler(Main parent)
	{
		this.parent = parent;
	}
	
	public void deviceFound(Device dev) {
		if(reset == null) return;
		reset.deviceFound(dev);
	}
	
	public void deviceBootState(String mac) {
		if(reset == null) return;
		reset.deviceBootState(mac);
	}
	
	public void deviceWorkState(String mac) {
		if(reset == null) return;
		reset.deviceWorkState(mac);
	}
	
	public void deviceExtended(String mac) {
		if(reset == null) return;
		reset.deviceExtended(mac);
	}
	
	public void deviceReseting(String mac) {
		if(reset == null) return;
		reset.deviceReseting(mac);
	}
	
	public void deviceMarked(String mac) {
		if(reset == null) return;
		reset.deviceMarked(mac);
	}

	public int get_branch(String fwVer) {
		int fw_branch = 0;
		if(fwVer == null || fwVer.equals("")) return fw_branch;
		String[] comp = fwVer.split("\\.");
		if(comp.length < 4) return fw_branch;
		String[] brfs = comp[3].split("\\-");
		fw_branch = Integer.parseInt(brfs[0]);
		return fw_branch;
	}
	
	/**
	 * Needs at least nine dot-separated parts and parses the third from the end:
	 * "1.2.3.4.5.6.43300.8.9" gives 43300. Shorter or empty versions give 0.
	 */
	public int get_revision(String fwVer) {
		int fw_revision = 0;
		if(fwVer == null || fwVer.equals("")) return fw_revision;
		String[] comp = fwVer.split("\\.");
		if(comp.length < 9) return fw_revision;
		String rev = comp[comp.length-3];
		fw_revision = Integer.parseInt(rev);
		return fw_revision;
	}
	
	public void run() {
		
		verbose = Main.get_verbose();
		
		// get selected row
		int row = parent.getSelectedIndex();
		// Returns before silent_on, so nothing is left to switch off.
		if(row == -1) {
			parent.setHint(LanguageFactory.get_text("notify-selected"));
			return;
		}
		Main.silent_on();
		
		Device reset_device = parent.getDevice(row);
		String device_mac = reset_device.getMacAddress();
		String device_fw = reset_device.getFirmwareVersion();
		int fw_branch = get_branch(device_fw);
		int fw_revision = get_revision(device_fw);
		reset_dialog = new ResetDialog(parent, this, LanguageFactory.get_text("resetdlg-caption", device_mac));
		
		// The dialog is modal, so setVisible blocks until it closes; it is shown on the Swing
		// event thread so this thread can go on to run the reset.
		SwingUtilities.invokeLater(new Runnable() {
		    public void run() {
		    	reset_dialog.setVisible(true);
		    }
		});
		
		// A branch of 0, from a missing or short version, always selects the legacy ping reset; a
		// revision of 0 with a branch of 77 or more selects the multicast reset.
		if(fw_branch < 77) {
			if(verbose) System.out.println(String.format("Using legacy reset for %s - %s", device_mac, device_fw));
			reset = new PingResetAction(this, reset_device);
		} else if(fw_revision < 43300) {
			if(verbose) System.out.println(String.format("Using multicast reset for %s - %s", device_mac, device_fw));
			reset = new MulticastResetAction(this, reset_device);
		} else {
			if(verbose) System.out.println(String.format("Using dual-boot reset for %s - %s", device_mac, device_fw));
			reset = new DualBootResetAction(this, reset_device);
		}
		
		// Blocks until the strategy finishes or is stopped.
		reset.run();
		
		if(reset.is_canceled()) {
			parent.setStatus(LanguageFactory.get_text("status-canceled"));
			parent.setHint("");
		}
		
		Main.silent_off();
	}
	
	public boolean is_verbose() {
		return verbose;
	}
	
	/**
	 * Called from the dialog's Cancel button, which disposes the dialog right after.
	 */
	public void reset_cancel() {
		if(reset != null)
			reset.stop();
		parent.setStatus(LanguageFactory.get_text("status-canceled"));
		parent.setHint("");
	}
	
	public void reset_finish(String text, String hint) {
		parent.setStatus(text);
		parent.setHint(hint);
		reset_dialog.setStatus(text);
		reset_dialog.setHint(hint);
		// Sleeps 1000 ms on the calling thread before closing the dialog.
		reset_dialog.delayedExit(1000);
	}
	
	// delegated reset status reporting
	public void setStatus(String text) {
		reset_dialog.setStatus(text);
	}
	
	public void setHint(String text) {
		reset_dialog.setHint(text);
	}
}
