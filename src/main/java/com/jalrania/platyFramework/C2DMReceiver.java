/*
 * Handles push broadcasts. A RECEIVE intent is logged, its title, data and boardnum extras are
 * copied into C2DMHelper's static fields, and a notification is posted that opens ptyIntroActivity
 * with a data URI built from the board name and number. handleRegistration saves a registration ID
 * under the preference key C2DMHelper uses, and setNotification returns the notification ID it
 * picked.
 */
package com.jalrania.platyFramework;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Iterator;
import java.util.Set;

public class C2DMReceiver extends BroadcastReceiver {

    /**
     * Logs every extra as [key=value] at error level; an intent without extras logs nothing.
     */
    public static void dumpIntent(Intent i){

        Bundle bundle = i.getExtras();
        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            Iterator<String> it = keys.iterator();
            Log.e("a","Dumping Intent start");
            while (it.hasNext()) {
                String key = it.next();
                Log.e("a","[" + key + "=" + bundle.get(key)+"]");
            }
            Log.e("a","Dumping Intent end");
        }
    }

    public static int setNotification(Context ctx, Class notificationReceiver,
                                      int icon_res, String title, String content, boolean sound,
                                      boolean vibration, String apiUrl) {
        NotificationManager mNM = (NotificationManager) ctx
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notif = new Notification(icon_res, content,
                System.currentTimeMillis());

        notif.flags |= Notification.FLAG_AUTO_CANCEL;
        // The pattern is a 0 ms delay, then 1000 ms of vibration.
        long[] vibrate = { 0, 1000 };

        // With neither sound nor vibration, defaults stay 0 and vibrate stays null, so the builder
        // gets a silent setup.
        if (sound && vibration) {
            notif.defaults = Notification.DEFAULT_SOUND;
            notif.vibrate = vibrate;

        } else if (sound && !vibration) {
            notif.defaults = Notification.DEFAULT_SOUND;

        } else if (!sound && vibration) {
            notif.vibrate = vibrate;
        }

        // 현재 시각의 일부 자릿수로 알림 ID 생성 (다중 알림용)
        int uniqID = Integer.parseInt(("" + System.currentTimeMillis()).substring(5,12));

        // A null apiUrl leaves the intent data as an empty Uri.
        Uri urlData = Uri.parse("");
        if(apiUrl != null){
            urlData = Uri.parse(apiUrl);
        }

        Log.v("C2DM", "setNofication(). uniqID =  " + uniqID + ", apiUrl = " + urlData);

        // CLEAR_TOP with SINGLE_TOP reuses a running instance of the target activity instead of
        // stacking a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, new Intent(ctx, notificationReceiver).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).setData(urlData),
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(ctx);
        builder.setDefaults(notif.defaults);
        builder.setVibrate(notif.vibrate);
        builder.setSmallIcon(icon_res);
        builder.setAutoCancel(true);
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setContentIntent(pendingIntent);
        builder.build();

        // uniqID is characters 5 to 11 of the millisecond clock, e.g. 1234567890123 gives 6789012,
        // so it has at most 7 digits and fits an int. Posts made at least 10 ms apart get
        // different IDs and don't replace each other.
        mNM.notify(uniqID, builder.getNotification());
        return uniqID;  // 알림 넘버 리턴

    }

    /**
     * An error extra wins, then unregistered, and only otherwise is a non-null ID saved; the
     * static field is overwritten before these checks, even on error.
     */
    public void handleRegistration(Context context, Intent intent) {
        C2DMHelper.registration_id = intent.getStringExtra("registration_id_gcm");

        Log.v("C2DM", "Get the Registration ID From C2DM");
        Log.v("C2DM", "Registration ID : " +  C2DMHelper.registration_id);

        if (intent.getStringExtra("error") != null)
        {
            // Registration failed, should try again later.
            Log.v("C2DM", "C2DM REGISTRATION : Registration failed,should try again later");
        }
        else if (intent.getStringExtra("unregistered") != null)
        {
            // unregistration done, new messages from the authorized sender will be rejected
            Log.v("C2DM", "C2DM REGISTRATION : unregistration done, new messages from the authorized sender will be rejected");
        }
        else if (C2DMHelper.registration_id != null)
        {
            Log.v("C2DM", "Registration ID complete!");

            final SharedPreferences pref =   PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = pref.edit(); // 저장하려면 에디터가 필요함.
            // Same key as C2DMHelper.REGISTRATION_ID, so both paths update one stored value.
            editor.putString("registration_id_gcm", C2DMHelper.registration_id); // key, value를 저장.
            editor.commit();
        }

    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();

        // 등록 인텐트는 여기서 처리하지 않음
        if (!action.equals("com.google.android.c2dm.intent.REGISTRATION")
                && action.equals ("com.google.android.c2dm.intent.RECEIVE"))
        {
            dumpIntent(intent);

            // A missing extra is null, and the URL below then reads null/null; with data notice
            // and boardnum 12 it is notice/12.
            C2DMHelper.c2dm_msg     = intent.getStringExtra("title");
            C2DMHelper.c2dm_boardname = intent.getStringExtra("data");
            C2DMHelper.c2dm_boardnum = intent.getStringExtra("boardnum");

            Log.v("C2DM", "C2DM Message : " + C2DMHelper.c2dm_msg);
            Log.v("C2DM", "C2DM BoardName : " + C2DMHelper.c2dm_boardname);
            Log.v("C2DM", "C2DM BoardNum : " + C2DMHelper.c2dm_boardnum);

            // c2dm_msg 를 알림문구로 사용

            C2DMReceiver.setNotification(context,   ptyIntroActivity.class, R.drawable.common_full_open_on_phone, "appName", C2DMHelper.c2dm_msg,
                    true, true, C2DMHelper.c2dm_boardname + "/" + C2DMHelper.c2dm_boardnum);

        }
    }
}
