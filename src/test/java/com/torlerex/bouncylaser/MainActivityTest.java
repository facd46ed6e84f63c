/*
 * Tests that MainActivity's receivers forward headset and ringer state to the game through
 * UnityPlayer.UnitySendMessage. The messages are observed as log lines under UnityPlayer.TAG in
 * the form Object.method(message). told() is public and static so that GCMTest can read the same
 * log.
 */
package com.torlerex.bouncylaser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** What the game has been told, as the Unity stand-in logged it. */
    public static List<String> told() {
        // Idling first delivers pending broadcasts before the log is read. Each call returns every
        // message logged under the tag so far, so the list only grows, as the size check after
        // destroy relies on.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void startRelaysEarphoneStateToTheGame() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Application app = RuntimeEnvironment.getApplication();

        // A state extra of 1 gives YES; a broadcast without the extra gives NO.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG));
        assertEquals(List.of("AndroidManager.onCheckEarphoneOn(YES)", "AndroidManager.onCheckEarphoneOn(NO)"), told());

        // destroy() runs onDestroy, which unregisters both receivers, so the next broadcast adds
        // no message and the count stays at 2.
        controller.destroy();
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertEquals(2, told().size());
    }

    @Test
    public void ringerModeIsOnOnlyInNormalMode() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Context app = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

        // The broadcast carries no mode, so the ringer mode must be set before sending.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        // This call idles the looper, so the first broadcast is handled while the mode is still
        // NORMAL. Without it, both broadcasts would run after SILENT is set and both would report
        // NO.
        told();
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));

        assertEquals(List.of("AndroidManager.onCheckRingerModeOn(YES)", "AndroidManager.onCheckRingerModeOn(NO)"), told());
    }
}
