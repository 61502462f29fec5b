// Stand-in for the game engine's native side: one call that it heard through a downloader's native methods.
package com.evrivel.ue4;

import java.util.List;

public class EngineCall
{
	public final String mCallback;
	public final long mId;
	public final String mLocalPath;
	public final long mFileSize;

	private EngineCall(String Callback, long Id, String LocalPath, long FileSize)
	{
		mCallback = Callback;
		mId = Id;
		mLocalPath = LocalPath;
		mFileSize = FileSize;
	}

	// Prints the call and keeps it, in order, for the one that drives the downloader
	static void record(List<EngineCall> Calls, String Callback, long Id, String LocalPath, long FileSize)
	{
		System.out.println(Callback + " id=" + Id + " path=" + LocalPath + " size=" + FileSize);
		Calls.add(new EngineCall(Callback, Id, LocalPath, FileSize));
	}
}
