package io.veldanix.lighthouse.model;

import android.content.Context;

import io.veldanix.lighthouse.db.DatabaseHelper;
import io.veldanix.lighthouse.networking.Networking;
import io.veldanix.lighthouse.networking.async.HttpRequest;
import io.veldanix.lighthouse.utils.AppUtils;
import io.veldanix.lighthouse.utils.DeviceUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents the data regarding the user of the application.
 * The user is anonymous, with a generated id, until it is identified with its own id; the
 * previous anonymous id is then kept as the previous id.
 */
public class User {

    private static final String ID_KEY = "user_id";
    private static final String PREVIOUS_ID_KEY = "previous_id";
    private static final String ANONYMOUS_KEY = "anonymous";
    private static final String ATTRIBUTES_KEY = "attrs";
    private static final String DEVICE_KEY = "device";
    private static final String APPLICATION_KEY = "application";
    private static final String DEVICE_ID_KEY = "device_id";

    /** User id  */
    private String mId;
    /** Whether or not the current user is anonymous */
    private boolean mAnonymous;
    /** Optional attributes for the user */
    private HashMap<String, String> mAttributes;
    /** Previous user id, (only useful when anonymous became logged in) */
    private String mPreviousId;

    public User() {
    }

    /**
     * Public user constructor
     * @param id User id
     * @param anonymous Whether the user is anonymous or not
     * @param attributes Additional attributes
     * @param previous_id Previous user id, only useful for anonymous to logged in user.
     */
    public User(String id, boolean anonymous, HashMap<String, String> attributes, String previous_id)
    {
        mId = id;
        mAnonymous = anonymous;
        mAttributes = attributes;
        mPreviousId = previous_id;
    }

    /**
     * Initialize the user by querying the user db table.
     * @return The querried {@link User}
     */
    public static User getUser() {
        // Every call reads the database. A stored user without an id is given an anonymous id and
        // saved before being returned.
        final User user = DatabaseHelper.getInstance().findOrCreateUser();
        if (user.getId() == null) {
            user.identifyUser();
        }
        return user;
    }

    /**
     * User id
     * @return The {@link String} containing the user id.
     */
    public String getId() {
        return mId;
    }

    /**
     * Set the user id
     * @param id String
     */
    public void setId(final String id) {
        mId = id;
    }

    /**
     * Whether the user is anonymous or not
     * @return True is user is anonymous, false otherwise
     */
    public boolean isAnonymous() {
        return mAnonymous;
    }

    /**
     * Set the property for user anonymity
     * @param isAnonymous Set to true if user is anonymous, false otherwise
     */
    public void setAnonymous(boolean isAnonymous) {
        mAnonymous = isAnonymous;
    }

    /**
     * User additional attributes
     * @return A HashMap containing the the key value pair of the additional attributes
     */
    public HashMap<String, String> getAttributes() {
        return mAttributes;
    }

    /**
     * Set the user additional attributes as a key value pair {@link HashMap}
     * @param attrs The additional attributes
     */
    public void setAttributes(HashMap<String, String> attrs) {
        mAttributes = attrs;
    }

    /**
     * Returns the previous user id
     * @return The previous user id
     */
    public String getPreviousId() {
        return mPreviousId;
    }

    /**
     * Sets the user's previous id
     * @param previousId Previous user id
     */
    public void setPreviousId(final String previousId) {
        mPreviousId = previousId;
    }

    /**
     * Anonymously identifies the user,
     * this will change the value of {@link User#mId} and the anonymity of the user. The user won't be authenticated.
     */
    public void identifyUser() {
        // Acts only for an identified user or one with no id; an anonymous user that has an id
        // keeps it. Switching back from an identified user drops the attributes and previous id
        // and generates a new anonymous id.
        if (!mAnonymous || mId == null) {
            mAttributes = null;
            mPreviousId = null;
            mId = DeviceUtils.generateUUID();
            mAnonymous = true;
            save();
        }
    }

    /**
     * Identifies the user, mainly sets the app's user fields.
     * @param id The userID
     * @see User#identifyUser(String, HashMap)
     */
    public void identifyUser(final String id) {
        identifyUser(id, null);
    }

    /**
     * Identifies the user, mainly sets the app's user fields.
     * This also saves the user in the {@link android.database.sqlite.SQLiteDatabase}.
     * @see DatabaseHelper#saveUser(User)
     * @param id The userID
     * @param attributes Additional user attribute values represented as {@link HashMap}
     */
    public void identifyUser(final String id, final HashMap<String, String> attributes) {
        //If new user id is null, then we treat it like anonymous users
        if (id == null) {
            identifyUser();
            return;
        }
        //If user ids match nothing happens
        if (id.equals(mId)) {
            return;
        }
        /** Since this method now identifies a user, we mark {@link User#mPreviousId} to be the current user {@link User#mId}
         * only if the current user mAnonymous is true, else, previous id is reset to null  */
        if (mAnonymous) {
            mPreviousId = mId;
        }
        else {
            mPreviousId = null;
        }

        mAnonymous = false;
        mId = id;
        // The attributes are replaced as a whole; passing null clears them.
        mAttributes = attributes;
        save();
    }

    private void save() {
        DatabaseHelper.getInstance().saveUser(this);
    }

    /**
     * Create {@link Networking} POST {@link HttpRequest} operation
     * @param context Application context
     * @param api_token App api token
     */
    public void post(final Context context, final String api_token) {
        // The request is queued on Networking; it is not sent within this call.
        final HttpRequest httpRequest = new HttpRequest(HttpRequest.NetworkOperationType.POST,
                "users/track", api_token, toJSON(context).toString());
        Networking.getNetworking().addRequest(httpRequest);
    }

    /**
     * Converts the {@link User} data to a JSON object
     * @param  context Application context
     * @return A JSON object representing the {@link User} data
     */
    JSONObject toJSON(final Context context) {
        JSONObject json = new JSONObject();

        try {
            // With org.json, put with a null value leaves the key out, so a missing id or previous
            // id is simply absent.
            json.put(ID_KEY, mId);
            json.put(PREVIOUS_ID_KEY, mPreviousId);
            json.put(ANONYMOUS_KEY, mAnonymous);
            // The attributes are copied into a nested object. putOpt skips the key entirely when
            // there are none.
            json.putOpt(ATTRIBUTES_KEY, mAttributes != null ? new JSONObject(mAttributes) : null);
            json.put(DEVICE_KEY, DeviceUtils.toJSON(context));
            json.put(APPLICATION_KEY, AppUtils.toJSON(context));
            json.put(DEVICE_ID_KEY, DeviceUtils.getDeviceID(context));
        } catch (JSONException exception) {
            exception.printStackTrace();
        }

        return json;
    }

    /**
     * Identity of the user
     * @return A JSON object holding the {@link User} id
     */
    JSONObject toIdJSON() {
        JSONObject json = new JSONObject();

        try {
            // A null id leaves this object empty.
            json.put(ID_KEY, mId);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }

        return json;
    }
}
