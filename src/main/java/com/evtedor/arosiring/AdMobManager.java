/*
 * Keeps one AdMob interstitial for a single ad unit id and starts loading it as soon as it is
 * built. When the ad is closed it loads the next one and tells the listener from the latest show.
 * Asking for a different ad unit id replaces the whole instance.
 */
package com.evtedor.arosiring;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Keeps one AdMob interstitial loading and shows it on request.
 */
public class AdMobManager {

    /**
     * The single shared instance; getInstance replaces it whenever it is asked for a different ad
     * unit id.
     */
    private static AdMobManager mInstance;

    private InterstitialAd mInterstitialAd;
    private String mInterstitialId;
    private IInterstitialListener mListener;

    private AdMobManager(Context context, String interstitialId) {
        mInterstitialId = interstitialId;
        mInterstitialAd = new InterstitialAd(context);
        mInterstitialAd.setAdUnitId(interstitialId);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // The next interstitial starts loading as soon as this one is closed.
                loadInterstitialAd();
                if (mListener != null)
                    mListener.onAdClosed();
            }
        });
        loadInterstitialAd();
    }

    /**
     * Compares the stored id, so a call with a new id builds a fresh ad and starts its load. The
     * application context keeps the static instance from holding an activity.
     */
    public static AdMobManager getInstance(Context context, String interstitialId) {
        if (mInstance == null || !mInstance.mInterstitialId.equals(interstitialId))
            mInstance = new AdMobManager(context.getApplicationContext(), interstitialId);
        return mInstance;
    }

    private void loadInterstitialAd() {
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * The listener is kept only when an ad is actually shown. When no ad is loaded, the caller
     * hears onAdNotLoaded at once and a new load begins.
     */
    public void showInterstitialAd(IInterstitialListener listener) {
        if (mInterstitialAd.isLoaded()) {
            mListener = listener;
            mInterstitialAd.show();
        } else {
            listener.onAdNotLoaded();
            loadInterstitialAd();
        }
    }

    public interface IInterstitialListener {
        void onAdClosed();

        void onAdNotLoaded();
    }
}
