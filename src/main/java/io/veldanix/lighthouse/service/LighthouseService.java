/*
 * IntentService that acts on notification taps. Each intent runs on the service's worker thread,
 * and only intents carrying NotificationsManager.NOTIFICATION_ACTION are handled. It reads the
 * event and beacon ids from the extras, looks both up, and carries out the event's action by type:
 * it opens the payload URI in a viewer, POSTs a webhook, or launches the app. It then posts the
 * event with the beacon and the Lighthouse token and cancels the event's notification.
 */
package io.veldanix.lighthouse.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import io.veldanix.lighthouse.Lighthouse;
import io.veldanix.lighthouse.model.Beacon;
import io.veldanix.lighthouse.model.Event;
import io.veldanix.lighthouse.networking.async.HttpRequest;
import io.veldanix.lighthouse.networking.async.HttpRequestCallback;
import io.veldanix.lighthouse.networking.async.NetworkAsyncTask;
import io.veldanix.lighthouse.notifications.NotificationsManager;

import org.json.JSONObject;

public class LighthouseService extends IntentService {

    public LighthouseService() {
        super(LighthouseService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        // Intents with any other action are ignored.
        if (action.equals(NotificationsManager.NOTIFICATION_ACTION)) {
            handleIntent(intent);
        }
    }

    protected void handleIntent(Intent intent) {
        // A missing extra defaults to -1, and that value is passed to the lookups unchanged.
        long eventId = intent.getLongExtra(NotificationsManager.EVENT_ID_KEY, -1);
        long beaconId = intent.getLongExtra(NotificationsManager.BEACON_ID_KEY, -1);
        Event event = Event.eventForId(eventId);
        Beacon beacon = Beacon.beaconForId(beaconId);
        handle(event, beacon);
    }

    private void handle(Event event, Beacon beacon) {
        // Without an event nothing happens: there is no action and no post, and the notification
        // stays. The beacon may still be null past this point.
        if (event == null) {
            return;
        }
        switch (event.getType()) {
            case URL:
                showWebView(event);
                break;
            case WEBHOOK:
                callWebHook(event, beacon);
                break;
            case IMAGE:
                showImageView(event);
                break;
            case PASSBOOK:
                showPassbook(event);
                break;
            // NOTIFICATION and any other type without its own case open the host app.
            default:
                openApp();
                break;
        }
        // This runs after every action, including a webhook whose request has only been started
        // and may still be running.
        event.postWithBeacon(this, Lighthouse.getInstance().getToken(), beacon);
        Lighthouse.getInstance().getNotificationsManager().dismissEventNotification(event);
    }

    /**
     * The payload is treated as a URI. FLAG_ACTIVITY_NEW_TASK is needed because startActivity is
     * called from a service rather than from an activity.
     */
    private void showWebView(Event event) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(event.getPayload()));
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(browserIntent);
    }

    /**
     * This builds the same view intent as showWebView, and the system picks the app that handles
     * the payload URI.
     */
    private void showImageView(Event event) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(event.getPayload()));
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(browserIntent);
    }

    /**
     * This is the same view intent again; the payload URI decides which app opens the pass.
     */
    private void showPassbook(Event event) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(event.getPayload()));
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(browserIntent);
    }

    private void callWebHook(final Event event, final Beacon beacon) {
        // Without a beacon the webhook is skipped, but handle still posts the event and dismisses
        // the notification.
        if (beacon == null) {
            return;
        }

        // POSTs the event's webhook JSON, built with this beacon, to the payload URL. The request
        // runs through NetworkAsyncTask, and both callbacks only log the result.
        new NetworkAsyncTask(new HttpRequest(
                HttpRequest.NetworkOperationType.POST,
                event.getPayload(),
                null,
                event
                        .toWebhookJSON(this, beacon)
                        .toString()
        ).toRunnable(new HttpRequestCallback() {

            @Override
            public void onSuccess(JSONObject json) {
                Log.d("Lighthouse", "Webhook to " + event.getPayload() + " successful");
            }

            @Override
            public void onFailure(Exception error) {
                error.printStackTrace();
            }

        })).execute();
    }

    private void openApp() {
        // Takes the host app's own launch intent and marks it MAIN and LAUNCHER. NEW_TASK is set
        // because the service has no activity task to start it in.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
