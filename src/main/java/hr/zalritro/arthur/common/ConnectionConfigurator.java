package hr.zalritro.arthur.common;

import java.net.HttpURLConnection;

/**
 * The settings every engine request gets: timeouts, redirects followed, no cache.
 */
final class ConnectionConfigurator
{
  static final int CONNECT_TIMEOUT_MS = 15000;
  static final int READ_TIMEOUT_MS = 30000;

  static void configure(HttpURLConnection connection)
  {
    connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
    connection.setReadTimeout(READ_TIMEOUT_MS);
    connection.setInstanceFollowRedirects(true);
    connection.setUseCaches(false);
  }
}
