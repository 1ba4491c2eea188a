// Stand-in for com.android.support:multidex's android.support.multidex.MultiDexApplication.
// SDK 35 loads every dex file of an app natively, so there is nothing to install: a plain Application.
package android.support.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
