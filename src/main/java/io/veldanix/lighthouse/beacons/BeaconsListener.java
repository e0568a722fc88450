/*
 * Callback for refreshes, with the full beacon list, and for proximity changes of a single beacon.
 */
package io.veldanix.lighthouse.beacons;

import io.veldanix.lighthouse.model.Beacon;

import java.util.List;

public interface BeaconsListener {
    void beaconsRefreshed(List<Beacon> beacons);
    void beaconChangedProximity(Beacon beacon);
}
