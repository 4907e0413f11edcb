/*
 * STAND-IN for the Runnable OnFailureCompletionListener hands to its executor (the tasks library
 * keeps its own internal): it runs the listener with the failed task's exception, if the listener
 * is still set.
 */
package com.google.android.gms.tasks;

final class FailureNotifier implements Runnable {
	private final OnFailureCompletionListener<?> listener;
	private final Task<?> task;

	FailureNotifier(OnFailureCompletionListener<?> listener, Task<?> task) {
		this.listener = listener;
		this.task = task;
	}

	@Override
	public void run() {
		synchronized (listener.lock) {
			if (listener.listener != null)
				listener.listener.onFailure(task.getException());
		}
	}
}
