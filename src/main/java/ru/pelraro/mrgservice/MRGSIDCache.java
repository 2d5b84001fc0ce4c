package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.SharedPreferences;

import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * Keeps the device ids made for each account, and the GDPR hash, across runs.
 */
class MRGSIDCache {

    private static final String FILE = "MRGSIDCache";
    private static final String OPEN_UDID = "OpenUDID_";
    private static final String GDPR_HASH = "GDPRHash";

    private static SharedPreferences preferences() {
        return MRGService.getAppContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** The id kept for the account, or null. */
    static String getOpenUDID(String account) {
        return preferences().getString(OPEN_UDID + account, null);
    }

    static void setOpenUDID(String account, String id) {
        preferences().edit().putString(OPEN_UDID + account, id).apply();
    }

    static Optional<String> getGDPRHash() {
        return Optional.ofNullable(preferences().getString(GDPR_HASH, null));
    }
}
