// Stand-in for the billing library's ProductDetails.
package com.android.billingclient.api;

public class ProductDetails {

    private final String a;

    ProductDetails(String a) {
        this.a = a;
    }

    public String getProductId() {
        return a;
    }
}
