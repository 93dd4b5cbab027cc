/*
 * Fetches the contacts for the logged-in user's department and replaces two local tables, ordinary
 * users and admin users, with the server's lists. getUserByDeptId sends the request, checks the
 * response code and hands the result object to storeUser. storeUser rewrites both tables and
 * reports through the StoreContactsListener. Each outcome ends in exactly one onSuccess or onError
 * call.
 */
package com.lorvavo.mobile.gm.message.utils;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorvavo.mobile.gm.context.AppContext;
import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.domain.LoginUser;
import com.lorvavo.mobile.gm.message.db.DatabaseHelper;
import com.lorvavo.mobile.gm.message.domain.User;
import com.lorvavo.mobile.gm.message.domain.UserManager;
import com.lorvavo.mobile.gm.message.listener.StoreContactsListener;
import com.lorvavo.mobile.gm.net.AsyncWebClient;
import com.lorvavo.mobile.gm.net.Param;
import com.lorvavo.mobile.gm.net.StringReqCallback;
import com.lorvavo.mobile.gm.service.LogService;
import com.j256.ormlite.dao.Dao;

import java.util.ArrayList;
import java.util.List;

public class ContactsUtils {

    public static void getUserByDeptId(final Context context, final StoreContactsListener listener) {
        AsyncWebClient webClient = AsyncWebClient.getInstance();
        LoginUser loginUser = AppContext.getLoginUser();
        List<Param> params = new ArrayList<Param>();

        // Precondition: a login user must exist, since its department id and unit code form the
        // query.
        params.add(new Param("deptId", String.valueOf(loginUser.getDeptId())));
        params.add(new Param("unit_code", loginUser.getUnitCode()));

        webClient.stringRequest("/api/protal/admin/getUserByDeptId", params, new StringReqCallback() {
            @Override
            public void onSuccess(String content) {

                JSONObject response = JSONObject.parseObject(content);
                Integer resultCode = response.getInteger("code");

                // 后台返回消息存储进数据库
                if (resultCode.intValue() == Constants.JSON_RESULT_OK) {
                    JSONObject result = response.getJSONObject("result");

                    if (result != null) {
                        storeUser(context, result, listener);
                    } else {
                        listener.onSuccess();
                    }
                } else {
                    listener.onError();
                }
            }

            @Override
            public void onError(Throwable ex) {
                listener.onError();
            }
        });
    }


    /**
     * Can also be called directly with an already parsed result object containing protalUsers and
     * adminUsers arrays.
     */
    public static void storeUser(Context context, JSONObject result, final StoreContactsListener listener) {
        DatabaseHelper helper = new DatabaseHelper(context);

        try {
            // 联系人表
            Dao<User, Integer> userDao = helper.getDao(User.class);
            // Every existing row is loaded and then deleted, so the table afterwards holds only
            // the server's list.
            List<User> tbls = userDao.queryForAll();

            // 移除联系信息
            userDao.delete(tbls);

            JSONArray usersArray = result.getJSONArray("protalUsers");
            // A missing or empty protalUsers array leaves the user table empty.
            if (usersArray != null && usersArray.size() > 0) {
                for (int i = 0; i < usersArray.size(); i++) {
                    JSONObject element = usersArray.getJSONObject(i);
                    User user = new User(element);
                    // Rows are inserted one at a time; if an insert throws, the rows already
                    // written stay and the listener gets onError.
                    userDao.create(user);
                }
            }

            // 管理部门联系人表
            Dao<UserManager, Integer> userManagerDao = helper.getDao(UserManager.class);
            List<UserManager> managerTbls = userManagerDao.queryForAll();

            // 移除管理部门联系人信息
            userManagerDao.delete(managerTbls);

            JSONArray userManagersArray = result.getJSONArray("adminUsers");

            if (userManagersArray != null && userManagersArray.size() > 0) {
                for (int i = 0; i < userManagersArray.size(); i++) {
                    JSONObject element = userManagersArray.getJSONObject(i);
                    UserManager userManager = new UserManager(element);
                    userManagerDao.create(userManager);
                }
            }
            // Success is reported only after both tables have been rewritten.
            listener.onSuccess();
        } catch (Exception e) {
            LogService.log(e);
            listener.onError();
        }
    }
}
