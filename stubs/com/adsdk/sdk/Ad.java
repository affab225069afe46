// Plain stand-in for the MobFox ad SDK: only what ActivityAdManager calls. No ad is served here.
package com.adsdk.sdk;

public interface Ad {
}
