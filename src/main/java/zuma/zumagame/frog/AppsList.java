/*
 * Opens a web page in a WebView and hands links that are not web links to other apps.
 */
package zuma.zumagame.frog;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the featured apps page named by the extra "url". Links the page can't load itself, such as
 * market://, open with ACTION_VIEW.
 */
public class AppsList extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appslist);
		WebView webView = (WebView) findViewById(R.id.webView);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Both http and https links load in the page itself.
				if (url.startsWith("http")) {
					return false;
				}
				try {
					// If no app handles the link, the error is ignored, and returning true still
					// keeps the WebView from loading it.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (Exception e) {
				}
				return true;
			}
		});
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
