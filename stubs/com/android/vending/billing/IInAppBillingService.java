/* Stand-in for the store's In-app Billing service interface (AIDL com.android.vending.billing.
 * IInAppBillingService, used for Google Play and Cafebazaar), which no package serves. The store
 * behind it answers unpaid: it has nothing to sell and no purchase succeeds. A binder that carries
 * a local implementation (a test's) is used as it is. */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * Declares the store's billing calls; a binder with no local implementation becomes an answerer
 * that reports an empty store and refuses every purchase.
 */
public interface IInAppBillingService extends IInterface {

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type,
            String developerPayload, Bundle extraParams) throws RemoteException;

    Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku,
            String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        static final int RESULT_OK = 0;
        static final int RESULT_ITEM_UNAVAILABLE = 4;
        static final int RESULT_ITEM_NOT_OWNED = 8;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            // Unlike the generated AIDL Stub, whose Proxy sends each call over the binder, this
            // stub never transacts: every call gets the fixed Unpaid answer, and the binder only
            // comes back from asBinder.
            return new Unpaid(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static Bundle answer(int code) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", code);
            return bundle;
        }

        /** The store with nothing to sell. */
        private static final class Unpaid implements IInAppBillingService {
            private final IBinder binder;

            Unpaid(IBinder binder) {
                this.binder = binder;
            }

            public IBinder asBinder() {
                return binder;
            }

            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                Bundle bundle = answer(RESULT_OK);
                bundle.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
                return bundle;
            }

            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                    String developerPayload) {
                return answer(RESULT_ITEM_UNAVAILABLE);
            }

            public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type,
                    String developerPayload, Bundle extraParams) {
                return answer(RESULT_ITEM_UNAVAILABLE);
            }

            public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus,
                    String newSku, String type, String developerPayload) {
                return answer(RESULT_ITEM_UNAVAILABLE);
            }

            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                Bundle bundle = answer(RESULT_OK);
                bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
                bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
                bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
                return bundle;
            }

            /**
             * Every token gets item-not-owned, since no purchase is ever listed.
             */
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                return RESULT_ITEM_NOT_OWNED;
            }
        }
    }
}
