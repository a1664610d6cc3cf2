// Stand-in for the AdMob SDK: only the members this game calls.
package com.google.ads;

public interface Ad {
}
