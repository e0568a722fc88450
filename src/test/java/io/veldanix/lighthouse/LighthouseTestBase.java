package io.veldanix.lighthouse;

import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;

import io.veldanix.lighthouse.beacons.BeaconsListener;
import io.veldanix.lighthouse.beacons.EventsListener;
import io.veldanix.lighthouse.model.Beacon;
import io.veldanix.lighthouse.model.Event;
import io.veldanix.lighthouse.networking.Networking;
import io.veldanix.lighthouse.networking.async.HttpRequest;
import io.veldanix.lighthouse.networking.async.NetworkAsyncTask;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.LighthouseServer;

/**
 * Runs the library as a host app does, against the stand-in Lighthouse server of stubs/server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LighthouseTestBase {

    protected static final String TOKEN = "demo-token";
    protected static LighthouseServer sServer;

    protected Context mContext;
    protected final Recorder mRecorder = new Recorder();

    /** Hears what the library reports to a host app */
    protected static class Recorder implements BeaconsListener, EventsListener {
        public final List<List<Beacon>> refreshes = new CopyOnWriteArrayList<>();
        public final List<Beacon> proximityChanges = new CopyOnWriteArrayList<>();
        public final List<Event> triggeredEvents = new CopyOnWriteArrayList<>();

        @Override
        public void beaconsRefreshed(List<Beacon> beacons) {
            refreshes.add(beacons);
        }

        @Override
        public void beaconChangedProximity(Beacon beacon) {
            proximityChanges.add(beacon);
        }

        @Override
        public void eventTriggered(Event event, Beacon beacon) {
            triggeredEvents.add(event);
        }
    }

    @Before
    public void startServerAndReset() throws Exception {
        if (sServer == null) {
            startServer();
        }
        sServer.getRequests().clear();
        Lighthouse.reset();
        Lighthouse.setVerbose(false);
        mContext = RuntimeEnvironment.getApplication();
    }

    /**
     * Lets the work of this test reach the server before the next test starts: the app requests,
     * then the queue of Networking, which sends in the order added.
     */
    @After
    public void finishPendingRequests() throws Exception {
        drainAsyncTasks();
        if (Networking.getNetworking() != null) {
            Networking.getNetworking().addRequest(new HttpRequest(HttpRequest.NetworkOperationType.POST, "flush", null, "{}"));
            awaitRequest(request -> request.path.equals("/flush"));
        }
    }

    protected static void startServer() throws Exception {
        sServer = new LighthouseServer(new File("stubs/server/apps"), LighthouseServer.PORT);
        sServer.start();
    }

    /**
     * Sets the library up with the token and waits for the app to be fetched and heard.
     */
    protected Lighthouse setupAndAwaitApp(String token) {
        int refreshes = mRecorder.refreshes.size();
        Lighthouse.setup(mContext, token);
        Lighthouse lighthouse = Lighthouse.getInstance();
        lighthouse.setBeaconsListener(mRecorder);
        lighthouse.setEventsListener(mRecorder);
        await(() -> mRecorder.refreshes.size() > refreshes ? true : null);
        return lighthouse;
    }

    /**
     * Waits until every NetworkAsyncTask started before this call has run: they share one serial
     * executor.
     */
    protected static void drainAsyncTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        new NetworkAsyncTask(done::countDown).execute();
        done.await(20, TimeUnit.SECONDS);
    }

    /** Polls until the supplier gives a value other than null, for 20 seconds at most */
    protected static <T> T await(Supplier<T> supplier) {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        T value = supplier.get();
        while (value == null && System.nanoTime() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            value = supplier.get();
        }
        assertNotNull("Timed out", value);
        return value;
    }

    protected static LighthouseServer.Request awaitRequest(Predicate<LighthouseServer.Request> matches) {
        return await(() -> sServer.getRequests().stream().filter(matches).findFirst().orElse(null));
    }

    /** Waits for a request to the path whose JSON body matches */
    protected static JSONObject awaitBody(String path, Predicate<JSONObject> matches) {
        return json(awaitRequest(request -> request.path.equals(path) && matches.test(json(request.body))).body);
    }

    /** The regions that the beacon radio stand-in ranges for the library */
    protected static Set<Region> rangedRegions(Lighthouse lighthouse) {
        BeaconManager radio = ReflectionHelpers.getField(lighthouse.getBeaconsManager(), "mBeaconManager");
        return radio.getRangedRegions();
    }

    /** Hands readings of the region to the library, the way the beacon SDK does */
    protected static void read(Lighthouse lighthouse, String regionIdentifier, int rssi, int count) {
        for (Region region : rangedRegions(lighthouse)) {
            if (region.getIdentifier().equals(regionIdentifier)) {
                for (int i = 0; i < count; i++) {
                    lighthouse.getBeaconsManager().onBeaconsDiscovered(region,
                            Collections.singletonList(new com.estimote.sdk.Beacon(rssi)));
                }
            }
        }
    }

    protected static long countRequests(String path) {
        return sServer.getRequests().stream().filter(request -> request.path.equals(path)).count();
    }

    protected static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new AssertionError(text, e);
        }
    }
}
