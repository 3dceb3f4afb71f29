// Stand-in for the Google Mobile Ads SDK (play-services-ads), not the real SDK: no registry serves it here.
// A view a layout can hold; it shows nothing and loadAd loads nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
