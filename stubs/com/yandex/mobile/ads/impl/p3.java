// Stand-in for an ads SDK internal: the load reporter of a banner; it only writes to the log.
package com.yandex.mobile.ads.impl;

import android.content.Context;
import android.util.Log;

public class p3 {

    private static final String TAG = "YandexMobileAds";

    private final n3 a;

    public p3(Context context, n3 a) {
        this.a = a;
    }

    public void b(k4 k) {
        Log.d(TAG, "load " + a.a());
    }

    public void a() {
        Log.d(TAG, "loaded " + a.a());
    }

    public void a(String s) {
        Log.d(TAG, "failed " + a.a() + ": " + s);
    }

    public void a(ei1.a_2 value) {
    }
}
