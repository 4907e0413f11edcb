/*
 * Holds one connection so that its disconnect() can be posted to another thread; run() never uses
 * the held callback.
 */
package hr.zalritro.arthur.common;

import java.net.HttpURLConnection;

/**
 * Disconnects an aborted connection off the caller's thread.
 */
final class ConnectionDisconnector implements Runnable
{
  final HttpCallback callback;
  final HttpURLConnection connection;

  ConnectionDisconnector(HttpCallback callback, HttpURLConnection connection)
  {
    this.callback = callback;
    this.connection = connection;
  }

  @Override
  public final void run()
  {
    connection.disconnect();
  }
}
