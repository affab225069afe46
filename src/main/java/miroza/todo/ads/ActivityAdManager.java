package miroza.todo.ads;

import android.content.Context;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.adsdk.sdk.AdManager;
import com.adsdk.sdk.banner.AdView;
import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;

public class ActivityAdManager {

	private static final String TAG = "ActivityAdManager";
	private final boolean AMAZON_TESTMODE = false;
	private final boolean MOBFOX_TESTMODE = false;
	private AD_TYPE mCurrentAd = AD_TYPE.AMAZON;
	private long mAdRefreshed = 0;

	private final AdLayout mAmazonAdView;
	private final AdTargetingOptions mAdOptions;

	private AdManager mMobFoxManager;
	private final AdView mMobFoxView;

	private enum AD_TYPE {
		AMAZON, MOBFOX
	}

	/**
	 * Expects adView to be an AdLayout that already sits in a ViewGroup parent, since the MobFox
	 * view is inserted into that same parent. The Amazon ad is tried first, and MobFox only takes
	 * over after an Amazon load fails.
	 */
	public ActivityAdManager(Context context, View adView,
			String amazonAppKey, String mobFoxKey) {
		mAmazonAdView = (AdLayout) adView;

		// Create a targeting object and set location.
		mAdOptions = new AdTargetingOptions();
		mAdOptions.enableGeoLocation(true);

		AdRegistration.setAppKey(amazonAppKey);

		AdRegistration.enableLogging(false);
		AdRegistration.enableTesting(AMAZON_TESTMODE);

		mAmazonAdView.setListener(new AmazonAdListener());

		// Mobfox ad
		Uri.Builder mobFoxURIBuilder = new Uri.Builder();
		mobFoxURIBuilder.scheme("http").authority("my.mobfox.com")
				.path("request.php").appendQueryParameter("m", "live")
				.appendQueryParameter("c_mraid", "1")
				.appendQueryParameter("allow_mr", "1");
		String mobFoxURI = mobFoxURIBuilder.build().toString();
		mMobFoxView = new com.adsdk.sdk.banner.AdView(context, mobFoxURI,
				mobFoxKey, true, MOBFOX_TESTMODE);
		FrameLayout.LayoutParams mobFoxAdParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT,
				Gravity.CENTER);
		mMobFoxView.setLayoutParams(mobFoxAdParams);
		// Set Padding around AdView for Mobfox.
		DisplayMetrics displayMetrics = context.getResources()
				.getDisplayMetrics();
		// Converts 16 dp to pixels, rounding to nearest: density 1.5 gives 24.5, which truncates
		// to 24.
		int pad = (int) (16 * displayMetrics.density + 0.5f);
		mMobFoxView.setPadding(pad, 0, pad, 0);

		float screenWidthDp = displayMetrics.widthPixels
				/ displayMetrics.density;
		float screenHeightDp = displayMetrics.heightPixels
				/ displayMetrics.density;
		int adSpaceWidth = 300;
		int adSpaceHeight = 250; // Default AdSpace Size for modern device.
		// Width is checked before height, so a short screen always ends up with 320x50. For
		// example, density 2.0 at 1536x900 pixels gives 768x450 dp: the width check picks 728x90,
		// then the height check overrides it with 320x50.
		if (screenWidthDp >= 728) {
			adSpaceWidth = 728;
			adSpaceHeight = 90;
		}
		if (screenHeightDp <= 480) {
			// LDPI and very small devices
			adSpaceWidth = 320;
			adSpaceHeight = 50;
		}
		mMobFoxView.setAdspaceHeight(adSpaceHeight);
		mMobFoxView.setAdspaceWidth(adSpaceWidth);
		mMobFoxView.setAdspaceStrict(false); // adSpace not strict

		mMobFoxView.setAdListener(new MobFoxAdListerner());

		// Insert Mobfox AD unit into Layout
		int index = ((ViewGroup) mAmazonAdView.getParent())
				.indexOfChild(mAmazonAdView);
		((ViewGroup) mAmazonAdView.getParent()).addView(mMobFoxView, index);
	}

	public void onResume() {
		// Resume Mobfox AD Loader management
		if (mCurrentAd == AD_TYPE.MOBFOX) {
			mMobFoxView.resume();
		}

		// Ads are refreshed more than 5min ago, reload ad.
		if (mAdRefreshed < (System.currentTimeMillis() - DateUtils.MINUTE_IN_MILLIS * 5)) {
			// Reset Time
			mAdRefreshed = System.currentTimeMillis();

			switch (mCurrentAd) {
			case AMAZON:
				mAmazonAdView.loadAd(mAdOptions);
				break;

			case MOBFOX:
				mMobFoxView.loadNextAd();
				break;

			default:
				break;
			}
		}
	}

	public void onPause() {
		// Pause Mobfox AD Loader management
		mMobFoxView.pause();
	}

	final public class AmazonAdListener implements AdListener {
		// Ad has been loaded successfully, show ad, disable Mobfox ad.
		@Override
		public void onAdLoaded(final Ad ad, final AdProperties adProperties) {
			mAmazonAdView.setVisibility(View.VISIBLE);
			mMobFoxView.setVisibility(View.GONE);
		}

		// Hide Amazon ad, switch to Mobfox ad and load it.
		@Override
		public void onAdFailedToLoad(final Ad ad, final AdError error) {
			Log.d(TAG, "AmazonAdListener.onAdFailedToLoad()");
			mAmazonAdView.setVisibility(View.GONE);

			// This stays MOBFOX until noAdFound switches it back, so the Amazon ad is not reloaded
			// before then.
			mCurrentAd = AD_TYPE.MOBFOX;
			mMobFoxView.resume();
			mMobFoxView.loadNextAd();
		}

		@Override
		public void onAdExpanded(final Ad ad) {
		}

		@Override
		public void onAdCollapsed(final Ad ad) {
		}

		@Override
		public void onAdDismissed(final Ad ad) {
		}
	}

	final public class MobFoxAdListerner implements
			com.adsdk.sdk.AdListener {
		// Ad has been loaded successfully, show ad, disable Amazon ad.
		@Override
		public void adLoadSucceeded(com.adsdk.sdk.Ad ad) {
			if (mCurrentAd == AD_TYPE.MOBFOX) {
				if ((mMobFoxManager != null) && mMobFoxManager.isAdLoaded()) {
					mMobFoxManager.showAd();
				}
				mMobFoxView.setVisibility(View.VISIBLE);
				mAmazonAdView.setVisibility(View.GONE);				
			} else {
				mMobFoxView.setVisibility(View.GONE);
				
				// Don't load, just keep it paused. resume on next mobfox try.
				mMobFoxView.pause();
			}
		}

		// No Mobfox ad available, hide it and switch back to Amazon ad.
		@Override
		public void noAdFound() {
			Log.d(TAG, "MobFoxAdListerner.noAdFound()");
			mMobFoxView.setVisibility(View.GONE);
			mCurrentAd = AD_TYPE.AMAZON;
						
			mMobFoxView.pause();
		}

		@Override
		public void adShown(com.adsdk.sdk.Ad ad, boolean fullUI) {
		}

		@Override
		public void adClicked() {
		}

		@Override
		public void adClosed(com.adsdk.sdk.Ad ad, boolean completed) {
		}

	}

}
