/*
 * Stand-in for the beacon radio SDK's BeaconManager (com.estimote.sdk), which no registry here
 * serves. It holds no radio: it keeps the set of regions being ranged, and whoever plays the
 * radio hands readings to the RangingListener.
 */
package com.estimote.sdk;

import android.content.Context;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BeaconManager {

    public interface RangingListener {
        void onBeaconsDiscovered(Region region, List<Beacon> beacons);
    }

    public interface ServiceReadyCallback {
        void onServiceReady();
    }

    private final Set<Region> mRangedRegions = new HashSet<>();
    private RangingListener mRangingListener;

    public BeaconManager(Context context) {
    }

    public void setRangingListener(RangingListener listener) {
        mRangingListener = listener;
    }

    /**
     * There is no service to bind: it is ready at once.
     */
    public void connect(ServiceReadyCallback callback) {
        callback.onServiceReady();
    }

    public synchronized void startRanging(Region region) {
        mRangedRegions.add(region);
    }

    public synchronized void stopRanging(Region region) {
        mRangedRegions.remove(region);
    }

    /**
     * For whoever plays the radio: the regions being ranged now.
     */
    public synchronized Set<Region> getRangedRegions() {
        return new HashSet<>(mRangedRegions);
    }
}
