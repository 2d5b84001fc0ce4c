package ru.pelraro.mrgservice;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The started activities, the last started on top.
 */
class MRGSActivityStack {

    private final List<Activity> _activities = new ArrayList<>();

    synchronized Activity peek() {
        return _activities.isEmpty() ? null : _activities.get(_activities.size() - 1);
    }

    synchronized void push(Activity activity) {
        _activities.add(activity);
    }

    /** Removes the activity wherever it stands; false when it was not there. */
    synchronized boolean pop(Activity activity) {
        return _activities.remove(activity);
    }
}
