// Stand-in for the ad service's listener (the ad service is not served by the registries reached
// here): the two answers that a banner's load gives.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad( int error_code ) {
    }
}
