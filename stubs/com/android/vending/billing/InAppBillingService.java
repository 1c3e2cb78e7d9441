/*
 * Stand-in for the Play Store's billing service: the store app's bound service for in-app
 * billing. Nobody pays here: the store's purchase screen (resultFor) ends every purchase with
 * RESPONSE_CODE 6 (an error: no payment was taken), unless a test called markBought for that SKU first; then it records a purchase,
 * which getPurchases lists until consumePurchase uses it up. State is static (one store per
 * process).
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class InAppBillingService extends Service {
    /** The store's purchase screen that BUY_INTENT opens. */
    public static final ComponentName PURCHASE_SCREEN =
            new ComponentName("com.android.vending", "com.android.vending.billing.PurchaseActivity");

    private static final Set<String> PAID = new HashSet<>();
    private static final Map<String, String> OWNED = new LinkedHashMap<>(); // sku -> purchase JSON
    private static final Map<String, String> TOKENS = new HashMap<>(); // token -> sku
    private static int sOrders;

    /** Test-only: the next purchase of this SKU on the store's screen gets paid. */
    public static synchronized void markBought(String sku) {
        PAID.add(sku);
    }

    /**
     * What the store's purchase screen opened with this buy intent hands back (result code and
     * data), as the app's onActivityResult receives it.
     */
    public static synchronized Instrumentation.ActivityResult resultFor(Intent buyIntent) {
        String sku = buyIntent.getStringExtra("sku");
        Intent data = new Intent();
        if (sku == null || OWNED.containsKey(sku) || !PAID.remove(sku)) {
            return new Instrumentation.ActivityResult(Activity.RESULT_OK, data.putExtra("RESPONSE_CODE", 6));
        }
        int n = ++sOrders;
        Map<String, Object> p = new HashMap<>();
        p.put("orderId", "order." + n);
        p.put("packageName", buyIntent.getStringExtra("packageName"));
        p.put("productId", sku);
        p.put("purchaseTime", System.currentTimeMillis());
        p.put("purchaseState", 0);
        p.put("developerPayload", buyIntent.getStringExtra("developerPayload"));
        p.put("purchaseToken", "token." + n);
        String json = new JSONObject(p).toString();
        OWNED.put(sku, json);
        TOKENS.put("token." + n, sku);
        data.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", "");
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IInAppBillingService.Stub() {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                Bundle b = new Bundle();
                synchronized (InAppBillingService.class) {
                    if (isBillingSupported(apiVersion, packageName, type) != 0) {
                        b.putInt("RESPONSE_CODE", 3);
                    } else if (OWNED.containsKey(sku)) {
                        b.putInt("RESPONSE_CODE", 7);
                    } else {
                        Intent screen = new Intent().setComponent(PURCHASE_SCREEN).putExtra("sku", sku)
                                .putExtra("packageName", packageName).putExtra("developerPayload", developerPayload);
                        b.putInt("RESPONSE_CODE", 0);
                        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, 0, screen,
                                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                    }
                }
                return b;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                Bundle b = new Bundle();
                synchronized (InAppBillingService.class) {
                    b.putInt("RESPONSE_CODE", 0);
                    b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(OWNED.values()));
                }
                return b;
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                synchronized (InAppBillingService.class) {
                    String sku = TOKENS.remove(purchaseToken);
                    if (sku == null) return 8;
                    OWNED.remove(sku);
                    return 0;
                }
            }
        };
    }
}
