/*
 * STAND-IN for the Runnable f hands to its executor: it runs the listener with the failed task's
 * exception, if the listener is still set.
 */
package com.google.android.gms.b;

final class g implements Runnable {
	private final f<?> listener;
	private final d<?> task;

	g(f<?> listener, d<?> task) {
		this.listener = listener;
		this.task = task;
	}

	@Override
	public void run() {
		synchronized (listener.b) {
			if (listener.c != null)
				listener.c.a(task.b());
		}
	}
}
