/*
 * Receives resume and pause notifications for one tracked activity.
 */
package io.veldanix.lighthouse.utils.lifecycle;

public interface LifecycleCallback {
    void onResume();
    void onPause();
}
