/*
 * A reset procedure that also receives discovery events; run blocks until the reset ends, and stop
 * cancels it.
 */
package com.cyromex.discovery;

interface ResetAction extends DiscoveryProtoListener 
{
    public void run();
    public void stop();
    public boolean is_canceled();
}
