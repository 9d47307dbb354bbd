// Stand-in for the Yandex ads SDK's AdRequest.
package com.yandex.mobile.ads.common;

public class AdRequest {

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
