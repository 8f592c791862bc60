package com.kakao.sdk.link.model;

import android.content.Intent;

/** Stand-in for the Kakao SDK's link result: the intent that opens KakaoTalk with the message. */
public class LinkResult {
    private final Intent intent;
    private final String warningMsg, argumentMsg;

    public LinkResult(Intent intent, String warningMsg, String argumentMsg) {
        this.intent = intent;
        this.warningMsg = warningMsg;
        this.argumentMsg = argumentMsg;
    }

    public Intent getIntent() { return intent; }
    public String getWarningMsg() { return warningMsg; }
    public String getArgumentMsg() { return argumentMsg; }
}
