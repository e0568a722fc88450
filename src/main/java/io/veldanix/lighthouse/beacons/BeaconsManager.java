/*
 * Ranges each beacon of the cached App through the Estimote BeaconManager and turns the readings
 * into proximity updates on the model beacons. start copies the App's beacon list, calls
 * setOutOfRange on each beacon, and connects. Once the service is ready, it ranges one region per
 * beacon, named by that beacon's index in the list. Each ranging result is mapped back by that
 * index and its RSSI goes to the model beacon; a proximity change then reaches the beacons
 * listener. A Bluetooth-off broadcast sends every in-range beacon through setOutOfRange with the
 * current filter and events listener.
 */
package io.veldanix.lighthouse.beacons;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;

import io.veldanix.lighthouse.model.App;
import io.veldanix.lighthouse.model.Beacon;
import io.veldanix.lighthouse.model.enums.Proximity;
import io.veldanix.lighthouse.notifications.NotificationsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BeaconsManager implements BeaconManager.RangingListener, BeaconManager.ServiceReadyCallback {

    private Context mContext;
    private String mToken;
    private BeaconManager mBeaconManager;
    private NotificationsManager mNotificationsManager;
    private List<Beacon> mBeacons;
    private BeaconsListener mBeaconsListener;
    private EventsTriggerFilter mEventsTriggerFilter;
    private EventsListener mEventsListener;

    public BeaconsManager(Context context, String token, NotificationsManager notificationsManager) {
        mNotificationsManager = notificationsManager;
        mToken = token;
        mContext = context;
        mBeaconManager = new BeaconManager(context);
        mBeaconManager.setRangingListener(this);
        // Stays registered on the given context; only the STATE_OFF change acts, and nothing
        // happens when no beacon has a known proximity, because getBeaconsInRange then returns
        // null.
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    final int state = BluetoothAdapter.getDefaultAdapter().getState();
                    if (state == BluetoothAdapter.STATE_OFF) {
                        setBeaconsOutOfRange(getBeaconsInRange());
                    }
                }
            }
        }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Passes no filter or events listener, unlike the Bluetooth-off path.
     */
    private void resetBeacons() {
        for (Beacon beacon : mBeacons) {
            beacon.setOutOfRange(mContext, mToken, null, mNotificationsManager, null);
        }
    }

    /**
     * With no App cached, mBeacons keeps its old value, which is null after stop, so the connect
     * still happens but no region gets ranged.
     */
    public void start() {
        if (App.getApp() != null) {
            mBeacons = App.getApp().getBeacons();
            resetBeacons();
        }
        mBeaconManager.connect(this);
    }

    public void stop() {
        // Regions must be stopped before the list is cleared, because region identifiers are
        // computed from indexes in mBeacons.
        removeRangeAllBeacons();
        mBeacons = null;
    }

    /**
     * Used by Lighthouse.refresh so that ranging follows the newest beacon list.
     */
    public void restart() {
        stop();
        start();
    }

    public void setBeaconsListener(BeaconsListener beaconsListener) {
        mBeaconsListener = beaconsListener;
    }

    public void setEventsTriggerFilter(EventsTriggerFilter eventsTriggerFilter) {
        mEventsTriggerFilter = eventsTriggerFilter;
    }

    public void setEventsListener(EventsListener eventsListener) {
        mEventsListener = eventsListener;
    }

    /**
     * The identifier is the beacon's position from indexOf, so the third beacon gets "2";
     * UUID.fromString throws IllegalArgumentException if the beacon's UUID string is not a valid
     * UUID.
     */
    private Region getRegionForBeacon(Beacon beacon) {
        return new Region(
                String.valueOf(mBeacons.indexOf(beacon)),
                UUID.fromString(beacon.getUUID()),
                beacon.getMajor(),
                beacon.getMinor()
        );
    }

    private void removeRangeBeacon(Beacon beacon) {
        Region region = getRegionForBeacon(beacon);
        mBeaconManager.stopRanging(region);
    }

    private void removeRangeAllBeacons() {
        if (mBeacons != null) {
            for (Beacon beacon : mBeacons) {
                removeRangeBeacon(beacon);
            }
        }
    }

    private void rangeAllBeacons() {
        if (mBeacons != null) {
            for (Beacon beacon : mBeacons) {
                rangeBeacon(beacon);
            }
        }
    }

    private void rangeBeacon(Beacon beacon) {
        Region region = getRegionForBeacon(beacon);
        mBeaconManager.startRanging(region);
    }

    private void setBeaconsOutOfRange(List<Beacon> beacons) {
        if (beacons == null) {
            return;
        }
        for (Beacon beacon : beacons) {
            beacon.setOutOfRange(mContext, mToken, mEventsTriggerFilter, mNotificationsManager, mEventsListener);
        }
    }

    /**
     * setMeasuredPower reports whether the reading moved the beacon to another proximity, and only
     * then is the beacons listener told. A null beacon from an unmatched region is skipped.
     */
    private void setBeaconMeasuredPower(Beacon beacon, int measuredPower) {
        if (beacon != null) {
            boolean changedProximity = beacon.setMeasuredPower(mContext, mToken, measuredPower, mEventsTriggerFilter, mNotificationsManager, mEventsListener);
            if (changedProximity) {
                proximityChangedForBeacon(beacon);
            }
        }
    }

    private void proximityChangedForBeacon(Beacon beacon) {
        if (mBeaconsListener != null) {
            mBeaconsListener.beaconChangedProximity(beacon);
        }
    }

    @Override
    public void onServiceReady() {
        rangeAllBeacons();
    }

    @Override
    public void onBeaconsDiscovered(Region region, List<com.estimote.sdk.Beacon> beacons) {
        // The region identifier holds the beacon's index in mBeacons. A result that arrives after
        // turnOff() or for an index past a shorter new list finds no beacon and is ignored.
        int index = Integer.parseInt(region.getIdentifier());
        Beacon beacon = mBeacons != null && index < mBeacons.size() ? mBeacons.get(index) : null;
        // Only a result with exactly one beacon updates; an empty result or several matches leave
        // the model beacon unchanged.
        if (beacons.size() == 1) {
            com.estimote.sdk.Beacon actualBeacon = beacons.get(0);
            setBeaconMeasuredPower(beacon, actualBeacon.getRssi());
        }
    }

    private List<Beacon> getBeaconsInRange() {
        return getBeaconsWithState(true);
    }

    private List<Beacon> getBeaconsNotInRange() {
        return getBeaconsWithState(false);
    }

    /**
     * Returns null, not an empty list, when there is no list or nothing matches. For example, with
     * proximities UNKNOWN, known and UNKNOWN, in range gives the second beacon and not in range
     * gives the first and third.
     */
    private List<Beacon> getBeaconsWithState(boolean inRange) {
        List<Beacon> beaconsWithState = new ArrayList<>();
        if (mBeacons == null) {
            return null;
        }
        for (Beacon beacon : mBeacons) {
            if ((inRange && beacon.getProximity() != Proximity.UNKNOWN) || (!inRange && beacon.getProximity() == Proximity.UNKNOWN)) {
                beaconsWithState.add(beacon);
            }
        }
        return (beaconsWithState.size() > 0) ? beaconsWithState : null;
    }
}
