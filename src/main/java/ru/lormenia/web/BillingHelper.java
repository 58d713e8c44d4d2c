/*
 * Wraps the store's in-app billing service for one ad-removal product. The constructor binds to
 * the service. Once it connects, owned purchases are queried and the listener is told if that
 * product is already owned. If nothing is owned, a background task checks that the product is
 * offered and sets a flag. purchaseAdDisable reads that flag, asks the service for a buy intent
 * and passes the resulting PendingIntent to the listener. destroy unbinds the connection.
 */
package ru.lormenia.web;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingHelper {

    private static final String TAG = "BillingHelper";
    /**
     * Billing API version passed as the first argument of every service call here.
     */
    private static final int API_VERSION = 3;
    public static final int AD_REQUEST_CODE = 1001;
    /**
     * Product ID matched against owned SKUs and the details list, and named in the buy request.
     */
    private static final String AD_DISABLE_SKU = "disable_ad";

    /**
     * onAlreadyPurchased is called from onServiceConnected, on the main thread. onReadyToPurchase
     * runs on whichever thread calls purchaseAdDisable.
     */
    public interface BillingHelperListener {
        public void onAlreadyPurchased();
        public void onReadyToPurchase(PendingIntent intent);
    }

    /**
     * Null until onServiceConnected and again after a disconnect. queryForPurchasedItems only runs
     * from onServiceConnected, so it always sees a set value.
     */
    private IInAppBillingService mService;

    private Context mContext;
    private BillingHelperListener mListener;

    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            Log.v(TAG, "Billing service connected");
            // Runs on every connection, so a reconnect repeats the ownership check and can call
            // onAlreadyPurchased again.
            queryForPurchasedItems();
        }
    };

    /**
     * Set to true only by the background task, and only when the details list contains the
     * product. Until then purchaseAdDisable returns without doing anything.
     */
    private boolean mAdDisableAvailable = false;

    public BillingHelper(Context context, BillingHelperListener listener) {
        mContext = context;
        mListener = listener;
        // Binding to the service needs an explicit package on newer Android, so the intent is
        // limited to the store package.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        mContext.bindService(serviceIntent,
                mServiceConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds only if the service is connected at this moment.
     */
    public void destroy() {
        if (mService != null) {
            mContext.unbindService(mServiceConn);
        }
    }

    private void queryForPurchasedItems() {
        try {
            // The continuation token is null, so only the first page of owned items is read and no
            // later page is requested.
            Bundle ownedItems = mService.getPurchases(API_VERSION,
                    mContext.getPackageName(), "inapp", null);
            // Zero means success; any other code ends the method without a callback or a details
            // request.
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> ownedSkus =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList =
                        ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");

                // The three lists are parallel: index i in each refers to the same purchase.
                // Details are requested only when nothing at all is owned. If a different product
                // is owned, the flag stays false.
                if (purchaseDataList.size() > 0) {
                    for (int i = 0; i < purchaseDataList.size(); i++) {
                        String purchaseData = purchaseDataList != null ?
                                purchaseDataList.get(i) : "null";
                        String signature = signatureList != null ? signatureList.get(i) : "null";
                        String sku = ownedSkus != null ? ownedSkus.get(i) : "null";
                        if (sku.equals(AD_DISABLE_SKU)) {
                            if (mListener != null) {
                                mListener.onAlreadyPurchased();
                            }
                        }
                        Log.v("PURCHASED", purchaseData + ", " + signature + ", " + sku);
                    }
                } else {
                    requestSkuDetalis();
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    /**
     * getSkuDetails is a blocking remote call, so the one-item query bundle is handed to an
     * AsyncTask rather than run on the caller's thread.
     */
    private void requestSkuDetalis() {
        ArrayList<String> skuList = new ArrayList<>();
        skuList.add(AD_DISABLE_SKU);
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        new RequestSkuDetalisTask().execute(querySkus);
    }

    /**
     * Inner class, so it reads the helper's mService and mContext and writes mAdDisableAvailable.
     */
    class RequestSkuDetalisTask extends AsyncTask<Bundle, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.v(TAG, "Request SKUs");
        }

        @Override
        protected Void doInBackground(Bundle... bundles) {
            Bundle querySkus = bundles[0];
            try {
                Bundle skuDetails = mService.getSkuDetails(API_VERSION,
                        mContext.getPackageName(), "inapp", querySkus);

                int response = skuDetails.getInt("RESPONSE_CODE");
                if (response == 0) {
                    // Each entry is a JSON string carrying at least productId and price.
                    ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

                    for (String thisResponse : responseList) {
                        try {
                            // A malformed entry is logged and skipped, and the loop goes on with
                            // the rest.
                            JSONObject object = new JSONObject(thisResponse);
                            String sku = object.getString("productId");
                            String price = object.getString("price");

                            if (AD_DISABLE_SKU.equals(sku)) {
                                mAdDisableAvailable = true;
                            }
                            Log.v("P", sku + ": " + price);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }


                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // There is no onPostExecute, so the listener is not told when availability becomes
            // known.
            return null;
        }
    }

    /**
     * Makes the buy-intent call synchronously on the calling thread. The last argument is an empty
     * developer payload. On response 0, the BUY_INTENT parcelable is passed to the listener.
     */
    public void purchaseAdDisable() {
        if (!mAdDisableAvailable) {
            return;
        }
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION,
                    mContext.getPackageName(), AD_DISABLE_SKU, "inapp", "");
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response == 0) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                if (mListener != null) {
                    mListener.onReadyToPurchase(pendingIntent);
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }


    }

}
