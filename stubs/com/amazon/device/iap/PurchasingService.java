// Stand-in for the Amazon In-App Purchasing SDK, not the real SDK: no registry serves it here.
// It always answers unpaid: every request is answered NOT_SUPPORTED, with no product and no receipt.
// As in the SDK, each answer goes to the registered listener later, on the main thread.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Set;

public final class PurchasingService {
    public static final boolean IS_SANDBOX_MODE = false;

    private static PurchasingListener listener;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    /**
     * Unlike the SDK, these requests return no RequestId.
     */
    public static void getUserData() {
        final UserDataResponse response = new UserDataResponse();
        post(new Runnable() { public void run() { listener.onUserDataResponse(response); } });
    }

    public static void getPurchaseUpdates(boolean reset) {
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse();
        post(new Runnable() { public void run() { listener.onPurchaseUpdatesResponse(response); } });
    }

    public static void getProductData(Set<String> skus) {
        final ProductDataResponse response = new ProductDataResponse();
        post(new Runnable() { public void run() { listener.onProductDataResponse(response); } });
    }

    public static void purchase(String sku) {
        final PurchaseResponse response = new PurchaseResponse();
        post(new Runnable() { public void run() { listener.onPurchaseResponse(response); } });
    }

    /**
     * Does nothing here; the SDK reports the fulfillment to Amazon.
     */
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
    }

    private static void post(Runnable callback) {
        if (listener != null) new Handler(Looper.getMainLooper()).post(callback);
    }
}
