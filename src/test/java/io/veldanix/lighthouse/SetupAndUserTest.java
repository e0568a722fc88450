/*
 * Tests setup and the user it tracks: the anonymous user posted to users/track and used for the
 * app fetch, apps stored whole under a Turkish default locale, the error codes logged for
 * getInstance before setup and for a second setup, identifying and logging out a user across a
 * restart, and printDB's log output with lookups that leave no cursor open. The users/track bodies
 * are read back from the local server through awaitBody and awaitRequest, so the assertions check
 * what the library sent as well as what it stores.
 */
package io.veldanix.lighthouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.util.Log;

import io.veldanix.lighthouse.db.DatabaseHelper;
import io.veldanix.lighthouse.exceptions.LighthouseException;
import io.veldanix.lighthouse.model.Beacon;
import io.veldanix.lighthouse.model.Event;
import io.veldanix.lighthouse.model.User;
import io.veldanix.lighthouse.model.enums.Proximity;
import io.veldanix.lighthouse.model.enums.Trigger;
import io.veldanix.lighthouse.model.enums.Type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowLog;

public class SetupAndUserTest extends LighthouseTestBase {

    @Test
    public void setupPostsTheUserAndStoresTheFetchedApp() throws Exception {
        // Fixes ANDROID_ID so that the posted device_id can be checked against a known value.
        Settings.Secure.putString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        Lighthouse lighthouse = setupAndAwaitApp(TOKEN);
        String userId = lighthouse.getUser().getId();

        // Matches on user_id so the body checked is the one posted for this user, not any other
        // track.
        JSONObject user = awaitBody("/users/track", body -> body.optString("user_id").equals(userId));
        assertTrue(user.getBoolean("anonymous"));
        assertEquals("device-1", user.getString("device_id"));
        assertEquals("io.veldanix.lighthouse", user.getJSONObject("application").getString("package_name"));
        assertEquals(35, user.getJSONObject("device").getInt("api_level"));
        // The token travels in the X-Api-Token header, which the server records as token.
        assertEquals(TOKEN, awaitRequest(request -> request.path.equals("/users/track")).token);
        assertEquals(userId, awaitRequest(request -> request.path.equals("/apps/fetch")).query.get("user_id"));

        assertEquals(2, mRecorder.refreshes.get(0).size());
        assertEquals(2, lighthouse.getBeacons().size());
        assertEquals(5, lighthouse.getEvents().size());
        assertEquals(2, lighthouse.getTags().size());
        // The same stored user every time it is read
        assertEquals(userId, User.getUser().getId());
        assertEquals(userId, User.getUser().getId());
    }

    @Test
    public void appsWithoutTagBeaconOrWeekdayListsAndTurkishTextAreStoredWhole() {
        Locale locale = Locale.getDefault();
        // Under the Turkish locale, upper-casing "i" gives a dotted capital, so text converted
        // with the default locale would no longer match IMAGE, EXIT or IMMEDIATE, each of which
        // holds an I.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            // Its first beacon has no tags, so a missing list must load as empty rather than fail.
            Lighthouse lighthouse = setupAndAwaitApp("untagged-token");
            assertEquals(20, lighthouse.getBeacons().get(0).getId());
            assertTrue(lighthouse.getBeacons().get(0).getTags().isEmpty());
            Event event = lighthouse.getEvents().get(0);
            assertEquals(Type.IMAGE, event.getType());
            assertEquals(Trigger.EXIT, event.getTriggerOn());
            assertEquals(Proximity.IMMEDIATE, event.getProximity());
        } finally {
            // Restored in finally so the changed locale does not leak into later tests.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void setupTwiceAndGetInstanceBeforeSetupLogOnlyWhenVerbose() throws Exception {
        // Without verbose, getInstance before setup returns null and logs nothing under
        // LIGHTHOUSE.
        assertNull(Lighthouse.getInstance());
        assertTrue(ShadowLog.getLogsForTag("LIGHTHOUSE").isEmpty());

        // With verbose on, the same call is logged as an error with code 1, and the second setup
        // below with code 2.
        Lighthouse.setVerbose(true);
        assertNull(Lighthouse.getInstance());
        setupAndAwaitApp(TOKEN);
        Lighthouse first = Lighthouse.getInstance();
        // A second setup is refused: the first instance and its token stay.
        Lighthouse.setup(mContext, "another-token");

        List<Integer> codes = new ArrayList<>();
        // Only error logs with a LighthouseException attached are counted, so other verbose output
        // does not change the list.
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("LIGHTHOUSE")) {
            if (log.type == Log.ERROR && log.throwable instanceof LighthouseException) {
                codes.add(((LighthouseException) log.throwable).getCode());
            }
        }
        assertEquals(Arrays.asList(1, 2), codes);
        assertEquals(first, Lighthouse.getInstance());
        assertEquals(TOKEN, Lighthouse.getInstance().getToken());

        // reset clears the instance, after which setup takes the new token.
        Lighthouse.reset();
        Lighthouse.setup(mContext, "another-token");
        assertEquals("another-token", Lighthouse.getInstance().getToken());
    }

    @Test
    public void identifiedUserIsPostedKeptAfterRestartAndLoggedOut() throws Exception {
        Lighthouse lighthouse = setupAndAwaitApp(TOKEN);
        String anonymousId = lighthouse.getUser().getId();

        HashMap<String, String> attributes = new HashMap<>();
        attributes.put("plan", "gold");
        // identifyUser posts the new id with the anonymous id as previous_id and the attributes
        // under attrs, then fetches the app for the new id.
        lighthouse.identifyUser("alice", attributes);
        JSONObject alice = awaitBody("/users/track", body -> body.optString("user_id").equals("alice"));
        assertEquals(anonymousId, alice.getString("previous_id"));
        assertFalse(alice.getBoolean("anonymous"));
        assertEquals("gold", alice.getJSONObject("attrs").getString("plan"));
        awaitRequest(request -> request.path.equals("/apps/fetch") && "alice".equals(request.query.get("user_id")));

        // A restart reads the identified user back
        drainAsyncTasks();
        Lighthouse.reset();
        lighthouse = setupAndAwaitApp(TOKEN);
        // The new setup reads the stored user back: both id and attributes survive the restart.
        assertEquals("alice", lighthouse.getUser().getId());
        assertEquals("gold", lighthouse.getUser().getAttributes().get("plan"));
        assertEquals("alice", User.getUser().getId());

        // logoutUser gives a fresh anonymous id, different from both alice and the first anonymous
        // id.
        lighthouse.logoutUser();
        String loggedOutId = lighthouse.getUser().getId();
        assertNotEquals("alice", loggedOutId);
        assertNotEquals(anonymousId, loggedOutId);
        JSONObject loggedOut = awaitBody("/users/track", body -> body.optString("user_id").equals(loggedOutId));
        assertTrue(loggedOut.getBoolean("anonymous"));
        // The post after logout carries no link to alice and no attributes.
        assertFalse(loggedOut.has("previous_id"));
        assertFalse(loggedOut.has("attrs"));
        assertEquals(loggedOutId, User.getUser().getId());
    }

    @Test
    public void printDBLogsTheStoredRowsAndLookupsCloseTheirCursors() {
        Lighthouse lighthouse = setupAndAwaitApp(TOKEN);
        // Cleared so the tag counts below hold printDB's output alone.
        ShadowLog.clear();
        DatabaseHelper.getInstance().printDB();
        // These lookups run before the close-guard check so it covers them too; id 99 is not
        // stored and gives null.
        lighthouse.getBeacons().get(0).getTags();
        assertNull(Beacon.beaconForId(99));
        // ShadowCloseGuard records resources left unclosed; a stack naming CursorWindow means a
        // cursor was never closed.
        for (Throwable open : ShadowCloseGuard.getErrors()) {
            String openedAt = Log.getStackTraceString(open);
            assertFalse(openedAt, openedAt.contains("CursorWindow"));
        }

        assertTrue(ShadowLog.getLogsForTag("APP").get(0).msg.contains("name=Demo shop"));
        // The counts match the stored app: five events, two beacons, three beacon-tag pairs and
        // five beacon-event pairs.
        assertEquals(5, ShadowLog.getLogsForTag("EVENT").size());
        assertEquals(2, ShadowLog.getLogsForTag("BEACON").size());
        assertEquals(3, ShadowLog.getLogsForTag("BEACON_TAGS").size());
        assertEquals(5, ShadowLog.getLogsForTag("BEACON_EVENTS").size());
    }
}
