// Stand-in for the Amazon In-App Purchasing SDK, not the real SDK: no registry serves it here.
// Always NOT_SUPPORTED, with no products.
package com.amazon.device.iap.model;

import java.util.Collections;
import java.util.Map;

public final class ProductDataResponse {
    /**
     * The SDK also has FAILED.
     */
    public enum RequestStatus { SUCCESSFUL, NOT_SUPPORTED }

    public RequestStatus getRequestStatus() {
        return RequestStatus.NOT_SUPPORTED;
    }

    public Map<String, Product> getProductData() {
        return Collections.emptyMap();
    }
}
