// Stand-in for the AliYun push SDK (com.alibaba.sdk.android.push), which is not served here.
package com.alibaba.sdk.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alibaba.sdk.android.push.notification.CPushMessage;

/**
 * Base of the app's push receiver. Any broadcast it receives is a pass-through message: the
 * string extra "content" becomes {@link CPushMessage#getContent()} and is handed to
 * {@link #onMessage}. A broadcast without "content" is dropped. Other extras ("title",
 * "messageId", "appId") may be present and are ignored, as the app reads only the content.
 */
public abstract class MessageReceiver extends BroadcastReceiver {
    public static final String EXTRA_CONTENT = "content";

    @Override
    public void onReceive(Context context, Intent intent) {
        String content = intent == null ? null : intent.getStringExtra(EXTRA_CONTENT);
        if (content == null) {
            Log.w("MessageReceiver", "push broadcast without a \"content\" extra dropped");
            return;
        }
        onMessage(context, new CPushMessage(content));
    }

    /** Called on the main thread for each pass-through message. */
    protected void onMessage(Context context, CPushMessage message) {
    }
}
