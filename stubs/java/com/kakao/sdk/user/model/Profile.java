package com.kakao.sdk.user.model;

/** Stand-in for the Kakao SDK's profile of the signed-in account. */
public class Profile {
    /**
     * Has no isDefaultImage, unlike the Kakao SDK's Profile.
     */
    private final String nickname, profileImageUrl, thumbnailImageUrl;

    public Profile(String nickname, String profileImageUrl, String thumbnailImageUrl) {
        this.nickname = nickname;
        this.profileImageUrl = profileImageUrl;
        this.thumbnailImageUrl = thumbnailImageUrl;
    }

    public String getNickname() { return nickname; }
    public String getProfileImageUrl() { return profileImageUrl; }
    public String getThumbnailImageUrl() { return thumbnailImageUrl; }
}
