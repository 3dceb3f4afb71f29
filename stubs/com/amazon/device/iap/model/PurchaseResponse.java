// Stand-in for the Amazon In-App Purchasing SDK, not the real SDK: no registry serves it here.
// Always NOT_SUPPORTED, with no receipt.
package com.amazon.device.iap.model;

public final class PurchaseResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED }

    public RequestStatus getRequestStatus() {
        return RequestStatus.NOT_SUPPORTED;
    }

    public Receipt getReceipt() {
        return null;
    }
}
