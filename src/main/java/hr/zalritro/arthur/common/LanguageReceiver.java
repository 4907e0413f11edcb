/*
 * Collects a speech recognizer's language details from a broadcast result and marks recognition as
 * granted. The constructor empties the recognizer's locale list, and onReceive later fills it from
 * the result extras, logs the preferred language and sets the init status.
 */
package hr.zalritro.arthur.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;

import java.util.ArrayList;

/**
 *  Receives the speech language details and marks the recognizer as granted.
 */
final class LanguageReceiver extends BroadcastReceiver
{
    final ArthurSpeechRecognition recognizer;

    public LanguageReceiver(ArthurSpeechRecognition speechRecognition)
    {
        recognizer = speechRecognition;
        // Starts from an empty list so the locales are not null before onReceive runs.
        recognizer.mLocales = new ArrayList<>();
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        // Passing true makes an empty bundle when there are no extras, so the key checks below
        // never see null.
        Bundle results = getResultExtras(true);
        if (results.containsKey(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE))
        {
            String lang = results.getString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE);
            Logger.debug(recognizer, "language preference :" + lang);
        }

        if (results.containsKey(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES))
        {
            recognizer.mLocales = results.getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);
            int s = recognizer.mLocales != null ? recognizer.mLocales.size() : 0;
            Logger.debug(recognizer, "number of languages:" + s);
        }
        // Set whether or not either key was present, so a reply with no extras still counts as
        // granted.
        recognizer.mInitStatus = PermissionStatus.GRANTED;
    }
}
