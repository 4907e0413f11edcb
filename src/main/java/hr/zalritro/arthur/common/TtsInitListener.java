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
        // ArthurTTS.tmp holds the engine until init finishes. It becomes theTTS only on success
        // and is cleared on both paths.
        if (status == TextToSpeech.ERROR)
        {
            // clean up
            if (ArthurTTS.tmp != null)
                ArthurTTS.tmp.shutdown();
            ArthurTTS.theTTS = null;
            tts.mStatus = TextToSpeech.ERROR;
        }
        else
        {
            ArthurTTS.theTTS = ArthurTTS.tmp;
            ArthurTTS.theTTS.setOnUtteranceProgressListener(tts);
            // 1 marks success, as opposed to TextToSpeech.ERROR.
            tts.mStatus = 1;
        }
        ArthurTTS.tmp = null;
    }
}
