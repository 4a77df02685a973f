// Stand-in for Unity's player (the game engine hosting the SDK through Router), which can't be had
// here: it prints each message and keeps the last, so a run can read what a game would get.
// Compiled with the SDK, left out of its jar.
package com.unity3d.player;

public class UnityPlayer {

    public static volatile String lastMessage;

    /**
     * This stub only prints and records the message, while Unity calls the named method on the
     * named game object.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("unity: " + gameObject + "." + method + "(\"" + message + "\")");
        lastMessage = message;
    }
}
