// Stand-in for the ad service's banner view: no ad is fetched or shown. It is a plain grey View
// that the layouts inflate, and it becomes visible once an ad request is "loaded".
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        setVisibility(VISIBLE);
    }
}
