/*
 * Obtains a GCM registration ID and keeps it in two places: the static registration_id field,
 * which C2DMReceiver also writes, and the default shared preferences under REGISTRATION_ID.
 * C2DMReceiver fills c2dm_msg, c2dm_boardname and c2dm_boardnum from each pushed message.
 */
package com.jalrania.platyFramework;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class C2DMHelper {
    public static String registration_id;
    public static String c2dm_boardnum = "";
    public static String c2dm_boardname = "";
    public static String c2dm_msg = "";
    public static final String REGISTRATION_ID = "registration_id_gcm";
    public  static  boolean c2dm_pushreceive_while_mainactivity_running = false;
    public static String receivedJson = "";
    public static String receivedTitle ="";

    private GoogleCloudMessaging gcm;
    private Context context;

    public C2DMHelper(Context context){
        this.context = context;
    }

    /**
     * Creates the GoogleCloudMessaging instance on the first call and reuses it; register blocks
     * on the network and throws on failure, in which case nothing is stored.
     */
    public void getRegistrationId() throws Exception {
        if (gcm == null)
        {
            gcm = GoogleCloudMessaging.getInstance(context);
        }

        registration_id = gcm.register("YOUR_GCM_SENDER_ID");
        Log.v("GCM", "Registration ID : " +  registration_id);

        final SharedPreferences pref =   PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit(); // 저장하려면 에디터가 필요함.
        editor.putString(REGISTRATION_ID, registration_id); // key, value를 저장.
        editor.commit();
    }
}
