package com.kakao.sdk.common;

import android.content.Context;

/**
 * Stand-in for the Kakao SDK's entry point (no registry here serves the Kakao SDK). It keeps the
 * app key and the application context that the other Kakao stand-ins need.
 */
public class KakaoSdk {
    static String appKey;
    static Context applicationContext;

    public static void init(Context context, String appKey) {
        KakaoSdk.applicationContext = context.getApplicationContext();
        KakaoSdk.appKey = appKey;
    }

    /** The key given to init, or null before init. */
    public static String getAppKey() {
        return appKey;
    }

    /** Throws as the SDK does when a call comes before init. */
    public static Context requireContext() {
        if (applicationContext == null) throw new IllegalStateException("KakaoSdk.init() has not been called");
        return applicationContext;
    }
}
