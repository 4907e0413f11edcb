package hr.zalritro.arthur.api;

import org.json.JSONObject;

/**
 * Told once of the reply to the request it waits on.
 */
public interface ResponseListener {
    void onResponse(JSONObject response);
}
