/*
 * Holds the custom permission name string as a compile-time constant.
 */
package ru.pelraro.games.android.Erudit;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "ru.pelraro.games.android.Erudit.permission.C2D_MESSAGE";
    }
}
