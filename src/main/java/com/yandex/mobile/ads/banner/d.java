/*
 * Turns banner ad events into BannerAdEventListener callbacks run on the main thread, handing some
 * of them to b first. Each callback reads the listener when it runs, so one set or cleared after
 * posting is the one used.
 */
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdImpressionData;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.impl.ei1;
import com.yandex.mobile.ads.impl.h2;
import com.yandex.mobile.ads.impl.k4;
import com.yandex.mobile.ads.impl.m2;
import com.yandex.mobile.ads.impl.n3;
import com.yandex.mobile.ads.impl.o2;
import com.yandex.mobile.ads.impl.p3;
import com.yandex.mobile.ads.impl.w5;

public class d implements m2 {

    private final p3 b;
    private final Handler a = new Handler(Looper.getMainLooper());

    private BannerAdEventListener c;

    public d(Context context, n3 n) {
        b = new p3(context, n);
    }

    public void a(h2 h) {
        // Wraps h with the BANNER type before passing it to b.
        k4 k = new k4(w5.BANNER, h);
        b.b(k);
    }

    public void b(AdImpressionData data) {
        // Posting to the main looper runs the listener on the UI thread whichever thread calls.
        a.post(() -> {
            BannerAdEventListener c = this.c;
            if (null != c) {
                c.onImpression(data);
            }
        });
    }

    public void d() {
        // b is told synchronously, before the posted callback runs.
        b.a();
        a.post(() -> {
            BannerAdEventListener c = this.c;
            if (null != c) {
                c.onAdLoaded();
            }
        });
    }

    public void e() {
        a.post(() -> {
            BannerAdEventListener c = this.c;
            if (null != c) {
                c.onAdClicked();
                // One click reports both events, always in this order.
                c.onLeftApplication();
            }
        });
    }

    public void f() {
        a.post(() -> {
            BannerAdEventListener c = this.c;
            if (null != c) {
                c.onReturnedToApplication();
            }
        });
    }

    public void a(ei1.a_2 value) {
        b.a(value);
    }

    public void a(o2 o) {
        final String s = o.b();
        b.a(s);
        // o.b() goes to b and also becomes the error's second argument.
        final AdRequestError e = new AdRequestError(o.a(), o.b());
        a.post(() -> {
            BannerAdEventListener c = this.c;
            if (null != c) {
                c.onAdFailedToLoad(e);
            }
        });
    }

    void a(BannerAdEventListener c) {
        this.c = c;
    }
}
