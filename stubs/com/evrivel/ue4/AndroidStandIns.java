/*
 * Stand-ins for the Android parts that Robolectric lacks. Binding NDownloadService needs none:
 * surefire sets robolectric.bindRealServices, so Robolectric creates and binds the real service.
 */
package com.evrivel.ue4;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

public class AndroidStandIns
{
	public static void mountExternalStorage()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	// Android's DownloadManager: fetches each request that has no result yet and reports it as the system does
	public static void completeDownloads(Context InContext)
	{
		DownloadManager Manager = (DownloadManager) InContext.getSystemService(Context.DOWNLOAD_SERVICE);
		ShadowDownloadManager ShadowManager = shadowOf(Manager);
		Cursor Requests = Manager.query(new DownloadManager.Query());
		while (Requests.moveToNext())
		{
			long DownloadId = Requests.getLong(Requests.getColumnIndex(DownloadManager.COLUMN_ID));
			ShadowDownloadManager.ShadowRequest Request = shadowOf(ShadowManager.getRequest(DownloadId));
			if ((Request.getStatus() & (DownloadManager.STATUS_SUCCESSFUL | DownloadManager.STATUS_FAILED)) != 0)
			{
				continue;
			}
			// Each pending request is fetched here, synchronously on the calling thread and only
			// when this is called, through one plain URL stream. Android's DownloadManager instead
			// downloads in the background on its own and retries transfers that drop.
			try (InputStream Body = new URL(Request.getUri().toString()).openStream())
			{
				Files.copy(Body, new File(Request.getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
				Request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
			}
			catch (IOException Exception)
			{
				Request.setStatus(DownloadManager.STATUS_FAILED);
			}
			InContext.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, DownloadId));
		}
		Requests.close();
	}

	// Runs the main looper, where the broadcasts and the service connection arrive, until Done or the time is up
	public static boolean waitFor(BooleanSupplier Done, long Seconds) throws InterruptedException
	{
		long Deadline = System.currentTimeMillis() + Seconds * 1000;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (Done.getAsBoolean())
			{
				return true;
			}
			if (System.currentTimeMillis() > Deadline)
			{
				return false;
			}
			Thread.sleep(20);
		}
	}
}
