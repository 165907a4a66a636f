/*
 * Drives PermissionManager.GrantPermission from a Robolectric test as a game would, stands in for
 * Android's permission dialog by sending a result back to the request intent it started, and
 * prints the log lines from that round after each call. Both calls share one activity and one log,
 * so whatever the first answer grants is already in place for the second call.
 */
package com.calsalio.permissionmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Does Unity's part under Robolectric: asks twice for the permission -Dpermission (default 0), as a
 * game does when it needs it again later, and answers Android's request as -Danswer says (grant,
 * the default, or deny). Prints what the game receives and PermissionManager's log.
 * Run: mvn -q test -Dtest=PermissionManagerExample -Dpermission=0 -Danswer=deny
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionManagerExample
{
	/**
	 * Only lines with these tags are printed; framework lines from Robolectric are skipped.
	 */
	private static final List<String> SHOWN_TAGS = Arrays.asList("UnityPlayer", "PermissionManager");

	@Test
	public void run()
	{
		// A value that is not an integer makes parseInt throw, so the test fails before anything
		// is asked.
		int lPermission = Integer.parseInt(System.getProperty("permission", "0"));
		// Any answer other than exactly "deny" counts as a grant, so "no" or "Deny" also grant.
		boolean lGrant = !"deny".equals(System.getProperty("answer", "grant"));
		Activity lActivity = Robolectric.buildActivity(Activity.class).setup().get();

		// Kept across both calls, so each call prints only the log lines added since the previous
		// one.
		int lPrinted = 0;
		for (int lCall = 1; lCall <= 2; lCall++)
		{
			System.out.println("GrantPermission(activity, " + lPermission + "), call " + lCall);
			PermissionManager.GrantPermission(lActivity, lPermission);
			// Runs whatever GrantPermission queued on the main looper, so a started request is
			// visible below.
			shadowOf(Looper.getMainLooper()).idle();

			// Taking the intent removes it from the queue; null means nothing was asked, as on a
			// second call after a grant.
			Intent lRequest = shadowOf(lActivity).getNextStartedActivity();
			if (lRequest != null)
			{
				// Android's answer: granting also grants the permission to the app
				String[] lNames = lRequest.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
				int[] lResults = new int[lNames.length];
				// One result per requested name, all the same, because Android's answer lists a
				// result for each name.
				Arrays.fill(lResults, lGrant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
				if (lGrant)
					shadowOf(lActivity.getApplication()).grantPermissions(lNames);
				Intent lData = new Intent();
				lData.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, lNames);
				lData.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, lResults);
				// Delivers the answer to whatever started lRequest, the same way a device returns
				// it.
				shadowOf(lActivity).receiveResult(lRequest, Activity.RESULT_OK, lData);
				shadowOf(Looper.getMainLooper()).idle();
			}

			List<ShadowLog.LogItem> lLogs = ShadowLog.getLogs();
			// getLogs keeps every earlier line, so printing resumes at lPrinted instead of index
			// 0.
			for (; lPrinted < lLogs.size(); lPrinted++)
			{
				ShadowLog.LogItem lItem = lLogs.get(lPrinted);
				if (SHOWN_TAGS.contains(lItem.tag))
					System.out.println("  " + lItem.tag + ": " + lItem.msg);
			}
		}
	}
}
