/*
 * Runs chunk downloads through a bound NDownloadService instead of the system download manager,
 * sharing a blocking queue of nodes and a concurrent set of cancelled ids with the service's
 * worker threads. addTask binds the service when none is held and offers a node to the queue;
 * workers take nodes and announce each result with a broadcast, which the receiver turns into
 * OnBackgroundDownloadSuccess or the failure callback. Only the queue and the cancel set are
 * handed to the service; the id-to-path map stays in this class.
 */
package com.evrivel.ue4;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class NBackgroundDownloaderV2
{
	private NDownloadService mService;
	private final Context mContext;
	/**
	 * Ids of downloads a worker already took and should abandon; the worker checks and removes the
	 * id after each written block.
	 */
	private final Set<Long> mCanceledIds;
	private final ServiceConnection mServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			nativeOnInitNotification();
			mService = ((NDownloadService.DownloadBinder)binder).getService();
			mService.init(mDownloadQueue, mCanceledIds);
			mHaveService = true;
		}
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// mHaveService stays true here, so resetTasks will still unbind.
			mService = null;
		}
	};
	private final HashMap<Long, String> mSaveChunkFilePathMap = new HashMap<Long, String>();
	private final BlockingQueue<NDownloadNode> mDownloadQueue = new LinkedBlockingQueue<>();
	private boolean mHaveService = false;
	private boolean mShowDebug = false;

	public NBackgroundDownloaderV2(Context InContext)
	{
		mContext = InContext;
		mCanceledIds = Collections.newSetFromMap(new ConcurrentHashMap<>());
		BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Extras come from the service's result broadcast; a missing id reads as 0.
				boolean IsSuccess = intent.getBooleanExtra("IsSuccess", false);
				long DownloadId = intent.getLongExtra("DownloadId", 0);
				if (IsSuccess)
				{
					String LocalPathUri = intent.getStringExtra("LocalPath");
					Uri uri = Uri.parse(LocalPathUri);
					String LocalPath = uri.getPath();
					OnBackgroundDownloadSuccess(DownloadId, LocalPath);
				}
				else
				{
					nativeOnBackgroundDownloadFailed(DownloadId);
				}
			}
		};
		// The receiver stays private: on Android 14+ through the not-exported flag, earlier by
		// requiring a package-named permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
		{
			mContext.registerReceiver(downloadCompleteReceiver, new IntentFilter("com.evrivel.ue4.DownloadComplete"), Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			mContext.registerReceiver(downloadCompleteReceiver, new IntentFilter("com.evrivel.ue4.DownloadComplete"), mContext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}

	public void OnBackgroundDownloadSuccess(long DownloadId, String LocalPath)
	{
		if (!mSaveChunkFilePathMap.containsKey(DownloadId))
		{
			nativeOnBackgroundDownloadFailed(DownloadId);
			return;
		}
		String SaveChunkFilePath = mSaveChunkFilePathMap.get(DownloadId);
		File ChunkFile = new File(SaveChunkFilePath);
		File ChunkFileDirectory = ChunkFile.getParentFile();
		if (ChunkFile.exists())
		{
			ChunkFile.delete();
		}
		if (!ChunkFileDirectory.exists())
		{
			ChunkFileDirectory.mkdirs();
		}
		File OrigFile = new File(LocalPath);
		long FileSize = OrigFile.length();
		if (!OrigFile.renameTo(ChunkFile))
		{
			nativeOnBackgroundDownloadFailed(DownloadId);
		}
		else
		{
			nativeOnBackgroundDownloadSuccess(DownloadId, LocalPath, FileSize);
		}
	}

	/**
	 * Does not touch the service: nodes a worker already took still finish, but with the map
	 * cleared their success is reported as failure.
	 */
	public boolean init(boolean ShowDebug)
	{
		String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED))
		{
			return false;
		}
		mDownloadQueue.clear();
		mSaveChunkFilePathMap.clear();
		mShowDebug = ShowDebug;
		return true;
	}

	/**
	 * Drops pending work and, when bound, unbinds and calls the service's onDestroy to interrupt
	 * its workers; the next addTask binds again.
	 */
	public boolean resetTasks()
	{
		mSaveChunkFilePathMap.clear();
		mDownloadQueue.clear();
		if (mHaveService)
		{
			mContext.unbindService(mServiceConnection);
			mHaveService = false;
			if (mService != null)
			{
				mService.onDestroy();
				mService = null;
			}
		}
		return true;
	}

	/**
	 * Same inputs and -1 rules as the first downloader, but the id comes from the queued node
	 * instead of a system service.
	 */
	public long addTask(String CloudBaseURL, String ChunkFileName, String ChunkSaveDirectory)
	{
		String SaveChunkFilePath = ChunkSaveDirectory + "/" + ChunkFileName;
		if (new File(SaveChunkFilePath).exists())
		{
			return -1;
		}
		if (!mHaveService)
		{
			final Intent intent = new Intent(mContext, NDownloadService.class);
			mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
		}
		String TargetURL = CloudBaseURL + "/" + ChunkFileName;
		Uri uri = Uri.parse(ChunkFileName);
		String FileName = uri.getLastPathSegment();
		File LocalFile = new File(mContext.getExternalFilesDir("Downloading"), FileName);
		NDownloadNode TargetNode = new NDownloadNode(LocalFile.toString(), TargetURL);
		if (!mDownloadQueue.offer(TargetNode))
		{
			return -1;
		}
		File parentLocalFile = LocalFile.getParentFile();
		if (!parentLocalFile.exists())
		{
			parentLocalFile.mkdirs();
		}
		else
		{
			if (!parentLocalFile.isDirectory())
			{
				return -1;
			}
		}
		long DownloadId = TargetNode.getId();
		// Keyed by node id because that id is what the result broadcast carries back.
		mSaveChunkFilePathMap.put(DownloadId, SaveChunkFilePath);
		return TargetNode.getId();
	}

	/**
	 * When the queue removes no matching node and a service is held, the id goes into the cancel
	 * set, so the worker streaming it stops after its next block and broadcasts a failure.
	 */
	public void removeTask(long DownloadId)
	{
		mSaveChunkFilePathMap.remove(DownloadId);
		if (!mDownloadQueue.remove(new NDownloadNode(DownloadId)))
		{
			if (mService != null)
			{
				mCanceledIds.add(DownloadId);
			}
		}
	}

	public native void nativeOnBackgroundDownloadFailed(long DownloadId);

	public native void nativeOnBackgroundDownloadSuccess(long DownloadId, String LocalPath, long FileSize);

	public native void nativeOnInitNotification();
}
