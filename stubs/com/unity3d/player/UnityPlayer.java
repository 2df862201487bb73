package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player class (the engine itself is not rebuilt): only the field that
 * the game sets to its running activity and that plug-ins read.
 */
public class UnityPlayer {
    public static Activity currentActivity;
}
