package com.lanteza.wms.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.authentication.AuthenticateBasic;
import com.lanteza.wms.authentication.AuthenticateDigest;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTestSetup;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.regex.Pattern;

import org.apache.mina.common.ByteBuffer;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Requests handed to HTTPRequestAdapter as ServerHandler hands them (protocol 32; a socket's bytes are taken for
 * HTTP only after four spaces, the protocol signatures being hidden), on a host port of a started vhost whose
 * providers are bound by Server.bindHostPort (which calls their onBind). The request filters and authentication
 * items are set as the vhost's config would set them; their property names are hidden (""), so the password file
 * is the item's "" property.
 */
public class HTTPRequestAdapterTest
{
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@ClassRule
	public static TemporaryFolder vhostHome = new TemporaryFolder();

	private static Server server = Server.getInstance();
	private static IVHost vhost;
	private HostPort hostPort;

	@BeforeClass
	public static void startServer() throws Exception
	{
		vhost = ServerTestSetup.startVHost("httpTest", vhostHome.getRoot());
	}

	@AfterClass
	public static void stopServer()
	{
		ServerTestSetup.stopVHost("httpTest");
	}

	@Before
	public void hostPort() throws Exception
	{
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		hostPort = new HostPort();
		hostPort.setDomainName("127.0.0.1");
		hostPort.setPort(socket.getLocalPort());
		socket.close();
	}

	private void addProvider(IHTTPProvider2 provider, String filter, String authenticationMethod)
	{
		provider.setRequestFilters(filter);
		if (authenticationMethod != null)
			provider.setAuthenticationMethod(authenticationMethod);
		hostPort.addHttpProvider(provider);
		provider.init();
	}

	/** the response is named apart from the running vhost, so that its body stream is a plain one that can be read */
	private RtmpResponseMessage request(String path, String requestLine)
	{
		return request(path, requestLine, "apart");
	}

	private RtmpResponseMessage request(String path, String requestLine, String responseName)
	{
		byte[] head = (requestLine + "\r\n\r\n").getBytes();
		RtmpRequestMessage req = new RtmpRequestMessage(new RtmpSessionInfo(false, "127.0.0.1"), vhost.getName(), 32, false);
		req.setBody(ByteBuffer.wrap(head));
		req.setHeaderLength(head.length);
		req.setContentLength(0);
		req.setPath(path);
		req.setVHost(vhost);
		req.setHostPort(hostPort);
		RtmpResponseMessage resp = new RtmpResponseMessage(responseName);
		HTTPRequestAdapter.service(req, resp);
		return resp;
	}

	private static String body(RtmpResponseMessage resp)
	{
		ByteBuffer body = resp.getBody();
		if (body == null)
			return "";
		byte[] bytes = new byte[body.remaining()];
		body.get(bytes);
		return new String(bytes);
	}

	private static String counts(ConnectionCounter c)
	{
		return "" + c.getCurrent() + c.getTotal() + c.getTotalAccepted() + c.getTotalRejected();
	}

	@Test
	public void eachProviderAnswersTheRequestsItsFilterTakes() throws Exception
	{
		addProvider(new HTTPServerVersion(), "version*", null);
		addProvider(new HTTPConnectionInfo(), "connections*", null);
		addProvider(new HTTPConnectionCountsXML(), "counts*", null);
		addProvider(new HTTPServerInfoXML(), "*info", null);
		addProvider(new HTTPRequestDebugger(), "debug*", null);
		addProvider(new HTTPStreamManager(), "streammanager*", null);
		assertTrue(server.bindHostPort(vhost, hostPort) != null);

		// a response named after the running vhost takes its body stream from the vhost, whose class name is hidden: the body is lost
		assertEquals("", body(request("version", "GET /version HTTP/1.1", vhost.getName())));

		String build = "" + ReleaseInfo.getBuildNumber();
		String version = body(request("version?x=1", "GET /version?x=1 HTTP/1.1"));
		assertEquals(2, version.split(build, -1).length - 1);
		assertTrue(version.contains(MediaStreamBase.serverName + " " + ReleaseInfo.getVersion()));

		// the request's headers are never parsed (the charset name is hidden), so the method is null and nothing is written
		assertEquals("", body(request("connections", "GET /connections HTTP/1.1")));

		// the vhost's part stops at URLEncoder.encode with the hidden charset name: only the server's counts are written
		IOPerformanceCounter io = server.getIoPerformanceCounter();
		assertEquals(counts(server.getConnectionCounter()) + io.getMessagesInBytesRate() + io.getMessagesOutBytesRate(), body(request("counts", "GET /counts HTTP/1.1")));

		String info = body(request("serverinfo", "GET /serverinfo HTTP/1.1"));
		assertTrue(info, Pattern.compile(Pattern.quote(vhost.getName()) + "[0-9.]+" + Pattern.quote(vhost.getConnectionLimit() + counts(vhost.getConnectionCounter()))).matcher(info).find());

		String debug = body(request("debug", "GET /debug HTTP/1.1"));
		assertTrue(debug.contains(MediaStreamBase.serverName + " " + ReleaseInfo.getVersion()));
		assertEquals(2, debug.split(build, -1).length - 1);

		// the stream manager reads its path from a header the request lacks, so it redirects
		RtmpResponseMessage manager = request("streammanager", "GET /streammanager HTTP/1.1");
		assertEquals(302, manager.getResponseCode());
		assertEquals("", body(manager));

		// no filter takes the path: nothing is written
		RtmpResponseMessage none = request("other", "GET /other HTTP/1.1");
		assertEquals("", body(none));
		assertEquals(200, none.getResponseCode());
	}

	private File passwordFile() throws Exception
	{
		File file = home.newFile("publish.password");
		FileWriter writer = new FileWriter(file);
		writer.write("# user password\nuser secret\n");
		writer.close();
		return file;
	}

	private String addAuthentication(String method, Class<?> authClass, File passwordFile)
	{
		AuthenticationItem item = new AuthenticationItem(method, authClass.getName());
		item.getProperties().setProperty("", passwordFile.getPath());
		vhost.getAuthenticationList().put(method, item);
		return method;
	}

	/**
	 * The request's headers are never parsed (hidden charset name), so no credentials reach the check: a right
	 * password, a wrong one and none are all refused with the challenge.
	 */
	@Test
	public void basicAuthenticationRefusesWithItsRealm() throws Exception
	{
		File passwordFile = passwordFile();
		addProvider(new HTTPServerVersion(), "*", addAuthentication("basic", AuthenticateBasic.class, passwordFile));
		assertTrue(server.bindHostPort(vhost, hostPort) != null);

		String right = "Authorization: Basic " + Base64.encodeBytes("user:secret".getBytes());
		String wrong = "Authorization: Basic " + Base64.encodeBytes("user:wrong".getBytes());
		for (String credentials : new String[] { right, wrong, "Accept: */*" })
		{
			RtmpResponseMessage refused = request("version", "GET /version HTTP/1.1\r\n" + credentials);
			assertEquals(401, refused.getResponseCode());
			// the realm and the password file are both the item's "" property
			assertEquals(passwordFile.getPath(), refused.getHeaders().get(""));
			assertEquals("", body(refused));
		}
	}

	@Test
	public void digestAuthenticationChallengesWithoutANonce() throws Exception
	{
		File passwordFile = passwordFile();
		addProvider(new HTTPServerVersion(), "*", addAuthentication("digest", AuthenticateDigest.class, passwordFile));
		assertTrue(server.bindHostPort(vhost, hostPort) != null);

		RtmpResponseMessage refused = request("version", "GET /version HTTP/1.1\r\nAuthorization: Digest username=\"user\"");
		assertEquals(401, refused.getResponseCode());
		assertEquals("", body(refused));
		// the challenge is the realm and the nonce; the digest's algorithm name is hidden, so the nonce is null
		assertEquals(passwordFile.getPath() + "null", refused.getHeaders().get(""));
	}

	@Test
	public void aMethodMissingFromTheListLeavesTheProviderOpen() throws Exception
	{
		addProvider(new HTTPServerVersion(), "*", "none");
		assertTrue(server.bindHostPort(vhost, hostPort) != null);
		RtmpResponseMessage resp = request("version", "GET /version HTTP/1.1");
		assertEquals(200, resp.getResponseCode());
		assertTrue(body(resp).contains("" + ReleaseInfo.getBuildNumber()));
	}
}
