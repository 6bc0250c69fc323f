// Stand-in for the ad network's SDK (com.facebook.ads): an ad service is not rebuilt here.
// It holds only the members this app calls.
package com.facebook.ads;

/**
 * Extends nothing here; the SDK's version extends AdListener.
 */
public interface InterstitialAdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);

    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
