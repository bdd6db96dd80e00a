/*
 * Nothing fills this stub's purchase map, so getPurchase always returns null.
 */
package com.dornefen.calendar.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app store's inventory: the purchases of the user, by SKU.
 */
public class Inventory {
    private Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}
