/*
 * An activity whose whole content is one WebView, loading an address taken from its starting
 * intent.
 */
package com.oblania.app;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Shows the web page whose address comes in the "url" extra. */
public class Webapp extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webapp);
		WebView webView = findViewById(R.id.webview);
		// A plain WebViewClient keeps link taps inside this WebView instead of handing them to
		// another browser app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
