// Stand-in for the AppBrain SDK (an ad service that can't be had here): with no ad server, show()
// never has an interstitial to present and answers false.
package com.appbrain;

import android.content.Context;

public class InterstitialBuilder {

    private InterstitialListener mListener;

    public static InterstitialBuilder create() {
        return new InterstitialBuilder();
    }

    public InterstitialBuilder setListener(InterstitialListener listener) {
        mListener = listener;
        return this;
    }

    public boolean show(Context context) {
        return false;
    }
}
