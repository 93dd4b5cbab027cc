/*
 * Thin static wrappers that post form parameters to three group endpoints through the shared
 * AsyncWebClient singleton and deliver the reply to the given VolleyCallBack; the context argument
 * is never read.
 */
package com.lorvavo.mobile.gm.message.utils;

import android.content.Context;

import com.lorvavo.mobile.gm.net.AsyncWebClient;
import com.lorvavo.mobile.gm.net.VolleyCallBack;

import java.util.HashMap;
import java.util.Map;

public class GroupUtils {
    public static void getGroupList(Context context, int userId, int userType, VolleyCallBack back) {
        AsyncWebClient instance = AsyncWebClient.getInstance();
        Map<String, String> map = new HashMap<>();
        // The request map holds only strings, so the numeric ids are converted with
        // String.valueOf, e.g. 42 becomes "42".
        map.put("userId",String.valueOf(userId));
        map.put("userType",String.valueOf(userType));
        instance.post("/api/protal/group/list", map, back);
    }

    public static void getGroupUser(Context context, int groupId, VolleyCallBack back) {
        AsyncWebClient instance = AsyncWebClient.getInstance();
        Map<String, String> map = new HashMap<>();
        map.put("groupId", String.valueOf(groupId));
        instance.post("/api/protal/group/user", map, back);
    }

    /**
     * 群组操作
     * @param context 上下文
     * @param map 请求参数
     * @param back 回调
     */
    public static void setGroupAction(Context context, Map<String,String> map, VolleyCallBack back){
        AsyncWebClient instance = AsyncWebClient.getInstance();
        // The caller's map is posted unchanged, so the caller chooses the keys for the action.
        instance.post("/api/protal/group/action", map, back);
    }
}
