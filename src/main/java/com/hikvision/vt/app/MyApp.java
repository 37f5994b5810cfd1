/*
 * Stores the Application in a static field during onCreate so getInstance can return it.
 */
package com.hikvision.vt.app;

import android.app.Application;

public class MyApp extends Application{


    private static volatile MyApp instance;

    public static MyApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
