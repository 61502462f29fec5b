/*
 * Drives NBackgroundDownloader through EngineDownloader, which records the engine callbacks in
 * mCalls, against the local chunk server and Robolectric's DownloadManager. Each test first adds
 * tasks, then has AndroidStandIns.completeDownloads fetch them, then idles the main looper. The
 * idle delivers the completion broadcasts, and only after it can the saved files and recorded
 * callbacks be checked. setUp mounts external storage before init, because init reports false
 * without it.
 */
package com.evrivel.ue4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NBackgroundDownloaderTest
{
	@Rule
	public TemporaryFolder mSave = new TemporaryFolder();
	private final Application mApp = RuntimeEnvironment.getApplication();
	private final List<EngineCall> mCalls = new ArrayList<>();
	/**
	 * These sizes, 3000 and 70000, are what the success callbacks must report as the file size.
	 */
	private final byte[] mFirst = ChunkServer.bytes(3000);
	private final byte[] mSecond = ChunkServer.bytes(70000);
	private HttpServer mServer;
	private EngineDownloader mDownloader;
	private ShadowDownloadManager mManager;

	@Before
	public void setUp() throws Exception
	{
		AndroidStandIns.mountExternalStorage();
		mServer = ChunkServer.start(Map.of("pak1.chunk", mFirst, "sub/pak2.chunk", mSecond));
		mDownloader = new EngineDownloader(mApp, mCalls);
		mManager = shadowOf((DownloadManager) mApp.getSystemService(Context.DOWNLOAD_SERVICE));
		assertTrue(mDownloader.init(true));
	}

	@After
	public void tearDown()
	{
		mServer.stop(0);
	}

	private long addTask(String ChunkFileName)
	{
		// The chunk name is both the URL path and the save path, so sub/pak2.chunk is fetched from
		// /sub/pak2.chunk and saved in a sub folder under the temporary root.
		return mDownloader.addTask(ChunkServer.url(mServer), ChunkFileName, mSave.getRoot().getPath());
	}

	private void completeDownloads()
	{
		AndroidStandIns.completeDownloads(mApp);
		// Completion broadcasts wait on the main looper until this idle hands them to the
		// downloader.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void downloadsChunksIntoSaveDirectory() throws Exception
	{
		long First = addTask("pak1.chunk");
		long Second = addTask("sub/pak2.chunk");
		completeDownloads();
		assertArrayEquals(mFirst, Files.readAllBytes(new File(mSave.getRoot(), "pak1.chunk").toPath()));
		assertArrayEquals(mSecond, Files.readAllBytes(new File(mSave.getRoot(), "sub/pak2.chunk").toPath()));
		// No file may be left behind in the app's external Downloading folder once the chunks are
		// saved.
		assertEquals(0, mApp.getExternalFilesDir("Downloading").list().length);
		// Callbacks arrive in the order the requests were completed, each with its chunk's byte
		// count as size.
		assertEquals(List.of("nativeOnBackgroundDownloadSuccess " + First + " 3000", "nativeOnBackgroundDownloadSuccess " + Second + " 70000"), ChunkServer.heard(mCalls));
	}

	@Test
	public void savedChunkIsSkippedAndFailedOrForeignDownloadsFail() throws Exception
	{
		assertTrue(new File(mSave.getRoot(), "pak1.chunk").createNewFile());
		// Any existing file at the save path, even an empty one, makes addTask return -1 without
		// enqueuing a request.
		assertEquals(-1, addTask("pak1.chunk"));
		assertEquals(0, mManager.getRequestCount());
		long Missing = addTask("missing.chunk");
		DownloadManager Manager = (DownloadManager) mApp.getSystemService(Context.DOWNLOAD_SERVICE);
		// This download is enqueued outside the downloader, so its id was never issued by addTask,
		// yet its completion broadcast must still be reported as a failure.
		long Foreign = Manager.enqueue(new DownloadManager.Request(Uri.parse(ChunkServer.url(mServer) + "/pak1.chunk")).setDestinationUri(Uri.fromFile(new File(mSave.getRoot(), "foreign"))));
		completeDownloads();
		// The 404 for missing.chunk becomes a failure with size 0, like the foreign download.
		assertEquals(List.of("nativeOnBackgroundDownloadFailed " + Missing + " 0", "nativeOnBackgroundDownloadFailed " + Foreign + " 0"), ChunkServer.heard(mCalls));
	}

	@Test
	public void removeTaskAndInitDropRequests()
	{
		long First = addTask("pak1.chunk");
		mDownloader.removeTask(First);
		assertNull(mManager.getRequest(First));
		addTask("sub/pak2.chunk");
		// A second init with a task still queued must succeed and remove every pending request.
		assertTrue(mDownloader.init(true));
		assertEquals(0, mManager.getRequestCount());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With external storage removed, init reports failure.
		assertFalse(mDownloader.init(true));
	}
}
