/*
 * Builds its screen in code: a vertical layout with an icon view on top and a WebView that fills
 * the rest, fed from the intent's iconUrl and clickUrl extras. The icon is fetched and decoded on
 * a fetcher thread and then posted back to the UI thread, while the page loads in the meantime, so
 * neither waits for the other.
 */
package com.valvobex.features.apps;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valvobex.utils.ValvobexUrlFetcher;

/**
 * Shows a clicked ad's app: its icon, and under it its click URL in a WebView.
 */
public class ValvobexAppDiscoveryActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final ImageView iconView = new ImageView(this);
		layout.addView(iconView);
		WebView webView = new WebView(this);
		// A plain client keeps redirects in this WebView.
		webView.setWebViewClient(new WebViewClient());
		layout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		setContentView(layout);
		// If the fetch fails, the fetcher only logs it and never calls back, so the icon stays
		// empty.
		new ValvobexUrlFetcher(getIntent().getStringExtra("iconUrl"), new ValvobexUrlFetcher.ValvobexUrlResponseHandler() {
			public void handleResponse(ValvobexUrlFetcher fetcher, byte[] data) {
				// decodeByteArray gives null for bytes that are not an image, and
				// setImageBitmap(null) then leaves the view empty.
				final Bitmap icon = BitmapFactory.decodeByteArray(data, 0, data.length);
				// This callback runs on the fetcher's thread, and views may be touched only on the
				// UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						iconView.setImageBitmap(icon);
					}
				});
			}
		}).start();
		webView.loadUrl(getIntent().getStringExtra("clickUrl"));
	}

}
