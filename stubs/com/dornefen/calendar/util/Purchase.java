/*
 * A purchase record built from a SKU alone, holding nothing else.
 */
package com.dornefen.calendar.util;

/**
 * Stand-in for the app store's purchase record.
 */
public class Purchase {
    private String mSku;

    public Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
