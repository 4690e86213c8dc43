/*
 * Static helpers around activity launching: reading a binder or the target class name from launch
 * data, deciding whether a class is an AppCompatActivity, holding the stub-launch flag and
 * returning the process's ActivityThread.
 */
package com.iqiyi.iflex.b;

import android.app.ActivityThread;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;

public class IflexHelper {

    /** Intent extra naming the activity that AppcompatStub forwards to. */
    public static final String INTENT_KEY_TARGET_CLASS = "iflex_intent_key_target_class";

    /** Set while AppcompatStub forwards its Intent, for the framework's activity-manager hook. */
    static volatile boolean appcompatStubLaunching;

    public static IBinder getBinder(Bundle bundle, String key) {
        // Null-tolerant: a null bundle here, or a null intent below, yields null rather than
        // throwing.
        return bundle == null ? null : bundle.getBinder(key);
    }

    public static String getTargetClassName(Intent intent) {
        return intent == null ? null : intent.getStringExtra(INTENT_KEY_TARGET_CLASS);
    }

    public static void setAppcompatStubLaunching(boolean launching) {
        appcompatStubLaunching = launching;
    }

    public static boolean isAppCompatActivity(String className) {
        if (className == null) {
            return false;
        }
        try {
            // Loads the class with initialize set to false, so its static initializers do not run;
            // a class not visible to this class's loader gives false.
            return AppCompatActivity.class.isAssignableFrom(
                    Class.forName(className, false, IflexHelper.class.getClassLoader()));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static ActivityThread currentActivityThread() {
        return ActivityThread.currentActivityThread();
    }
}
