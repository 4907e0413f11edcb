/*
 * STAND-IN for Firebase messaging, under the name the app calls: a() the instance, a(String)
 * subscribes it to a topic.
 */
package com.google.firebase.messaging;

import java.util.LinkedHashSet;
import java.util.Set;

public class a {
	private static final a instance = new a();
	public static final Set<String> topics = new LinkedHashSet<>();

	public static a a() {
		return instance;
	}

	public static synchronized void a(String topic) {
		topics.add(topic);
	}
}
