package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

/**
 * Listener that, when the task it is given did not succeed and a callback is registered,
 * dispatches FailureNotifier on the given executor.
 */
final class OnFailureCompletionListener<TResult> implements OnCompleteListener<TResult> {
	/** Lock used to synchronize access to the listener. */
    final Object lock = new Object();

    /** Executor used to trigger the callback given by the consumer. */
    private final Executor executor;

    /**
     * Callback received in the constructor.
     * It may be null.
     */
    OnFailureListener listener;

	/**
	 * The listener may be null; in that case onComplete() returns without dispatching anything.
	 */
	public OnFailureCompletionListener(Executor executor, OnFailureListener listener) {
		this.executor = executor;
		this.listener = listener;      
	}

	@Override
	public final void onComplete(Task<TResult> task) {
		if (task.isSuccessful()) {
			return;
		}
		synchronized (lock) {
			if (this.listener == null) {
				return;
			}
		}
		
		// lock guards only the null check, and execute runs after the lock is released.
		this.executor.execute(new FailureNotifier(this, task));
	}

}
