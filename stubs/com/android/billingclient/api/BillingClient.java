// Stand-in for the Play billing library's BillingClient. There is no store here: it answers unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    private static String ownedForTest;

    /** For tests only: from now on queries find productId owned; null owns nothing again. */
    public static void setOwnedForTest(String productId) {
        ownedForTest = productId;
    }

    private final Handler a = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener b;

    private BillingClient(PurchasesUpdatedListener b) {
        this.b = b;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener a;

        public Builder setListener(PurchasesUpdatedListener a) {
            this.a = a;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(a);
        }
    }

    public void startConnection(BillingClientStateListener l) {
        // Setup always reports OK one main-looper turn later here, while the library can fail
        // setup or report a disconnect.
        a.post(() -> l.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    /**
     * The product type in params is ignored.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        final List<Purchase> list = new ArrayList<>();
        if (ownedForTest != null) {
            list.add(new Purchase(ownedForTest));
        }
        a.post(() -> l.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), list));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        final List<ProductDetails> list = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.a) {
            // Every requested id comes back as a product, while the library returns only products
            // the store knows.
            list.add(new ProductDetails(p.a));
        }
        a.post(() -> l.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), list));
    }

    // The flow opens nothing and ends as if the user cancelled it.
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        a.post(() -> b.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        return new BillingResult(BillingResponseCode.OK);
    }
}
