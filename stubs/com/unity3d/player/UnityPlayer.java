/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer: the engine is not rebuilt here. It keeps the
 * current activity and, for UnitySendMessage, prints each message and keeps it so that a run can
 * read what the plug-ins sent back to the game's scripts.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Each message as {gameObject, methodName, message}, oldest first. */
    public static final List<String[]> sentMessages = Collections.synchronizedList(new ArrayList<String[]>());

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + methodName + ": " + message);
        sentMessages.add(new String[] {gameObject, methodName, message});
    }
}
