// Stand-in for the outside common SDK, which can't be had here: reads the app key that the app
// declares in its manifest.
package com.umeng.commonsdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class UMUtils {
    /**
     * The manifest's meta-data um_app_key, or null where there is none.
     */
    public static String getAppkey(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString("um_app_key");
        } catch (Throwable e) {
            return null;
        }
    }
}
