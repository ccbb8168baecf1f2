package com.lanteza.wms.commandinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.server.CommandInterfaceRequestDecoder;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command kinds against a started vhost. The query parameters' names are hidden, so a command
 * that needs one stops at a fixed point; each test pins where.
 */
public class CommandInterfaceCommandTest
{
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	private Server server = Server.getInstance();

	@Before
	public void start()
	{
		server.startServer();
		VHostItem item = new VHostItem();
		item.setName(IVHost.VHOST_DEFAULT);
		item.setConfigDir(home.getRoot().getPath());
		server.getVHostList().getVHostMap().put(IVHost.VHOST_DEFAULT, item);
		server.startVHost(IVHost.VHOST_DEFAULT);
		assertTrue(server.isVHostRunning(IVHost.VHOST_DEFAULT));
	}

	@After
	public void stop()
	{
		server.stopServer();
	}

	private int invoke(ICommandInterfaceCommand command)
	{
		CommandInterfaceResponseMessage response = new CommandInterfaceResponseMessage();
		command.invoke(new CommandInterfaceRequestMessage(), response);
		return response.getResponseCode();
	}

	@Test
	public void factoryRegistersEveryCommandKind()
	{
		Set<String> names = server.getCommandInterfaceCommandHandler().getCommandNames();
		int count = 0;
		for (String name : names)
			count += server.getCommandInterfaceCommandHandler().getCommands(name).size();
		assertEquals(7, count);
	}

	@Test
	public void vhostCommands()
	{
		// no vhost parameter: refused, the vhost keeps running
		assertEquals(400, invoke(new CommandInterfaceCommandVHostStart()));
		assertEquals(400, invoke(new CommandInterfaceCommandVHostStop()));
		assertTrue(server.isVHostRunning(IVHost.VHOST_DEFAULT));
		// the status reloads the vhost list and answers
		assertEquals(200, invoke(new CommandInterfaceCommandVHostStatus()));
	}

	@Test
	public void applicationCommands()
	{
		// the application commands' default vhost name is hidden: no such vhost
		assertEquals(404, invoke(new CommandInterfaceCommandApplicationStart()));
		assertEquals(404, invoke(new CommandInterfaceCommandApplicationStop()));
		assertEquals(200, invoke(new CommandInterfaceCommandApplicationStatus()));
	}

	@Test
	public void serverStopStopsTheServer() throws Exception
	{
		assertEquals(200, invoke(new CommandInterfaceCommandServerStop()));
		for (int i = 0; i < 50 && server.isRunning(); i++)
			Thread.sleep(100);
		assertFalse(server.isRunning());
		assertFalse(server.isVHostRunning(IVHost.VHOST_DEFAULT));
	}

	/**
	 * Two requests that arrive in one buffer are decoded in turn, each from its own bytes, so the two
	 * decodes take the whole buffer. (The header's line separator is hidden: no header value is kept.)
	 */
	@Test
	public void pipelinedRequestsDecodeInTurn() throws Exception
	{
		CommandInterfaceRequestDecoder decoder = new CommandInterfaceRequestDecoder();
		ByteBuffer in = ByteBuffer.wrap("GET /first HTTP/1.0\r\n\r\nPOST / HTTP/1.0\r\n\r\n".getBytes());
		final List<CommandInterfaceRequestMessage> messages = new ArrayList<CommandInterfaceRequestMessage>();
		ProtocolDecoderOutput out = new ProtocolDecoderOutput()
		{
			public void write(Object message)
			{
				messages.add((CommandInterfaceRequestMessage)message);
			}

			public void flush()
			{
			}
		};
		// as the codec filter does, while each decode takes bytes from the buffer
		for (int pos = -1; in.position() > pos && in.hasRemaining() && decoder.decodable(null, in) == MessageDecoderResult.OK; )
		{
			pos = in.position();
			decoder.decode(null, in, out);
		}
		assertEquals(2, messages.size());
		assertFalse(in.hasRemaining());
	}
}
