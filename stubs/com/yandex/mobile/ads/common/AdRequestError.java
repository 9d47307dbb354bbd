// Stand-in for the Yandex ads SDK's AdRequestError.
package com.yandex.mobile.ads.common;

public class AdRequestError {

    private final int a;
    private final String b;

    public AdRequestError(int a, String b) {
        this.a = a;
        this.b = b;
    }
}
