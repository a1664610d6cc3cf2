// Stand-in for the Mobclix SDK: only the members this game calls.
package com.mobclix.android.sdk;

/** a(view) reports a loaded ad, a(view, code) a failed one, b(view) a click. */
public interface MobclixAdViewListener {
	void a(MobclixAdView view);

	String a();

	void a(MobclixAdView view, int code);

	String b();

	void b(MobclixAdView view);

	boolean b(MobclixAdView view, int code);

	void a(MobclixAdView view, String text);
}
