package io.veldanix.lighthouse.model;

import io.veldanix.lighthouse.db.DatabaseHelper;
import io.veldanix.lighthouse.utils.DeviceUtils;
import io.veldanix.lighthouse.utils.JSONUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is one the main class of the SDK because it handles sessions. A {@link Tag} groups
 * {@link io.veldanix.lighthouse.model.Beacon}. A new session is started when the tag is seen
 * again after its timeout has passed.
 */
public class Tag {

    private static final String ID_KEY = "tag_id";
    private static final String NAME_KEY = "name";
    private static final String TIMEOUT_KEY = "timeout";
    private static final String SESSION_ID_KEY = "session_id";

    /** Unique identifier */
    private long mId;
    /** Current session id */
    private String mSessionId;
    /** Time interval between sessions */
    private long mTimeout;
    /** The {@link java.util.Date} when the tag was last seen */
    private Date mLastSeenAt;
    /** The name set on the dashboard */
    private String mName;
    /** The {@link io.veldanix.lighthouse.model.App} associated id */
    private long mAppId;

    /**
     * Tag constructor
     * @param id Tag id
     * @param name Tag name
     * @param timeout Tag session timeout
     * @param lastSeenAt Tag last seen at {@link java.util.Date}
     * @param sessionID Tag session id
     * @param appId Foreign key for {@link io.veldanix.lighthouse.model.App}
     */
    public Tag(long id, String name, long timeout, Date lastSeenAt, String sessionID, long appId) {
        mId = id;
        mLastSeenAt = lastSeenAt;
        mName = name;
        mSessionId = sessionID;
        mTimeout = timeout;
        mAppId = appId;
    }

    /**
     * Creates a {@link Tag} instance from a JSON object and an app id.
     * @param json JSON object
     * @param app_id App id
     * @return {@link Tag} instance
     */
    private static Tag fromJSON(final JSONObject json, long app_id) {
        final long id = json.optLong(ID_KEY);
        final String name = JSONUtils.optStringFromJSON(json, NAME_KEY);
        // A missing timeout gives 0, which makes any later sighting start a new session.
        final long timeout = json.optLong(TIMEOUT_KEY);

        // A parsed tag starts with no last-seen date and no session id. The instance handed back
        // is the one saveTag returns.
        final Tag tag = new Tag(id, name, timeout, null,null, app_id);
        return DatabaseHelper.getInstance().saveTag(tag);
    }

    /**
     * Creates a {@link java.util.List} of {@link Tag} from a JSON array
     * @param json_array JSON array
     * @param app_id App id
     * @return {@link java.util.List} of {@link Tag}
     */
    static List<Tag> fromJSONArray(final JSONArray json_array, long app_id) {
        final List<Tag> tags = new ArrayList<>();
        for (int i = 0; i < json_array.length(); ++i) {
            final JSONObject json = json_array.optJSONObject(i);
            tags.add(fromJSON(json, app_id));
        }
        return tags;
    }

    /**
     * Returns a JSON array of tags
     * @param tags A List of {@link Tag}
     * @return The tag converted to JSONArray
     */
    static JSONArray getTagsJSONArray(final List<Tag> tags) {
        JSONArray tags_json_array = new JSONArray();
        for (final Tag tag : tags) {
            tags_json_array.put(tag.toJSON());
        }
        return tags_json_array;
    }

    /**
     * Double checks if the two tags are equals
     * @param tag The {@link Tag} to compare with
     * @return True if the tags have the same id, false otherwise.
     */
    public boolean equals(Tag tag) {
        // This overloads rather than overrides Object.equals, so collection lookups do not use it.
        // The argument must not be null.
        return this.mId == tag.getId();
    }

    public long getId() {
        return mId;
    }

    public Date getLastSeenAt() {
        return mLastSeenAt;
    }

    public void setLastSeenAt(Date last_seen_at) {
       mLastSeenAt = last_seen_at;
    }

    public String getName() { return mName; }

    public String getSessionId() {
        return mSessionId;
    }

    public void setSessionId(String session_id) {
        mSessionId = session_id;
    }

    public long getTimeout() {
        return mTimeout;
    }

    public long getAppId() { return mAppId; }

    public App getApp() { return DatabaseHelper.getInstance().findApp(); }

    public List<Beacon> getBeacons() { return DatabaseHelper.getInstance().findAllBeaconsWithTagId(getId()); }

    private void save() {
        DatabaseHelper.getInstance().saveTag(this);
    }

    /**
     * The session id changes only after the timeout has passed since the last sighting. The
     * last-seen date is refreshed on every call, so regular sightings keep one session alive. For
     * example, with a 300-second timeout, sightings every 60 seconds never rotate the id.
     */
    void startSession() {
        if (shouldStartNewSession()) {
            mSessionId = DeviceUtils.generateUUID();
        }
        mLastSeenAt = new Date();
        save();
    }

    JSONObject toJSON() {
        JSONObject json = new JSONObject();

        try {
            json.put(SESSION_ID_KEY, mSessionId);
            json.put(ID_KEY, mId);
            json.put(TIMEOUT_KEY, mTimeout);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }

        return json;
    }

    /**
     * The first sighting always starts a session. After that, the gap must be strictly greater
     * than mTimeout seconds.
     */
    private boolean shouldStartNewSession() {
        if (mLastSeenAt == null) {
            return true;
        }

        final long seen = mLastSeenAt.getTime();
        final long now = new Date().getTime();
        // For example, a timeout of 300 gives 300 000 ms.
        final long timeout_in_millis = mTimeout * 1000;
        return now - seen > timeout_in_millis;
    }
}
