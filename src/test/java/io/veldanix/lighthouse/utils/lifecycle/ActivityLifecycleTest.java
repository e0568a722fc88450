/*
 * Checks that ActivityLifecycle passes resume and pause to its callback only for the activity it
 * was built with, and that the one listener it adds to the application is removed when that
 * activity is destroyed. The application's listener list is read by reflection so its size can be
 * compared before and after.
 */
package io.veldanix.lighthouse.utils.lifecycle;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ActivityLifecycleTest {

    @Test
    public void callbacksHearTheTrackedActivityOnly() {
        ActivityController<Activity> tracked = Robolectric.buildActivity(Activity.class).create();
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).create();
        // mActivityLifecycleCallbacks is the Application's private list; ReflectionHelpers reads
        // it so registrations can be counted.
        List<?> listeners = ReflectionHelpers.getField(RuntimeEnvironment.getApplication(), "mActivityLifecycleCallbacks");
        int listenersBefore = listeners.size();
        List<String> heard = new ArrayList<>();
        new ActivityLifecycle(tracked.get()).registerActivityLifecycleCallback(new LifecycleCallback() {
            @Override
            public void onResume() {
                heard.add("resume");
            }

            @Override
            public void onPause() {
                heard.add("pause");
            }
        });

        // The other activity's events are interleaved with the tracked one's, so only the tracked
        // resume and pause may reach heard.
        other.start().resume().pause();
        tracked.start().resume();
        other.resume();
        tracked.pause();

        assertEquals(Arrays.asList("resume", "pause"), heard);

        // The tracked activity's end releases the listener that the application held for it
        other.stop().destroy();
        assertEquals(listenersBefore + 1, listeners.size());
        tracked.stop().destroy();
        assertEquals(listenersBefore, listeners.size());
    }
}
