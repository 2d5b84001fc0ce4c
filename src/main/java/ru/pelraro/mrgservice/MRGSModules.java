/*
 * MRGSModulesManager prefixes each of these names with the package name and loads the ones present
 * in this array's order. Modules are also initialised and notified in that order. A new module
 * needs both a constant and an entry in MODULES.
 */
package ru.pelraro.mrgservice;

/**
 * Simple class names of optional modules, looked up in package ru.pelraro.mrgservice.
 */
abstract class MRGSModules {
    final static String MRGS_NOTIFICATIONS = "MRGSNotificationsModule";
    final static String MRGS_BILLING = "MRGSBillingModule";
    final static String MRGS_GDPR = "MRGSGDPRModule";
    final static String MRGS_SUPPORT = "MRGSSupportModule";
    final static String MRGS_ANALYTICS = "MRGSAnalyticsModule";
    final static String MRGS_ADVERTISING = "MRGSAdvertisingModule";
    final static String MRGS_GC = "MRGSGameCenterModule";
    final static String MRGS_MYTARGET = "MRGSMyTargetModule";
    final static String MRGS_MYTRACKER = "MRGSMyTrackerModule";

    final static String[] MODULES = {
            MRGS_NOTIFICATIONS,
            MRGS_BILLING,
            MRGS_GDPR,
            MRGS_SUPPORT,
            MRGS_ANALYTICS,
            MRGS_ADVERTISING,
            MRGS_GC,
            MRGS_MYTARGET,
            MRGS_MYTRACKER
    };
}
