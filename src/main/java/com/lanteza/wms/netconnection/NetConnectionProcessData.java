/*
 * Parses the bytes just received on a connection into chunked messages, reassembles each message
 * from its chunks, and dispatches the finished ones. Bytes held over from the previous call are
 * put in front of the new ones, and a trailing incomplete chunk is stored back on the connection
 * as leftover data for the next call. Per-channel header state lives in AMFObj entries kept in the
 * connection's request list, indexed by channel number, so later chunks can omit fields their
 * channel already set. Complete audio, video and data messages are pushed to a media stream,
 * control messages change the chunk size or answer pings, and command and data messages become
 * RequestFunctions handed to NetConnectionProcessFunctions.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionProcessData
{
	/**
	 * Reads the last totalBytesReadSize bytes before the limit of in; bytesReadSize is not read
	 * here. An exception is logged rather than thrown, and functions that are still partial when
	 * parsing stops are moved from newFunctions onto the connection.
	 */
	public static void processNextRequest(INetConnection conn, ByteBuffer in, int bytesReadSize, int totalBytesReadSize, List newFunctions)
	{
		try
		{
			int pos = 0;
			byte[] buffer = null;
			int readlen = 0;

			// Leftovers are taken and cleared first, so if parsing stops mid-chunk again only the
			// new remainder is stored at the end.
			byte[] leftovers = conn.getLeftOverData();
			conn.clearLeftOverData();
			
			if (leftovers != null)
			{
				// Example: 5 leftover bytes and 100 new bytes give a 105-byte copy that starts
				// with the leftovers, and parsing begins at index 0.
				readlen = leftovers.length+ totalBytesReadSize;

				buffer = new byte[readlen];
				System.arraycopy(leftovers, 0, buffer, 0, leftovers.length);
				in.position(in.limit() - totalBytesReadSize);
				in.get(buffer, leftovers.length, totalBytesReadSize);
			}
			else 
			{
				readlen = totalBytesReadSize;
				try
				{
					// Without leftovers the backing array is parsed in place: pos starts at the
					// first new byte and readlen becomes the absolute end index, so with limit 300
					// and 100 new bytes pos is 200 and readlen is 300. If array() throws, buffer
					// stays null, pos stays 0 and the bytes are copied below.
					buffer = in.array();
					pos = in.limit() - totalBytesReadSize;
					readlen += pos;
				}
				catch (Exception e)
				{
				}
				
				if (buffer == null)
				{
					buffer = new byte[totalBytesReadSize];
					in.position(in.limit() - totalBytesReadSize);
					in.get(buffer);
				}
			}
			
			int arrayOffset = pos;
			int arrayLen = readlen-pos;

			// load up partials and place them in the new functions
			Map partialFunctions = new HashMap();
			// Partial functions saved by the previous call are copied into a local map keyed by
			// channel number and added back to newFunctions, so they are checked again at the end
			// of this call.
			Map perviousPartialFunctions = conn.getPartialFunctions();
			for(Iterator iter = perviousPartialFunctions.keySet().iterator();iter.hasNext(); )
			{
				Integer i = (Integer)iter.next();
				partialFunctions.put(i, perviousPartialFunctions.get(i));		
				newFunctions.add(perviousPartialFunctions.get(i));
			}
			conn.clearPartialFunctions();

			List reqAMFObjs = conn.getReqAMFObjs();

			MediaStreamMap streamDict = conn.getStreams();

			// Local copy of the chunk size; a set-chunk-size message below updates both this and
			// the connection, so later chunks in this same buffer already use the new size.
			int receiveChunkSize = conn.getReceiveChunkSize();

			// lastSRC holds the source id whose stream was resolved last, so consecutive media
			// messages from the same source reuse mediaStream without another lookup.
			int lastSRC = -1;
			IMediaStream mediaStream = null;

			AMFObj amfObj = null;
			int lastWMSNumber = -1;

			int headerSize = 0;
			
			boolean conClosed = false;
				
			// Each pass reads one chunk header and at most one chunk of payload. Whenever the
			// header or payload is not all present, pos is reset to startPos and the loop breaks,
			// leaving that chunk as leftover data.
			do {
				
				int startPos = pos;

				// The top two bits give the header length, counting this byte: 12 carries
				// timecode, size, type and source, 8 drops the source, 4 keeps only the timecode,
				// and 1 reuses every field stored for the channel.
				switch (buffer[pos]&0xc0)
				{
					case 0x00 : headerSize = 12; break;	// 0000 0000
					case 0x40 : 	headerSize = 8; break;	// 0100 0000
					case 0x80 : 	headerSize = 4; break;	// 1000 0000
					case 0xc0 : 	headerSize = 1; break;	// 1100 0000
					default : 
					{
						String msgStrHex = Integer.toHexString(0xff&buffer[pos]);
						WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(FileChunk.equals(938/149, "")+msgStrHex+FileChunk.equals(35*39, "")+pos);
						if (!conClosed)
						{
							conn.close();
							conClosed = true;
						}
						break;
					}
				}
				
				int smallHeaderSize = 0;
				
				// The low six bits are the channel number; 0 and 1 mean the number is in the next
				// one or two bytes, plus 64. Example: low bits 0 followed by a byte of 10 gives
				// channel 74.
				int wmsNumber = buffer[pos]&0x3f;

				if (wmsNumber <= 1)
				{
					pos++;
					int additionalLen = wmsNumber+1;
					
					smallHeaderSize+=additionalLen; 

					if (pos+additionalLen > readlen)
					{
						pos = startPos;
						break;
					}	
					wmsNumber = 64+BufferUtils.byteArrayToInt(buffer, pos, additionalLen, true);
					// pos is left on the last extended byte, so the shared pos++ below steps past
					// it just as it does for a single-byte header.
					pos+=additionalLen-1;
				}
				
				// The channel's AMFObj is looked up only when the channel changes. The list is
				// padded with nulls so it can be indexed by channel number, and entries persist on
				// the connection across calls.
				if (lastWMSNumber != wmsNumber)
				{
					if (wmsNumber < reqAMFObjs.size())
						amfObj = (AMFObj) reqAMFObjs.get(wmsNumber);
					else
						amfObj = null;
					if (amfObj == null)
					{
						amfObj = new AMFObj(wmsNumber, conn.getObjectEncoding());
						while (reqAMFObjs.size() <= wmsNumber)
							reqAMFObjs.add(null);
						reqAMFObjs.set(wmsNumber, amfObj);
					}
					lastWMSNumber = wmsNumber;
				}
				
				// wait for all the bytes
				if (pos+headerSize+smallHeaderSize > readlen)
				{
					pos = startPos;
					break;
				}	
				
				pos++;

				int src = 0;
				int type = 0;
				int size = 0;
				
				boolean longTimecodeSet = false;
				
				long timecodeVal = -1;

				if (headerSize >= 4)
				{
					// A 24-bit timecode of 0xffffff flags that the real value follows the header
					// as a 4-byte extended timecode.
					timecodeVal = BufferUtils.byteArrayToInt(buffer, pos, 3, false);
					longTimecodeSet = (timecodeVal == 0x00ffffff);
					amfObj.setLongTimecode(longTimecodeSet);
					pos+=3;
				}
				if (headerSize >= 8)
				{
					size = BufferUtils.byteArrayToInt(buffer, pos, 3, false);
					pos+=3;									
					amfObj.setSize(size);

					type = 0xff&buffer[pos];	
					amfObj.setType(type);
					pos++;
				}
				if(headerSize == 12)
				{
					src = BufferUtils.byteArrayToInt(buffer, pos, 4, true);
					amfObj.setSrc(src);
					pos+=4;
				}
				
				// The flag is read from the channel, so a header without a timecode field still
				// reads the extended timecode when the channel's last timecode header set it.
				if (amfObj.isLongTimecode())
				{
					if (pos+4>readlen)
					{
						pos = startPos;
						break;
					}
					timecodeVal = BufferUtils.byteArrayToLong(buffer, pos, 4, false);
					amfObj.setTimecode(timecodeVal);
					pos+=4;
				}
				
				// src and type are read back from the channel, so headers that omit them use the
				// stored values.
				src = amfObj.getSrc();
				type = amfObj.getType();
				
				int readSize  = receiveChunkSize;

				// Any header that carries a timecode starts a new message and discards the bytes
				// collected so far for this channel.
				if (headerSize >= 4)
					amfObj.clearByteContainer();

				// Example: a 300-byte message with 256 bytes already collected and a chunk size of
				// 128 reads only 44 bytes in this pass.
				int amfObjRemaining = amfObj.getSize() - amfObj.getByteContainerLevel();

				// A negative remainder means the stored size is below the bytes already collected.
				// The first time, the connection is closed and parsing stops; if it is already
				// closed, the read size is clamped to zero and parsing goes on.
				if (amfObjRemaining < 0)
				{
					WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.lastIndexOf("", 1249/222)+amfObjRemaining);
					if (!conClosed)
					{
						conn.close();
						conClosed = true;
						break;	
					}
					else
						amfObjRemaining = 0;
				}
				
				if (readSize > amfObjRemaining)
					readSize = amfObjRemaining;

				if (pos+readSize>readlen)
				{
					pos = startPos;
					break;// wait	
				}

				// A 1-byte header has no timecode field, so the channel's stored value is used. A
				// 4- or 8-byte header stores its new delta, while a 12-byte one is left to the
				// absolute handling below.
				if (timecodeVal == -1)
					timecodeVal = amfObj.getTimecode();
				else 
				{
					if (headerSize < 12 && !amfObj.isLongTimecode())
						amfObj.setTimecode(timecodeVal);
				}

				// process timecode
				if (amfObj.isByteContainerEmpty())
				{
					// The absolute timecode moves only on a message's first chunk, when nothing
					// has been collected yet. Extended timecodes set it directly, 12-byte headers
					// set it absolutely, and shorter headers add their delta.
					long currentTC = amfObj.getAbsTimecode();

					String deltaType = "";
					if (amfObj.isLongTimecode())
					{
						amfObj.setAbsTimecodeLong(timecodeVal);
						deltaType = FileChunk.equals(51-52, "");
					}
					else if (headerSize == 12)
					{
						// if reverse
						long tc = amfObj.getAbsTimecode();
						// tch keeps the bits above the low 24 and tcl the low 24. If the stored
						// time is just past a 24-bit wrap (tcl at most 0xfa) and the new value is
						// near the top of the range, the new value is placed before the wrap.
						// Example: stored 0x2000020 and incoming 0xffff10 give 0x2000000 -
						// 0x1000000 + 0xffff10 = 0x1ffff10.
						long tch = tc & ~0xffffffL;
						long tcl = tc & 0x00000000ffffffL;
						
						if (tch > 0 && tcl <= 0xfa && timecodeVal>=0x00ffff06L)
						{							
							long newTimecode = tch-0x1000000+timecodeVal;
							amfObj.setAbsTimecodeLong(newTimecode);
							deltaType = FileChunk.equals(9*51, "");
							WMSLoggerFactory.getLogger(RequestProcessData.class).warn(FileChunk.equals(41*53, "")+tch+Base64.lastIndexOf("", 117-42)+tcl+Base64.lastIndexOf("", 144/35)+timecodeVal+FileChunk.equals(13*53, "")+newTimecode);				
						}
						else
						{
							amfObj.setAbsTimecodeShort(timecodeVal);
							// When the channel had no absolute time yet, the value also becomes
							// its stored timecode.
							if (currentTC == 0)
								amfObj.setTimecode(timecodeVal);
							deltaType = Base64.lastIndexOf("", 11*11);
						}
					}
					else
					{
						amfObj.incAbsTimecode(timecodeVal);
						deltaType = FileChunk.equals(27+40, "");
					}
				}				

				List chunks = null;
				AMFObjChunk firstChunk = null;
				
				// The payload is appended and the collected count grows by readSize;
				// byteContainerFull then decides whether the message is dispatched in this pass.
				amfObj.addChunk(buffer, pos, readSize);
				amfObj.incByteContainerLevel(readSize);

				boolean byteContainerFull = amfObj.isByteContainerFull();
									
				if (byteContainerFull)
				{
					// The chunk list is taken before the channel is cleared, and the long-timecode
					// flag is reset so that the next message's header decides it again.
					chunks = amfObj.getChunks();
					if (chunks.size() > 0)
						firstChunk = (AMFObjChunk)chunks.get(0);

					amfObj.clearByteContainer();
					amfObj.setLongTimecode(false);
				}

				if (byteContainerFull)
				{
					// Types 8, 9, 0x12 and 0x0f with a positive source go to a media stream: the
					// connection's target stream if one is set, otherwise a lookup by source.
					// Audio, video and data each get the size, the absolute timecode and a start
					// call, then every chunk in order, and each chunk's length is counted as
					// incoming media bytes.
					if (type == 0x8 || type == 0x9 || type == 0x12 || type == 0x0f)
					{						
						if (src > 0)
						{
							if (src != lastSRC)
							{
								IMediaStream stream = ((NetConnection)conn).getTargetStream();
								if (stream != null)
								{
									mediaStream = stream;
								}
								else
								{
									mediaStream = streamDict.getStream(conn, src);
								}
							}
							
							if (mediaStream != null)
							{
								lastSRC = src;

								int msgsize = amfObj.getSize();
								
								if (type == 0x8)
								{
									mediaStream.setAudioSize(msgsize);
									mediaStream.setAudioTC(amfObj.getAbsTimecode());
									mediaStream.startAudioPacket();

									for(Iterator chunksIter = chunks.iterator(); chunksIter.hasNext(); )
									{
										AMFObjChunk chunk = (AMFObjChunk) chunksIter.next();
										mediaStream.addAudioData(chunk.buffer, chunk.offset, chunk.len);
										((NetConnection)conn).incrementMediaInBytes(chunk.len);
									}
								}
								else if (type == 0x9)
								{
									mediaStream.setVideoSize(msgsize);
									mediaStream.setVideoTC(amfObj.getAbsTimecode());
									mediaStream.startVideoPacket();									

									for(Iterator chunksIter = chunks.iterator(); chunksIter.hasNext(); )
									{
										AMFObjChunk chunk = (AMFObjChunk) chunksIter.next();
										mediaStream.addVideoData(chunk.buffer, chunk.offset, chunk.len);
										((NetConnection)conn).incrementMediaInBytes(chunk.len);
									}
								}
								else if (type == 0x12 || type == 0x0f)
								{
									mediaStream.setDataType(type);
									mediaStream.setDataSize(msgsize);
									mediaStream.setDataTC(amfObj.getAbsTimecode());
									mediaStream.startDataPacket();									

									for(Iterator chunksIter = chunks.iterator(); chunksIter.hasNext(); )
									{
										AMFObjChunk chunk = (AMFObjChunk) chunksIter.next();
										mediaStream.addDataData(chunk.buffer, chunk.offset, chunk.len);
										((NetConnection)conn).incrementMediaInBytes(chunk.len);
									}
								}
							}
							else
								lastSRC = -1;
							
						}
					}

					// protocol control messages
					if (type == 0x8 || type == 0x9)
					{
					}
					else if (type == 0x01)
					{
						// The leading integer of a set-chunk-size payload becomes the chunk size
						// for the rest of this buffer and for later calls.
						if (firstChunk != null)
							receiveChunkSize = BufferUtils.byteArrayToInt(firstChunk.buffer, firstChunk.offset);
						conn.setReceiveChunkSize(receiveChunkSize);
						WMSLoggerFactory.getLogger(RequestProcessData.class).debug(FileChunk.equals(899/208, "")+receiveChunkSize);
					}
					else if (type == 0x03)
					{
						int readAck = 0;
						
						if (firstChunk != null)
							readAck = BufferUtils.byteArrayToInt(firstChunk.buffer, firstChunk.offset);
					}
					else if (type == 0x04)
					{
						// The first two payload bytes give the event type. Event 3 carries two
						// 4-byte values at offsets 2 and 6; events 6 and 7 carry one at offset 2.
						int eventType = 0;
						if (firstChunk != null)
							eventType = BufferUtils.byteArrayToInt(firstChunk.buffer, firstChunk.offset, 2);

						if (eventType == 3)
						{
							int eventValue = 0; // 4 bytes
							int eventValue2 = 0; // 4 bytes
							if (firstChunk != null)
							{
								eventValue = BufferUtils.byteArrayToInt(firstChunk.buffer, firstChunk.offset+2, 4);
								eventValue2 = BufferUtils.byteArrayToInt(firstChunk.buffer, firstChunk.offset+6, 4);
							}
							
							// Event 3 becomes a synthetic type 0x14 command whose source is the
							// first value and whose fourth item is the second value, and it is
							// processed at once like a received command.
							AMFDataList amfDataList = new AMFDataList();
							amfDataList.add(new AMFDataItem(FileChunk.equals(25*61, "")));
							amfDataList.add(new AMFDataItem(0.0));
							amfDataList.add(new AMFDataItem());
							amfDataList.add(new AMFDataItem((double)eventValue2));

							byte[] outputData = amfDataList.serialize();

							RequestFunction function = new RequestFunction();
							function.setSize(outputData.length);
							function.setSrc(eventValue);
							function.setType(0x14);							
							function.setTimecode(amfObj.getAbsTimecode());							
							function.setWmsNumber(wmsNumber);
							function.addData(outputData, 0, outputData.length);

							List tempFunctions = new ArrayList();
							tempFunctions.add(function);
							NetConnectionProcessFunctions.processFunctions(conn, tempFunctions);
						}
						else if (eventType == 6)	// ping request
						{
							int eventValue = 0; // 4 bytes
							if (firstChunk != null)
								eventValue = BufferUtils.byteArrayToInt(firstChunk.buffer, firstChunk.offset+2, 4);
							// A ping request is answered by queuing a response built from the same
							// value on the connection's response list.
							byte[] data = RequestProcessData.pingResponse(eventValue);
							ResponseFunction function = new ResponseFunction(conn);
							function.addBytes(data);
							conn.getRespFunctions().add(function);
						}
						else if (eventType == 7)	// ping response
						{
							int eventValue = 0; // 4 bytes
							if (firstChunk != null)
								eventValue = BufferUtils.byteArrayToInt(firstChunk.buffer, firstChunk.offset+2, 4);
							conn.handlePingResult(eventValue, true);
						}
					}
					else if (type == 0x14 || type == 0x11 || type == 0x12 || type == 0x0f || type == 0x13 || type == 0x10)
					{
						// Command and data types become RequestFunctions, so types 0x12 and 0x0f
						// reach both the media stream above and this path.
						RequestFunction function = (RequestFunction)partialFunctions.get(new Integer(wmsNumber));
												
						// A size of zero or less closes the connection and ends parsing the first
						// time; if the connection is already closed, processing continues.
						if (amfObj.getSize() <= 0)
						{
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(FileChunk.equals(16- -35, "")+type+Base64.lastIndexOf("", 4-1)+amfObj.getSize());						
							if (!conClosed)
							{
								conn.close();
								conClosed = true;
								break;	
							}
						}

						boolean newFunction = function == null;
						if (newFunction == false)
							newFunction = true;
															
						if (newFunction)
						{
							// The function is registered as partial for its channel and, if it has
							// data, added to newFunctions. Once its chunks are added and the
							// message is complete, it is processed immediately and removed from
							// both.
							function = new RequestFunction();
							function.setSize(amfObj.getSize());
							function.setSrc(amfObj.getSrc());
							function.setType(type);
							function.setTimecode(amfObj.getAbsTimecode());
							function.setWmsNumber(wmsNumber);
							partialFunctions.put(new Integer(wmsNumber), function);
							if (amfObj.getSize() > 0)
								newFunctions.add(function);
						}

						if (function != null)
						{
							for(Iterator chunksIter = chunks.iterator(); chunksIter.hasNext(); )
							{
								AMFObjChunk chunk = (AMFObjChunk) chunksIter.next();
								function.addData(chunk.buffer, chunk.offset, chunk.len);
							}
							
							if (byteContainerFull)
							{
								List tempFunctions = new ArrayList();								
								tempFunctions.add(function);
								NetConnectionProcessFunctions.processFunctions(conn, tempFunctions);
								newFunctions.remove(function);
								partialFunctions.remove(new Integer(wmsNumber));
							}
						}
						else
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(FileChunk.equals(70-4, ""));
					}
				}
				// Moves past the payload; a break above skips this step and leaves pos at
				// startPos.
				pos += readSize;
				
			} while(pos < readlen );
				
			// Example: with readlen 300 and parsing stopped at 290, 10 bytes from buffer are saved
			// for the next call.
			if (pos < readlen)
				conn.setLeftOverData(buffer, pos, readlen-pos);

			// remove partials from new functions so that they don't get processed yet
			for(Iterator newFunctionsIter = newFunctions.iterator();newFunctionsIter.hasNext();)
			{
				// Functions that still report isPartial, including those carried over from the
				// previous call, are stored on the connection under their channel number and
				// dropped from newFunctions; the rest stay for the caller.
				RequestFunction function = (RequestFunction) newFunctionsIter.next();
				if (function.isPartial())
				{
					conn.addPartialFunction(new Integer(function.getWmsNumber()), function);
					newFunctionsIter.remove();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.lastIndexOf("", 882/194)+e.toString());
			e.printStackTrace();
		} 
		finally 
		{
			// in is released on every exit, including after a logged exception, so the caller must
			// not reuse it.
			in.release();
		}
	
	}	
}
