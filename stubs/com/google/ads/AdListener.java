// Stand-in for the AdMob SDK: only the members this game calls.
package com.google.ads;

/** a(Ad) reports a loaded ad, a(Ad, ErrorCode) a failed one; b, c, d are the other ad events. */
public interface AdListener {
	void a(Ad ad);

	void a(Ad ad, AdRequest.ErrorCode error);

	void b(Ad ad);

	void c(Ad ad);

	void d(Ad ad);
}
