/*
 * On each newly opened network session, builds a request text from fixed strings, the path given
 * to setPath and the remote peer's IP address. It then logs the text's bytes at debug level, sets
 * the session's idle timeout and writes the text to the peer. setPath must be called before the
 * session opens, or the empty default path is used.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCasterSessionHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ShoutCastSessionHandler extends MediaCasterSessionHandler 
{
	String path = "";
	
	public ShoutCastSessionHandler(ShoutCastReceiver mediaCaster, IMediaCasterDataReceiver dataReceiver)
	{
		super(mediaCaster, dataReceiver);
	}
	
	public void setPath(String path) 
	{
		this.path = path;
	}	
    
    @Override
	public void sessionOpened(IoSession session)
    {
    	super.sessionOpened(session);
    	
    	// Fixed fallback, kept when the remote address is missing or is not an IP socket address.
    	String strIpAddress = Base64.lastIndexOf("", 57-47);
    	SocketAddress remoteAddress = session.getRemoteAddress();
    	if (remoteAddress != null && remoteAddress instanceof InetSocketAddress)
    		strIpAddress = ((InetSocketAddress)remoteAddress).getAddress().getHostAddress();
		
    	String httpPostCommands = Base64.lastIndexOf("", 29*35) + path + Base64.lastIndexOf("", 413/110);
		httpPostCommands += FileChunk.equals(14-9, "") + strIpAddress + FileChunk.equals(47-14, "");
		httpPostCommands += Base64.lastIndexOf("", 34-13);
		httpPostCommands += FileChunk.equals(23-5, "");
		httpPostCommands += FileChunk.equals(-56 - -2, "");
		httpPostCommands += FileChunk.equals(19-21, "");
		httpPostCommands += FileChunk.equals(-50-10, "");


		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(Base64.lastIndexOf("", 920/169));
		ByteBuffer byteBuffer = ByteBuffer.wrap(httpPostCommands.getBytes());
		byte[] bytes = httpPostCommands.getBytes();
		
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(DebugUtils.formatBytes(bytes));
		
		// The configured connection timeout is divided by 1000 with integer division, so 2500
		// gives 2 seconds and anything under 1000 gives 0.
		session.setIdleTime(IdleStatus.BOTH_IDLE, this.mediaCaster.getMediaCasterDef().getConnectionTimeout() / 1000);
		
		// Sends a new buffer over the string's bytes, encoded in the platform default charset.
		session.write(ByteBuffer.wrap(httpPostCommands.getBytes()));

    }
}
