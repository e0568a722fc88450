/*
 * Tests when an Event fires. One test reads a stored event's dates back and shows that an event
 * whose date window has passed stays quiet while another fires. The others build events in memory
 * and call trigger directly to check the date, time-of-day and weekday windows, the match of
 * trigger and proximity, and the trigger limits. fires and event build an ENTER, NEAR event, with
 * MORE_THAN_ONCE unless a limit is given, so that one window at a time can be varied.
 */
package io.veldanix.lighthouse.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.veldanix.lighthouse.Lighthouse;
import io.veldanix.lighthouse.LighthouseTestBase;
import io.veldanix.lighthouse.db.DatabaseHelper;
import io.veldanix.lighthouse.model.enums.Proximity;
import io.veldanix.lighthouse.model.enums.Trigger;
import io.veldanix.lighthouse.model.enums.TriggerLimit;
import io.veldanix.lighthouse.model.enums.Type;
import io.veldanix.lighthouse.utils.DateUtils;

import java.time.Instant;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class EventRulesTest extends LighthouseTestBase {

    private static final long MINUTE = 60 * 1000L;
    private static final long DAY = 24 * 60 * MINUTE;

    @Test
    public void datesFromTheApiRoundTripThroughTheDatabaseAndAPastWindowKeepsTheEventQuiet() {
        Lighthouse lighthouse = setupAndAwaitApp(TOKEN);
        Event sale = Event.eventForId(4);
        // The parsed API dates keep their exact instants, milliseconds included, after storage.
        assertEquals(Date.from(Instant.parse("2015-06-01T07:00:00Z")), sale.getStartAt());
        assertEquals(Date.from(Instant.parse("2015-08-31T18:30:00.250Z")), sale.getEndAt());
        assertEquals(Date.from(Instant.parse("2015-01-01T09:00:00Z")), sale.getDayStartAt());
        assertEquals("2015-06-01T07:00:00.000Z", DateUtils.stringFromDate(sale.getStartAt()));
        assertEquals(Arrays.asList(2, 3, 4, 5, 6), sale.getWeekdays());

        lighthouse.lightUp();
        // Event 4's window lies in the past, so of the events this reading reaches only event 5
        // fires.
        read(lighthouse, "1", -50, 3);
        assertEquals(1, mRecorder.triggeredEvents.size());
        assertEquals(5, mRecorder.triggeredEvents.get(0).getId());
    }

    @Test
    public void dateTimeOfDayAndWeekdayWindowsDecideWhetherAnEventFires() {
        DatabaseHelper.setup(mContext);
        long now = System.currentTimeMillis();
        // With every window null, the event fires.
        assertTrue(fires(null, null, null, null, null));

        assertTrue(fires(new Date(now - DAY), new Date(now + DAY), null, null, null));
        // A date window that ended a day ago blocks firing.
        assertFalse(fires(new Date(now - 2 * DAY), new Date(now - DAY), null, null, null));

        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        Date lastSecond = new Date(midnight.getTimeInMillis() + DAY - 1000);
        // From midnight to the day's last second covers the current time of day whenever the test
        // runs.
        assertTrue(fires(null, null, midnight.getTime(), lastSecond, null));
        // A one-minute window that starts six hours ahead does not contain the current time of
        // day.
        assertFalse(fires(null, null, new Date(now + 360 * MINUTE), new Date(now + 361 * MINUTE), null));

        int today = DateUtils.currentWeekday();
        assertTrue(fires(null, null, null, null, Collections.singletonList(today)));
        // today % 7 + 1 gives the next weekday in 1..7, so 7 wraps to 1 and 3 becomes 4, and the
        // list never holds today.
        assertFalse(fires(null, null, null, null, Collections.singletonList(today % 7 + 1)));
    }

    @Test
    public void limitsTriggerAndProximityDecideHowOftenAnEventFires() {
        DatabaseHelper.setup(mContext);
        Event repeated = event(TriggerLimit.MORE_THAN_ONCE, null, null, null, null, null);
        // EXIT does not match the ENTER trigger, and FAR does not match NEAR, so neither call
        // fires.
        assertFalse(repeated.trigger(Trigger.EXIT, Proximity.NEAR));
        assertFalse(repeated.trigger(Trigger.ENTER, Proximity.FAR));
        assertTrue(repeated.trigger(Trigger.ENTER, Proximity.NEAR));
        // A second firing right after the first is blocked.
        assertFalse(repeated.trigger(Trigger.ENTER, Proximity.NEAR));
        repeated.setTriggeredAt(new Date(System.currentTimeMillis() - MINUTE - 1000));
        // With the last firing moved 61 seconds back it fires again, so the wait between firings
        // is no more than a minute.
        assertTrue(repeated.trigger(Trigger.ENTER, Proximity.NEAR));

        Event once = event(TriggerLimit.ONCE_PER_LIFETIME, null, null, null, null, null);
        assertTrue(once.trigger(Trigger.ENTER, Proximity.NEAR));
        // The stored event, as a later reading loads it, stays quiet however long ago it fired
        Event stored = Event.eventForId(1);
        stored.setTriggeredAt(new Date(System.currentTimeMillis() - 2 * DAY));
        assertFalse(stored.trigger(Trigger.ENTER, Proximity.NEAR));
    }

    private static boolean fires(Date startAt, Date endAt, Date dayStartAt, Date dayEndAt, List<Integer> weekdays) {
        return event(TriggerLimit.MORE_THAN_ONCE, startAt, endAt, dayStartAt, dayEndAt, weekdays)
                .trigger(Trigger.ENTER, Proximity.NEAR);
    }

    private static Event event(TriggerLimit limit, Date startAt, Date endAt, Date dayStartAt, Date dayEndAt,
                               List<Integer> weekdays) {
        // Every built event has id 1, the id that eventForId(1) reads back in the limits test.
        return new Event(1, "Event", Proximity.NEAR, Trigger.ENTER, limit, Type.URL, "Message", "https://shop.example",
                0, null, startAt, endAt, dayStartAt, dayEndAt, weekdays, 1);
    }
}
