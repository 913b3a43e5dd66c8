package com.norvinex.cloudbeanmobile.core;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.Toast;

import java.util.Locale;

/**
 * Utility functions
 */
public class Functions {

    /**
     * Alert dialog
     * @param context Context
     * @param title Title
     * @param msg Message
     */
    public static void alert(Context context, String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.show();
    }

    /**
     * As object type
     * @param obj Object instance
     * @param toType Destination type
     * @param <T> Type
     * @return Object under target type, null for no
     */
    public static <T> T as(Object obj, Class<T> toType) {
        try {
            // A wrong type gives null instead of throwing; a null obj also gives null.
            return toType.cast(obj);
        } catch (ClassCastException e) {
            return null;
        }
    }

    /**
     * 获取像素与 dp 的缩放率
     * @param context Context
     * @return float value of px/dp factor.
     */
    public static float getDpToPixel(Context context) {
        // Pixels per 1 dp; for example 3.0 on a display with density 3.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, context.getResources().getDisplayMetrics());
    }

    /**
     * Zero and negative values give "00:00:00"; hours are not capped, so 3725 gives "01:02:05".
     */
    public static String secondsToTimeStr(int seconds) {
        if (seconds <= 0) {
            return "00:00:00";
        } else {
            int h = seconds / 3600;
            int m = (seconds - h * 3600) / 60;
            int s = seconds - h * 3600 - m * 60;
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", h, m, s);
        }
    }

    /**
     * Whole hours are dropped from the output: 3725 gives "02:05".
     */
    public static String secondsTommssStr(int seconds){
        if (seconds <= 0) {
            return "00:00";
        } else {
            int h = seconds / 3600;
            int m = (seconds - h * 3600) / 60;
            int s = seconds - h * 3600 - m * 60;
            return String.format(Locale.getDefault(), "%02d:%02d", m, s);
        }
    }

    /**
     * Toast message
     * @param context Context
     * @param msg     Message to be shown
     */
    public static void toast(Context context, String msg) {
        if (context != null && !TextUtils.isEmpty(msg)) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }
}
