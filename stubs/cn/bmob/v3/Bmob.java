// Stand-in for the Bmob cloud SDK (cn.bmob.v3), which no registry serves. There is no server: the
// rows live in a local store (see LocalStore), so the app id and the domain are not used.
package cn.bmob.v3;

import android.content.Context;

public class Bmob {

    private static volatile Context applicationContext;

    /**
     * Keeps the context; its files dir holds the store unless "bmob.store.dir" names another.
     */
    public static void initialize(Context context, String appId) {
        applicationContext = context;
    }

    /**
     * Accepted and ignored: the local store answers every request.
     */
    public static void resetDomain(String domain) {
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
