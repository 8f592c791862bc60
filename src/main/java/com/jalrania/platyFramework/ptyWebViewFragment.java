/*
 * Hosts a WebView with a progress bar inside a fragment. Subclasses can intercept navigation
 * through ptyShouldOverrideUrlLoading, and can swap the layout through contentViewId.
 * onViewCreated looks up both views, enables JavaScript, starts cookie syncing and installs the
 * page and chrome clients. The clients keep the progress bar in step with page loads, and
 * onDestroyView destroys the WebView.
 */
package com.jalrania.platyFramework;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class ptyWebViewFragment extends ptyFragment {
	/**
	 * Public so hosts and subclasses can load pages. It is assigned only in onViewCreated, so it
	 * is null before that.
	 */
	public WebView webView;
	ProgressBar progressBar;

	/**
	 * Hook for subclasses: returning true consumes the URL. The default false passes it to
	 * WebViewClient's own handling, which lets the WebView load it.
	 */
	public boolean ptyShouldOverrideUrlLoading(WebView view, String url) {
		return false;
	}

	// OVERRIDE begin ------------------------------------------------------------------------------------------------------------
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no container, no view is inflated and onViewCreated does not run, so webView and
		// progressBar stay unset.
		if (container == null) {
			return null;
		}
		// fragment별로 다를 수 있기 때문에 contentViewId 설정이 있으면 이것을 쓴다
		return inflater.inflate(this.contentViewId != 0 ? this.contentViewId : R.layout.pty_fragment_webview, container, false);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// After destroy, the WebView must not be used again; a new view creation assigns a fresh
		// one.
		this.webView.destroy();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	@SuppressWarnings("deprecation")
	@SuppressLint("SetJavaScriptEnabled")
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Any custom contentViewId layout must contain both ids, or these lookups return null and
		// the calls below throw.
		this.progressBar = (ProgressBar) view.findViewById(R.id.ptyWebViewProgressBar);
		this.webView = (WebView) view.findViewById(R.id.ptyWebView);
		this.webView.getSettings().setJavaScriptEnabled(true);

		CookieManager cookieManager = CookieManager.getInstance();

		// CookieSyncManager.getInstance throws IllegalStateException unless
		// CookieSyncManager.createInstance ran earlier in the process.
		CookieSyncManager.getInstance().startSync();

		this.webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				Log.d("Facebook-Util", "BoardListFragment :: onPageFinished() URL = " + url);
				// Flushes cookies to persistent storage after every finished page, so a session
				// survives the process.
				CookieSyncManager.getInstance().sync();
				// INVISIBLE rather than GONE keeps the bar's space in the layout, so the page does
				// not shift between loads.
				progressBar.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String url) {
				ptyDebug("shouldOverrideUrlLoading() URL = " + url);
				// The subclass hook is asked first; only when it declines does the default
				// handling apply.
				if (ptyShouldOverrideUrlLoading(view, url)) {
					return true;
				} else {
					return super.shouldOverrideUrlLoading(view, url);
				}
			}
		});

		this.webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
				Log.d("Facebook-Util", "WebView - onJsConfirm. apiUrl = " + url + ", message = " + message);
				// Returning false leaves the confirm dialog to the WebView's default behaviour.
				return false;
			}

			@Override
			public void onProgressChanged(WebView view, int progress) {
				Log.d("platyFramework", "ptyWebViewFragment::onProgresChanged. progress = " + progress);
				// The WebView reports progress from 0 to 100, and this value goes straight into
				// the bar.
				progressBar.setProgress(progress);
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				// Alerts are confirmed without showing anything. Returning true marks the alert as
				// handled, so the page script continues as if OK were pressed.
				result.confirm();
				return true;
			}
		});

		// HONEYCOMB is API 11, so any device at that level or above gets a hardware layer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Log.d("platyFramework", "ptyWebViewFragment::onViewCreated() layer to LAYER_TYPE_HARDWARE");
			this.webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
		} else {
			Log.d("platyFramework", "ptyWebViewFragment::onViewCreated() layer to LAYER_TYPE_SOFTWARE");
			this.webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		}
	}
	// OVERRIDE end --------------------------------------------------------------------------------------------------------------
}
