package hr.zalritro.arthur.common;

import android.view.View;

import java.lang.ref.WeakReference;

/**
 *  Resumes playback of a visible media view when the application starts.
 */
final class MediaLifecycleListener implements LifecycleListener {

    /**
     * The weak reference keeps this listener from holding the view alive.
     */
    final WeakReference<ArthurMediaView> viewRef;

    public MediaLifecycleListener(ArthurMediaView view)
    {
        viewRef = new WeakReference<>(view);
    }

    @Override
    public final void onStart()
    {
        ArthurMediaView view = viewRef.get();

        // view is dead
        if (view == null)
            WindowRegistry.removeListener(this);
        else if (view.mFrame.getVisibility() == View.VISIBLE && view.status() >= 2)
            view.play();
    }

    @Override
    public final void onStop()
    {
        // the listener stays while its view lives
        if (viewRef.get() == null)
            WindowRegistry.removeListener(this);
    }
}
