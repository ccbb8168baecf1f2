/*
 * Parses one received buffer of RTMP-style chunked bytes for a client, reassembling chunk payloads
 * into per-chunk-stream AMFObj buffers and dispatching each completed message. Audio, video and
 * data messages go to the client's own media stream, control messages update client settings or
 * queue ping replies, and invocation-like types become RequestFunction entries in the caller's
 * list. State carries across calls on the Client: an incomplete chunk's bytes are saved as
 * left-over data and joined to the next buffer, parked partial functions are restored and
 * re-parked, and each chunk stream's last header fields persist in the client's request object
 * list.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RequestProcessData
{
	/**
	 * Window, in timestamp units, on each side of the 24-bit timestamp wrap used to recognise a
	 * late timestamp from before a rollover.
	 */
	public static final long TIMEROLLOVERSLOP = 250l;
	
	/**
	 * Logs, closes the client's MINA session while swallowing any close failure, then removes the
	 * client from the vhost by id; does nothing beyond logging if either argument is null.
	 */
	private static void disconnectClient(IVHost vhost, Client client) {
		WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.equals(960 / 183, ""));
		if (vhost != null && client != null)
		{
			IoSession session = client.getIoSession();
			if (session != null)
			{
				try
				{
					session.close();
				}
				catch (Exception e)
				{
				}
			}
			vhost.removeClient(client.getClientId());
		}
	}
	
	// a ping response user control message (event 7) on chunk stream 2, carrying the ping request's time stamp
	public static byte[] pingResponse(int timestamp)
	{
		// Time stamp bytes go out big-endian, so 0x01020304 ends the array with 1, 2, 3, 4.
		return new byte[] {2, 0, 0, 0, 0, 0, 6, 4, 0, 0, 0, 0, 0, 7, (byte)(timestamp >> 24), (byte)(timestamp >> 16), (byte)(timestamp >> 8), (byte)timestamp};
	}
	
	/**
	 * Consumes myDataLen bytes of buffer's backing array starting at index, appending completed
	 * requests to functions; the buffer is released on exit, including after a failure.
	 */
	public static void processNextRequest(IVHost vhost, Client client, ByteBuffer buffer, int index, int myDataLen, List functions)
	{
	    int errMsgLogged = 0;
		try
		{
			ContentChunk[] contentChunks = null;
			
			// Left-over state is taken and cleared up front so that it is set again only if this
			// call stops mid-chunk.
			byte[] leftOverData = client.getLeftOverData();
			int leftOverMissing = client.getLeftOverMissing();
			client.clearLeftOverData();

			buffer.position(0);
			int startIdx = index;
			int maxStartIdx = startIdx + myDataLen;
			byte[] myData = buffer.array();
			int bytesRead = myDataLen;
			if(leftOverData != null)
			{
				// When the saved chunk needs leftOverMissing more payload bytes and they all
				// arrived, the first range is the saved bytes plus exactly those bytes, and the
				// second range covers the rest in place; e.g. 10 saved, 30 missing, 100 new at
				// index 0 gives a 40-byte copy, then indices 30 to 100.
				if(leftOverMissing > 0 && leftOverMissing <= bytesRead)
				{
					contentChunks = new ContentChunk[leftOverMissing < bytesRead ? 2 : 1];
					
					contentChunks[0] = new ContentChunk();
					contentChunks[0].myDataLen = leftOverMissing + leftOverData.length;
                    contentChunks[0].myData = new byte[contentChunks[0].myDataLen];
					System.arraycopy( leftOverData, 0, contentChunks[0].myData, 0, leftOverData.length );
					System.arraycopy( myData, startIdx, contentChunks[0].myData, leftOverData.length, leftOverMissing );
					

					if(contentChunks.length > 1)
					{
						contentChunks[1] = new ContentChunk();
						// In ContentChunk, myDataLen is the end index in myData, not a count,
						// hence startIdx is added.
						contentChunks[1].myDataLen = startIdx + bytesRead;
						contentChunks[1].myData = myData;
						contentChunks[1].index = startIdx + leftOverMissing;
					}
				}
				else
				{
				    // Here the left-over was cut inside a header (missing is 0) or still lacks
				    // bytes, so everything new is appended to it and rescanned from its start.
				    contentChunks = new ContentChunk[1];
				    
					contentChunks[0] = new ContentChunk();
					contentChunks[0].myDataLen = bytesRead + leftOverData.length;
					contentChunks[0].myData = new byte[contentChunks[0].myDataLen];
					System.arraycopy( leftOverData, 0, contentChunks[0].myData, 0, leftOverData.length );
					System.arraycopy( myData, startIdx, contentChunks[0].myData, leftOverData.length, bytesRead );
				}
			}
			else
			{
			    contentChunks = new ContentChunk[1];
			    
				contentChunks[0] = new ContentChunk();
				contentChunks[0].myDataLen = startIdx + bytesRead;
				contentChunks[0].myData = myData;
				contentChunks[0].index = startIdx;
			}
			
			// Functions parked as partial by the previous call are put back in the output list and
			// keyed by chunk stream id so further chunks can be added.
			Map pendingFunctions = new HashMap();
			Map partialFunctions = client.getPartialFunctions();
			{	
				Set keys = partialFunctions.keySet();
				for(Iterator i = keys.iterator(); i.hasNext();)
				{
					Integer wmsNum = (Integer)i.next();
					Object func = partialFunctions.get(wmsNum);
					pendingFunctions.put(wmsNum, func);
					functions.add(func);
				}
				
				client.clearPartialFunctions();
			}
			
			// Indexed by chunk stream id, this client-owned list holds each stream's last header
			// fields and its partially filled payload between chunks and calls.
			List reqAMFObjs = client.getReqAMFObjs();
			IApplicationInstance appInstance = client.getAppInstance();
			MediaStreamMap streams = null;
			if (appInstance != null)
				streams = appInstance.getStreams();
			int chunkSize = client.getReceiveChunkSize();
			IMediaStream stream = null;
			int prevSrc = -1;
			AMFObj amfObj = null;
			int prevWmsNum = -1;
			int prevHostSecs = -1;
			int tcRollovers = 0;
			// Each range is scanned chunk by chunk; any incomplete tail rewinds startIdx to the
			// chunk start and leaves the inner loop.
			for(int k = 0; k < contentChunks.length; k++)
			{
				startIdx = contentChunks[k].index;
				myData = contentChunks[k].myData;
				maxStartIdx = contentChunks[k].myDataLen;
				
				while (true)
				{
					int tmpIdx = startIdx;
					leftOverMissing = 0;
					int headerSize = 1;
					// The top two bits select the header format: 12, 8, 4 or 1 bytes, each count
					// including the first byte.
					switch (myData[startIdx] & 0xC0)
					{
						case 0:
							headerSize = 12;
							break;
						case 64:
							headerSize = 8;
							break;
						case 128:
							headerSize = 4;
							break;
						case 192:
							headerSize = 1;
							break;
						default:
						{
							String flashVer = client.getFlashVer();
							if (flashVer == null)
								flashVer = Base64.lastIndexOf("", 404 / 62);
	
							String errStr = "";
							if (tmpIdx >= 0)
							{
								int errLen = 128;
								if (errLen > maxStartIdx - tmpIdx)
									errLen = maxStartIdx - tmpIdx;
								if (errLen > 0)
									errStr = BufferUtils.encodeHexString(myData, tmpIdx, errLen);
							}
	
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.equals(171 / 46, "") + client.getClientId() + "" + flashVer + Base64.lastIndexOf("", 5 * 29) + (myData[startIdx] & 0xC0) + FileChunk.equals(276 / 64, "") + errStr);
							if(errMsgLogged == 0) {
								errMsgLogged = 1;
							}
							disconnectClient(vhost, client);
							break;
						}
					}
	
					int remlen = 0;
					// Low six bits are the chunk stream id; 0 or 1 means one or two more id bytes
					// follow, giving 64 plus the value BufferUtils reads from them, with startIdx
					// left on the last id byte.
					int wmsNum = (myData[startIdx] & 0xFF) & 0x3F;
					if (wmsNum <= 1)
					{
						startIdx++;
						remlen += wmsNum + 1;
						if (startIdx + remlen > maxStartIdx)
						{
							startIdx = tmpIdx;
							break;
						}
	
						wmsNum = 64;
						wmsNum += BufferUtils.byteArrayToInt(myData, startIdx, remlen, true);
						startIdx += remlen - 1;
					}
	
					// Consecutive chunks on the same id reuse the cached object; a new id grows
					// the list with nulls up to that index.
					if (prevWmsNum != wmsNum)
					{
						if (wmsNum < reqAMFObjs.size())
							amfObj = ((AMFObj) reqAMFObjs.get(wmsNum));
						else
							amfObj = null;
						if (amfObj == null)
						{
							amfObj = new AMFObj(wmsNum, client.getObjectEncoding());
							while (reqAMFObjs.size() <= wmsNum)
								reqAMFObjs.add(null);
							reqAMFObjs.set(wmsNum, amfObj);
						}
						prevWmsNum = wmsNum;
					}
	
					if (startIdx + headerSize + remlen > maxStartIdx)
					{
						startIdx = tmpIdx;
						break;
					}
	
					startIdx++;
					// -1 marks a 1-byte header that carries no timestamp field.
					long tcExt = -1;
					if (headerSize >= 4)
					{
						tcExt = BufferUtils.byteArrayToInt(myData, startIdx, 3, false);
						// 0xFFFFFF in the 3-byte field means a 4-byte extended timestamp follows
						// the header.
						amfObj.setLongTimecode(tcExt == 0xFFFFFF);
						startIdx += 3;
					}
	
					if (headerSize >= 8)
					{
						int messageSize = BufferUtils.byteArrayToInt(myData, startIdx, 3, false);
						startIdx += 3;
						amfObj.setSize(messageSize);
						amfObj.setType(0xFF & myData[startIdx]);
						startIdx++;
					}
	
					if (headerSize == 12)
					{
						// The message stream id (src) is stored on the chunk stream so later
						// shorter headers inherit it.
						int src = BufferUtils.byteArrayToInt(myData, startIdx, 4, true);
						startIdx += 4;
						amfObj.setSrc(src);
					}
	
					if (amfObj.isLongTimecode())
					{
						if (startIdx + 4 > maxStartIdx)
						{
							startIdx = tmpIdx;
							break;
						}
	
						tcExt = BufferUtils.byteArrayToLong(myData, startIdx, 4, false);
						startIdx += 4;
					}
	
					int src = amfObj.getSrc();
					int type = amfObj.getType();
					int chunkSize2 = chunkSize;
	
					// Any header of 4 or more bytes starts a new message, discarding a partially
					// collected payload.
					if (headerSize >= 4)
						amfObj.clearByteContainer();
	
					// A negative value means more bytes were collected than the declared size; the
					// client is disconnected and zero payload bytes are taken.
					int msgMissing = amfObj.getSize() - amfObj.getByteContainerLevel();
					if (msgMissing < 0)
					{
						String flashVer = client.getFlashVer();
						if (flashVer == null)
							flashVer = Base64.lastIndexOf("", 785 / 162);
	
						String errStr = "";
						if (tmpIdx >= 0)
						{
							int errLen = 128;
							if (errLen > maxStartIdx - tmpIdx)
								errLen = maxStartIdx - tmpIdx;
							if (errLen > 0)
								errStr = BufferUtils.encodeHexString(myData, tmpIdx, errLen);
						}
	
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.lastIndexOf("", -38 - 38) + client.getClientId() + "" + flashVer + FileChunk.equals(59 + 121, "") + headerSize + "" + amfObj.getByteContainerLevel() + "" + errStr);
						if(errMsgLogged == 0) {
							errMsgLogged = 1;
						}
						disconnectClient(vhost, client);
						msgMissing = 0;
					}
	
					// A chunk carries at most the receive chunk size or what the message still
					// needs; e.g. size 128, 300 missing and 50 bytes left here gives
					// leftOverMissing 78.
					if (chunkSize2 > msgMissing)
						chunkSize2 = msgMissing;
	
					if (startIdx + chunkSize2 > maxStartIdx)
					{
						leftOverMissing = (chunkSize2 - (maxStartIdx - startIdx));
						startIdx = tmpIdx;
						break;
					}
					
					// A 1-byte header reuses the stored timestamp delta; a 4- or 8-byte header
					// with a 3-byte value stores its delta for later 1-byte headers.
					if(tcExt == -1)
					{
						tcExt = amfObj.getTimecode();
					}
					else if(headerSize < 12 && !amfObj.isLongTimecode())
					{
						amfObj.setTimecode(tcExt);
					}
					
					// The absolute timestamp is updated only on a message's first chunk.
					if (amfObj.isByteContainerEmpty())
					{
						
						long tc = amfObj.getAbsTimecode();
						
						if (amfObj.isLongTimecode())
						{
							amfObj.setAbsTimecodeLong(tcExt);
							FileChunk.equals(63 - 12, "");
						}
						else if(headerSize == 12)
						{
							long absTC = amfObj.getAbsTimecode();
							// Splits the previous absolute time into the part above 24 bits and
							// the 24-bit part.
							long hostOverflow = (absTC & ~0xFFFFFFl);
							long hostSecs = (absTC & 0xFFFFFFl);
							// A wrap has already happened, the stored time is just past it and the
							// new value is just below 0xFFFFFF, so the value belongs before the
							// wrap; e.g. 0x1000064 with 0xFFFFF0 yields 0xFFFFF0.
							if(hostOverflow > 0l && hostSecs <= TIMEROLLOVERSLOP && tcExt > (0xFFFFFF - TIMEROLLOVERSLOP))
							{
								long absTC2 = hostOverflow - 0x1000000l + tcExt;
								amfObj.setAbsTimecodeLong(absTC2);
								FileChunk.equals(14 - -30, "");
								
								WMSLoggerFactory.getLogger(RequestProcessData.class).warn(Base64.lastIndexOf("", -64 - -7) + hostOverflow + FileChunk.equals(98 + 124, "") + hostSecs + FileChunk.equals(41 - 15, "") + tcExt + FileChunk.equals(197 / 65, "") + absTC2);
							}
							else
							{
								amfObj.setAbsTimecodeShort(tcExt);
								if (tc == 0l)
									amfObj.setTimecode(tcExt);
								FileChunk.equals(122 - 100, "");
							}
						}
						else
						{
							// Headers of 4 and 8 bytes carry a delta, as do 1-byte headers through
							// the reused value.
							amfObj.incAbsTimecode(tcExt);
							Base64.lastIndexOf("", 1202 / 219);
						}
					}
	
					AMFObjChunk chunk0 = null;
					List chunks = null;
					// Client-wide chunk counter; stamped on the chunk stream to tell which streams
					// were touched recently.
					long lastReqChunkCounter = client.incAndGetLastReqChunkCounter();
					amfObj.addChunk(myData, startIdx, chunkSize2);
					amfObj.incByteContainerLevel(chunkSize2);
					amfObj.setChunkCounter(lastReqChunkCounter);
					
					// On completion the gathered chunks are taken before the container is cleared
					// for the next message on this id.
					boolean isByteContainerFull = amfObj.isByteContainerFull();
					if (isByteContainerFull)
					{
						chunks = amfObj.getChunks();
						if (chunks.size() > 0)
							chunk0 = (AMFObjChunk) chunks.get(0);
						else
							chunk0 = null; 
						amfObj.clearByteContainer();
						amfObj.setLongTimecode(false);
					}
						
					// Every 100th chunk, bytes buffered on extended-id chunk streams (id above 63)
					// not touched by this chunk are totalled; above a positive client maximum the
					// client is disconnected.
					if(lastReqChunkCounter % 100 == 0)
					{
						long totalNumBytes = 0l;
						long pendingReadBytes = 0l;
						long pendingDelta = 0l;
						for (Iterator i = reqAMFObjs.iterator(); i.hasNext();)
						{
							AMFObj objTemp = (AMFObj)i.next();
							if(objTemp == null)
								continue;
							long levelTemp = objTemp.getByteContainerLevel();
							if(levelTemp <= 0)
								continue;
							totalNumBytes += levelTemp;
							if(objTemp.getChunkCounter() != lastReqChunkCounter && objTemp.getId() > 63)
							{
								long diff = (lastReqChunkCounter - objTemp.getChunkCounter());
    							if(diff > pendingDelta)
    							{
    								pendingDelta = diff;
    							}
								pendingReadBytes += levelTemp;
							}
						}
						
						long maxPendingReadBytes = client.getMaximumPendingReadBytes();
						if(maxPendingReadBytes > 0 && pendingReadBytes > maxPendingReadBytes)
						{
							String flashVer = client.getFlashVer();
							if (flashVer == null)
								flashVer = FileChunk.equals(8 - 5, "");

							WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.equals(101 + 63, "") + client.getClientId() + "" + flashVer + FileChunk.equals(554 / 85, "") + type + FileChunk.equals(-59 - -40, "") + amfObj.getSize() + Base64.lastIndexOf("", 656 / 132) + pendingReadBytes + "" + maxPendingReadBytes);
							disconnectClient(vhost, client);
						}
					}
	
					// 8 = audio, 9 = video
					boolean isRegularRas = (type == 8) || (type == 9);
					if (isByteContainerFull)
					{
						// Media and the two data types reach a stream only for a non-zero message
						// stream id; the lookup is repeated only when src changes.
						if ((isRegularRas || type == 18 || type == 15) && src > 0)
						{
							if (src != prevSrc)
								stream = streams.getStream(client, src);
	
							if (stream != null)
							{
								IClient clientTemp = stream.getClient();
								if (clientTemp != null)
								{
									// A stream owned by another client is ignored.
									if (clientTemp.getClientId() != client.getClientId())
									{
										stream = null;
									}
								}
							}
	
							if (stream != null)
							{
								prevSrc = src;
								int typeSize = amfObj.getSize();
	
								if (type == 8)
								{
									stream.setAudioSize(typeSize);
									stream.setAudioTC(amfObj.getAbsTimecode());
									stream.setHeaderSize(headerSize);
									stream.startAudioPacket();
	
									for (Iterator i = chunks.iterator(); i.hasNext();)
									{
										AMFObjChunk chunk = (AMFObjChunk) i.next();
										stream.addAudioData(chunk.buffer, chunk.offset, chunk.len);
									}
								}
								else if (type == 9)
								{
									stream.setVideoSize(typeSize);
									stream.setVideoTC(amfObj.getAbsTimecode());
									stream.setHeaderSize(headerSize);
									stream.startVideoPacket();
	
									for (Iterator i = chunks.iterator(); i.hasNext();)
									{
										AMFObjChunk chunk = (AMFObjChunk) i.next();
										stream.addVideoData(chunk.buffer, chunk.offset, chunk.len);
									}
								}
								else if (type == 18 || type == 15)
								{
									stream.setDataType(type);
									stream.setDataSize(typeSize);
									stream.setDataTC(amfObj.getAbsTimecode());
									stream.setHeaderSize(headerSize);
									stream.startDataPacket();
	
									for (Iterator i = chunks.iterator(); i.hasNext();)
									{
										AMFObjChunk chunk = (AMFObjChunk) i.next();
										stream.addDataData(chunk.buffer, chunk.offset, chunk.len);
									}
								}
	
								// Counts payload, this header and one extra byte for each further
								// chunk; e.g. 1000 bytes, 12-byte header, chunk size 128 gives
								// 1019.
								int incdata = typeSize + headerSize + (typeSize / chunkSize);
								client.incrementMediaInBytes(incdata);
								stream.incrementMediaInBytes(incdata);
							}
							else
							{
								prevSrc = -1;
							}
						}
	
						if (type != 8 && type != 9)
						{
							if (type == 1)
							{
								if (chunk0 != null)
								{
									// The new size becomes the local chunkSize at once, so later
									// chunks in this same buffer are cut by it, and it is stored
									// on the client for later calls.
									int newChunkSize = BufferUtils.byteArrayToInt(chunk0.buffer, chunk0.offset);
									if (newChunkSize > 0)
										chunkSize = newChunkSize;
								}
								client.setReceiveChunkSize(chunkSize);
							}
							else if (type == 3)
							{
								int numBytesRead = 0;
								if (chunk0 != null)
									numBytesRead = BufferUtils.byteArrayToInt(chunk0.buffer, chunk0.offset);
							}
							else if (type == 4)
							{
								int userControlMessage = 0;
								if (chunk0 != null)
									userControlMessage = BufferUtils.byteArrayToInt(chunk0.buffer, chunk0.offset, 2);
	
								if (userControlMessage == 3) // setBufferLength
								{
									int streamId = 0;
									int bufferLen = 0;
									if (chunk0 != null)
									{
										streamId = BufferUtils.byteArrayToInt(chunk0.buffer, chunk0.offset + 2, 4);
										bufferLen = BufferUtils.byteArrayToInt(chunk0.buffer, chunk0.offset + 6, 4);
									}
	
									// Stream id 0 sets the client's buffer time; any other id is
									// answered with a serialized four-item list queued as a type
									// 20 request on that stream.
									if (streamId == 0)
									{
										client.setBufferTime(bufferLen);
									}
									else
									{
										AMFDataList respList = new AMFDataList();
										respList.add(new AMFDataItem(Base64.lastIndexOf("", 42 + 49)));
										respList.add(new AMFDataItem(0.0d));
										respList.add(new AMFDataItem());
										respList.add(new AMFDataItem((double) bufferLen));
			
										byte[] respBuffer = respList.serialize();
										RequestFunction reqFunc = new RequestFunction();
										reqFunc.setSize(respBuffer.length);
										reqFunc.setSrc(streamId);
										reqFunc.setType(20);
										reqFunc.setTimecode(amfObj.getAbsTimecode());
										reqFunc.setWmsNumber(wmsNum);
										reqFunc.addData(respBuffer, 0, respBuffer.length);
										functions.add(reqFunc);
									}
								}
								else if (userControlMessage == 6)
								{
									int timestamp = 0;
									if (chunk0 != null)
										timestamp = BufferUtils.byteArrayToInt(chunk0.buffer, chunk0.offset + 2, 4);
		
	    							// Event 6 carries a timestamp that is echoed back in a queued
	    							// response.
	    							byte[] respBuffer = pingResponse(timestamp);
		
	    							ResponseFunction sf = new ResponseFunction(client);
	    							sf.addBytes(respBuffer);
									client.getRespFunctions().add(sf);
								}
								else if (userControlMessage == 7)
								{
									int timestamp = 0;
									if (chunk0 != null)
										timestamp = BufferUtils.byteArrayToInt(chunk0.buffer, chunk0.offset + 2, 4);
									client.handlePingResult(timestamp, true);
								}
							}
							else if (type == 20
									|| type == 17
									|| type == 18
									|| type == 15
									|| type == 19
									|| type == 16)
							{
								Integer wmsNumInteger = new Integer(wmsNum);
								RequestFunction reqFunc = (RequestFunction) pendingFunctions.get(wmsNumInteger);
								// A zero or negative declared size is logged and disconnects the
								// client; no function is added to the list for it.
								if (amfObj.getSize() <= 0)
								{
									String flashVer = client.getFlashVer();
									if (flashVer == null)
										flashVer = FileChunk.equals(33 * 3, "");
	
									String hexData = "";
									int debugLen = 0;
									if (tmpIdx >= 0 && chunk0 != null)
										hexData = BufferUtils.encodeHexString(chunk0.buffer, chunk0.offset, chunk0.len);

									WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.lastIndexOf("", 100 + 119) + client.getClientId() + "" + flashVer + Base64.lastIndexOf("", 62 - -37) + type + FileChunk.equals(18 - -42, "") + amfObj.getSize() + "" + hexData);
									if(errMsgLogged == 0) {
										errMsgLogged = 1;
									}
									disconnectClient(vhost, client);
								}
								
								boolean funcNull = (reqFunc == null);
								if(!funcNull)
									funcNull = true;
								if (funcNull)
								{
									// The new function records the completed message's header
									// fields and is keyed by chunk stream id.
									reqFunc = new RequestFunction();
									reqFunc.setSize(amfObj.getSize());
									reqFunc.setSrc(amfObj.getSrc());
									reqFunc.setType(type);
									reqFunc.setTimecode(amfObj.getAbsTimecode());
									reqFunc.setWmsNumber(wmsNum);
									reqFunc.setHeaderSize(headerSize);
									pendingFunctions.put(wmsNumInteger, reqFunc);
	
									if (amfObj.getSize() > 0)
										functions.add(reqFunc);
								}
	
								if (reqFunc != null)
								{
									// Every chunk of the completed message is copied in order,
									// then the id's pending entry is dropped.
									for (Iterator i = chunks.iterator(); i.hasNext();)
									{
										AMFObjChunk chunk = (AMFObjChunk) i.next();
										reqFunc.addData(chunk.buffer, chunk.offset, chunk.len);
									}
	
									if (isByteContainerFull)
										pendingFunctions.remove(wmsNumInteger);
								}
								else
								{
								    WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.lastIndexOf("", 95 + 47));
									if(errMsgLogged == 0) {
										errMsgLogged = 1;
									}
								}
							}
						}
					}
	
					// Skips the payload just consumed; reaching the range end finishes it.
					startIdx += chunkSize2;
					
					if (startIdx >= maxStartIdx)
						break;
	
				}
				
				// Unconsumed bytes plus the count still missing are saved on the client to be
				// joined with the next buffer.
				if (startIdx < maxStartIdx) 
					client.setLeftOverData(myData, startIdx, (maxStartIdx - startIdx), leftOverMissing);
			
			}
			
			// Functions still reporting partial are moved back to the client under their chunk
			// stream id and removed from the output.
			for (Iterator i = functions.iterator(); i.hasNext();)
			{
				RequestFunction reqFunc = (RequestFunction) i.next();
				if (reqFunc.isPartial())
				{
					client.addPartialFunction(new Integer(reqFunc.getWmsNumber()), reqFunc);
					i.remove();
				}
			}
		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.equals(60 - 17, "") + e.toString());
			e.printStackTrace();
		}
		finally
		{
			// The MINA buffer is released on every path.
			buffer.release();
		}
	}
	
	/**
	 * A byte range to scan: bytes from index up to the end index myDataLen in myData.
	 */
	public static class ContentChunk
	{
		public byte[] myData = null;
		public int myDataLen = 0;
		public int index = 0;
	}

}
