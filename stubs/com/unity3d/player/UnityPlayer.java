// Stand-in for the Unity engine's UnityPlayer, which the game brings. Only the member that the
// library calls: each message is logged under the tag "Unity", so that a run or a test reads what
// the game would receive.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
