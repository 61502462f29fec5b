/*
 * Checks under Robolectric that the first xAPKS entry is the main expansion file and that its
 * version string, the app's package name and its version code all agree with BuildConfig.
 */
package com.aldafen.gransaga.gp.hk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OBBDataTest
{
	@Test
	public void mainExpansionFileAndManifestFollowBuildConfig() throws Exception
	{
		OBBData.XAPKFile Main = OBBData.xAPKS[0];
		assertTrue(Main.mIsMain);
		// mFileVersion is a string, so parseInt also fails the test when it is not a plain
		// integer.
		assertEquals(BuildConfig.VERSION_CODE, Integer.parseInt(Main.mFileVersion));
		Application App = RuntimeEnvironment.getApplication();
		PackageInfo Info = App.getPackageManager().getPackageInfo(App.getPackageName(), 0);
		assertEquals(BuildConfig.APPLICATION_ID, App.getPackageName());
		assertEquals(BuildConfig.VERSION_CODE, Info.getLongVersionCode());
	}
}
