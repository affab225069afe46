// Plain stand-in for the Amazon Mobile Ads SDK: only what ActivityAdManager calls. No ad is served here.
// A layout inflates it, hence the (Context, AttributeSet) constructor; every load fails at once.
package com.amazon.device.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdLayout extends FrameLayout implements Ad {

	private AdListener mListener;

	public AdLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(AdListener listener) {
		mListener = listener;
	}

	public void loadAd(AdTargetingOptions options) {
		if (mListener != null) {
			mListener.onAdFailedToLoad(this, new AdError("No ad: no network here"));
		}
	}
}
