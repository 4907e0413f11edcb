/*
 * STAND-IN for a Play Services failure listener, under the name f holds.
 */
package com.google.android.gms.b;

public interface a {
	void a(Exception e);
}
