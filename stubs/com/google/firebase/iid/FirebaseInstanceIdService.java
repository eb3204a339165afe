// Stand-in for Firebase Instance ID, which no registry serves: the service the manifest names
// (through its subclass). No Firebase backend hands out tokens, so onTokenRefresh() is never
// called and nothing binds to it.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
