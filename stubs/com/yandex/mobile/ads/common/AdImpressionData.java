// Stand-in for the Yandex ads SDK's AdImpressionData (never made here: no ad is shown).
package com.yandex.mobile.ads.common;

public interface AdImpressionData {
}
