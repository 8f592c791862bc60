package com.kakao.sdk.template.model;

/** Stand-in for the Kakao SDK's template link: where the shared message leads. */
public class Link {
    public final String webUrl, mobileWebUrl;

    public Link(String webUrl, String mobileWebUrl) {
        this.webUrl = webUrl;
        this.mobileWebUrl = mobileWebUrl;
    }
}
