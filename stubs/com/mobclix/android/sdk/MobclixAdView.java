// Stand-in for the Mobclix SDK: a plain banner View that serves no ads. Asked to load, it reports a
// successful load to its listener a moment later on the main looper.
package com.mobclix.android.sdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MobclixAdView extends TextView {
	private MobclixAdViewListener listener;

	public MobclixAdView(Context context, int width, int height) {
		super(context);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		float density = context.getResources().getDisplayMetrics().density;
		setLayoutParams(new FrameLayout.LayoutParams((int) (width * density), (int) (height * density),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
	}

	public void a(MobclixAdViewListener listener) {
		this.listener = listener;
	}

	/** Loads the banner. */
	public void d() {
		// Fetches nothing and never calls a(view, code); the SDK fetches an ad and can report a
		// failure.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.a(MobclixAdView.this);
				}
			}
		}, 100);
	}
}
