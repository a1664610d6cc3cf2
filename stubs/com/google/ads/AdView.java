// Stand-in for the AdMob SDK: a plain banner View that serves no ads. Asked to load, it reports a
// successful load to its listener a moment later on the main looper.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends TextView implements Ad {
	private AdListener listener;

	public AdView(Activity activity, AdSize size, String publisherId) {
		super(activity);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.LTGRAY);
		float density = activity.getResources().getDisplayMetrics().density;
		setLayoutParams(new FrameLayout.LayoutParams((int) (size.width * density),
				(int) (size.height * density), Gravity.TOP | Gravity.CENTER_HORIZONTAL));
	}

	/** Loads the banner. */
	public void a(AdRequest request) {
		// Ignores the request and never calls the failure callback; the SDK fetches an ad and can
		// report a failure.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.a(AdView.this);
				}
			}
		}, 100);
	}

	public void a(AdListener listener) {
		this.listener = listener;
	}

	/** Destroys the banner. */
	public void a() {
		listener = null;
	}
}
