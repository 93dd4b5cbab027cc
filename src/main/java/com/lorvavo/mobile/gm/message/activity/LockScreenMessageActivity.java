package com.lorvavo.mobile.gm.message.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lorvavo.mobile.gm.R;

/**
 * Shows a pushed message over the lock screen. AliYunPushReceiver starts it (with NEW_TASK) only
 * while the keyguard is up; the extra "content" is the text of the message. A message arriving
 * while it is shown replaces the text.
 */
public class LockScreenMessageActivity extends Activity {

    private TextView mContentTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView; requesting a window feature after the content is
        // set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 锁屏时显示并点亮屏幕
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        // Releases before API 27 honour only these window flags. KEEP_SCREEN_ON holds the screen
        // on while the message is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_lock_screen_message);

        mContentTextView = (TextView) findViewById(R.id.tv_content);
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        showContent(getIntent().getStringExtra("content"));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent() calls then return the newest message, not the one that created the
        // activity.
        setIntent(intent);
        showContent(intent.getStringExtra("content"));
    }

    private void showContent(String content) {
        // A missing extra shows as empty text.
        mContentTextView.setText(content == null ? "" : content);
    }
}
