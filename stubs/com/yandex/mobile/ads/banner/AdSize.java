// Stand-in for the Yandex ads SDK's AdSize.
package com.yandex.mobile.ads.banner;

import android.view.ViewGroup;

public class AdSize {

    public static final AdSize FULL_SCREEN = new AdSize(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);

    private final int a;
    private final int b;

    private AdSize(int a, int b) {
        this.a = a;
        this.b = b;
    }

    public static AdSize flexibleSize(int width, int height) {
        return new AdSize(width, height);
    }

    public int getWidth() {
        return a;
    }

    public int getHeight() {
        return b;
    }
}
