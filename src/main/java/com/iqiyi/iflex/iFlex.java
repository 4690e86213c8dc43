/*
 * Keeps the Context passed to init in a static field and reads the screenOrientation of the game's
 * launch activity from the package manager. init must run before getOrientation, which
 * dereferences the stored context.
 */
package com.iqiyi.iflex;

import android.app.ActivityManager;
import android.app.IActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

public class iFlex {

    private static Context context;

    public static void init(Context base) {
        context = base;
    }

    public static Context getContext() {
        return context;
    }

    public static IActivityManager getActivityManager() {
        return ActivityManager.getService();
    }

    /**
     * @return 游戏启动Activity声明的screenOrientation，未知时为{@link ActivityInfo#SCREEN_ORIENTATION_UNSPECIFIED}
     */
    public static int getOrientation() {
        PackageManager pm = context.getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage(context.getPackageName());
        try {
            if (launch != null) {
                // A package without a launch intent skips the lookup; a NameNotFoundException is
                // printed and also falls through to the default.
                return pm.getActivityInfo(launch.getComponent(), 0).screenOrientation;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }
}
