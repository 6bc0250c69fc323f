package app.valberex.browser.listeners;

import android.os.Handler;

import app.valberex.browser.MainActivity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;

/**
 * Reacts to the interstitial ad's lifecycle by recording an outcome in the activity's
 * interstitialState and then re-applying its current view state. A loaded ad sets 1 after a delay,
 * and an error sets -1 at once.
 */
public class InterstitialAdHandler implements InterstitialAdListener {
    private final MainActivity activity;

    public InterstitialAdHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {
    }

    @Override
    public void onAdLoaded(Ad ad) {
        // The ad is shown as soon as it loads, before interstitialState changes.
        this.activity.interstitialAd.show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // interstitialState becomes 1 only 1500 ms after the show call.
                InterstitialAdHandler.this.activity.interstitialState = 1;
                // setViewState runs only when viewState is above 1, passing the same value so it
                // runs again under the new interstitialState.
                if (InterstitialAdHandler.this.activity.viewState > 1) {
                    InterstitialAdHandler.this.activity.setViewState(InterstitialAdHandler.this.activity.viewState);
                }
            }
        }, 1500);
    }

    @Override
    public void onInterstitialDismissed(Ad ad) {

    }

    @Override
    public void onError(Ad ad, AdError adError) {
        // A failed load marks the state -1 with no delay.
        this.activity.interstitialState = -1;
        if (this.activity.viewState > 1) {
            this.activity.setViewState(this.activity.viewState);
        }
    }

    @Override
    public void onAdClicked(Ad ad) {
    }

    @Override
    public void onLoggingImpression(Ad ad) {
    }
}
