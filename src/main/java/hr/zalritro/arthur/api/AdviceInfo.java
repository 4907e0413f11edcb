/*
 * Carries one navigation advice filled from JSON by the dispatcher, including optional route
 * progress and lane turn types.
 */
package hr.zalritro.arthur.api;

import java.util.List;

public final class AdviceInfo {
    /**
     * The dispatcher overwrites this with optInt, so it becomes 0, not -1, when the key is absent.
     */
    public int adviceType = -1;

    public boolean isDestination;
    public boolean isViaPoint;

    public int blowupRadius;
    public int entryCourse;

    public int distanceToGo;
    public int timeToGo;

    public String currentStreetName = "";
    public String nextStreetName = "";

    public String adviceText = "";

    public RouteProgress route;

    public List<TurnType> laneInfo;
}
