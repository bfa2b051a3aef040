package com.ixdebex.saboten;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

/**
 * The stored session (one SharedPreferences file, read back through AccountManager), the Base64
 * codec for its string values, and the two dialog factories. Dialogs are returned unshown.
 */
public class Constants {
    private static final String PREFERENCES = "AccountPreferences";

    private static SharedPreferences preferences(Context c) {
        return c.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Null when the key is absent; isLogin depends on it.
     */
    public static String get(Context c, String key) {
        return preferences(c).getString(key, null);
    }

    public static void set(Context c, String key, String value) {
        preferences(c).edit().putString(key, value).commit();
    }

    public static void clear(Context c, String key) {
        preferences(c).edit().remove(key).commit();
    }

    public static int getInterger(Context c, String key) {
        return preferences(c).getInt(key, 0);
    }

    public static void setInterger(Context c, String key, int value) {
        preferences(c).edit().putInt(key, value).commit();
    }

    public static boolean getBoolean(Context c, String key) {
        return preferences(c).getBoolean(key, false);
    }

    public static void setBoolean(Context c, String key, boolean value) {
        preferences(c).edit().putBoolean(key, value).commit();
    }

    public static String Encode64(String value) {
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * An absent value (null) stays null.
     */
    public static String Decode64(String value) {
        if (value == null) return null;
        return new String(Base64.decode(value, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    /**
     * A spinner with a message; callers show and cancel it.
     */
    public static AlertDialog ProgressBar(Context ctx, String message) {
        LinearLayout layout = new LinearLayout(ctx);
        layout.setPadding(48, 48, 48, 48);
        layout.addView(new ProgressBar(ctx));
        TextView textView = new TextView(ctx);
        textView.setText(message);
        textView.setPadding(32, 0, 0, 0);
        layout.addView(textView);
        AlertDialog dialog = new AlertDialog.Builder(ctx).setView(layout).create();
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * A null button text means no button; each listener belongs to its button, and a null
     * listener just dismisses.
     */
    public static AlertDialog ErrorAlertDialog(Context ctx, String title, String message, String leftBtnText, String rightBtnText,
                                               DialogInterface.OnClickListener onLeftTap, DialogInterface.OnClickListener onRightTap) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx).setTitle(title).setMessage(message);
        if (leftBtnText != null) builder.setNegativeButton(leftBtnText, onLeftTap);
        if (rightBtnText != null) builder.setPositiveButton(rightBtnText, onRightTap);
        return builder.create();
    }
}
