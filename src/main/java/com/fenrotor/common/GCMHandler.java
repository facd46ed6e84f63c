/*
 * Bridges push registration between a Unity game and the legacy C2DM/GCM registration service.
 * requestPushService stores the Unity object and callback method names in static fields, and
 * records the notification title in the default shared preferences. It then either reports a
 * cached registration key to Unity at once or broadcasts a new registration request. The answer
 * arrives later through GCMIntentService, which calls acceptDeviceToken or acceptError; these
 * reuse the stored names, so requestPushService must run first. saveSetting writes any string pair
 * into the same preferences.
 */
package com.fenrotor.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;

public class GCMHandler {
	
	private static final String LogTAG = "fenrotor_GCM";
	/**
	 * Unity target names set by requestPushService and read by the accept callbacks; they stay
	 * empty strings until the first request.
	 */
	private static String unityObjectName = "";
	private static String unitySucceedHandler = "";
	private static String unityErrorHandler = "";
	
	public static void requestPushService(Activity activity, String senderId, String pushTitle,
										String objName, String successHandler, String errorHandler)
	{
		// Set Unity Handler
		unityObjectName = objName;
		unitySucceedHandler = successHandler;
		unityErrorHandler = errorHandler;
		
		Log.d(LogTAG, activity.getLocalClassName() + " / " + senderId + " / " + pushTitle + " / " + objName + " / " + successHandler + " / " + errorHandler);
		
    	try {
			Context context = activity.getApplicationContext();
			
		    // Make sure the device has the proper dependencies.
		    GCMRegistrar.checkDevice(context);
		    // Make sure the manifest was properly set.
		    GCMRegistrar.checkManifest(context);
		    Log.d(LogTAG, "Device checking complete.");
		    
		    SharedPreferences Pref = PreferenceManager.getDefaultSharedPreferences(context);
		    SharedPreferences.Editor PrefEdit = Pref.edit();
		    
		    // Reads the key cached by GCMIntentService, so a later call can skip the network round
		    // trip.
		    String prefRegKey = Pref.getString("registrationKey", null);
		    
		    PrefEdit.putString("pushTitle", pushTitle);
		    PrefEdit.commit();
		    
		    // registrationCheck is read before it is written, so on the very first call
		    // prefRegCheck stays null even after the title is stored below. The first call
		    // therefore always sends a request, even if a key exists; later calls see both values
		    // and reuse the key.
		    String prefRegCheck = Pref.getString("registrationCheck", null);
		    
		    if (prefRegCheck == null) {
		    	PrefEdit.putString("registrationCheck", pushTitle);
		    	PrefEdit.commit();
		    }
		    
		    if (prefRegKey != null && prefRegCheck != null) {
		        Log.d(LogTAG, "Alread have a registration key");   
		        UnityPlayer.UnitySendMessage(unityObjectName, unitySucceedHandler, prefRegKey);
		    }
		    else {
		        Log.d(LogTAG, "Sending registration request...");
		        // The request targets the GSF package and carries a PendingIntent under "app"; the
		        // result comes back as a REGISTRATION broadcast that GCMReceiver hands to
		        // GCMIntentService.
		        Intent regIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		        regIntent.setPackage("com.google.android.gsf");
		        PendingIntent pend = PendingIntent.getBroadcast(context, 0, new Intent(), 0);
		        regIntent.putExtra("app", pend);
		        regIntent.putExtra("sender", senderId);
		        context.startService(regIntent);	
		    }
    	}
    	catch (Exception e) {
			// Any exception, including a failed device or manifest check, reaches Unity's error
			// handler with an empty message.
			UnityPlayer.UnitySendMessage(unityObjectName, unityErrorHandler, "");
		}
	}
	
	public static void acceptDeviceToken(String deviceToken) {
		Log.d(LogTAG, "registration key accepted");
		UnityPlayer.UnitySendMessage(unityObjectName, unitySucceedHandler, deviceToken);
	}
	
	public static void acceptError(String errorMessage) {
		Log.d(LogTAG, "error accepted");
		UnityPlayer.UnitySendMessage(unityObjectName, unityErrorHandler, errorMessage);
	}
	
	/**
	 * Uses the same default preferences, so writing "registrationKey" or "pushTitle" here changes
	 * what requestPushService and GCMIntentService read.
	 */
	public static void saveSetting(Activity activity, String prefKey, String prefValue) {
		Log.d(LogTAG, "saveSetting; key : " + prefKey + ", value : " + prefValue);
		
		SharedPreferences Pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
	    SharedPreferences.Editor PrefEdit = Pref.edit();
	    
	    PrefEdit.putString(prefKey, prefValue);
	    PrefEdit.commit();
	}
}
