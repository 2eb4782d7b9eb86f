package com.unity3d.player;

import android.app.Activity;

/**
 * STAND-IN for Unity's player: the activity Unity runs in, and UnitySendMessage printing one line
 * "UnitySendMessage <object> <method> <message>" to standard output.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + " " + method + " " + message);
    }
}
