// Stand-in for the Yandex ads SDK's BannerAdView: with no ad network, every load fails through d
// and the view stays empty.
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.impl.h2;
import com.yandex.mobile.ads.impl.n3;
import com.yandex.mobile.ads.impl.o2;

public class BannerAdView extends FrameLayout {

    private static final int NETWORK_ERROR = 3;

    private final n3 a = new n3();
    private final d b;

    public BannerAdView(Context context) {
        this(context, null);
    }

    public BannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        b = new d(context, a);
    }

    public void setAdUnitId(String adUnitId) {
        a.a(adUnitId);
    }

    public void setAdSize(AdSize adSize) {
        a.a(adSize);
    }

    public void loadAd(AdRequest adRequest) {
        b.a(new h2(adRequest));
        // Always fails here; the real SDK fetches an ad.
        b.a(new o2(NETWORK_ERROR, "No ad network"));
    }
}
