/*
 * STAND-IN for the Firebase app registry (a messaging service that is not served here), under the
 * name the app calls: a(Context) lists the registered apps, a(Context, d) registers one.
 */
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class a {
	private static final List<a> apps = new ArrayList<>();
	public final d options;

	private a(d options) {
		this.options = options;
	}

	public static synchronized List<a> a(Context context) {
		return new ArrayList<>(apps);
	}

	public static synchronized a a(Context context, d options) {
		a app = new a(options);
		apps.add(app);
		return app;
	}

	/** Forgets every registered app (a test's own call). */
	public static synchronized void reset() {
		apps.clear();
	}
}
