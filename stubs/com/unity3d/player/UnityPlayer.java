package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Unity engine's UnityPlayer: UnitySendMessage is how the bridge tells the game's scripts of each
 * result. Unity is not rebuilt; each message is printed and kept, as "object.method(message)", for the start
 * example and the tests to read.
 */
public class UnityPlayer {

    public static final List<String> messages = new CopyOnWriteArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + "(" + message + ")";
        System.out.println("[game told] " + line);
        messages.add(line);
    }
}
