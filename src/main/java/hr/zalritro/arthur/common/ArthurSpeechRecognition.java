/*
 * Runs Android speech recognition for the app and reports its state through simple getters. The
 * constructor creates one SpeechRecognizer and attaches a SpeechResultListener that holds a
 * reference back to this object. initialize asks for RECORD_AUDIO through PermissionHelper, with
 * SpeechPermissionCallback receiving the outcome. getLanguageDetails sends an ordered broadcast
 * answered by LanguageReceiver, and start matches the requested language against mLocales before
 * listening. Within this class, status, result and initStatus only read package-private fields;
 * start resets the status to IDLE and initialize resets the init status to UNDETERMINED.
 */
package hr.zalritro.arthur.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import hr.zalritro.arthur.common.permission.PermissionHelper;

public class ArthurSpeechRecognition {
	SpeechStatus mStatus;
	SpeechRecognizer mSpeechRecognizer;
	PermissionStatus mInitStatus = PermissionStatus.UNDETERMINED;

	ArrayList<String> mLocales;

	private final Context mContext;
	private final BaseRecognitionListener mListener = new SpeechResultListener(this);

	String mResult;

	public ArthurSpeechRecognition(Context context) {
		mContext = context;
		mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(context);
		mStatus = SpeechStatus.IDLE;
		mSpeechRecognizer.setRecognitionListener(mListener);
	}

	/**
	 * Maps SpeechRecognizer error constants to short messages; any code not listed, including
	 * future ones, gets the generic retry prompt.
	 */
	static String diagnoseErrorCode(int errorCode) {
		String msg;

		switch (errorCode) {

			case SpeechRecognizer.ERROR_AUDIO:
				msg = "Audio recording error";
				break;

			case SpeechRecognizer.ERROR_CLIENT:
				msg = "Client side error";
				break;

			case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
				msg = "Insufficient permissions";
				break;

			case SpeechRecognizer.ERROR_NETWORK:
				msg = "Network error";
				break;

			case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
				msg = "Network timeout";
				break;

			case SpeechRecognizer.ERROR_NO_MATCH:
				msg = "No match";
				break;

			case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
				msg = "RecognitionService busy";
				break;

			case SpeechRecognizer.ERROR_SERVER:
				msg = "error from server";
				break;

			case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
				msg = "No speech input";
				break;

			default:
				msg = "Didn't understand, please try again.";
				break;

		}

		return msg;
	}

	/**
	 * The broadcast starts with result code RESULT_OK and no data or extras, and LanguageReceiver
	 * is the final receiver that gets whatever the ordered chain produces.
	 */
	final void getLanguageDetails() {
		Intent detailsIntent = RecognizerIntent.getVoiceDetailsIntent(mContext);
		LanguageReceiver r = new LanguageReceiver(this);
		mContext.sendOrderedBroadcast(
				detailsIntent,
				null,
				r,
				null,
				Activity.RESULT_OK,
				null,
				null);
	}

	/**
	 * Free-form model with the matched language tag; the calling package comes from the AppClass
	 * singleton, not from mContext.
	 */
	private static Intent getRecognizeIntent(String id) {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, id);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
				AppClass.getInstance().getPackageName());
		return intent;
	}

	/**
	 * True when at least one activity resolves the recognize-speech intent; it checks for an
	 * activity only, not for the SpeechRecognizer service the constructor binds to.
	 */
	public static boolean isSpeechAvailable(Context context) {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		List<ResolveInfo> list =
				context.getPackageManager().queryIntentActivities(intent, 0);

		if (list != null && list.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * With no locale list yet, the input is returned unchanged. Otherwise underscores become
	 * hyphens, an exact entry returns at once, and else the last entry that contains or is
	 * contained in the tag wins. Example: "en_US" against ["en-GB", "en"] gives "en-US", matches
	 * no entry exactly, and only "en" is a substring, so "en" is returned; null means nothing was
	 * similar.
	 */
	private String matchLanguage(String language) {
		if (mLocales != null) {
			String match = null;
			String language_eu = language.replace('_', '-');

			for (String s : mLocales) {
				if (language_eu.equals(s)) {
					Logger.debug(this, "language supported: " + language_eu);
					return s;
				}

				if (language_eu.contains(s) || s.contains(language_eu)) {
					Logger.debug(this, language_eu + " similar to  " + s);
					match = s;
				}
			}

			return match;
		}
		return language;
	}

	public int initStatus() {
		return mInitStatus.code;
	}

	public void initialize() {
		mInitStatus = PermissionStatus.UNDETERMINED;
		String permission = Manifest.permission.RECORD_AUDIO;

		PermissionHelper.requestPermissionsForContext(
				mContext,
				new String[] { permission },
				new SpeechPermissionCallback(this));
	}

	/**
	 * Semicolon-separated, e.g. "en-US;de-DE". Empty while the language reply has not arrived.
	 */
	public String locales() {
		return mLocales == null ? "" : TextUtils.join(";", mLocales);
	}

	public String result() {
		return mResult;
	}

	public void start(String language) {
		String match = matchLanguage(language);

		// A null match only happens once mLocales is loaded and has no similar entry; the fallback
		// tag is then sent to the recognizer unverified.
		if (match == null) {
			Logger.warn(this, "Locale " + language + " not found, falling back to en-US");
			match = "en-US";
		}

		// Status goes back to IDLE before each session so a value left from the previous session
		// is not reported for this one.
		mStatus = SpeechStatus.IDLE;

		final Intent intent = getRecognizeIntent(match);

		// The shared listener is reset before startListening, so its reset always happens before
		// this session's callbacks begin.
		mListener.reset();
		mSpeechRecognizer.startListening(intent);
	}

	public int status() {
		return mStatus.code;
	}

	/**
	 * stopListening ends audio capture; a recognition result can still arrive through the listener
	 * afterwards.
	 */
	public void stop() {
		mSpeechRecognizer.stopListening();
	}
}
