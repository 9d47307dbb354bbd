// Stand-in for an ads SDK internal: the banner load listener that banner.d implements.
package com.yandex.mobile.ads.impl;

public interface m2 {

    void a(h2 h);

    void a(o2 o);
}
