/*
 * Creates the reader library's core once, as the application process starts.
 */
package com.nordalio.example;

import android.app.Application;

import com.nordalio.api.Ugi;

public class ExampleApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Ugi.createSingleton(this);
    }
}
