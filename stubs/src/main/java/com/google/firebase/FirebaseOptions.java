/*
 * STAND-IN for the Firebase options and their builder: setApiKey, setApplicationId and
 * setDatabaseUrl set the values, build() makes the options.
 */
package com.google.firebase;

public class FirebaseOptions {
	public final String apiKey, applicationId, databaseUrl;

	private FirebaseOptions(String apiKey, String applicationId, String databaseUrl) {
		this.apiKey = apiKey;
		this.applicationId = applicationId;
		this.databaseUrl = databaseUrl;
	}

	public static class Builder {
		private String apiKey, applicationId, databaseUrl;

		public Builder setApiKey(String apiKey) {
			this.apiKey = apiKey;
			return this;
		}

		public Builder setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		public Builder setDatabaseUrl(String databaseUrl) {
			this.databaseUrl = databaseUrl;
			return this;
		}

		/** Builds the options; an application id is required. */
		public FirebaseOptions build() {
			if (applicationId == null || applicationId.length() == 0)
				throw new IllegalStateException("ApplicationId must be set.");
			return new FirebaseOptions(apiKey, applicationId, databaseUrl);
		}
	}
}
