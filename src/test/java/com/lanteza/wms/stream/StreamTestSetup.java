package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediareader.MediaTestDoubles;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/**
 * An application instance and its vhost as the stream tests need them: the vhost's stream types,
 * reader, writer and packetizer lists filled the way its config files would fill them, streams
 * stored in a temp folder, and the instance's MediaStreamMap.
 */
public class StreamTestSetup
{
	public File storage;
	public StreamList streamTypes = new StreamList();
	public MediaReaderList readers = new MediaReaderList();
	public MediaWriterList writers = new MediaWriterList();
	public LiveStreamPacketizerList packetizers = new LiveStreamPacketizerList();
	public Map<String, Object> vhostAnswers;
	public Map<String, Object> appAnswers;
	public IVHost vhost;
	public IApplicationInstance appInstance;
	public MediaStreamMap streams;

	public StreamTestSetup() throws Exception
	{
		storage = Files.createTempDirectory("streams").toFile();
		storage.deleteOnExit();
		vhostAnswers = MediaTestDoubles.answers("getStreamTypes", streamTypes, "getMediaReaders", readers, "getMediaWriters", writers,
				"getLiveStreamPacketizerList", packetizers, "getApplicationLock", new WMSReentrantReadWriteLock(), "getName", "vhost");
		vhost = MediaTestDoubles.of(IVHost.class, vhostAnswers);
		appAnswers = MediaTestDoubles.answers("getVHost", vhost, "getModFunctions", new ModuleFunctions(), "getContextStr", "app/",
				"getStreamStoragePath", storage.getPath() + File.separator, "getStreamProperties", new WMSProperties(),
				"getMediaReaderProperties", new WMSProperties(), "getMediaWriterProperties", new WMSProperties());
		appInstance = MediaTestDoubles.of(IApplicationInstance.class, appAnswers);
		streams = new MediaStreamMap(appInstance);
		appAnswers.put("getStreams", streams);
	}

	public void addStreamType(String name, Class<?> streamClass, Class<?> playClass)
	{
		streamTypes.getStreamDefs().put(name, new StreamItem(name, streamClass.getName(), playClass == null ? null : playClass.getName()));
	}

	public static AMFPacket packet(int type, long timecode, long seq, byte... data)
	{
		AMFPacket packet = new AMFPacket(type, 1, data.length);
		packet.addData(data, 0, data.length);
		packet.setAbsTimecode(timecode);
		packet.setSeq(seq);
		return packet;
	}
}
