/*
 * STAND-IN for Firebase messaging: getInstance() the instance, subscribeToTopic(String)
 * subscribes it to a topic.
 */
package com.google.firebase.messaging;

import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
	private static final FirebaseMessaging instance = new FirebaseMessaging();
	public static final Set<String> topics = new LinkedHashSet<>();

	public static FirebaseMessaging getInstance() {
		return instance;
	}

	public synchronized void subscribeToTopic(String topic) {
		topics.add(topic);
	}
}
