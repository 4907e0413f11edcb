/*
 * Continues speech recognizer setup after a permission request: a grant goes on to fetch language
 * details, and anything else sets the status to DENIED.
 */
package hr.zalritro.arthur.common;

import android.content.pm.PackageManager;

import hr.zalritro.arthur.common.permission.PermissionCallback;

final class SpeechPermissionCallback implements PermissionCallback {

    final ArthurSpeechRecognition recognizer;

    SpeechPermissionCallback(ArthurSpeechRecognition speechRecognition)
    {
        recognizer = speechRecognition;
    }

    @Override
    public final void onPermissionResult(String[] permission, int[] results)
    {
        // Only the first result is read.
        if (results[0] == PackageManager.PERMISSION_GRANTED)
            recognizer.getLanguageDetails();
        else
            recognizer.mInitStatus = PermissionStatus.DENIED;
    }
}
