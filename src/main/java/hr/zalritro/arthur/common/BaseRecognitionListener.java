package hr.zalritro.arthur.common;

import android.os.Bundle;
import android.speech.RecognitionListener;

/**
 * Routes the recogniser's events to the hooks a subclass overrides. listening is true from reset()
 * until results or an error end the session; an error arriving after that is dropped.
 */
abstract class BaseRecognitionListener implements RecognitionListener
{
  boolean listening;

  abstract void onSpeechBegin();

  abstract void onRecognitionError(int error);

  abstract void onSpeechEnd();

  final void reset()
  {
    listening = true;
  }

  @Override
  public void onReadyForSpeech(Bundle params)
  {
    listening = true;
  }

  @Override
  public final void onBeginningOfSpeech()
  {
    onSpeechBegin();
  }

  @Override
  public final void onEndOfSpeech()
  {
    onSpeechEnd();
  }

  @Override
  public final void onError(int error)
  {
    if (!listening)
      return;
    listening = false;
    onRecognitionError(error);
  }

  @Override
  public void onResults(Bundle results)
  {
  }

  @Override
  public final void onRmsChanged(float rmsdB)
  {
  }

  @Override
  public final void onBufferReceived(byte[] buffer)
  {
  }

  @Override
  public final void onPartialResults(Bundle partialResults)
  {
  }

  @Override
  public final void onEvent(int eventType, Bundle params)
  {
  }
}
