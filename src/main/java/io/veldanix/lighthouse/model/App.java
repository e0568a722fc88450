package io.veldanix.lighthouse.model;

import io.veldanix.lighthouse.db.DatabaseHelper;
import io.veldanix.lighthouse.networking.async.HttpRequest;
import io.veldanix.lighthouse.networking.async.HttpRequestCallback;
import io.veldanix.lighthouse.networking.async.NetworkAsyncTask;
import io.veldanix.lighthouse.utils.JSONUtils;

import java.util.List;

import org.json.JSONObject;

/**
 * This class defines an app.
 */
public class App {

    private static final String ID_KEY = "app_id";
    private static final String NAME_KEY = "name";
    private static final String EVENTS_KEY = "events";
    private static final String BEACONS_KEY = "beacons";
    private static final String TAGS_KEY = "tags";
    private long mId;
    private String mName;

    /**
     * Constructor
     *
     * @param id The id of the app
     * @param name The name of the app
     */
    public App(long id, String name) {
        mId = id;
        mName = name;
    }

    /**
     * Creates an App from a JSONObject.
     * The app is persisted.
     * Beacons, events and tags of the app are also created & persisted.
     *
     * @param jsonObject The JSONObject
     * @return The App
     */
    private static App fromJSON(JSONObject jsonObject) {
        // A missing app_id makes optLong return 0, and that 0 then becomes the app id of every
        // event, beacon and tag stored below.
        long id = jsonObject.optLong(ID_KEY);
        String name = JSONUtils.optStringFromJSON(jsonObject, NAME_KEY);
        App app = new App(id, name);
        // The app row is written before its events, beacons and tags, which are all stored under
        // this id.
        app.save();
        // All three arrays are expected in the response. optJSONArray returns null for an absent
        // key, and Beacon.fromJSONArray reads the array's length.
        Event.fromJSONArray(jsonObject.optJSONArray(EVENTS_KEY), id);
        Beacon.fromJSONArray(jsonObject.optJSONArray(BEACONS_KEY), id);
        Tag.fromJSONArray(jsonObject.optJSONArray(TAGS_KEY), id);
        return app;
    }

    /**
     * Gets the saved app locally.
     *
     * @return The App, or null if none was saved
     */
    public static App getApp() {
        return DatabaseHelper.getInstance().findApp();
    }

    /**
     * Requests the user's app from the network.
     * @param user The user
     * @param token The developer SDK token
     * @param callback The callback to trigger when the app is found
     */
    public static void requestApp(User user, String token, final AppRequestCallback callback) {
        HttpRequest request = new HttpRequest(HttpRequest.NetworkOperationType.GET, HttpRequest.getURLFromPath("apps/fetch"),
                token, user.toIdJSON().toString());
        new NetworkAsyncTask(request.toRunnable(new HttpRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The response is parsed and persisted before the callback runs, so getApp() can
                // already find the app from inside the callback.
                callback.response(App.fromJSON(response));
            }

            @Override
            public void onFailure(Exception e) {
                // A failure is only logged. The callback is never called in that case, so callers
                // get no response at all.
                e.printStackTrace();
            }
        })).execute();
    }

    /**
     * Gets the App's ID
     *
     * @return The ID
     */
    public long getId() {
        return mId;
    }

    /**
     * Gets the App's name
     *
     * @return The name
     */
    public String getName() {
        return mName;
    }

    /**
     * Gets the App's beacons
     *
     * @return A list of beacons belonging to the app
     */
    public List<Beacon> getBeacons() {
        return DatabaseHelper.getInstance().findAllBeaconsWithAppId(getId());
    }

    /**
     * Gets the App's events
     *
     * @return A list of events belonging to the app
     */
    public List<Event> getEvents() {
        return DatabaseHelper.getInstance().findAllEventsWithAppId(getId());
    }

    /**
     * Gets the App's tags
     *
     * @return A list of tags belonging to the app
     */
    public List<Tag> getTags() {
        return DatabaseHelper.getInstance().findAllTagsWithAppId(getId());
    }

    /**
     * Persists the app
     */
    private void save() {
        DatabaseHelper.getInstance().saveApp(this);
    }

    /**
     * Compares the App to another
     *
     * @param app The other app
     * @return True if they are the same, false otherwise
     */
    public boolean equals(App app) {
        // Only the ids are compared; names are ignored.
        return this.mId == app.getId();
    }

    public interface AppRequestCallback {
        /**
         * Called when the app is found
         *
         * @param app The app
         */
        void response(App app);
    }
}
