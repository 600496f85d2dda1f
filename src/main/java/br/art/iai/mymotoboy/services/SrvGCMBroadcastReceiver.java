/*
 * Wakeful receiver for incoming GCM messages. It takes a registration id from the message extras
 * when one is present, then forwards the intent to SrvGCMIntentService under a wake lock.
 */
package br.art.iai.mymotoboy.services;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class SrvGCMBroadcastReceiver extends WakefulBroadcastReceiver {
	private final String TAG = "GCMmymotoboy";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG,"Receiver: Message Received");
		// A registration id carried in the message replaces the static id in SrvGCM; messages
		// without it leave the id unchanged.
		String tokenTemp = intent.getExtras().getString(SrvGCM.PROPERTY_REG_ID);
		if (tokenTemp != null)
			SrvGCM.sRegDevId = tokenTemp;
		ComponentName comp = new ComponentName(context.getPackageName(),
				SrvGCMIntentService.class.getName());
		// Start the service, keeping the device awake while it is launching.
		startWakefulService(context, intent.setComponent(comp));
		// Reports success to the broadcast sender once the service has been started.
		setResultCode(Activity.RESULT_OK);
	}
}
