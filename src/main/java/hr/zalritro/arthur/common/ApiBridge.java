/*
 * A single shared instance routes engine traffic by kind: notifications go straight to
 * ApiDispatcher with their code, and replies go to whichever MessageHandler is installed at the
 * moment of the call.
 */
package hr.zalritro.arthur.common;

import android.content.Context;

import hr.zalritro.arthur.api.ApiDispatcher;
import hr.zalritro.arthur.api.MessageHandler;

/**
 * Hands the engine's API notifications to ApiDispatcher and its replies to the installed
 * MessageHandler.
 */
public final class ApiBridge
{
  private static final ApiBridge instance = new ApiBridge();

  public static ApiBridge getInstance()
  {
    return instance;
  }

  public void sendNotification(Context context, int code, String data)
  {
    ApiDispatcher.getInstance().dispatch(code, data);
  }

  public void sendResponse(Context context, int code, String data)
  {
    MessageHandler handler = MessageHandler.instance;
    // With no handler installed, the reply is dropped after a warning that logs only its code.
    if (handler == null)
      Logger.warn(this, "sendResponse: no message handler installed, code " + code);
    else
      handler.handleMessage(data);
  }
}
