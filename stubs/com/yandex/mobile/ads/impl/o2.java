// Stand-in for an ads SDK internal: a load error (code and description).
package com.yandex.mobile.ads.impl;

public class o2 {

    private final int a;
    private final String b;

    public o2(int a, String b) {
        this.a = a;
        this.b = b;
    }

    public int a() {
        return a;
    }

    public String b() {
        return b;
    }
}
