/*
 * On each broadcast it receives, sends "YES" or "NO" to the Unity object "AndroidManager" through
 * onCheckRingerModeOn.
 */
package com.fenrotor.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.unity3d.player.UnityPlayer;

public class RingerManagerBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		boolean isSoundOn = IsSoundOn(context);
		UnityPlayer.UnitySendMessage("AndroidManager", "onCheckRingerModeOn", (isSoundOn) ? "YES" : "NO");
	}

	/**
	 * Only RINGER_MODE_NORMAL counts as sound on; vibrate and silent both yield false and so send
	 * "NO".
	 */
	boolean IsSoundOn(Context pContext)
	{
	    AudioManager lAudioManager = (AudioManager)pContext.getSystemService(Context.AUDIO_SERVICE);

	    if (lAudioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) return true;
	    else return false;
	}
}
