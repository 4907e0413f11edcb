/*
 * Animation listener that acts only when a fade-out ends, setting the wrapped web view's inner
 * view to GONE; the start and repeat events do nothing.
 */
package hr.zalritro.arthur.common;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides the web view once its fade-out ends.
 */
final class FadeOutListener implements Animation.AnimationListener
{
  final ArthurWebView webView;

  FadeOutListener(ArthurWebView webView)
  {
    this.webView = webView;
  }

  @Override
  public final void onAnimationEnd(Animation animation)
  {
    // GONE rather than INVISIBLE also releases the space the view took in layout.
    webView.mWebView.setVisibility(View.GONE);
  }

  @Override
  public final void onAnimationStart(Animation animation)
  {
  }

  @Override
  public final void onAnimationRepeat(Animation animation)
  {
  }
}
