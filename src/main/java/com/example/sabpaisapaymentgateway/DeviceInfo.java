package com.example.sabpaisapaymentgateway;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.IOException;

/**
 * Facts about the installed app that the gateway's fraud check reports.
 */
public class DeviceInfo {

    /** "true" when the package was installed by the Play Store. */
    public static String getFromPlayStore(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        return String.valueOf("com.android.vending".equals(pm.getInstallerPackageName(packageName)));
    }

    /** The names of the app's top-level assets, comma-separated. */
    public static String getUniqueAssets(Context context) {
        try {
            return String.join(",", context.getAssets().list(""));
        } catch (IOException e) {
            return "";
        }
    }

    public static String getOpPackageName(Context context) {
        return context.getOpPackageName();
    }

    public static String getPackageResourcePath(Context context) {
        return context.getPackageResourcePath();
    }
}
