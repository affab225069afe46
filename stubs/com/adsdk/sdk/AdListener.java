// Plain stand-in for the MobFox ad SDK: only what ActivityAdManager calls. No ad is served here.
package com.adsdk.sdk;

public interface AdListener {

	void adLoadSucceeded(Ad ad);

	void noAdFound();

	void adShown(Ad ad, boolean fullUI);

	void adClicked();

	void adClosed(Ad ad, boolean completed);
}
