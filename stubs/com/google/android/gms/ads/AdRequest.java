// Stand-in for the Google Mobile Ads SDK (play-services-ads), not the real SDK: no registry serves it here.
// Only the members the app calls; a request carries nothing.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
