package com.jalrania.platyFramework;

import android.util.Log;

public class ptyLog {
    public static void debug(String msg) {
        Log.d("platyFramework", msg);
    }

    public static void ptyDebug(String msg) {
        // The stack is captured before the showDebug check. The replace keeps the leading dot,
        // e.g. ".ptyIntroActivity".
        String methodName = Thread.currentThread().getStackTrace()[3].getMethodName();
        String className =  Thread.currentThread().getStackTrace()[3].getClassName().replace("com.jalrania.platyFramework", "");

        if (ptyApplication.get().showDebug != true) return;
        Log.d("platyFramework", className + "::" + methodName + "() " + msg);
    }

    /**
     * Logs without the showDebug check and without caller names.
     */
    public static void ptyDebug(int n) {
        Log.d("platyFramework", String.valueOf(n));
    }
}
