package com.torlerex.bouncylaser;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;

import com.fenrotor.common.EarPhoneManagerBroadcastReceiver;
import com.fenrotor.common.RingerManagerBroadcastReceiver;

/**
 * The app's start. Unity's own activity belongs to the engine; this one registers the receivers
 * that relay earphone and ringer state to the game.
 */
public class MainActivity extends Activity {

    /**
     * Kept as fields so onDestroy unregisters the very instances that onCreate registered.
     */
    private final EarPhoneManagerBroadcastReceiver mEarPhoneReceiver = new EarPhoneManagerBroadcastReceiver();
    private final RingerManagerBroadcastReceiver mRingerReceiver = new RingerManagerBroadcastReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerReceiver(mEarPhoneReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        registerReceiver(mRingerReceiver, new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registrations in onCreate; after this, headset broadcasts no longer reach
        // the game.
        unregisterReceiver(mEarPhoneReceiver);
        unregisterReceiver(mRingerReceiver);
        super.onDestroy();
    }
}
