/*
 * Turns incoming payloads, chosen by a numeric category, into value objects and passes each one to
 * every registered listener. getInstance lazily creates a single shared instance. Listeners must
 * be added to it before dispatch to receive anything. Category 1 yields a RouteProgress, 2 an
 * AdviceInfo with lanes and a nested route, 8 a CameraInfo and 4 a bare speed-limit int. Any other
 * category is ignored.
 */
package hr.zalritro.arthur.api;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApiDispatcher {
    private static ApiDispatcher instance;
    /**
     * Kept in registration order; a listener added twice is notified twice.
     */
    private ArrayList<ApiListener> listeners = new ArrayList<ApiListener>();

    private ApiDispatcher() {
    }

    public static ApiDispatcher getInstance() {
        if (instance == null) {
            instance = new ApiDispatcher();
        }

        return instance;
    }

    public final void addListener(ApiListener listener) {
        this.listeners.add(listener);
    }

    // Parses the payload of the given category and hands the result to each
    // registered listener.
    public final void dispatch(long category, String payload) {
        // Malformed JSON throws JSONException in the JSONObject constructor, so no listener is
        // called for that payload and the error is only logged.
        try {
            if (category == 1L) {
                JSONObject json = new JSONObject(payload);
                RouteProgress routeProgress = RouteProgress.fromJson(json);

                // The size is re-read on each pass, so a listener registered during dispatch is
                // also called for the current payload.
                for (int i = 0; i < this.listeners.size(); ++i) {
                    this.listeners.get(i).onRouteProgress(routeProgress);
                }
            } else if (category == 2L) {
                JSONObject json = new JSONObject(payload);

                AdviceInfo advice = new AdviceInfo();

                // Absent keys fall back to opt defaults: 0 for ints and false for booleans.
                advice.adviceType = json.optInt("advice_type");
                advice.isDestination = json.optBoolean("is_destination");
                advice.isViaPoint = json.optBoolean("is_via_point");
                advice.blowupRadius = json.optInt("blowup_radius");
                advice.entryCourse = json.optInt("entry_course");
                advice.distanceToGo = json.optInt("dtg");
                advice.timeToGo = json.optInt("ttg");

                advice.nextStreetName = JsonUtils.optStringOrEmpty(json, "next_street_name");
                advice.currentStreetName = JsonUtils.optStringOrEmpty(json, "current_street_name");
                advice.adviceText = JsonUtils.optStringOrEmpty(json, "advice_text");
                // Lane ints are combined with their masked counterparts; the list is empty when
                // there is nothing to report.
                advice.laneInfo = LaneParser.parseLanes(json.optJSONArray("lane_info"),
                        json.optJSONArray("masked_lane_info"));

                JSONObject route = json.optJSONObject("route");
                // Without a nested route object, the route field stays null.
                if (route != null) {
                    advice.route = RouteProgress.fromJson(route);
                }

                for (int i = 0; i < this.listeners.size(); ++i) {
                    this.listeners.get(i).onAdvice(advice);
                }
            } else if (category == 8L) { // camera
                JSONObject json = new JSONObject(payload);
                CameraInfo camera = new CameraInfo();

                camera.cameraLimit = json.optInt("camera_limit");
                camera.cameraDistance = json.optInt("camera_distance");

                for (int i = 0; i < this.listeners.size(); ++i) {
                    this.listeners.get(i).onCamera(camera);
                }
            } else if (category == 4L) {
                JSONObject json = new JSONObject(payload);
                int speedLimit = json.optInt("speed_limit");

                for (int i = 0; i < this.listeners.size(); ++i) {
                    this.listeners.get(i).onSpeedLimit(speedLimit);
                }
            }
        } catch (JSONException ex) {
            Log.e("arthur.api", ex.getLocalizedMessage());
        }
    }
}
