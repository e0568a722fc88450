package io.veldanix.lighthouse.networking;

import android.content.Context;

import io.veldanix.lighthouse.R;
import io.veldanix.lighthouse.networking.async.HttpRequest;
import io.veldanix.lighthouse.networking.async.HttpRequestCallback;
import io.veldanix.lighthouse.utils.LHLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Queues the tracking requests and sends them to the Lighthouse API, one at a time and in the
 * order they were added.
 */
public class Networking {

    private static Networking sNetworking;

    /** One background worker, shared by every setup, so the order holds across them */
    private static final ExecutorService sWorker = Executors.newSingleThreadExecutor();

    private final String mBaseURL;

    private Networking(String baseURL) {
        mBaseURL = baseURL;
    }

    /**
     * Reads the API base URL from the resources, where a host app may override it.
     */
    public static void setupNetworking(Context context) {
        sNetworking = new Networking(context.getString(R.string.lighthouse_api_base_url));
    }

    public static Networking getNetworking() {
        return sNetworking;
    }

    public String getBaseURL() {
        return mBaseURL;
    }

    /**
     * The request's URL is a path, sent to the base URL followed by that path. A failure is only
     * logged, and the queue goes on.
     */
    public void addRequest(final HttpRequest request) {
        sWorker.execute(request.toRunnable(mBaseURL, new HttpRequestCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                LHLog.d("Request sent: " + json);
            }

            @Override
            public void onFailure(Exception error) {
                LHLog.e(error);
            }
        }));
    }
}
