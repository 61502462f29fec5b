/*
 * Pairs a download's local and cloud paths with an id from a process-wide atomic counter, so ids
 * start at 1 and stay unique across threads within one run.
 */
package com.evrivel.ue4;

import java.util.concurrent.atomic.AtomicLong;

public class NDownloadNode
{
	private static final AtomicLong LAST_ID = new AtomicLong();
	private final long mId;
	private final String mLocalPath;
	private final String mCloudPath;

	public NDownloadNode(String LocalPath, String CloudPath)
	{
		mId = LAST_ID.incrementAndGet();
		mLocalPath = LocalPath;
		mCloudPath = CloudPath;
	}

	public NDownloadNode(long Id)
	{
		mId = Id;
		mLocalPath = null;
		mCloudPath = null;
	}

	public long getId()
	{
		return mId;
	}

	public String getLocalPath()
	{
		return mLocalPath;
	}

	public String getCloudPath()
	{
		return mCloudPath;
	}

	@Override
	public boolean equals(Object Other)
	{
		// Only ids are compared, so a node built from a bare id, with null paths, equals the full
		// node with that id and finds it in hash-based collections.
		return Other instanceof NDownloadNode && ((NDownloadNode) Other).mId == mId;
	}

	@Override
	public int hashCode()
	{
		return Long.hashCode(mId);
	}
}
