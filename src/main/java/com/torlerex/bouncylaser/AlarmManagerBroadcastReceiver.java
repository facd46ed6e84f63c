/*
 * Schedules, cancels and posts local notifications, and also stores an install referrer.
 * setOnetimeTimer packs a title, message and request code into a broadcast aimed at this same
 * receiver and sets a one-shot wake-up alarm. When the alarm fires, onReceive unpacks them and
 * calls SetNotification while holding a partial wake lock. CancelAlarm rebuilds a matching
 * PendingIntent from the request code to drop a pending alarm. The request code ties these
 * together: it keys the alarm's PendingIntent and serves as the notification id, and only code 0
 * gets the foreground check.
 */
package com.torlerex.bouncylaser;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.List;

public class AlarmManagerBroadcastReceiver extends BroadcastReceiver {

    public final static String TITLE = "title";
    public final static String MESSAGE = "message";


    @Override
    public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
        // Only the Play install-referrer action with a non-null referrer takes this branch; every
        // other intent, including alarm broadcasts, goes to the notification branch.
        if ("com.android.vending.INSTALL_REFERRER".equals(intent.getAction()) && referrer != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefs.getString("LINK_EVENT_PARENT_UID", "") != null) {
                prefsEditor.remove("LINK_EVENT_PARENT_UID");
            }
            // The referrer is kept under LINK_EVENT_PARENT_UID in the default shared preferences,
            // replacing any earlier value; commit writes it synchronously.
            prefsEditor.putString("LINK_EVENT_PARENT_UID", referrer);
            prefsEditor.commit();
        } else {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // The partial wake lock keeps the CPU running while the notification is built; each
            // path below releases it.
            PowerManager.WakeLock screenLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "YOUR TAG");
            screenLock.acquire();

            String strTitle = "Bouncy Laser";
            String strMessage = "Bouncy Laser";
            int iRequestCode = 0;
            boolean isRunningForeground = false;

            // The defaults survive only when the intent carries no extras at all. With a bundle, a
            // missing key gives null strings and request code 0.
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                strTitle = bundle.getString("strTitle");
                strMessage = bundle.getString("strMessage");
                iRequestCode = bundle.getInt("iRequestCode");
            }

            // Skip the notification when the app is already in the foreground
            if (iRequestCode == 0) {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> runningTaskInfo = am.getRunningTasks(1);
                if (runningTaskInfo.size() > 0) {
                    ComponentName componentInfo = runningTaskInfo.get(0).topActivity;
                    if (componentInfo.getPackageName().equals(context.getPackageName()))
                        isRunningForeground = true;
                }

                if (isRunningForeground) {
                    // The lock is released before the early return, otherwise it would stay held.
                    screenLock.release();
                    return;
                }
            }

            SetNotification(context, strTitle, strMessage, iRequestCode);

            screenLock.release();
        }
    }

    public void CancelAlarm(Context context, int iRequestCode) {
        // PendingIntent matching ignores extras, so an intent naming just this component, with the
        // same request code, matches the one created in setOnetimeTimer.
        PendingIntent sender = PendingIntent.getBroadcast(context, iRequestCode, new Intent(context, AlarmManagerBroadcastReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        if (sender != null) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(sender);
            sender.cancel();
        }
    }

    public void setOnetimeTimer(Context context, String strTitle, String strMessage, long Interval, int iRequestCode) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, AlarmManagerBroadcastReceiver.class);
        Bundle bundle = new Bundle();
        bundle.putString("strTitle", strTitle);
        bundle.putString("strMessage", strMessage);
        bundle.putInt("iRequestCode", iRequestCode);
        i.putExtras(bundle);
        // Reusing a request code with FLAG_UPDATE_CURRENT overwrites the existing PendingIntent's
        // extras, and set replaces any alarm tied to it, so each code has at most one pending
        // alarm.
        PendingIntent pi = PendingIntent.getBroadcast(context, iRequestCode, i, PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC_WAKEUP fires at wall-clock time and wakes the device; for example, an Interval of
        // 60000 fires about one minute from now.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + Interval, pi);
    }

    private void SetNotification(Context context, String strTitle, String strMessage, int iRequestCode) {
        boolean shouldVibrate = false;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Both the vibrate and normal ringer modes lead to a vibration; silent mode gives none.
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_VIBRATE:
                shouldVibrate = true;
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                shouldVibrate = true;
                break;
            default:
                break;
        }


        if (shouldVibrate) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // A single 300 ms pulse.
            vibrator.vibrate(300);
        }

        try{
            // The activity is looked up by name at run time. If the class is missing, the
            // exception is logged below and no notification is posted.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                    new Intent(context, Class.forName(context.getPackageName() + ".MainActivity")), PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // The big-text style lets a long message expand beyond the one-line content text.
            NotificationCompat.BigTextStyle buildStyle = new NotificationCompat.BigTextStyle();
            buildStyle.bigText(strMessage);
            buildStyle.setBigContentTitle(strTitle);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            // Auto-cancel removes the notification once it is tapped, and the tap opens the
            // content intent.
            Notification notificationbuild = builder.setAutoCancel(true)
                    .setSmallIcon(2130837505)
                    .setContentTitle(strTitle)
                    .setContentText(strMessage)
                    .setStyle(buildStyle)
                    .setTicker(strMessage)
                    .setContentIntent(contentIntent)
                    .build();

            // The request code doubles as the notification id, so a later notification with the
            // same code replaces the earlier one.
            notificationManager.notify(iRequestCode, notificationbuild);
        } catch (Exception e) {
			Log.e("AlarmManagerBroadcastReceiver", "Could not post the local notification", e);
		}
    }
}
