/*
 * Forwards the resume and pause events of one activity to registered LifecycleCallback listeners.
 * The constructor subscribes an anonymous Application.ActivityLifecycleCallbacks with the
 * application. That listener compares each reported activity with the weakly held tracked one by
 * identity and, on a match, runs every callback in the list in registration order. When the
 * tracked activity is destroyed, the listener unregisters itself.
 */
package io.veldanix.lighthouse.utils.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import io.veldanix.lighthouse.utils.LHLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ActivityLifecycle {

    /**
     * Held weakly so this helper does not keep the activity alive; once it is cleared, get()
     * returns null and no reported activity matches.
     */
    private WeakReference<Activity> mActivity;
    private List<LifecycleCallback> mCallbacks;

    public ActivityLifecycle(Activity activity) {
        mActivity = new WeakReference<>(activity);
        mCallbacks = new ArrayList<>();
        // A null activity makes registration throw; the exception is only logged, so the object
        // still exists but never receives events.
        try {
            registerActivityLifecycle(activity);
        } catch (NullPointerException e) {
            LHLog.e(e);
        }
    }

    /**
     * Callbacks added after construction still run on the next event, since the loops read the
     * live list; adding one twice makes it run twice.
     */
    public void registerActivityLifecycleCallback(LifecycleCallback callback) {
        mCallbacks.add(callback);
    }

    /**
     * Called when the tracked activity is paused
     */
    private void onPause() {
        for (LifecycleCallback callback : mCallbacks) {
            callback.onPause();
        }
    }

    /**
     * Called when the tracked activity is resumed
     */
    private void onResume() {
        for (LifecycleCallback callback : mCallbacks) {
            callback.onResume();
        }
    }

    private void registerActivityLifecycle(Activity activity) {
        if (activity != null) {
            // Registration needs the application-wide registry, which reports lifecycle events for
            // every activity in the process, hence the filtering below.
            final Application application = (Application) activity.getApplicationContext();
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

                }

                @Override
                public void onActivityStarted(Activity activity) {

                }

                @Override
                public void onActivityResumed(Activity activity) {
                    if (mActivity.get() == activity) {
                        onResume();
                    }
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    if (mActivity.get() == activity) {
                        onPause();
                    }
                }

                @Override
                public void onActivityStopped(Activity activity) {

                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    // The tracked activity is gone: the application stops holding this listener
                    if (mActivity.get() == activity) {
                        application.unregisterActivityLifecycleCallbacks(this);
                    }
                }
            });
        } else {
            throw new NullPointerException();
        }
    }
}
