// Stand-in for the game engine's native side of NBackgroundDownloader: its native callbacks, written in Java.
package com.evrivel.ue4;

import android.content.Context;

import java.util.List;

public class EngineDownloader extends NBackgroundDownloader implements EngineSide
{
	private final List<EngineCall> mCalls;

	public EngineDownloader(Context InContext, List<EngineCall> Calls)
	{
		super(InContext);
		mCalls = Calls;
	}

	@Override
	public void nativeOnBackgroundDownloadFailed(long DownloadId)
	{
		EngineCall.record(mCalls, "nativeOnBackgroundDownloadFailed", DownloadId, null, 0);
	}

	@Override
	public void nativeOnBackgroundDownloadSuccess(long DownloadId, String LocalPath, long FileSize)
	{
		EngineCall.record(mCalls, "nativeOnBackgroundDownloadSuccess", DownloadId, LocalPath, FileSize);
	}
}
