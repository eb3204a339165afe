// Stand-in for the Google Play in-app billing helper classes (com.base.gIab), which no
// registry serves: one purchase of a SKU. Main code never makes one (the stand-in billing
// answers unpaid); the constructor is package-private so that only tests in this package can.
package com.base.gIab;

public class Purchase {
    private final String mItemType;
    private final String mOrderId;
    private final String mSku;
    private final String mDeveloperPayload;

    Purchase(String itemType, String orderId, String sku, String developerPayload) {
        mItemType = itemType;
        mOrderId = orderId;
        mSku = sku;
        mDeveloperPayload = developerPayload;
    }

    public String getItemType() {
        return mItemType;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }
}
