/*
 * Stores the running Application instance in a static field when the process creates it.
 */
package com.dallania.sdkbridge;

import android.app.Application;

public class BasePlayerApplication extends Application {
    public static Application application;
    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
    }
}
