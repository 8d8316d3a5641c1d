/*
 * Routes uncaught exceptions from threads lacking their own handler to a CrashHandler.
 */
package com.draberel.yomi;

import android.app.Application;

import support.CrashHandler;

public class MyApp extends Application {
  @Override
  public void onCreate() {
    super.onCreate();
    Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
  }
}
