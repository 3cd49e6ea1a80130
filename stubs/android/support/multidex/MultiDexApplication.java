// Stand-in for android.support.multidex.MultiDexApplication (com.android.support:multidex, AAR only, not
// served from Maven Central). On API 21+ the platform loads all dex files itself, so a plain Application does.
package android.support.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
