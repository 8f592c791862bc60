package com.kakao.sdk.template.model;

/** Stand-in for the Kakao SDK's feed message template; the stand-in reads only its content. */
public class FeedTemplate {
    public final Content content;
    public final Object social;

    public FeedTemplate(Content content, Object social) {
        this.content = content;
        this.social = social;
    }
}
