/*
 * STAND-IN for the Firebase options builder, under the name the app calls: a(String) the API key,
 * b(String) the application id, c(String) the database URL, a() builds.
 */
package com.google.firebase;

public class d {
	public String apiKey, applicationId, databaseUrl;

	public d a(String apiKey) {
		this.apiKey = apiKey;
		return this;
	}

	public d b(String applicationId) {
		this.applicationId = applicationId;
		return this;
	}

	public d c(String databaseUrl) {
		this.databaseUrl = databaseUrl;
		return this;
	}

	/** Builds the options; an application id is required. */
	public d a() {
		if (applicationId == null || applicationId.length() == 0)
			throw new IllegalStateException("ApplicationId must be set.");
		return this;
	}
}
