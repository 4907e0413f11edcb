/*
 * STAND-IN for the Firebase app registry (a messaging service that is not served here):
 * getApps(Context) lists the registered apps, initializeApp(Context, FirebaseOptions) registers one.
 */
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {
	private static final List<FirebaseApp> apps = new ArrayList<>();
	public final FirebaseOptions options;

	private FirebaseApp(FirebaseOptions options) {
		this.options = options;
	}

	public static synchronized List<FirebaseApp> getApps(Context context) {
		return new ArrayList<>(apps);
	}

	public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
		FirebaseApp app = new FirebaseApp(options);
		apps.add(app);
		return app;
	}

	/** Forgets every registered app (a test's own call). */
	public static synchronized void reset() {
		apps.clear();
	}
}
