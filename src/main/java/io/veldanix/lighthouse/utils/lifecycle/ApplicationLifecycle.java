package io.veldanix.lighthouse.utils.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Tells when the whole app comes to the foreground or goes to the background.
 */
public class ApplicationLifecycle {

    /**
     * onResume is called when an activity starts while none was started, onPause when the last
     * started activity stops.
     */
    public static void registerApplicationLifecycleCallback(Context context, final LifecycleCallback callback) {
        Application application = (Application) context.getApplicationContext();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            private int mStartedActivities = 0;

            @Override
            public void onActivityStarted(Activity activity) {
                if (mStartedActivities++ == 0) {
                    callback.onResume();
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (--mStartedActivities == 0) {
                    callback.onPause();
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }
}
