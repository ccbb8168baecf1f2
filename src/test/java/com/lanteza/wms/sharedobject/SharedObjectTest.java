/*
 * Builds raw shared object messages byte by byte, feeds them to RequestProcessSO.execute as if
 * sent by connected clients, then checks the application's shared object and the bytes queued for
 * each client. soMessage wraps events built by event in a message of type 0x13. output reads a
 * client's queued responses and indexOf finds a byte run in them, so assertions can find a key and
 * read the length or value beside it.
 */
package com.lanteza.wms.sharedobject;

import static org.junit.Assert.*;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessSO;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class SharedObjectTest
{
	/** a shared object message (AMF0 kind) with the given events */
	static RequestFunction soMessage(String name, byte[]... events) throws Exception
	{
		// The body is the name as a 2 byte length plus its bytes, then three 4 byte zero fields,
		// then the events back to back; for "room" that header is 2 + 4 + 12 = 18 bytes.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(name);
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(0);
		for (byte[] event : events)
			out.write(event);
		byte[] data = bytes.toByteArray();
		RequestFunction function = new RequestFunction();
		function.setType(0x13);
		function.setSize(data.length);
		function.addData(data, 0, data.length);
		return function;
	}

	static byte[] event(int type, String key, byte[] value) throws Exception
	{
		// An event is a type byte and a 4 byte length, then that many bytes: the key with its 2
		// byte length prefix if given, then the value. A "score" key with value v gives a length
		// of 2 + 5 + v.length, and an event with neither gives 0.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		if (key != null)
			out.writeUTF(key);
		if (value != null)
			out.write(value);
		byte[] data = bytes.toByteArray();
		ByteArrayOutputStream event = new ByteArrayOutputStream();
		DataOutputStream eventOut = new DataOutputStream(event);
		eventOut.write(type);
		eventOut.writeInt(data.length);
		eventOut.write(data);
		return event.toByteArray();
	}

	static int indexOf(byte[] bytes, byte[] part)
	{
		// Returns the first offset where part starts, or -1; an empty part matches at 0.
		for (int i = 0; i + part.length <= bytes.length; i++)
		{
			if (Arrays.equals(Arrays.copyOfRange(bytes, i, i + part.length), part))
				return i;
		}
		return -1;
	}

	static byte[] output(Client client)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The tests rely on each call returning only what was queued since the previous call.
		client.getRespFunctions().output(out, 4096);
		return out.toByteArray();
	}

	/**
	 * One client connects and sets a slot, a second connects: the slot is in
	 * the shared object and the second client's update carries it; a send
	 * from the first goes to both.
	 */
	@Test
	public void testSetAndSendBetweenClients() throws Exception
	{
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		IVHost vhost = VHostSingleton.getInstance("rtmpSharedObjectTest", true);
		IApplicationInstance appInstance = new Application("sotest", vhost).getAppInstance("_definst_");
		Client client1 = (Client)vhost.getClient(-1, true);
		client1.init(appInstance);
		Client client2 = (Client)vhost.getClient(-1, true);
		client2.init(appInstance);

		byte[] value = new AMFDataItem(42).serialize();
		RequestProcessSO.execute(vhost, client1, soMessage("room", event(1, null, null), event(3, "score", value)));
		RequestProcessSO.execute(vhost, client2, soMessage("room", event(1, null, null)));

		ISharedObject so = appInstance.getSharedObjects(false).get("room");
		assertNotNull(so);
		assertEquals(2, so.getClients().size());
		assertEquals(42, ((AMFDataItem)so.getProperty("score")).intValue());

		so.getClientUpdates(client2);
		byte[] update = output(client2);
		int keyAt = indexOf(update, "score".getBytes());
		// The key follows its own 2 byte length, so it can't start at 0, and the value bytes come
		// straight after the 5 key bytes.
		assertTrue(keyAt > 0);
		assertArrayEquals(value, Arrays.copyOfRange(update, keyAt + 5, keyAt + 5 + value.length));

		byte[] argument = new AMFDataItem("hello").serialize();
		// The event data is the serialized handler name followed by the argument; the argument's
		// bytes must reach both clients, the sender included.
		RequestProcessSO.execute(vhost, client1, soMessage("room", event(6, null, concat(new AMFDataItem("onMessage").serialize(), argument))));
		assertTrue(indexOf(output(client1), argument) > 0);
		assertTrue(indexOf(output(client2), argument) > 0);
	}

	/** A client whose read access doesn't cover the shared object is refused and not attached to it. */
	@Test
	public void testClientWithoutReadAccessIsNotAttached() throws Exception
	{
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		IVHost vhost = VHostSingleton.getInstance("rtmpSharedObjectTest", true);
		IApplicationInstance appInstance = new Application("soaccess", vhost).getAppInstance("_definst_");
		Client client = (Client)vhost.getClient(-1, true);
		client.init(appInstance);
		// The access string "xyz" does not cover "room", so this client's join is refused.
		client.setSharedObjectReadAccess("xyz");

		RequestProcessSO.execute(vhost, client, soMessage("room", event(1, null, null)));

		// get still finds "room", so the refused join leaves the object made, just without this
		// client.
		assertEquals(0, appInstance.getSharedObjects(false).get("room").getClients().size());
	}

	/** A set or delete refused for lack of write access answers with a slot event whose length measures the slot's key. */
	@Test
	public void testRefusedSetAndDeleteMeasureTheKey() throws Exception
	{
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		IVHost vhost = VHostSingleton.getInstance("rtmpSharedObjectTest", true);
		IApplicationInstance appInstance = new Application("sowrite", vhost).getAppInstance("_definst_");
		Client writer = (Client)vhost.getClient(-1, true);
		writer.init(appInstance);
		Client reader = (Client)vhost.getClient(-1, true);
		reader.init(appInstance);
		reader.setSharedObjectWriteAccess("xyz");
		byte[] value = new AMFDataItem(42).serialize();
		RequestProcessSO.execute(vhost, writer, soMessage("room", event(1, null, null), event(3, "score", value)));
		RequestProcessSO.execute(vhost, reader, soMessage("room", event(1, null, null)));
		// Reads out what joining queued, so the next output holds only the reply to the refused
		// set.
		output(reader);

		RequestProcessSO.execute(vhost, reader, soMessage("room", event(3, "score", value)));
		byte[] reply = output(reader);
		int keyAt = indexOf(reply, "score".getBytes());
		// The event length sits 6 bytes before the key, ahead of the key's 2 byte length: for the
		// refused set it is 2 + 5 = 7, the key alone.
		assertEquals(2 + 5, ByteBuffer.wrap(reply, keyAt - 6, 4).getInt());

		RequestProcessSO.execute(vhost, reader, soMessage("room", event(10, "score", null)));
		reply = output(reader);
		keyAt = indexOf(reply, "score".getBytes());
		// The refused delete's reply also counts the stored value, and the slot still holds 42.
		assertEquals(2 + 5 + value.length, ByteBuffer.wrap(reply, keyAt - 6, 4).getInt());
		assertEquals(42, ((AMFDataItem)appInstance.getSharedObjects(false).get("room").getProperty("score")).intValue());
	}

	static byte[] concat(byte[] a, byte[] b)
	{
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	/**
	 * A persistent shared object is written to its storage folder with each
	 * slot's value in AMF3, Base64 encoded. The file's markup is hidden text,
	 * so loading it back finds no slots: that is where the job stops.
	 */
	@Test
	public void testPersistentStoredAndReadBack() throws Exception
	{
		File dir = Files.createTempDirectory("rtmp-so").toFile();
		SharedObject so = new SharedObject("stored", true, dir.getPath());
		so.setProperty("key", "value");
		so.flush();

		File file = new File(dir, "stored");
		assertTrue(file.exists());
		ByteArrayOutputStream amf3 = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(amf3);
		// The expected stored form is the byte 17, then the value serialized in an AMF3 context;
		// it is searched for, Base64 encoded, in the file's text.
		out.write(17);
		AMFDataContextSerialize ctx = AMFData.createContextSerialize(3);
		new AMFDataItem("value").serialize(out, ctx);
		String text = new String(Files.readAllBytes(file.toPath()));
		assertTrue(text.contains(Base64.encodeBytes(amf3.toByteArray())));

		SharedObject loaded = new SharedObject("stored", true, dir.getPath());
		loaded.load();
		assertEquals(0, loaded.size());
	}
}
