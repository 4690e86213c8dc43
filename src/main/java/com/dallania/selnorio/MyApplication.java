/*
 * Application subclass that initializes iFlex in attachBaseContext, which runs before the
 * Application's onCreate.
 */
package com.dallania.selnorio;

import android.content.Context;

import com.dallania.sdkbridge.BasePlayerApplication;
import com.iqiyi.iflex.iFlex;

public class MyApplication extends BasePlayerApplication {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        iFlex.init(MyApplication.this);
    }
}
