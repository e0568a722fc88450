/*
 * Supplies device data: a fresh random UUID, the Secure ANDROID_ID setting, and a JSON object of
 * the manufacturer, model, Android release and API level read from Build.
 */
package io.veldanix.lighthouse.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Identifiers and a description of the device.
 */
public class DeviceUtils {

    private static final String MANUFACTURER_KEY = "manufacturer";
    private static final String MODEL_KEY = "model";
    private static final String OS_VERSION_KEY = "os_version";
    private static final String API_LEVEL_KEY = "api_level";

    /**
     * @return A new random UUID, as text
     */
    public static String generateUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * @return The device's Android id
     */
    public static String getDeviceID(Context context) {
        // Reads the secure setting on each call, so a value put into Settings.Secure beforehand is
        // the value returned.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static JSONObject toJSON(Context context) {
        JSONObject json = new JSONObject();

        try {
            json.put(MANUFACTURER_KEY, Build.MANUFACTURER);
            json.put(MODEL_KEY, Build.MODEL);
            json.put(OS_VERSION_KEY, Build.VERSION.RELEASE);
            // SDK_INT goes in as a JSON number and the release string as text; the context
            // argument is never read.
            json.put(API_LEVEL_KEY, Build.VERSION.SDK_INT);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }

        return json;
    }
}
