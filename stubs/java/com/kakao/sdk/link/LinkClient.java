package com.kakao.sdk.link;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.kakao.sdk.common.KakaoSdk;
import com.kakao.sdk.link.model.LinkResult;
import com.kakao.sdk.template.model.FeedTemplate;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Stand-in for the Kakao SDK's link sharing client. Instead of asking Kakao's servers for a
 * message, it answers with an intent for KakaoTalk that carries the feed's title, image and link;
 * an error when KakaoTalk is not installed. The callback arrives later on the main thread.
 */
public class LinkClient {
    private static final LinkClient instance = new LinkClient();

    public static LinkClient getInstance() {
        return instance;
    }

    public void defaultTemplate(Context context, FeedTemplate template, Function2<LinkResult, Throwable, Unit> callback) {
        Uri uri = new Uri.Builder().scheme("kakaolink").authority("send")
                .appendQueryParameter("appkey", KakaoSdk.getAppKey())
                .appendQueryParameter("title", template.content.title)
                .appendQueryParameter("imageUrl", template.content.imageUrl)
                .appendQueryParameter("link", template.content.link.webUrl).build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).setPackage("com.kakao.talk");
        boolean installed = context.getPackageManager().getLaunchIntentForPackage("com.kakao.talk") != null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (installed) callback.invoke(new LinkResult(intent, null, null), null);
            else callback.invoke(null, new IllegalStateException("KakaoTalk is not installed"));
        });
    }
}
