// Stand-in for the Google Play in-app billing helper classes (com.base.gIab), which no
// registry serves: the SKU details and the purchases a query found. Only IabHelper (and tests
// in this package) fill it.
package com.base.gIab;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<>();
    private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<>();

    Inventory() {
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(mPurchaseMap.values());
    }

    public List<SkuDetails> getSkuDetailList() {
        return new ArrayList<>(mSkuMap.values());
    }

    void addSkuDetails(SkuDetails details) {
        mSkuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
