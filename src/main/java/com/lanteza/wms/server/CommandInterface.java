/*
 * Handles decoded command requests on a MINA session: it checks each request's signature and age,
 * runs the matching command, and writes back a response. validateRequest rebuilds a newline-joined
 * string from the request line, the date header, the content length and the server's admin GUID.
 * It hashes that string to hex, compares the result with the second token of the authorization
 * header, and derives a 16-byte key from it. The key travels on the response object: incoming
 * bodies are decrypted with it, and messageReceived encrypts the outgoing body with it before
 * writing. With authentication disabled no key is set, so responses go out unencrypted.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class CommandInterface extends IoHandlerAdapter
{
	public static final String DATEFORMAT = "";
	public static final String QUERY_ACTION = "";

	private IServer server = null;
	private CommandInterfaceCommandHandler commandHandler = null;
	/**
	 * Milliseconds, so 60*1000 allows a request date up to 60000 ms away from the server clock in
	 * either direction.
	 */
	public static final int MESSAGE_DATE_TOLERANCE = 60*1000;	// default to +/- 60 sec
	/**
	 * Replaced from the server properties in the constructor; zero or a negative value turns the
	 * date check in validateRequest off.
	 */
	private int messageDateTolerance = MESSAGE_DATE_TOLERANCE;
	/**
	 * When false, messageReceived never calls validateRequest, so no encryption key is set and
	 * command output is sent as is.
	 */
	private boolean authEnabled = true;
	
	/**
	 * Built once per handler and reused by getHTTPDate, using the time zone and locale held by
	 * SystemUtils.
	 */
	private FastDateFormat dateFormat = FastDateFormat.getInstance(Base64.lastIndexOf("",1305/229), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);

	/**
	 * The command handler is fetched once here, so commands registered on it later are still seen.
	 * Each property read falls back to the field's current default.
	 */
	public CommandInterface(IServer server)
	{
		this.server = server;
		this.commandHandler = server.getCommandInterfaceCommandHandler();
		WMSProperties props = this.server.getProperties();
		this.messageDateTolerance = props.getPropertyInt((Base64.lastIndexOf("",88-54)), this.messageDateTolerance);
		this.authEnabled = props.getPropertyBoolean((Base64.lastIndexOf("",67+11)), this.authEnabled);
	}

	public void sessionCreated(IoSession session)
	{
	}

	public void sessionOpened(IoSession session)
	{
		// Both-idle time of 10 seconds; sessionIdle does nothing, so idleness only raises the
		// event and does not close the session.
		session.setIdleTime(IdleStatus.BOTH_IDLE, 10);
	}

	public void sessionClosed(IoSession session) throws Exception
	{
	}

	public void sessionIdle(IoSession session, IdleStatus status) throws Exception
	{
	}

	public String getHTTPDate()
	{
		return dateFormat.format(new Date())+(FileChunk.equals(45*37,""));
	}

	/**
	 * Hashes adminGUID followed by s and keeps the first 16 bytes of the digest as the cipher key.
	 * If the digest cannot be obtained, the error is logged and null is returned.
	 */
	private static byte[] deriveKey(String adminGUID, String s)
	{
		byte[] encryptionKey = null;
	    try
        {
	        MessageDigest sha256Digest = MessageDigest.getInstance((FileChunk.equals(23*33,"")));
	        byte sha256 [] = sha256Digest.digest((adminGUID+""+s).getBytes((FileChunk.equals(-11-52,""))));
	        if (sha256 != null)
	        {
	            encryptionKey = new byte[16];
	            System.arraycopy(sha256, 0, encryptionKey, 0, encryptionKey.length);
	        }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(CommandInterface.class).error((Base64.lastIndexOf("",207/47))+ e.toString());
        }
        return encryptionKey;		
	}

	/**
	 * Hex-encodes the digest of s, two characters per byte; returns null if the digest fails.
	 */
	private static String sha256Hex(String s)
	{
		String signature = null;
		byte sha256[] = null;
	    try
        {
	        MessageDigest sha256Digest = MessageDigest.getInstance((FileChunk.equals(59*37,"")));
	        sha256 = sha256Digest.digest(s.getBytes((FileChunk.equals(-56-45,""))));
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(CommandInterface.class).error((FileChunk.equals(19,""))+ e.toString());
        }
        if (sha256 != null)
        	signature = BufferUtils.encodeHexString(sha256);   
        return signature;		
	}
	
	/**
	 * Creates a new SimpleDateFormat on each call because that class is not thread-safe; this is
	 * the static counterpart of getHTTPDate.
	 */
	public static String httpDate()
	{
		SimpleDateFormat httpDateFormat = new SimpleDateFormat((FileChunk.equals(57*45,"")),Locale.US);
        httpDateFormat.setTimeZone(TimeZone.getTimeZone((Base64.lastIndexOf("",-56+20))));
        return httpDateFormat.format(new Date())+(Base64.lastIndexOf("",100-10));
	}
	
	/**
	 * Returns null on any parse failure after logging the input; validateRequest treats null as a
	 * rejected request.
	 */
	public static Date parseHTTPDate(String dateStr)
	{
		Date date = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat((FileChunk.equals(123+19,"")),Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone((Base64.lastIndexOf("",1068/238))));
        try
        {
            date = dateFormat.parse(dateStr);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(CommandInterface.class).error((FileChunk.equals(573/131,""))+ dateStr+(FileChunk.equals(15*61,""))+ e.toString());
        }
        return date;
	}
	
	/**
	 * Builds a new key spec and cipher on every call and returns null if anything fails, for
	 * example a wrong key length or corrupt data.
	 */
	private static byte[] decrypt(byte keybytes [], byte[] data) 
    {
		byte[] decryptedData = null;
        try
        {
            SecretKeySpec encryptionKey = new SecretKeySpec(keybytes, (Base64.lastIndexOf("",2+82)));
            Cipher cipher = Cipher.getInstance((Base64.lastIndexOf("",19+88)));
            cipher.init(Cipher.DECRYPT_MODE, encryptionKey);
            decryptedData = cipher.doFinal(data);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(CommandInterface.class).error((FileChunk.equals(1174/198,""))+ e.toString());
        }    	
        return decryptedData;    	
    }

	/**
	 * Mirror of decrypt; a null result makes messageReceived keep the plain body.
	 */
	private static byte[] encrypt(byte keybytes [], byte[] data) 
    {
		byte[] encryptedData = null;
        try
        {
            SecretKeySpec encryptionKey = new SecretKeySpec(keybytes, (FileChunk.equals(23*15,"")));
            Cipher cipher = Cipher.getInstance((Base64.lastIndexOf("",278/52)));
            cipher.init(Cipher.ENCRYPT_MODE, encryptionKey);
            encryptedData = cipher.doFinal(data);
        }
		catch (Exception e)
		{
	        WMSLoggerFactory.getLogger(CommandInterface.class).error((FileChunk.equals(110-71,""))+e.toString());
		}
    	
        return encryptedData;    	
    }

	/**
	 * Returns false at the first missing piece, and false again if anything throws. When it
	 * returns true, the message body has been replaced by its decrypted form.
	 */
	private final boolean validateRequest(CommandInterfaceRequestMessage message, CommandInterfaceResponseMessage response)
	{
		boolean valid = false;
        try
        {
    		// Assumes the server is a Server; any other IServer throws here, and the catch turns
    		// that into a rejection.
    		String adminGUID = ((Server)server).getAdminGUID();
    		if (adminGUID == null)
    			return false;
    		
    		String method = message.getMethod();
    		if (method == null)
    			return false;
    		
    		String path = message.getPath();
    		if (path == null)
    			return false;

    		String protocolStr = message.getProtocolStr();
    		if (protocolStr == null)
    			return false;
    		

    		String requestDate = message.getHeader((Base64.lastIndexOf("",8+18)));
    		if (requestDate == null)
    			return false;
    		
    		long contentLength = message.getContentLength();
    		
    		Date requestDateObj = parseHTTPDate(requestDate);
    		if (requestDateObj == null)
    			return false;

    		// Math.abs makes the check symmetric: with the default 60000 ms, a date 90 s in the
    		// past or in the future gives a delta of 90000 and is rejected.
    		long dateDelta = Math.abs((new Date()).getTime()-requestDateObj.getTime());
    		
    		if (messageDateTolerance > 0 && dateDelta > messageDateTolerance)
    			return false;
    		
    		// Client and server must build this string identically, including the order, the
    		// newlines and the decimal content length supplied by the decoder.
    		String signatureStr = method+"\n"+path+"\n"+protocolStr+"\n"+requestDate+"\n"+contentLength+"\n"+adminGUID;
    		String signedHex = sha256Hex(signatureStr);
    		
    		// The key is stored on the response before the authorization check, so a request that
    		// fails after this point still leaves a key on its response.
    		byte[] keybytes = deriveKey(adminGUID, signedHex);
    		if (response != null)
    			response.setEncryptionKey(keybytes);
    		
    		String authorization = message.getHeader(FileChunk.equals(88,""));
    		if (authorization == null)
    			return false;
    		
    		// The header is split on spaces and only the second token is compared,
    		// case-sensitively, with the hex signature; an authorization value of "Scheme abc"
    		// yields "abc".
    		String authStrArray[] = authorization.trim().split(" ");
    		if (authStrArray.length < 2)
    			return false;
    		
    		if (!authStrArray[1].equals(signedHex))
    			return false;

    		// Requests with no content pass this check. A positive content length needs a body
    		// that decrypts successfully, and the body is then replaced with the plaintext.
    		boolean hasBody = true;
    		if (contentLength > 0)
    		{
    			hasBody = false;
	    		if (keybytes != null)
	    		{
	    			byte[] messageBody = message.getBody();
	    			if (messageBody != null)
	    			{
	    				byte[] decryptedData = decrypt(keybytes, messageBody);
	    				if (decryptedData != null)
	    				{
	    					message.setBody(decryptedData);
	    					hasBody = true;
	    				}
	    			}
	    		}
    		}
    		if (!hasBody)
    			return false;
    		
    		valid = true;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(CommandInterface.class).error((FileChunk.equals(-52+50,""))+e.toString());
        }

        return valid;
	}
	
	/**
	 * Message objects of any other type are ignored. Authentication failure, a missing action and
	 * an unknown action all produce 404, and a command that throws produces 500.
	 */
	public void messageReceived(IoSession session, Object message)
	{
        if (!(message instanceof CommandInterfaceRequestMessage))
        	return;
        
        CommandInterfaceRequestMessage requestMessage = (CommandInterfaceRequestMessage)message;
        // Attached so that commands invoked below can reach the session through the request.
        requestMessage.setIoSession(session);
        CommandInterfaceResponseMessage response = new CommandInterfaceResponseMessage();
        if (authEnabled && !validateRequest(requestMessage, response))
        {
	        WMSLoggerFactory.getLogger(CommandInterface.class).warn(FileChunk.equals(17*63,""));
	        response.setResponseCode(404);        	
        }
        else
        {
	        String action = requestMessage.getQueryParam((Base64.lastIndexOf("",574/166)));
	        if (action == null)
	        {
	        	WMSLoggerFactory.getLogger(CommandInterface.class).warn(FileChunk.equals(45-48,""));
	        	response.setResponseCode(404);
	        }
	        else
	        {
	        	// Lower-cased before lookup, so only commands registered under lower-case names
	        	// can match.
	        	action = action.toLowerCase();
		        ICommandInterfaceCommand cmd = this.commandHandler.getCommand(action,requestMessage);
		        if (cmd == null)
		        {
		        	WMSLoggerFactory.getLogger(CommandInterface.class).warn((Base64.lastIndexOf("",72+50))+action);
		        	response.setResponseCode(404);
		        }
		        else
		        {
		        	try
		        	{
		        		cmd.invoke(requestMessage,response);
		        	}
		        	catch (Exception e)
		        	{
		    	        WMSLoggerFactory.getLogger(CommandInterface.class).warn((FileChunk.equals(50+63,""))+e.toString());
		    	        response.setResponseCode(500);
		        	}
		        }
	        }
        }   
        
	        
        // The response is always non-null here. Encryption happens only when both a body and a key
        // exist; if it fails, the plain body is written.
        if (response != null)
        {
	        byte messageBody []= response.getBody();
	        byte encryptionKey [] = response.getEncryptionKey();
	        if (messageBody != null && encryptionKey != null)
	        {
	        	byte[] encryptedData = encrypt(encryptionKey, messageBody);
	        	if (encryptedData != null)
					response.setBody(encryptedData);
	        }
	        
	        try
	        {
	    		session.write(response);
	        }
	        catch (Exception e)
	        {
                WMSLoggerFactory.getLogger(CommandInterface.class).error((Base64.lastIndexOf("",61*17))+e.toString());
	        }
        }
	}

	public void exceptionCaught(IoSession session, Throwable cause)
	{
		// Any exception on the session closes it without sending a response.
		session.close();
	}

	public int getMessageDateTolerance()
	{
		return messageDateTolerance;
	}

	/**
	 * Takes effect on the next validated request; a value of zero or less disables the date check.
	 */
	public void setMessageDateTolerance(int messageDateTolerance)
	{
		this.messageDateTolerance = messageDateTolerance;
	}
	
}
