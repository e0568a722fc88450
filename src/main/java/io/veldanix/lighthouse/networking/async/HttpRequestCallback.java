package io.veldanix.lighthouse.networking.async;

import org.json.JSONObject;

/**
 * Callback interface for network requests.
 */
public interface HttpRequestCallback {

    /**
     * Gets called when the network operation was successful.
     *
     * @param json The response body, as JSON.
     */
    public void onSuccess(JSONObject json);

    /**
     * Gets called whenever an exception occurs.
     *
     * @param error The reported error.
     */
    public void onFailure(Exception error);
}
