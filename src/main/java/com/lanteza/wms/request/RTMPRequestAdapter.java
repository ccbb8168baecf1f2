/*
 * Serves each incoming request for a virtual host's streaming clients. It hands type-5 requests to
 * another adapter and creates a client when no id is given. For protocol 3 it puts posts back in
 * sequence order, and it steps each client through the handshake stages. It passes complete
 * message data to the request processors, then writes queued output or a one-byte status code
 * back. service drives everything: readRequestBody joins bytes held over from earlier calls with
 * the new body, closeClient removes the client from its vhost, and validateConnection sends a ping
 * whose callback may flag the client for shutdown. The per-client state that service changes lives
 * on the Client and is changed under the client's request lock.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWorker;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTMPRequestAdapter {

	final static byte[] responseCodes = new byte[] { };
	static long lastSequence = -1;
	
	/**
	 * Parses encodedid as a base-36 number, takes BigInteger's two's-complement bytes, and XORs
	 * each byte with two entries of the key table. One entry is offset by length plus five and the
	 * other by a key-derived offset. The result becomes a String in the platform default charset;
	 * for a three-byte value, voffset is 8.
	 */
	public static String fN(String encodedid)
	{
		String decodedstr = "";
		
		byte[] ek3 = new byte[] { };
		byte[] decbytes = (new BigInteger(encodedid,36)).toByteArray();
		int voffset = decbytes.length + 5;
		int koffset = ek3[decbytes.length % ek3.length] & 0xFF;
		
		for(int i=0;i<decbytes.length;i++)
		{
			decbytes[i] ^= ek3[(voffset + i) % ek3.length];
			decbytes[i] ^= ek3[(koffset + i) % ek3.length];
		}
		decodedstr = new String(decbytes);
		return decodedstr;
	}

	/**
	 * Delegates entirely to Server.fS with the same arguments.
	 */
	public static String fS(byte[] serverhost_bytes, String serverhost)
	{
        return Server.fS(serverhost_bytes, serverhost);
	}

	/**
	 * Drops the characters at indexes 11 and 21 and everything from 25 on, leaving a 23-character
	 * string (11 + 9 + 3). It then moves each character i to position k1[i]. The permutation k1 is
	 * chosen by decoding character 11 with contentid, so code must have at least 25 characters.
	 * For example, if k1[0] is 5, the first kept character ends at index 5.
	 */
	public static String sDescramble2(String code, int contentid)
	{
		String str = "";
		int[] k1 = ModuleConnect.getS2(ServerHandler.dDecode(code.substring(11, 12),contentid));
		String s3 = code.substring(0,11) + code.substring(12,21) + code.substring(22,25);
		
		/* descramble the str */
		int s3len = s3.length();
		str = s3;
		for (int i=0;i < s3len;i++) {
			int pos = k1[i];
			// Each pass replaces one character and keeps the length at s3len, so later positions
			// still line up.
			str = str.substring(0,pos) + s3.substring(i,i+1) + str.substring(pos + 1,s3len);
		}
		
		return str;
	}
	public static String sUnpretty (String code)
	{
		String str = "";
		
		// Splits on the looked-up separator (treated as a regex by String.split) and joins at most
		// the first five pieces without separators. Pieces A, B, C, D, E, F give ABCDE; an input
		// with no separator comes back unchanged.
		String[] snames = code.split(Base64.lastIndexOf("", 53 * 43));
		for (int i=0;i < snames.length && i < 5;i++)
			str += snames[i];
		
		return str;
	}
	
	public static String sBaggage (String baggage)
	{
		// Returns the sixth separator-delimited field, or null when there are fewer than six. Six
		// or more fields return index 5; five fields return null.
		String[] baggages = baggage.split(Base64.lastIndexOf("", 275 / 70));
		
		if (baggages.length > 5)
			return baggages[5];
		return null;
	}
	
	/*
	 * RTMPRequestAdapter.service
	 * 
	 * Recieves RTMP RtmpRequests and makes the response message.
	 * 
	 * @param request RtmpRequestMessage containing the recieved RtmpRequest.
	 * @param response RtmpResponseMessage used to generate the outgoing RTMP response
	 */
	public static void service(RtmpRequestMessage request, RtmpResponseMessage response)
	{
		
		long startService = System.currentTimeMillis();
		try {
			IVHost vhost = null;
			int clientId = -1;
			
			try{
				int requestType = request.getType();
				
				// Type-5 requests go to FCSRequestAdapter before any client or vhost lookup.
				if (requestType == 5) {
					FCSRequestAdapter.service(request, response);
					return;
				}
	
				clientId = request.getClientId();
				
				vhost = VHostSingleton.getInstance(request.getVHostName());
	
				Client client = null;
	
				// An id of -1 means the connection has no client yet: one is created and its id is
				// sent back, and no data is processed in this request.
				if (clientId == -1) {
					if (WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).isDebugEnabled())
					{
						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(Base64.lastIndexOf("", 963 / 217));
					}
					
					client = (Client)vhost.getClient(-1,true);
					
					/*
					 * Get or generate the client id and then assign it to the
					 * RtmpResponseMessage for output via the Mina IoSession.
					 */
					int resclientId = client.getClientId();
	
					response.setClientId(resclientId);
					
					int protocol = request.getProtocol();
					// On protocol 3 the id goes out as decimal text plus a newline, and the
					// expected sequence is set to this request's sequence + 1, so the first later
					// post must carry that number.
					if(protocol == 3) {
						String clientIdResponse = resclientId+"\n";
						client.incrementTotalOutBytes(clientIdResponse.length());
						response.getOutputStream().write(clientIdResponse.getBytes());
						client.setRequestRTMPTSequence(request.getSequence()+1);
					}
					
					client.setProtocol(protocol);
					client.setSSL(request.isSSL());
					
					client.setServerHostPort(request.getSessionInfo().getHostPort());
					
					// Returns before the response listener or a status byte is added, so the reply
					// holds only the id text, if any.
					return;
				}
				
				client = (Client)vhost.getClient(clientId);
				// An unknown client id ends the request with an empty response.
				if (client==null)
				{
					return;
				}
	
				// Requests for one client are handled one at a time, because the pending map,
				// handshake stage, leftover bytes and response index are all read and updated
				// below.
				synchronized(client.getRequestLock())
				{
					client.touch();
					client.setThreadContext();
					
					boolean isDebugEnabled = WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).isDebugEnabled();
					WMSLogger debugLogger = isDebugEnabled?WMSLoggerFactory.getLogger(RTMPRequestAdapter.class):null;
					
					// The response index restarts whenever the request type changes, so the
					// status-byte table is walked from its start again.
					if(client.getLastRequestType() != requestType) {
						client.resetResponseIndex();
					}
					
					client.setLastRequestType(requestType);
	
					boolean sendResponse = true;
	
					int contentLength = request.getContentLength();
					int headerLength = request.getHeaderLength();
					ByteBuffer byteBuffer = request.getBody();
					// Protocol-3 ordering has three paths. A post with the expected sequence and
					// nothing parked is handled directly. With more than 200 parked, the post is
					// only logged and handled as it is. Otherwise it is parked, and its local type
					// becomes 3 (poll) unless a run of consecutive sequences can be released
					// below.
					if(request.getProtocol() == 3) {
						long sequence = request.getSequence();
						Long sequenceP = new Long(sequence);
						
						long nextSequence = client.getRequestRTMPTSequence();
						
						Map<Long,RequestRTMPTHolder> pending = client.getRequestPending();
						
						// Example: expected 7, map empty, post 7 arrives: the expected sequence
						// becomes 8 and the body is used as is.
						if(pending.size() <= 0 && sequence == nextSequence) {
							nextSequence = sequence+1;
							client.setRequestRTMPTSequence(nextSequence);
						} else if(pending.size() > 200) {
							WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).warn(FileChunk.equals(70 - 49,"")+client.getClientId()+FileChunk.equals(116 / 36,"")+pending.size());
						} else {
							WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(FileChunk.equals(1482 / 249,"")+client.getClientId()+FileChunk.equals(32 - 59,"")+pending.size()+Base64.lastIndexOf("", 59 + 97)+sequence+""+client.getRequestRTMPTSequence());
							
							RequestRTMPTHolder reqRTMPHolder = new RequestRTMPTHolder();
							reqRTMPHolder.sequence = sequence;
							reqRTMPHolder.reqType = requestType;
							// Only data posts (type 2) carry a body; it is copied out because the
							// request buffer is released right after.
							if(requestType == 2) {
								reqRTMPHolder.buffer = new byte[contentLength];
								byteBuffer.position(headerLength);
								byteBuffer.get(reqRTMPHolder.buffer, 0, contentLength);
								byteBuffer.release();
							}
							
							byteBuffer = null;
							headerLength = 0;
							contentLength = 0;
				    		requestType = 3;
		
				    		pending.put(sequenceP, reqRTMPHolder);
				    		// When the expected post arrives, the walk sums parked body sizes from
				    		// this sequence upward until a gap. It then removes that run in order,
				    		// copies the bodies into one buffer and moves the expected sequence
				    		// past each removed entry. Example: 8 (100 bytes) and 9 (50) parked, 7
				    		// (20) arrives: 170 bytes are handled as one type-2 request from
				    		// offset 0, and 10 is expected next.
				    		if(sequence == nextSequence) {
				    			long pseq = sequence;
				    			boolean stopFound = false;
				    			while(true) {
				    				Long pseqP = new Long(pseq++);
				    				reqRTMPHolder = pending.get(pseqP);
				    				if(reqRTMPHolder == null) {
				    					// With no body bytes in the run, byteBuffer stays null and
				    					// the request stays a type-3 poll.
				    					if(contentLength > 0)
				    						byteBuffer = ByteBuffer.allocate(contentLength, false);
				    					pseq = sequence;
				    					while(true) {
				    						pseqP = new Long(pseq++);
						    				reqRTMPHolder = pending.remove(pseqP);
						    				if(reqRTMPHolder == null)
						    					break;
						    				client.setRequestRTMPTSequence(reqRTMPHolder.sequence+1);
						    				if(reqRTMPHolder.buffer == null)
						    					continue;
								    		byteBuffer.put(reqRTMPHolder.buffer);
				    					}
				    					if(byteBuffer != null) {
				    						byteBuffer.position(0);
				    						requestType = 2;
				    						// When the run carried data, a type-4 entry in it
				    						// becomes a shutdown flag, so the data is still
				    						// processed first.
				    						if(stopFound)
				    							client.setShutdownClient(true);
				    					}
				    					break;
				    				}
				    				
				    				if(reqRTMPHolder.buffer != null)
				    					contentLength += reqRTMPHolder.buffer.length;
				    				
				    				if(reqRTMPHolder.reqType == 4)
				    					stopFound = true;
				    			}
				    		} else {
				    			
				    			/*
				    			 * In the case where we are getting data we can't process, and we can't accept, we have to throttle this connection
				    			 */
				    			int pendingBytes = 0;
				    			// A gap remains, so the bytes of all parked bodies are totalled;
				    			// too many bytes or more than 200 entries flags the client for
				    			// shutdown.
				    			Iterator<RequestRTMPTHolder> valueIter = pending.values().iterator();
				    			while(valueIter.hasNext()) {
				    				RequestRTMPTHolder rh = valueIter.next();
				    				if(rh.buffer != null)
				    					pendingBytes += rh.buffer.length;
				    			}
				    			
				    			if(pendingBytes > client.getMaximumPendingReadBytes() || pending.size() > 200) {
				    				client.setShutdownClient(true);
				    			}
				    		}
				    		
				    		WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(FileChunk.equals(9 * 25,"")+client.getClientId()+Base64.lastIndexOf("", 5 + 63)+pending.size()+FileChunk.equals(9 * 11,"")+sequence+""+client.getRequestRTMPTSequence());
						}
					}
					
					switch (requestType)
					{
						// Type 4 closes the client; sendResponse stays true, so the response block
						// below still runs.
						case 4:
							closeClient(client, request, response);
							break;
							
						case 3:
	
							client.touch();
							
							// Only protocol 1 polls run the idle-connection check.
							if (request.getProtocol() == 1) {
								// client idle check
								validateConnection(request, client);
							}
							
							client.checkPingTimeout();
							
							// A shutdown flag set by the ping callback or by the pending limits is
							// acted on here, and no response body is written.
							if (client.isShutdownClient()){
								closeClient(client, request, response);
								sendResponse = false;
							}
							
							break;
							
						case 2:
							
							client.touch();
							client.incrementTotalInBytes(contentLength);
	
							// The handshake stage is 0 while waiting for the type byte plus a
							// 1536-byte block, 1 while waiting for the client's 1536-byte echo, 2
							// when data may start, and 3 once data has been processed.
							int handshake = client.getHandshake();
							if (handshake == 0)
							{
								byte[] bytes = readRequestBody(client, byteBuffer, headerLength, contentLength);
								if (debugLogger != null)
									debugLogger.info(FileChunk.equals(61 * 49,"")+bytes.length);
	
								// Short reads are kept as leftover data, which readRequestBody
								// puts in front of the next body. Example: 1000 bytes then 600
								// give 1600, the handshake proceeds, and 63 bytes are kept.
								if (bytes.length >= 1537)
								{
									client.setHandshake(1);
									client.setLastHandshakeByte(bytes[1536]);
									
									// A first byte of 6 selects the encrypted variant for this
									// client.
									boolean isRTMPE = bytes[0] == 6;
									client.setEncrypted(isRTMPE);
									
									int handshakePos = 1;
									int handshakeOut = 0;
									byte[] trimmedOutBuffer = null;
									byte[] clientBuffer = null;
	
									OutputStream os = response.getOutputStream();
									
									// bytes[5] is the fifth byte of the client block. When it is
									// zero, the block is echoed unchanged; otherwise
									// RequestConnectHandshake locates the client data and builds
									// the server block.
									if (bytes[5] == 0)
									{
										trimmedOutBuffer = new byte[1536];
										System.arraycopy(bytes, 1, trimmedOutBuffer, 0, 1536);
									}
									else
									{
										handshakePos = RequestConnectHandshake.getClientHandshakeLocation(bytes, 1);
										trimmedOutBuffer = RequestConnectHandshake.generateServerHandshake(bytes, 1, handshakePos, isRTMPE);
									}
									
									byte hb = RequestConnectHandshake.getServerHandshakeType(bytes[0]);
									
									byte[] typeBytes = new byte[4];
									
									handshakeOut = 0;
									// Protocol 1 sends just the type byte. The other protocols put
									// 0x01 in front, the same leading byte used before queued
									// output further down.
									if (request.getProtocol() == 1)
									{
										typeBytes[0] = hb;
										os.write(typeBytes, 0, 1);
										handshakeOut += 1;
									}
									else
									{
										typeBytes[0] = 0x01;
										typeBytes[1] = hb;
										os.write(typeBytes, 0, 2);
										handshakeOut += 2;
									}
									
									if (isRTMPE)
										clientBuffer = RequestConnectHandshake.generateServerHandshake(client, bytes, 1, handshakePos, isRTMPE);
									else
										clientBuffer = RequestConnectHandshake.clientHandshakeRTMPFMS3;
										
									os.write(clientBuffer);
									os.write(trimmedOutBuffer);
									
									client.incrementTotalOutBytes(RequestConnectHandshake.clientHandshakeRTMPFMS3.length + trimmedOutBuffer.length + handshakeOut);
									
									// Bytes after the first 1537 belong to the next stage and are
									// kept for it.
									if (bytes.length > 1537)
									{
										client.setLeftOverData(bytes, 1537, bytes.length - 1537);
									}
									return;
								}
								else
								{
									client.setLeftOverData(bytes,0,bytes.length);
									return;
								}
							} 
	
							boolean processData = false;
							byte[] bytes = null;
							if (handshake == 1)
							{
								bytes = readRequestBody(client, byteBuffer, headerLength, contentLength);
								if (debugLogger != null)
									debugLogger.debug(FileChunk.equals(-15 - -1,"")+bytes.length);
	
								// Stage 1 holds data until more than 1536 bytes have arrived. The
								// first four bytes of the echo block become the timebase, and
								// everything after 1536 is treated as message data. Example: 1600
								// bytes leave 64 data bytes.
								if (bytes.length <= 1536)
								{
									client.setLeftOverData(bytes,0,bytes.length);
									return;
								}
								
								byte[] c2bytes = bytes;
								long timebase = ~0L & BufferUtils.byteArrayToInt(c2bytes, 0);
								client.setTimebase(timebase);
								handshake = 2;
								client.setHandshake(handshake);
	
								bytes = new byte[c2bytes.length - 1536];
								System.arraycopy(c2bytes, 1536, bytes, 0, bytes.length);
							}
							
							if (handshake == 2)
							{
								processData = true;	
								
								if (bytes == null)
									bytes = readRequestBody(client, byteBuffer, headerLength, contentLength);
								 
								if (debugLogger != null)
									debugLogger.debug(Base64.lastIndexOf("", 29 - 6) + bytes.length);
								
								// Protocol 3 processes whatever arrived. Other protocols first
								// require one complete message: a 12-byte header, the 3-byte
								// length at offset 4, and one extra header byte per additional
								// chunk. Example: length 300 with chunk size 128 needs 12 + 300 +
								// 2 = 314 bytes; length 256 needs 269.
								if (request.getProtocol() == 3) {					
									// skip processor
								} else {
									/*
									 * Check if there is at least one RTMP message in the read buffer without parsing
									 * everything first
									 */
									processData = false;
									if (bytes.length > 12) {
										int headerSize 	= BufferUtils.byteArrayToInt(bytes, 4, 3, false);
										int chunks 		= (headerSize / client.getReceiveChunkSize());
										
										if ((headerSize % client.getReceiveChunkSize()) == 0)
											chunks--;
										
										if (bytes.length < (12 + headerSize + chunks))
											client.setLeftOverData(bytes,0,bytes.length);
										else
											processData = true;
									} else {
										client.setLeftOverData(bytes,0,bytes.length);
									}
								}
								
								if (processData==false)
									return;
									
								contentLength=bytes.length;
								
								byteBuffer = ByteBuffer.wrap(bytes);
								// Stage 3 sends every later data request down the ClientWorker
								// path below.
								client.setHandshake(3);
	
								String ipAddress = request.getSessionInfo().getIpAddress();
								if (ipAddress != null)
									client.setIp(ipAddress);
							
								ArrayList requests = new ArrayList();
								// Messages are first parsed into the list, and only then are their
								// functions run against the vhost.
								RequestProcessData.processNextRequest(vhost, client, byteBuffer, 0, contentLength, requests);
								client.touch();
								
								RequestProcessFunctions.processFunctions(vhost, client, requests);
								client.touch();
							}
	
							// This branch is reached only in stage 3: the body is decrypted in
							// place in the request buffer, not through readRequestBody, so
							// leftover data is not joined here.
							if (!processData)
							{
								IRTMPEncrypt rtmpEncryptHandlerIn = client.getRTMPEncryptHandlerIn();
								if (rtmpEncryptHandlerIn!=null)
								{
									rtmpEncryptHandlerIn.encrypt(byteBuffer.array(),headerLength,contentLength);
								}
								
								ClientWorker.processNextReq(vhost, client, byteBuffer, headerLength, contentLength);
							}
							
							client.touch();
							break;
							
						}
						
	
						if (sendResponse)
						{
							response.addResponseListener(client.getWriteListener());
							
							client.touch();
							
							// When canSendData is true, queued play data, shared-object updates
							// and direct stream messages are gathered, and doneSendData later
							// closes that window.
							boolean play = client.canSendData();
							if (play)
							{
								client.getPlayResponse();
								client.getSharedObjectUpdates();
								client.getStreamSendDirectMessages();
							}
	
							client.touch();
							
							ResponseFunctions responseFns = client.getRespFunctions();
							ResponseStreams responseStreams = client.getRespStreams();
							
							IFasterByteArrayOutputStream os = (IFasterByteArrayOutputStream)response.getOutputStream();
							int buflen = 0;
							boolean writeEnd = true;
							boolean doEncrypt = false;
							if (request.getProtocol() == 1)
							{
								writeEnd = false;
							}
							
							// Queued output replaces the status byte. Non-protocol-1 replies begin
							// with 0x01, then the function output at the send chunk size, then the
							// stream output.
							if (play && (responseFns.isPending() || responseStreams.isPending()))
							{
								client.resetResponseIndex();
								
								if (request.getProtocol() != 1)
								{
									// Append end byte
									buflen += 1;
									byte[] buffer = new byte[1];
									buffer[0] = 1;
									os.write(buffer);
									doEncrypt = true;
								}
								
								buflen += responseFns.output(os,client.getSendChunkSize());
								
								client.touch();
								
								buflen += responseStreams.output(os,client);
								
								client.touch();
								
								writeEnd = false;
							}
								
							// Otherwise a single status byte is sent, taken from responseCodes at
							// the client's response index; any index at or past the table's end
							// gives 0x21. Protocol 1 never gets a status byte.
							if (writeEnd)
							{
								byte[] respCode = new byte[1];
								buflen += 1;
								int responseIndex = client.incResponseIndex();
								if (responseIndex >= responseCodes.length)
									respCode[0] = (byte)0x21;
								else
									respCode[0] = (byte)responseCodes[responseIndex];
	
								client.touch();
								os.write(respCode);
								doEncrypt = true;
							}
	
							if (buflen > 0)
								client.incrementTotalOutBytes(buflen);
							
							if (play)
								client.doneSendData();
	
							// The immediate-idle flag is cleared on every response but passed to
							// the response only for protocols other than 3.
							if (client.clearImmediateIdle())
							{
								if (request.getProtocol() != 3)
								{
									response.setImmediateIdle(true);
								}
							}
							
							IRTMPEncrypt rtmpEncryptHandlerOut = client.getRTMPEncryptHandlerOut();
							// doEncrypt is true only when a leading or status byte was written by
							// this method.
							if (rtmpEncryptHandlerOut!=null)
								os.encrypt(rtmpEncryptHandlerOut,doEncrypt);
						}
						
						// Each protocol-1 data request restarts the validation clock, so
						// validateConnection measures time since the last data; the ping callback
						// also watches this value.
						if (request.getProtocol() == 1 && requestType == 2 ) 
							client.setLastValidateTime(System.currentTimeMillis());
						
					}			
			} catch(Exception e) {
				// Exceptions are printed and swallowed; the response keeps whatever had already
				// been written.
				e.printStackTrace();
			}
			// finished, calculate the time it took.
		} finally {
			long endService = System.currentTimeMillis() - startService;
		}
	}

	/**
	 * Leftover bytes are cleared before reading, so callers must store again anything they do not
	 * use. Only the new part is decrypted, because leftover bytes were decrypted when first read.
	 * The request buffer is released, so callers must not read byteBuffer afterwards.
	 */
	private static byte[] readRequestBody(Client client,ByteBuffer byteBuffer,int headerLength, int contentLength)
	{
		byte[] bytes = null;
		
		byte cbytes[] = client.getLeftOverData();
		client.clearLeftOverData();
		
		IRTMPEncrypt rtmpEncryptHandlerIn = client.getRTMPEncryptHandlerIn();
		
		if (cbytes!=null)
		{
			bytes = new byte[ cbytes.length + contentLength ];
			System.arraycopy(cbytes,0,bytes,0,cbytes.length);
	
			byteBuffer.position(headerLength);
			
			byteBuffer.get(bytes, cbytes.length, contentLength);

			if (rtmpEncryptHandlerIn!=null)
				rtmpEncryptHandlerIn.encrypt(bytes,cbytes.length, contentLength);
		} 
		else {
			bytes = new byte[contentLength];
			byteBuffer.position(headerLength);
			byteBuffer.get(bytes);

			if (rtmpEncryptHandlerIn!=null)
				rtmpEncryptHandlerIn.encrypt(bytes,0, contentLength);
		}
		
		byteBuffer.release();		
		
		return bytes;
	}
	
	private static void closeClient(Client client, RtmpRequestMessage request, RtmpResponseMessage response) {
		int clientId = client.getClientId();
		// The vhost is looked up again by name; when it is absent, nothing is removed and the
		// close is not marked on the response.
		IVHost vhost = VHostSingleton.getInstance(request.getVHostName());
		if (vhost != null) {
			WMSLoggerFactory.getLogger(VHost.class).debug(FileChunk.equals(39 * 35,"")+request.getVHostName()+FileChunk.equals(9 * 49,"")+clientId);
			vhost.removeClient(clientId);
			response.setDidClose(true);
		}
	}
	
	/**
	 * The first call only records the time. Encoder clients without the validate option, a check
	 * already in progress, or a frequency of zero or less skip the check. Otherwise a ping is sent
	 * once the interval has passed or the session's scheduled write bytes exceed the limit.
	 */
	private static void validateConnection(RtmpRequestMessage request, Client client) {
		long currentTime = System.currentTimeMillis();
		long lastValidateTime = client.getLastValidateTime();
		long validationFrequency = client.getValidationFrequency();
		
		// check for excessively the pending write bytes
		boolean overMaxScheduledWriteBytes = false;
		long maxPendingWriteBytes = client.getMaximumPendingWriteBytes();
		if (maxPendingWriteBytes > 0) {
			IoSession ioSession = client.getIoSession();
			long scheduledWriteBytes = (ioSession==null) ? 0 : ioSession.getScheduledWriteBytes();
			overMaxScheduledWriteBytes = (scheduledWriteBytes > maxPendingWriteBytes);
		}
		
		if (lastValidateTime==0) {
			client.setLastValidateTime(currentTime);
		} else {
			// if FME client then don't validate unless option is true
			if (client.isFlashMediaLiveEncoder() && !client.isValidateFMLEConnections()) {
				
			} else if (client.isValidatingConnection() || validationFrequency<=0) {
				
			} else {
				boolean doVerify = overMaxScheduledWriteBytes || ((currentTime-lastValidateTime) > validationFrequency);
				if (doVerify) {
					client.setValidatingConnection(true);
					final long timeInMs = System.currentTimeMillis();
					client.setLastValidateTime(timeInMs);
					
					// Records the session's written bytes, written-request count and scheduled
					// bytes when the ping is sent, so the callback can compare them with later
					// values.
					class ValidateResult implements IModulePingResult {
						private long startTime = 0;
			 			private long writtenBytes = 0;
			 			private long firstWriteId = -1;
			 			private long scheduledWriteBytes = 0;
						
						public ValidateResult(Client client, long startTime) {
							this.startTime = startTime;
							IoSession ioSession = client.getIoSession();
							if (ioSession!=null) {
								this.writtenBytes = ioSession.getWrittenBytes();
								this.firstWriteId = ioSession.getWrittenWriteRequests();
								this.scheduledWriteBytes = ioSession.getScheduledWriteBytes(); 															
							} 
						}
						
						/**
						 * In this callback a final timeout of false closes the client, while true
						 * clears the validating flag and restarts the clock. An unchanged
						 * written-request count since the last ping leaves an incoming false as it
						 * is. Otherwise written bytes that moved while writes were scheduled, or a
						 * validate time changed by a data request, turn it to true.
						 */
						public void onResult(IClient client, long startTime, int timeElapsed, boolean timeout) {
							Client clientSession = (Client) client;
							
							IoSession ioSession = clientSession.getIoSession();
				 			long writtenBytes = 0;
				 			int scheduledWriteBytes = 0;
				 			long firstWriteId = -1;
				 			long lastPingWriteId = clientSession.getLastPingWriteId();
							if (ioSession!=null) {
								writtenBytes = ioSession.getWrittenBytes();
								scheduledWriteBytes = ioSession.getScheduledWriteBytes();
								firstWriteId = ioSession.getWrittenWriteRequests();
							}
							
							boolean isDebugLog = false;
							if (isDebugLog) WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf("", 774 / 238)+clientSession.getClientId()+Base64.lastIndexOf("", 60 - 38)+timeout+FileChunk.equals(259 / 73,"")+this.startTime+Base64.lastIndexOf("", 41 * 49)+clientSession.getLastValidateTime()+FileChunk.equals(-49 - 40,"")+this.scheduledWriteBytes+FileChunk.equals(3 - -40,"")+this.writtenBytes+FileChunk.equals(4 - 14,"")+writtenBytes);
							
							if (timeout==false) {
								// skip the connection validation for large writes that mina isn't detecting
								if (lastPingWriteId!=-1 && lastPingWriteId==firstWriteId) {
									
								} else {
									// check for total bytes received on last packet received
									if (this.writtenBytes>0 && writtenBytes>0 && this.scheduledWriteBytes>0 && this.writtenBytes!=writtenBytes) {
										if (isDebugLog) WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.equals(-31 - 17,"")+clientSession.getClientId()+FileChunk.equals(57 - 37,"")+this.scheduledWriteBytes+Base64.lastIndexOf("", 20 + 112)+this.writtenBytes+""+writtenBytes);
										timeout = true;
									}
		
									// check that the last packet received is the same length of time now that it was at the last poll
									if (this.startTime!=clientSession.getLastValidateTime()) {
										if (isDebugLog) WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.equals(349 / 67,"")+clientSession.getClientId()+FileChunk.equals(1246 / 245,"")+this.startTime+""+clientSession.getLastValidateTime());
										timeout = true;
									}
								}
							}
							
							// Stored so the next ping can tell whether any write request finished
							// in between.
							clientSession.setLastPingWriteId(firstWriteId);
							
							// check for scheduled buffer too large
							String msg = "";
							long maxPendingWriteBytes = clientSession.getMaximumPendingWriteBytes();
							// A scheduled write backlog above the limit forces a close whatever
							// the ping showed.
							if (maxPendingWriteBytes>0 && scheduledWriteBytes>maxPendingWriteBytes) {
								timeout = false;
								msg += Base64.lastIndexOf("", 53 * 61)+scheduledWriteBytes+FileChunk.equals(889 / 194,"")+maxPendingWriteBytes+"";
							}
							
							if (lastPingWriteId!=-1 && lastPingWriteId==firstWriteId) {
								msg += FileChunk.equals(-31 - -28,"")+lastPingWriteId+Base64.lastIndexOf("", -60 - -23)+firstWriteId+Base64.lastIndexOf("", 12 + 20)+this.firstWriteId+"";
							}
							
							if (timeout==false) {
								WMSLoggerFactory.getLogger(VHost.class).info(Base64.lastIndexOf("", 55 * 51)+clientSession.getClientId()+Base64.lastIndexOf("", 137 / 36)+msg,Base64.lastIndexOf("", 496 / 71),"",401,clientSession.getClientId()+"");
								clientSession.setShutdownClient(true);
							} else {
								clientSession.setValidatingConnection(false);	
								clientSession.setLastValidateTime(System.currentTimeMillis());
							}
						}
					};
					
					IModulePingResult result = new ValidateResult(client, timeInMs);
					client.ping(result);
				}
			}
		}
		
		if (client.isValidatingConnection()) {
		}
	}
}
