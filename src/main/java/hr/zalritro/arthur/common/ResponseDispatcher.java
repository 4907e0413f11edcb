/*
 * Replaces the shared MessageHandler with one that matches JSON responses to listeners by
 * request_id. install must run first. After that, addListener records a listener and handleMessage
 * calls it for the matching response.
 */
package hr.zalritro.arthur.common;

import hr.zalritro.arthur.api.MessageHandler;
import hr.zalritro.arthur.api.ResponseListener;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.json.JSONException;
import org.json.JSONObject;

final class ResponseDispatcher extends MessageHandler
{
  private ConcurrentMap<Long, ResponseListener> requests = new ConcurrentHashMap<>();

  public static void install()
  {
    MessageHandler.instance = new ResponseDispatcher();
  }

  @Override
  public final void addListener(long requestId, ResponseListener listener)
  {
    this.requests.put(requestId, listener);
  }

  @Override
  public final JSONObject handleMessage(Object message)
  {
    JSONObject response = null;
    try
    {
      // The message must be a String holding a JSON object. Bad JSON is logged and null is
      // returned, and a missing request_id reads as 0.
      response = new JSONObject((String)message);
      long requestId = response.optLong("request_id");
      ResponseListener listener = this.requests.get(requestId);
      if (listener != null)
      {
        listener.onResponse(response);
        // Removal after the call makes each listener one-shot. Responses without a listener are
        // still parsed and returned.
        this.requests.remove(Long.valueOf(requestId));
      }
    }
    catch (JSONException e)
    {
      Logger.error(e.getLocalizedMessage());
    }
    return response;
  }
}
