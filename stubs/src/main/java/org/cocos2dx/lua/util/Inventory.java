// Stand-in for the in-app billing helper classes that wrap Google Play's billing service (a host
// that is not rebuilt): the purchases owned when an inventory query ran.
package org.cocos2dx.lua.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    Inventory(Map<String, Purchase> owned) {
        mPurchaseMap.putAll(owned);
    }

    public List<String> getAllOwnedSkus() {
        return new ArrayList<String>(mPurchaseMap.keySet());
    }

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    /** Always null: the stand-in has no price catalogue. */
    public SkuDetails getSkuDetails(String sku) {
        return null;
    }
}
