/*
 * Helpers for reading org.json values that turn an absent or JSON-null value into Java null.
 */
package io.veldanix.lighthouse.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtils {

    public static List<Integer> integerListFromJSONArray(JSONArray array) {
        List<Integer> integerList = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            // optInt gives 0 for an element that is not a number, so such entries still appear in
            // the list as 0.
            integerList.add(array.optInt(i));
        }
        // An empty or missing array gives null, not an empty list.
        return integerList.size() > 0 ? integerList : null;
    }

    public static String optStringFromJSON(JSONObject jsonObject, String key) {
        // optString returns the text "null" for a JSON null, and that text, along with a real
        // "null" string, is mapped to Java null.
        String val = jsonObject.optString(key);
        if (val.equals("null")) {
            return null;
        }
        return val;
    }
}
