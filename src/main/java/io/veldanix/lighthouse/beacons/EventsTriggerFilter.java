/*
 * Answers whether a given event should fire for a given beacon.
 */
package io.veldanix.lighthouse.beacons;

import io.veldanix.lighthouse.model.Beacon;
import io.veldanix.lighthouse.model.Event;

public interface EventsTriggerFilter {
    boolean shouldTriggerEvent(Event event, Beacon beacon);
}
