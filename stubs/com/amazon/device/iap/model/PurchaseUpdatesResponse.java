// Stand-in for the Amazon In-App Purchasing SDK, not the real SDK: no registry serves it here.
// Always NOT_SUPPORTED, with no receipts and nothing more to fetch.
package com.amazon.device.iap.model;

import java.util.Collections;
import java.util.List;

public final class PurchaseUpdatesResponse {
    /**
     * The SDK also has FAILED.
     */
    public enum RequestStatus { SUCCESSFUL, NOT_SUPPORTED }

    public RequestStatus getRequestStatus() {
        return RequestStatus.NOT_SUPPORTED;
    }

    public List<Receipt> getReceipts() {
        return Collections.emptyList();
    }

    public boolean hasMore() {
        return false;
    }
}
