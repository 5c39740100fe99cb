// Stand-in for Google Play Billing (com.android.billingclient:billing, not served by any registry):
// what a purchase flow is for.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class BillingFlowParams {
    public static final class ProductDetailsParams {
        private final ProductDetails productDetails;

        ProductDetailsParams(ProductDetails productDetails) {
            this.productDetails = productDetails;
        }

        ProductDetails getProductDetails() {
            return productDetails;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private ProductDetails productDetails;

            public Builder setProductDetails(ProductDetails productDetails) {
                this.productDetails = productDetails;
                return this;
            }

            /**
             * A null ProductDetails is accepted here, whereas the Play Billing library rejects it.
             */
            public ProductDetailsParams build() {
                return new ProductDetailsParams(productDetails);
            }
        }
    }

    private final List<ProductDetailsParams> list;

    BillingFlowParams(List<ProductDetailsParams> list) {
        this.list = list;
    }

    List<ProductDetailsParams> getProductDetailsParamsList() {
        return list;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private List<ProductDetailsParams> list = new ArrayList<ProductDetailsParams>();

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) {
            this.list = new ArrayList<ProductDetailsParams>(list);
            return this;
        }

        /**
         * An empty list builds here, whereas Play Billing rejects a flow with no product details.
         */
        public BillingFlowParams build() {
            return new BillingFlowParams(list);
        }
    }
}
