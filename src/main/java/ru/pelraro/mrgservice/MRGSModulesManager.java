/*
 * Finds which optional modules are on the classpath, creates and initialises them, and passes
 * activity lifecycle calls on to them. initModules must run first; until then the module list is
 * empty and the lifecycle methods do nothing.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

class MRGSModulesManager {
    private List<MRGSModule> mrgsModules = new ArrayList<>();

    List<MRGSModule> getModules(){
        return mrgsModules;
    }

    void initModules(MRGService mrgService, Bundle launchContext, Bundle savedInstanceState){
        // Replaces any earlier list, so a second call creates new module instances.
        mrgsModules = createModules();

        for (MRGSModule m: mrgsModules){
            // A module whose init returns false is only logged; it stays in the list and still
            // receives onStart and onStop.
            if(!m.init(mrgService, launchContext, savedInstanceState)) {
                MRGSLog.error("Can not init module " + m.getName() + "!!!");
            } else {
                MRGSLog.d(String.format("MRGS Initialization Module %s (%s)", m.getName(), m.getVersionString()));
            }
        }
    }

    private List<MRGSModule> createModules(){
        List<MRGSModule> modules = new ArrayList<>(MRGSModules.MODULES.length);
        for (String name : MRGSModules.MODULES){
             String className = "ru.pelraro.mrgservice."+name;
             // Absent classes are skipped, so a build without a module simply has fewer entries. A
             // class that is present must implement MRGSModule, or the cast below throws.
             if (MRGSReflection.isClassExists(className)) {
                MRGSReflection.Instance instance = MRGSReflection.createInstance(className);
                 if (instance == null || instance.getOriginalInstance() == null) {
                     continue;
                 }
                 modules.add((MRGSModule) instance.getOriginalInstance());
             }
        }
        return modules;
    }

    void onStart(Activity activity){
        for (MRGSModule module : mrgsModules){
            module.onStart(activity);
        }
    }

    void onStop(Activity activity){
        for (MRGSModule module : mrgsModules){
            module.onStop(activity);
        }
    }

    void onAppStop(Activity app){

    }

    void onAppStart(Activity app){
        for (MRGSModule module : mrgsModules){
            // Modules get this as the same onStart call they receive on each activity start.
            module.onStart(app);
        }
    }
}
