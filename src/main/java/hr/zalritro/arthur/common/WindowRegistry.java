/*
 * Static registry mapping native window ids to a host (activity, dialog or view) and flags, plus a
 * list of lifecycle listeners. Hosts and text input callbacks are held weakly, so an entry can
 * outlive its host and then acts as if no host were set. register adds ids and unregister removes
 * them. Lookups on unknown ids return 0, null or false instead of failing. The renderer uses
 * findIdByFlags and register to reuse a window id for a car mode.
 */
package hr.zalritro.arthur.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public final class WindowRegistry
{
  /**
   * Keyed by native window id, with at most one entry per id.
   */
  private static final Hashtable<Long, WindowRegistry> sInstances = new Hashtable<>();
  private static List<LifecycleListener> sListeners = new ArrayList<>();
  WeakReference<TextInputCallback> callbackRef;
  int flags;
  WeakReference<Object> hostRef;

  private WindowRegistry(Object host, int flags)
  {
    this.hostRef = new WeakReference<>(host);
    this.flags = flags;
  }

  /**
   * Returns the first id whose flags equal the value, in Hashtable iteration order, so with
   * several matches the winner is unspecified. 0 means none, matching the view's use of 0 for no
   * window.
   */
  public static long findIdByFlags(long flags)
  {
    for (Map.Entry<Long, WindowRegistry> entry : sInstances.entrySet())
    {
      if (entry.getValue().flags == flags)
        return entry.getKey().longValue();
    }
    return 0L;
  }

  public static void flushListeners()
  {
    for (LifecycleListener listener : sListeners)
    {
    }
  }

  /**
   * Adds the view in the way that fits the host type. An unknown id, a collected host or any other
   * host type makes this a no-op.
   */
  public static void addView(long id, View view, ViewGroup.LayoutParams params)
  {
    if (sInstances.containsKey(id))
    {
      Object host = sInstances.get(id).hostRef.get();
      if (host != null)
      {
        if (host instanceof Activity)
          ((Activity)host).addContentView(view, params);
        else if (host instanceof Dialog)
          ((Dialog)host).addContentView(view, params);
        else if (host instanceof ViewGroup)
          ((ViewGroup)host).addView(view, params);
      }
    }
  }

  /**
   * Only an existing entry takes the callback, held weakly; for an unknown id the callback is
   * dropped.
   */
  public static void setCallback(long id, TextInputCallback callback)
  {
    if (sInstances.containsKey(id))
      sInstances.get(id).callbackRef = new WeakReference<>(callback);
  }

  /**
   * A known id with a different host swaps host and flags and reloads the live text callback. The
   * same host changes nothing, not even the flags. A new id gets a fresh entry with no callback.
   */
  public static void register(long id, Object host, int flags)
  {
    if (sInstances.containsKey(id))
    {
      WindowRegistry registry = sInstances.get(id);
      if (registry.hostRef.get() != host)
      {
        registry.hostRef = new WeakReference<>(host);
        registry.flags = flags;
        if (registry.callbackRef != null)
        {
          TextInputCallback callback = registry.callbackRef.get();
          if (callback != null)
            callback.reload();
        }
      }
    }
    else
    {
      sInstances.put(id, new WindowRegistry(host, flags));
    }
  }

  public static void addListener(LifecycleListener listener)
  {
    sListeners.add(listener);
  }

  /**
   * Unlike GameSurfaceView, this sends the key code unchanged, with no car-link mapping or Unicode
   * conversion.
   */
  public static boolean dispatchKeyDown(long id, int keyCode, KeyEvent event)
  {
    return Natives.key(id, keyCode, event.getMetaState(), true);
  }

  public static boolean dispatchKeyUp(long id, int keyCode, KeyEvent event)
  {
    return Natives.key(id, keyCode, event.getMetaState(), false);
  }

  public static void flushListenersStop()
  {
    for (LifecycleListener listener : sListeners)
    {
    }
  }

  /**
   * Null when the id is unknown, no callback was set, or the callback has been collected.
   */
  public static TextInputCallback getCallback(long id)
  {
    if (sInstances.containsKey(id) && sInstances.get(id).callbackRef != null)
      return sInstances.get(id).callbackRef.get();
    return null;
  }

  /**
   * An Activity is its own Context, and a Dialog or View gives its context; any other host type
   * yields null.
   */
  public static Context getContext(long id)
  {
    if (sInstances.containsKey(id))
    {
      Object host = sInstances.get(id).hostRef.get();
      if (host != null)
      {
        if (host instanceof Activity)
          return (Activity)host;
        if (host instanceof Dialog)
          return ((Dialog)host).getContext();
        if (host instanceof View)
          return ((View)host).getContext();
        return null;
      }
    }
    return null;
  }

  /**
   * Flag 0x20 marks a Bosch display. An unknown id counts as flags 0, so the answer is false.
   */
  static boolean isBoschDisplay(long id)
  {
    long flags = sInstances.containsKey(id) ? sInstances.get(id).flags : 0L;
    return (flags & 0x20L) != 0L;
  }

  /**
   * A listener may remove itself when told, so the listeners are walked over a copy.
   */
  public static void notifyStart()
  {
    for (LifecycleListener listener : new ArrayList<>(sListeners))
      listener.onStart();
  }

  /**
   * Walks a copy of the listeners, as notifyStart does, here calling onStop.
   */
  public static void notifyStop()
  {
    for (LifecycleListener listener : new ArrayList<>(sListeners))
      listener.onStop();
  }

  /**
   * Removes the first matching listener and ignores listeners that are absent.
   */
  public static void removeListener(LifecycleListener listener)
  {
    if (sListeners.contains(listener))
      sListeners.remove(listener);
  }

  /**
   * Unknown ids are ignored; removal drops the entry's weak host and callback references.
   */
  public static void unregister(long id)
  {
    if (sInstances.containsKey(id))
      sInstances.remove(Long.valueOf(id));
  }
}
