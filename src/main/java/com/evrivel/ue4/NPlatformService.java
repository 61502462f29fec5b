/*
 * Builds a download progress notification, posts it through the system NotificationManager under
 * the given id, and also returns the built notification to the caller.
 */
package com.evrivel.ue4;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

public class NPlatformService
{
	private static final int DEFAULT_PROGRESS_NOTIFICATION_ID = 1001;
	private static final String PROGRESS_CHANNEL_ID = "com.evrivel.ue4.DownloadProgress";
	private final Context mContext;

	public NPlatformService(Context InContext)
	{
		mContext = InContext;
	}

	public static int GetDefaultProgressNotificationID()
	{
		return DEFAULT_PROGRESS_NOTIFICATION_ID;
	}

	public Notification createLocalProgressNotification(String Title, String Body, String SubText, String Ticker, int Progress, boolean Indeterminate, int NotificationID)
	{
		NotificationManager Manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Without a notification manager nothing is built or posted, and the caller gets null.
		if (Manager == null)
		{
			return null;
		}
		Notification.Builder Builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// On Android 8.0 and later a notification needs an existing channel; creating the same
			// id again on later calls keeps the registered channel, and low importance shows it
			// without sound.
			Manager.createNotificationChannel(new NotificationChannel(PROGRESS_CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW));
			Builder = new Notification.Builder(mContext, PROGRESS_CHANNEL_ID);
		}
		else
		{
			// Older versions have no channels, so the context-only builder is used.
			Builder = new Notification.Builder(mContext);
		}
		Builder.setSmallIcon(android.R.drawable.stat_sys_download);
		// Null or empty texts are left unset rather than shown blank; the same rule holds for the
		// three fields below.
		if (!TextUtils.isEmpty(Title))
		{
			Builder.setContentTitle(Title);
		}
		if (!TextUtils.isEmpty(Body))
		{
			Builder.setContentText(Body);
		}
		if (!TextUtils.isEmpty(SubText))
		{
			Builder.setSubText(SubText);
		}
		if (!TextUtils.isEmpty(Ticker))
		{
			Builder.setTicker(Ticker);
		}
		// A negative Progress with Indeterminate false shows no bar. Otherwise the bar runs from 0
		// to 100, so Progress 40 shows 40 percent, and with Indeterminate true the value is
		// ignored, so -1 still shows a moving bar.
		if (Progress >= 0 || Indeterminate)
		{
			Builder.setProgress(100, Progress, Indeterminate);
		}
		Notification Result = Builder.build();
		// Posting again under the same NotificationID replaces the shown notification, so repeated
		// calls update one bar.
		Manager.notify(NotificationID, Result);
		return Result;
	}
}
