/*
 * Stand-in for the Play Store's billing service, which is not rebuilt here. It sells disable_ad,
 * answers unpaid (nothing owned), and gives a buy intent; only purchase(), called by a test,
 * makes an item owned. Registering it as the bound service is the host's part (tests, start example).
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class StandInBillingService extends IInAppBillingService.Stub {

    private static final String SOLD_SKU = "disable_ad";

    private final Context mContext;
    private final ArrayList<String> mOwned = new ArrayList<>();

    public StandInBillingService(Context context) {
        mContext = context;
    }

    public void purchase(String sku) {
        mOwned.add(sku);
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (SOLD_SKU.equals(sku)) {
                details.add("{\"productId\":\"" + sku + "\",\"type\":\"" + type + "\",\"price\":\"99 руб.\"}");
            }
        }
        Bundle result = response();
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                               String developerPayload) {
        Intent buy = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        Bundle result = response();
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, buy, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String sku : mOwned) {
            data.add("{\"productId\":\"" + sku + "\",\"packageName\":\"" + packageName + "\"}");
            // Each signature is an empty string here, whereas the Play Store service gives a
            // signature for each purchase's data.
            signatures.add("");
        }
        Bundle result = response();
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(mOwned));
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE", signatures);
        return result;
    }

    private static Bundle response() {
        Bundle result = new Bundle();
        // Every call answers 0 here; the Play Store service can answer other codes, such as 7 for
        // a buy request on an item already owned.
        result.putInt("RESPONSE_CODE", 0);
        return result;
    }
}
