/*
 * Unity's UnitySendMessage calls the named method on a scene GameObject; this one delivers to
 * none.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Unity engine's UnityPlayer, which no registry serves: only the two members the
 * plug-in calls. Unity brings the real class; this one is never packed into the plug-in's jar.
 * Each message is printed and kept in {@link #messages} as {gameObject, method, message}.
 */
public class UnityPlayer {

    public static Activity currentActivity;

    public static final List<String[]> messages = new CopyOnWriteArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println(gameObject + " " + method + " " + message);
        messages.add(new String[] {gameObject, method, message});
    }
}
