// Stand-in for what a device or Unity provides; see README.md, "Stand-ins".
package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player, which the host game provides on a device: only the activity
 * that the plug-in reads. Compiled for the main code and left out of the jar.
 */
public class UnityPlayer {
    public static Activity currentActivity;
}
