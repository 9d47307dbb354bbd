// Stand-in for an ads SDK internal: an ad request paired with its ad type.
package com.yandex.mobile.ads.impl;

public class k4 {

    private final w5 a;
    private final h2 b;

    public k4(w5 a, h2 b) {
        this.a = a;
        this.b = b;
    }
}
