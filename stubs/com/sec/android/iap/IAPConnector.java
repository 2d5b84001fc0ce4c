/* Stand-in for Samsung's In-App Purchase service interface (AIDL com.sec.android.iap.IAPConnector),
 * which no package serves. The store behind it answers unpaid: it starts, has no items to sell and
 * no purchased items. A binder that carries a local implementation (a test's) is used as it is. */
package com.sec.android.iap;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IAPConnector extends IInterface {

    Bundle init(int mode) throws RemoteException;

    Bundle getItemList(int mode, String packageName, String itemGroupId, int startNum, int endNum,
            String itemType) throws RemoteException;

    Bundle getItemsInbox(String packageName, String itemGroupId, int startNum, int endNum, String startDate,
            String endDate) throws RemoteException;

    abstract class Stub extends Binder implements IAPConnector {
        static final String DESCRIPTOR = "com.sec.android.iap.IAPConnector";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAPConnector asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IAPConnector) {
                return (IAPConnector) local;
            }
            return new Unpaid(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** Status 0 with an empty result list. */
        private static Bundle empty() {
            Bundle bundle = new Bundle();
            bundle.putInt("STATUS_CODE", 0);
            bundle.putStringArrayList("RESULT_LIST", new ArrayList<String>());
            return bundle;
        }

        private static final class Unpaid implements IAPConnector {
            private final IBinder binder;

            Unpaid(IBinder binder) {
                this.binder = binder;
            }

            public IBinder asBinder() {
                return binder;
            }

            public Bundle init(int mode) {
                return empty();
            }

            public Bundle getItemList(int mode, String packageName, String itemGroupId, int startNum, int endNum,
                    String itemType) {
                return empty();
            }

            public Bundle getItemsInbox(String packageName, String itemGroupId, int startNum, int endNum,
                    String startDate, String endDate) {
                return empty();
            }
        }
    }
}
