// Stand-in for the Google Mobile Ads SDK (play-services-ads), not the real SDK: no registry serves it here.
// A view group a layout can hold; it holds nothing, so it takes no room, and loadAd loads nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
