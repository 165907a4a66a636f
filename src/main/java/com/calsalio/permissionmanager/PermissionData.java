/*
 * Holds one pending runtime permission request, shared between PermissionManager and
 * RequestFragment.
 */
package com.calsalio.permissionmanager;

import android.app.FragmentManager;

public class PermissionData
{
	public int permissionRequestCode;
	public FragmentManager fragmentManager;
	public String permissionFromEnum;
	public boolean requested;
	
	
}
