package io.veldanix.lighthouse.model;

import android.content.Context;
import android.util.Log;

import io.veldanix.lighthouse.beacons.EventsListener;
import io.veldanix.lighthouse.beacons.EventsTriggerFilter;
import io.veldanix.lighthouse.db.DatabaseHelper;
import io.veldanix.lighthouse.model.enums.Proximity;
import io.veldanix.lighthouse.model.enums.Trigger;
import io.veldanix.lighthouse.networking.Networking;
import io.veldanix.lighthouse.networking.async.HttpRequest;
import io.veldanix.lighthouse.notifications.NotificationsManager;
import io.veldanix.lighthouse.utils.DateUtils;
import io.veldanix.lighthouse.utils.DeviceUtils;
import io.veldanix.lighthouse.utils.JSONUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class defines a beacon
 */
public class Beacon {

    /**
     * Number of consecutive identical observations needed before a new proximity is adopted. See
     * shouldTriggerForProximity.
     */
    private static final int PROXIMITY_TRIGGER_COUNT = 3;
    /**
     * Inclusive lower bounds of the proximity bands. See getProximityForMeasuredPower for how a
     * reading maps onto them.
     */
    private static final int IMMEDIATE_PROXIMITY_THRESHOLD = -60;
    private static final int NEAR_PROXIMITY_THRESHOLD = -80;
    private static final int FAR_PROXIMITY_THRESHOLD = -100;

    private static final String ID_KEY = "beacon_id";
    private static final String NAME_KEY = "name";
    private static final String UUID_KEY = "uuid";
    private static final String MAJOR_KEY = "major";
    private static final String MINOR_KEY = "minor";
    private static final String VENDOR_NAME_KEY = "vendor_name";
    private static final String VENDOR_SLUG_KEY = "vendor_slug";
    private static final String TAG_IDS_KEY = "tag_ids";
    private static final String EVENT_IDS_KEY = "event_ids";
    private static final String TAGS_KEY = "tags";
    private static final String TIMESTAMP_KEY = "timestamp";
    private static final String DIRECTION_KEY = "direction";
    private static final String PROXIMITY_KEY = "proximity";
    private static final String USER_ID_KEY = "user_id";
    private static final String DEVICE_ID_KEY = "device_id";

    private long mId;
    private int mMajor;
    private int mMinor;
    private String mName;
    private Proximity mProximity;
    private Proximity mPossibleProximity;
    private int mPossibleProximityCount;
    private long mAppId;
    private String mUuid;
    private String mVendorName;
    private String mVendorSlug;

    /**
     * Constructor
     *
     * @param id                    Beacon ID
     * @param name                  Beacon Name
     * @param uuid                  UUID
     * @param major                 Major number
     * @param minor                 Minor number
     * @param vendorName            Vendor Name
     * @param vendorSlug            Vendor Slug
     * @param proximity             Current proximity towards the user
     * @param possibleProximity     The possible proximity towards the user
     * @param possibleProximityCount The number of observations with the potential proximity change
     * @param appId                 The app ID
     */
    public Beacon(long id, String name, String uuid, int major, int minor, String vendorName, String vendorSlug, Proximity proximity, Proximity possibleProximity, int possibleProximityCount, long appId) {
        mId = id;
        mMajor = major;
        mMinor = minor;
        mName = name;
        mPossibleProximity = possibleProximity;
        mPossibleProximityCount = possibleProximityCount;
        mProximity = proximity;
        mUuid = uuid;
        mVendorName = vendorName;
        mVendorSlug = vendorSlug;
        mAppId = appId;
    }

    /**
     * Creates a Beacon from a JSONObject.
     * Tags are attached.
     * The beacon is persisted.
     *
     * @param jsonObject The JSONObject
     * @param appId      The app ID
     * @return The Beacon
     */
    private static Beacon fromJSON(JSONObject jsonObject, long appId) {
        // A missing beacon_id makes optLong return 0.
        long id = jsonObject.optLong(ID_KEY);
        String name = JSONUtils.optStringFromJSON(jsonObject, NAME_KEY);
        String uuid = JSONUtils.optStringFromJSON(jsonObject, UUID_KEY);
        int major = jsonObject.optInt(MAJOR_KEY);
        int minor = jsonObject.optInt(MINOR_KEY);
        String vendorName = JSONUtils.optStringFromJSON(jsonObject, VENDOR_NAME_KEY);
        String vendorSlug = JSONUtils.optStringFromJSON(jsonObject, VENDOR_SLUG_KEY);
        // Beacon-tag links are written before the beacon row itself. A missing tag_ids links no
        // tag.
        saveBeaconWithTags(id, jsonObject.optJSONArray(TAG_IDS_KEY));
        // Proximity state always starts as UNKNOWN with a count of 0, so a fetched beacon carries
        // no observation history. The object returned is the one saveBeacon returns.
        return DatabaseHelper.getInstance().saveBeacon(new Beacon(id, name, uuid, major, minor, vendorName, vendorSlug, Proximity.UNKNOWN, Proximity.UNKNOWN, 0, appId));
    }

    /**
     * Creates an array of beacons from a JSONArray, and attaches it to an app.
     * Tags are attached.
     * The beacons are all persisted.
     *
     * @param jsonArray The JSONArray
     * @param appId     The app ID
     * @return The array of beacons
     */
    static List<Beacon> fromJSONArray(JSONArray jsonArray, long appId) {
        List<Beacon> beacons = new ArrayList<>();
        // jsonArray must be non-null. An empty array gives an empty list.
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            beacons.add(fromJSON(jsonObject, appId));
        }
        return beacons;
    }

    /**
     * Attaches a set of tags to a beacon and saves it.
     *
     * @param beaconId The beacon's ID
     * @param tagIds A JSONArray of tag IDs to attach to the beacon
     */
    private static void saveBeaconWithTags(long beaconId, JSONArray tagIds) {
        // optLong returns 0 for an entry that is not a number, and that 0 is saved as a tag id.
        for (int i = 0; tagIds != null && i < tagIds.length(); i++)
            DatabaseHelper.getInstance().saveBeaconTag(beaconId, tagIds.optLong(i));
    }

    /**
     * Gets Beacon by its ID
     *
     * @param id The Beacon ID
     * @return The Beacon. Null if not found.
     */
    public static Beacon beaconForId(long id) {
        return DatabaseHelper.getInstance().findBeaconWithId(id);
    }

    /**
     * Creates a JSONArray from a list of events.
     *
     * @param events The event list
     * @return A JSONArray where all elements are triggered events' IDs
     */
    private static JSONArray getEventsJSONArray(List<Event> events) {
        // An empty event list gives an empty array.
        JSONArray jsonArray = new JSONArray();
        for (Event event : events)
            jsonArray.put(event.getId());
        return jsonArray;
    }

    /**
     * Gets the beacon's proximity based on its advertised measured power.
     *
     * @param measuredPower The measured power
     * @return The Proximity
     */
    private static Proximity getProximityForMeasuredPower(int measuredPower) {
        Log.e("POWER", measuredPower + "");
        // Values of 0 or above, or below FAR_PROXIMITY_THRESHOLD (-100), are unknown. For example,
        // -55 and -60 are IMMEDIATE, -75 and -80 are NEAR, -90 and -100 are FAR, and -101 is
        // UNKNOWN.
        if (measuredPower >= 0 || measuredPower < FAR_PROXIMITY_THRESHOLD)
            return Proximity.UNKNOWN;
        else if (measuredPower >= IMMEDIATE_PROXIMITY_THRESHOLD)
            return Proximity.IMMEDIATE;
        else if (measuredPower >= NEAR_PROXIMITY_THRESHOLD)
            return Proximity.NEAR;
        return Proximity.FAR;
    }

    /**
     * Gets the beacon's ID
     *
     * @return The ID
     */
    public long getId() {
        return mId;
    }

    /**
     * Gets the beacon's major number
     *
     * @return The major number
     */
    public int getMajor() {
        return mMajor;
    }

    /**
     * Gets the beacon's minor number
     *
     * @return The minor number
     */
    public int getMinor() {
        return mMinor;
    }

    /**
     * Gets the beacon's name
     *
     * @return The name
     */
    public String getName() {
        return mName;
    }

    /**
     * Gets the beacon's possible proximity, which is the last observed proximity
     * that may become the current one after {@link #PROXIMITY_TRIGGER_COUNT} observations
     *
     * @return The possible proximity
     */
    public Proximity getPossibleProximity() {
        return mPossibleProximity;
    }

    /**
     * Gets the possible proximity observation count
     *
     * @return The count
     */
    public int getPossibleProximityCount() {
        return mPossibleProximityCount;
    }

    /**
     * Gets the beacon's current proximity.
     *
     * @return The proximity
     */
    public Proximity getProximity() {
        return mProximity;
    }

    /**
     * Sets the beacon's proximity, but takes possible proximity changes in consideration
     * by tracking observed proximities in mPossibleProximity and mPossibleProximityCount.
     * Returns true if the proximity changed, as 3 consecutive observations were of the
     * same kind or force = true.
     * <p>
     * If the proximity changes, a data point is sent to the server with the events that
     * were triggered and tags.
     *
     * @param context              The android context. {@link Application}s may be used.
     * @param filter               An optional EventsTriggerFilter
     * @param notificationsManager The NotificationsManager to handle the event notifications
     * @param eventListener        An optional EventsListener
     * @return True if the proximity changed as 3 observations have been of the same kind, false otherwise
     */
    boolean setProximity(Context context, String token, Proximity aProximity, boolean force, EventsTriggerFilter filter,
                         NotificationsManager notificationsManager, EventsListener eventListener) {
        // shouldTriggerForProximity runs first even when force is true, so the observation
        // counters change on every call. Those counters reach storage only through the save()
        // below, which runs only when the proximity changes.
        if (!shouldTriggerForProximity(aProximity) && !force)
            return false;

        // The old value is kept before it is overwritten, because the enter/exit decision needs
        // both the old and the new proximity.
        Proximity previousProximity = mProximity;
        mProximity = aProximity;
        // The beacon is saved before triggering, so everything downstream sees the new proximity.
        // toJSON reports mProximity, so an exit data point carries the new proximity, not the one
        // exited.
        save();
        triggerProximityChange(context, token, previousProximity, filter, notificationsManager, eventListener);
        return true;
    }

    /**
     * Called when the proximity changed.
     * Moving out of range or farther away is handled as exiting the previous proximity;
     * coming into range or closer is handled as entering the new proximity.
     *
     * @param context              The android context. {@link Application}s may be used.
     * @param previousProximity    The proximity before the change
     * @param filter               An optional EventsTriggerFilter
     * @param notificationsManager The NotificationsManager to handle the event notifications
     * @param eventListener        An optional EventsListener
     */
    private void triggerProximityChange(Context context, String token, Proximity previousProximity, EventsTriggerFilter filter,
                                        NotificationsManager notificationsManager, EventsListener eventListener) {
        // Going out of range is always handled as an exit from the previous proximity.
        if (mProximity == Proximity.UNKNOWN) {
            exitingProximity(context, token, previousProximity, filter, notificationsManager, eventListener);
        } else {
            if (previousProximity == Proximity.UNKNOWN) {
                enteringProximity(context, token, mProximity, filter, notificationsManager, eventListener);
            } else if (previousProximity.ordinal() < mProximity.ordinal()) {
                exitingProximity(context, token, previousProximity, filter, notificationsManager, eventListener);
            } else {
                // Moving closer is handled as entering. So is a forced call whose known proximity
                // did not change.
                enteringProximity(context, token, mProximity, filter, notificationsManager, eventListener);
            }
        }
    }

    /**
     * Returns true if the number of consecutive proximity observations as the
     * same value reaches {@link #PROXIMITY_TRIGGER_COUNT}, which is 3.
     *
     * @param aProximity The observed proximity
     * @return True if {@link #PROXIMITY_TRIGGER_COUNT} consecutive observing were made for the same proximity
     */
    private boolean shouldTriggerForProximity(Proximity aProximity) {
        // A different observation restarts the streak for the new candidate.
        if (aProximity != mPossibleProximity) {
            mPossibleProximity = aProximity;
            mPossibleProximityCount = 0;
        }

        // An observation equal to the current proximity changes nothing and does not advance the
        // count.
        if (aProximity == mProximity) {
            return false;
        }

        // Example: with mProximity NEAR, the observations FAR, FAR, FAR give counts 1, 2, 3, and
        // the third returns true. FAR, NEAR, FAR restarts the count at each change.
        mPossibleProximityCount++;
        // The cap keeps the count at 3, so once the count is full, every further differing
        // observation of the same candidate returns true again.
        if (mPossibleProximityCount > PROXIMITY_TRIGGER_COUNT)
            mPossibleProximityCount = PROXIMITY_TRIGGER_COUNT;

        return mPossibleProximityCount == PROXIMITY_TRIGGER_COUNT;
    }

    /**
     * Calls setProximity() with a Proximity based on the given measuredPower
     *
     * @param context              The android context. {@link Application}s may be used.
     * @param filter               An optional EventsTriggerFilter
     * @param notificationsManager The NotificationsManager to handle the event notifications
     * @param eventListener        An optional EventsListener
     * @return The result of setProximity
     */
    public boolean setMeasuredPower(Context context, String token, int measuredPower, EventsTriggerFilter filter,
                                    NotificationsManager notificationsManager, EventsListener eventListener) {
        return setProximity(context, token, getProximityForMeasuredPower(measuredPower), false, filter, notificationsManager, eventListener);
    }

    /**
     * Calls setProximity with Proximity.UNKNOWN
     *
     * @param context              The android context. {@link Application}s may be used.
     * @param filter               An optional EventsTriggerFilter
     * @param notificationsManager The NotificationsManager to handle the event notifications
     * @param eventListener        An optional EventsListener
     */
    public void setOutOfRange(Context context, String token, EventsTriggerFilter filter, NotificationsManager notificationsManager, EventsListener eventListener) {
        // Forced, so exit handling runs even when the beacon is already UNKNOWN, with UNKNOWN as
        // the exited proximity.
        setProximity(context, token, Proximity.UNKNOWN, true, filter, notificationsManager, eventListener);
    }

    /**
     * Called when exiting a proximity zone.
     * Triggers the events on the {@link Trigger#EXIT}, notifies the listeners and
     * posts a data point.
     *
     * @param context              The android context. {@link Application}s may be used.
     * @param previousProximity    The proximity that we're exiting
     * @param filter               An optional EventsTriggerFilter
     * @param notificationsManager The NotificationsManager to handle the event notifications
     * @param eventListener        An optional EventsListener
     */
    private void exitingProximity(Context context, String token, Proximity previousProximity, EventsTriggerFilter filter,
                                  NotificationsManager notificationsManager, EventsListener eventListener) {
        // Exit handling matches events against the proximity being left and starts no tag
        // sessions.
        List<Event> events = triggerEventsWithTrigger(Trigger.EXIT, previousProximity, filter, notificationsManager, eventListener);
        postDataPointWithTrigger(context, token, Trigger.EXIT, events);
    }

    /**
     * Called when entering into a new proximity zone.
     * Starts tag sessions, triggers the events on the {@link Trigger#ENTER}, notifies the listeners and
     * posts a data point.
     *
     * @param context              The android context. {@link Application}s may be used.
     * @param newProximity         The current (entered) proximity
     * @param filter               An optional EventsTriggerFilter
     * @param notificationsManager The NotificationsManager to handle the event notifications
     * @param eventListener        An optional EventsListener
     */
    private void enteringProximity(Context context, String token, Proximity newProximity, EventsTriggerFilter filter,
                                   NotificationsManager notificationsManager, EventsListener eventListener) {
        List<Event> events = triggerEventsWithTrigger(Trigger.ENTER, newProximity, filter, notificationsManager, eventListener);
        // Tag sessions start only on entering, after the events have been handled.
        triggerTags();
        postDataPointWithTrigger(context, token, Trigger.ENTER, events);
    }

    /**
     * Triggers the beacon's events with the given trigger and proximity.
     * Also notifies the listeners; notifications of events that don't trigger are dismissed.
     *
     * @param filter               An optional EventsTriggerFilter
     * @param triggerType          The type of trigger
     * @param proximity            The proximity
     * @param notificationsManager The NotificationsManager to handle the event notifications
     * @param eventListener        An optional EventsListener
     * @return The triggered events
     */
    private List<Event> triggerEventsWithTrigger(Trigger triggerType, Proximity proximity, EventsTriggerFilter filter,
                                                 NotificationsManager notificationsManager, EventsListener eventListener) {
        List<Event> triggeredEvents = new ArrayList<>();
        for (Event event : getEvents()) {
            // trigger() is called for every event, even one the filter later rejects.
            boolean triggered = event.trigger(triggerType, proximity);
            // filter and eventListener may be null; notificationsManager is always used.
            if (triggered && (filter == null || filter.shouldTriggerEvent(event, this))) {
                notificationsManager.handleEvent(event, this);
                triggeredEvents.add(event);
                if (eventListener != null) {
                    eventListener.eventTriggered(event, this);
                }
            } else {
                // Events that did not trigger, or that the filter rejected, have their
                // notification dismissed.
                notificationsManager.dismissEventNotification(event);
            }
        }
        return triggeredEvents;
    }

    /**
     * Triggers tag sessions by calling Tag.startSession() for each of the
     * Beacon's tags.
     */
    private void triggerTags() {
        for (Tag tag : getTags())
            tag.startSession();
    }

    /**
     * Gets the beacon's UUID
     *
     * @return The UUID
     */
    public String getUUID() {
        return mUuid;
    }

    /**
     * Gets the beacon's vendor name
     *
     * @return The vendor name
     */
    public String getVendorName() {
        return mVendorName;
    }

    /**
     * Gets the beacon's vendor slug
     *
     * @return The vendor slug
     */
    public String getVendorSlug() {
        return mVendorSlug;
    }

    /**
     * Gets the beacon's app ID
     *
     * @return The app ID
     */
    public long getAppId() {
        return mAppId;
    }

    /**
     * Gets the beacon's app
     *
     * @return The app
     */
    public App getApp() {
        // Returns the one app that findApp finds. mAppId is not used to select it.
        return DatabaseHelper.getInstance().findApp();
    }

    /**
     * Gets the beacon's events
     *
     * @return A list of events belonging to the beacon
     */
    public List<Event> getEvents() {
        return DatabaseHelper.getInstance().findAllEventsWithBeaconId(getId());
    }

    /**
     * Gets the beacon's tags
     *
     * @return A list of tags belonging to the beacon
     */
    public List<Tag> getTags() {
        return DatabaseHelper.getInstance().findAllTagsWithBeaconId(getId());
    }

    /**
     * Persists the Beacon
     */
    private void save() {
        DatabaseHelper.getInstance().saveBeacon(this);
    }

    /**
     * Posts a beacon data point with its events and tags .
     * The request will be executed by the networking manager.
     *
     * @param context   The android context. {@link Application}s may be used.
     * @param trigger   The trigger
     * @param events    The events that were triggered
     */
    private void postDataPointWithTrigger(Context context, String token, Trigger trigger, List<Event> events) {
        // The request is queued with the networking manager and is not sent here. Its body is
        // built now.
        Networking.getNetworking().addRequest(new HttpRequest(HttpRequest.NetworkOperationType.POST, "beacons/track", token, toJSON(context, trigger, events).toString()));
    }

    /**
     * Creates a JSONObject representing a beacon data point with the given trigger and
     * triggered events.
     * <p>
     * The object contains :
     * <ol>
     * <li>the beacon's and user's IDs</li>
     * <li>the current timestamp</li>
     * <li>the proximity</li>
     * <li>the triggered events</li>
     * <li>the current beacon's tags</li>
     * <li>the current trigger type (enter/exit)</li>
     * <li>the device ID</li>
     * </ol>
     *
     * @param context   The android context. {@link Application}s may be used.
     * @param trigger   The trigger, either enter or exit
     * @param events    The events that were triggered, either enter or exit
     * @return The JSONObject
     */
    private JSONObject toJSON(Context context, Trigger trigger, List<Event> events) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(ID_KEY, mId);
            jsonObject.put(EVENT_IDS_KEY, getEventsJSONArray(events));
            jsonObject.put(TAGS_KEY, Tag.getTagsJSONArray(getTags()));
            // The timestamp is the time the data point was built and queued, not the time it is
            // sent.
            jsonObject.put(TIMESTAMP_KEY, DateUtils.stringFromDate(new Date()));
            jsonObject.put(DIRECTION_KEY, Event.getTriggerString(trigger));
            jsonObject.put(PROXIMITY_KEY, Event.getProximityString(mProximity));
            jsonObject.put(USER_ID_KEY, User.getUser().getId());
            jsonObject.put(DEVICE_ID_KEY, DeviceUtils.getDeviceID(context));
        } catch (JSONException e) {
            // On failure the object is returned with only the keys put before the exception.
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Creates a JSONObject representing the beacon, used for sending webhooks to the
     * developer's webhook url.
     * <p>
     * The object contains :
     * <ol>
     * <li>the beacon's ID</li>
     * <li>the beacon's name</li>
     * <li>the beacon's UUID</li>
     * <li>the beacon's major and minor numbers</li>
     * <li>the beacon's vendor name and slug</li>
     * <li>the current proximity state of this beacon</li>
     * </ol>
     *
     * @return The JSON
     */
    JSONObject toWebhookJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(ID_KEY, mId);
            // With org.json, putting a null value removes the key, so a null name, uuid or vendor
            // field is omitted from the webhook JSON.
            jsonObject.put(NAME_KEY, mName);
            jsonObject.put(UUID_KEY, mUuid);
            jsonObject.put(MAJOR_KEY, mMajor);
            jsonObject.put(MINOR_KEY, mMinor);
            jsonObject.put(VENDOR_NAME_KEY, mVendorName);
            jsonObject.put(VENDOR_SLUG_KEY, mVendorSlug);
            jsonObject.put(PROXIMITY_KEY, Event.getProximityString(mProximity));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Compares the Beacon to another.
     *
     * @param beacon The other beacon
     * @return True if they are the same, false otherwise. The comparison is done against their ID.
     */
    public boolean equals(Beacon beacon) {
        // Only the ids are compared. Proximity state and the other fields are ignored.
        return this.mId == beacon.getId();
    }
}
