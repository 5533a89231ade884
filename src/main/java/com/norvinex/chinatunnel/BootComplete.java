/*
 * Handles the boot-completed broadcast. With auto-start on, it clears isdisabled so AutoStartUp is
 * allowed to start the proxy. It then waits 20 seconds and starts AutoStartUp in every case, and
 * AutoStartUp does nothing further when auto-start is off.
 */
package com.norvinex.chinatunnel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

public class BootComplete extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.getAction().equalsIgnoreCase(
				"android.intent.action.BOOT_COMPLETED")) {
			SharedPreferences settings = context.getSharedPreferences(
					AutoStartUp.PREFS_NAME, 0);
			boolean isAutoStart = settings.getBoolean("isAutoStart", false);

			if (isAutoStart) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("isdisabled", false);

				// Commit the edits!
				editor.commit();
			}
			
           // make a delay of 20 seconds for starting chinatunnel service
			SystemClock.sleep(20000);

			// startService creates AutoStartUp, whose onCreate runs the auto-start sequence.
			Intent serviceIntent = new Intent(context, AutoStartUp.class);
			context.startService(serviceIntent);
		}

	}

}
