/*
 * Tests AlarmManagerBroadcastReceiver in two roles. It schedules one-time local notifications
 * through AlarmManager and posts them when the alarm fires, and it stores the install referrer
 * from the store broadcast. Alarms are driven through ShadowAlarmManager, and the code passed to
 * setOnetimeTimer is also the id the notification is posted under. Code 0 is checked against the
 * foreground task as well.
 */
package com.torlerex.bouncylaser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmManagerBroadcastReceiverTest {
    final Application app = RuntimeEnvironment.getApplication();
    final AlarmManagerBroadcastReceiver receiver = new AlarmManagerBroadcastReceiver();
    /**
     * Shadow of the application's alarm manager, used both to inspect scheduled alarms and to fire
     * them.
     */
    final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /** Schedules a local notification, lets its alarm go off, and gives what was posted under that code. */
    Notification fire(int code) {
        receiver.setOnetimeTimer(app, "Come back", "Lasers await", 60000, code);
        // Firing sends the alarm's pending broadcast. Idling the main looper then runs the
        // receiver's onReceive before the lookup below.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when nothing was posted under that code.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(code);
    }

    /**
     * Makes the given package the top activity of the only running task; the code 0 test uses this
     * to put the app in front.
     */
    void putOnTop(String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, "Top");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
    }

    @Test
    public void localNotificationIsScheduledCancelledAndPosted() {
        long before = System.currentTimeMillis();
        receiver.setOnetimeTimer(app, "Come back", "Lasers await", 60000, 7);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The trigger time must be the call time plus the 60000 ms delay. For example, if the call
        // happens between 1000 and 1005 ms, the trigger must fall between 61000 and 61005.
        assertTrue(alarm.triggerAtTime >= before + 60000 && alarm.triggerAtTime <= System.currentTimeMillis() + 60000);
        assertEquals(AlarmManagerBroadcastReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // Cancelling with the same code must remove the alarm, so cancel and schedule must build
        // matching pending intents.
        receiver.CancelAlarm(app, 7);
        assertEquals(0, alarms.getScheduledAlarms().size());

        // fire() schedules a new alarm, because the one above was cancelled.
        Notification notification = fire(7);
        assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Lasers await", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(300, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void codeZeroIsNotPostedWhileTheAppIsOnTop() {
        putOnTop("com.other.game");
        assertEquals("Come back", fire(0).extras.getString(Notification.EXTRA_TITLE));

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        putOnTop(app.getPackageName());
        // Code 0 is suppressed while the app's own package is on top.
        assertNull(fire(0));
    }

    @Test
    public void installReferrerIsStoredAndOverwritten() {
        String action = "com.android.vending.INSTALL_REFERRER";
        // setPackage limits delivery to the app's own receivers. The referrer is stored under
        // LINK_EVENT_PARENT_UID.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()).putExtra("referrer", "first"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("first", PreferenceManager.getDefaultSharedPreferences(app).getString("LINK_EVENT_PARENT_UID", null));

        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()).putExtra("referrer", "second"));
        shadowOf(Looper.getMainLooper()).idle();
        // A second referrer replaces the first rather than being ignored.
        assertEquals("second", PreferenceManager.getDefaultSharedPreferences(app).getString("LINK_EVENT_PARENT_UID", null));
    }
}
