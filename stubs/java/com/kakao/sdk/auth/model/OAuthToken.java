package com.kakao.sdk.auth.model;

/**
 * Stand-in for the Kakao SDK's login token: the access token that the stand-in's login hands out.
 */
public class OAuthToken {
    public final String accessToken;

    public OAuthToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
