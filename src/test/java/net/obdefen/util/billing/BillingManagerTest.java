/*
 * Tests BillingManager against the stub BillingClient. The static store decides whether a purchase
 * flow is paid, and leaving it null means nothing is bought. buyOnce creates a manager whose
 * listener records setups, delivered purchases and consume results. It starts a purchase and then
 * runs the main looper, so that the callbacks the client posts reach the listener before the
 * assertions.
 */
package net.obdefen.util.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Purchases reach the listener on the main thread, only when paid, and are consumed once. */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    private final List<Purchase> delivered = new ArrayList<>();
    private final List<String> consumed = new ArrayList<>();
    /**
     * Counts how many times setup finished. One manager should finish setup exactly once.
     */
    private int setups;

    private BillingManager buyOnce(String sku) {
        BillingManager manager = new BillingManager(Robolectric.buildActivity(Activity.class).get(),
                new BillingManager.BillingUpdatesListener() {
                    public void onBillingClientSetupFinished() {
                        setups++;
                    }

                    public void onConsumeFinished(String token, int result) {
                        consumed.add(token + ":" + result);
                    }

                    public void onPurchasesUpdated(List<Purchase> purchases) {
                        delivered.addAll(purchases);
                    }
                });
        manager.initiatePurchaseFlow(sku, BillingClient.SkuType.INAPP);
        // The stub posts its connection, purchase and consume answers to the main looper, so
        // nothing arrives until the looper is run.
        ShadowLooper.idleMainLooper();
        return manager;
    }

    @After
    public void tearDown() {
        // store is static and shared by every test, so it is reset to null here to keep a paid
        // store from reaching the next test.
        BillingClient.store = null;
    }

    @Test
    public void withoutAStoreNothingIsBought() {
        buyOnce("27210").destroy();
        assertEquals(1, setups);
        assertTrue(delivered.isEmpty());
    }

    @Test
    public void aPaidPurchaseIsDeliveredAndConsumedOnce() {
        BillingClient.store = skuDetails -> {
            try {
                // purchaseState 0 counts as purchased in the stub's Purchase, so this store makes
                // every flow paid with token1.
                return new Purchase("{\"productId\":\"" + skuDetails.getSku()
                        + "\",\"purchaseToken\":\"token1\",\"purchaseState\":0}", "signature");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        };
        BillingManager manager = buyOnce("27210");
        assertEquals(1, delivered.size());
        assertEquals("27210", delivered.get(0).getSku());

        // The same token is consumed twice, yet only one result reaches the listener, with code 0
        // (OK).
        manager.consumeAsync("token1");
        manager.consumeAsync("token1");
        ShadowLooper.idleMainLooper();
        assertEquals("[token1:0]", consumed.toString());
        manager.destroy();
    }
}
