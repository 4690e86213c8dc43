package com.dallania.selnorio;

import android.app.Application;
import android.content.Context;

import com.iqiyi.iflex.iFlex;

public class MyApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        iFlex.init(MyApplication.this);
    }
}
