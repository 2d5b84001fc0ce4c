package ru.pelraro.mrgservice.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.PermissionChecker;
import android.support.v4.util.SimpleArrayMap;

import ru.pelraro.mrgservice.MRGSLog;

/**
 * Permission check that works for apps targeting API levels both before and after runtime
 * permissions.
 */
public class PermissionUtils {
    /**
     * Zero means not read yet. The value is cached for the process on the first check that gets
     * past the null and existence tests.
     */
    private static int targetSdkVersion = 0;
    // Minimum SDK version at which each permission exists
    private static final SimpleArrayMap<String, Integer> MinSdkPermission;
    static {
        // The capacity of 5 matches the five entries below.
        MinSdkPermission = new SimpleArrayMap<String, Integer>(5);
        MinSdkPermission.put("android.permission.READ_EXTERNAL_STORAGE", 16);
        MinSdkPermission.put("android.permission.READ_CALL_LOG", 16);
        MinSdkPermission.put("android.permission.WRITE_CALL_LOG", 16);
        MinSdkPermission.put("android.permission.USE_SIP", 9);
        MinSdkPermission.put("android.permission.BODY_SENSORS", 20);
    }

    private static boolean permissionExists(final String permission) {
        Integer minSdk = MinSdkPermission.get(permission);
        // Permissions not listed here are assumed to exist on every SDK.
        return minSdk == null || minSdk <= Build.VERSION.SDK_INT;
    }

    /**
     * A null context or null permission returns false.
     */
    public static boolean checkSelfPermission(Context context, String permission) {
        boolean result = false;
        if (context != null && permission != null) {
            // A permission that does not exist on this SDK is treated as granted
            if (!permissionExists(permission)) {
                return true;
            }
            try {
                if (targetSdkVersion == 0) {
                    targetSdkVersion = context.getApplicationContext().getApplicationInfo().targetSdkVersion;
                }
                // Targets above API 22 (LOLLIPOP_MR1) use the plain grant check, which also passes
                // if the calling process holds the permission. Older targets are granted at install,
                // so PermissionChecker also reads the app op that the user can revoke in settings.
                if (targetSdkVersion > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    result = context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
                } else {
                    result = PermissionChecker.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
                }
            } catch (Throwable e) {
                MRGSLog.error("Exception: checkSelfPermission() called with: context = [" + context + "], permission = [" + permission + "]", e);
            }
        }
        return result;
    }
}
