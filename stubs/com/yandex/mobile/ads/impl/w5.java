// Stand-in for an ads SDK internal: the ad types.
package com.yandex.mobile.ads.impl;

public enum w5 {
    BANNER
}
