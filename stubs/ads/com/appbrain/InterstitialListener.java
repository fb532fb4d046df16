// Stand-in for the AppBrain SDK (an ad service that can't be had here): only what the app calls.
package com.appbrain;

public interface InterstitialListener {

    void onDismissed(boolean clicked);
}
