package ru.cyvatix.core.search;

import android.content.Context;
import android.os.Build;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

public class DeviceInfoHeaderBuilder {

    /**
     * The Client-Device-Info value: JSON with the device, the OS version, the app and the type of
     * request, such as "search" or "click".
     */
    public static String getDeviceInfo(Context context, String type) {
        // LinkedHashMap keeps the key order in the JSON: device, os, app, type.
        Map<String, String> info = new LinkedHashMap<String, String>();
        info.put("device", Build.MANUFACTURER + " " + Build.MODEL);
        info.put("os", "android " + Build.VERSION.RELEASE);
        info.put("app", context.getPackageName());
        info.put("type", type);
        return new Gson().toJson(info);
    }
}
