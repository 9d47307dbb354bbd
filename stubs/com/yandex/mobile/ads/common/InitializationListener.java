// Stand-in for the Yandex ads SDK's InitializationListener.
package com.yandex.mobile.ads.common;

public interface InitializationListener {

    void onInitializationCompleted();
}
