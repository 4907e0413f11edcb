package hr.zalritro.arthur.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The web view of one display. Each URL it is asked to open, except its own base URL, is first
 * checked with the engine under the API id of the current load; a URL the engine refuses is not
 * opened.
 */
final class DisplayWebView extends WebView
{
  static final int STATUS_NONE = 0, STATUS_LOADING = 1, STATUS_LOADED = 2, STATUS_ERROR = 3;

  int status = STATUS_NONE;
  private long apiId;
  private String baseUrl;

  DisplayWebView(Context context, long displayId)
  {
    super(context);
    getSettings().setJavaScriptEnabled(true);
    setWebViewClient(new WebViewClient()
    {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url)
      {
        return !url.equals(baseUrl) && !Natives.webViewCheckUrl(url, apiId);
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon)
      {
        status = STATUS_LOADING;
      }

      @Override
      public void onPageFinished(WebView view, String url)
      {
        if (status != STATUS_ERROR)
          status = STATUS_LOADED;
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
      {
        Logger.warn(DisplayWebView.this, "load failed: " + description + " " + failingUrl);
        status = STATUS_ERROR;
      }
    });
  }

  final void setApiId(long apiId)
  {
    this.apiId = apiId;
  }

  final void setBaseUrl(String baseUrl)
  {
    this.baseUrl = baseUrl;
  }
}
