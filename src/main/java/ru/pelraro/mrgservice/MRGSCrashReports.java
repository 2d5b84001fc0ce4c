/*
 * Attaches an uncaught-exception handler to the given thread. The handler reports the exception
 * through MRGService.exception, then passes it to the default handler that was installed when
 * subscribe ran, if there was one.
 */
package ru.pelraro.mrgservice;

public class MRGSCrashReports {

    public static void subscribe(Thread thread) {
        // Captured once at subscription, so a default handler installed later is not called from
        // here.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.UncaughtExceptionHandler ueh = new Thread.UncaughtExceptionHandler() {

            public void uncaughtException(Thread thread, Throwable ex) {
                MRGService.exception(thread, ex);

                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(thread, ex);
                }
            }
        };
        thread.setUncaughtExceptionHandler(ueh);
    }

}
