/*
 * STAND-IN for a Play Services task, under the name f calls: a() tells whether it succeeded, b()
 * the exception it failed with.
 */
package com.google.android.gms.b;

public class d<TResult> {
	private final Exception exception;

	/** A task that failed with the exception, or succeeded when it is null. */
	public d(Exception exception) {
		this.exception = exception;
	}

	public boolean a() {
		return exception == null;
	}

	public Exception b() {
		return exception;
	}
}
