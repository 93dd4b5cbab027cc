// Stand-in for the AliYun push SDK (com.alibaba.sdk.android.push), which is not served here.
package com.alibaba.sdk.android.push.notification;

/** A pass-through push message; the app reads only its content. */
public class CPushMessage {
    private final String content;

    public CPushMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
