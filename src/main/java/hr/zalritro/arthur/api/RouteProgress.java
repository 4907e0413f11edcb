/*
 * Holds route progress counters copied from a JSON object by fromJson; it is used both as a
 * standalone payload and nested inside advice.
 */
package hr.zalritro.arthur.api;

import org.json.JSONObject;

public final class RouteProgress {
    public boolean isActive;
    public boolean isCompleted;

    public int totalDist;
    public int dtg;
    public int totalTime;
    public int ttg;

    public int dtgToNext;
    public int ttgToNext;

    public int allFeatures;
    public int features;

    public int completed;
    public int elapsed;

    public RouteProgress() {

    }

    /**
     * Reads every key with opt accessors, so missing or unparsable values become 0 or false
     * instead of throwing; the json argument itself must be non-null.
     */
    public static RouteProgress fromJson(JSONObject json) {
        RouteProgress result = new RouteProgress();

        result.isActive = json.optBoolean("is_active");
        result.isCompleted = json.optBoolean("is_completed");

        result.totalDist = json.optInt("total_dist");
        result.totalTime = json.optInt("total_time");

        result.allFeatures = json.optInt("all_features");
        result.features = json.optInt("features");

        result.completed = json.optInt("completed");
        result.elapsed = json.optInt("elapsed");

        result.dtg = json.optInt("dtg");
        result.ttg = json.optInt("ttg");

        result.dtgToNext = json.optInt("dtg_to_next");
        result.ttgToNext = json.optInt("ttg_to_next");

        return result;
    }
}
