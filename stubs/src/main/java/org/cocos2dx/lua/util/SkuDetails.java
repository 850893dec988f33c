// Stand-in for the in-app billing helper classes that wrap Google Play's billing service (a host
// that is not rebuilt): a product's store listing. The stand-in has no price catalogue, so its
// inventories hold none.
package org.cocos2dx.lua.util;

public class SkuDetails {
    String mPrice;

    public String getPrice() {
        return mPrice;
    }
}
