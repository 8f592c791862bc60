/*
 * Logs each received broadcast intent through ptyUtils.ptyIntentDebug, tagged with this receiver's
 * simple class name, between begin and finish markers.
 */
package com.jalrania.platyFramework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ptyBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// The context's application object must be a ptyApplication, or this cast throws
		// ClassCastException.
		ptyApplication application=(ptyApplication)context.getApplicationContext();

        ptyLog.ptyDebug("begins");
        ptyUtils.ptyIntentDebug(intent, this.getClass().getSimpleName());
        if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED")){
		}
        ptyLog.ptyDebug("finished");
	}
}
