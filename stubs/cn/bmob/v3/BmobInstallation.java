// Stand-in for the Bmob cloud SDK (cn.bmob.v3), which no registry serves: the id of this install.
package cn.bmob.v3;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class BmobInstallation {

    private static final String PREFS = "bmob_installation";
    private static final String KEY_ID = "installationId";

    /**
     * Made on first use and kept in the app's preferences, so it stays the same for this install.
     */
    public String getInstallationId() {
        Context context = Bmob.getApplicationContext();
        if (context == null) {
            throw new IllegalStateException("Bmob.initialize has not been called");
        }
        synchronized (BmobInstallation.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String id = prefs.getString(KEY_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
                prefs.edit().putString(KEY_ID, id).commit();
            }
            return id;
        }
    }
}
