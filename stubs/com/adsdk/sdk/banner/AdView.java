// Plain stand-in for the MobFox ad SDK: only what ActivityAdManager calls. No ad is served here.
// Every load reports noAdFound() to the listener.
package com.adsdk.sdk.banner;

import android.content.Context;
import android.view.View;

import com.adsdk.sdk.AdListener;

public class AdView extends View {

	private AdListener mListener;

	public AdView(Context context, String requestURL, String publisherId,
			boolean includeLocation, boolean testMode) {
		super(context);
	}

	public void setAdspaceWidth(int width) {
	}

	public void setAdspaceHeight(int height) {
	}

	public void setAdspaceStrict(boolean strict) {
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	public void loadNextAd() {
		if (mListener != null) {
			mListener.noAdFound();
		}
	}

	public void pause() {
	}

	public void resume() {
	}
}
