// Stand-in for the game engine's native side of NBackgroundDownloaderV2: its native callbacks, written in Java.
package com.evrivel.ue4;

import android.content.Context;

import java.util.List;

public class EngineDownloaderV2 extends NBackgroundDownloaderV2 implements EngineSide
{
	private final List<EngineCall> mCalls;

	public EngineDownloaderV2(Context InContext, List<EngineCall> Calls)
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

	@Override
	public void nativeOnInitNotification()
	{
		EngineCall.record(mCalls, "nativeOnInitNotification", -1, null, 0);
	}
}
