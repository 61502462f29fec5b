// Stand-in for the game engine's native side: what it calls on either downloader.
package com.evrivel.ue4;

public interface EngineSide
{
	boolean init(boolean ShowDebug);

	long addTask(String CloudBaseURL, String ChunkFileName, String ChunkSaveDirectory);
}
