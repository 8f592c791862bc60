/*
 * Receives new Firebase push tokens and stores each one in the app configuration under pushToken.
 * When a user is logged in, it also sends the token to the server as androidPushToken through the
 * user's updateAppConfig call. getApplication is cast, so the application object must be a
 * ptyApplication.
 */
package com.jalrania.platyFramework;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class ptyFirebaseInstanceIDService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        ptyLog.ptyDebug("token = " + token);
        sendRegistrationToServer(token);
    }

    private void
    sendRegistrationToServer(String token) {
        ptyLog.ptyDebug("token = " + token);
        ptyApplication application = (ptyApplication) getApplication();
        application.appConfig.set("pushToken", token);
        // With nobody logged in, only the local copy is kept.
        if (application.api.user.isLoggedIn()) {
            application.api.user.userItem.updateAppConfig("androidPushToken", token, new ptyApi.OnResult() {
                @Override
                public void onError(JSONObject resp) {

                }

                @Override
                public void onFail(JSONObject resp) {

                }

                @Override
                public void onSuccess(JSONObject resp) {
                    ptyLog.ptyDebug("pushToken update success = " + resp.toString());
                }
            });
        }
    }
}
