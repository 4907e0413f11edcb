/*
 * STAND-IN for Firebase instance ids (a messaging service that is not served here): a token
 * exists once an app is registered, and stays until refresh() replaces it.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
	private static final FirebaseInstanceId instance = new FirebaseInstanceId();
	private String token;

	public static FirebaseInstanceId getInstance() {
		return instance;
	}

	public synchronized String getToken() {
		if (com.google.firebase.FirebaseApp.getApps(null).isEmpty())
			return null;
		if (token == null)
			token = UUID.randomUUID().toString();
		return token;
	}

	/** Drops the token, so the next getToken() makes a new one. */
	public synchronized void refresh() {
		token = null;
	}
}
