// Plain stand-in for the Amazon Mobile Ads SDK: only what ActivityAdManager calls. No ad is served here.
package com.amazon.device.ads;

public interface Ad {
}
