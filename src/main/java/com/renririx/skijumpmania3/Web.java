package com.renririx.skijumpmania3;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The game's web view. Its client hands address changes, finished pages and stopped loads to the
 * WebInterface.
 */
public class Web {
	public interface WebInterface {
		/**
		 * True when the app handled the address and the view must not load it.
		 */
		boolean shouldOverrideUrlLoading(String url);

		void onPageFinished(String url);

		/**
		 * The load of the address ended, finished or failed.
		 */
		void onLoadStopped(String url);
	}

	private WebView mWebView;

	public Web(Activity activity, final WebInterface webInterface) {
		mWebView = new WebView(activity);
		mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		((SkijumpApplication) activity.getApplication()).setAcceptCookies(mWebView);

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return webInterface.shouldOverrideUrlLoading(url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				webInterface.onPageFinished(url);
				webInterface.onLoadStopped(url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				webInterface.onLoadStopped(failingUrl);
			}
		});
	}

	public WebView getView() {
		return mWebView;
	}

	public void loadUrl(String url) {
		mWebView.loadUrl(url);
	}

	public void goBack() {
		mWebView.goBack();
	}

	public String getCurrentUrl() {
		return mWebView.getUrl();
	}

	public void onResume() {
		mWebView.onResume();
	}

	public void onPause() {
		mWebView.onPause();
	}

	/**
	 * An intent with an address, as from a link to the game, loads that address.
	 */
	public void onNewIntent(Intent intent) {
		Uri data = intent.getData();
		if (data != null) loadUrl(data.toString());
	}

	public void destroyView() {
		if (mWebView.getParent() != null) ((ViewGroup) mWebView.getParent()).removeView(mWebView);
		mWebView.destroy();
		mWebView = null;
	}
}
