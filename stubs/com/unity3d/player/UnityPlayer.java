// Stand-in for the Unity engine's com.unity3d.player.UnityPlayer, which can't be had here: instead of
// reaching a game object, UnitySendMessage prints one line per call to standard output.
package com.unity3d.player;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println(gameObject + " " + methodName + " " + message);
    }
}
