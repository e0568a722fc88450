/*
 * Tests that refresh fetches the app again for the current user and restarts ranging, that coming
 * back to the foreground refreshes while going to the background does not, and that refused,
 * unreachable or failing servers leave the stored app in place. After setupAndAwaitApp,
 * mRecorder's refreshes already holds one entry, so one more refresh makes it two. The request
 * helpers run an HttpRequest on a NetworkAsyncTask and pass its callback result through a blocking
 * queue, so the test thread can wait for the error the library would report.
 */
package io.veldanix.lighthouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import io.veldanix.lighthouse.exceptions.GenericServerException;
import io.veldanix.lighthouse.exceptions.LighthouseException;
import io.veldanix.lighthouse.exceptions.ServerErrorException;
import io.veldanix.lighthouse.exceptions.ServerWarningException;
import io.veldanix.lighthouse.networking.async.HttpRequest;
import io.veldanix.lighthouse.networking.async.HttpRequestCallback;
import io.veldanix.lighthouse.networking.async.NetworkAsyncTask;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class RefreshTest extends LighthouseTestBase {

    @Test
    public void refreshFetchesTheAppAgainAndRestartsRanging() throws Exception {
        Lighthouse lighthouse = setupAndAwaitApp(TOKEN);
        String userId = lighthouse.getUser().getId();

        lighthouse.refresh();
        // Gives null rather than false until the second refresh is recorded.
        await(() -> mRecorder.refreshes.size() == 2 ? true : null);
        // Counts fetches for this user only: one from setup and one from refresh.
        assertEquals(2, sServer.getRequests().stream()
                .filter(request -> request.path.equals("/apps/fetch") && userId.equals(request.query.get("user_id"))).count());
        assertEquals(2, mRecorder.refreshes.get(1).size());
        assertEquals(2, lighthouse.getBeacons().size());
        assertEquals(3, lighthouse.getBeacons().get(0).getEvents().size());
        assertEquals(2, rangedRegions(lighthouse).size());
    }

    @Test
    public void returnToTheForegroundRefreshesAndGoingToTheBackgroundDoesNot() throws Exception {
        setupAndAwaitApp(TOKEN);

        // Setting up an activity takes it to resumed, a return to the foreground, which fetches a
        // second time.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        await(() -> mRecorder.refreshes.size() == 2 ? true : null);
        assertEquals(2, countRequests("/apps/fetch"));

        activity.pause().stop();
        // Draining lets any request queued by pause and stop finish before counting, so a fetch
        // made in the background would show up as a third.
        drainAsyncTasks();
        assertEquals(2, countRequests("/apps/fetch"));
    }

    @Test
    public void unknownTokenStoresNothingAndReachesTheCallbackAsWarning() throws Exception {
        Lighthouse.setup(mContext, "unknown-token");
        // Repeats the refused fetch directly to see the error that the library's callback
        // receives.
        LighthouseException error = request("unknown-token", "{\"user_id\":\"u\"}");
        assertTrue(error instanceof ServerWarningException);
        assertEquals(401, error.getCode());
        Lighthouse lighthouse = Lighthouse.getInstance();
        assertTrue(lighthouse.getBeacons().isEmpty());
        assertTrue(lighthouse.getEvents().isEmpty());
        assertTrue(lighthouse.getTags().isEmpty());
        assertTrue(lighthouse.getBeaconsInRange().isEmpty());

        // A known token with no user_id is refused with 400 instead, so the 401 above came from
        // the token.
        assertEquals(400, request(TOKEN, "{}").getCode());

        // A stored app stays when a later setup's token is refused
        Lighthouse.reset();
        setupAndAwaitApp(TOKEN);
        Lighthouse.reset();
        Lighthouse.setup(mContext, "unknown-token");
        // Drained so the refused fetch has finished before the stored beacons are counted.
        drainAsyncTasks();
        assertEquals(2, Lighthouse.getInstance().getBeacons().size());
    }

    @Test
    public void unreachableOrFailingServerLeavesTheStoredApp() throws Exception {
        Lighthouse lighthouse = setupAndAwaitApp(TOKEN);
        sServer.stop();
        try {
            lighthouse.refresh();
            // A refused connection gives GenericServerException, not one of the exceptions that
            // carry an HTTP status.
            assertTrue(request(TOKEN, "{\"user_id\":\"u\"}") instanceof GenericServerException);
        } finally {
            // Restarted in finally, so later tests find the server running even when an assertion
            // fails.
            startServer();
        }
        assertEquals(2, lighthouse.getBeacons().size());
        assertEquals(5, lighthouse.getEvents().size());

        // A second server on a free loopback port (port 0 picks one) answers every path with 503
        // and no body, since a length of -1 sends none.
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        failing.start();
        try {
            String url = "http://127.0.0.1:" + failing.getAddress().getPort() + "/apps/fetch";
            LighthouseException error = request(new HttpRequest(HttpRequest.NetworkOperationType.GET, url, TOKEN, "{}"));
            assertTrue(error instanceof ServerErrorException);
            assertEquals(503, error.getCode());
        } finally {
            failing.stop(0);
        }
    }

    /** Sends a request for the app off the main thread, as the library does, and gives its failure */
    private static LighthouseException request(String token, String body) throws Exception {
        return request(new HttpRequest(HttpRequest.NetworkOperationType.GET,
                HttpRequest.getURLFromPath("apps/fetch"), token, body));
    }

    /**
     * Waits up to 20 seconds for the callback. A timeout gives null, and the cast throws
     * ClassCastException if the request succeeded or failed with an exception other than a
     * LighthouseException.
     */
    private static LighthouseException request(HttpRequest request) throws Exception {
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        new NetworkAsyncTask(request.toRunnable(new HttpRequestCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                results.add(json);
            }

            @Override
            public void onFailure(Exception error) {
                results.add(error);
            }
        })).execute();
        return (LighthouseException) results.poll(20, TimeUnit.SECONDS);
    }
}
