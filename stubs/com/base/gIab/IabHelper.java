// Stand-in for the Google Play in-app billing helper classes (com.base.gIab), which no
// registry serves. There is no Google Play to talk to, so it answers as for a user who has
// paid nothing: setup succeeds, an inventory query finds no purchase (and, when asked for SKU
// details, lists the SKUs asked for), and a purchase flow ends without a purchase. Like the
// original it runs one operation at a time (IabAsyncInProgressException otherwise) and
// answers queries asynchronously on the main thread. Nothing here ever pays: only a test in this
// package may put an owned purchase in sOwnedForTest, which main code never touches.
package com.base.gIab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    static final int IABHELPER_INVALID_CONSUMPTION = -1010;

    private static final String TAG = "IabHelper";
    private static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /** Purchases owned and not yet consumed: none, unless a test in this package adds one. */
    static final List<Purchase> sOwnedForTest = new ArrayList<>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;
    private boolean mDisposed;
    private String mAsyncOperation;

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        queryInventoryAsync(false, null, null, listener);
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        flagStartAsync("refresh inventory");
        final Inventory inventory = queryInventory(querySkuDetails, moreItemSkus, moreSubsSkus);
        deliver(new Runnable() {
            @Override
            public void run() {
                flagEndAsync();
                listener.onQueryInventoryFinished(
                        new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    /** What the user owns (sOwnedForTest). With querySkuDetails, the details of every SKU asked for. */
    Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus) {
        Inventory inventory = new Inventory();
        for (Purchase purchase : sOwnedForTest) {
            inventory.addPurchase(purchase);
        }
        if (querySkuDetails) {
            if (moreItemSkus != null) {
                for (String sku : moreItemSkus) {
                    inventory.addSkuDetails(new SkuDetails(sku));
                }
            }
            if (moreSubsSkus != null) {
                for (String sku : moreSubsSkus) {
                    inventory.addSkuDetails(new SkuDetails(sku));
                }
            }
        }
        return inventory;
    }

    /** Without Google Play billing is unavailable: the flow ends at once, without a purchase. */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        flagStartAsync("launchPurchaseFlow");
        logDebug("purchase of " + sku + " not possible: billing unavailable");
        flagEndAsync();
        if (listener != null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."), null);
        }
    }

    /** No purchase flow ever starts another activity, so there is no result to handle here. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        flagStartAsync("consume");
        deliver(new Runnable() {
            @Override
            public void run() {
                flagEndAsync();
                IabResult result;
                if (purchase == null || !ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
                    result = new IabResult(IABHELPER_INVALID_CONSUMPTION, "Items of this type can't be consumed.");
                } else {
                    sOwnedForTest.remove(purchase);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
                }
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    /** After this no answer is delivered any more. */
    public void disposeWhenFinished() {
        mDisposed = true;
    }

    private void deliver(final Runnable answer) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mDisposed) {
                    answer.run();
                }
            }
        });
    }

    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        logDebug("Starting async operation: " + operation);
    }

    private synchronized void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = null;
    }

    private void logDebug(String message) {
        if (mDebugLog) {
            Log.d(TAG, message);
        }
    }
}
