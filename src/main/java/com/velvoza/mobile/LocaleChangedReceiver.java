/*
 * Responds to a system locale change. When the application reports a current activity, it restarts
 * the app at once; otherwise it only stores true under NeedsReset in a private preferences file.
 */
package com.velvoza.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class LocaleChangedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().compareTo(Intent.ACTION_LOCALE_CHANGED) == 0) {
			MainApplication application = (MainApplication) context
					.getApplicationContext();
			if (application != null && application.getCurrentActivity() != null) {
				application.restartApp(context);
			} else {
				SharedPreferences prefs = context.getSharedPreferences(
						"XProtectMobile_Preferences",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("NeedsReset", true);
				editor.apply();
			}
		}
	}
}
