/*
 * Callbacks from DiscoveryProto: deviceFound once per info reply, the others once per set state
 * bit, each given the device's MAC text.
 */
package com.cyromex.discovery;

import java.util.EventListener;

public interface DiscoveryProtoListener extends EventListener {
    void deviceFound(Device dev);
    void deviceBootState(String mac);
    void deviceWorkState(String mac);
    void deviceExtended(String mac);
    void deviceReseting(String mac);
    void deviceMarked(String mac);
}
