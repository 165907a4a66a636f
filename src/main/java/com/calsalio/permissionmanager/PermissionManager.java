/*
 * Answers permission requests from Unity by sending PERMISSION_GRANTED or PERMISSION_DENIED to a
 * fixed Unity game object and method. The answer is sent at once when the platform or an existing
 * grant decides it. Otherwise GrantPermission stores a PermissionData under a fresh random UUID in
 * the static map and adds a RequestFragment carrying that key. The fragment looks the entry up,
 * shows the system prompt, reports the result and removes the entry. Whichever static method
 * touches the map first creates it.
 */
package com.calsalio.permissionmanager;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.UUID;

public class PermissionManager
{

	public static final String PERMISSION_GRANTED           = "PERMISSION_GRANTED";
	public static final String PERMISSION_DENIED            = "PERMISSION_DENIED";
	public static final String UNITY_CALLBACK_GAMEOBJECT_NAME = "PermissionManager";
	public static final String UNITY_CALLBACK_METHOD_NAME   = "PermissionRequestCallbackInternal";
 	
 	/**
 	 * Pending requests, keyed by the UUID handed to each RequestFragment; null until first use.
 	 */
 	private static HashMap<UUID, PermissionData> processingPermissions;
 	
	/**
	 * Maps the caller's integer code to a manifest permission name. Only 0 is known, giving
	 * WRITE_EXTERNAL_STORAGE; any other code throws, and GrantPermission turns that into a denied
	 * callback.
	 */
	private static String GetPermissionStringFromEnum(int aPermissionEnum) throws Exception
	{
		String lPermissionName;
		switch (aPermissionEnum)
		{					
		case 0:
			lPermissionName = Manifest.permission.WRITE_EXTERNAL_STORAGE;
			break;
			
			default:
				Log.e("PermissionManager", "Error. Unknown permissionEnum " + aPermissionEnum);
				throw new Exception(String.format("Error. Unknown permissionEnum %d", aPermissionEnum));				
				
		}
		
		return lPermissionName;
	}

	public static void GrantPermission(Activity aActivity, int aPermissionEnum)
	{
		Log.i("PermissionManager", "GrantPermission " + aPermissionEnum);
		// Runtime permission requests only exist from API 23 on; older versions grant at install time
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			Log.i("PermissionManager", "Build.VERSION.SDK_INT < 23 (" + Build.VERSION.SDK_INT + ")");
			UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, PERMISSION_GRANTED);
		}
		else 
		{
			
			// The enum value doubles as the request code, and the fragment matches the system
			// result against it; for example, enum 0 becomes request code 0.
			int lPermissionRequestCode = aPermissionEnum;
			try 
			{
				String lPermissionFromEnum = GetPermissionStringFromEnum(aPermissionEnum);	
				// A permission the app already holds reports granted immediately, with no fragment
				// or prompt.
				if (aActivity.checkCallingOrSelfPermission(lPermissionFromEnum) == PackageManager.PERMISSION_GRANTED) 
				{
					Log.i("PermissionManager", "already granted");
					UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, PERMISSION_GRANTED);
				}
				else
				{
					FragmentManager lFragmentManager = aActivity.getFragmentManager();
					
					PermissionData lNewData = new PermissionData();
					lNewData.permissionRequestCode = lPermissionRequestCode;
					lNewData.permissionFromEnum = lPermissionFromEnum;
					lNewData.fragmentManager = lFragmentManager;
					
					// A random key per call lets several requests be pending at once without
					// overwriting each other's entry.
					UUID lKey = UUID.randomUUID();
					
					if (processingPermissions == null)
						processingPermissions = new HashMap<UUID, PermissionData>();
					
					processingPermissions.put(lKey, lNewData);	
					
					Fragment lRequest = RequestFragment.newInstance(lKey);
					FragmentTransaction lFragmentTransaction = lFragmentManager.beginTransaction();
					// Container id 0 adds the fragment without a view; it exists only to receive
					// onStart and the permission result. The entry is put in the map before the
					// commit so the fragment can find it when it starts.
					lFragmentTransaction.add(0, lRequest);
					lFragmentTransaction.commit();
				}
			} catch (Exception e) {
				// Any failure, including an unknown enum, reports denied so the Unity side still
				// gets an answer.
				Log.w("PermissionManager", String.format("Unable to request permission: %s", e.getMessage()));
				UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, PERMISSION_DENIED);
			}
		}
	}
	
	/**
	 * Returns the entry for the key, or null when the key is unknown or the map did not exist yet;
	 * in that second case the map is created here.
	 */
	public static PermissionData GetProcessingPermission(UUID aKey)
	{
		PermissionData lRval = null;
		if (processingPermissions == null)
			processingPermissions = new HashMap<UUID, PermissionData>();
		else {
			if (processingPermissions.containsKey(aKey))
				lRval = processingPermissions.get(aKey);
		}
		return lRval;
	}
	
	/**
	 * Removes the entry and returns true, or returns false when the key was absent or the map had
	 * to be created here.
	 */
	public static Boolean FinishProcessingPermission(UUID aKey)
	{
		boolean lRval = false;
		if (processingPermissions == null)
			processingPermissions = new HashMap<UUID, PermissionData>();
		else {
			if (processingPermissions.containsKey(aKey))
			{
				processingPermissions.remove(aKey);
				lRval = true;
			}
			else
				lRval = false;
		}
		return lRval;
	}

}
