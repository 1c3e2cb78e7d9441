/*
 * The constructor starts setup and, on success, queries owned products, ending in
 * purchaseInventoryLoaded or purchaseError. purchase starts the store flow under request code
 * 10001, and the screen must forward its onActivityResult here so the outcome reaches IabHelper. A
 * success is consumed at once so the same pack can be bought again. After onDestroy the helper is
 * gone and every call does nothing.
 */
package com.renririx.skijumpmania3.tools;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.renririx.skijumpmania3.billing.IabHelper;
import com.renririx.skijumpmania3.billing.IabResult;

import java.util.Map;

/**
 * Store purchases for a screen: sets up billing at once, reports the loaded inventory, runs one
 * purchase at a time and consumes what was bought. Errors arrive as Math.abs of the IabResult
 * response (1005 user cancelled).
 */
public class BuyHelper {
    private static final String TAG = "BuyHelper";
    /**
     * Must differ from other request codes the hosting activity uses, since handleActivityResult
     * claims any result with this code while a purchase is pending.
     */
    private static final int REQUEST_PURCHASE = 10001;

    public interface BuyInterface {
        void purchaseInventoryLoaded();
        void purchaseSuccess();
        void purchaseError(int errorCode);
    }

    private final Activity mActivity;
    private final BuyInterface mListener;
    private IabHelper mHelper;

    public BuyHelper(Activity activity, BuyInterface buyInterface) {
        mActivity = activity;
        mListener = buyInterface;
        mHelper = new IabHelper(activity);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isFailure()) {
                    error(result);
                    return;
                }
                mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult r, Map<String, IabHelper.Purchase> owned) {
                        // owned is only logged; products still owned from earlier are not consumed
                        // here.
                        Log.d(TAG, r + " owned " + owned.keySet());
                        if (r.isFailure()) error(r);
                        else mListener.purchaseInventoryLoaded();
                    }
                });
            }
        });
    }

    /** The developer payload is "userId:offer"; url is only logged. */
    public void purchase(String sku, String userId, String offer, String url) {
        Log.d(TAG, "purchase " + sku + " from " + url);
        // After onDestroy the helper is null and the purchase is dropped without telling the
        // listener.
        if (mHelper == null) return;
        mHelper.launchPurchaseFlow(mActivity, sku, REQUEST_PURCHASE, new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, IabHelper.Purchase info) {
                if (result.isFailure()) {
                    error(result);
                    return;
                }
                // consume runs synchronously inside this callback and its result is only logged;
                // purchaseSuccess follows whatever it returns.
                if (mHelper != null) Log.d(TAG, "" + mHelper.consume(info));
                mListener.purchaseSuccess();
            }
        }, userId + ":" + (offer == null ? "" : offer));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mHelper != null) mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    public void onDestroy() {
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }

    private void error(IabResult result) {
        Log.d(TAG, "" + result);
        // Example: a cancelled purchase, -1005, arrives as 1005; store codes such as 7 (already
        // owned) pass through unchanged.
        mListener.purchaseError(Math.abs(result.getResponse()));
    }
}
