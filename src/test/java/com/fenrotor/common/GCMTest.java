/*
 * Tests the push flow under Robolectric. GCMHandler.requestPushService is expected to do one of
 * three things: start a registration request, hand a stored key to the game, or report an error.
 * Each outcome is checked through what the game was told, read back with MainActivityTest.told().
 * deliver() sends the broadcasts the push service would send and then runs the resulting service
 * by hand, so replies end up in default shared preferences and posted notifications. JUnit builds
 * a fresh instance per test, so every test gets a newly set-up MainActivity with its receivers
 * registered.
 */
package com.fenrotor.common;

import static com.torlerex.bouncylaser.MainActivityTest.told;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.torlerex.bouncylaser.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GCMTest {
    /**
     * Package that installPushService makes known to the package manager; the registration request
     * must be addressed to it.
     */
    static final String PUSH_SERVICE = "com.google.android.gsf";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * setup() runs the activity through create, start and resume, so MainActivity.onCreate has
     * registered its receivers before any test body runs.
     */
    final Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Without this call the package manager has no entry for the push package, which is the case
     * deviceWithoutPushServiceGetsError depends on.
     */
    void installPushService() {
        PackageInfo gsf = new PackageInfo();
        gsf.packageName = PUSH_SERVICE;
        shadowOf(app.getPackageManager()).installPackage(gsf);
    }

    void requestPush() {
        // The arguments are the sender id, the notification title, the game object, and the
        // success and error method names, as the expected strings "Push.ok(KEY)" and "Push.err()"
        // show.
        GCMHandler.requestPushService(activity, "4711", "Laser news", "Push", "ok", "err");
    }

    /** Sends what the push service would, and runs the service that the receiver starts. */
    void deliver(Intent intent) {
        // The ordered broadcast only reaches the app's receiver once the main looper is idled.
        // Robolectric then merely records the service the receiver starts, so the test builds
        // GCMIntentService from that intent and calls onHandleIntent itself.
        app.sendOrderedBroadcast(intent, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(GCMIntentService.class, started).create().get().onHandleIntent(started);
    }

    @Test
    public void registrationRequestGoesToThePushService() {
        installPushService();
        requestPush();

        // Takes the first started service, which must be the REGISTER request carrying the sender
        // id and a parcelable "app" extra.
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
        assertEquals(PUSH_SERVICE, request.getPackage());
        assertEquals("4711", request.getStringExtra("sender"));
        assertNotNull(request.getParcelableExtra("app"));
        assertEquals("Laser news", prefs.getString("pushTitle", null));
        assertEquals("Laser news", prefs.getString("registrationCheck", null));
        // Nothing is told to the game until the push service replies.
        assertEquals(List.of(), told());
    }

    @Test
    public void storedKeyIsHandedOverWithoutRequest() {
        installPushService();
        // commit() writes synchronously, so requestPush already sees the stored key.
        prefs.edit().putString("registrationKey", "KEY").putString("registrationCheck", "x").commit();
        requestPush();

        // With a stored key, no request is started and the key goes straight to the ok method.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(List.of("Push.ok(KEY)"), told());
    }

    @Test
    public void deviceWithoutPushServiceGetsError() {
        // The push package is never installed here.
        requestPush();

        assertNull(shadowOf(app).getNextStartedService());
        // The error method is called with an empty message.
        assertEquals(List.of("Push.err()"), told());
    }

    @Test
    public void registrationResultReachesTheGame() {
        installPushService();
        requestPush();
        // Clears the REGISTER request so that deliver's getNextStartedService returns the service
        // started by the receiver.
        shadowOf(app).clearStartedServices();
        String action = "com.google.android.c2dm.intent.REGISTRATION";

        deliver(new Intent(action).putExtra("registration_id", "KEY"));
        // Expected to be absorbed: the final list holds only KEY and ACCOUNT_MISSING, and the
        // stored key is unchanged.
        deliver(new Intent(action).putExtra("error", "SERVICE_NOT_AVAILABLE"));
        deliver(new Intent(action).putExtra("error", "ACCOUNT_MISSING"));

        assertEquals("KEY", prefs.getString("registrationKey", null));
        assertEquals(List.of("Push.ok(KEY)", "Push.err(ACCOUNT_MISSING)"), told());
    }

    @Test
    public void pushMessageIsNotified() {
        // A RECEIVE message needs no prior registration and is shown as notification id 0.
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "Hi").putExtra("msg", "New level"));

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Hi", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New level", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("New level", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags & Notification.FLAG_AUTO_CANCEL);
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // A 300 ms vibration is expected in the default ringer mode.
        assertEquals(300, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void silentPushTakesSavedTitle() {
        // The intent below has no "title" extra, so the title must come from this saved setting.
        // The silent ringer mode must leave the vibration at 0 ms.
        GCMHandler.saveSetting(activity, "pushTitle", "Laser news");
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);

        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", "New level"));

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Laser news", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(0, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }
}
