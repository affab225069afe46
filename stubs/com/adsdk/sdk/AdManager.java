// Plain stand-in for the MobFox ad SDK: only what ActivityAdManager calls. No ad is served here.
package com.adsdk.sdk;

public class AdManager {

	public boolean isAdLoaded() {
		return false;
	}

	public void showAd() {
	}
}
