// Stand-in for the billing library's QueryProductDetailsParams.
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsParams {

    final List<Product> a;

    private QueryProductDetailsParams(List<Product> a) {
        this.a = a;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private List<Product> a;

        public Builder setProductList(List<Product> a) {
            this.a = a;
            return this;
        }

        public QueryProductDetailsParams build() {
            return new QueryProductDetailsParams(a);
        }
    }

    public static final class Product {

        final String a;

        private Product(String a) {
            this.a = a;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private String a;

            public Builder setProductId(String a) {
                this.a = a;
                return this;
            }

            /**
             * The type is dropped, and build() checks nothing, while the library's Product.build()
             * throws when the id or type is missing.
             */
            public Builder setProductType(String productType) {
                return this;
            }

            public Product build() {
                return new Product(a);
            }
        }
    }
}
