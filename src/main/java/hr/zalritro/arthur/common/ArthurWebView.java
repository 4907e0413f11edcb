/*
 * Shows a DisplayWebView inside a full-window RelativeLayout registered for one display id with
 * WindowRegistry. Every public action except setCookie and status first calls init, which builds
 * the view and layout when none exists or when the registry's context for the display differs from
 * the remembered one; each rebuild adds another layout to the registry. show places the web view
 * with margins and fades it in, hide fades it out with a FadeOutListener, and a global layout
 * listener calls possiblyResizeChildOfContent to shrink the layout while the soft keyboard takes
 * space.
 */
package hr.zalritro.arthur.common;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.CookieManager;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

public class ArthurWebView {
	DisplayWebView mWebView;
	private final long mDisplayId;
	/**
	 * Held weakly so this object does not keep the context alive; a cleared reference returns null
	 * in init and forces a rebuild.
	 */
	private WeakReference<Context> mApp;
	private RelativeLayout mLayout;

	Animation mFadeIn = new AlphaAnimation(0.0f, 1.0f);
	Animation mFadeOut = new AlphaAnimation(1.0f, 0.0f);

	private int usableHeightPrevious;

	public ArthurWebView(long displayId) {
		super();
		mDisplayId = displayId;
		mApp = new WeakReference<>(WindowRegistry.getContext(mDisplayId));
		init();
	}

	private int computeUsableHeight() {
		Rect r = new Rect();
		mLayout.getWindowVisibleDisplayFrame(r);
		return (r.bottom - r.top);
	}

	private void init() {
		Context app = WindowRegistry.getContext(mDisplayId);

		if (mWebView == null || mApp.get() != app) {

			mFadeIn.setDuration(500);
			mFadeOut.setDuration(500);
			mApp = new WeakReference<>(app);
			mWebView = new DisplayWebView(app, mDisplayId);
			mWebView.setVisibility(View.GONE);
			mWebView.setFocusableInTouchMode(true);
			mLayout = new RelativeLayout(mApp.get());
			// The web view starts at zero size and stays GONE until show sets its bounds.
			mLayout.addView(mWebView, new RelativeLayout.LayoutParams(0, 0));
			mLayout.getViewTreeObserver().addOnGlobalLayoutListener(new WebViewLayoutListener(this));
			WindowRegistry.addView(mDisplayId, mLayout,
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	/**
	 * Acts only when the visible height changed since the last pass. A gap above a quarter of the
	 * root height is treated as a keyboard: root 2000 with visible 1200 gives a gap of 800 above
	 * 500, so height becomes 1200; visible 1900 gives a gap of 100, so height returns to 2000.
	 */
	final void possiblyResizeChildOfContent() {
		int usableHeightNow = computeUsableHeight();
		ViewGroup.LayoutParams layoutParams = mLayout.getLayoutParams();
		if (usableHeightNow != usableHeightPrevious) {
			int displayHeight = mLayout.getRootView().getHeight();
			int heightDifference = displayHeight - usableHeightNow;
			if (heightDifference > displayHeight / 4) {
				// keyboard probably just became visible
				layoutParams.height = displayHeight - heightDifference;
			} else {
				// keyboard probably just became hidden
				layoutParams.height = displayHeight;
			}
			mLayout.requestLayout();
			usableHeightPrevious = usableHeightNow;
		}
	}

	public void hide() {
		init();

		if (mWebView != null) {
			mFadeOut.setAnimationListener(new FadeOutListener(this));
			mWebView.startAnimation(mFadeOut);
		}
	}

	public void load(String url, long api_id) {
		init();

		if (mWebView != null) {
			mWebView.setApiId(api_id);
			mWebView.setBaseUrl(null);
			mWebView.loadUrl(url);
		}
	}

	public void loadHtml(String html, String baseURL, long api_id) {
		init();

		if (mWebView != null) {
			mWebView.setApiId(api_id);
			mWebView.setBaseUrl(baseURL);
			mWebView.loadDataWithBaseURL(baseURL, html, "text/html", null, null);
		}
	}

	public void setCookie(String url, String cookie) {
		CookieManager.getInstance().setCookie(url, cookie);
	}

	public void show(int x0, int y0, int x1, int y1) {
		init();
		if (mWebView != null) {
			// Clearing the remembered height makes the next layout pass recompute the keyboard
			// adjustment.
			usableHeightPrevious = 0;
			// Corners may come in either order.
			int left = Math.min(x0, x1);
			int right = Math.max(x0, x1);
			int top = Math.min(y0, y1);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();
			layoutParams.leftMargin = left;
			layoutParams.topMargin = top;
			// Example: corners (300,400) and (100,50) give left 100, top 50, width 200, height
			// 350.
			layoutParams.height = Math.max(y0, y1) - top;
			layoutParams.width = right - left;
			mWebView.setLayoutParams(layoutParams);
			mWebView.setVisibility(View.VISIBLE);
			mWebView.startAnimation(mFadeIn);
			mWebView.requestFocus();
		}
	}

	/**
	 * Reads mWebView directly without init, so it depends on the view built by the constructor.
	 */
	public int status() {
		return mWebView.status;
	}

}
