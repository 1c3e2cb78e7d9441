/*
 * IabHelper wraps the store's bound billing service. startSetup keeps the service only when
 * isBillingSupported answers OK, and every later call fetches it through service(), which turns a
 * missing service into a result rather than a crash. queryInventoryAsync and consume call the
 * service synchronously on the caller's thread. A purchase is split in two: launchPurchaseFlow
 * records the request code, SKU, payload and listener, and handleActivityResult checks the
 * returned data against them. Store codes run from 0 up and the helper's own codes count down from
 * -1000, which getResponseDesc relies on.
 */
package com.renririx.skijumpmania3.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Talks to the store's in-app billing service (API 3, one-time "inapp" products only): setup,
 * owned products, the purchase flow and consumption. Signatures are not verified (no key); a
 * purchase counts only with a token and the requested SKU and payload.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_ERROR_BASE = -1000;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

    /**
     * Entry i is the text for store code i, so the order must follow the codes 0 to 8.
     */
    private static final String[] BILLING_DESC = ("0:OK/1:User cancelled/2:Service unavailable/"
            + "3:Billing unavailable/4:Item unavailable/5:Developer error/6:Error/"
            + "7:Item already owned/8:Item not owned").split("/");
    /**
     * Entry i is the text for code -1000 - i, so a new code below -1010 needs a new entry at the
     * end.
     */
    private static final String[] HELPER_DESC = ("-1000:Helper error/-1001:Remote exception/"
            + "-1002:Bad response/-1003:Verification failed/-1004:Send intent failed/"
            + "-1005:User cancelled/-1006:Unknown purchase response/-1007:Missing token/"
            + "-1008:Unknown error/-1009:Subscriptions not available/-1010:Invalid consumption")
            .split("/");
    private static final String INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /** owned maps each owned SKU to its purchase. */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Map<String, Purchase> owned);
    }

    /** info is null unless the result is a success. */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /** One purchase as the store reports it (INAPP_PURCHASE_DATA JSON). */
    public static class Purchase {
        /**
         * Missing JSON fields become empty strings through optString, which the token and match
         * checks in handleActivityResult depend on.
         */
        public final String sku, token, developerPayload, json;

        Purchase(String json) throws JSONException {
            JSONObject o = new JSONObject(json);
            sku = o.optString("productId");
            token = o.optString("purchaseToken");
            developerPayload = o.optString("developerPayload");
            this.json = json;
        }
    }

    private final Context mContext;
    /**
     * Replaced by each startSetup and cleared by dispose; the connection callback compares itself
     * to this field to drop stale connections.
     */
    private ServiceConnection mConn;
    private IInAppBillingService mService;
    /**
     * These four fields hold the pending purchase, set by launchPurchaseFlow; a non-null
     * mPurchaseListener marks a flow in progress.
     */
    private int mRequestCode;
    private String mSku, mPayload;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context) {
        mContext = context;
    }

    public static String getResponseDesc(int code) {
        // Example: -1003 gives index -1000 - (-1003) = 3, "-1003:Verification failed"; -1011 gives
        // 11, past the end, and falls through to "-1011:Unknown", as does store code 9.
        if (code <= IABHELPER_ERROR_BASE && IABHELPER_ERROR_BASE - code < HELPER_DESC.length) {
            return HELPER_DESC[IABHELPER_ERROR_BASE - code];
        }
        if (code >= 0 && code < BILLING_DESC.length) return BILLING_DESC[code];
        return code + ":Unknown";
    }

    /** Binds the store's billing service; the listener hears once whether in-app billing works. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection from a setup that a later startSetup replaced is ignored the same
                // way.
                if (mConn != this) return; // disposed meanwhile
                IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
                int code = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (service != null) code = service.isBillingSupported(3, mContext.getPackageName(), INAPP);
                } catch (RemoteException e) {
                    code = IABHELPER_REMOTE_EXCEPTION;
                }
                // On any other code mService stays null, so every later call fails in service()
                // with BILLING_UNAVAILABLE.
                if (code == BILLING_RESPONSE_RESULT_OK) mService = service;
                listener.onIabSetupFinished(new IabResult(code, code == 0 ? "Setup successful" : "Billing setup failed"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only drops the service; no listener is told, and later calls get
                // BILLING_UNAVAILABLE until setup runs again.
                mService = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        boolean bound;
        try {
            // Binding may throw SecurityException when the app may not bind the store's service;
            // that and a false return are both reported at once as unavailable.
            bound = mContext.bindService(intent, mConn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        if (!bound) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service not found"));
        }
    }

    /** Reports the products the user owns, from getPurchases. */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        // The listener is called before this method returns; if a later entry fails to parse,
        // owned still holds the entries read before it.
        Map<String, Purchase> owned = new HashMap<>();
        IabResult result;
        try {
            Bundle b = service().getPurchases(3, mContext.getPackageName(), INAPP, null);
            int code = responseCode(b);
            ArrayList<String> data = code == 0 ? b.getStringArrayList("INAPP_PURCHASE_DATA_LIST") : null;
            // An OK reply without the data list counts as a bad response, while a non-OK code
            // skips the list entirely.
            if (code == 0 && data == null) code = IABHELPER_BAD_RESPONSE;
            if (data != null) {
                for (String json : data) {
                    Purchase p = new Purchase(json);
                    // Keyed by SKU, so two entries with the same productId keep the later one.
                    owned.put(p.sku, p);
                }
            }
            result = new IabResult(code, code == 0 ? "Inventory loaded" : "Inventory query failed");
        } catch (IabException e) {
            result = e.getResult();
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Inventory query failed");
        } catch (JSONException e) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data");
        }
        listener.onQueryInventoryFinished(result, owned);
    }

    /**
     * Opens the store's purchase screen for the SKU; its result must come back through
     * handleActivityResult with the same request code. Failures before that reach the listener
     * at once.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String developerPayload) {
        IabResult result;
        try {
            // A null payload is sent and remembered as the empty string, so the match check in
            // handleActivityResult compares like with like.
            String payload = developerPayload == null ? "" : developerPayload;
            Bundle b = service().getBuyIntent(3, mContext.getPackageName(), sku, INAPP, payload);
            int code = responseCode(b);
            if (code != BILLING_RESPONSE_RESULT_OK) throw new IabException(code, "Unable to buy " + sku);
            PendingIntent pi = b.getParcelable("BUY_INTENT");
            if (pi == null) throw new IabException(IABHELPER_BAD_RESPONSE, "No buy intent");
            // The flow is recorded only once a buy intent exists; on any failure the listener is
            // cleared after the catch blocks, which also drops an older pending flow.
            mRequestCode = requestCode;
            mSku = sku;
            mPayload = payload;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pi.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
            return;
        } catch (IabException e) {
            result = e.getResult();
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Purchase failed");
        } catch (IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Purchase screen failed");
        }
        mPurchaseListener = null;
        listener.onIabPurchaseFinished(result, null);
    }

    /** Returns whether the result belonged to the pending purchase flow (and was reported). */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // A result with another request code, or one arriving when no flow is pending, is left for
        // the caller to handle.
        if (requestCode != mRequestCode || listener == null) return false;
        // Cleared before reporting, so a repeated result for the same request is ignored.
        mPurchaseListener = null;
        Purchase p = null;
        IabResult result;
        // The code from data is used only after RESULT_OK; when data is null an OK result becomes
        // a bad response.
        int code = data == null ? IABHELPER_BAD_RESPONSE : responseCode(data.getExtras());
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "Purchase cancelled");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase result");
        } else if (code != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(code, "Purchase failed");
        } else {
            String json = data.getStringExtra("INAPP_PURCHASE_DATA");
            try {
                p = json == null ? null : new Purchase(json);
            } catch (JSONException e) {
                p = null;
            }
            if (p == null) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "No purchase data");
            } else if (p.token.length() == 0) {
                result = new IabResult(IABHELPER_MISSING_TOKEN, "No purchase token");
            } else if (!mSku.equals(p.sku) || !mPayload.equals(p.developerPayload)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Purchase does not match");
            } else {
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful");
            }
            if (result.isFailure()) p = null;
        }
        listener.onIabPurchaseFinished(result, p);
        return true;
    }

    /** Uses up an owned product so that it can be bought again. */
    public IabResult consume(Purchase p) {
        try {
            // Blocking call on the caller's thread; the store's code is passed through unchanged,
            // e.g. 8 when the item is not owned.
            int code = service().consumePurchase(3, mContext.getPackageName(), p.token);
            return new IabResult(code, code == 0 ? "Consumed " + p.sku : "Consume failed");
        } catch (IabException e) {
            return e.getResult();
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Consume failed");
        }
    }

    /** Unbinds the service; no listener is called afterwards. */
    public void dispose() {
        if (mConn != null) {
            try {
                // unbindService throws IllegalArgumentException for a connection that was never
                // bound, as after a failed bindService.
                mContext.unbindService(mConn);
            } catch (IllegalArgumentException e) {
                // never bound
            }
        }
        // With mConn cleared, a connection callback still on its way returns early and never calls
        // its listener.
        mConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    private IInAppBillingService service() throws IabException {
        // The store's unavailable code is reused, so callers see 3 both when setup failed and when
        // it never ran or the service disconnected.
        if (mService == null) throw new IabException(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing not set up");
        return mService;
    }

    /** A missing RESPONSE_CODE means OK, as the store leaves it out at times. */
    private static int responseCode(Bundle b) {
        if (b == null) return IABHELPER_BAD_RESPONSE;
        Object o = b.get("RESPONSE_CODE");
        if (o == null) return BILLING_RESPONSE_RESULT_OK;
        // A value that is not a number counts as a bad response.
        return o instanceof Number ? ((Number) o).intValue() : IABHELPER_BAD_RESPONSE;
    }
}
