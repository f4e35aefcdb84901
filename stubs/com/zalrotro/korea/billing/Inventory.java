// Stand-in for the app's client of the store's billing service, which cannot be had here: the
// products the user owns. With no store here it is always empty.
package com.zalrotro.korea.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    public List<String> getAllOwnedSkus(String itemType) {
        return new ArrayList<>(purchases.keySet());
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
