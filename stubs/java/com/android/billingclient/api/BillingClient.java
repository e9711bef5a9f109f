// Stand-in for the Google Play Billing client (2.x/3.x API): no store is reached, so nothing is bought. Only code among the tests sets BillingClient.store to answer a purchase as paid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BillingClient {
    /** The store's answer to a purchase flow: the purchase made, or null for none. */
    public interface Store {
        Purchase purchase(SkuDetails skuDetails);
    }

    /** null (always, outside the tests): every purchase flow ends unpaid. */
    public static Store store;

    /** Purchases the store reported and nobody consumed yet, as Play keeps them. */
    private static final List<Purchase> owned = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_NOT_OWNED = 8;
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds a client even with no listener and without a call to enablePendingPurchases. The
         * real 2.x/3.x Builder throws IllegalArgumentException in both cases.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Always reports OK on the main looper. The real client binds to the Play service and can
     * report a failed setup or a disconnect.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            public void run() {
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    /**
     * Does nothing here. The real client ends its service connection.
     */
    public void endConnection() {
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        synchronized (owned) {
            return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK),
                    new ArrayList<>(owned));
        }
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            details.add(new SkuDetails(sku));
        }
        handler.post(new Runnable() {
            public void run() {
                responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
            }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final Purchase purchase = store == null ? null : store.purchase(params.getSkuDetails());
        final BillingResult result = purchase == null
                ? new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE)
                : new BillingResult(BillingResponseCode.OK);
        if (purchase != null) {
            synchronized (owned) {
                owned.add(purchase);
            }
        }
        handler.post(new Runnable() {
            public void run() {
                List<Purchase> purchases = null;
                if (purchase != null) {
                    purchases = new ArrayList<>();
                    purchases.add(purchase);
                }
                listener.onPurchasesUpdated(result, purchases);
            }
        });
        return result;
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener responseListener) {
        final String token = params.getPurchaseToken();
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (owned) {
            for (Iterator<Purchase> it = owned.iterator(); it.hasNext();) {
                if (it.next().getPurchaseToken().equals(token)) {
                    it.remove();
                    code = BillingResponseCode.OK;
                    break;
                }
            }
        }
        final BillingResult result = new BillingResult(code);
        handler.post(new Runnable() {
            public void run() {
                responseListener.onConsumeResponse(result, token);
            }
        });
    }
}
