/*
 * Callback told of each event that a beacon triggered.
 */
package io.veldanix.lighthouse.beacons;

import io.veldanix.lighthouse.model.Beacon;
import io.veldanix.lighthouse.model.Event;

public interface EventsListener {
    void eventTriggered(Event event, Beacon beacon);
}
