package hr.zalritro.arthur.common;

import android.speech.tts.TextToSpeech;

/**
 *  Installs the TextToSpeech instance once it is initialized.
 */
final class TtsInitListener implements TextToSpeech.OnInitListener
{
    final ArthurTTS tts;

    TtsInitListener(ArthurTTS arthurTts)
    {
        tts = arthurTts;
    }

    @Override
    public final void onInit(int status)
    {
        Logger.debug("onInit " + status);
        // ArthurTTS.pendingTTS holds the engine until init finishes. It becomes theTTS only on success
        // and is cleared on both paths.
        if (status == TextToSpeech.ERROR)
        {
            // clean up
            if (ArthurTTS.pendingTTS != null)
                ArthurTTS.pendingTTS.shutdown();
            ArthurTTS.theTTS = null;
            tts.mStatus = TextToSpeech.ERROR;
        }
        else
        {
            ArthurTTS.theTTS = ArthurTTS.pendingTTS;
            ArthurTTS.theTTS.setOnUtteranceProgressListener(tts);
            // 1 marks success, as opposed to TextToSpeech.ERROR.
            tts.mStatus = 1;
        }
        ArthurTTS.pendingTTS = null;
    }
}
