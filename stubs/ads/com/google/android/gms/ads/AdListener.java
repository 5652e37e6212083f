// Stand-in for the ad service's listener (com.google.android.gms.ads), which is not rebuilt here.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
