// Stand-in for the Yandex ads SDK's MobileAds. There is no ad network here.
package com.yandex.mobile.ads.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MobileAds {

    public static void initialize(Context context, InitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onInitializationCompleted);
    }

    /**
     * Ignored here, unlike the SDK.
     */
    public static void setUserConsent(boolean consent) {
    }
}
