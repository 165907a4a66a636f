/*
 * Checks PermissionManager's request flow: a request adds one fragment whose arguments hold a UUID
 * key into a static table of pending PermissionData, Android's answer comes back through the
 * activity, and the outcome reaches the game through the UnityPlayer stub's log. Helpers build the
 * request, find the single fragment and deliver answers, either through the activity or straight
 * to the fragment. The tests cover an answer after leaving the screen, rotation and a cleared
 * table, a denied or empty answer, a stray request code, an early grant, an unknown enum, an old
 * SDK and direct table lookups.
 */
package com.calsalio.permissionmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest
{
	/**
	 * Kept so tests can drive lifecycle steps and recreate the activity, which replaces the
	 * activity field.
	 */
	private ActivityController<Activity> controller;
	private Activity activity;

	@Before
	public void setUp()
	{
		controller = Robolectric.buildActivity(Activity.class).setup();
		activity = controller.get();
	}

	/** The messages that reached Unity, read from the stand-in's log. */
	private static List<String> sentToUnity()
	{
		List<String> lMessages = new ArrayList<String>();
		// Messages come back in the order they were logged, so tests compare whole sequences and
		// counts.
		for (ShadowLog.LogItem lItem : ShadowLog.getLogsForTag("UnityPlayer"))
			lMessages.add(lItem.msg);
		return lMessages;
	}

	private static String callback(String aMessage)
	{
		// Builds the same object.method(message) text that the stub logs.
		return PermissionManager.UNITY_CALLBACK_GAMEOBJECT_NAME + "." + PermissionManager.UNITY_CALLBACK_METHOD_NAME + "(" + aMessage + ")";
	}

	/** Asks for permission 0 as the game does and returns the fragment that issued the request. */
	private RequestFragment requestWriteStorage()
	{
		PermissionManager.GrantPermission(activity, 0);
		shadowOf(Looper.getMainLooper()).idle();
		return onlyFragment();
	}

	private RequestFragment onlyFragment()
	{
		List<Fragment> lFragments = activity.getFragmentManager().getFragments();
		// Exactly one fragment must be present, so a fragment left over from an earlier request
		// fails here.
		assertEquals(1, lFragments.size());
		return (RequestFragment) lFragments.get(0);
	}

	/** A granted answer handed to the fragment directly, with the given request code. */
	private static void grantedDirectly(RequestFragment aFragment, int aRequestCode)
	{
		// Skips the activity and hands the fragment any request code, so a mismatched code can be
		// tried.
		aFragment.onRequestPermissionsResult(aRequestCode, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static UUID keyOf(RequestFragment aFragment)
	{
		// The key is read back from the fragment's arguments, which a recreated activity restores
		// with the fragment.
		return (UUID) aFragment.getArguments().getSerializable("permissionKey");
	}

	/** Android's answer, delivered through the activity as on a device. */
	private void answer(Intent aRequest, int aResultCode, int... aGrantResults)
	{
		Intent lData = null;
		// A null array means no data Intent at all, as for an interrupted request; calling with no
		// ints gives an empty array, not null.
		if (aGrantResults != null)
		{
			lData = new Intent();
			lData.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE });
			lData.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, aGrantResults);
		}
		shadowOf(activity).receiveResult(aRequest, aResultCode, lData);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void askedPermissionGrantedByUserIsReportedThenForgotten()
	{
		RequestFragment lFragment = requestWriteStorage();
		UUID lKey = keyOf(lFragment);
		PermissionData lData = PermissionManager.GetProcessingPermission(lKey);
		assertEquals(0, lData.permissionRequestCode);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, lData.permissionFromEnum);

		// peek leaves the intent queued, so answer can still use it.
		Intent lRequest = shadowOf(activity).peekNextStartedActivity();
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, lRequest.getAction());
		assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
			Arrays.asList(lRequest.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
		// Nothing may reach the game before Android answers.
		assertTrue(sentToUnity().isEmpty());

		answer(lRequest, Activity.RESULT_OK, PackageManager.PERMISSION_GRANTED);

		assertEquals(Arrays.asList(callback(PermissionManager.PERMISSION_GRANTED)), sentToUnity());
		// After the answer both the fragment and its pending entry are removed.
		assertTrue(activity.getFragmentManager().getFragments().isEmpty());
		assertNull(PermissionManager.GetProcessingPermission(lKey));
	}

	@Test
	public void pendingRequestOutlivesLeavingRotationAndProcessRestart()
	{
		assertNotNull(requestAndTakeIntent());
		// The user leaves and comes back, then rotates the screen: asked once only
		controller.pause().stop().restart().start().resume();
		// getNextStartedActivity takes the intent from the queue, so null here means no second
		// request was started.
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Recreation destroys the activity; the fragment comes back in the new one with the same
		// arguments.
		activity = controller.recreate().get();
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Request code 0 is the one the first test reads from the pending entry for enum 0.
		grantedDirectly(onlyFragment(), 0);
		assertEquals(Arrays.asList(callback(PermissionManager.PERMISSION_GRANTED)), sentToUnity());
		assertTrue(activity.getFragmentManager().getFragments().isEmpty());

		// A restarted process restores the fragment but has no pending entry: nothing asked or sent
		requestAndTakeIntent();
		// Emptying the static table stands for a new process in which the fragment is restored but
		// no entry is kept.
		ReflectionHelpers.setStaticField(PermissionManager.class, "processingPermissions", null);
		activity = controller.recreate().get();
		grantedDirectly(onlyFragment(), 0);
		assertNull(shadowOf(activity).getNextStartedActivity());
		// The only message is the one from the first grant; the restored fragment added none.
		assertEquals(1, sentToUnity().size());
	}

	@Test
	public void deniedOrEmptyAnswerIsReportedAsDenied()
	{
		// The second request would fail onlyFragment unless the first answer removed its fragment.
		answer(requestAndTakeIntent(), Activity.RESULT_OK, PackageManager.PERMISSION_DENIED);
		// An interrupted request comes back with no data, so an empty result
		answer(requestAndTakeIntent(), Activity.RESULT_CANCELED, (int[]) null);

		assertEquals(Arrays.asList(callback(PermissionManager.PERMISSION_DENIED), callback(PermissionManager.PERMISSION_DENIED)), sentToUnity());
		assertTrue(activity.getFragmentManager().getFragments().isEmpty());
	}

	private Intent requestAndTakeIntent()
	{
		requestWriteStorage();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void resultWithAnotherRequestCodeIsIgnored()
	{
		RequestFragment lFragment = requestWriteStorage();
		PermissionData lData = PermissionManager.GetProcessingPermission(keyOf(lFragment));

		// Code 7 is not the request's code 0, so nothing may change.
		grantedDirectly(lFragment, 7);

		assertTrue(sentToUnity().isEmpty());
		// The entry must be the same object, not dropped and not replaced.
		assertSame(lData, PermissionManager.GetProcessingPermission(keyOf(lFragment)));
		assertEquals(Collections.singletonList((Fragment) lFragment), activity.getFragmentManager().getFragments());
	}

	@Test
	public void alreadyGrantedPermissionIsReportedAtOnce()
	{
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

		PermissionManager.GrantPermission(activity, 0);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList(callback(PermissionManager.PERMISSION_GRANTED)), sentToUnity());
		assertNull(shadowOf(activity).peekNextStartedActivity());
		assertTrue(activity.getFragmentManager().getFragments().isEmpty());
	}

	@Test
	public void unknownEnumIsDeniedAndLogged()
	{
		// 3 is out of the known range, so the request is denied without asking.
		PermissionManager.GrantPermission(activity, 3);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList(callback(PermissionManager.PERMISSION_DENIED)), sentToUnity());
		boolean lLogged = false;
		for (ShadowLog.LogItem lItem : ShadowLog.getLogsForTag("PermissionManager"))
			lLogged |= lItem.type == android.util.Log.ERROR && lItem.msg.contains("Unknown permissionEnum 3");
		assertTrue(lLogged);
		assertNull(shadowOf(activity).peekNextStartedActivity());
		assertTrue(activity.getFragmentManager().getFragments().isEmpty());
	}

	@Test
	public void androidBefore6IsGrantedWithoutAsking()
	{
		int lSdk = Build.VERSION.SDK_INT;
		// 22 is below 23, where Android 6 introduced runtime permissions; finally restores the
		// static value so other tests still see the real SDK.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
		try
		{
			PermissionManager.GrantPermission(activity, 0);
			shadowOf(Looper.getMainLooper()).idle();
		}
		finally
		{
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", lSdk);
		}

		assertEquals(Arrays.asList(callback(PermissionManager.PERMISSION_GRANTED)), sentToUnity());
		assertNull(shadowOf(activity).peekNextStartedActivity());
		assertTrue(activity.getFragmentManager().getFragments().isEmpty());
	}

	@Test
	public void pendingBookkeeping()
	{
		// Both lookups must work when the table does not exist yet.
		ReflectionHelpers.setStaticField(PermissionManager.class, "processingPermissions", null);
		UUID lUnknown = UUID.randomUUID();
		assertNull(PermissionManager.GetProcessingPermission(lUnknown));
		// Cleared again so FinishProcessingPermission also starts with no table, whatever the
		// lookup set up.
		ReflectionHelpers.setStaticField(PermissionManager.class, "processingPermissions", null);
		assertFalse(PermissionManager.FinishProcessingPermission(lUnknown));

		UUID lKey = keyOf(requestWriteStorage());
		assertNotNull(PermissionManager.GetProcessingPermission(lKey));
		assertNull(PermissionManager.GetProcessingPermission(lUnknown));
		assertFalse(PermissionManager.FinishProcessingPermission(lUnknown));
		// Finishing succeeds once per key; the entry is then gone and a second finish returns
		// false.
		assertTrue(PermissionManager.FinishProcessingPermission(lKey));
		assertNull(PermissionManager.GetProcessingPermission(lKey));
		assertFalse(PermissionManager.FinishProcessingPermission(lKey));
	}
}
