package com.evtedor.arosiring;

import android.content.Context;

import com.appbrain.InterstitialBuilder;
import com.appbrain.InterstitialListener;

/**
 * Shows AppBrain interstitials, the fallback when AdMob has none loaded.
 */
public class AppBrainManager {

    private static AppBrainManager mInstance;

    private AppBrainManager() {
    }

    public static AppBrainManager getInstance(Context context) {
        if (mInstance == null)
            mInstance = new AppBrainManager();
        return mInstance;
    }

    //The listener may be null when nothing has to follow the ad
    public void showAppBrainInterstitialAd(final IInterstitialListener listener, Context context) {
        boolean shown = InterstitialBuilder.create().setListener(new InterstitialListener() {
            @Override
            public void onDismissed(boolean clicked) {
                if (listener != null)
                    listener.onAdClosed();
            }
        }).show(context);
        if (!shown && listener != null)
            listener.onAdNotLoaded();
    }

    public interface IInterstitialListener {
        void onAdClosed();

        void onAdNotLoaded();
    }
}
