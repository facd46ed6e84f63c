/*
 * Forwards every push broadcast it receives to GCMIntentService, which holds a wake lock, and
 * marks the result as OK.
 */
package com.fenrotor.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent) {
		GCMIntentService.runIntentInService(context, intent);
		setResult(Activity.RESULT_OK, null, null);
	}
}
