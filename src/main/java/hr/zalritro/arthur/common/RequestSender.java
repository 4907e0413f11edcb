/*
 * Runnable that defers one HTTP send: it keeps the callback, the connection and the post body, and
 * run hands all three to the callback's doSendRequest on whichever thread runs it.
 */
package hr.zalritro.arthur.common;

import java.net.HttpURLConnection;

/**
 * Runs one request of HttpCallback on its send thread.
 */
final class RequestSender implements Runnable
{
  final HttpCallback callback;
  final HttpURLConnection connection;
  final String postData;

  RequestSender(HttpCallback callback, HttpURLConnection connection, String postData)
  {
    this.callback = callback;
    this.connection = connection;
    this.postData = postData;
  }

  @Override
  public final void run()
  {
    callback.doSendRequest(connection, postData);
  }
}
