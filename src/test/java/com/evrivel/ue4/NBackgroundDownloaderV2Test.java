/*
 * Drives NBackgroundDownloaderV2 through EngineDownloaderV2, which records the engine callbacks in
 * mCalls. Here the downloader fetches chunks over HTTP itself, with no DownloadManager, so tests
 * poll with AndroidStandIns.waitFor until a callback for the id appears. setUp also serves
 * /held.chunk. Its first request stalls after 4096 bytes until mRelease opens or 5 seconds pass,
 * which lets tests remove a running download or watch a stalled one be retried. tearDown opens the
 * latch before stopping the server, so no held handler is left waiting.
 */
package com.evrivel.ue4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class NBackgroundDownloaderV2Test
{
	@Rule
	public TemporaryFolder mSave = new TemporaryFolder();
	private final Application mApp = RuntimeEnvironment.getApplication();
	private final List<EngineCall> mCalls = new ArrayList<>();
	private final byte[] mFirst = ChunkServer.bytes(3000);
	private final byte[] mSecond = ChunkServer.bytes(70000);
	/**
	 * Opened once, either by a test or by tearDown; until then the first held request waits.
	 */
	private final CountDownLatch mRelease = new CountDownLatch(1);
	/**
	 * Counts requests to /held.chunk; only the first, which reads 0, is held.
	 */
	private final AtomicInteger mHeldRequests = new AtomicInteger();
	private HttpServer mServer;
	private EngineDownloaderV2 mDownloader;

	@Before
	public void setUp() throws Exception
	{
		AndroidStandIns.mountExternalStorage();
		mServer = ChunkServer.start(Map.of("pak1.chunk", mFirst, "sub/pak2.chunk", mSecond));
		// Sends the first part of mSecond, holds the rest until mRelease, then sends it whole on the next request
		mServer.createContext("/held.chunk", Exchange ->
		{
			// The full 70000-byte length is declared even on the held request, so a client that
			// gets only part of it sees a short body.
			Exchange.sendResponseHeaders(200, mSecond.length);
			OutputStream Body = Exchange.getResponseBody();
			if (mHeldRequests.getAndIncrement() == 0)
			{
				// The first 4096 bytes are flushed before the hold, so the staging file has
				// content that a test can wait on.
				Body.write(mSecond, 0, 4096);
				Body.flush();
				try
				{
					// The await result is ignored: after 5 seconds without release the rest is
					// written anyway.
					mRelease.await(5, TimeUnit.SECONDS);
					Body.write(mSecond, 4096, mSecond.length - 4096);
				}
				catch (Exception Exception)
				{
					// A failed write, for example to a connection the client has dropped, ends the
					// handler here.
					return;
				}
			}
			else
			{
				// Every later request gets the whole body at once.
				Body.write(mSecond);
			}
			Exchange.close();
		});
		mDownloader = new EngineDownloaderV2(mApp, mCalls);
		assertTrue(mDownloader.init(true));
	}

	@After
	public void tearDown()
	{
		mRelease.countDown();
		mServer.stop(0);
	}

	private long addTask(String ChunkFileName)
	{
		return mDownloader.addTask(ChunkServer.url(mServer), ChunkFileName, mSave.getRoot().getPath());
	}

	private void waitForCallback(long DownloadId) throws InterruptedException
	{
		// Waits up to 10 seconds for any callback with this id, success or failure.
		assertTrue(AndroidStandIns.waitFor(() -> mCalls.stream().anyMatch(Call -> Call.mId == DownloadId), 10));
	}

	private void assertSaved(byte[] Expected, String ChunkFileName) throws Exception
	{
		assertArrayEquals(Expected, Files.readAllBytes(new File(mSave.getRoot(), ChunkFileName).toPath()));
	}

	@Test
	public void downloadsChunksThroughService() throws Exception
	{
		long First = addTask("pak1.chunk");
		long Second = addTask("sub/pak2.chunk");
		long Missing = addTask("missing.chunk");
		waitForCallback(First);
		waitForCallback(Second);
		waitForCallback(Missing);
		// The service notification is reported to the engine before any download callback.
		assertEquals("nativeOnInitNotification", mCalls.get(0).mCallback);
		assertSaved(mFirst, "pak1.chunk");
		assertSaved(mSecond, "sub/pak2.chunk");
		// containsAll is used because the three downloads finish in no fixed order.
		assertTrue(ChunkServer.heard(mCalls).containsAll(List.of("nativeOnBackgroundDownloadSuccess " + First + " 3000", "nativeOnBackgroundDownloadSuccess " + Second + " 70000", "nativeOnBackgroundDownloadFailed " + Missing + " 0")));
	}

	@Test
	public void savedOrRemovedChunksAreNotDownloaded() throws Exception
	{
		assertTrue(new File(mSave.getRoot(), "pak1.chunk").createNewFile());
		assertEquals(-1, addTask("pak1.chunk"));
		long Queued = addTask("sub/pak2.chunk");
		mDownloader.removeTask(Queued);
		long Running = addTask("held.chunk");
		// The running download is staged under the app's external Downloading folder, under the
		// chunk's name.
		File Downloading = new File(mApp.getExternalFilesDir("Downloading"), "held.chunk");
		// Waiting for the first bytes shows the download is running, not queued, when it is
		// removed.
		assertTrue(AndroidStandIns.waitFor(() -> Downloading.length() > 0, 10));
		mDownloader.removeTask(Running);
		// Opening the latch after the removal lets the held request finish. The removed download
		// must still be reported as failed, and its staging file must stay short of 70000 bytes.
		mRelease.countDown();
		waitForCallback(Running);
		assertEquals("nativeOnBackgroundDownloadFailed " + Running + " 0", ChunkServer.heard(mCalls).get(mCalls.size() - 1));
		assertTrue(Downloading.length() < mSecond.length);
		// A task removed while still queued never gets a callback and never saves a file.
		assertTrue(mCalls.stream().noneMatch(Call -> Call.mId == Queued));
		assertFalse(new File(mSave.getRoot(), "sub/pak2.chunk").exists());
	}

	@Test
	public void stalledDownloadIsRetriedWhole() throws Exception
	{
		long Held = addTask("held.chunk");
		waitForCallback(Held);
		// Nothing opens the latch here, so the first request stalls and the downloader must make a
		// second one. The saved file equals all 70000 bytes, which shows the 4096 bytes from the
		// stalled request were not kept.
		assertEquals(2, mHeldRequests.get());
		assertSaved(mSecond, "held.chunk");
	}

	@Test
	public void resetTasksLetsNewTasksBindAgain() throws Exception
	{
		waitForCallback(addTask("pak1.chunk"));
		// After a finished task, resetTasks must return true, and a task added afterwards must
		// again get its callback and saved file.
		assertTrue(mDownloader.resetTasks());
		long Second = addTask("sub/pak2.chunk");
		waitForCallback(Second);
		assertSaved(mSecond, "sub/pak2.chunk");
	}
}
