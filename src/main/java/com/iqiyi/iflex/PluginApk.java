/*
 * Holds a loaded plugin's class loader and Application together; both are set once in the
 * constructor and only read afterwards.
 */
package com.iqiyi.iflex;

import android.app.Application;

/**
 * 已加载的插件包：加载插件类的ClassLoader和插件的Application
 */
public class PluginApk {

    private final ClassLoader classLoader;
    private final Application application;

    public PluginApk(ClassLoader classLoader, Application application) {
        this.classLoader = classLoader;
        this.application = application;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public Application getApplication() {
        return application;
    }
}
