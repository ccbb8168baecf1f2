/*
 * Holds one outgoing message and writes it to a stream as a chunked frame. Constructors bind it to
 * a client, a net connection or a media stream's owner, and the create methods fill an AMF body or
 * raw bytes and set type, source and timecode. write picks the payload, then writes a header sized
 * against the AMFObj's remembered state, then splits the payload into outChunkSize pieces with
 * short continuation headers. The payload is raw extra bytes, else message bytes, else the body
 * serialized in the peer's object encoding. The AMFObj is updated on every write, so the order of
 * writes on one chunk id decides which headers get shortened.
 */
package com.lanteza.wms.response;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.nio.ByteBuffer;

public class ResponseFunction 
{
	/**
	 * AMF values serialized at write time; ignored when messageBytes or extraBytes is set.
	 */
	private AMFDataList body=null;
	/**
	 * Prebuilt payload written as is, taking priority over body.
	 */
	private byte[] messageBytes=null;
	/**
	 * When set, its whole backing array is written with no header or chunking.
	 */
	private ByteBuffer extraBytes=null;
	private long timecode=0;
	private int src=0;
	/**
	 * Message type byte; the default 20 may be switched to 17 by write for a peer using a non-zero
	 * object encoding.
	 */
	private int type=0x14;
	/**
	 * Chunk id used when no AMFObj is bound; ids of 64 and up take the longer id form.
	 */
	private int retAMFNumber=3;
	/**
	 * Read by ResponseFunctions.output: a queued function with this set ends the current batch.
	 */
	public boolean doBreak=false;
	/**
	 * Per-chunk-id state (last source, size, type, timecode) that lets write send shorter headers;
	 * when present its id overrides retAMFNumber.
	 */
	private AMFObj amfObj=null;
	private IClient client=null;
	private INetConnection netConnection=null;
	/**
	 * Set by the create methods for the names needsAMF0Encoding matches, keeping the body in
	 * encoding 0.
	 */
	private boolean forceAMF0 = false;
	
	public ResponseFunction(IClient client) {
		this.client=client;
	}
	public ResponseFunction(INetConnection conn) {
		this.netConnection=conn;
	}

	public ResponseFunction(INetConnection conn, AMFObj wpObj) {
		doBreak=false;
		amfObj=wpObj;
		retAMFNumber=wpObj.getId();
		this.netConnection=conn;
	}
	
	public ResponseFunction(IClient client, AMFObj wpObj) {
		doBreak=false;
		amfObj=wpObj;
		retAMFNumber=wpObj.getId();
		this.client=client;
	}
	
    /**
     * The client is preferred, and the net connection is used only when the stream has no client;
     * it may end up with neither.
     */
    public ResponseFunction(IMediaStream mediaStream, AMFObj amfObj) {
		doBreak=false;
		this.amfObj=amfObj;
		retAMFNumber=amfObj.getId();
	    if(mediaStream.getClient() != null)
	    	client = mediaStream.getClient();
	    else if(mediaStream.getNetConnection() != null)
	    	this.netConnection = mediaStream.getNetConnection();
	}
	
	public void setSrc(int src) {
		this.src=src;
	}

	/**
	 * The body holds method name, transaction id and an item from the no-argument AMFDataItem
	 * constructor; createConnectMessage leaves out that third item.
	 */
	public void createDefaultMessage(String methodName, double transactionID)
	{
		body = new AMFDataList();
		body.add(new AMFDataItem(methodName));	
		body.add(new AMFDataItem(transactionID));	
		body.add(new AMFDataItem());
		
		if(needsAMF0Encoding(methodName))
			setForceAMF0(true);
	}
	
	public void createConnectMessage(String methodName, double transactionID)
	{
		body = new AMFDataList();
		body.add(new AMFDataItem(methodName));
		body.add(new AMFDataItem(transactionID));
		
		if(needsAMF0Encoding(methodName))
			setForceAMF0(true);
	}
	
	public void createSeekMessage(String methodName)
	{
		body = new AMFDataList();
		body.add(new AMFDataItem(methodName));
		
		if(needsAMF0Encoding(methodName))
			setForceAMF0(true);
	}

	public void createPlayStatusMessage(String methodName)
	{
		body = new AMFDataList();
		body.add(new AMFDataItem(methodName));
		
		if(needsAMF0Encoding(methodName))
			setForceAMF0(true);
	}
	
	public void setMessageBytes(byte[] messageBytes) {
		this.messageBytes=messageBytes;
	}

	public void createBroadcastMessage(ByteBuffer bb) {
		// Takes the buffer's whole backing array, so position and limit are ignored.
		messageBytes=bb.array();
	}
	
	public void createSOMessage(byte[] socBytes, int persistentFlag) {
		messageBytes=socBytes;
		src=0;
		// persistentFlag 0 gives type 19 and any other value gives 16, on chunk id 4 unless an
		// AMFObj overrides it.
		type=persistentFlag==0?19:16;
		timecode=0;
		retAMFNumber=4;
	}
	
	public void createEnhancedSeekMessage(byte[] messageBytes, int src, int timecode) {
		this.messageBytes=messageBytes;
		this.src=src;
		// Type 9 message with caller-supplied bytes, source and timecode on chunk id 3.
		this.type=9;
		this.timecode=timecode;
		retAMFNumber=3;
	}

	/**
	 * body is null until a create method builds it, so one must run first.
	 */
	public void addBody(AMFData amf) {
		body.add(amf);
	}

	public void setBody(int index,AMFData amf) {
		body.set(index,amf);
	}
	

	public void addBytes(byte[] bytes) {
		// Replaces any earlier extra bytes, after which write sends only these.
		extraBytes = ByteBuffer.wrap(bytes);
	}

	
	public void setRetAMFNumber(int retAMFNumber) {
		this.retAMFNumber = retAMFNumber;
	}

	public long getTimecode() {
		return timecode;
	}
	public void setTimecode(long timecode) {
		this.timecode = timecode;
	}
	
	public void setType(int type) {
		this.type=type;
	}
	
	public int getType() {
		return type;
	}
	
	public int write(OutputStream out, int outChunkSize) {
		return write(out,false,outChunkSize);
	}

	public boolean isForceAMF0() {
		return forceAMF0;
	}

	public void setForceAMF0(boolean forceAMF0) {
		this.forceAMF0 = forceAMF0;
	}
	
	private final boolean needsAMF0Encoding(String method)
	{
		// Matches the method against three fixed names obtained from the string lookups.
		return(method.equals(Base64.lastIndexOf("", 290 / 83))
					|| method.equals(	Base64.lastIndexOf("", 245 / 70)) || method.equals(FileChunk.equals(21 * 19, "")));
	}

	public int write(OutputStream out, boolean forceHeaders, int outChunkSize) {
		int bytesWritten = 0;
		try {
			// Extra bytes skip header building, so they must already hold a complete framed
			// message.
			if (extraBytes != null) {
				byte[] headers = extraBytes.array();
				out.write(headers);
				bytesWritten += headers.length;
			} else if(body != null || messageBytes != null) {
				AMFDataList messageBody = body;
				long messageTimecode = timecode;
				int messageAMFNumber = (amfObj==null?retAMFNumber:amfObj.getId());
				int messageSrc = src;
				int messageType = getType();
				int size = 0;
				byte[] messageBytes = null;
				// Raw bytes win over body and are never re-encoded.
				if(this.messageBytes != null)
				{
					messageBytes = this.messageBytes;
			        size = this.messageBytes.length;					
				}
				else if (messageBody != null) {
					int amfEncoding = 0;
					
					// The encoding comes from the client, else the net connection, else the
					// AMFObj, while forced AMF0 keeps it at 0.
					if(!isForceAMF0())
					{
						if(client != null) {
							amfEncoding = client.getObjectEncoding();
						}	
						else if (netConnection!=null) {
							amfEncoding = netConnection.getObjectEncoding();
						}
						else if (amfObj!=null) {
							amfEncoding = amfObj.getObjectEncoding();
						}
					}
	
					byte[] targetHeaders = null;
					
					AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		
					// For a non-zero encoding, type 20 becomes 17 and type 19 becomes 16 (the
					// pairs RequestProcessFunctions treats alike), with a single 0 byte passed to
					// serialize as a leading header; other types serialize unchanged.
					if (amfEncoding > 0) {
						
						if (messageType == 20) {
							messageType = 17;
							targetHeaders = new byte[1];
							targetHeaders[0] = 0;
							context.setTargetEncoding(amfEncoding);
						}
						else if (messageType == 19) {
							messageType = 16;
							targetHeaders = new byte[1];
							targetHeaders[0] = 0;
							context.setTargetEncoding(amfEncoding);
						}
					}
	
					messageBytes = messageBody.serialize(context, targetHeaders);
			        size = messageBytes.length;		
				}
				 
				byte[] headers = new byte[12];
				boolean extendedTimecode = false;
	
				// With an AMFObj the header is compressed against its stored state. headerSize
				// starts at 1 for the id and adds 4 for the source only on forced headers, a new
				// AMFObj or a changed source. It then adds 4 for size and type and 3 for the
				// timecode, ending at 12 or 8; e.g. an unchanged source gives 8 and no source
				// bytes.
				if (amfObj != null) {
					boolean isNewAMFObj = amfObj.isNew();
					forceHeaders |= isNewAMFObj;
					amfObj.setNew(false);
	
					int headerSize = 1;
	
					// headers layout: byte 0 id, bytes 1-3 timecode big-endian, bytes 4-6 size
					// big-endian, byte 7 type, bytes 8-11 source little-endian.
					headers[0] = (byte) (0xff & messageAMFNumber);
					if (forceHeaders || amfObj.getSrc() != messageSrc) {
						headers[8] = (byte) (0xff & messageSrc);
						headers[9] = (byte) (0xff & (messageSrc >> 8));
						headers[10] = (byte) (0xff & (messageSrc >> 16));
						headers[11] = (byte) (0xff & (messageSrc >> 24));
						headerSize += 4;

						amfObj.setSrc(messageSrc);
						// SOURCE ID CHANGED !
						forceHeaders = true;
					}

					headers[4] = (byte) (0xff & (size >> 16));
					headers[5] = (byte) (0xff & (size >> 8));
					headers[6] = (byte) (0xff & size);
					headers[7] = (byte) messageType;
					amfObj.setSize(size);
					amfObj.setType(messageType);
					headerSize += 4;
	
					// Timecodes of 0xffffff or more put 0xffffff in the header and send the full
					// four bytes right after it.
					if (messageTimecode >= 0xffffff) {
						headers[1] = (byte) 0xff;
						headers[2] = (byte) 0xff;
						headers[3] = (byte) 0xff;
						extendedTimecode = true;
					} else {
						headers[1] = (byte) (0xffL & (messageTimecode >> 16));
						headers[2] = (byte) (0xffL & (messageTimecode >> 8));
						headers[3] = (byte) (0xffL & messageTimecode);
					}
					amfObj.setTimecode(messageTimecode);
					headerSize += 3;

					if (AMFObj.AMFDEBUGHEADERSIZE) {
						String hdrMsg = FileChunk.equals(989 / 208, "") + headerSize;
						if(headerSize <= 4)
							WMSLoggerFactory.getLogger(null).error(hdrMsg);
						else
							WMSLoggerFactory.getLogger(null).info(hdrMsg);
					}

		        	// Ids of 64 and up are sent as a marker byte plus id - 64 in one byte, or two
		        	// bytes low first above 255; e.g. id 400 gives 336, sent as 0x50 then 0x01
		        	// with the marker's low bits set to 1. The marker's top two bits select the
		        	// header size, and headers[0] is skipped.
		        	if (messageAMFNumber >= 64)
		        	{
		        		int chunkStream = messageAMFNumber - 64;
		        		int chunkStreamWriteBytes = 2;
		        		if (chunkStream > 255)
		        			chunkStreamWriteBytes = 3;		        		
		        		byte[] chunkstreamBytes = new byte[chunkStreamWriteBytes];
		        		switch(headerSize)
		        		{
		        			case 12:
		        				chunkstreamBytes[0] = (byte)(0 + (chunkStreamWriteBytes - 2));
		        				break;
		        			case 8:
		        				chunkstreamBytes[0] = (byte)((1 << 6) + (chunkStreamWriteBytes - 2));
		        				break;
		        			case 4:
		        				chunkstreamBytes[0] = (byte)((1 << 7) + (chunkStreamWriteBytes - 2));
		        				break;
		        			case 1:
		        				chunkstreamBytes[0] = (byte)((3 << 6) + (chunkStreamWriteBytes - 2));
		        				break;		        				
		        		}
		        		chunkstreamBytes[1]=(byte) (0xff & chunkStream);
		        		if(chunkStreamWriteBytes == 3)
		        			chunkstreamBytes[2]=(byte) (0xff & (chunkStream >> 8));
		        		out.write(chunkstreamBytes, 0, chunkStreamWriteBytes);
			        	out.write(headers, 1, headerSize-1);
			        	bytesWritten += (headerSize - 1 + chunkStreamWriteBytes);
		        	}
		        	else
		        	{		        				
		        		// set the size selector bits on the correct header area
		        		switch(headerSize)
		        		{
		        			case 8:
		        				headers[0] |= (1 << 6);
		        				break;
		        			case 4:
		        				headers[0] |= (1 << 7);
		        				break;
		        			case 1:
		        				headers[0] |= (3 << 6);
		        		}
	
			        	// Below 64 the id and size selector share byte 0 (0 for 12 bytes, 0x40 for
			        	// 8, 0x80 for 4, 0xC0 for 1), e.g. id 3 with an 8-byte header sends 0x43
			        	// then bytes 1 to 7.
			        	out.write(headers, 0, headerSize);
			        	bytesWritten += headerSize;
		        	}
				
					// The extended timecode must follow the header directly, and headers is reused
					// as scratch because its header bytes are already written.
					if (extendedTimecode) {
						headers[0] = (byte) (0xffL & (messageTimecode >> 24));
						headers[1] = (byte) (0xffL & (messageTimecode >> 16));
						headers[2] = (byte) (0xffL & (messageTimecode >> 8));
						headers[3] = (byte) (0xffL & messageTimecode);
						out.write(headers, 0, 4);
						bytesWritten += 4;
					}
				} else { // no AMFObj given: look one up and write a full header
					// Without an AMFObj a full 12-byte header is always sent, and the looked-up
					// response AMFObj, if any, records this message's source, size, type and
					// timecode.
					AMFObj wpObj = null;
					if(client != null)
					{
						wpObj=client.getResponseAMFObj(messageAMFNumber);
					} else if(netConnection != null)
					{
						wpObj=netConnection.getResponseAMFObj(messageAMFNumber);
					}
					
					if(wpObj!=null) {
						wpObj.setSrc(messageSrc);
						wpObj.setSize(size);
						wpObj.setType(messageType);
						wpObj.setTimecode(messageTimecode);
					}
	
					if (messageTimecode >= 0xffffff) {
						headers[1] = (byte) 0xff;
						headers[2] = (byte) 0xff;
						headers[3] = (byte) 0xff;
						extendedTimecode = true;
					} else {
						headers[1] = (byte) (0xffL & (messageTimecode >> 16));
						headers[2] = (byte) (0xffL & (messageTimecode >> 8));
						headers[3] = (byte) (0xffL & messageTimecode);
					}
					headers[4] = (byte) (0xff & (size >> 16));
					headers[5] = (byte) (0xff & (size >> 8));
					headers[6] = (byte) (0xff & size);
					headers[7] = (byte) (0xff & messageType);
					headers[8] = (byte) (0xff & messageSrc);
					headers[9] = (byte) (0xff & (messageSrc >> 8));
					headers[10] = (byte) (0xff & (messageSrc >> 16));
					headers[11] = (byte) (0xff & (messageSrc >> 24));
	
		        	if (messageAMFNumber >= 64)
		        	{
		        		int chunkStream = messageAMFNumber - 64;
		        		int chunkStreamWriteBytes = 2;
		        		if (chunkStream > 255)
		        			chunkStreamWriteBytes = 3;
		        		byte[] chunkstreamBytes = new byte[chunkStreamWriteBytes];
		        		// The marker keeps selector 0, meaning a full header.
		        		chunkstreamBytes[0] = (byte)(0 + (chunkStreamWriteBytes - 2));	        		
		        		chunkstreamBytes[1]=(byte) (0xff & chunkStream);
		        		if(chunkStreamWriteBytes == 3)
		        			chunkstreamBytes[2]=(byte) (0xff & (chunkStream >> 8));
		        		out.write(chunkstreamBytes, 0, chunkStreamWriteBytes);
			        	out.write(headers, 1, headers.length-1);
			        	bytesWritten += (headers.length - 1 + chunkStreamWriteBytes);
		        	}
		        	else
		        	{		        				
		        		headers[0] = (byte) (0xff & (messageAMFNumber));
			        	out.write(headers);
			        	bytesWritten += headers.length;
		        	}
		        	
		        	
					if (extendedTimecode) {
						headers[0] = (byte) (0xffL & (messageTimecode >> 24));
						headers[1] = (byte) (0xffL & (messageTimecode >> 16));
						headers[2] = (byte) (0xffL & (messageTimecode >> 8));
						headers[3] = (byte) (0xffL & messageTimecode);
						out.write(headers, 0, 4);
						bytesWritten += 4;
					}
				}

				// The payload goes out in outChunkSize pieces, each after the first preceded by a
				// continuation header and any extended timecode; e.g. 300 bytes with chunk size
				// 128 go out as 128, 128 and 44. A size of 0 makes one empty write and stops.
				boolean firstSegment = true;
				int segmentLimit;
				int startOffset = 0;
				do {
					// Write a continuation chunk header before every segment after the first
					if (!firstSegment) {
						if (messageAMFNumber >= 64)
						{
							int chunkStream = messageAMFNumber - 64;
			        		int chunkStreamWriteBytes = 2;
			        		if (chunkStream > 255)
			        			chunkStreamWriteBytes = 3;		        		
			        		byte[] chunkstreamBytes = new byte[chunkStreamWriteBytes];
			        		chunkstreamBytes[0] = (byte)((3 << 6) + (chunkStreamWriteBytes - 2));
			        		chunkstreamBytes[1] = (byte) (0xff & chunkStream);
			        		if(chunkStreamWriteBytes == 3)
			        			chunkstreamBytes[2]=(byte) (0xff & (chunkStream >> 8));
							out.write(chunkstreamBytes,0,chunkStreamWriteBytes);
			        		bytesWritten += chunkStreamWriteBytes;
						}
						else
						{
							byte[] amfIDBytes = new byte[1];
							// Selector 3 in the top two bits marks a continuation that carries no
							// other header fields.
							amfIDBytes[0] = (byte) (0xff & (messageAMFNumber) | (3 << 6));
							out.write(amfIDBytes);
			        		bytesWritten += amfIDBytes.length;
						}
						if (extendedTimecode) {
							headers[0] = (byte) (0xffL & (messageTimecode >> 24));
							headers[1] = (byte) (0xffL & (messageTimecode >> 16));
							headers[2] = (byte) (0xffL & (messageTimecode >> 8));
							headers[3] = (byte) (0xffL & messageTimecode);
							out.write(headers,0,4);
			        		bytesWritten += 4;
						}
					}
					segmentLimit = outChunkSize;
					if (segmentLimit > size - startOffset)
						segmentLimit = size - startOffset;
				    out.write(messageBytes,startOffset,segmentLimit);
				    bytesWritten += segmentLimit;
					startOffset += segmentLimit;
					firstSegment = false;
				} while (startOffset != size);

			}
		} catch (Exception e) {
			// On failure the error is logged and the count of bytes written so far is returned.
			WMSLoggerFactory.getLogger(ResponseFunction.class).error(FileChunk.equals(9 * 45, "")+e.toString());
			e.printStackTrace();
		}
		return bytesWritten;
	}
}
