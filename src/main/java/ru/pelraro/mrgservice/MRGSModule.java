package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

/**
 * A part of the SDK that MRGSModulesManager loads by name and drives through the app's life.
 */
interface MRGSModule {

    boolean init(MRGService service, Bundle mrgsOptions, Bundle sdkOptions);

    void onStart(Activity activity);

    void onStop(Activity activity);

    void onAppStart(Activity activity);

    void onAppStop(Activity activity);

    String getName();

    String getVersionString();

    String getVersion();

    String getBuild();
}
