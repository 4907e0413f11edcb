package hr.zalritro.arthur.api;

/**
 * Told of each category ApiDispatcher parses: route progress (1), advice (2), speed limit (4) and
 * camera (8).
 */
public interface ApiListener {
    void onRouteProgress(RouteProgress progress);

    void onAdvice(AdviceInfo advice);

    void onSpeedLimit(int speedLimit);

    void onCamera(CameraInfo camera);
}
