// Stand-in for the billing library's BillingResult.
package com.android.billingclient.api;

public class BillingResult {

    private final int a;

    BillingResult(int a) {
        this.a = a;
    }

    public int getResponseCode() {
        return a;
    }
}
