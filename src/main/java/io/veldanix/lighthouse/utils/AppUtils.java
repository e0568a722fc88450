/*
 * Describes the host app from the context's own package: its label, taken from the application
 * info through the PackageManager, and a JSON object that holds that label together with the
 * package name, version name and version code.
 */
package io.veldanix.lighthouse.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the host app's name, package and version.
 */
public class AppUtils {

    private static final String NAME_KEY = "name";
    private static final String PACKAGE_NAME_KEY = "package_name";
    private static final String VERSION_NAME_KEY = "version_name";
    private static final String VERSION_CODE_KEY = "version_code";

    /**
     * @return The host app's label
     */
    public static String getName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Never throws: on a failure the stack trace is printed and the object comes back with only
     * the keys put so far, and with none at all when the package lookup fails.
     */
    public static JSONObject toJSON(Context context) {
        JSONObject json = new JSONObject();

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            json.put(NAME_KEY, getName(context));
            json.put(PACKAGE_NAME_KEY, context.getPackageName());
            json.put(VERSION_NAME_KEY, packageInfo.versionName);
            json.put(VERSION_CODE_KEY, packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException | JSONException exception) {
            exception.printStackTrace();
        }

        return json;
    }
}
