// Stand-in for the AdMob SDK: only the members this game calls.
package com.google.ads;

public class AdRequest {
	public enum ErrorCode {
		/**
		 * The SDK's enum has more codes.
		 */
		NO_FILL, NETWORK_ERROR
	}
}
