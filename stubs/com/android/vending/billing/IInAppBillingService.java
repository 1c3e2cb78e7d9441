/*
 * Stand-in for the Play Store's billing service: its in-app billing (API 3) binder interface,
 * only the calls the app's IabHelper makes. Calls stay in-process (no remote proxy).
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IInAppBillingService {
    /** 0 when the product type is supported for the API version. */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /** RESPONSE_CODE, and BUY_INTENT (a PendingIntent for the store's purchase screen) on 0. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                        String developerPayload) throws RemoteException;

    /** RESPONSE_CODE and INAPP_PURCHASE_DATA_LIST (JSON per owned product). */
    Bundle getPurchases(int apiVersion, String packageName, String type,
                        String continuationToken) throws RemoteException;

    /** 0 when the owned purchase with this token was used up. */
    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        /** The binder itself when it is a local service, else null. */
        public static IInAppBillingService asInterface(IBinder binder) {
            return binder instanceof IInAppBillingService ? (IInAppBillingService) binder : null;
        }
    }
}
