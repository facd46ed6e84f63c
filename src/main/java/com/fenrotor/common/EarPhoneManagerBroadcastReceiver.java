/*
 * Reports the headset plug state to Unity: a positive "state" extra on each broadcast becomes
 * "YES", anything else "NO".
 */
package com.fenrotor.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

public class EarPhoneManagerBroadcastReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A missing extra counts as 0, so it reads as unplugged.
        mIsEarphoneOn = 0 < intent.getIntExtra("state", 0);

        UnityPlayer.UnitySendMessage("AndroidManager", "onCheckEarphoneOn", mIsEarphoneOn ? "YES" : "NO");
    }

    boolean mIsEarphoneOn = false;

}
