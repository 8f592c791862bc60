package com.jalrania.platyFramework;

import android.util.Log;

public class ptyLog {
    public static void debug(String msg) {
        Log.d("platyFramework", msg);
    }

    public static void ptyDebug(String msg) {
        // The stack is captured before the showDebug check. The replace keeps the leading dot,
        // e.g. ".ptyIntroActivity".
        // Frame 1 of a new Throwable is the caller on every VM; a thread's stack trace has a VM
        // frame in front on Android only, and too few frames on the JVM when a thread's run() calls.
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        String methodName = caller.getMethodName();
        String className =  caller.getClassName().replace("com.jalrania.platyFramework", "");

        if (!ptyApplication.get().showDebug) return;
        Log.d("platyFramework", className + "::" + methodName + "() " + msg);
    }

    /**
     * Logs without the showDebug check and without caller names.
     */
    public static void ptyDebug(int n) {
        Log.d("platyFramework", String.valueOf(n));
    }
}
