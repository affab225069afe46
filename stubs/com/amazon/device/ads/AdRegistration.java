// Plain stand-in for the Amazon Mobile Ads SDK: only what ActivityAdManager calls. No ad is served here.
package com.amazon.device.ads;

public class AdRegistration {

	public static void setAppKey(String appKey) {
	}

	public static void enableLogging(boolean enable) {
	}

	public static void enableTesting(boolean enable) {
	}
}
