// Stand-in for the Amazon In-App Purchasing SDK, not the real SDK: no registry serves it here.
// No user data is ever returned, so no UserData is made.
package com.amazon.device.iap.model;

public final class UserData {
    private String userId;
    private String marketplace;

    private UserData() {
    }

    public String getUserId() {
        return userId;
    }

    public String getMarketplace() {
        return marketplace;
    }
}
