package hr.zalritro.arthur.common;

import android.view.ViewTreeObserver;

/**
 * Resizes the web view's layout above the keyboard after each layout pass.
 */
final class WebViewLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
{
  final ArthurWebView webView;

  WebViewLayoutListener(ArthurWebView webView)
  {
    this.webView = webView;
  }

  @Override
  public final void onGlobalLayout()
  {
    webView.possiblyResizeChildOfContent();
  }
}
