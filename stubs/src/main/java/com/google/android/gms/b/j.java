/*
 * STAND-IN for a Play Services task completion listener, under the name f implements (the real
 * tasks library names it otherwise): a(d) is told of a finished task.
 */
package com.google.android.gms.b;

interface j<TResult> {
	void a(d<TResult> task);
}
