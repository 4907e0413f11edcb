/*
 * Receives start and stop notices from WindowRegistry's notifyStart and notifyStop.
 */
package hr.zalritro.arthur.common;

public interface LifecycleListener
{
  void onStart();

  void onStop();
}
