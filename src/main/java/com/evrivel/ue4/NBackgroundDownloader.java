/*
 * Queues chunk downloads with the system DownloadManager into an app-specific "Downloading"
 * folder, and when a completion broadcast arrives it moves the finished file to the chunk's save
 * path and reports the result through the two native callbacks. addTask maps each enqueued id to
 * its save path, and OnBackgroundDownloadSuccess needs that entry to find where the file goes.
 * init should run first: it cancels downloads left pending, running or failed in the manager and
 * empties the map.
 */
package com.evrivel.ue4;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;

public class NBackgroundDownloader
{
	/**
	 * Maps download id to final chunk path; an id missing here turns a successful download into a
	 * failure report.
	 */
	private HashMap<Long, String> mSaveChunkFilePathMap = new HashMap<Long, String>();
	private DownloadManager mDownloadManager;
	private boolean mShowDebug = false;
	private Context mContext;

	public NBackgroundDownloader(Context InContext)
	{
		mContext = InContext;
		mDownloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
		BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				final String action = intent.getAction();
				if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action))
				{
					long DownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
					DownloadManager.Query query = new DownloadManager.Query();
					query.setFilterById(DownloadId);
					// Only successful or failed rows match, so a download in any other state gives
					// an empty cursor and no callback.
					query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL | DownloadManager.STATUS_FAILED);
					Cursor c = mDownloadManager.query(query);
					if (c.moveToFirst())
					{
						int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
						int status = c.getInt(columnIndex);
						switch (status)
						{
							case DownloadManager.STATUS_SUCCESSFUL:
								columnIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
								String LocalUri = c.getString(columnIndex);
								// The manager reports a file URI; getPath turns it into a plain
								// path for the rename.
								Uri uri = Uri.parse(LocalUri);
								String LocalPath = uri.getPath();
								OnBackgroundDownloadSuccess(DownloadId, LocalPath);
								break;
							case DownloadManager.STATUS_FAILED:
								nativeOnBackgroundDownloadFailed(DownloadId);
								break;
						}
					}
					c.close();
				}
			}
		};
		// From Android 14 a runtime receiver needs an explicit export flag, and this broadcast is
		// sent by the system download manager, outside the app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
		{
			mContext.registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);
		}
		else
		{
			mContext.registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		}
	}

	/**
	 * Moves the staged file onto the chunk path. The target is deleted and its folders are created
	 * first so the rename has a free path in an existing folder. The size is read before the
	 * rename because OrigFile still names the old path afterwards, and the success callback
	 * receives that old LocalPath.
	 */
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
	 * Returns false, having cleared nothing, when there is no download service or external storage
	 * isn't mounted.
	 */
	public boolean init(boolean ShowDebug)
	{
		if (mDownloadManager == null)
		{
			return false;
		}
		String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED))
		{
			return false;
		}
		if(!resetTasks())
		{
			return false;
		}
		// Also drops ids of downloads that already succeeded, which resetTasks leaves alone.
		mSaveChunkFilePathMap.clear();
		mShowDebug = ShowDebug;
		return true;
	}

	/**
	 * Removes every pending, running or failed download and its mapping; successful ones stay.
	 * Returns false only without a download service.
	 */
	public boolean resetTasks()
	{
		if (mDownloadManager == null)
		{
			return false;
		}
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_FAILED);
		Cursor cursor = mDownloadManager.query(query);
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				do
				{
					int idIdx = cursor.getColumnIndex(DownloadManager.COLUMN_ID);
					long id = cursor.getLong(idIdx);
					removeTask(id);
				}
				while (cursor.moveToNext());
			}
			cursor.close();
		}
		return true;
	}

	/**
	 * Returns the manager's id, or -1 if the chunk already exists or the staging folder is a file.
	 * Example: name "p/a.bin", directory "/d" fetches base URL plus "/p/a.bin" into
	 * Downloading/a.bin, later moved to "/d/p/a.bin".
	 */
	public long addTask(String CloudBaseURL, String ChunkFileName, String ChunkSaveDirectory)
	{
		String SaveChunkFilePath = ChunkSaveDirectory + "/" + ChunkFileName;
		if (new File(SaveChunkFilePath).exists())
		{
			return -1;
		}
		String TargetURL = CloudBaseURL + "/" + ChunkFileName;
		Uri uri = Uri.parse(ChunkFileName);
		String FileName = uri.getLastPathSegment();
		File LocalFile = new File(mContext.getExternalFilesDir("Downloading"), FileName);
		// Runs on mobile or Wi-Fi, metered or roaming, without charging, hidden from notifications
		// and the Downloads app.
		DownloadManager.Request requestBuilder = new DownloadManager.Request(Uri.parse(TargetURL))
				.setTitle("Chunk File")
				.setDescription("Downloading")
				.setDestinationUri(Uri.fromFile(LocalFile))
				.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI)
				.setRequiresCharging(false)
				.setAllowedOverMetered(true)
				.setAllowedOverRoaming(true)
				.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
				.setVisibleInDownloadsUi(false);
		// The manager writes straight to the given file URI, so the staging folder must exist
		// before enqueueing.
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
		long DownloadId = mDownloadManager.enqueue(requestBuilder);
		if (DownloadId != -1)
		{
			mSaveChunkFilePathMap.put(DownloadId, SaveChunkFilePath);
		}
		return DownloadId;
	}

	/**
	 * Dropping the mapping first means any late success for this id is reported as failed.
	 */
	public void removeTask(long DownloadId)
	{
		mSaveChunkFilePathMap.remove(DownloadId);
		mDownloadManager.remove(DownloadId);
	}

	public native void nativeOnBackgroundDownloadFailed(long DownloadId);

	public native void nativeOnBackgroundDownloadSuccess(long DownloadId, String LocalPath, long FileSize);
}
