// Stand-in for the Amazon In-App Purchasing SDK, not the real SDK: no registry serves it here.
// No product data is ever returned, so no Product is made.
package com.amazon.device.iap.model;

/**
 * Only getSku; the SDK Product carries more fields.
 */
public final class Product {
    private String sku;

    private Product() {
    }

    public String getSku() {
        return sku;
    }
}
