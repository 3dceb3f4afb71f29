// Stand-in for the Amazon In-App Purchasing SDK, not the real SDK: no registry serves it here.
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    /**
     * Only FULFILLED; the SDK also has UNAVAILABLE.
     */
    FULFILLED
}
