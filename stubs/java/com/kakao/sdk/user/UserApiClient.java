package com.kakao.sdk.user;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.common.KakaoSdk;
import com.kakao.sdk.user.model.Account;
import com.kakao.sdk.user.model.Profile;
import com.kakao.sdk.user.model.User;

import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Stand-in for the Kakao SDK's sign-in client. Kakao's servers cannot be reached here, so the
 * signed-in account is the one that the settings give, as system properties: kakao.account.id
 * (required), kakao.account.nickname, .email, .birthday, .phoneNumber, .ageRange, .gender,
 * .profileImageUrl and .thumbnailImageUrl. With no id given, login reports an error. Callbacks
 * arrive later on the main thread, as the SDK's do.
 */
public class UserApiClient {
    private static final UserApiClient instance = new UserApiClient();
    private OAuthToken token;

    public static UserApiClient getInstance() {
        return instance;
    }

    /** True only when the KakaoTalk app is installed. */
    public boolean isKakaoTalkLoginAvailable(Context context) {
        return context.getPackageManager().getLaunchIntentForPackage("com.kakao.talk") != null;
    }

    public void loginWithKakaoTalk(Context context, Function2<OAuthToken, Throwable, Unit> callback) {
        login(isKakaoTalkLoginAvailable(context) ? null : new IllegalStateException("KakaoTalk is not installed"), callback);
    }

    public void loginWithKakaoAccount(Context context, Function2<OAuthToken, Throwable, Unit> callback) {
        login(null, callback);
    }

    private void login(Throwable error, Function2<OAuthToken, Throwable, Unit> callback) {
        KakaoSdk.requireContext();
        if (error == null && setting("id") == null) error = new IllegalStateException("no Kakao account is signed in (kakao.account.id)");
        token = error == null ? new OAuthToken(UUID.randomUUID().toString()) : null;
        final Throwable finalError = error;
        post(() -> callback.invoke(token, finalError));
    }

    /** The signed-in user; an error before login. */
    public void me(Function2<User, Throwable, Unit> callback) {
        if (token == null || setting("id") == null) {
            post(() -> callback.invoke(null, new IllegalStateException("not logged in")));
            return;
        }
        Profile profile = new Profile(setting("nickname"), setting("profileImageUrl"), setting("thumbnailImageUrl"));
        Account account = new Account(profile, setting("email"), setting("birthday"), setting("phoneNumber"),
                setting("ageRange"), setting("gender"));
        User user = new User(Long.valueOf(setting("id")), account);
        post(() -> callback.invoke(user, null));
    }

    private static String setting(String name) {
        return System.getProperty("kakao.account." + name);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
