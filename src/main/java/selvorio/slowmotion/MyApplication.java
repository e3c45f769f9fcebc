/*
 * Keeps a static reference to the running Application; it is set in onCreate and is null before
 * that.
 */
package selvorio.slowmotion;

import android.app.Application;

public class MyApplication extends Application {
    private static MyApplication mInstance;

    public static synchronized MyApplication getInstance() {
        return mInstance;
    }

    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }
}
