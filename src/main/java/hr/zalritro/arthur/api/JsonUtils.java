/*
 * Holds a URI prefix and reads JSON strings, mapping the literal "undefined" to an empty string.
 */
package hr.zalritro.arthur.api;

import org.json.JSONObject;

public final class JsonUtils {
    public static String scheme = "gm";

    /**
     * Built once at class load, so later changes to scheme do not reach it.
     */
    public static String baseUri = scheme + "://api?";

    public static String optStringOrEmpty(JSONObject json, String name) {
        String result = json.optString(name);
        if (result.equals("undefined")) {
            return "";
        }
        return result;
    }

}
