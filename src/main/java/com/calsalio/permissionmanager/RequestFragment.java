/*
 * Helper fragment with no view that asks the system for one pending permission and forwards the
 * answer to Unity. newInstance stores the request's UUID in the fragment arguments. onStart
 * fetches the matching PermissionData from PermissionManager, marks it requested and calls
 * requestPermissions. onRequestPermissionsResult sends the granted or denied message, then removes
 * both itself and the map entry.
 */
package com.calsalio.permissionmanager;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.UUID;

public class RequestFragment extends Fragment 
{
	/**
	 * An empty public constructor lets the framework recreate the fragment; its state travels in
	 * the arguments instead.
	 */
	public RequestFragment()
	{}
	
	public static RequestFragment newInstance(UUID aPermissionKey) 
	{			 
		RequestFragment lFragment = new RequestFragment();
	
		Bundle lArgs = new Bundle();
		// UUID is Serializable, so the key can be stored in the arguments bundle.
		lArgs.putSerializable("permissionKey", aPermissionKey);
		lFragment.setArguments(lArgs);
		
	    return lFragment;
	}
	
	/**
	 * The annotation targets API 23 for requestPermissions; GrantPermission adds this fragment
	 * only on M and above.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onStart() 
	{
		super.onStart();
		
		UUID lPermissionKey = (UUID) getArguments().getSerializable("permissionKey");
		PermissionData lData = PermissionManager.GetProcessingPermission(lPermissionKey);
		// No entry in a restarted process, and the request is issued only once while it is pending
		if ((lData == null) || lData.requested)
			return;
		lData.requested = true;

		Log.i("PermissionManager", "fragment start");
		// Exactly one permission is requested, so the result handler reads only index 0 of the
		// grant array.
		String[] lPermissionsToRequest = { lData.permissionFromEnum };
		Log.i("PermissionManager", "fragment start " + lPermissionsToRequest[0]);
		requestPermissions(lPermissionsToRequest, lData.permissionRequestCode);
	}
	
	@Override
	public void onRequestPermissionsResult(int aRequestCode, String[] aPermissions, int[] aGrantResults)
	{	
		UUID lPermissionKey = (UUID) getArguments().getSerializable("permissionKey");
		PermissionData lData = PermissionManager.GetProcessingPermission(lPermissionKey);
		// A missing entry means the request was already finished, so nothing is sent twice.
		if (lData == null)
			return;
			
		Log.i("PermissionManager", "onRequestPermissionResult");
		
		// Results with another request code are ignored and leave the fragment and the entry in
		// place.
		if (aRequestCode == lData.permissionRequestCode)
		{
			// An empty grant array counts as denied, as does any value other than
			// PERMISSION_GRANTED.
			if ((aGrantResults.length > 0) && (aGrantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				Log.i("PermissionManager", "PERMISSION_GRANTED");
				UnityPlayer.UnitySendMessage(PermissionManager.UNITY_CALLBACK_GAMEOBJECT_NAME, PermissionManager.UNITY_CALLBACK_METHOD_NAME, PermissionManager.PERMISSION_GRANTED);
			}
			else
			{
				Log.i("PermissionManager", "PERMISSION_DENIED");
				UnityPlayer.UnitySendMessage(PermissionManager.UNITY_CALLBACK_GAMEOBJECT_NAME, PermissionManager.UNITY_CALLBACK_METHOD_NAME, PermissionManager.PERMISSION_DENIED);
			}
			
			// The request is done; drop the helper fragment and forget the pending entry
			FragmentTransaction lFragmentTransaction = getFragmentManager().beginTransaction();
			lFragmentTransaction.remove(this);
			lFragmentTransaction.commit();
			
			PermissionManager.FinishProcessingPermission(lPermissionKey);
		}
	}

}
