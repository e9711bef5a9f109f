/*
 * Wraps one BillingClient for an activity and reports to a BillingUpdatesListener on the main
 * thread. The constructor starts the connection. Once it is up, the listener hears that setup
 * finished, then receives the owned in-app purchases, and only then do queued requests run.
 * Purchase and consume requests go through executeServiceRequest, which runs them at once when
 * connected and otherwise queues them and starts a connection. Purchases from the query and from
 * the update callback both pass through deliver. After destroy the client is null, and every later
 * request is dropped.
 */
package net.obdefen.util.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Connects to the billing client when created and reports to its listener, always on the main
 * thread: the end of the setup, then the purchases the player owns and has not consumed yet, then
 * every new purchase, and the result of each consume. Only PURCHASED purchases are reported, in a
 * list that is never null. Requests made before the connection is up wait for it.
 */
public class BillingManager implements PurchasesUpdatedListener {

    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onConsumeFinished(String token, int result);

        void onPurchasesUpdated(List<Purchase> purchases);
    }

    private final Activity activity;
    private final BillingUpdatesListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Requests waiting for a connection. They are drained on the main thread after a successful
     * setup, in the order they were added.
     */
    private final List<Runnable> pendingRequests = new ArrayList<>();
    /**
     * Tokens handed to consumeAsync over the life of this object. destroy does not clear this set.
     */
    private final Set<String> consumedTokens = new HashSet<>();
    private BillingClient billingClient;
    private boolean connected;
    private boolean connecting;

    public BillingManager(Activity activity, BillingUpdatesListener listener) {
        this.activity = activity;
        this.listener = listener;
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        // connecting is false at this point, so this callback is kept. A later call made while a
        // connection is under way returns early and drops its callback, which is why queued
        // requests pass null.
        startServiceConnection(new Runnable() {
            public void run() {
                BillingManager.this.listener.onBillingClientSetupFinished();
                // Runs synchronously on the main thread, so the owned purchases reach the listener
                // before any queued request runs.
                queryPurchases();
            }
        });
    }

    public void initiatePurchaseFlow(final String skuId, final String skuType) {
        executeServiceRequest(new Runnable() {
            public void run() {
                SkuDetailsParams params = SkuDetailsParams.newBuilder()
                        .setSkusList(Collections.singletonList(skuId)).setType(skuType).build();
                billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                        // billingClient is checked again because destroy may have cleared it while
                        // the query was running. Any non-OK or empty answer ends silently, with
                        // nothing reported to the listener.
                        if (billingClient != null && result.getResponseCode() == BillingClient.BillingResponseCode.OK
                                && skuDetailsList != null && !skuDetailsList.isEmpty()) {
                            billingClient.launchBillingFlow(activity,
                                    BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0)).build());
                        }
                    }
                });
            }
        });
    }

    /** Consumes the purchase once; a token already handed in is not consumed again. */
    public void consumeAsync(final String purchaseToken) {
        // The token is recorded before the request is made. A second call with the same token
        // therefore does nothing, whatever the first call's result was.
        if (!consumedTokens.add(purchaseToken)) {
            return;
        }
        executeServiceRequest(new Runnable() {
            public void run() {
                billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build(),
                        new ConsumeResponseListener() {
                            public void onConsumeResponse(final BillingResult result, final String token) {
                                // The consume response is moved to the main thread before the
                                // listener sees the token and response code.
                                onMainThread(new Runnable() {
                                    public void run() {
                                        listener.onConsumeFinished(token, result.getResponseCode());
                                    }
                                });
                            }
                        });
            }
        });
    }

    public void destroy() {
        // Once the client is null, connection callbacks and later requests stop. Clearing the
        // queue keeps queued requests from ever running.
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
        pendingRequests.clear();
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Non-OK results, such as a cancelled flow, are not reported.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            deliver(purchases);
        }
    }

    private void queryPurchases() {
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            deliver(result.getPurchasesList());
        }
    }

    private void deliver(List<Purchase> purchases) {
        // A new list is built, so the listener receives a non-null list of PURCHASED items even
        // for null input. An empty list is still delivered.
        final List<Purchase> purchased = new ArrayList<>();
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    purchased.add(purchase);
                }
            }
        }
        onMainThread(new Runnable() {
            public void run() {
                listener.onPurchasesUpdated(purchased);
            }
        });
    }

    private void executeServiceRequest(Runnable request) {
        if (billingClient == null) {
            return;
        }
        if (connected) {
            request.run();
        } else {
            // If a connection is already under way, startServiceConnection returns at once, and
            // this request runs when that connection succeeds.
            pendingRequests.add(request);
            startServiceConnection(null);
        }
    }

    private void startServiceConnection(final Runnable onConnected) {
        if (connecting) {
            return;
        }
        connecting = true;
        billingClient.startConnection(new BillingClientStateListener() {
            public void onBillingSetupFinished(final BillingResult result) {
                onMainThread(new Runnable() {
                    public void run() {
                        // connecting is reset first, so a failed setup leaves the queue in place
                        // and the next request starts a new attempt.
                        connecting = false;
                        if (billingClient == null || result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            return;
                        }
                        connected = true;
                        if (onConnected != null) {
                            onConnected.run();
                        }
                        // The queue is copied and cleared before it runs, so a request that queues
                        // again does not change the list being walked.
                        List<Runnable> requests = new ArrayList<>(pendingRequests);
                        pendingRequests.clear();
                        for (Runnable request : requests) {
                            request.run();
                        }
                    }
                });
            }

            public void onBillingServiceDisconnected() {
                // Only the flag changes here. The next request queues itself and reconnects.
                connected = false;
            }
        });
    }

    private void onMainThread(Runnable runnable) {
        // Runs inline when already on the main thread, so callbacks there keep their order;
        // otherwise it is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }
}
