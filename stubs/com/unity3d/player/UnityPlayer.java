/*
 * Real Unity calls the method on the named GameObject; here it is logged.
 */
package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here and is left out of the
 * plug-in jar (Unity brings its own). It only logs each message that the game would receive.
 */
public class UnityPlayer
{
	public static void UnitySendMessage(String aGameObject, String aMethod, String aMessage)
	{
		Log.i("UnityPlayer", aGameObject + "." + aMethod + "(" + aMessage + ")");
	}
}
