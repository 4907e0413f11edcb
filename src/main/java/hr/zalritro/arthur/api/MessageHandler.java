package hr.zalritro.arthur.api;

import org.json.JSONObject;

/**
 * Receives the engine's API replies. The app installs one instance; callers register the listener
 * that waits for a request's reply.
 */
public abstract class MessageHandler {
    public static MessageHandler instance;

    public abstract JSONObject handleMessage(Object message);

    public abstract void addListener(long requestId, ResponseListener listener);
}
