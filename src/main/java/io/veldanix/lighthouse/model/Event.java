package io.veldanix.lighthouse.model;

import android.content.Context;

import io.veldanix.lighthouse.db.DatabaseHelper;
import io.veldanix.lighthouse.model.enums.Proximity;
import io.veldanix.lighthouse.model.enums.Trigger;
import io.veldanix.lighthouse.model.enums.TriggerLimit;
import io.veldanix.lighthouse.model.enums.Type;
import io.veldanix.lighthouse.networking.Networking;
import io.veldanix.lighthouse.networking.async.HttpRequest;
import io.veldanix.lighthouse.utils.DateUtils;
import io.veldanix.lighthouse.utils.DeviceUtils;
import io.veldanix.lighthouse.utils.JSONUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a very important component of the SDK which is the Event. It holds
 * all the information around events.
 */
public class Event {

    /** Default value for the time interval between triggering */
    private static final int TRIGGER_TIMEOUT = 60;

    private static final String EVENT_ID_KEY = "event_id";
    private static final String NAME_KEY = "name";
    private static final String PROXIMITY_KEY = "proximity";
    private static final String TRIGGER_ON_KEY = "trigger_on";
    private static final String TRIGGER_ONCE_KEY = "trigger_once";
    private static final String TYPE_KEY = "event_type";
    private static final String NOTIFICATION_MESSAGE_KEY = "notification_message";
    private static final String PAYLOAD_KEY = "payload";
    private static final String START_AT_KEY = "start_at";
    private static final String END_AT_KEY = "end_at";
    private static final String DAY_START_AT_KEY = "day_start_at";
    private static final String DAY_END_AT_KEY = "day_end_at";
    private static final String WEEKDAYS_KEY = "weekdays";
    private static final String BEACON_IDS_KEY = "beacon_ids";

    private static final String TRIGGERED_AT_KEY = "triggered_at";
    private static final String OPENED_AT_KEY = "opened_at";
    private static final String BEACON_ID_KEY = "beacon_id";
    private static final String TAGS_KEY = "tags";
    private static final String USER_ID_KEY = "user_id";
    private static final String DEVICE_ID_KEY = "device_id";

    private static final String ID_KEY = "id";
    private static final String EVENT_KEY = "event";
    private static final String BEACON_KEY = "beacon";
    private static final String USER_KEY = "user";

    /** Unique identifier */
    private long mId;
    /** Name set on the server */
    private String mName;
    /** Notification message set on the server */
    private String mNotificationMessage;
    /** Payload set on the server */
    private String mPayload;
    /** The {@link io.veldanix.lighthouse.model.enums.Proximity } to trigger the event*/
    private Proximity mProximity;
    /** The time interval between triggering
     * @see #TRIGGER_TIMEOUT
     * */
    private long mTimeout;
    /** Date when the event was last triggered */
    private Date mTriggeredAt;
    /** Either {@link io.veldanix.lighthouse.model.enums.Trigger#ENTER } or {@link io.veldanix.lighthouse.model.enums.Trigger#EXIT }  */
    private Trigger mTriggerOn;
    /** Trigger limit value */
    private TriggerLimit mTriggerLimit;
    /** Event type */
    private Type mType;
    /** Marks the start date of the restriction*/
    private Date mStartAt;
    /** Marks the end date of the restriction */
    private Date mEndAt;
    /** Marks the start date time of the restriction*/
    private Date mDayStartAt;
    /** Marks the end date time of the restriction */
    private Date mDayEndAt;
    /** Marks the weekdays of the restriction */
    private List<Integer> mWeekdays;
    /** The {@link io.veldanix.lighthouse.model.App} associated id */
    private long mAppId;

    /**
     * Event constructor
     * @param id Event id
     * @param name Event name
     * @param proximity Event {@link io.veldanix.lighthouse.model.enums.Proximity }
     * @param triggerOn Event {@link io.veldanix.lighthouse.model.enums.Trigger }
     * @param triggerLimit Event {@link io.veldanix.lighthouse.model.enums.TriggerLimit }
     * @param type Event {@link io.veldanix.lighthouse.model.enums.Type }
     * @param notificationMessage Event notification message
     * @param payload Event payload
     * @param timeout Event trigger timeout
     * @param triggeredAt Event last triggered {@link java.util.Date}
     * @param startAt Event start {@link java.util.Date}
     * @param endAt Event end. {@link java.util.Date}
     * @param dayStartAt Event start {@link java.util.Date} time
     * @param dayEndAt Event end {@link java.util.Date} time
     * @param weekdays Event weekdays
     * @param appId Foreign key for {@link io.veldanix.lighthouse.model.App}
     */
    public Event(long id, String name, Proximity proximity, Trigger triggerOn, TriggerLimit triggerLimit, Type type,
                 String notificationMessage, String payload, long timeout, Date triggeredAt, Date startAt, Date endAt,
                 Date dayStartAt, Date dayEndAt, List<Integer> weekdays, long appId) {
        mId = id;
        mName = name;
        mNotificationMessage = notificationMessage;
        mPayload = payload;
        mProximity = proximity;
        mTimeout = timeout;
        mTriggeredAt = triggeredAt;
        mTriggerOn = triggerOn;
        mTriggerLimit = triggerLimit;
        mType = type;
        mStartAt = startAt;
        mEndAt = endAt;
        mDayStartAt = dayStartAt;
        mDayEndAt = dayEndAt;
        mWeekdays = weekdays;
        mAppId = appId;
    }

    /**
     * Creates an {@link Event} instance from a JSON object and an app id.
     * @param json JSON object
     * @param app_id App id
     * @return {@link Event} instance
     */
    private static Event fromJSON(final JSONObject json, long app_id) {
        final long id = json.optLong(EVENT_ID_KEY);
        final String name = JSONUtils.optStringFromJSON(json, NAME_KEY);

        /** Default value is {@link io.veldanix.lighthouse.model.enums.Proximity#IMMEDIATE} */
        final String proximity_string = JSONUtils.optStringFromJSON(json, PROXIMITY_KEY);
        // A missing proximity falls back to IMMEDIATE. A present name must match a Proximity
        // constant once upper-cased, or valueOf throws.
        final Proximity proximity = proximity_string != null ?
                Proximity.valueOf(proximity_string.toUpperCase(Locale.ROOT)) : Proximity.IMMEDIATE;

        /** Default value is {@link io.veldanix.lighthouse.model.enums.Trigger#ENTER} */
        final String trigger_on_string = JSONUtils.optStringFromJSON(json, TRIGGER_ON_KEY);
        final Trigger trigger = trigger_on_string != null ?
                Trigger.valueOf(trigger_on_string.toUpperCase(Locale.ROOT)) : Trigger.ENTER;

        // The server value is used as an index into the TriggerLimit constants, so their
        // declaration order must match the server's numbering. A missing key gives 0, the first
        // constant, and a number outside the range throws.
        final TriggerLimit triggerLimit = TriggerLimit.values()[json.optInt(TRIGGER_ONCE_KEY)];

        /** Default value is {@link io.veldanix.lighthouse.model.enums.Type#NOTIFICATION } */
        final String type_string = JSONUtils.optStringFromJSON(json, TYPE_KEY);
        final Type type = type_string != null ?
                Type.valueOf(type_string.toUpperCase(Locale.ROOT)) : Type.NOTIFICATION;

        final String notification_message = JSONUtils.optStringFromJSON(json, NOTIFICATION_MESSAGE_KEY);
        // Unlike the other text fields, the payload goes through org.json's optString directly, so
        // a missing payload gives an empty string.
        final String payload = json.optString(PAYLOAD_KEY);

        final Date start_at = DateUtils.dateFromString(JSONUtils.optStringFromJSON(json, START_AT_KEY));
        final Date end_at = DateUtils.dateFromString(JSONUtils.optStringFromJSON(json, END_AT_KEY));
        final Date day_start_at = DateUtils.dateFromString(JSONUtils.optStringFromJSON(json, DAY_START_AT_KEY));
        final Date day_end_at = DateUtils.dateFromString(JSONUtils.optStringFromJSON(json, DAY_END_AT_KEY));
        final List<Integer> weekdays = JSONUtils.integerListFromJSONArray(json.optJSONArray(WEEKDAYS_KEY));

        // A missing beacon_ids links no beacon. The beacon links are written before the event row
        // itself.
        final JSONArray beaconIdsJSONArray = json.optJSONArray(BEACON_IDS_KEY);
        saveEventWithBeacons(id, beaconIdsJSONArray);

        // A freshly parsed event starts with no trigger date and a timeout of 0. The instance
        // handed back is the one saveEvent returns, not this local object.
        final Event event = new Event(id, name, proximity, trigger, triggerLimit, type, notification_message, payload, 0, null, start_at,
                end_at, day_start_at, day_end_at, weekdays, app_id);
        return DatabaseHelper.getInstance().saveEvent(event);
    }

    /**
     * Create an {@link java.util.List} of  {@link Event} instances
     * @param json_array JSON array
     * @param app_id App id
     * @return {@link java.util.List} of {@link Event}
     */
    static List<Event> fromJSONArray(final JSONArray json_array, long app_id) {
        final List<Event> events = new ArrayList<>();
        // Every element must be a JSON object. Each event and its beacon links are saved while the
        // list is built, so a failure midway leaves the earlier elements stored.
        for (int i = 0; i < json_array.length(); ++i) {
            final JSONObject json = json_array.optJSONObject(i);
            events.add(fromJSON(json, app_id));
        }
        return events;
    }

    /**
     * Creates event and a one to many relationship with {@link Beacon}
     * @param event_id The Id of the {@link Event}
     * @param beaconIdsJSONArray The array containing the beacon ids
     */
    private static void saveEventWithBeacons(long event_id, final JSONArray beaconIdsJSONArray) {
        // One link row is written per beacon id. org.json's optLong gives 0 for an entry that is
        // not a number.
        for (int i = 0; beaconIdsJSONArray != null && i < beaconIdsJSONArray.length(); ++i) {
            DatabaseHelper.getInstance().saveEventBeacon(event_id, beaconIdsJSONArray.optLong(i));
        }
    }

    /**
     * Returns the {@link String} corresponding to a {@link io.veldanix.lighthouse.model.enums.Trigger} enum
     * @param trigger The {@link io.veldanix.lighthouse.model.enums.Trigger} enum
     * @return The string
     */
    public static String getTriggerString(final Trigger trigger) {
        // Indexed by ordinal, so this list must follow the declaration order of Trigger.
        // Reordering or adding a constant changes or breaks the mapping.
        final String[] values = {"enter", "exit"};
        return values[trigger.ordinal()];
    }

    /**
     * Returns the {@link String} corresponding to a {@link io.veldanix.lighthouse.model.enums.Proximity} enum
     * @param proximity The {@link io.veldanix.lighthouse.model.enums.Proximity} enum
     * @return The string
     */
    public static String getProximityString(final Proximity proximity) {
        // Indexed by ordinal, so this list must follow the declaration order of Proximity. For
        // example, the constant at ordinal 2 maps to "near".
        final String[] values = {"unknown", "immediate", "near", "far"};
        return values[proximity.ordinal()];
    }

    /**
     * Returns the {@link String} corresponding to a {@link io.veldanix.lighthouse.model.enums.Type} enum
     * @param type The {@link io.veldanix.lighthouse.model.enums.Type} enum
     * @return The string
     */
    public static String getTypeString(final Type type) {
        // Indexed by ordinal, so this list must follow the declaration order of Type.
        final String[] values = {"url", "notification", "webhook", "image", "passbook"};
        return values[type.ordinal()];
    }

    /**
     * Gets the {@link Event} that matches id
     * @param id Event id
     * @return {@link Event}
     */
    public static Event eventForId(final long id) {
        return DatabaseHelper.getInstance().findEventWithId(id);
    }

    /**
     * Double checks if the two events are equals
     * @param event The {@link Event} to compare with
     * @return True if the Events have the same id, false otherwise.
     */
    public boolean equals(final Event event) {
        // This overloads rather than overrides Object.equals, so only calls whose argument is
        // statically an Event reach it. The argument must not be null.
        return this.mId == event.getId();
    }

    public long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getNotificationMessage() {
        return mNotificationMessage;
    }

    public String getPayload() {
        return mPayload;
    }

    public Proximity getProximity() {
        return mProximity;
    }

    public long getTimeout() {
        return mTimeout;
    }

    public Date getTriggeredAt() {
        return mTriggeredAt;
    }

    public void setTriggeredAt(Date triggered_at) {
        mTriggeredAt = triggered_at;
    }

    public Trigger getTriggerOn() {
        return mTriggerOn;
    }

    public TriggerLimit getTriggerLimit() {
        return mTriggerLimit;
    }

    public Type getType() { return mType; }

    public Date getStartAt() { return mStartAt; }

    public Date getEndAt() { return mEndAt; }

    public Date getDayStartAt() { return mDayStartAt; }

    public Date getDayEndAt() { return mDayEndAt; }

    public List<Integer> getWeekdays() { return mWeekdays; }

    public long getAppId() {
        return mAppId;
    }

    public App getApp() {
        return DatabaseHelper.getInstance().findApp();
    }

    public List<Beacon> getBeacons() {
        return DatabaseHelper.getInstance().findAllBeaconsWithEventId(getId());
    }

    private void save() {
        DatabaseHelper.getInstance().saveEvent(this);
    }

    /**
     * Fires only when both the proximity and the enter/exit direction match exactly. On a
     * mismatch, nothing is changed or saved.
     */
    boolean trigger(final Trigger trigger, final Proximity proximity) {
        if (proximity != mProximity || trigger != mTriggerOn) {
            return false;
        }

        boolean event_triggered = false;

        // A limit not listed here leaves event_triggered false. True means the trigger date was
        // set and the event saved.
        switch (mTriggerLimit) {
            case ONCE_PER_SESSION:
                event_triggered = triggerOncePerSession();
                break;
            case ONCE_PER_LIFETIME:
                event_triggered = triggerOncePerLifetime();
                break;
            case MORE_THAN_ONCE:
                event_triggered = triggerEvent();
                break;
        }

        return event_triggered;
    }

    private boolean triggerOncePerSession() {
        // The session window is the largest timeout among the tags of this event's beacons. For
        // example, tags with 30 and 120 give 120 seconds. With no beacons or tags it is 0, so any
        // later moment is past the window.
        final long timeout = getTimeoutForTriggerEventOnce();
        if (shouldTriggerWithTimeout(timeout)) {
            // Storing the tag-derived window as mTimeout only happens when it is non-zero.
            triggerWithTimeout(timeout);
            return true;
        }
        return false;
    }

    private boolean triggerOncePerLifetime() {
        // Fires at most once, while no trigger date exists. This path does not consult the date,
        // day-time or weekday window.
        if (mTriggeredAt == null) {
            triggerWithTimeout(0);
            return true;
        }
        return false;
    }

    private boolean triggerEvent() {
        // A fixed 60-second gap is required between repeated triggers.
        if (shouldTriggerWithTimeout(TRIGGER_TIMEOUT)) {
            triggerWithTimeout(TRIGGER_TIMEOUT);
            return true;
        }
        return false;
    }

    /**
     * Sets the {@link Event#mTriggeredAt} value to the current {@link Date} and saves the event
     * @param timeout New trigger timeout in seconds, ignored when 0
     */
    private void triggerWithTimeout(final long timeout) {
        // The date is set before save so the stored row records it. A timeout of 0 keeps the
        // previous mTimeout.
        mTriggeredAt = new Date();
        if (timeout != 0) {
            mTimeout = timeout;
        }
        save();
    }

    /**
     * The date, day-time and weekday windows are checked first. After that, an event never
     * triggered passes at once; otherwise strictly more than timeout seconds must have elapsed.
     * For example, with 60 seconds, 60 000 ms gives false and 60 001 ms gives true.
     */
    private boolean shouldTriggerWithTimeout(final long timeout) {
        if (!shouldTriggerNow()) {
            return false;
        }

        if (mTriggeredAt == null) {
            return true;
        }

        final long now = new Date().getTime();
        final long triggered = mTriggeredAt.getTime();
        final long timeout_in_millis = timeout * 1000;
        return now - triggered > timeout_in_millis;
    }

    private boolean shouldTriggerNow() {
        return shouldTriggerDateCheck() && shouldTriggerDayTimeCheck() && shouldTriggerWeekdayCheck();
    }

    private boolean shouldTriggerDateCheck() {
        // With both bounds null there is no date restriction. When only one is set, the null bound
        // is passed on to DateUtils as it is.
        if (mStartAt == null && mEndAt == null) {
            return true;
        }

        return DateUtils.isDateBetweenDates(new Date(), mStartAt, mEndAt);
    }

    private boolean shouldTriggerDayTimeCheck() {
        // With both times null there is no time-of-day restriction. When only one is set, the null
        // bound is passed on to DateUtils as it is.
        if (mDayStartAt == null && mDayEndAt == null) {
            return true;
        }

        return DateUtils.isTimeBetweenTime(new Date(), mDayStartAt, mDayEndAt);
    }

    private boolean shouldTriggerWeekdayCheck() {
        // A null list means every weekday is allowed. An empty list matches no day, because
        // contains is then always false.
        if (mWeekdays == null) {
            return true;
        }

        return mWeekdays.contains(DateUtils.currentWeekday());
    }

    /**
     * Duplicate tags across beacons do not change the result, since only the maximum is kept.
     */
    private long getTimeoutForTriggerEventOnce() {
        long timeout = 0;
        for (final Beacon beacon : getBeacons()) {
            for (final Tag tag : beacon.getTags()) {
                if (tag.getTimeout() > timeout) {
                    timeout = tag.getTimeout();
                }
            }
        }
        return timeout;
    }

    /**
     * The request is queued on Networking; it is not sent within this call.
     */
    public void postWithBeacon(final Context context, final String api_token, final Beacon beacon) {
        final HttpRequest httpRequest = new HttpRequest(HttpRequest.NetworkOperationType.POST,
                "events/track", api_token, toJSON(context, beacon).toString());
        Networking.getNetworking().addRequest(httpRequest);
    }

    /**
     * opened_at is the time of serialization and is not stored on the event. User.getUser may
     * create and save an anonymous user. If a put throws, the partly filled object is still
     * returned.
     */
    JSONObject toJSON(final Context context, final Beacon beacon) {
        JSONObject json = new JSONObject();

        try {
            json.put(EVENT_ID_KEY, mId);
            json.put(TRIGGERED_AT_KEY, DateUtils.stringFromDate(mTriggeredAt));
            json.put(OPENED_AT_KEY, DateUtils.stringFromDate(new Date()));
            json.put(BEACON_ID_KEY, beacon.getId());
            json.put(TAGS_KEY, Tag.getTagsJSONArray(beacon.getTags()));
            json.put(USER_ID_KEY, User.getUser().getId());
            json.put(DEVICE_ID_KEY, DeviceUtils.getDeviceID(context));

        } catch (JSONException exception) {
            exception.printStackTrace();
        }

        return json;
    }

    /**
     * Webhook format: the event is nested under "event" with "id" rather than "event_id", next to
     * beacon, tags and user objects. Payload and type are not included.
     */
    public JSONObject toWebhookJSON(final Context context, final Beacon beacon) {
        JSONObject json = new JSONObject();

        try {

            JSONObject eventJSON = new JSONObject();
            eventJSON.put(ID_KEY, mId);
            eventJSON.put(NAME_KEY, mName);
            eventJSON.put(TRIGGERED_AT_KEY, DateUtils.stringFromDate(mTriggeredAt));
            eventJSON.put(OPENED_AT_KEY, DateUtils.stringFromDate(new Date()));
            eventJSON.put(TRIGGER_ON_KEY, getTriggerString(mTriggerOn));
            eventJSON.put(NOTIFICATION_MESSAGE_KEY, mNotificationMessage);
            eventJSON.put(PROXIMITY_KEY, getProximityString(mProximity));

            final JSONObject beaconJSON = beacon.toWebhookJSON();
            final JSONArray tagsJSON = Tag.getTagsJSONArray(beacon.getTags());
            final JSONObject userJSON = User.getUser().toJSON(context);

            json.put(EVENT_KEY, eventJSON);
            json.put(BEACON_KEY, beaconJSON);
            json.put(TAGS_KEY, tagsJSON);
            json.put(USER_KEY, userJSON);


        } catch (JSONException exception) {
            exception.printStackTrace();
        }

        return json;
    }
}
