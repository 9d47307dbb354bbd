// Stand-in for an ads SDK internal: an ad request as the loader takes it.
package com.yandex.mobile.ads.impl;

import com.yandex.mobile.ads.common.AdRequest;

public class h2 {

    private final AdRequest a;

    public h2(AdRequest a) {
        this.a = a;
    }
}
