/*
 * Extends the token service to handle incoming Firebase data messages; the other callbacks only
 * log and delegate to the base class. onMessageReceived logs the payload and parses its data entry
 * as JSON to get type and imageUrl. It then passes these, the message's title and content entries
 * and the raw data string to ptyApplication.onReceivePushMessage.
 */
package com.jalrania.platyFramework;

import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class ptyFirebaseMessagingService extends ptyFirebaseInstanceIDService {
    private static final String TAG = "FirebaseMsgService";

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        ptyLog.ptyDebug("");
    }

    @Override
    public void onMessageSent(String s) {
        super.onMessageSent(s);
        ptyLog.ptyDebug("");
    }

    @Override
    public void onSendError(String s, Exception e) {
        super.onSendError(s, e);
        ptyLog.ptyDebug("");
    }

    /**
     * Calling super keeps the parent's local token storage and server update; this override only
     * adds a log line.
     */
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        ptyLog.ptyDebug("");
    }

    @Override
    protected Intent getStartCommandIntent(Intent intent) {
        ptyLog.ptyDebug("");
        return super.getStartCommandIntent(intent);
    }

    @Override
    public void handleIntent(Intent intent) {
        super.handleIntent(intent);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        ptyLog.ptyDebug("--------------- begins");
        ptyLog.ptyDebug("remoteMessage = " + remoteMessage.toString());
        String from = remoteMessage.getFrom();
        Map data = remoteMessage.getData();
        ptyLog.ptyDebug("from = " + from);
        ptyLog.ptyDebug("data = " + data.toString());
        ptyLog.ptyDebug("data[message] = " + remoteMessage.getData().get("message"));

        // Logs each key and value of the data payload.
        for (Object key : data.keySet()) {
            ptyLog.ptyDebug("key = " + key + ", value = " + data.get(key).toString());
        }

        try {
            // If the data value is missing or not valid JSON, the JSONException is printed and the
            // push is not passed to the application.
            JSONObject body = new JSONObject(remoteMessage.getData().getOrDefault("data", ""));
            // optString returns an empty string for a missing key, so an absent type or imageUrl
            // reaches the application as "". Title and content come straight from the map and can
            // be null.
            String type = body.optString("type");
            String imageUrl = body.optString("imageUrl");
            ptyApplication.get().onReceivePushMessage(
                    type, 
                    remoteMessage.getData().get("title"), 
                    remoteMessage.getData().get("content"), 
                    imageUrl, 
                    remoteMessage.getData().get("data")
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ptyLog.ptyDebug("--------------- finished");
    }
}
