/*
 * Collects the streams that have output pending. On output, each stream's player writes its
 * packets to the given output stream, and the bytes written are summed.
 */
package com.lanteza.wms.response;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The streams of a client that have media ready to send; each writes its
 * packets on the client's audio, video and data chunk streams for it.
 */
public class ResponseStreams
{
	/**
	 * Kept free of duplicates, so adding a stream that is already waiting has no effect.
	 */
	private List<IMediaStream> streams = new ArrayList<IMediaStream>();

	public void addStreamResponse(IMediaStream stream)
	{
		synchronized (streams)
		{
			if (!streams.contains(stream))
				streams.add(stream);
		}
	}

	public boolean isPending()
	{
		synchronized (streams)
		{
			return streams.size() > 0;
		}
	}

	public int output(OutputStream out, Client client)
	{
		List<IMediaStream> outputStreams;
		synchronized (streams)
		{
			// Copying and clearing under the lock lets the players run unlocked. Streams added
			// meanwhile wait for the next output call.
			outputStreams = new ArrayList<IMediaStream>(streams);
			streams.clear();
		}

		int bytesWritten = 0;
		for (IMediaStream stream : outputStreams)
		{
			try
			{
				IMediaStreamPlay player = stream.getPlayer();
				// A stream without a player is dropped from this round and not kept for the next.
				if (player == null)
					continue;
				long[] sizeCounts = new long[8];
				bytesWritten += player.play(out, client.getRespAMFAudioObj(stream), client.getRespAMFVideoObj(stream), client.getRespAMFDataObj(stream), sizeCounts);
			}
			catch (Exception e)
			{
				// A failure in one stream is logged, and the remaining streams still play.
				WMSLoggerFactory.getLogger(ResponseStreams.class).error("ResponseStreams.output: " + e.toString());
			}
		}
		return bytesWritten;
	}
}
