/*
 * Runs a local HTTP server that serves in-memory chunks by path. It also gives the tests helpers
 * to build the base URL, make repeatable chunk bytes and flatten recorded engine calls into
 * comparable strings.
 */
package com.evrivel.ue4;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;

// Serves the tests' chunks on 127.0.0.1; a path it doesn't hold gets 404
public class ChunkServer
{
	public static HttpServer start(Map<String, byte[]> Chunks) throws IOException
	{
		// Port 0 lets the system pick a free port, which url reads back; backlog 0 takes the
		// default.
		HttpServer Server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool runs requests concurrently, so a handler that blocks does not stall the
		// other requests.
		Server.setExecutor(Executors.newCachedThreadPool());
		Server.createContext("/", Exchange ->
		{
			// The leading slash is dropped, so /sub/pak2.chunk looks up the key sub/pak2.chunk.
			byte[] Body = Chunks.get(Exchange.getRequestURI().getPath().substring(1));
			// A length of -1 means no body at all; 0 would instead announce a chunked body.
			Exchange.sendResponseHeaders(Body == null ? 404 : 200, Body == null ? -1 : Body.length);
			if (Body != null)
			{
				Exchange.getResponseBody().write(Body);
			}
			Exchange.close();
		});
		Server.start();
		return Server;
	}

	public static String url(HttpServer Server)
	{
		return "http://127.0.0.1:" + Server.getAddress().getPort();
	}

	public static byte[] bytes(int Size)
	{
		byte[] Result = new byte[Size];
		// Seeding with Size makes the bytes depend only on the size, so bytes(3000) gives the same
		// content every run.
		new Random(Size).nextBytes(Result);
		return Result;
	}

	// The engine's calls as "callback id size", in order
	public static List<String> heard(List<EngineCall> Calls)
	{
		List<String> Result = new ArrayList<>();
		for (EngineCall Call : Calls)
		{
			Result.add(Call.mCallback + " " + Call.mId + " " + Call.mFileSize);
		}
		return Result;
	}
}
