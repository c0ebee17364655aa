// Stand-in for the Unity engine's UnityPlayer (the engine is the host, not in this repo):
// each message that the game would receive is logged as "gameObject.methodName json" under tag "Unity".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        // Unlike Unity, which calls the named method on the named GameObject, this call reaches no
        // game code.
        Log.i("Unity", gameObject + "." + methodName + " " + message);
    }
}
