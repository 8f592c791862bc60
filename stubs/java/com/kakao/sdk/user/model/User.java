package com.kakao.sdk.user.model;

/** Stand-in for the Kakao SDK's signed-in user: its Kakao id and account. */
public class User {
    private final Long id;
    private final Account kakaoAccount;

    public User(Long id, Account kakaoAccount) {
        this.id = id;
        this.kakaoAccount = kakaoAccount;
    }

    public Long getId() { return id; }
    public Account getKakaoAccount() { return kakaoAccount; }
}
