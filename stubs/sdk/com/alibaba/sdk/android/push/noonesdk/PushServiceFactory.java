// Stand-in for the AliYun push SDK (com.alibaba.sdk.android.push), which is not served here.
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;
import android.provider.Settings;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;

import java.security.MessageDigest;

/** Hands out the one local push service. Callbacks are answered at once, on the caller's thread. */
public class PushServiceFactory {
    private static final LocalPushService SERVICE = new LocalPushService();

    public static void init(Context context) {
        if (context == null) return;
        SERVICE.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static CloudPushService getCloudPushService() {
        return SERVICE;
    }

    private static final class LocalPushService implements CloudPushService {
        Context context;
        private String deviceId;

        @Override
        public void register(Context ctx, CommonCallback callback) {
            if (context == null && ctx != null) init(ctx);
            String id = getDeviceId();
            if (callback != null) callback.onSuccess(id);
        }

        @Override
        public void bindAccount(String account, CommonCallback callback) {
            // Succeeds at once with the account echoed back and binds nothing, while the AliYun
            // SDK binds the account through its push service, where the call can fail.
            if (callback != null) callback.onSuccess(account);
        }

        /** 32 hex digits derived from the android ID (or the package name when it has none). */
        @Override
        public synchronized String getDeviceId() {
            if (deviceId != null) return deviceId;
            Context ctx = context != null ? context : currentApplication();
            String seed = null;
            if (ctx != null) {
                try {
                    seed = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
                } catch (RuntimeException ignored) {
                }
                if (seed == null || seed.isEmpty()) seed = ctx.getPackageName();
            }
            if (seed == null) return "00000000000000000000000000000000";
            // The id is made locally from the seed, whereas the AliYun SDK gets its device id from
            // its push service at registration.
            try {
                StringBuilder sb = new StringBuilder();
                for (byte b : MessageDigest.getInstance("MD5").digest(("push:" + seed).getBytes("UTF-8"))) {
                    sb.append(String.format("%02x", b & 0xff));
                }
                deviceId = sb.toString();
            } catch (Exception e) {
                deviceId = Integer.toHexString(seed.hashCode());
            }
            return deviceId;
        }
    }

    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
