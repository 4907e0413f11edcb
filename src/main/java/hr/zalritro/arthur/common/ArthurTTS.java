/*
 * Speaks text through Android TextToSpeech while holding transient, duckable audio focus.
 * initialize creates an engine into pendingTTS with a TtsInitListener and fetches the AudioManager
 * that play and the focus release need, so it must run before play. Voice lookup, voice selection,
 * play and stop all use the static theTTS, which this class reads but only ever clears in
 * killEngine. Voice choice keeps offline voices of at least QUALITY_LOW whose locale matches and
 * prefers the highest quality. Focus is requested per play and released in onDone, onError or on
 * permanent focus loss.
 */
package hr.zalritro.arthur.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.util.Locale;
import java.util.Set;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ArthurTTS
	extends UtteranceProgressListener
	implements AudioManager.OnAudioFocusChangeListener {
	/**
	 * Every utterance uses this same id, so the progress callbacks cannot tell utterances apart.
	 */
	private static final String UTTERANCE_ID = "Arthur";

	/**
	 * theTTS is static and shared by every instance. Voice lookups return null while it is null.
	 * pendingTTS holds the engine created by initializeEngine.
	 */
	static TextToSpeech theTTS;
	static TextToSpeech pendingTTS; 
	private AudioManager mAudioManager;
	/**
	 * Linear speech volume from 0 to 1, set from a percentage by setVolume and passed with every
	 * speak call.
	 */
	private float mVolume = 1.0f;
	int mStatus = 0;
	private final Context mContext;

	public ArthurTTS(Context context) {
		mContext = context;
	}

	private void abandonAudioFocus() {
		AppLifecycle.audioFocusAbandoned();
		mAudioManager.abandonAudioFocus(this);
	}

	private static String describeResult(int result) {
		String msg = null;

		switch (result){
			case TextToSpeech.LANG_AVAILABLE:
				msg = "Language Available";
				break;

			case TextToSpeech.LANG_COUNTRY_AVAILABLE:
				msg = "Language Country Available";
				break;

			case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
				msg = "Language Country Variant Available";
				break;

			case TextToSpeech.LANG_MISSING_DATA:
				msg = "Missing Voice Data";
				break;

			case TextToSpeech.LANG_NOT_SUPPORTED:
				msg = "Language Not Supported";
				break;

			default:
				msg = "Unknown error";
				break;
		}
		return msg;
	}

	/**
	 * "female" contains "male", so the female check must come first; "x-female" gives 0, "x-male"
	 * gives 1, and a name with neither word also gives 0. The match is case-sensitive.
	 */
	private int genderFromName(String name) {
		int gender = 0;
		if (!name.contains("female") && name.contains("male")) {
			gender = 1;
		}

		return gender;
	}

	/**
	 * Keeps the strictly higher quality voice, so among equal quality voices the first one the set
	 * yields wins.
	 */
	private Voice getBestVoiceForLanguage(String langId) {
		if (theTTS == null) {
			Logger.warn(this, "getBestVoiceForLanguage: TTS is not initialized yet");
			return null;
		}

		Locale locale = Locale.forLanguageTag(langId);
		if (locale == null) {
			Logger.warn(this, "unknown language " + langId);
			return null;
		}

		Voice winnerVoice = null;
		for (Voice v : theTTS.getVoices()) {
			if (localesMatch(locale, v.getLocale()) && !v.isNetworkConnectionRequired() &&
				v.getQuality() >= Voice.QUALITY_LOW) {
				Logger.debug(this, "Found TTS voice - name: " + v.getName() + " quality " + v.getQuality());
				winnerVoice =
					(winnerVoice == null || winnerVoice.getQuality() < v.getQuality())?
						v : winnerVoice;
			}
		}

		return winnerVoice;
	}

	/**
	 * Unlike getBestVoiceForLanguage there is no quality floor; the first offline voice with the
	 * matching locale and exact name is returned.
	 */
	private Voice getVoiceByName(String langId, String name) {
		if (theTTS == null) {
			Logger.warn(this, "getVoiceByName: TTS is not initialized yet");
			return null;
		}

		Locale locale = Locale.forLanguageTag(langId);
		if (locale == null) {
			Logger.warn(this, "unknown language " + langId);
			return null;
		}

		for (Voice v : theTTS.getVoices()) {
			if (localesMatch(locale, v.getLocale()) && !v.isNetworkConnectionRequired() &&
				v.getName().equals(name)) {
				return v;
			}
		}

		return null;
	}

	/**
	 * Each call builds a fresh engine into pendingTTS and overwrites any earlier pending one.
	 */
	private void initializeEngine(Context context) {
		pendingTTS = new TextToSpeech(context, new TtsInitListener(this));
		mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	}

	public static boolean isInitialized() {
		return theTTS != null;
	}

	public static void killEngine(Context context) {
		if (theTTS != null) {
			theTTS.shutdown();
			theTTS = null;
		}
	}

	/**
	 * A tag without a country matches by language alone, so "en" accepts en_GB and en_US voices; a
	 * tag with a country needs full equality, so "en-US" rejects en_GB.
	 */
	private boolean localesMatch(Locale lookingFor, Locale candidate) {
		if (lookingFor.getCountry().length() == 0) {
			return lookingFor.getLanguage().equals(candidate.getLanguage());
		} else {
			return lookingFor.equals(candidate);
		}
	}

	/**
	 * Transient, may-duck focus lets other audio lower its volume instead of stopping. It is
	 * released in onDone, onError or on permanent loss.
	 */
	private int requestAudioFocus() {
		AppLifecycle.audioFocusRequested();
		return mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
	}

	public void initialize() {
		initializeEngine(mContext);
	}

	/**
	 * Returns false when the engine is not ready or no voice qualifies, leaving the current voice
	 * unchanged; otherwise the best voice becomes the engine's voice.
	 */
	public boolean initializeVoice(String langId, int gender) {
		Voice voice = getBestVoiceForLanguage(langId);
		if (voice == null) {
			return false;
		}

		Logger.debug(this, "TTS initializeVoice: " + voice.getName() + " quality " + voice.getQuality());
		theTTS.setVoice(voice);

		return true;
	}

	public boolean initializeVoiceByName(String langId, String name) {
		Voice voice = getVoiceByName(langId, name);
		if (voice == null) {
			return false;
		}

		Logger.debug(this, "TTS initializeVoiceByName: " + voice.getName() + " quality " + voice.getQuality());
		theTTS.setVoice(voice);

		return true;
	}

	public boolean isPlaying() {
		return theTTS != null && theTTS.isSpeaking();
	}

	/**
	 * Runs the same lookup as initializeVoice without changing the engine's voice.
	 */
	public boolean isVoiceSupported(String langId, int gender) {
		return getBestVoiceForLanguage(langId) != null;
	}

	/**
	 * Returns at most two names, gender 0 first, then gender 1, joined by ';'. Returns an empty
	 * string if no voice qualifies or the engine is not ready.
	 */
	public String listVoices(String langId) {
		if (theTTS == null) {
			Logger.warn(this, "listVoices: TTS is not initialized yet");
			return "";
		}

		Locale locale = Locale.forLanguageTag(langId);
		if (locale == null) {
			Logger.log("unknown language " + langId);
			return  "";
		}

		StringBuilder response = new StringBuilder();
		Set<Voice> voices = theTTS.getVoices();
		Voice[] winnerVoice = new Voice[2];
		winnerVoice[0] = winnerVoice[1] = null;
		for (Voice v : voices) {
			if (localesMatch(locale, v.getLocale()) && !v.isNetworkConnectionRequired() &&
					v.getQuality() >= Voice.QUALITY_LOW) {
				Logger.debug(this, "TTS listVoices - name: " + v.getName() + " quality " + v.getQuality());
				int genderOfVoice = genderFromName(v.getName());
				// Slot index is the genderFromName result, and the strict comparison keeps the
				// first seen of equal quality voices.
				if (winnerVoice[genderOfVoice] == null ||
						v.getQuality() > winnerVoice[genderOfVoice].getQuality()) {
					winnerVoice[genderOfVoice] = v;
				}
			}
		}

		if (winnerVoice[0] != null) {
			response.append(winnerVoice[0].getName());
		}

		if (winnerVoice[1] != null) {
			if (response.length() > 0) {
				response.append(';');
			}
			response.append(winnerVoice[1].getName());
		}
		return response.toString();
	}

	/**
	 * Only a permanent loss releases focus; gain and transient loss are ignored, so speech keeps
	 * playing.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				break;

			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				break;

			case AudioManager.AUDIOFOCUS_LOSS:
				// focus lost for good; give it up
				abandonAudioFocus();
				break;
		}
	}

	@Override
	public void onDone(String utteranceId) {
		abandonAudioFocus();
	}

	@Override
	public void onError(String utteranceId) {
		abandonAudioFocus();
	}

	@Override
	public void onStart(String utteranceId) {

	}

	/**
	 * Text is queued only when focus is granted, and is otherwise dropped without a log entry.
	 * QUEUE_ADD appends after anything still speaking.
	 */
	public void play(String text) {
		int result=requestAudioFocus();
		if(result==AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			Bundle params = new Bundle();
			params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, mVolume);
			theTTS.speak(text, TextToSpeech.QUEUE_ADD, params, UTTERANCE_ID);

			Logger.debug(this, "TTS: " + text);
		}
	}

	/**
	 * Percentage to fraction, e.g. 50 becomes 0.5f; values outside 0 to 100 are passed through
	 * unclamped.
	 */
	public void setVolume(int volume) {
		mVolume = volume / 100.0f;
	}

	public int status() {
		return mStatus;
	}

	public void stop() {
		if (theTTS != null)
			theTTS.stop();
	}
}
