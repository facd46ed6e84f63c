/*
 * Handles push broadcasts on a worker thread while keeping the device awake. GCMReceiver calls
 * runIntentInService, which saves the broadcast's context, acquires a shared partial wake lock and
 * forwards the intent to this service. onHandleIntent then dispatches on the action and releases
 * the lock in finally, so each acquire is matched by one release. Registration results are cached
 * in the default shared preferences and passed to Unity through GCMHandler. Messages become a
 * status-bar notification with an optional vibration. The handlers read the static savedContext,
 * so they depend on runIntentInService having run.
 */
package com.fenrotor.common;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class GCMIntentService extends IntentService {
	
	private static final String LogTAG = "fenrotor_GCM";
	
	/**
	 * Guards creation and release of the shared wake lock.
	 */
	private static final Object LOCK = GCMIntentService.class;
	/**
	 * Created once and then reused; a wake lock is reference counted by default, so each acquire
	 * needs its own release.
	 */
	private static PowerManager.WakeLock sWakeLock;
	private static Context savedContext;
	
	public GCMIntentService() {
		super("GCMIntentService");
	}
	
	public static void runIntentInService(Context context, Intent intent) {
	    savedContext = context;
	    // Creation is synchronized so that two concurrent broadcasts cannot each build a separate
	    // lock.
	    synchronized (LOCK) {
	        if (sWakeLock == null) {
	            PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
	            sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "my_wakelock");
	        } 
	    }
	    sWakeLock.acquire();
	    intent.setClassName(context, GCMIntentService.class.getName());
	    context.startService(intent);
	}
	
	@Override
	public final void onHandleIntent(Intent intent) {
		try {
			final String action = intent.getAction();
			
			// An intent with any other action does nothing, but the wake lock is still released.
			if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
				handleRegistration(intent);
			} else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
				handleMessage(intent);
			}
		} 
		finally {
			synchronized (LOCK) {
				sWakeLock.release();
			}
		}
	}
	
	private void handleRegistration(final Intent intent) {
		
	    String registration = intent.getStringExtra("registration_id"); 
	    String error = intent.getStringExtra("error");
	    String unregistered = intent.getStringExtra("unregistered");
	    
	    if (registration != null)
	    {
	        Log.d(LogTAG, "Got the Registration ID from GCM, Registration ID");
	        
	        SharedPreferences Pref = PreferenceManager.getDefaultSharedPreferences(savedContext);
	        SharedPreferences.Editor PrefEdit = Pref.edit();
	        
	        String prefRegKey = Pref.getString("registrationKey", null);
	        if (prefRegKey != null)
	        {
	            PrefEdit.remove("registrationKey");
	        }
	        
	        // Overwrites any earlier key, so the next requestPushService call reports the newest
	        // one to Unity.
	        PrefEdit.putString("registrationKey", registration);
	        PrefEdit.commit();
	        
	        Log.d(LogTAG, "Sending to Unity registration ID...");
	        GCMHandler.acceptDeviceToken(registration);
	    }
	    if (unregistered != null) Log.d(LogTAG, "Unregistered Message : " + unregistered);
	    
	    if (error != null) {
	    	// SERVICE_NOT_AVAILABLE is only logged, so Unity hears nothing in that case; every
	    	// other error code goes to Unity's error handler.
	    	if("SERVICE_NOT_AVAILABLE".equals(error)){
	    		Log.d(LogTAG, "service_not_available error: " + error);
	    	} else{
	    		Log.i(LogTAG, "Received error: " + error);
	    		GCMHandler.acceptError(error);
	    	}
	    }
	}
	
	private void handleMessage(Intent intent) {
		String title = intent.getStringExtra("title");
		String message = intent.getStringExtra("msg");
		
		Log.d(LogTAG, "GCM Message!");
		
		SharedPreferences Pref = PreferenceManager.getDefaultSharedPreferences(savedContext);
		
		// A message without a title falls back to the title last stored by requestPushService,
		// then to a fixed default.
		if (title == null) {
			String prefPushTitle = Pref.getString("pushTitle", null);
			
			title = (prefPushTitle == null) ? "Demong Hunter 2" : prefPushTitle;
		}
		
		AudioManager am = (AudioManager)savedContext.getSystemService(Context.AUDIO_SERVICE);

		// Vibrate unless the phone is in silent mode
		boolean vibrate = true;
		// Only normal and vibrate modes keep vibrate true; for example, RINGER_MODE_SILENT falls
		// to default and turns it off.
		switch( am.getRingerMode() )
		{
			case AudioManager.RINGER_MODE_VIBRATE:
			case AudioManager.RINGER_MODE_NORMAL:
		        break;
			default:
				vibrate = false;
				break;
		}
		
		SetNotification(title, message, vibrate);
	}
	
	@SuppressWarnings("deprecation")
	private void SetNotification(String title, String message, boolean vibrate) {
		
		if (vibrate) {
			Vibrator vibrator = (Vibrator)savedContext.getSystemService(Context.VIBRATOR_SERVICE);
        	vibrator.vibrate(300);
        }
		
		try {
			// The tap target is the class named MainActivity in the app's package, looked up by
			// name. If that class is missing, Class.forName throws and the notification is skipped
			// with a log entry.
			PendingIntent pendingIntent = PendingIntent.getActivity(savedContext, 0, new Intent(savedContext, Class.forName(getPackageName() + ".MainActivity")), PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationManager notificationManager = (NotificationManager)savedContext.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
			
			bigTextStyle.bigText(message);
			bigTextStyle.setBigContentTitle(title);
			
			Notification notification = new NotificationCompat.Builder(savedContext)
				.setAutoCancel(true)
				.setSmallIcon(2130837505)
				.setContentTitle(title)
				.setContentText(message)
				.setStyle(bigTextStyle)
				.setTicker(message)
				.setContentIntent(pendingIntent)
				.build();
			
			// The fixed id 0 makes each new message replace the previous notification instead of
			// stacking.
			notificationManager.notify(0, notification);
		}
		catch (Exception e) {
			Log.e(LogTAG, "Could not post the push notification", e);
		}
	}
}
