// Stand-in for android.support.multidex.MultiDexApplication (com.android.support:multidex, served only as an
// AAR, whose classes Maven puts on no class path). On API 21+ the platform loads all dex files itself, so a
// plain Application does.
package android.support.multidex;

import android.app.Application;

/**
 * Unlike the library's class, attachBaseContext here does not call MultiDex.install.
 */
public class MultiDexApplication extends Application {
}
