// Stand-in for an ads SDK internal; only its nested type a_2 is named (by banner.d).
package com.yandex.mobile.ads.impl;

public class ei1 {

    public static final class a_2 {
    }
}
