/*
 * Drives ranging end to end. Each test sets the library up with TOKEN, lights it up and hands it
 * beacon readings through read(). It then checks what the Recorder heard, the notifications
 * posted, the beacons in range and the JSON bodies the server received. In the app fetched for
 * TOKEN, region "0" leads to beacon 10, which carries events 1, 2 and 3, and region "1" leads to
 * beacon 11. A notification's id is its event's id, which lets tests look a notification up by
 * event.
 */
package io.veldanix.lighthouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;

import com.estimote.sdk.Region;

import io.veldanix.lighthouse.model.Beacon;
import io.veldanix.lighthouse.model.Event;
import io.veldanix.lighthouse.model.Tag;
import io.veldanix.lighthouse.model.enums.Proximity;
import io.veldanix.lighthouse.notifications.NotificationsManager;
import io.veldanix.lighthouse.service.LighthouseService;
import io.veldanix.lighthouse.utils.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.server.LighthouseServer;

public class RangingTest extends LighthouseTestBase {

    @Test
    public void lightUpRangesEachStoredBeaconAndTurnOffStopsThem() {
        Lighthouse lighthouse = setupAndAwaitApp(TOKEN);
        // Turning off first gives a known start: no region is ranged, whatever the setup began.
        lighthouse.turnOff();
        assertTrue(rangedRegions(lighthouse).isEmpty());

        lighthouse.lightUp();
        Set<String> identifiers = new HashSet<>();
        for (Region region : rangedRegions(lighthouse)) {
            identifiers.add(region.getIdentifier());
        }
        // One ranged region per stored beacon of the fetched app.
        assertEquals(new HashSet<>(Arrays.asList("0", "1")), identifiers);

        // Kept so that a reading for it can be replayed after ranging stops.
        Region stopped = rangedRegions(lighthouse).iterator().next();
        lighthouse.turnOff();
        assertTrue(rangedRegions(lighthouse).isEmpty());
        // A reading that the radio delivers late, for a region no longer ranged, is dropped
        lighthouse.getBeaconsManager().onBeaconsDiscovered(stopped,
                Collections.singletonList(new com.estimote.sdk.Beacon(-70)));
        assertTrue(mRecorder.proximityChanges.isEmpty());
    }

    @Test
    public void threeNearReadingsEnterTheBeaconFireItsEventsAndPostADataPoint() throws Exception {
        // Fixes the Android id so that the data point's device_id can be matched exactly.
        Settings.Secure.putString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        Lighthouse lighthouse = setupAndAwaitApp(TOKEN);
        lighthouse.lightUp();

        read(lighthouse, "0", -70, 2);
        // Two readings are not enough: nothing is reported and nothing is in range until the
        // third.
        assertTrue(mRecorder.proximityChanges.isEmpty());
        assertTrue(lighthouse.getBeaconsInRange().isEmpty());
        read(lighthouse, "0", -70, 1);

        assertEquals(Proximity.NEAR, mRecorder.proximityChanges.get(0).getProximity());
        List<Beacon> inRange = lighthouse.getBeaconsInRange();
        assertEquals(1, inRange.size());
        assertEquals(10, inRange.get(0).getId());
        assertEquals(Proximity.NEAR, inRange.get(0).getProximity());
        // Entry fires events 1 and 3 in that order; event 2 waits for the exit.
        assertEquals(Arrays.asList(1L, 3L), triggeredEventIds());

        Notification notification = notifications().getNotification(1);
        // The title is the host app's label, the text is the event's message, and the small icon
        // is the library's own drawable.
        assertEquals(AppUtils.getName(mContext), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Welcome to the demo shop!", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.veldanix, notification.getSmallIcon().getResId());
        assertNotNull(notifications().getNotification(3));

        // Polled, because the data point is sent later by Networking's worker; the direction
        // filter skips exit points, which go to the same path.
        JSONObject point = awaitBody("/beacons/track", body -> body.optString("direction").equals("enter"));
        assertEquals(10, point.getLong("beacon_id"));
        assertEquals("near", point.getString("proximity"));
        assertEquals("[1,3]", point.getJSONArray("event_ids").toString());
        assertEquals(lighthouse.getUser().getId(), point.getString("user_id"));
        assertEquals("device-1", point.getString("device_id"));
        // Entry gives each of the beacon's two tags a session id, and the point's tags carry those
        // ids.
        JSONArray tags = point.getJSONArray("tags");
        assertEquals(2, tags.length());
        for (Tag tag : inRange.get(0).getTags()) {
            assertNotNull(tag.getSessionId());
            assertTrue(tags.toString().contains(tag.getSessionId()));
        }
    }

    @Test
    public void threeConsistentReadingsSetTheProximityBand() {
        Lighthouse lighthouse = setupAndAwaitApp(TOKEN);
        lighthouse.lightUp();
        // NEAR, NEAR, FAR, NEAR, NEAR holds no run of three equal bands, so the proximity never
        // changes.
        read(lighthouse, "1", -70, 2);
        read(lighthouse, "1", -90, 1);
        read(lighthouse, "1", -70, 2);
        assertTrue(mRecorder.proximityChanges.isEmpty());

        // Each value is read three times so that its band takes hold. Traced: -60 is IMMEDIATE,
        // -61 to -80 NEAR, -81 to -100 FAR, and -101 and a reading of 0 are UNKNOWN.
        int[] readings = {-60, -61, -80, -81, -100, -101, 0};
        Proximity[] bands = {Proximity.IMMEDIATE, Proximity.NEAR, Proximity.NEAR, Proximity.FAR, Proximity.FAR,
                Proximity.UNKNOWN, Proximity.UNKNOWN};
        for (int i = 0; i < readings.length; i++) {
            read(lighthouse, "1", readings[i], 3);
            assertEquals(bands[i], Beacon.beaconForId(11).getProximity());
        }
    }

    @Test
    public void aFilterThatSaysNoStopsTheEventAndItsNotification() throws Exception {
        Lighthouse lighthouse = setupAndAwaitApp(TOKEN);
        // The filter says no only to event 1, so event 3 still fires.
        lighthouse.setEventsTriggerFilter((event, beacon) -> event.getId() != 1);
        lighthouse.lightUp();
        read(lighthouse, "0", -70, 3);

        assertEquals(Collections.singletonList(3L), triggeredEventIds());
        assertNull(notifications().getNotification(1));
        assertNotNull(notifications().getNotification(3));
        JSONObject point = awaitBody("/beacons/track", body -> body.optString("direction").equals("enter"));
        // A refused event is left out of the data point's event_ids as well.
        assertEquals("[3]", point.getJSONArray("event_ids").toString());
    }

    @Test
    public void farReadingsTakeTheBeaconOutWithItsExitEventAndLifetimeEventsFireOnce() throws Exception {
        Lighthouse lighthouse = setupAndAwaitApp(TOKEN);
        lighthouse.lightUp();
        read(lighthouse, "0", -70, 3);
        // Three readings at -110, below the far band, take the beacon out: the second proximity
        // change.
        read(lighthouse, "0", -110, 3);

        assertEquals(2, mRecorder.proximityChanges.size());
        assertTrue(lighthouse.getBeaconsInRange().isEmpty());
        assertEquals(Arrays.asList(1L, 3L, 2L), triggeredEventIds());
        assertEquals("See you soon: our offers",
                notifications().getNotification(2).extras.getString(Notification.EXTRA_TEXT));
        // The exit removes the entry notifications of events 1 and 3.
        assertNull(notifications().getNotification(1));
        assertNull(notifications().getNotification(3));
        // The filter picks the exit point that carries events, not any other exit posted to this
        // path.
        JSONObject point = awaitBody("/beacons/track",
                body -> body.optString("direction").equals("exit") && body.optJSONArray("event_ids").length() > 0);
        assertEquals("[2]", point.getJSONArray("event_ids").toString());

        // Back in the same session: the per-session and the per-lifetime events stay quiet
        read(lighthouse, "0", -70, 3);
        // The re-entry is still reported to the listener as a third change.
        assertEquals(3, mRecorder.proximityChanges.size());
        assertEquals(Arrays.asList(1L, 3L, 2L), triggeredEventIds());
    }

    @Test
    public void bluetoothTurnedOffTakesTheBeaconsInRangeOut() throws Exception {
        Lighthouse lighthouse = setupAndAwaitApp(TOKEN);
        lighthouse.lightUp();
        read(lighthouse, "0", -70, 3);

        // The broadcast is delivered only when the main looper is idled, so the assertions below
        // see its effect.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        mContext.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(lighthouse.getBeaconsInRange().isEmpty());
        // Bluetooth going off is handled as an exit, so event 2 fires as it would on far readings.
        assertEquals(Arrays.asList(1L, 3L, 2L), triggeredEventIds());
        awaitBody("/beacons/track", body -> body.optString("direction").equals("exit")
                && body.optJSONArray("event_ids").toString().equals("[2]"));
    }

    @Test
    public void tappedNotificationsRunTheirEventsActions() throws Exception {
        // A launcher activity for the host package, so that tapping event 1's notification has an
        // activity to start.
        ComponentName launcher = new ComponentName(mContext, "io.veldanix.host.MainActivity");
        shadowOf(mContext.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(mContext.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        Lighthouse lighthouse = setupAndAwaitApp(TOKEN);
        String userId = lighthouse.getUser().getId();
        lighthouse.lightUp();
        read(lighthouse, "0", -70, 3);
        // Read before any tap, since a tap removes that notification and tapIntent could then find
        // nothing.
        Intent webhookTap = tapIntent(3);
        Intent notificationTap = tapIntent(1);
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());

        tap(webhookTap);
        // Event 3's action posts the event, the beacon, its two tags and the user to the webhook
        // path.
        LighthouseServer.Request webhookCall = awaitRequest(request -> request.path.equals("/webhooks/first-visit"));
        assertEquals("POST", webhookCall.method);
        JSONObject webhook = json(webhookCall.body);
        assertEquals(3, webhook.getJSONObject("event").getLong("id"));
        assertEquals(10, webhook.getJSONObject("beacon").getLong("beacon_id"));
        assertEquals(2, webhook.getJSONArray("tags").length());
        assertEquals(userId, webhook.getJSONObject("user").getString("user_id"));
        // Every tap also tracks its event, with the beacon and the user.
        JSONObject tracked = awaitBody("/events/track", body -> body.optLong("event_id") == 3);
        assertEquals(10, tracked.getLong("beacon_id"));
        assertEquals(userId, tracked.getString("user_id"));
        assertNull(notifications().getNotification(3));

        tap(notificationTap);
        // Event 1's action starts the host app's launcher activity.
        assertEquals(launcher, application.getNextStartedActivity().getComponent());
        awaitBody("/events/track", body -> body.optLong("event_id") == 1);
        assertNull(notifications().getNotification(1));

        read(lighthouse, "0", -110, 3);
        // Event 2's notification exists only after the exit, so its intent is read here.
        tap(tapIntent(2));
        Intent view = application.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Event 2's action opens its URL with ACTION_VIEW.
        assertEquals("https://shop.example/offers", view.getDataString());
        awaitBody("/events/track", body -> body.optLong("event_id") == 2);
        assertNull(notifications().getNotification(2));

        // A copy of a real tap with an event id that matches no event: the tap starts nothing.
        Intent unknown = new Intent(webhookTap).putExtra(NotificationsManager.EVENT_ID_KEY, 99L);
        tap(unknown);
        assertNull(application.getNextStartedActivity());
    }

    /**
     * Ids of the events the listener heard, in firing order.
     */
    private List<Long> triggeredEventIds() {
        List<Long> ids = new ArrayList<>();
        for (Event event : mRecorder.triggeredEvents) {
            ids.add(event.getId());
        }
        return ids;
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The intent that the event's notification hands to LighthouseService when tapped */
    private Intent tapIntent(long eventId) {
        // The notification must still be posted. The saved Intent is the one inside its
        // PendingIntent, and the cast follows from notification ids being event ids.
        return shadowOf(notifications().getNotification((int) eventId).contentIntent).getSavedIntent();
    }

    private static void tap(Intent intent) {
        // Creates the service and runs its handling of the intent on this thread, so its effects
        // are in place when the call returns.
        Robolectric.buildIntentService(LighthouseService.class, intent).create().handleIntent();
    }
}
