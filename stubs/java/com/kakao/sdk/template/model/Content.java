package com.kakao.sdk.template.model;

/** Stand-in for the Kakao SDK's template content: title, image, link and description. */
public class Content {
    public final String title, imageUrl, description;
    public final Link link;

    public Content(String title, String imageUrl, Link link, String description) {
        this.title = title;
        this.imageUrl = imageUrl;
        this.link = link;
        this.description = description;
    }
}
