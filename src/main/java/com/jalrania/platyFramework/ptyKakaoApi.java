/*
 * Logs a user in with the Kakao SDK, then fetches that user's profile. kakaoLogin stores the
 * listener in a field and starts the login; the login callback calls requestMe, which reads that
 * field when the profile request completes. Because the listener is shared through the field, a
 * later kakaoLogin call replaces it for any fetch still in progress.
 */
package com.jalrania.platyFramework;

import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.user.UserApiClient;
import com.kakao.sdk.user.model.User;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Logs in through the KakaoTalk app when available, otherwise through a Kakao account. On success
 * it fetches the user and passes it to OnLogin.OnSuccess; a failed or cancelled login, or a failed
 * fetch, calls OnLogin.OnCancel.
 */
public class ptyKakaoApi {
    public interface OnLogin {
        void OnSuccess(User user);
        void OnCancel();
    }

    /**
     * Written by kakaoLogin and read only by requestMe's callback, so a fetch reports to the
     * listener of the most recent kakaoLogin call.
     */
    private OnLogin onLogin = null;

    public void kakaoLogin(ptyActivity activity, OnLogin onLogin) {
        Function2<OAuthToken, Throwable, Unit> loginCallback = null;
        Function2<OAuthToken, Throwable, Unit> callback = null;
        ptyLog.ptyDebug("begins");

        this.onLogin = onLogin;

        // The choice is made once per call: app login when KakaoTalk can handle it on this device,
        // account login otherwise; both branches then share the same error and success handling.
        if (UserApiClient.getInstance().isKakaoTalkLoginAvailable(activity)) {
            ptyLog.ptyDebug("isKakaoTalkLoginAvailable = true");
            callback = (oAuthToken, loginError) -> {
                // A login error or cancel reaches onLogin as OnCancel.
                if (loginError != null) {
                    ptyLog.ptyDebug("loginError = " + loginError);
                    onLogin.OnCancel();
                } else {
                    requestMe();
                }
                // Function2 declares a Unit result, and from Java the lambda returns null to
                // satisfy it.
                return null;
            };

            UserApiClient.getInstance().loginWithKakaoTalk(activity, callback);
        } else {
            ptyLog.ptyDebug("isKakaoTalkLoginAvailable = false");

            loginCallback = (oAuthToken, loginError) -> {
                if (loginError != null) {
                    ptyLog.ptyDebug("loginError = " + loginError);
                    onLogin.OnCancel();
                } else {
                    requestMe();
                }
                return null;
            };

            UserApiClient.getInstance().loginWithKakaoAccount(activity, loginCallback);
        }

        ptyLog.ptyDebug("finished");
    }

    private void requestMe() {
        ptyLog.ptyDebug("");
        List<String> list = new ArrayList<>();
        list.add("properties.nickname");
        list.add("properties.profile_image");
        list.add("properties.thumbnail_image");
        list.add("kakao_account.email");
        list.add("kakao_account.age_range");
        list.add("kakao_account.birthday");
        list.add("kakao_account.gender");

        // A request error reports OnCancel, the same as a failed login, so the listener cannot
        // tell a failed fetch from a failed login.
        UserApiClient.getInstance().me((user, requestError) -> {
            if (requestError != null) {
                ptyLog.ptyDebug("error = " + requestError);
                onLogin.OnCancel();
            } else {
                onLogin.OnSuccess(user);
            }
            return null;
        });
    }
}
