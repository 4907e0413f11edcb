package hr.zalritro.arthur.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Forces the process onto mobile data: start() asks for a cellular network and binds the process
 * to it, stop() releases it so requests take the default network again.
 */
final class MobileConnection
{
  static final long WAIT_SECONDS = 5;

  private final ConnectivityManager manager;
  private ConnectivityManager.NetworkCallback callback;
  private volatile Network network;

  MobileConnection()
  {
    manager = (ConnectivityManager) AppClass.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
  }

  /** True once the process is bound to a cellular network; waits for one at most WAIT_SECONDS. */
  final boolean start()
  {
    final CountDownLatch available = new CountDownLatch(1);
    callback = new ConnectivityManager.NetworkCallback()
    {
      @Override
      public void onAvailable(Network found)
      {
        network = found;
        available.countDown();
      }
    };
    manager.requestNetwork(new NetworkRequest.Builder()
        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), callback);
    try
    {
      available.await(WAIT_SECONDS, TimeUnit.SECONDS);
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
    return network != null && manager.bindProcessToNetwork(network);
  }

  /** Unbinds the process and drops the request; true when there was one to drop. */
  final boolean stop()
  {
    if (callback == null)
      return false;
    manager.bindProcessToNetwork(null);
    manager.unregisterNetworkCallback(callback);
    callback = null;
    network = null;
    return true;
  }
}
