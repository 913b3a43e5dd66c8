package com.norvinex.cloudbeanmobile.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.norvinex.cloudbeanmobile.data.SparseArrayTypeAdapter;
import com.norvinex.cloudbeanmobile.data.Tick;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * App prefs store.
 */
public class AppPrefs {
    /**
     * Null until init and again after recycle; while null every getter returns its default and
     * every setter does nothing.
     */
    private static SharedPreferences prefs;

    /**
     * 获取指定的 string 值
     * @param name 键值
     * @return 成功，返回键值对应的 string 数据，失败，返回 {@code null }
     */
    public static String get(String name) {
        return (prefs != null) ? prefs.getString(name, null) : null;
    }

    /**
     * 获取指定的 boolean 值
     * @param name 键值
     * @param defVal 失败时的返回值
     * @return 成功，返回键值对应的 boolean 值，失败，返回 {@code defVal}
     */
    public static boolean getBoolean(String name, boolean defVal) {
        return (prefs != null) ? prefs.getBoolean(name, defVal) : defVal;
    }

    /**
     * 获取指定的 float 值
     * @param name 键值
     * @param defVal 失败时的返回值
     * @return 成功，返回键值数据，失败，返回 {@code defVal}
     */
    public static Float getFloat(String name, float defVal) {
        // Returns a boxed Float, so the float default is autoboxed when prefs is not set up.
        return (prefs == null) ? defVal : prefs.getFloat(name, defVal);
    }

    /**
     * 获取指定的 int 值
     * @param name 键值
     * @param defVal 失败时的返回值
     * @return 成功，返回键值数据，失败，返回 {@code defVal}
     */
    public static int getInt(String name, int defVal) {
        return (prefs != null) ? prefs.getInt(name, defVal) : defVal;
    }

    /**
     * 初始化 prefs store
     * @param appContext app 上下文，不能为 {@code null}
     * @throws NullPointerException Parameter 'appContext' cannot be null
     */
    public static void init(Context appContext) {
        if (appContext == null) {
            throw new NullPointerException("Parameter 'appContext' cannot be null");
        }

        // All keys share this one private prefs file for the whole app.
        prefs = appContext.getSharedPreferences("com.norvinex.cloudbeanmobile.global_prefs", Context.MODE_PRIVATE);
    }

    /**
     * 删除指定的键值
     * @param name 键值
     */
    public static void remove(String name) {
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.remove(name);
            // apply writes to disk in the background, but later reads in this process see the
            // change at once.
            editor.apply();
        }
    }

    /**
     * 释放被占用的资源
     */
    public static void recycle() {
        prefs = null;
    }

    /**
     * 设置 string 值
     * @param name 键值，不能为 {@code null}
     * @param value 数据值，不能为 {@code null}
     */
    public static void set(String name, String value) {
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putString(name, value);
            editor.apply();
        }
    }

    /**
     * 设置指定的 boolean 值
     * @param name 键值
     * @param boo 数据值
     */
    public static void setBoolean(String name, boolean boo) {
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(name, boo);
            editor.apply();
        }
    }

    /**
     * 设置指定的 float 值
     * @param name 键值
     * @param value 数据值
     */
    public static void setFloat(String name, Float value) {
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putFloat(name, value);
            editor.apply();
        }
    }

    /**
     * 设置指定的 int 值
     * @param name 键值
     * @param value 数据值
     */
    public static void setInt(String name, int value) {
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(name, value);
            editor.apply();
        }
    }

    /**
     * 获取指定的 object 数据
     * @param name 键值，不能为 {@code null}
     * @param tClass  T.class，对象类型值，不能为 {@code null}
     * @param <T> 数据类型，不能为 {@code null}
     * @return 返回键值对应的 object 数据
     */
    public static <T> T getObject(String name, Class<T> tClass) {
        String val = get(name);

        // A missing key and prefs that were never initialised both give null, without any JSON
        // parsing.
        if (val == null) {
            return null;
        }
        else {
            // The SparseArray<Tick> adapter must match the one setObject uses, or stored JSON with
            // that field type cannot be read back.
            Type tickListType = new TypeToken<SparseArray<Tick>>() {}.getType();
            return new GsonBuilder().registerTypeAdapter(tickListType, new SparseArrayTypeAdapter(Tick.class)).create().fromJson(val, tClass);
        }
    }

    /**
     * 设置 object 数据
     * @param name 键值，不能为 {@code null}
     * @param value 数据值，不能为 {@code null}
     * @param <T> 对象类型，不能为 {@code null}
     */
    public static <T> void setObject(String name, T value){
        if (prefs != null) {
            // Same adapter registration as getObject, so the two stay symmetric; other types use
            // plain Gson rules.
            final Type tickListType = new TypeToken<SparseArray<Tick>>() {}.getType();
            final Gson gson = new GsonBuilder().registerTypeAdapter(tickListType, new SparseArrayTypeAdapter(Tick.class)).create();
            String val = gson.toJson(value);
            set(name, val);
        }
    }

}
