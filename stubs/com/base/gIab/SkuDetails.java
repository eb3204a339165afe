// Stand-in for the Google Play in-app billing helper classes (com.base.gIab), which no
// registry serves: the store listing of a SKU. Without Google Play there is no listing, so
// the title is the SKU itself and the price is empty.
package com.base.gIab;

public class SkuDetails {
    private final String mSku;

    SkuDetails(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }

    public String getTitle() {
        return mSku;
    }

    public String getPrice() {
        return "";
    }
}
