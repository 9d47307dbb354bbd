// Stand-in for an ads SDK internal: a banner's settings (ad unit id and size).
package com.yandex.mobile.ads.impl;

import com.yandex.mobile.ads.banner.AdSize;

public class n3 {

    private String a;
    private AdSize b;

    public void a(String a) {
        this.a = a;
    }

    public void a(AdSize b) {
        this.b = b;
    }

    public String a() {
        return a;
    }
}
