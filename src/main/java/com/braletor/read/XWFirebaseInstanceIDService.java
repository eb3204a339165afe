/*
 * Registers a Firebase instance-ID service; token refreshes trigger no action here.
 */
package com.braletor.read;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class XWFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
    }
}
