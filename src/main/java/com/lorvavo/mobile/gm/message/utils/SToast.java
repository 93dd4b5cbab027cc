/*
 * Shows one shared, centred, short toast with 18sp text, reusing a single Toast so a new message
 * replaces the text of the current one instead of queueing another.
 */
package com.lorvavo.mobile.gm.message.utils;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class SToast {
    /**
     * new Handler() binds to the Looper of the thread that first loads this class, and each toast
     * update is posted to run there.
     */
    private static Handler handler = new Handler();
    private static Toast mToast;
    public static void show(final Context context, final String str) {
        // Null or empty strings are ignored and nothing is posted.
        if (!TextUtils.isEmpty(str)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (mToast == null) {
                        // The shared Toast keeps the context of the first caller for as long as it
                        // is reused.
                        mToast = Toast.makeText(context, str, Toast.LENGTH_SHORT);
                    } else {
                        mToast.setText(str);
                    }
                    LinearLayout toastView = (LinearLayout) mToast.getView();
                    // The casts expect the toast view to be a LinearLayout whose first child is
                    // the message TextView.
                    TextView messageTextView = (TextView) toastView.getChildAt(0);
                    messageTextView.setTextSize(18);
                    mToast.setGravity(Gravity.CENTER, 0, 0);
                    mToast.show();
                }
            });
        }
    }
}
