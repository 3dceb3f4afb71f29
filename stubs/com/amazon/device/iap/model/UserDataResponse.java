// Stand-in for the Amazon In-App Purchasing SDK, not the real SDK: no registry serves it here.
// Always NOT_SUPPORTED, with no user data.
package com.amazon.device.iap.model;

public final class UserDataResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    public RequestStatus getRequestStatus() {
        return RequestStatus.NOT_SUPPORTED;
    }

    public UserData getUserData() {
        return null;
    }
}
