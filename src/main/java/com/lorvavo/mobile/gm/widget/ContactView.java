/*
 * Adds call and text buttons for one phone number, taken from a User or a UserManager. setPhone
 * keeps the number trimmed, and each button builds an intent with it. start then checks the
 * number, adds a new-task flag when needed and starts the intent.
 */
package com.lorvavo.mobile.gm.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.message.domain.User;
import com.lorvavo.mobile.gm.message.domain.UserManager;

/**
 * 联系人操作：拨打电话、发送短信
 * The rows that hold it are inflated with the application context, so the intents are started
 * in a new task when the context is not an Activity.
 */
public class ContactView extends LinearLayout {

    /**
     * Set only through setPhone; when it is null or empty, the buttons show a notice instead of
     * opening anything.
     */
    private ImageView ivCall, ivSms;
    private String phone;

    public ContactView(Context context) {
        this(context, null);
    }

    public ContactView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ContactView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        // Inflating with this view as the root and attach set to true makes the layout's views
        // children of this LinearLayout.
        View view = LayoutInflater.from(context).inflate(R.layout.view_contact, this, true);
        ivCall = (ImageView) view.findViewById(R.id.iv_call);
        ivSms = (ImageView) view.findViewById(R.id.iv_sms);
        ivCall.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 打开拨号界面，由用户确认后拨出
                start(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
            }
        });
        ivSms.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // smsto opens a message editor addressed to the number, without sending anything.
                start(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone)));
            }
        });
    }

    public void setUser(User user) {
        setPhone(user == null ? null : user.getPhone());
    }

    public void setUserManager(UserManager userManager) {
        setPhone(userManager == null ? null : userManager.getPhone());
    }

    private void setPhone(String phone) {
        // Trimming keeps spaces around the number out of the tel: and smsto: URIs; a number made
        // only of spaces becomes empty and start refuses it.
        this.phone = phone == null ? null : phone.trim();
    }

    private void start(Intent intent) {
        Context context = getContext();
        // The number is checked at click time, so a number set after inflation still works.
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(context, "该联系人没有电话号码", Toast.LENGTH_SHORT).show();
            return;
        }
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK, or Android throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "没有可用的应用", Toast.LENGTH_SHORT).show();
        }
    }
}
