/*
 * Moves a recognizer's status through a recognition session from framework callbacks: IDLE when
 * ready, RECORDING when speech begins, PROCESSING when it ends, then DONE with the chosen text in
 * mResult, or ERROR after cancelling.
 */
package hr.zalritro.arthur.common;

import android.os.Build;
import android.os.Bundle;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

final class SpeechResultListener extends BaseRecognitionListener {

    final ArthurSpeechRecognition recognizer;

    SpeechResultListener(ArthurSpeechRecognition speechRecognition)
    {
        recognizer = speechRecognition;
    }

    @Override
    public final void onSpeechBegin()
    {
        Logger.debug(recognizer, "onBeginningOfSpeech");
        recognizer.mStatus = SpeechStatus.RECORDING;
        // Clears the previous text, so a session that reaches onResults with no matches ends DONE
        // with an empty result.
        recognizer.mResult = "";
    }

    @Override
    public final void onRecognitionError(int error)
    {
        Logger.warn(recognizer, "onError " + ArthurSpeechRecognition.diagnoseErrorCode(error));
        recognizer.mSpeechRecognizer.cancel();
        recognizer.mStatus = SpeechStatus.ERROR;
    }

    @Override
    public final void onSpeechEnd()
    {
        Logger.debug(recognizer, "onEndOfRecognition");
        recognizer.mStatus = SpeechStatus.PROCESSING;
    }

    @Override
    public final void onReadyForSpeech(Bundle params)
    {
        super.onReadyForSpeech(params);
        Logger.debug(recognizer, "onReadyForSpeech");
        recognizer.mStatus = SpeechStatus.IDLE;
    }

    @Override
    public final void onResults(Bundle results)
    {
        Logger.debug(recognizer, "onResults");
        ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (matches != null && matches.size() != 0)
        {
            // The top match is the default; it stays the result when no confidence scores are
            // given.
            recognizer.mResult = matches.get(0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
                float[] confidence = results.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);
                if (confidence != null)
                {
                    // Starts below any score, so the first entry scoring above -1 is taken and
                    // ties keep the earlier match. E.g. scores 0.6 and 0.9 select the second
                    // match.
                    float max_conf = -1;
                    // Bounds the loop by the shorter array, so unequal lengths never index past
                    // either.
                    int len = Math.min(confidence.length, matches.size());
                    for (int i = 0; i < len; i++)
                    {
                        if (confidence[i] > max_conf)
                        {
                            max_conf = confidence[i];
                            recognizer.mResult = matches.get(i);
                            Logger.debug(recognizer, "result: " + recognizer.mResult + " confidence " + max_conf);
                        }
                    }
                }
            }
            // The inherited listening flag is cleared only when there were matches.
            listening = false;
            recognizer.mStatus = SpeechStatus.DONE;
        }
        else
        {
            recognizer.mStatus = SpeechStatus.DONE;
        }
    }
}
