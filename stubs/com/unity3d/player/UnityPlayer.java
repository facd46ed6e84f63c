// Stand-in for the Unity engine's UnityPlayer, which is not rebuilt: it logs each message that the
// Java side sends to the game, under the tag "Unity", as Object.method(message).
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "Unity";

    public static void UnitySendMessage(String object, String method, String message) {
        // Only logs, unlike Unity.
        Log.i(TAG, object + "." + method + "(" + message + ")");
    }
}
