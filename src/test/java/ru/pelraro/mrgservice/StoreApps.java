/*
 * Registers fake billing services with Robolectric so that a bind to a store's billing action
 * reaches a chosen binder, and so that the shadow package manager resolves that action to the
 * store's package. install does both registrations for one action and package. installUnpaid uses
 * it for the Play and Bazaar actions, then routes one more explicit component bind to a plain
 * binder. TestPlayStore implements the Play billing AIDL: it reports sku details from a static
 * catalogue that tests fill, and it hands out no buy intent.
 */
package ru.pelraro.mrgservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The host's part: store apps whose billing service answers a bind. */
final class StoreApps {

    static final String GOOGLE_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    static final String GOOGLE_PACKAGE = "com.android.vending";
    static final String BAZAAR_ACTION = "ir.cafebazaar.pardakht.InAppBillingService.BIND";
    static final String BAZAAR_PACKAGE = "com.farsitel.bazaar";

    private StoreApps() {
    }

    /** Installs a billing service of the package for the action; a plain binder is the unpaid store. */
    static void install(String action, String packageName, IBinder binder) {
        Application app = RuntimeEnvironment.getApplication();
        // The component class name comes from the package: com.android.vending gives
        // com.android.vending.BillingService. The same name goes into the ResolveInfo below, so
        // the resolved service and the bound component match.
        ComponentName component = new ComponentName(packageName, packageName + ".BillingService");
        // Binds that carry this action and this package are answered with the given component and
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action).setPackage(packageName), component, binder);
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = packageName;
        info.serviceInfo.name = component.getClassName();
        // The ResolveInfo is added twice, once for the bare action and once with the package set.
        // A query by action alone and a query narrowed to the package both find the service.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action).setPackage(packageName), info);
    }

    /** Test code only: a Play store whose catalogue a test fills; it takes no purchase. */
    static final class TestPlayStore extends IInAppBillingService.Stub {
        /**
         * Shared by every TestPlayStore instance; nothing in this class clears it.
         */
        static final List<String> catalogue = new ArrayList<>();

        private static Bundle answer(String listKey, List<String> list) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 0);
            // The list is copied, so later changes to the caller's list leave the returned bundle
            // unchanged.
            bundle.putStringArrayList(listKey, new ArrayList<>(list));
            return bundle;
        }

        /**
         * A catalogue entry is returned when it contains one of the asked skus wrapped in double
         * quotes: asking for coins matches an entry holding "coins". An entry that matches two
         * asked skus is added twice. skus must hold an ITEM_ID_LIST.
         */
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
            List<String> found = new ArrayList<>();
            for (String details : catalogue) {
                for (String sku : skus.getStringArrayList("ITEM_ID_LIST")) {
                    if (details.contains("\"" + sku + "\"")) {
                        found.add(details);
                    }
                }
            }
            return answer("DETAILS_LIST", found);
        }

        /**
         * Reports code 0, but the only list goes under the key none, so the bundle carries no
         * BUY_INTENT entry.
         */
        public Bundle getBuyIntent(int v, String p, String sku, String type, String payload) {
            return answer("none", new ArrayList<String>());
        }

        public Bundle getBuyIntentExtraParams(int v, String p, String sku, String type, String payload, Bundle e) {
            Bundle bundle = new Bundle();
            // Code 4 is the value BillingClient.BillingResponseCode.ITEM_UNAVAILABLE holds.
            bundle.putInt("RESPONSE_CODE", 4);
            return bundle;
        }

        public Bundle getBuyIntentToReplaceSkus(int v, String p, List<String> old, String sku, String t, String pl) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 4);
            return bundle;
        }

        /**
         * Success with three empty lists: no owned items, no data and no signatures, and no
         * continuation token.
         */
        public Bundle getPurchases(int v, String p, String type, String token) {
            Bundle bundle = answer("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return bundle;
        }

        /**
         * Every consume returns 0, success.
         */
        public int consumePurchase(int v, String p, String token) {
            return 0;
        }
    }

    /**
     * The Play store gets a TestPlayStore. The Bazaar store gets a plain Binder, which implements
     * no billing interface.
     */
    static void installUnpaid() {
        install(GOOGLE_ACTION, GOOGLE_PACKAGE, new TestPlayStore());
        install(BAZAAR_ACTION, BAZAAR_PACKAGE, new Binder());
        Application app = RuntimeEnvironment.getApplication();
        // This bind is matched by its explicit component rather than by action and package, and it
        // gets no ResolveInfo.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.sec.android.iap.service.iapService").setComponent(
                        new ComponentName("com.sec.android.iap", "com.sec.android.iap.service.IAPService")),
                new ComponentName("com.sec.android.iap", "com.sec.android.iap.service.IAPService"), new Binder());
    }
}
