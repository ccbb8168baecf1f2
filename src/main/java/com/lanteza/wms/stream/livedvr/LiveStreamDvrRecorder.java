/*
 * Each of the three internal stream calls first asks getPacketHandler for a handler and forwards
 * the stream or packet to it, doing nothing when there is no DVR manager. The handler is built on
 * first use and rebuilt whenever getDvrManager returns a different manager.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.impl.DvrPacketHandler;
import com.lanteza.wms.dvr.impl.DvrPacketWriter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Live stream DVR recorder: cuts the stream's packets into chunks with a DvrPacketHandler
 * and writes them to the DVR stream manager through a DvrPacketWriter.
 */
public class LiveStreamDvrRecorder extends LiveStreamDvrRecorderBase
{
	protected DvrPacketHandler packetHandler = null;
	/**
	 * The manager the current handler was built for, compared by reference.
	 */
	protected IDvrStreamManager handlerManager = null;

	public LiveStreamDvrRecorder() throws LicensingException
	{
		super();
	}

	protected DvrPacketHandler getPacketHandler()
	{
		IDvrStreamManager manager = getDvrManager();
		if (manager == null)
			return null;
		// A new manager gets a fresh handler and writer; the old handler is dropped along with
		// whatever state it held.
		if (this.packetHandler == null || this.handlerManager != manager)
		{
			this.packetHandler = new DvrPacketHandler();
			// Capabilities are read only here, so later changes take effect only when a handler is
			// rebuilt.
			this.packetHandler.initCapabilities(canRecordAudio(), canRecordVideo(), canRecordData());
			this.packetHandler.setChunkWriter(new DvrPacketWriter(manager, canRecordAudio(), canRecordVideo(), canRecordData()));
			this.handlerManager = manager;
		}
		return this.packetHandler;
	}

	public void internalHandlePacket(IMediaStream stream, DvrAMFPacket packet)
	{
		DvrPacketHandler handler = getPacketHandler();
		if (handler != null)
			handler.handlePacket(stream, packet);
	}

	public void internalStartStream(IMediaStream stream)
	{
		DvrPacketHandler handler = getPacketHandler();
		if (handler != null)
			handler.startStream(stream);
	}

	public void internalResetStream(IMediaStream stream)
	{
		DvrPacketHandler handler = getPacketHandler();
		if (handler != null)
			handler.resetStream(stream);
	}
}
