/*
 * Stand-in for the game engine: does what its native code does with a downloader, and no more.
 * mvn -B test -Dtest=EngineExample -Ddownloader=v2 -Dcloud=http://127.0.0.1:8000 -Dchunks=pak1.chunk,sub/pak2.chunk -Dsave=/tmp/chunks
 */
package com.evrivel.ue4;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class EngineExample
{
	@Test
	public void run() throws InterruptedException
	{
		Application App = RuntimeEnvironment.getApplication();
		AndroidStandIns.mountExternalStorage();
		List<EngineCall> Calls = new ArrayList<>();
		boolean IsV1 = "v1".equals(System.getProperty("downloader"));
		EngineSide Downloader = IsV1 ? new EngineDownloader(App, Calls) : new EngineDownloaderV2(App, Calls);
		System.out.println("init: " + Downloader.init(true));
		Set<Long> Ids = new HashSet<>();
		for (String ChunkFileName : System.getProperty("chunks").split(","))
		{
			long DownloadId = Downloader.addTask(System.getProperty("cloud"), ChunkFileName, System.getProperty("save"));
			System.out.println("addTask " + ChunkFileName + ": " + DownloadId);
			if (DownloadId != -1)
			{
				Ids.add(DownloadId);
			}
		}
		if (IsV1)
		{
			AndroidStandIns.completeDownloads(App);
		}
		assertTrue("every task has had its callback", AndroidStandIns.waitFor(() -> Calls.stream().filter(Call -> Ids.contains(Call.mId)).count() >= Ids.size(), 60));
	}
}
