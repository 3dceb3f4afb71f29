// Stand-in for the Amazon In-App Purchasing SDK, not the real SDK: no registry serves it here.
// No receipt is ever returned, so no Receipt is made.
package com.amazon.device.iap.model;

public final class Receipt {
    private String sku;
    private String receiptId;

    private Receipt() {
    }

    public String getSku() {
        return sku;
    }

    public String getReceiptId() {
        return receiptId;
    }
}
