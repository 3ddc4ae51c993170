/*
 * Reads the signed-in user's id and balance afresh from SharedPreferences on each call, so a value
 * written after sign-in is seen at once; nothing here writes them.
 */
package com.taltedex.babala.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * The signed-in user, as sign-in left it in the app's SharedPreferences "token" (keys uid and money).
 */
public class TokenManager {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("token", Context.MODE_PRIVATE);
    }

    public static boolean isLogin(Context context) {
        return !TextUtils.isEmpty(getUid(context));
    }

    public static String getUid(Context context) {
        return prefs(context).getString("uid", "");
    }

    /**
     * money defaults to 0 when it was never stored; the returned UserInfo is a snapshot taken at
     * this call.
     */
    public static UserInfo getInfo(Context context) {
        return new UserInfo(prefs(context).getString("money", "0"));
    }

    public static class UserInfo {

        private final String money;

        UserInfo(String money) {
            this.money = money;
        }

        public String getMoney() {
            return money;
        }
    }
}
