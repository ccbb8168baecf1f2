package com.lanteza.wms.module;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.file.FilePlayTest;
import com.lanteza.wms.stream.file.MediaStreamFilePlay;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.mina.common.ByteBuffer;
import org.junit.BeforeClass;
import org.junit.Test;

public class ModuleCoreTest
{
	static IVHost vhost;
	static IApplicationInstance appInstance;

	@BeforeClass
	public static void setUp() throws Exception
	{
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		vhost = VHostSingleton.getInstance("rtmpModuleCoreTest", true);
		// the vhost's home, where its applications keep their folders
		File home = Files.createTempDirectory("rtmp-vhost").toFile();
		home.deleteOnExit();
		vhost.init(home.getPath());
		// the stream type a client has by default
		vhost.getStreamTypes().getStreamDefs().put("", new StreamItem("", MediaStreamDisconnected.class.getName(), MediaStreamFilePlay.class.getName()));
		appInstance = new Application("rtmpcore", vhost).getAppInstance("_definst_");
		ModuleUtils.addModuleToApp(appInstance, "base", ModuleCore.class.getName());
	}

	/**
	 * The module loader takes a method when its return type's name equals a
	 * hidden name, so it registers none of ModuleCore's: the test registers
	 * them as the loader would.
	 */
	static void registerModuleCore() throws Exception
	{
		assertNull(appInstance.getModFunctions().get("createStream"));
		for (String name : new String[] { "createStream", "publish", "play" })
		{
			Method method = ModuleCore.class.getMethod(name, IClient.class, RequestFunction.class, AMFDataList.class);
			appInstance.getModFunctions().add(name, new ModuleFunction(ModuleCore.class, method, name, new ModuleCore()));
		}
	}

	/** a client as connect leaves it: in the application instance, connected */
	static Client connectedClient()
	{
		Client client = (Client)vhost.getClient(-1, true);
		client.init(appInstance);
		client.setIsConnected(true);
		return client;
	}

	/**
	 * Sends a command as the chunk reader hands it on, and reads back what the
	 * client is sent: the replies are written out in chunks and read again by
	 * the server's own chunk reader.
	 */
	static List<RequestFunction> call(Client client, int src, Object... args)
	{
		AMFDataList command = new AMFDataList();
		// a command with an object argument is sent as an AMF3 client sends it
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		for (Object arg : args)
		{
			if (arg instanceof String)
				command.add((String)arg);
			else if (arg instanceof Double)
				command.add(((Double)arg).doubleValue());
			else if (arg instanceof AMFData)
			{
				command.add((AMFData)arg);
				context.setTargetEncoding(3);
			}
			else
				command.add(new AMFDataItem());
		}
		boolean amf3 = context.getTargetEncoding() == 3;
		byte[] data = amf3 ? command.serialize(context, new byte[1]) : command.serialize();
		RequestFunction function = new RequestFunction();
		function.setType(amf3 ? 0x11 : 0x14);
		function.setSrc(src);
		function.setSize(data.length);
		function.addData(data, 0, data.length);
		List<RequestFunction> functions = new ArrayList<RequestFunction>();
		functions.add(function);
		RequestProcessFunctions.processFunctions(vhost, client, functions);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while (client.getRespFunctions().isPending())
			client.getRespFunctions().output(out, client.getSendChunkSize());
		client.getPlayResponse();
		client.getRespStreams().output(out, client);
		byte[] bytes = out.toByteArray();
		Client reader = connectedClient();
		reader.setReceiveChunkSize(client.getSendChunkSize());
		List<RequestFunction> replies = new ArrayList<RequestFunction>();
		if (bytes.length > 0)
			RequestProcessData.processNextRequest(vhost, reader, ByteBuffer.wrap(bytes), 0, bytes.length, replies);
		return replies;
	}

	static int countOnStream(List<RequestFunction> replies, int src)
	{
		int count = 0;
		for (RequestFunction reply : replies)
		{
			if (reply.getSrc() == src)
				count++;
		}
		return count;
	}

	/**
	 * createStream answers the call's transaction id with a new stream id;
	 * publish on it answers on the stream's own id and makes it the client's
	 * open publish stream; play on another client's stream opens it for
	 * playing and hands it to its player.
	 */
	@Test
	public void testCreateStreamThenPublishAndPlay() throws Exception
	{
		registerModuleCore();
		Client publisher = connectedClient();
		List<RequestFunction> replies = call(publisher, 0, "createStream", 2.0, null);
		assertEquals(1, replies.size());
		assertEquals(0x14, replies.get(0).getType());
		AMFDataList result = replies.get(0).getMessage();
		assertEquals(2.0, result.getDouble(1), 0);
		int publishStreamId = result.getInt(3);
		assertTrue(publishStreamId > 0);
		IMediaStream publishStream = appInstance.getStreams().getStream(publisher, publishStreamId);
		assertNotNull(publishStream);

		replies = call(publisher, publishStreamId, "publish", 0.0, null, "cam1", "live");
		assertTrue(countOnStream(replies, publishStreamId) > 0);
		assertTrue(publishStream.isOpen());
		assertTrue(publisher.getPublishStreams().contains(publishStream));

		Client player = connectedClient();
		int playStreamId = call(player, 0, "createStream", 3.0, null).get(0).getMessage().getInt(3);
		call(player, playStreamId, "play", 0.0, null, "cam1");
		IMediaStream playStream = appInstance.getStreams().getStream(player, playStreamId);
		assertTrue(playStream.isOpen());
		assertTrue(playStream.isPlay());
		assertTrue(player.getPlayStreams().contains(playStream));
	}

	/** A stream that starts publishing while the worker sends the publish streams' direct messages waits for the loop. */
	@Test
	public void testPublishStreamAddedDuringDirectMessagesWaitsForTheLoop() throws Exception
	{
		final Client client = connectedClient();
		final CountDownLatch inLoop = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		client.addPublishStreams(new MediaStreamDisconnected()
		{
			public void processSendDirectMessages()
			{
				inLoop.countDown();
				try
				{
					release.await();
				}
				catch (InterruptedException e)
				{
				}
			}
		});
		Thread worker = new Thread(client::getStreamSendDirectMessages);
		worker.start();
		inLoop.await();
		Thread publisher = new Thread(() -> client.addPublishStreams(new MediaStreamDisconnected()));
		publisher.start();
		publisher.join(200);
		assertTrue(publisher.isAlive());
		release.countDown();
		worker.join();
		publisher.join();
		assertEquals(2, client.getPublishStreams().size());
	}

	/** a frame file reader that opens its file as the stream length asks for its duration */
	public static class LengthReader extends FilePlayTest.FrameReader
	{
		public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaExtension, String basePath, String mediaName)
		{
			super.init(appInstance, stream, mediaExtension, basePath, mediaName);
			open(basePath, mediaName);
		}
	}

	/** getStreamLength with a mixed array of names answers each name's own length, in order */
	@Test
	public void testStreamLengthOfEachNameInAMixedArray() throws Exception
	{
		Method method = ModuleCore.class.getMethod("getStreamLength", IClient.class, RequestFunction.class, AMFDataList.class);
		appInstance.getModFunctions().add("getStreamLength", new ModuleFunction(ModuleCore.class, method, "getStreamLength", new ModuleCore()));
		// the reader extension and the path's extension separator are hidden (empty)
		vhost.getMediaReaders().getMediaReaderDefs().put("", new MediaReaderItem("", LengthReader.class.getName()));
		Files.write(new File(appInstance.getStreamStoragePath() + "short.").toPath(), new byte[20]);
		Files.write(new File(appInstance.getStreamStoragePath() + "long.").toPath(), new byte[30]);
		AMFDataMixedArray names = new AMFDataMixedArray();
		names.put("first", "short");
		names.put("second", "long");

		List<RequestFunction> replies = call(connectedClient(), 0, "getStreamLength", 4.0, null, names);
		AMFDataArray lengths = (AMFDataArray)replies.get(0).getMessage().get(3);
		assertEquals(2, lengths.size());
		assertEquals(2.0, ((AMFDataItem)lengths.get(0)).doubleValue(), 0);
		assertEquals(3.0, ((AMFDataItem)lengths.get(1)).doubleValue(), 0);
	}
}
