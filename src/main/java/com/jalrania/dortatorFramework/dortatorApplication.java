/*
 * Base application whose constructor sets defaults for debug output, API URL and language, which a
 * subclass constructor can overwrite. Push messages become notifications that open IntroActivity,
 * and memory warnings are passed on to Glide.
 */
package com.jalrania.dortatorFramework;

import android.content.Context;

import androidx.multidex.MultiDex;

import com.bumptech.glide.Glide;
import com.jalrania.platyFramework.ptyApplication;
import com.jalrania.platyFramework.ptyLog;

public class dortatorApplication extends ptyApplication {

    public dortatorApplication() {
        showDebug = true;

        setApiUrl( "https://api-one.example" );

        language = "korean";
    }

    @Override
    public void onReceivePushMessage(String type, String title, String content, String image, String data) {
        ptyShowNotification(IntroActivity.class, R.mipmap.ic_noti, title, content, image, data);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed right after the base context is attached, before classes in the
        // secondary dex files are loaded.
        MultiDex.install(this);
    }

    // 메모리가 부족하면 Glide 메모리 캐시를 비움
    @Override
    public void onLowMemory() {
        ptyLog.ptyDebug("🟠 onLowMemory");
        super.onLowMemory();
        Glide.get(this).clearMemory();
    }

    // 시스템 요청 수준에 맞춰 Glide 메모리 캐시를 줄임
    @Override
    public void onTrimMemory(int level) {
        ptyLog.ptyDebug("🟠 onTrimMemory = " + level);
        super.onTrimMemory(level);
        // The system's level is passed straight through, so Glide decides how much cache to
        // release.
        Glide.get(this).trimMemory(level);
    }
}
