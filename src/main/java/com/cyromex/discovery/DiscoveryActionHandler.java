/*
 * Runnable that, each time it runs, clears its stop flag and sends one request through Main's
 * legacy discovery object. As a listener it reacts only to deviceFound, by setting that flag,
 * which stop() also sets; the state callbacks do nothing.
 */
package com.cyromex.discovery;

public class DiscoveryActionHandler implements Runnable, DiscoveryProtoListener {
    private Main parent;
    private boolean stop;

    public DiscoveryActionHandler(Main parent) {
        this.parent = parent;
	this.stop = false;
    }

    public void deviceFound(Device dev) {
	stop = true;
    }

    public void deviceBootState(String mac) {
    }

    public void deviceWorkState(String mac) {
    }

    public void deviceExtended(String mac) {
    }

    public void deviceReseting(String mac) {
    }

    public void deviceMarked(String mac) {
    }

    /**
     * Sends one discovery request through the legacy discovery. An exception from the send is
     * printed.
     */
    public void run(){
	stop = false;
	try {
	    Main.getLegacyDiscovery().send_discovery();
	} catch (Exception ex) {
	    System.out.println("Failed to send legacy discovery, "+ex);
	}
    }

    public void stop(){
	stop = true;
    }
}
