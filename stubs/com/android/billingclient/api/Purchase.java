// Stand-in for the billing library's Purchase; made only for a product a test marked owned.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final String a;

    Purchase(String a) {
        this.a = a;
    }

    public String getOrderId() {
        return null;
    }

    public List<String> getProducts() {
        return Collections.singletonList(a);
    }

    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }
}
