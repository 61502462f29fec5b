/*
 * Bound service that holds a foreground notification while a pool of daemon threads pulls download
 * nodes from a queue shared with its client, streams each URL into the node's local file and
 * broadcasts the result. Binding brings the service to the foreground; init must then be called
 * with the queue and cancel set to start the threads. Unbinding, task removal and destruction
 * interrupt the threads, which put back a node they have just taken and exit, so queued work stays
 * for the next service instance.
 */
package com.evrivel.ue4;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

public class NDownloadService extends Service
{
	/**
	 * Pool size, which also fixes the length of mDownloadThreads.
	 */
	private static int DOWNLOAD_THREAD_NUM = 8;
	private final IBinder mBinder = new DownloadBinder();
	private Thread[] mDownloadThreads = new Thread[DOWNLOAD_THREAD_NUM];

	static class DownloadRunnable implements Runnable 
	{
		private static final int READ_SIZE = 1024;
		private static final int URL_TIMEOUT = 1000;
		private static final long RETRY_DELAY = 1_000;
		private final BlockingQueue<NDownloadNode> mDownloadQueue;
		private final Set<Long> mCanceledIds;
		private final ByteBuffer mBuffer;
		/**
		 * Bytes of the current node already written, kept across retries so a retry resumes.
		 */
		private long mCurSize;
		private final Context mContext;
		private NDownloadNode mNode;

		public DownloadRunnable(Context InContext, BlockingQueue<NDownloadNode> DownloadQueue, Set<Long> CanceledIds) 
		{
			mContext = InContext;
			mDownloadQueue = DownloadQueue;
			mCanceledIds = CanceledIds;
			mBuffer = ByteBuffer.allocate(READ_SIZE);
			mCurSize = 0;
		}

		@Override
		public void run()
		{
			boolean stop = false;
			while (!stop)
			{
				boolean IsSuccess = false;
				try
				{
					// Cleared first so an interrupt during take leaves nothing for the finally
					// block to broadcast.
					mNode = null;
					mNode = mDownloadQueue.take();
					if (Thread.currentThread().isInterrupted())
					{
						// This service is going away: leave the node to the threads of the next one
						mDownloadQueue.offer(mNode);
						mNode = null;
						break;
					}
					mCurSize = 0;
					// Retries with no limit, waiting RETRY_DELAY (1 s) after each transient error;
					// an interrupt during that sleep ends the worker and the node is reported as
					// failed.
					for (;;)
					{
						try
						{
							IsSuccess = download();
							break;
						}
						catch (InterruptedException interruptedException)
						{
							// Rethrown so the outer handler stops this worker; the finally block
							// still reports the node as failed.
							throw interruptedException;
						}
						catch (FileNotFoundException | MalformedURLException exception)
						{
							// A missing remote file, an unwritable local path or a bad URL stays so on a retry
							break;
						}
						catch (Exception exception)
						{
							// NOTE: When the network is unstable,
							// we need to retry for a while.
							Thread.sleep(RETRY_DELAY);
						}
					}
				}
				catch (Exception exception)
				{
					// Any exception leaving the retry loop, interrupts included, ends this worker
					// for good.
					stop = true;
				}
				finally
				{
					// Every node that reached the retry loop gets exactly one result broadcast,
					// including cancelled and permanently failed ones.
					if (mNode != null)
					{
						// Broadcast results
						Intent Broadcast = new Intent("com.evrivel.ue4.DownloadComplete");
						Broadcast.putExtra("DownloadId", mNode.getId());
						Broadcast.putExtra("LocalPath", mNode.getLocalPath());
						Broadcast.putExtra("CloudPath", mNode.getCloudPath());
						Broadcast.putExtra("IsSuccess", IsSuccess);
						mContext.sendBroadcast(Broadcast);
					}
				}
			}
		}

		/**
		 * Returns true at end of stream, false when cancelled. The file is truncated when mCurSize
		 * is 0, else opened for append; the input then skips the bytes already held and the file
		 * is cut to what skip reports. Example: after 3072 bytes, a retry skips 3072 input bytes
		 * and writes from offset 3072.
		 */
		private boolean download() throws IOException, InterruptedException
		{
			URL url = new URL(mNode.getCloudPath());
			URLConnection conn = url.openConnection();
			// A timeout throws an IOException that run treats as retryable.
			conn.setConnectTimeout(URL_TIMEOUT);
			conn.setReadTimeout(URL_TIMEOUT);
			int BytesRead;
			// On a retry, keep the bytes already written instead of truncating the file
			try (InputStream is = new BufferedInputStream(conn.getInputStream(), READ_SIZE);
				 FileOutputStream fos = new FileOutputStream(mNode.getLocalPath(), mCurSize > 0);
				 FileChannel foc = fos.getChannel())
			{
				mCurSize = is.skip(mCurSize);
				foc.truncate(mCurSize);
				foc.position(mCurSize);
				while (true)
				{
					BytesRead = is.read(mBuffer.array(), 0, READ_SIZE);
					if (BytesRead == -1)
					{
						break;
					}
					// flip then limit expose exactly BytesRead bytes from index 0 to the channel
					// write.
					mBuffer.flip();
					mBuffer.limit(BytesRead);
					mCurSize += BytesRead;
					foc.write(mBuffer);
					if (Thread.currentThread().isInterrupted())
					{
						throw new InterruptedException();
					}
					// Stop the download task
					if (mCanceledIds.remove(mNode.getId()))
					{
						return false;
					}
				}
			}
			return true;
		}
	}

	public class DownloadBinder extends Binder 
	{
		NDownloadService getService()
		{
			return NDownloadService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		handleBind();
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		handleUnbind();
		return true;
	}

	@Override
	public void onDestroy()
	{
		interruptDownloadThreads();
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(final Intent intent)
	{
		handleUnbind();
		super.onTaskRemoved(intent);
	}

	/**
	 * Starts daemon workers sharing the caller's queue and cancel set; as daemons they don't keep
	 * the process's JVM running.
	 */
	public void init(BlockingQueue<NDownloadNode> DownloadQueue, Set<Long> CanceledIds)
	{
		// Open multi-threaded download
		for (int i = 0; i < DOWNLOAD_THREAD_NUM; ++i)
		{
			mDownloadThreads[i] = new Thread(new DownloadRunnable(this, DownloadQueue, CanceledIds));
			mDownloadThreads[i].setDaemon(true);
			mDownloadThreads[i].start();
		}
	}

	/**
	 * With no notification the service stays in the background and workers still run once init is
	 * called. Otherwise it starts itself, via startForegroundService from Android 8, then goes
	 * foreground, declaring data-sync and media-playback types from Android 14 as that version
	 * requires.
	 */
	private void handleBind()
	{
		final int NotificationID = NPlatformService.GetDefaultProgressNotificationID();
		NPlatformService platformService = new NPlatformService(this);
		Notification notification = platformService.createLocalProgressNotification("", "", "", "", -1, false, NotificationID);
		if (notification == null)
		{
			return;
		}
		final Intent intent = new Intent(this, NDownloadService.class);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			startForegroundService(intent);
		}
		else
		{
			startService(intent);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
		{
			startForeground(NotificationID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
		}
		else
		{
			startForeground(NotificationID, notification);
		}
	}

	/**
	 * Stops workers, removes the notification from Android 8 on, and stops the service.
	 */
	private void handleUnbind()
	{
		interruptDownloadThreads();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			stopForeground(STOP_FOREGROUND_REMOVE);
		}
		stopSelf();
	}

	/**
	 * Slots init never filled are null and skipped; only live threads are interrupted.
	 */
	private void interruptDownloadThreads()
	{
		for (final Thread thread : mDownloadThreads)
		{
			if (thread != null && thread.isAlive())
			{
				thread.interrupt();
			}
		}
	}
}
