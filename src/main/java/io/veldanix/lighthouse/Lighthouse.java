/*
 * Holds the single SDK instance that an app creates with setup and reaches through getInstance.
 * The constructor sets up networking, the database, the user, notifications and the beacon
 * manager, posts the user, and then asks the service for app data. Each later refresh repeats that
 * request and restarts beacon ranging when the reply comes; a refresh runs when the app resumes or
 * when the user changes. Listener and filter setters store their value here and also hand it to
 * the beacon manager, which does the ranging. Until an App is cached, the list getters return
 * empty lists.
 */
package io.veldanix.lighthouse;

import android.content.Context;

import io.veldanix.lighthouse.beacons.BeaconsListener;
import io.veldanix.lighthouse.beacons.BeaconsManager;
import io.veldanix.lighthouse.beacons.EventsListener;
import io.veldanix.lighthouse.beacons.EventsTriggerFilter;
import io.veldanix.lighthouse.db.DatabaseHelper;
import io.veldanix.lighthouse.exceptions.SetupCalledMoreThanOnceException;
import io.veldanix.lighthouse.exceptions.SetupNotCalledYetException;
import io.veldanix.lighthouse.model.App;
import io.veldanix.lighthouse.model.Beacon;
import io.veldanix.lighthouse.model.Event;
import io.veldanix.lighthouse.model.Tag;
import io.veldanix.lighthouse.model.User;
import io.veldanix.lighthouse.model.enums.Proximity;
import io.veldanix.lighthouse.networking.Networking;
import io.veldanix.lighthouse.notifications.NotificationsManager;
import io.veldanix.lighthouse.utils.LHLog;
import io.veldanix.lighthouse.utils.lifecycle.ApplicationLifecycle;
import io.veldanix.lighthouse.utils.lifecycle.LifecycleCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Lighthouse {

    public static final String VERSION = "1.0";

    /**
     * Set only by setup and cleared by reset; it is null until setup runs.
     */
    private static Lighthouse sInstance;

    private Context mContext;
    private String mToken;
    private User mUser;
    private NotificationsManager mNotificationsManager;
    private BeaconsManager mBeaconsManager;
    private BeaconsListener mBeaconsListener;
    private EventsTriggerFilter mEventsTriggerFilter;
    private EventsListener mEventsListener;

    private Lighthouse(Context context, String token) {
        // Networking and the database are set up before the user post and the app request made
        // later in this constructor.
        Networking.setupNetworking(context);
        DatabaseHelper.setup(context);
        mContext = context;
        mToken = token;
        mUser = User.getUser();
        // The shared user is posted with the token before the first refresh asks for app data.
        mUser.post(context, token);
        mNotificationsManager = new NotificationsManager(context);
        mBeaconsManager = new BeaconsManager(context, token, mNotificationsManager);
        refresh();

        // Each resume of the application refreshes app data and restarts ranging; pauses do
        // nothing.
        ApplicationLifecycle.registerApplicationLifecycleCallback(context, new LifecycleCallback() {
            @Override
            public void onResume() {
                Lighthouse.this.refresh();
            }

            @Override
            public void onPause() {

            }
        });
    }

    /**
     * A second call only logs SetupCalledMoreThanOnceException and keeps the first instance, so a
     * new token or context takes effect only after reset.
     */
    public static void setup(Context context, String token) {
        if (sInstance != null) {
            LHLog.e(new SetupCalledMoreThanOnceException());
        } else {
            sInstance = new Lighthouse(context, token);
        }
    }

    /**
     * When setup has not run, this logs rather than throws and then returns null, so callers must
     * check the result.
     */
    public static Lighthouse getInstance() {
        if (sInstance == null) {
            LHLog.e(new SetupNotCalledYetException());
        }
        return sInstance;
    }

    /**
     * Only clears the stored instance; the next setup then builds a new one with its own managers.
     */
    public static void reset() {
        sInstance = null;
    }

    public void lightUp() {
        mBeaconsManager.start();
    }

    public void turnOff() {
        mBeaconsManager.stop();
    }

    /**
     * When the app request answers, the beacon manager stops ranging, rereads the beacon list from
     * App.getApp() and ranges again. After that, the beacons listener, if set, receives the
     * beacons of the returned app.
     */
    public void refresh() {
        App.requestApp(mUser, mToken, new App.AppRequestCallback() {
            @Override
            public void response(App app) {
                mBeaconsManager.restart();
                if (mBeaconsListener != null) {
                    mBeaconsListener.beaconsRefreshed(app.getBeacons());
                }
            }
        });
    }

    /**
     * Logging out is identifying with a null identifier and no custom attributes, followed by the
     * same post and refresh.
     */
    public void logoutUser() {
        identifyUser();
    }

    public void identifyUser() {
        identifyUser(null);
    }

    public void identifyUser(String identifier) {
        identifyUser(identifier, null);
    }

    /**
     * Updates the shared user, posts it again with the stored token, then refreshes app data and
     * ranging.
     */
    public void identifyUser(String identifier, HashMap<String, String> customAttributes) {
        mUser.identifyUser(identifier, customAttributes);
        mUser.post(mContext, mToken);
        refresh();
    }

    public List<Beacon> getBeacons() {
        if (App.getApp() == null) {
            return new ArrayList<>();
        }

        return App.getApp().getBeacons();
    }

    /**
     * A beacon counts as in range when its proximity is anything but UNKNOWN; with no App yet, the
     * list is empty.
     */
    public List<Beacon> getBeaconsInRange() {
        if (App.getApp() == null) {
            return new ArrayList<>();
        }

        List<Beacon> allBeacons = App.getApp().getBeacons();
        List<Beacon> beaconsInRange = new ArrayList<>();
        for (Beacon beacon : allBeacons) {
            if (beacon.getProximity() != Proximity.UNKNOWN) {
                beaconsInRange.add(beacon);
            }
        }
        return beaconsInRange;
    }

    public List<Event> getEvents() {
        if (App.getApp() == null) {
            return new ArrayList<>();
        }

        return App.getApp().getEvents();
    }

    public List<Tag> getTags() {
        if (App.getApp() == null) {
            return new ArrayList<>();
        }

        return App.getApp().getTags();
    }

    public String getToken() {
        return mToken;
    }

    public NotificationsManager getNotificationsManager() {
        return mNotificationsManager;
    }

    public Context getContext() {
        return mContext;
    }

    public User getUser() {
        return mUser;
    }

    public BeaconsManager getBeaconsManager() {
        return mBeaconsManager;
    }

    public BeaconsListener getBeaconsListener() {
        return mBeaconsListener;
    }

    /**
     * Kept here for refresh results and passed to the beacon manager for proximity changes.
     */
    public void setBeaconsListener(BeaconsListener beaconsListener) {
        mBeaconsListener = beaconsListener;
        mBeaconsManager.setBeaconsListener(beaconsListener);
    }

    public EventsTriggerFilter getEventsTriggerFilter() {
        return mEventsTriggerFilter;
    }

    /**
     * Passed to the beacon manager, which hands it to beacons on each measurement and when
     * Bluetooth turns off.
     */
    public void setEventsTriggerFilter(EventsTriggerFilter eventsTriggerFilter) {
        mEventsTriggerFilter = eventsTriggerFilter;
        mBeaconsManager.setEventsTriggerFilter(eventsTriggerFilter);
    }

    public EventsListener getEventsListener() {
        return mEventsListener;
    }

    public void setEventsListener(EventsListener eventsListener) {
        mEventsListener = eventsListener;
        mBeaconsManager.setEventsListener(eventsListener);
    }

    /**
     * Static, so logging can be set before setup runs.
     */
    public static void setVerbose(boolean option) {
        LHLog.setVerbose(option);
    }

}
