/*
 * Immutable pairing of a SKU string and a quantity, both fixed at construction; getQuantity
 * autoboxes the stored int into an Integer on every call.
 */
package com.google.android.gms.ads.afsn.purchases;

import com.google.android.gms.common.annotation.KeepForSdk;

@KeepForSdk
public final class PurchaseInfo {
    private final String sku;
    private final int quantity;

    @KeepForSdk
    public PurchaseInfo(String sku, int quantity) {
        this.sku = sku;
        this.quantity = quantity;
    }

    @KeepForSdk
    public final String getSku() {
        return this.sku;
    }

    @KeepForSdk
    public final Integer getQuantity() {
        return this.quantity;
    }
}
