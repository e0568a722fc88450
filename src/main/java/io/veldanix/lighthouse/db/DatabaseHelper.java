package io.veldanix.lighthouse.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import io.veldanix.lighthouse.model.App;
import io.veldanix.lighthouse.model.Beacon;
import io.veldanix.lighthouse.model.Event;
import io.veldanix.lighthouse.model.Tag;
import io.veldanix.lighthouse.model.User;
import io.veldanix.lighthouse.model.enums.Proximity;
import io.veldanix.lighthouse.model.enums.Trigger;
import io.veldanix.lighthouse.model.enums.TriggerLimit;
import io.veldanix.lighthouse.model.enums.Type;
import io.veldanix.lighthouse.utils.DateUtils;
import io.veldanix.lighthouse.utils.JSONUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles operations on the SQLite database
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Bumping this makes onUpgrade drop every table, users included, and recreate them empty.
     * onCreate runs only when the database file is new, so a change to any CREATE statement
     * reaches existing installs only through a version bump.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "lighthouse";

    private static final String TABLE_APP = "apps";
    private static final String TABLE_BEACON = "beacons";
    private static final String TABLE_EVENT = "events";
    private static final String TABLE_TAG = "tags";
    private static final String TABLE_USER = "users";

    /**
     * Cross references [beacons - events]
     */
    private static final String TABLE_BEACON_EVENT = "beacons_events";

    /**
     * Cross references [beacons - tags]
     */
    private static final String TABLE_BEACON_TAG = "beacons_tags";

    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_PROXIMITY = "proximity";
    private static final String KEY_TIMEOUT = "timeout";
    private static final String KEY_BEACON_ID = "beacon_id";

    private static final String KEY_APP_ID = "app_id";
    private static final String KEY_MAJOR = "major";
    private static final String KEY_MINOR = "minor";
    private static final String KEY_POSSIBLE_PROXIMITY = "possible_proximity";
    private static final String KEY_POSSIBLE_PROXIMITY_COUNT = "possible_proximity_count";
    private static final String KEY_UUID = "uuid";
    private static final String KEY_VENDOR_NAME = "vendor_name";
    private static final String KEY_VENDOR_SLUG = "vendor_slug";
    private static final String KEY_NOTIFICATION_MESSAGE = "notification_message";
    private static final String KEY_PAYLOAD = "payload";
    private static final String KEY_TRIGGERED_AT = "triggered_at";
    private static final String KEY_TRIGGER_ON = "trigger_on";
    private static final String KEY_TRIGGER_ONCE = "trigger_once";
    private static final String KEY_TYPE = "type";
    private static final String KEY_START_AT = "start_at";
    private static final String KEY_END_AT = "end_at";
    private static final String KEY_DAY_START_AT = "day_start_at";
    private static final String KEY_DAY_END_AT = "day_end_at";
    private static final String KEY_WEEKDAYS = "weekdays";
    private static final String KEY_LAST_SEEN_AT = "last_seen_at";
    private static final String KEY_SESSION_ID = "session_id";
    private static final String KEY_ANONYMOUS = "anonymous";
    private static final String KEY_ATTRIBUTES = "attributes";
    private static final String KEY_PREVIOUS_ID = "previous_id";

    // Relationship query keys
    private static final String KEY_EVENT_ID = "event_id";
    private static final String KEY_TAG_ID = "tag_id";

    private static final String CREATE_TABLE_APP = "CREATE TABLE " + TABLE_APP + "("
            + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_NAME + " TEXT)";

    private static final String CREATE_TABLE_BEACON = "CREATE TABLE " + TABLE_BEACON + "("
            + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_MAJOR + " INTEGER,"
            + KEY_MINOR + " INTEGER,"
            + KEY_NAME + " TEXT,"
            + KEY_POSSIBLE_PROXIMITY + " INTEGER,"
            + KEY_POSSIBLE_PROXIMITY_COUNT + " INTEGER,"
            + KEY_PROXIMITY + " INTEGER,"
            + KEY_UUID + " TEXT,"
            + KEY_VENDOR_NAME + " TEXT,"
            + KEY_VENDOR_SLUG + " TEXT,"
            + KEY_APP_ID + " INTEGER)";

    /**
     * trigger_on, trigger_once and type hold enum ordinals even though two of them are declared
     * TEXT. SQLite's TEXT affinity keeps a value like 2 as the text "2", and getInt reads it back
     * as 2. Date columns hold DateUtils strings, and weekdays holds a JSON array string.
     */
    private static final String CREATE_TABLE_EVENT = "CREATE TABLE " + TABLE_EVENT + "("
            + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_NAME + " TEXT,"
            + KEY_NOTIFICATION_MESSAGE + " TEXT,"
            + KEY_PAYLOAD + " TEXT,"
            + KEY_PROXIMITY + " INTEGER,"
            + KEY_TIMEOUT + " INTEGER,"
            + KEY_TRIGGERED_AT + " DATETIME,"
            + KEY_TRIGGER_ON + " TEXT,"
            + KEY_TRIGGER_ONCE + " INTEGER,"
            + KEY_TYPE + " TEXT,"
            + KEY_START_AT + " DATETIME,"
            + KEY_END_AT + " DATETIME,"
            + KEY_DAY_START_AT + " DATETIME,"
            + KEY_DAY_END_AT + " DATETIME,"
            + KEY_WEEKDAYS + " TEXT,"
            + KEY_APP_ID + " INTEGER)";

    private static final String CREATE_TABLE_TAG = "CREATE TABLE " + TABLE_TAG + "("
            + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_LAST_SEEN_AT + " DATETIME,"
            + KEY_NAME + " TEXT,"
            + KEY_SESSION_ID + " TEXT,"
            + KEY_TIMEOUT + " INTEGER,"
            + KEY_APP_ID + " INTEGER)";

    /**
     * The user id is text, the only non-integer primary key here. The table holds only the
     * current user: saveUser replaces whatever row it had.
     */
    private static final String CREATE_TABLE_USER = "CREATE TABLE " + TABLE_USER + "("
            + KEY_ID + " TEXT PRIMARY KEY,"
            + KEY_ANONYMOUS + " INTEGER,"
            + KEY_ATTRIBUTES + " TEXT,"
            + KEY_PREVIOUS_ID + " TEXT)";

    /**
     * Neither relation table has a key or unique constraint, so saving the same pair twice stores
     * two rows. findAllThroughRelationId groups them back into one.
     */
    private static final String CREATE_TABLE_BEACON_EVENT = "CREATE TABLE " + TABLE_BEACON_EVENT + "("
            + KEY_BEACON_ID + " INTEGER,"
            + KEY_EVENT_ID + " INTEGER)";

    private static final String CREATE_TABLE_BEACON_TAG = "CREATE TABLE " + TABLE_BEACON_TAG + "("
            + KEY_BEACON_ID + " INTEGER,"
            + KEY_TAG_ID + " INTEGER)";

    // Singleton instance
    private static DatabaseHelper sInstance;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Initializes the DatabaseHelper singleton
     */
    public static void setup(Context context) {
        // A later call replaces the helper with one bound to the new context.
        sInstance = new DatabaseHelper(context);
    }

    /**
     * @return Singleton instance of DatabaseHelper
     */
    public static DatabaseHelper getInstance() {
        // Null until setup has been called.
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // creating required tables
        createTableWithQuery(db, CREATE_TABLE_APP);
        createTableWithQuery(db, CREATE_TABLE_BEACON);
        createTableWithQuery(db, CREATE_TABLE_EVENT);
        createTableWithQuery(db, CREATE_TABLE_TAG);
        createTableWithQuery(db, CREATE_TABLE_USER);
        createTableWithQuery(db, CREATE_TABLE_BEACON_EVENT);
        createTableWithQuery(db, CREATE_TABLE_BEACON_TAG);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // on upgrade drop older tables
        deleteTable(db, TABLE_APP);
        deleteTable(db, TABLE_BEACON);
        deleteTable(db, TABLE_EVENT);
        deleteTable(db, TABLE_TAG);
        deleteTable(db, TABLE_USER);
        deleteTable(db, TABLE_BEACON_EVENT);
        deleteTable(db, TABLE_BEACON_TAG);

        // creating tables again
        onCreate(db);
    }

    // récupérer la première (ou seule app) 
    public App findApp() {
        // Reads whichever row comes back first. Because saveApp empties the table before
        // inserting, there is normally at most one.
        Cursor cursor = findFirst(TABLE_APP);
        App app = parseAppFromCursor(cursor);
        close(cursor);
        return app;
    }

    public App findAppWithId(long id) {
        Cursor cursor = findFirstWithId(id, TABLE_APP);
        App app = parseAppFromCursor(cursor);
        close(cursor);
        return app;
    }

    // enregistrer une app
    public App saveApp(App app) {
        // on garantit qu'une seule App est enregistrée en supprimant ce qui existe
        clearDatabase();

        // persistance de l'app en base
        ContentValues contentValues = contentValuesFromApp(app);
        // clearDatabase has already emptied the app, beacon, event, tag and link tables. An app
        // must therefore be saved before its beacons, events, tags and links, or they are wiped.
        save(contentValues, TABLE_APP);
        return app;
    }

    // deserialize Cursor {App}
    private App parseAppFromCursor(Cursor cursor) {
        // si le db run query n'a pas retourné de résultat
        if (cursor == null) {
            return null;
        }

        // on parse les informations concernant l'app depuis le résultat en base
        long id = getLong(cursor, KEY_ID);
        String name = getString(cursor, KEY_NAME);

        return new App(id, name);
    }

    // serialize App
    private ContentValues contentValuesFromApp(App app) {
        ContentValues contentValues = new ContentValues();

        contentValues.put(KEY_ID, app.getId());
        contentValues.put(KEY_NAME, app.getName());

        return contentValues;
    }

    // récupère l'ensemble des beacons correspondant à cette App
    public List<Beacon> findAllBeaconsWithAppId(long appId) {
        List<Beacon> beacons = new ArrayList<>();

        // récupérer les beacons correspondants
        Cursor cursor = findAllWithAppId(appId, TABLE_BEACON);
        
        // findWithQuery gives null when nothing matches and otherwise leaves the cursor on the
        // first row, hence the do-while that reads before moving. No match gives an empty list,
        // never null.
        if (cursor != null) {
            do {
                beacons.add(parseBeaconFromCursor(cursor));
            } while (cursor.moveToNext());
            cursor.close();
        }

        return beacons;
    }

    public List<Beacon> findAllBeaconsWithEventId(long id) {
        List<Beacon> beacons = new ArrayList<>();

        // For id 7 this runs "SELECT * FROM beacons t1 INNER JOIN beacons_events t2 ON t1.id =
        // t2.beacon_id WHERE t2.event_id = 7 GROUP BY t2.beacon_id".
        Cursor cursor = findAllThroughRelationId(id, KEY_EVENT_ID, KEY_BEACON_ID, TABLE_BEACON, TABLE_BEACON_EVENT);

        if (cursor != null) {
            do {
                beacons.add(parseBeaconFromCursor(cursor));
            } while (cursor.moveToNext());
            cursor.close();
        }

        return beacons;
    }

    public List<Beacon> findAllBeaconsWithTagId(long id) {
        List<Beacon> beacons = new ArrayList<>();

        // Same join against beacons_tags: rows are matched on tag_id and the beacon rows are
        // returned.
        Cursor cursor = findAllThroughRelationId(id, KEY_TAG_ID, KEY_BEACON_ID, TABLE_BEACON, TABLE_BEACON_TAG);

        if (cursor != null) {
            do {
                beacons.add(parseBeaconFromCursor(cursor));
            } while (cursor.moveToNext());
            cursor.close();
        }

        return beacons;
    }

    // récupérer un beacon par son id
    public Beacon findBeaconWithId(long id) {
        Cursor cursor = findFirstWithId(id, TABLE_BEACON);

        // Null when no beacon has this id.
        Beacon beacon = parseBeaconFromCursor(cursor);
        close(cursor);
        return beacon;
    }

    // enregistrer un beacon

    public Beacon saveBeacon(Beacon beacon) {
        ContentValues contentValues = contentValuesFromBeacon(beacon);
        save(contentValues, TABLE_BEACON);

        return beacon;
    }

    // deserialize Cursor {Beacon}
    private Beacon parseBeaconFromCursor(Cursor cursor) {
        // si le db run query n'a pas retourné de résultat
        if (cursor == null) {
            return null;
        }

        // on parse les informations concernant un beacon
        long id = getLong(cursor, KEY_ID);
        int major = getInt(cursor, KEY_MAJOR);
        int minor = getInt(cursor, KEY_MINOR);
        String name = getString(cursor, KEY_NAME);
        // Enums are stored by ordinal. Reordering or inserting Proximity constants remaps every
        // stored row, and a stored value outside 0 to values().length - 1 throws
        // ArrayIndexOutOfBoundsException.
        Proximity possibleProximity = Proximity.values()[getInt(cursor, KEY_POSSIBLE_PROXIMITY)];
        int possibleProximityCount = getInt(cursor, KEY_POSSIBLE_PROXIMITY_COUNT);
        Proximity proximity = Proximity.values()[getInt(cursor, KEY_PROXIMITY)];
        String uuid = getString(cursor, KEY_UUID);
        String vendorName = getString(cursor, KEY_VENDOR_NAME);
        String vendorSlug = getString(cursor, KEY_VENDOR_SLUG);
        long appId = getLong(cursor, KEY_APP_ID);

        return new Beacon(id, name, uuid, major, minor, vendorName, vendorSlug,
                proximity, possibleProximity, possibleProximityCount, appId);
    }

    // serialize Beacon
    private ContentValues contentValuesFromBeacon(Beacon beacon) {
        ContentValues contentValues = new ContentValues();

        contentValues.put(KEY_ID, beacon.getId());
        contentValues.put(KEY_MAJOR, beacon.getMajor());
        contentValues.put(KEY_MINOR, beacon.getMinor());
        contentValues.put(KEY_NAME, beacon.getName());
        contentValues.put(KEY_POSSIBLE_PROXIMITY, beacon.getPossibleProximity().ordinal());
        contentValues.put(KEY_POSSIBLE_PROXIMITY_COUNT, beacon.getPossibleProximityCount());
        contentValues.put(KEY_PROXIMITY, beacon.getProximity().ordinal());
        contentValues.put(KEY_UUID, beacon.getUUID());
        contentValues.put(KEY_VENDOR_NAME, beacon.getVendorName());
        contentValues.put(KEY_VENDOR_SLUG, beacon.getVendorSlug());
        contentValues.put(KEY_APP_ID, beacon.getAppId());

        return contentValues;
    }

    // récupère les événements concernant cette app
    public List<Event> findAllEventsWithAppId(long appId) {
        List<Event> events = new ArrayList<>();

        Cursor cursor = findAllWithAppId(appId, TABLE_EVENT);

        if (cursor != null) {
            do {
                events.add(parseEventFromCursor(cursor));
            } while (cursor.moveToNext());
            cursor.close();
        }

        return events;
    }

    // récupère les événements correspondants à un beacon

    public List<Event> findAllEventsWithBeaconId(long id) {
        List<Event> events = new ArrayList<>();

        // query sur une relation many to many entre les tables events et beacons
        Cursor cursor = findAllThroughRelationId(id, KEY_BEACON_ID, KEY_EVENT_ID, TABLE_EVENT, TABLE_BEACON_EVENT);

        if (cursor != null) {
            do {
                events.add(parseEventFromCursor(cursor));
            } while (cursor.moveToNext());
            cursor.close();
        }

        return events;
    }

    // récupérer un événement par son ID
    public Event findEventWithId(long id) {
        Cursor cursor = findFirstWithId(id, TABLE_EVENT);
        Event event = parseEventFromCursor(cursor);
        close(cursor);
        return event;
    }

    // enregistrer un événement
    public Event saveEvent(Event event) {
        ContentValues contentValues = contentValuesFromEvent(event);
        save(contentValues, TABLE_EVENT);

        return event;
    }

    // deserialize events
    private Event parseEventFromCursor(Cursor cursor) {
        // si la query n'a pas retourné de résultat
        if (cursor == null) {
            return null;
        }

        // on parse à partir des colonnes SQLite concernant les informations d'Event
        long id = getLong(cursor, KEY_ID);
        String name = getString(cursor, KEY_NAME);
        String notificationMessage = getString(cursor, KEY_NOTIFICATION_MESSAGE);
        String payload = getString(cursor, KEY_PAYLOAD);
        Proximity proximity = Proximity.values()[getInt(cursor, KEY_PROXIMITY)];
        long timeout = getLong(cursor, KEY_TIMEOUT);
        Date triggeredAt = getDate(cursor, KEY_TRIGGERED_AT);
        Trigger triggerOn = Trigger.values()[getInt(cursor, KEY_TRIGGER_ON)];
        // The trigger_once column carries the TriggerLimit ordinal.
        TriggerLimit triggerLimit = TriggerLimit.values()[getInt(cursor, KEY_TRIGGER_ONCE)];
        Type type = Type.values()[getInt(cursor, KEY_TYPE)];
        Date startAt = getDate(cursor, KEY_START_AT);
        Date endAt = getDate(cursor, KEY_END_AT);
        Date dayStartAt = getDate(cursor, KEY_DAY_START_AT);
        Date dayEndAt = getDate(cursor, KEY_DAY_END_AT);
        // Null when the column is null, holds an empty array, or cannot be parsed.
        List<Integer> weekdays = getIntegerListFromJSONColumn(cursor, KEY_WEEKDAYS);
        long appId = getLong(cursor, KEY_APP_ID);

        return new Event(id, name, proximity, triggerOn, triggerLimit, type, notificationMessage,
                payload, timeout, triggeredAt, startAt, endAt, dayStartAt, dayEndAt, weekdays, appId);
    }

    // serialize Event
    private ContentValues contentValuesFromEvent(Event event) {
        ContentValues contentValues = new ContentValues();

        contentValues.put(KEY_ID, event.getId());
        contentValues.put(KEY_NAME, event.getName());
        contentValues.put(KEY_NOTIFICATION_MESSAGE, event.getNotificationMessage());
        contentValues.put(KEY_PAYLOAD, event.getPayload());
        contentValues.put(KEY_PROXIMITY, event.getProximity().ordinal());
        contentValues.put(KEY_TIMEOUT, event.getTimeout());
        // Dates round-trip through DateUtils.stringFromDate here and DateUtils.dateFromString in
        // getDate, so the two must keep the same format.
        contentValues.put(KEY_TRIGGERED_AT, DateUtils.stringFromDate(event.getTriggeredAt()));
        contentValues.put(KEY_TRIGGER_ON, event.getTriggerOn().ordinal());
        contentValues.put(KEY_TRIGGER_ONCE, event.getTriggerLimit().ordinal());
        contentValues.put(KEY_TYPE, event.getType().ordinal());
        contentValues.put(KEY_START_AT, DateUtils.stringFromDate(event.getStartAt()));
        contentValues.put(KEY_END_AT, DateUtils.stringFromDate(event.getEndAt()));
        contentValues.put(KEY_DAY_START_AT, DateUtils.stringFromDate(event.getDayStartAt()));
        contentValues.put(KEY_DAY_END_AT, DateUtils.stringFromDate(event.getDayEndAt()));
        // An empty list is stored as null, so it reads back as null rather than as an empty list.
        contentValues.put(KEY_WEEKDAYS, getJSONFromIntegerList(event.getWeekdays()));
        contentValues.put(KEY_APP_ID, event.getAppId());

        return contentValues;
    }

    // récupère les tags concernant cette app
    public List<Tag> findAllTagsWithAppId(long appId) {
        List<Tag> tags = new ArrayList<>();

        Cursor cursor = findAllWithAppId(appId, TABLE_TAG);

        if (cursor != null) {
            do {
                tags.add(parseTagFromCursor(cursor));
            } while (cursor.moveToNext());
            cursor.close();
        }

        return tags;
    }

    // récupère les tags corrspondant à un beacon
    public List<Tag> findAllTagsWithBeaconId(long id) {
        List<Tag> tags = new ArrayList<>();

        // Reverse of findAllBeaconsWithTagId: rows are matched on beacon_id and the tag rows are
        // returned.
        Cursor cursor = findAllThroughRelationId(id, KEY_BEACON_ID, KEY_TAG_ID, TABLE_TAG, TABLE_BEACON_TAG);

        if (cursor != null) {
            do {
                tags.add(parseTagFromCursor(cursor));
            } while (cursor.moveToNext());
            cursor.close();
        }

        return tags;
    }

    // récupérer un tag par son id
    public Tag findTagWithId(long id) {
        Cursor cursor = findFirstWithId(id, TABLE_TAG);
        Tag tag = parseTagFromCursor(cursor);
        close(cursor);
        return tag;
    }

    // enregistrer un tag
    public Tag saveTag(Tag tag) {
        ContentValues contentValues = contentValuesFromTag(tag);
        save(contentValues, TABLE_TAG);

        return tag;
    }

    // deserialize tags
    private Tag parseTagFromCursor(Cursor cursor) {
        // si la query n'a pas retourné de résultat
        if (cursor == null) {
            return null;
        }

        // parsing des données concernant un tag 
        long id = getLong(cursor, KEY_ID);
        Date lastSeenAt = getDate(cursor, KEY_LAST_SEEN_AT);
        String name = getString(cursor, KEY_NAME);
        String sessionId = getString(cursor, KEY_SESSION_ID);
        long timeout = getLong(cursor, KEY_TIMEOUT);
        long appId = getLong(cursor, KEY_APP_ID);

        return new Tag(id, name, timeout, lastSeenAt, sessionId, appId);
    }

    // serialization d'un tag
    private ContentValues contentValuesFromTag(Tag tag) {
        ContentValues contentValues = new ContentValues();

        contentValues.put(KEY_ID, tag.getId());
        contentValues.put(KEY_LAST_SEEN_AT, DateUtils.stringFromDate(tag.getLastSeenAt()));
        contentValues.put(KEY_NAME, tag.getName());
        contentValues.put(KEY_SESSION_ID, tag.getSessionId());
        contentValues.put(KEY_TIMEOUT, tag.getTimeout());
        contentValues.put(KEY_APP_ID, tag.getAppId());

        return contentValues;
    }

    public void saveBeaconTag(long beaconId, long tagId) {
        ContentValues contentValues = contentValuesForBeaconTag(beaconId, tagId);
        // replace on a keyless table always inserts, so calling this again with the same pair adds
        // another link row.
        save(contentValues, TABLE_BEACON_TAG);
    }

    private ContentValues contentValuesForBeaconTag(long beaconId, long tagId) {
        ContentValues contentValues = new ContentValues();

        contentValues.put(KEY_BEACON_ID, beaconId);
        contentValues.put(KEY_TAG_ID, tagId);

        return contentValues;
    }

    /**
     * Enregistrer la connection entre un évenement et un beacon
     */
    public void saveEventBeacon(long eventId, long beaconId) {
        // The arguments come as event then beacon, the opposite of the column order in
        // beacons_events.
        ContentValues contentValues = contentValuesForEventBeacon(eventId, beaconId);
        save(contentValues, TABLE_BEACON_EVENT);
    }

    private ContentValues contentValuesForEventBeacon(long eventId, long beaconId) {
        ContentValues contentValues = new ContentValues();

        contentValues.put(KEY_BEACON_ID, beaconId);
        contentValues.put(KEY_EVENT_ID, eventId);

        return contentValues;
    }

    /**
     * récupérer l'user courant, le crée s'il n'existe pas
     * @return {User}
     */
    public User findOrCreateUser() {
        // The table holds at most one row, the current user.
        Cursor cursor = findFirst(TABLE_USER);
        User user = parseUserFromCursor(cursor);
        close(cursor);

        if (user == null) {
            user = new User();
            // Persisting right away lets the next call find this user instead of creating another
            // one.
            saveUser(user);
        }

        return user;
    }

    /**
     * Enregistre un user
     * @param user
     * @return {User} l'user enregistré
     */
    public User saveUser(User user) {
        getWritableDatabase().delete(TABLE_USER, null, null);
        ContentValues contentValues = contentValuesFromUser(user);
        save(contentValues, TABLE_USER);

        return user;
    }

    /**
     * Parse un User à partir d'un Cursor
     * @param cursor
     * @return {User}
     */
    private User parseUserFromCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        // parsing des données concernant un user
        String id = getString(cursor, KEY_ID);
        // contentValuesFromUser stores the Boolean as 1 or 0, and any non-zero value reads back as
        // true.
        boolean isAnonymous = getBoolean(cursor, KEY_ANONYMOUS);
        // Null when the column is null, holds an empty object, or cannot be parsed.
        HashMap<String, String> attributes = getHashMapFromJSONColumn(cursor, KEY_ATTRIBUTES);
        String previousId = getString(cursor, KEY_PREVIOUS_ID);

        return new User(id, isAnonymous, attributes, previousId);
    }

    /**
     * Retourne un ensemble de valeur à sauver en base à partir d'un user
     * @param user
     * @return {ContentValues}
     */
    private ContentValues contentValuesFromUser(User user) {
        ContentValues contentValues = new ContentValues();

        contentValues.put(KEY_ID, user.getId());
        contentValues.put(KEY_ANONYMOUS, user.isAnonymous());
        // A null map and an empty map both store null.
        contentValues.put(KEY_ATTRIBUTES, getJSONFromHashMap(user.getAttributes()));
        contentValues.put(KEY_PREVIOUS_ID, user.getPreviousId());

        return contentValues;
    }

    /**
     * Crée une table SQLite à partir d'une requête SQL de création de table
     * @param db
     * @param query
     */
    private void createTableWithQuery(SQLiteDatabase db, String query) {
        db.execSQL(query);
    }

    /**
     * Supprime une table spécifiée par son nom
     * @param db
     * @param name
     */
    private void deleteTable(SQLiteDatabase db, String name) {
        db.execSQL("DROP TABLE IF EXISTS " + name);
    }

    /**
     * Vide l'ensemble des tables de la base de donnée, sauf celle des users
     */
    private void clearDatabase() {
        SQLiteDatabase db = this.getWritableDatabase();

        db.delete(TABLE_APP, null, null);
        db.delete(TABLE_BEACON, null, null);
        db.delete(TABLE_BEACON_EVENT, null, null);
        db.delete(TABLE_BEACON_TAG, null, null);
        db.delete(TABLE_EVENT, null, null);
        db.delete(TABLE_TAG, null, null);
    }

    /**
     * Récupère la première entrée dans une table
     * @param tableName
     * @return {Cursor} le résultat
     */
    private Cursor findFirst(String tableName) {
        String query = "SELECT * FROM " + tableName;

        return findWithQuery(query);
    }

    /**
     * Récupère la première entrée dans une table, filtrée par son ID
     * @param id de l'entrée à récupérer
     * @param tableName
     * @return {Cursor} le résultat
     */
    private Cursor findFirstWithId(long id, String tableName) {
        // All matching rows are returned, but callers read only the current, first one.
        String query = "SELECT * FROM " + tableName + " WHERE " + KEY_ID + " = " + id;

        return findWithQuery(query);
    }

    /**
     * Récupère l'ensemble des entrées dans une table, pour un ID d'App 
     * @param appId de l'App
     * @param tableName
     * @return {Cursor} le résultat
     */
    private Cursor findAllWithAppId(long appId, String tableName) {
        String query = "SELECT * FROM " + tableName + " WHERE " + KEY_APP_ID + " = " + appId;

        return findWithQuery(query);
    }

    /**
     * Récupère l'ensemble des entrées se trouvant dans une relation Many to Many
     *
     * i.e. "SELECT * FROM beacons t1 INNER JOIN beacons_events t2 ON t1.id = t2.beacon_id WHERE t2.event_id = 1 GROUP BY t2.beacon_id"
     * retourne les beacons correspondants à un event (many-to-many)
     *
     * @param id Identifiant de la ligne à laquelle on souhaite comparer les valeurs en relation
     * @param idKey Clé de la ligne comparée (droite table alias t2)
     * @param otherKey Clé de la ligne en relation (gauche)
     * @param tableName Structure à retourner dans le résultat
     * @param relationTableName
     * @return {Cursor} le résultat de la requête
     */
    private Cursor findAllThroughRelationId(long id, String idKey, String otherKey, String tableName, String relationTableName) {
        String query =
                "SELECT * FROM "
                        + tableName + " t1 INNER JOIN "
                        + relationTableName + " t2 "
                        + " ON t1.id = t2." + otherKey
                        + " WHERE t2." + idKey + " = " + id
                        + " GROUP BY t2." + otherKey;

        return findWithQuery(query);
    }

    /**
     * Execute une requête SQL
     * @param query
     * @return {Cursor} résultat de la requête
     */
    private Cursor findWithQuery(String query) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery(query, null);

        // An empty result is closed and returns null, not an empty cursor. A non-null return is
        // always already on its first row, which every caller relies on.
        if (cursor != null && !cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        return cursor;
    }

    /**
     * Enregistre un ensemble de valeurs dans une table
     * @param contentValues
     * @param tableName
     */
    private void save(ContentValues contentValues, String tableName) {
        SQLiteDatabase db = this.getWritableDatabase();

        // replace deletes any row with the same primary key before inserting. It returns the new
        // row id, or -1 on error; that value is only logged, and every save method returns its
        // argument either way.
        long result = db.replace(tableName, null, contentValues);

        Log.e("SAVE", "Result " + result + " " + tableName);
    }

    /**
     * Récupère un nombre entier depuis un curseur à partir du nom de la colonne à interroger
     * @param cursor
     * @param columnName
     * @return {Int} la valeur de l'attribut retrouvée
     */
    private int getInt(Cursor cursor, String columnName) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(columnName));
    }

    /**
     * Récupère un nombre long depuis un curseur à partir du nom de la colonne à interroger
     * @param cursor
     * @param columnName
     * @return {Long} la valeur de l'attribut retrouvée
     */
    private long getLong(Cursor cursor, String columnName) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(columnName));
    }

    /**
     * Récupère une valeur booléenne depuis un curseur à partir du nom de la colonne à interroger
     *
     * Transforme un Int récupéré depuis SQLite en boolean (1 => true, 0 => false)
     *
     * @param cursor
     * @param columnName
     * @return {boolean} la valeur de l'attribut retrouvée
     */
    private boolean getBoolean(Cursor cursor, String columnName) {
        return getInt(cursor, columnName) != 0;
    }

    /**
     * Récupère une chaîne de caractères depuis un curseur à partir du nom de la colonne à interroger
     * @param cursor
     * @param columnName
     * @return {String} la valeur de l'attribut retrouvée
     */
    private String getString(Cursor cursor, String columnName) {
        return cursor.getString(cursor.getColumnIndexOrThrow(columnName));
    }

    /**
     * Récupère une date depuis un curseur à partir du nom de la colonne à interroger
     * @param cursor
     * @param columnName
     * @return {Date} la valeur de l'attribut retrouvée
     */
    private Date getDate(Cursor cursor, String columnName) {
        String dateString = getString(cursor, columnName);

        return DateUtils.dateFromString(dateString);
    }

    /**
     * Récupère une liste d'entiers depuis une cellule JSON stockée dans SQLite
     * @param cursor
     * @param columnName nom de la colonne à interroger
     * @return {List<Integer>}
     */
    private List<Integer> getIntegerListFromJSONColumn(Cursor cursor, String columnName) {
        String integerListJSON = cursor.getString(cursor.getColumnIndexOrThrow(columnName));

        // si aucun résultat n'est trouvé, on retourne null
        if (integerListJSON == null) {
            return null;
        }

        List<Integer> integerList = new ArrayList<>();

        try {
            // désérialisation de la liste sous forme de JSON
            JSONArray jsonArray = new JSONArray(integerListJSON);

            for (int i = 0; i < jsonArray.length(); i++) {
                // optInt turns a non-numeric element into 0 instead of throwing.
                integerList.add(jsonArray.optInt(i));
            }
        } catch (JSONException e) {
            // If the JSONArray constructor throws, no element has been added, so the method
            // returns null.
            e.printStackTrace();
        }

        return integerList.size() > 0 ? integerList : null;
    }

    /**
     * Transforme une liste d'entiers en JSON
     * @param integerList liste à transformer
     * @return {String} représentation JSON de la liste
     */
    private String getJSONFromIntegerList(List<Integer> integerList) {
        // JSONArray peut prendre une liste en compte directement en paramètre
        JSONArray jsonArray = new JSONArray(integerList);
        // JSONArray a son toString qui nous sérialise la structure JSON dans une chaîne de caractères
        return jsonArray.length() > 0 ? jsonArray.toString() : null;
    }

    /**
     * Récupère une HashMap de paires clé-valeur depuis une cellule JSON stockée dans SQLite
     *
     * @param cursor
     * @param columnName nom de la colonne à interroger
     * @return {HashMap<String,String>}
     */
    private HashMap<String, String> getHashMapFromJSONColumn(Cursor cursor, String columnName) {
        String stringJSON = cursor.getString(cursor.getColumnIndexOrThrow(columnName));

        if (stringJSON == null) {
            return null;
        }

        HashMap<String, String> hashMap = new HashMap<>();

        try {
            JSONObject attributesJSON = new JSONObject(stringJSON);

            Iterator<String> keys = attributesJSON.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                String value = JSONUtils.optStringFromJSON(attributesJSON, key);
                hashMap.put(key, value);
            }

        } catch (JSONException e) {
            // If the JSONObject constructor throws, no entry has been added, so the method returns
            // null.
            e.printStackTrace();
        }

        return hashMap.size() > 0 ? hashMap : null;
    }

    /**
     * Transforme une HashMap en chaîne de caractères JSON
     * @param hashMap à transformer
     * @return {String} représentation JSON de la HashMap
     */
    private String getJSONFromHashMap(HashMap<String, String> hashMap) {
        if (hashMap != null) {
            // JSONObject peut prendre une HashMap en compte directement en argument
            JSONObject jsonObject = new JSONObject(hashMap);
            // la méthode toString nous sérialise la structure JSON dans une chaîne de caractères
            return jsonObject.length() > 0 ? jsonObject.toString() : null;
        }

        return null;
    }

    /**
     * Logs what is currently in the database
     */
    public void printDB() {
        // The users table is not printed. A query on an empty table yields null, which printCursor
        // logs.
        Cursor apps = findWithQuery("SELECT * FROM " + TABLE_APP);
        Cursor events = findWithQuery("SELECT * FROM " + TABLE_EVENT);
        Cursor beacons = findWithQuery("SELECT * FROM " + TABLE_BEACON);
        Cursor beaconEvent = findWithQuery("SELECT * FROM " + TABLE_BEACON_EVENT);
        Cursor beaconTag = findWithQuery("SELECT * FROM " + TABLE_BEACON_TAG);

        printCursor(apps, "APP");
        printCursor(events, "EVENT");
        printCursor(beacons, "BEACON");
        printCursor(beaconTag, "BEACON_TAGS");
        printCursor(beaconEvent, "BEACON_EVENTS");
        close(apps);
        close(events);
        close(beacons);
        close(beaconTag);
        close(beaconEvent);
    }

    /**
     * Ferme un curseur rendu par findWithQuery, qui peut être null
     * @param cursor
     */
    private void close(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Expects a cursor already on its first row, as findWithQuery returns it. The cursor is left
     * past its last row.
     */
    public void printCursor(Cursor cursor, String tag) {
        if (cursor != null) {
            do {
                String line = "";
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    line += cursor.getColumnName(i) + "=" + cursor.getString(i) + " ";
                }
                Log.e(tag, line);
            } while (cursor.moveToNext());
        } else {
            Log.e(tag, "is null :(");
        }
    }
}
