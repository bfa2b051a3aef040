/*
 * Keeps the signed-in user's profile and settings in the app's key-value store through the
 * Constants helper, and clears them on logout. Most string fields pass through Constants.Encode64
 * before Constants.set and through Constants.Decode64 after Constants.get, each under its own
 * fixed key. Point and sex use the integer accessors, and subscribed and the auto-login flag use
 * the boolean ones, without that encoding. Login state is judged by whether a "token" value is
 * present, so saveToken and doLogout switch it on and off. The static accessors need only a
 * Context; doLogout runs on the shared instance, which keeps the caller's callback.
 */
package com.ixdebex.saboten;

import android.content.Context;
import android.util.Log;

public class AccountManager {
    /**
     * Shared instance, created by instance() on its first call and returned unchanged afterwards.
     */
    public static AccountManager amg;
    public static AccountManager instance() {
        if (amg == null) amg = new AccountManager();
        return amg;
    }

    /**
     * doLogout calls this once the stored keys are cleared, and always passes true and an empty
     * reason.
     */
    public interface AccountManagerCallback {
        void doLogout(boolean isLogout, final String reason );
    }

    /**
     * Checks the raw stored value under "token" without decoding it, so any value written by
     * saveToken counts as logged in until doLogout clears that key.
     */
    public static boolean isLogin(Context c) {
        return Constants.get(c, "token") != null;
    }

    /**
     * Holds the callback from the most recent doLogout call; each call replaces it.
     */
    public AccountManagerCallback callback = null;

    /**
     * Clears the session keys one by one and then calls the callback synchronously, so the
     * caller's code runs before this method returns. The keys written by saveId, savePushToken,
     * saveAccessTime and savePhone ("id", "push", "accesstime", "phone") are not in this list and
     * stay stored after logout.
     */
    public void doLogout(final Context c, final AccountManagerCallback _callback) {
        callback = _callback;
        Constants.clear(c, "uid");
        Constants.clear(c, "token");
        Constants.clear(c, "qr_code");
        Constants.clear(c, "user_name");
        Constants.clear(c, "point");
        Constants.clear(c, "birthday");
        Constants.clear(c, "sex");
        Constants.clear(c, "mail");
        Constants.clear(c, "city_id");
        Constants.clear(c, "district_id");
        Constants.clear(c, "city_name");
        Constants.clear(c, "district_name");
        Constants.clear(c, "address");
        Constants.clear(c, "subscribed");
        Constants.clear(c, "set_activityremind");
        Constants.clear(c, "set_pointremind");
        Constants.clear(c, "set_autologin");
        Constants.clear(c, "set_push");
        Constants.clear(c, "deleteTip");
        // A null callback is allowed; the keys are cleared either way.
        if (callback != null) callback.doLogout(true, "");
    }


    public static void saveId(Context context, String id) {
        Constants.set(context, "id", Constants.Encode64(id));
    }
    public static String getId(Context context) {
        return Constants.Decode64(Constants.get(context, "id"));
    }

    public static void saveToken(Context context, String token) {
        Constants.set(context, "token", Constants.Encode64(token));
    }
    public static String getToken(Context context) {
        return Constants.Decode64(Constants.get(context, "token"));
    }

    public static void saveQRCode(Context context, String qr_code) {
        Constants.set(context, "qr_code", Constants.Encode64(qr_code));
    }
    public static String getQRCode(Context context) {
        return Constants.Decode64(Constants.get(context, "qr_code"));
    }

    public static void savePushToken(Context context, String push) {
        Constants.set(context, "push", Constants.Encode64(push));
    }
    public static String getPushToken(Context context) {
        return Constants.Decode64(Constants.get(context, "push"));
    }

    public static void saveAccessTime(Context context, String accesstime) {
        Constants.set(context, "accesstime", Constants.Encode64(accesstime));
    }
    public static String getAccessTime(Context context) {
        return Constants.Decode64(Constants.get(context, "accesstime"));
    }

    public static void saveUserName(Context context, String user_name) {
        Constants.set(context, "user_name", Constants.Encode64(user_name));
    }
    public static String getUserName(Context context) {
        return Constants.Decode64(Constants.get(context, "user_name"));
    }

    /**
     * Stored as a plain integer under "point", with no Encode64 step, and read back with
     * getInterger.
     */
    public static void savePoint(Context context, int point) {
        Constants.setInterger(context, "point", point);
    }
    public static int getPoint(Context context) {
        return Constants.getInterger(context, "point");
    }

    public static void savePhone(Context context, String phone) {
        Constants.set(context, "phone", Constants.Encode64(phone));
    }
    public static String getPhone(Context context) {
        return Constants.Decode64(Constants.get(context, "phone"));
    }

    public static void saveBirthday(Context context, String birthday) {
        Constants.set(context, "birthday", Constants.Encode64(birthday));
    }
    public static String getBirthday(Context context) {
        return Constants.Decode64(Constants.get(context, "birthday"));
    }

    public static void saveSex(Context context, int sex) {
        // The value is logged before it is stored as a plain integer under "sex".
        Log.e("Casey", "saveSex = " + sex);
        Constants.setInterger(context, "sex", sex);
    }
    public static int getSex(Context context) {
        return Constants.getInterger(context, "sex");
    }

    public static void saveMail(Context context, String mail) {
        Constants.set(context, "mail", Constants.Encode64(mail));
    }
    public static String getMail(Context context) {
        return Constants.Decode64(Constants.get(context, "mail"));
    }

    public static void saveCityId(Context context, String city_id) {
        Constants.set(context, "city_id", Constants.Encode64(city_id));
    }
    public static String getCityId(Context context) {
        return Constants.Decode64(Constants.get(context, "city_id"));
    }

    public static void saveDistrictId(Context context, String district_id) {
        Constants.set(context, "district_id", Constants.Encode64(district_id));
    }
    public static String getDistrictId(Context context) {
        return Constants.Decode64(Constants.get(context, "district_id"));
    }

    public static void saveCityName(Context context, String city_name) {
        Constants.set(context, "city_name", Constants.Encode64(city_name));
    }
    public static String getCityName(Context context) {
        return Constants.Decode64(Constants.get(context, "city_name"));
    }

    public static void saveDistrictName(Context context, String district_name) {
        Constants.set(context, "district_name", Constants.Encode64(district_name));
    }
    public static String getDistrictName(Context context) {
        return Constants.Decode64(Constants.get(context, "district_name"));
    }

    public static void saveAddress(Context context, String address) {
        Constants.set(context, "address", Constants.Encode64(address));
    }
    public static String getAddress(Context context) {
        return Constants.Decode64(Constants.get(context, "address"));
    }

    public static void saveSubscribed(Context context, String subscribed) {
        // Only the exact string "1" is stored as true; "0", "yes" or "" all store false, and a
        // null argument throws NullPointerException from equals. getSubscribed maps the flag back
        // to "1" or "0", so saving "yes" reads back as "0".
        Constants.setBoolean(context, "subscribed", subscribed.equals("1"));
    }
    public static String getSubscribed(Context context) {
        return Constants.getBoolean(context, "subscribed") ? "1" : "0";
    }

    /**
     * LaunchActivity reads this flag to decide whether a stored session is kept, and doLogout
     * clears this key along with the session.
     */
    public static void saveEnableAutoLogin(Context context, boolean enable) {
        Constants.setBoolean(context, "set_autologin", enable);
    }
    public static boolean getEnableAutoLogin(Context context) {
        return Constants.getBoolean(context, "set_autologin");
    }
}
