/*
 * Checks that NDownloadService, once created and bound under Robolectric, runs in the foreground
 * under NPlatformService's default progress notification id. Its foreground notification must be
 * the very one posted to the NotificationManager. Unbinding must take it out of the foreground and
 * stop it.
 */
package com.evrivel.ue4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class NDownloadServiceTest
{
	@Test
	public void runsInForegroundWhileBound()
	{
		ServiceController<NDownloadService> Controller = Robolectric.buildService(NDownloadService.class).create().bind();
		ShadowService Service = shadowOf(Controller.get());
		int NotificationID = NPlatformService.GetDefaultProgressNotificationID();
		assertEquals(NotificationID, Service.getLastForegroundNotificationId());
		NotificationManager Manager = (NotificationManager) Controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
		// assertSame demands the same object, not an equal copy, so the foreground notification
		// must be the posted one.
		assertSame(Service.getLastForegroundNotification(), shadowOf(Manager).getNotification(NotificationID));
		Controller.unbind();
		assertTrue(Service.isForegroundStopped());
		assertTrue(Service.isStoppedBySelf());
	}
}
