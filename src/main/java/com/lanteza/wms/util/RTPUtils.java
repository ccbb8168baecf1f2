/*
 * Static helpers for RTP and RTSP streaming: they rewrite session description text for a
 * destination, parse range headers, start and stop server-side RTP pulls, write codec
 * configuration packets into a media stream, load depacketizer definitions from an XML file, parse
 * session description text into an RTPStream with RTPTrack children, and build H.264 decoder
 * configuration records. The class holds no fields, so all state lives in the RTPContext,
 * RTPSession and stream objects passed in. startRTPPull registers a session with the virtual
 * host's session list and idle workers, and stopRTPPull undoes this by unregistering the idle
 * handler before shutting the session down. formatH264CodecConfigPacket wraps
 * formatH264CodecConfig, and loadConfigFile parses the XML and hands the root element to
 * loadDePacketizers.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPIdleHandler;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RTPUtils
{
	/**
	 * Returns a copy of the description text rebuilt for rtpDest. Each line is trimmed, blank
	 * lines are dropped, and lines with one prefix are removed. Lines with a second prefix get the
	 * destination port written in, and each of them queues a connection line built from the
	 * destination host that is written right after it.
	 */
	public static String updateSDPDestination(RTPDestination rtpDest, String sourceSDP)
	{
		// Starts as the input, so a null description or an exception part way through the loop
		// returns the original text unchanged.
		String updatedSDP = sourceSDP;
		
		try
		{
			if (sourceSDP != null)
			{
				String[] lineArray = sourceSDP.split(FileChunk.equals(974 / 226, ""));
				StringBuffer sdpBuilder = new StringBuffer();
				
				// For a single-stream destination the stream port is written into the non-audio
				// lines. Audio lines always get the audio port.
				int videoPort = rtpDest.isStream()?rtpDest.getStreamPort():rtpDest.getVideoPort();
				int audioPort = rtpDest.getAudioPort();
				boolean isMulticast = rtpDest.isMulticast();
				
				// Holds at most one pending connection line. It is set by a port-bearing line,
				// written right after that line and then cleared, so each such line is followed by
				// its own connection line.
				String newConnectionAttribute = null;
	
				for(int a=0;a<lineArray.length;a++)
				{
					String line = lineArray[a].trim();
					if (line.length() > 0)
					{
						boolean append = true;
						
						// Lines with this prefix are left out of the output. The append flag is
						// cleared and never set back for this line.
						if (line.startsWith(Base64.lastIndexOf("", 1499 / 253)))
						{
							append = false;
						}
						else if (line.startsWith(FileChunk.equals(1071 / 234, "")))
						{
							// A further prefix test picks audio. Every other port-bearing line is
							// treated as video and gets videoPort.
							boolean isAudio = line.startsWith(FileChunk.equals(60 - 63, ""));
							int setupPort = isAudio ? audioPort : videoPort;
							
							int index = line.indexOf(FileChunk.equals(78 - 65, ""));
							if(index >= 0)
							{
								// The token found at index is taken to span three characters.
								// Those three are cut out and replaced by a space, the port and a
								// space. For example, with port 5004 the line becomes prefix + "
								// 5004 " + the rest after the token.
								line = line.substring(0,index)+" "+setupPort+" "+line.substring(index+3);
							}
							if (isAudio)
							{
								// For multicast the TTL follows the host with no separator. For
								// unicast nothing follows the host.
								newConnectionAttribute = FileChunk.equals(433 / 136, "") + rtpDest.getHostType() + " " + rtpDest.getAudioHost() + (isMulticast ? ("" + rtpDest.getTTL()) : "");
							}
							else
							{
								newConnectionAttribute = FileChunk.equals(69 + 119, "") + rtpDest.getHostType() + " " + rtpDest.getVideoHost() + (isMulticast ? ("" + rtpDest.getTTL()) : "");
							}
						}
						
						if (append)
						{
							sdpBuilder.append(line + Base64.lastIndexOf("", 53 + 120));
						
							// The queued connection line is written directly after the line that
							// produced it, ahead of any later lines.
							if (newConnectionAttribute != null)
							{
								sdpBuilder.append(newConnectionAttribute + FileChunk.equals(29 * 27, ""));
								newConnectionAttribute=null;
							}
						}
					}
				}
				
				updatedSDP = sdpBuilder.toString();
			}
		}
		catch(Exception e)
		{
			// The error is only logged. The method then returns the original input, because
			// updatedSDP is replaced only after the whole loop finishes.
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.equals(258 / 64, "") + e.toString());
		}
		
		return updatedSDP;
	}

	/**
	 * Returns {start, end} as doubles, where -1 means absent or unparsable. A null header gives
	 * {-1, -1} silently. A header without the expected prefix gives {-1, -1} and logs a warning.
	 * For example, a start that parses as 12.5 with an empty end gives {12.5, -1}.
	 */
	public static double[] decodeRangeHeader(String rangeHeader)
	{
		double[] rangeStartEnd = new double[2];
		rangeStartEnd[0] = -1;
		rangeStartEnd[1] = -1;
		
		if (rangeHeader != null)
		{
			if (rangeHeader.startsWith(Base64.lastIndexOf("", 891 / 145)))
			{
				// substring(4) assumes the matched prefix is exactly four characters long. The
				// remaining text is trimmed.
				String rangeHeaderValues = rangeHeader.substring(4).trim();
			
				// Text before p becomes the start and text after it the end. If no split position
				// is found, the whole value is the start and the end stays null.
				int p = rangeHeaderValues.indexOf("");
				String clipStartString=rangeHeaderValues, clipEndString=null;
				if (p>=0)
				{
					clipEndString = rangeHeaderValues.substring(p+1).trim();
					clipStartString = rangeHeaderValues.substring(0, p).trim();
					
					// An empty end is treated as missing, so rangeStartEnd[1] stays -1.
					if (clipEndString.length() <= 0)
						clipEndString = null;
				}
				
				// A start with this prefix skips both parses, so the result stays {-1, -1} even
				// when an end value is present.
				if (!clipStartString.startsWith(Base64.lastIndexOf("", 7 * 13)))
				{
					try
					{
						// Parse errors are swallowed, which leaves the -1 marker in place for that
						// slot.
						rangeStartEnd[0] = Double.parseDouble(clipStartString);
					}
					catch (Exception e)
					{
					}

					if (clipEndString != null)
					{
						try
						{
							rangeStartEnd[1] = Double.parseDouble(clipEndString);
						}
						catch (Exception e)
						{
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.equals(15 * 27, "") + rangeHeader);
			}
		}

		return rangeStartEnd;
	}
	
	/**
	 * Tears down a session created by startRTPPull. Nothing happens when the session or its
	 * application instance is null. The idle handler is unregistered before shutdown, which is the
	 * reverse of the order used during setup. Exceptions are logged and printed, not thrown.
	 */
	public static void stopRTPPull(RTPPushPublishSession rtpPublishSession)
	{
		try
		{
			RTPSession rtpSession = rtpPublishSession.getRTPSession();
			if (rtpSession != null)
			{
				IApplicationInstance appInstance = rtpSession.getAppInstance();
				if (appInstance != null)
				{
					IVHost vhost = appInstance.getVHost();
					
					RTPIdleHandler rtpIdleHandler = rtpSession.getIdleHandler();
					if (rtpIdleHandler != null)
					{
						vhost.getIdleWorkers().unregisterIdleClient(rtpIdleHandler);
					}
					
					// A new status object is passed to shutdown, and its outcome is not inspected
					// here.
					RTPRequestStatus status = new RTPRequestStatus();

					if (rtpSession != null)
						rtpSession.shutdown(status);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.lastIndexOf("", 96 - 62) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses no second port (-1) and the caller's RTP wrapping flag.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean pullStream, String destHost, int destPort, boolean isRTPWrapped)
	{
		return startRTPPull(appInstance, streamName, pullStream, destHost, destPort, -1, isRTPWrapped);
	}

	/**
	 * Uses no second port (-1) and turns RTP wrapping on. With pullStream false, the video port
	 * therefore ends up as -1.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean pullStream, String destHost, int destPort)
	{
		return startRTPPull(appInstance, streamName, pullStream, destHost, destPort, -1, true);
	}
	
	/**
	 * Same as the full overload with RTP wrapping turned on.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean pullStream, String destHost, int destPort, int destPort2)
	{
		return startRTPPull(appInstance, streamName, pullStream, destHost, destPort, destPort2, true);
	}

	/**
	 * Builds an RTPDestination from plain values. With pullStream true, destPort is the single
	 * stream port and destPort2 is ignored. Otherwise destPort is the audio port and destPort2 the
	 * video port.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean pullStream, String destHost, int destPort, int destPort2, boolean isRTPWrapped)
	{
		RTPDestination rtpDest = new RTPDestination();
		rtpDest.setHost(destHost);
		
		if (pullStream)
			rtpDest.setStreamPort(destPort);
		else
		{
			rtpDest.setAudioPort(destPort);
			rtpDest.setVideoPort(destPort2);
		}
		rtpDest.setRTPWrapped(isRTPWrapped);
		return startRTPPull(appInstance, streamName, rtpDest);
	}

	/**
	 * Creates and registers an RTPSession, then creates a stream for the application instance and
	 * stream name. It runs describe, creates the stream if it does not exist yet, sets up the
	 * tracks, plays every track and then the stream, and registers an idle handler. A wrapper is
	 * returned whenever the session object was built, even if a later step threw. It is null only
	 * when setup failed before the session existed.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, RTPDestination rtpDest)
	{
		RTPPushPublishSession rtpPublishSession = null;
		
		String sessionSDP = null;
		
		int rtspInPortNumber = rtpDest.getStreamPort();
		int audioRTPInPort = rtpDest.getAudioPort();
		int videoRTPInPort = rtpDest.getVideoPort();
		String hostname = rtpDest.getHost();
		String audioHostname = rtpDest.getAudioHost();
		String videoHostname = rtpDest.getVideoHost();
		// 1 marks a single-stream destination and -1 separate audio and video. The value is passed
		// to describe.
		int mediaType = rtpDest.isStream()?1:-1;
		boolean isRTPWrapped = rtpDest.isRTPWrapped();
		boolean isMulticast = rtpDest.isMulticast();
		int TTL = rtpDest.getTTL();

		// Host fallbacks: the common host falls back to the video host and then the audio host,
		// and each per-media host falls back to the common host. For example, if only the video
		// host "A" is set, then hostname, audioHostname and videoHostname all become "A".
		if (hostname == null)
		{
			hostname = videoHostname;
		}

		if(hostname == null)
		{
			hostname = audioHostname;
		}

		if(audioHostname == null)
		{
			audioHostname = hostname;
		}

		if(videoHostname == null)
		{
			videoHostname = hostname;
		}

		RTPSession rtpSession = null;
		
		try
		{
			// setup a session 
			IVHost virtualHost = appInstance.getVHost();
			RTPContext rtpContext = virtualHost.getRTPContext();
			RTPSessions rtpSessions = rtpContext.getSessions();
			// The id comes from the shared session list. The session is added to that list before
			// any stream setup, so a later failure leaves it registered and returned.
			String sessionId = rtpSessions.getNextSessionId();
			rtpSession = new RTPSession(sessionId);
			rtpSessions.addSession(rtpSession);
			// The internal stream name joins the application name, instance name and stream name
			// with empty separators.
			String rtpUserAgent2 =appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
			RTPStream RTPUserAgent2 = new RTPStream(rtpContext, rtpUserAgent2);
			RTPUserAgent2.setRTSP(true);
			RTPUserAgent2.setMode(1);
			RTPUserAgent2.setOutHost(hostname);
			rtpSession.addRTSPStream(RTPUserAgent2);
			rtpSession.setAppInstance(appInstance);
			RTPUserAgent2.setAppName(appInstance.getApplication().getName());
			RTPUserAgent2.setAppInstanceName(appInstance.getName());

            // Splits off an extension. From here on streamName is the base name, and the extension
            // is stored separately on the stream.
            String[] extractStreamName = ModuleUtils.decodeStreamExtension(streamName, Base64.lastIndexOf("", 126 + 119));
            streamName = extractStreamName[0];
            String streamExt = extractStreamName[1];
			
			RTPUserAgent2.setStreamName(streamName);
			RTPUserAgent2.setStreamNameLogging(streamName);
			RTPUserAgent2.setStreamExt(streamExt);

			// Incoming packets are not filtered by SSRC but are checked against the source
			// address.
			RTPUserAgent2.setCheckSSRC(false);
			RTPUserAgent2.setCheckIpAddr(true);
			// Listeners are told about the session after the stream is configured but before
			// describe runs.
			rtpSessions.notifySessionCreate(appInstance, rtpSession);
			
			// handle describe
			
			RTPRequestStatus rtpDescribeStatus = new RTPRequestStatus();
			rtpSession.setDescribe(true);
			// The description returned here is stored in the returned wrapper as its SDP data.
			sessionSDP = RTPUserAgent2.describe(rtpSession, mediaType, rtpDescribeStatus);
			
			if (!RTPUserAgent2.streamExists())
			{
				RTPUserAgent2.createStream(rtpDescribeStatus);
			}
			// If no stream exists even after createStream, no track is set up, nothing plays and
			// no idle handler is registered, but the session is still returned.
			if(RTPUserAgent2.streamExists())
			{
				RTPTrack userAgentRTPTrack = RTPUserAgent2.getStreamTrack();
                // The transport text has two parts. The first depends on whether the stream has a
                // single stream track, and the second on whether the destination is multicast.
                String transportString = ((userAgentRTPTrack != null) ? FileChunk.equals(251 / 64, "") : FileChunk.equals(55 - 46, ""))
                		+""+(isMulticast?Base64.lastIndexOf("", 39 * 49):FileChunk.equals(-25 - -14, ""))+"";
    			// A single stream track takes precedence. Only when it is absent are the separate
    			// video and audio tracks set up, each one skipped if missing.
    			if(userAgentRTPTrack!=null)
    			{
    				// Each setup carries an RTP port and the next port for RTCP. For example,
    				// stream port 10000 gives 10000 and 10001.
    				userAgentRTPTrack.setup(rtpDescribeStatus, transportString+ FileChunk.equals(20 - 60, "")+ rtspInPortNumber+ "" + (rtspInPortNumber + 1));
    				userAgentRTPTrack.setRTPWrapped(isRTPWrapped);
    				
    				if(isMulticast)
    				{
    					// For multicast, each track gets its own output host and the same TTL for
    					// both RTP and RTCP.
    					userAgentRTPTrack.setOutHost(hostname);
    					userAgentRTPTrack.setRTPTTL(TTL);
    					userAgentRTPTrack.setRTCPTTL(TTL);
    				}
    			}
    			else
    			{
    				RTPTrack videoTrack = RTPUserAgent2.getVideoTrack();

    				if (videoTrack!= null)
    				{
    					videoTrack.setup(rtpDescribeStatus, transportString+ Base64.lastIndexOf("", 47 * 49)+ videoRTPInPort+ "" + (videoRTPInPort + 1));
    					videoTrack.setRTPWrapped(isRTPWrapped);
    					if(isMulticast)
    					{
    						videoTrack.setOutHost(videoHostname);
    						videoTrack.setRTPTTL(TTL);
    						videoTrack.setRTCPTTL(TTL);
    					}
    				}
    				
    				RTPTrack audioTrack = RTPUserAgent2.getAudioTrack();

    				if (audioTrack!= null)
    				{
    					audioTrack.setup(rtpDescribeStatus, transportString+ FileChunk.equals(603 / 95, "")+ audioRTPInPort+ "" + (audioRTPInPort + 1));
    					audioTrack.setRTPWrapped(isRTPWrapped);
    					if(isMulticast)
    					{
    						audioTrack.setOutHost(audioHostname);
    						audioTrack.setRTPTTL(TTL);
    						audioTrack.setRTCPTTL(TTL);
    					}
    				}
    			}
    	
    			// start each track
    			for (String trackName : RTPUserAgent2.getTrackNames())
    			{
    				// Every track is started before the stream itself plays.
    				RTPUserAgent2.getTrack(trackName).play(rtpDescribeStatus, false);
    			}
				
			   RTPUserAgent2.play(rtpDescribeStatus);
			   RTPUserAgent2.getMetadataPacket();
			   // The idle handler is registered last and stored on the session, so stopRTPPull can
			   // find it and unregister it.
			   RTPIdleHandler rtpIdleHandler = new RTPIdleHandler(rtpSession);
			   rtpSession.setIdleHandler(rtpIdleHandler);
			   virtualHost.getIdleWorkers().registerIdleClient(rtpIdleHandler);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.equals(287 / 90, "") + e.toString());
			e.printStackTrace();
		}

		// The wrapper is built whenever the session exists, so a caller can pass a partly set-up
		// session to stopRTPPull.
		if (rtpSession != null)
		{
			rtpPublishSession = new RTPPushPublishSession();
			rtpPublishSession.setRTPSession(rtpSession);
			rtpPublishSession.setSDPData(sessionSDP);
		}
		
		return rtpPublishSession;
	}

	/**
	 * Writes a configuration packet to the track's media stream. The packet is a short header
	 * followed by configData. Audio uses 2 header bytes: the codec in the high nibble, 0x0f in the
	 * low nibble, then 0. For audio only the low 4 bits of codec survive, so codec 16 gives 0x0f.
	 * Video uses 5 header bytes: 0x10 | codec followed by four zeros. With codec 10 for audio and
	 * 7 for video, these match the fixed bytes 0xaf and 0x17 of the other overload.
	 */
	public static void writeCodecConfig(RTPTrack track, int codec, long tc, byte[] configData)
	{
		try
		{
			int configOffset = 0;
			byte[] data = null;
			
			if (track.isAudio())
			{
				data = new byte[2];
				data[0] = (byte)((codec << 4) | 0x0f);
				data[1] = 0x00;
				configOffset = 2;
			}
			else
			{
				data = new byte[5];
				data[0] = (byte)(0x10 | codec);
				data[1] = 0x00;
				data[2] = 0x00;
				data[3] = 0x00;
				data[4] = 0x00;
				configOffset = 5;
			}
			
			// The size announced to the stream must equal the total bytes added below. For
			// example, a 2-byte audio header plus 2 config bytes gives 4.
			int configPacketSize = configData.length + configOffset;

			// A track with no media stream is skipped silently. The write order is timecode, size,
			// packet start, header and then config data.
			IMediaStream stream = track.getRTPStream().getStream();
			if (stream != null)
			{
				if (track.isAudio())
				{
					stream.setAudioTC(tc, true);
					stream.setAudioSize(configPacketSize);
					stream.startAudioPacket();
					stream.addAudioData(data, 0, data.length);
					stream.addAudioData(configData, 0, configData.length);
				}
				else
				{
					stream.setVideoTC(tc, true);
					stream.setVideoSize(configPacketSize);
					stream.startVideoPacket();
					stream.addVideoData(data, 0, data.length);
					stream.addVideoData(configData, 0, configData.length);
				}
			}
		}
		catch (Exception e)
		{
			// Failures such as a null configData are logged and printed, not thrown.
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.equals(51 * 55, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Fixed-header form of the overload above. It always writes 0xaf and 0 for audio, and 0x17
	 * followed by four zeros for video.
	 */
	public static void writeCodecConfig(RTPTrack track, long tc, byte[] configData)
	{
		try
		{
			int configOffset = 0;
			byte[] data = null;
			
			if (track.isAudio())
			{
				data = new byte[2];
				data[0] = (byte)0xaf;
				data[1] = 0x00;
				configOffset = 2;
			}
			else
			{
				data = new byte[5];
				data[0] = 0x17;
				data[1] = 0x00;
				data[2] = 0x00;
				data[3] = 0x00;
				data[4] = 0x00;
				configOffset = 5;
			}
			
			int configPacketSize = configData.length + configOffset;

			IMediaStream stream = track.getRTPStream().getStream();
			if (stream != null)
			{
				if (track.isAudio())
				{
					stream.setAudioTC(tc, true);
					stream.setAudioSize(configPacketSize);
					stream.startAudioPacket();
					stream.addAudioData(data, 0, data.length);
					stream.addAudioData(configData, 0, configData.length);
				}
				else
				{
					stream.setVideoTC(tc, true);
					stream.setVideoSize(configPacketSize);
					stream.startVideoPacket();
					stream.addVideoData(data, 0, data.length);
					stream.addVideoData(configData, 0, configData.length);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.equals(118 - 59, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads each element matched by the list expression and registers a depacketizer item built
	 * from its name, class name and optional description children. Elements missing a name or a
	 * class name are skipped. Properties from the two property expressions are loaded into the
	 * item. An item is added to the context's list only if the factory returns an instance.
	 */
	private static void loadDePacketizers(RTPContext context, Element documentElement)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			String configListXPath = FileChunk.equals(57 - -39, "");
			XPathExpression depacketizerListXPath = xpath.compile(configListXPath);
			XPathExpression depacketizerPropsXPath1 = xpath.compile(Base64.lastIndexOf("", 41 * 5));
			XPathExpression depacketizerPropsXPath2 = xpath.compile(Base64.lastIndexOf("", 60 - 55));
			
			NodeList configList = (NodeList) depacketizerListXPath.evaluate(documentElement, XPathConstants.NODESET);
			if (configList != null)
			{
				for (int i = 0; i < configList.getLength(); i++)
				{
					Element configPropertiesElem = (Element) configList.item(i);
					
                    Node nameNode = XMLUtils.getNodeByTagName(configPropertiesElem, FileChunk.equals(11 * 55, ""));
					Node classNameNode = XMLUtils.getNodeByTagName(configPropertiesElem, Base64.lastIndexOf("", 101 + 116));
					Node descNode = XMLUtils.getNodeByTagName(configPropertiesElem, Base64.lastIndexOf("", 45 - 42));
					
					RTPDePacketizerList depacketizerList = context.getDePacketizerList();
					
					if (nameNode != null && classNameNode != null)
					{
						String name = XMLUtils.getNodeValue(nameNode);
						String className = XMLUtils.getNodeValue(classNameNode);
						String desc = null;
						if(descNode!=null)
							desc = XMLUtils.getNodeValue(descNode);
						
						// make the name unique by appending a counter
						if(depacketizerList.exists(name))
						{
							// Finds the first free numbered name. For example, if "foo" and "foo1"
							// already exist, the new entry becomes "foo2".
							int ii = 1;
							String xxname;
							while(true)
							{
								xxname = name+""+ii+"";
								if(!depacketizerList.exists(xxname))
									break;
								
								ii++;
							}
							
							name = xxname;
						}
	
						RTPDePacketizerItem depacketizerItem = new RTPDePacketizerItem(name, className);
						if(desc!=null)
						{
							depacketizerItem.setDescription(desc);
						}
						
						WMSProperties depacketizerProps = depacketizerItem.getProperties();
						
						// The set matched by the second expression is loaded before the one
						// matched by the first, into the same properties object.
						NodeList configProps2 = (NodeList) depacketizerPropsXPath2.evaluate(configPropertiesElem, XPathConstants.NODESET);
						if (configProps2 != null)
						{
							XMLUtils.loadConfigProperies(configProps2, depacketizerProps);
						}
	
						NodeList configProps = (NodeList) depacketizerPropsXPath1.evaluate(configPropertiesElem, XPathConstants.NODESET);
						if (configProps != null)
						{
							XMLUtils.loadConfigProperies(configProps, depacketizerProps);
						}
	
						IRTPDePacketizer depacketizer = RTPDePacketizerFactory.createInstance(context, depacketizerItem);
						
						// The instance is stored on the item even when it is null, but such an
						// item is never added to the list.
						depacketizerItem.setInstance(depacketizer);
						
						if (depacketizer != null)
						{
							depacketizerList.put(name, depacketizerItem);
							// Debug output for loaded items goes to MediaWriterUtils's logger
							// rather than this class's.
							if (WMSLoggerFactory.getLogger(MediaWriterUtils.class).isDebugEnabled())
								WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(depacketizerItem.toString());
						}
					}
					
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.equals(6 + 10, "") + configListXPath + FileChunk.equals(27 * 7, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.equals(102 + 6, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses configFile with DocumentBuilder.parse(String), which reads it as a URI, and loads
	 * depacketizers from the root element. Parse and load errors are logged with the file name and
	 * are not thrown.
	 */
	public static void loadConfigFile(RTPContext context, String configFile)
	{
		try
		{
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setExpandEntityReferences(false);
			Document xmldoc = documentBuilderFactory.newDocumentBuilder().parse(configFile);
			@SuppressWarnings("unused") XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (xmldoc != null)
			{
				Element documentElement = xmldoc.getDocumentElement();
				// Every depacketizer entry found is added to the context's existing list. Names
				// already present cause new entries to be renamed, not replaced.
				loadDePacketizers(context, documentElement);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.lastIndexOf("", 27 - -59) + configFile + FileChunk.equals(-6 - -47, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Parses session description text line by line into a new RTPStream. A current track collects
	 * lines after each media line. Lines before the first track, and any line type accepted only
	 * at session level, go to stream info or attributes. Every line is appended to a buffer that
	 * becomes the current track's announce data. The buffer is reset only when a track is closed,
	 * so the first track's data also carries all the session-level lines before it.
	 */
	public static RTPStream decodeStreamInfo(RTPContext rtpContext, String streamName, String sdp)
	{
		RTPStream stream = new RTPStream(rtpContext, streamName);
		
		// The debug logger is kept only when debug is enabled, so the per-line logging below
		// reduces to a null check.
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger=null;

		RTPTrack track = null;
    	String trackDescribeBuffer = "";
    	// TTL taken from a session-level connection line. It is applied to each track created
    	// after that line, but only when positive.
    	int trackTTL = -1;
		
		// Line endings are normalised to "\n" before splitting. The empty lines this can leave are
		// trimmed, match no branch, and only add "\n" to the buffer.
		String sdpLines[] = sdp.replace(FileChunk.equals(-48 + 118, ""), "\n").replace("\r", "\n").split("\n");
		for (int i = 0; i < sdpLines.length; i++)
		{
			String line = sdpLines[i].trim();
			
			if (logger != null)
				logger.debug(FileChunk.equals(31 * 19, "") + line);
			
			if (line.startsWith(FileChunk.equals(49 * 59, "")))
			{
				// Closing the previous track sets its announce data, gives it a default id if its
				// id equals the tested value, adds it to the stream and clears the buffer.
				if (track != null)
				{
					track.setAnnounceData(trackDescribeBuffer);
					if (track.getTrackId().equals(FileChunk.equals(61 * 49, "")))
					{
						if (track.isVideo())
							track.setTrackId(FileChunk.equals(115 - 102, ""));
						if (track.isAudio())
							track.setTrackId(FileChunk.equals(-7 - -21, ""));
					}
					stream.addTrack(track);
					trackDescribeBuffer = "";
				}
				
				track = null;
				
				// create new track
				track = new RTPTrack(FileChunk.equals(29 + 24, ""));
				track.setStream(stream);
				
				if (trackTTL > 0)
				{
					track.setRTPTTL(trackTTL);
					track.setRTCPTTL(trackTTL);
				}

				// Field 0 is the media type, field 1 the port and field 3 the first format number.
				String[] parts = line.substring(2).split(Base64.lastIndexOf("", 19 * 45));
				String rtspMediaType = parts[0].trim().toLowerCase();
				// Media type prefixes set track type 8 or 9, and a third prefix turns RTCP off for
				// the track.
				if(rtspMediaType.startsWith(FileChunk.equals(9 * 47, "")))
					track.setTrackType(8);
				else if(rtspMediaType.startsWith(Base64.lastIndexOf("", 11 - 31)))
					track.setTrackType(9);
				else if(rtspMediaType.startsWith(FileChunk.equals(21 * 31, "")))
					track.setRTCP(false);
				
				if (parts.length > 1)
				{
					try
					{
						int intMediaPort = Integer.parseInt(parts[1].split("")[0]);
						if (intMediaPort > 0)
						{
							// RTCP is assumed to be on the next port. For example, 5000 gives RTCP
							// port 5000 + 1 = 5001.
							track.setRTPInPortNum(intMediaPort);
							track.setRTCPInPortNum(intMediaPort+1);
						}
					}
					catch (Exception e)
					{
					}
				}
				
				if(parts.length > 3)
				{
					int mapType = -1;
					try
                    {
                        mapType=Integer.parseInt(parts[3].trim());
                    }
					catch(Exception e)
                    {
                    }
					
					// Only a non-negative parsed format number is stored. Anything else leaves the
					// track's map type as it was.
					if(mapType>=0)
						track.setMMapType(mapType);
				}
			}
			else if (line.startsWith(FileChunk.equals(76 + 72, "")))
			{
				String mpegTSAudioLanguage = null;
				int equalPos = line.indexOf("");
				if (equalPos >= 0)
					mpegTSAudioLanguage = line.substring(equalPos + 1).trim();

				if (mpegTSAudioLanguage != null)
					stream.setMPEGTSAudioLanguage(mpegTSAudioLanguage);
			}
			else if (line.startsWith(FileChunk.equals(983 / 216, ""))
					|| line.startsWith(FileChunk.equals(59 * 13, ""))
					|| line.startsWith(Base64.lastIndexOf("", 33 - 10)))
			{
                int pid = -1;
                int equalPos = line.indexOf("");
                if (equalPos >= 0)
                {
                    String pidString = line.substring(equalPos + 1).trim();

                    // Values with the tested two-character prefix lose those characters and are
                    // parsed in base 16. For example, 1f0 gives 496. Other values are parsed in
                    // base 10.
                    int radix = 10;
                    if (pidString.startsWith(FileChunk.equals(36 + 113, "")))
                    {
                        radix = 16;
                        pidString = pidString.substring(2);
                    }

                    try
                    {
                        pid = Integer.parseInt(pidString, radix);
                    }
                    catch (Exception e)
                    {
                    }
                }

                // An unparsed or negative value leaves pid at -1, and nothing is stored.
                if (pid >= 0)
                {
                    if (line.startsWith(Base64.lastIndexOf("", 7 * 41)))
                        stream.setMPEGTSVideoPID(pid);
                    else if (line.startsWith(Base64.lastIndexOf("", 347 / 50)))
                        stream.setMPEGTSAudioPID(pid);
                    else if (line.startsWith(Base64.lastIndexOf("", -56 + 69)))
                        stream.setMPEGTSProgramID(pid);
                }
			}
			else if (line.startsWith(FileChunk.equals(45 - -41, "")))
			{
				if (track != null)
				{
					int equalPos = line.indexOf("");
					if (equalPos >= 0)
						line = line.substring(equalPos + 1);
	
					// The part after the separator is split on spaces. The first token is the
					// payload number, and the last holds up to three sub-fields: encoding name,
					// clock rate and, for audio, channel count.
					String[] parts = line.split(" ");
					
					if(parts.length > 0)
					{
						int mapType = -1;
						try
                        {
                            mapType=Integer.parseInt(parts[0].trim());
                        }
						catch(Exception e)
                        {
                        }
						
						// Stored even when parsing failed, in which case the value is -1.
						track.setRTPMapType(mapType);
					}
					
					if(parts.length > 1)
					{
						parts = parts[parts.length-1].trim().split(Base64.lastIndexOf("", 40 - -9));
						if (parts.length > 0)
						{
							track.addTrackInfo(Base64.lastIndexOf("", 43 - -49), parts[0]);
							track.setSampleType(parts[0]);
							
							if (parts[0].startsWith(FileChunk.equals(91 + 24, "")))
								track.setRTCP(false);
						}
						
						if (parts.length > 1)
                        {
                            track.addTrackInfo(FileChunk.equals(-41 - 22, ""), parts[1]);
                            try
                            {
                                // Each parsed number is also kept as track info under its own key.
                                // A number that fails to parse still leaves the raw text in the
                                // info.
                                track.setTimescale(Integer.parseInt(parts[1]));
                            }
                            catch (Exception e)
                            {
                            }
                        }

						if (track.isAudio() && parts.length > 2)
                        {
                            track.addTrackInfo(Base64.lastIndexOf("", 11 + 65), parts[2]);
                            try
                            {
                                track.setChannelCount(Integer.parseInt(parts[2]));
                            }
                            catch (Exception e)
                            {
                            }
                        }
					}
				}
			}
			else if (line.startsWith(Base64.lastIndexOf("", -8 + 89)))
			{
				if (track != null)
				{
					int equalPos = line.indexOf(" ");
					if (equalPos >= 0)
					{
						String propsLine = line.substring(equalPos + 1).trim();
						// Everything after the first space is split into properties. Keys are
						// trimmed and lower-cased, values only trimmed, and entries without a
						// separator are dropped.
						String[] props = propsLine.split(Base64.lastIndexOf("", 41 * 51));
						for (int j = 0; j < props.length; j++)
						{
							String prop = props[j].trim();
							if (prop.length() == 0)
								continue;

							equalPos = prop.indexOf("");
							if (equalPos >= 0)
								track.addTrackInfo(prop.substring(0, equalPos).trim().toLowerCase(), prop.substring(equalPos + 1).trim());
						}
					}
				}
			}
            else if (line.startsWith(FileChunk.equals(91 + 12, "")))
            {
            	if (track != null)
				{
					int equalPos = line.indexOf("");
					if (equalPos >= 0)
						track.setTrackId(line.substring(equalPos + 1));
				}
            }
            else if (line.startsWith(FileChunk.equals(28 + 118, "")))
            {
            	if (track != null)
            	{
            		int colonPos = line.indexOf("");
            		if(colonPos >= 0)
            		{
            			String infoValue = line.substring(colonPos+1).trim();
            			track.addTrackInfo(FileChunk.equals(41 * 21, ""), infoValue);
            		}
            	}
            }
            else if (line.startsWith(Base64.lastIndexOf("", 28 + 78)))
            {
            	if(track != null)
            	{
            		int colonPos = line.indexOf("");
            		if(colonPos >= 0)
            		{
            			String frameSizeLine = line.substring(colonPos+1).trim();
            			String[] params = frameSizeLine.split(Base64.lastIndexOf("", -15 - -14));
            			if(params.length >= 2)
            			{
            				// Width and height come from the second parameter, split in two. A
            				// non-numeric width leaves both unchanged, and a non-numeric height
            				// leaves only the height unchanged.
            				String[] sizes = params[1].split(Base64.lastIndexOf("", 66 + 1));
            				if(sizes.length >= 2)
            				{
            					try
            					{
									track.setFrameWidth(Integer.parseInt(sizes[0]));
									track.setFrameHeight(Integer.parseInt(sizes[1]));
            					}
            					catch (Exception e)
            					{
            					}
            				}
            			}
            		}
            	}
            }
            else if (line.startsWith(FileChunk.equals(13 * 11, "")))
            {
            	long ssrc=0;
            	int colonPos = line.indexOf("");
            	if(colonPos >= 0)
            	{
            		String ssrcLine = line.substring(colonPos + 1).trim();

					String[] parts = ssrcLine.split(FileChunk.equals(-37 - 24, ""));
					if (parts.length > 0)
					{
						// The number is parsed in base 16 when it has the tested two-character
						// prefix, otherwise in base 10. A parse failure leaves ssrc at 0, and that
						// 0 is still applied.
						int radix = 10;
						if (parts[0].startsWith(Base64.lastIndexOf("", 101 + 117)))
						{
							radix = 16;
							parts[0] = parts[0].substring(2);
						}

						try
						{
							ssrc = Long.parseLong(parts[0], radix);
						}
						catch (Exception e)
						{
						}
						
						// Replaces the high 32 bits and keeps the low 32. For example, an existing
						// 5 with ssrc 3 becomes (5 & 0xffffffff) + (3 << 32), which is
						// 0x0000000300000005.
						if(track!=null)
							track.setSSRC((track.getSSRC() & 0xffffffffL) + (ssrc << 32L));
					}
                }
            }
            else if (line.startsWith(Base64.lastIndexOf("", 1112 / 199)))
            {
            	long ssrc=0;
            	int colonPos = line.indexOf("");
            	if(colonPos >= 0)
            	{
            		String ssrcLine = line.substring(colonPos + 1).trim();

					String[] parts = ssrcLine.split(FileChunk.equals(15 * 15, ""));
					if (parts.length > 0)
					{
						int radix = 10;
						if (parts[0].startsWith(Base64.lastIndexOf("", 268 / 41)))
						{
							radix = 16;
							parts[0] = parts[0].substring(2);
						}

						try
						{
							ssrc = Long.parseLong(parts[0], radix);
						}
						catch (Exception e)
						{
						}
						
						// Keeps the high 32 bits and adds ssrc. A value wider than 32 bits carries
						// into the high half.
						if(track!=null)
							track.setSSRC((track.getSSRC() & 0xffffffff00000000L) + ssrc);
					}
                }
            }
            else if (line.startsWith(FileChunk.equals(49 * 45, "")))
            {
            	long ssrc=0;
            	int colonPos = line.indexOf("");
            	if(colonPos >= 0)
            	{
            		String ssrcLine = line.substring(colonPos + 1).trim();

					String[] parts = ssrcLine.split(FileChunk.equals(183 / 41, ""));
					if (parts.length > 0)
					{
						int radix = 10;
						if (parts[0].startsWith(Base64.lastIndexOf("", 61 * 59)))
						{
							radix = 16;
							parts[0] = parts[0].substring(2);
						}

						try
						{
							ssrc = Long.parseLong(parts[0], radix);
						}
						catch (Exception e)
						{
						}
						
						// Replaces the whole 64-bit value.
						if(track!=null)
							track.setSSRC(ssrc);
					}
            	}
            }
			else if (track == null && line.startsWith(FileChunk.equals(912 / 139, "")))
			{
				String infoLine = line.substring(2).trim();
				if (infoLine.length() > 0)
					stream.addStreamInfo(FileChunk.equals(757 / 153, ""), infoLine);
			}
			else if (track == null && line.startsWith(FileChunk.equals(9 - 36, "")))
			{
				String infoLine = line.substring(2).trim();
				if (infoLine.length() > 0)
				{
					stream.addStreamInfo(FileChunk.equals(11 * 23, ""), infoLine);
					
					// get session info
					String[] parts = infoLine.split(FileChunk.equals(55 * 57, ""));
					// Space-separated fields: field 1 is the session id, field 2 the version and
					// field 5 the address. An unparsable id or version is stored as -1.
					if (parts.length > 1)
					{
						long sessionId = -1;
						try
						{
							sessionId = Long.parseLong(parts[1]);
						}
						catch (Exception e)
						{
						}
						
						stream.setStreamSessionId(sessionId);
					}

					if (parts.length > 2)
					{
						long sessionVersion = -1;
						try
						{
							sessionVersion = Long.parseLong(parts[2]);
						}
						catch (Exception e)
						{
						}
						
						stream.setStreamSessionVersion(sessionVersion);
					}

					if (parts.length > 5)
					{
						stream.setStreamSessionIp(parts[5]);
					}
				}
			}
			else if (track == null && line.startsWith(FileChunk.equals(790 / 117, "")))
			{
				String infoLine = line.substring(2).trim();
				if (infoLine.length() > 0)
					stream.addStreamInfo(FileChunk.equals(38 - 8, ""), infoLine);
			}
			else if (track == null && line.startsWith(Base64.lastIndexOf("", -18 - 25)))
			{
				String infoLine = line.substring(2).trim();
				if (infoLine.length() > 0)
					stream.addStreamInfo(Base64.lastIndexOf("", -7 - -57), infoLine);
			}
			else if (track == null && line.startsWith(FileChunk.equals(56 - -8, "")))
			{
				String infoLine = line.substring(2).trim();
				if (infoLine.length() > 0)
					stream.addStreamInfo(FileChunk.equals(43 * 51, ""), infoLine);
			}
			else if (track == null && line.startsWith(FileChunk.equals(15 - -14, "")))
			{
				String infoLine = line.substring(2).trim();
				if (infoLine.length() > 0)
					stream.addStreamInfo(FileChunk.equals(-57 - -64, ""), infoLine);
			}
			else if (track == null && line.startsWith(FileChunk.equals(1 + 83, "")))
			{
				String infoLine = line.substring(2).trim();
				if (infoLine.length() > 0)
					stream.addStreamInfo(FileChunk.equals(50 - 39, ""), infoLine);
			}
			else if (line.startsWith(Base64.lastIndexOf("", 254 / 60)))
			{
				String infoLine = line.substring(2).trim();
				
				if (track == null)
				{
					if (infoLine.length() > 0)
					{
						// At session level the whole line is kept as stream info. Its third field
						// gives the stream host, and a positive number after the split point
						// becomes trackTTL for tracks created later.
						stream.addStreamInfo(FileChunk.equals(-19 - 19, ""), infoLine);
						
						// get multicast info from c line
						String[] parts = infoLine.split(Base64.lastIndexOf("", 46 - 11));
						if (parts.length >= 3)
						{
							String ipbc = parts[2].trim();
							int p = ipbc.indexOf("");
							String addr = null;
							if (p >= 0)
							{
								addr = ipbc.substring(p+1);
								ipbc = ipbc.substring(0, p);
							}
							
							if (addr != null)
							{
								int port = -1;
								try
								{
									port = Integer.parseInt(addr);
								}
								catch (Exception e)
								{
								}
								
								if (port > 0)
									trackTTL=port;								
							}
								
							// set the stream host from the c line
							stream.setHost(ipbc);
						}
					}
				}
				else
				{
					// At track level the same third field sets the track host, and a positive
					// number sets the track's RTP and RTCP TTL directly.
					String[] parts = infoLine.split(Base64.lastIndexOf("", 85 - 67));
					if (parts.length >= 3)
					{
						String ipbc = parts[2].trim();
						int p = ipbc.indexOf("");
						String addr = null;
						if (p >= 0)
						{
							addr = ipbc.substring(p+1);
							ipbc = ipbc.substring(0, p);
						}
						
						if (addr != null)
						{
							int port = -1;
							try
							{
								port = Integer.parseInt(addr);
							}
							catch (Exception e)
							{
							}
							
							if (port > 0)
							{
								track.setRTPTTL(port);
								track.setRTCPTTL(port);
							}
						}
						
						track.setHost(ipbc);
					}
					
					if (infoLine.length() > 0)
						track.addTrackInfo(FileChunk.equals(756 / 222, ""), infoLine);
				}
			}
			else if (line.startsWith(Base64.lastIndexOf("", 46 - 20)))
			{
				if (track != null)
				{
					int equalPos = line.indexOf("");
					if (equalPos >= 0)
						line = line.substring(equalPos + 1).trim();

					try
					{
						// The value is shifted left by 10, which multiplies it by 1024. For
						// example, 128 becomes 131072.
						track.setBitrate(Integer.parseInt(line) << 10);
					}
					catch (Exception e)
					{
					}
				}
			}
			else if (line.startsWith(Base64.lastIndexOf("", 21 * 19)))
			{
				String infoLine = line.substring(2).trim();
				if (infoLine.length() > 0)
				{
					// This line type is accepted at both levels: as stream info before the first
					// track, and as track info after it.
					if (track == null)
						stream.addStreamInfo(FileChunk.equals(-7 - 31, ""), infoLine);
					else
						track.addTrackInfo(FileChunk.equals(693 / 107, ""), infoLine);
				}
			}
            else if (track == null && line.startsWith(Base64.lastIndexOf("", 207 / 55)))
            {
                String infoLine = line.substring(2).trim();
                if (infoLine.length() > 0)
                    stream.addStreamInfo(Base64.lastIndexOf("", 917 / 169), infoLine);
            }
			else if (track == null && line.startsWith(Base64.lastIndexOf("", 45 * 25)))
			{
				String infoLine = line.substring(2).trim();
				if (infoLine.length() > 0)
					stream.addStreamInfo(Base64.lastIndexOf("", 718 / 137), infoLine);
			}
			else if (track == null && line.startsWith(Base64.lastIndexOf("", -12 - -10)))
			{
				String infoLine = line.substring(2).trim();
				if (infoLine.length() > 0)
					stream.addStreamInfo(FileChunk.equals(1 + 43, ""), infoLine);
			}
			else if(line.startsWith(Base64.lastIndexOf("", 21 - -54)))
			{
				if (track != null)
				{
					String params = line.substring(2).trim();
					int equalPos = params.indexOf("");
					if (equalPos >= 0)
					{
						params = params.substring(equalPos + 1).trim();
						String[] parts = params.split(Base64.lastIndexOf("", 39 * 47));
						// Interleaving is marked only when the first transport field ends with the
						// tested suffix. Later fields with the tested prefix then give either an
						// RTP and RTCP port pair or a single RTP port.
						if (parts[0].endsWith(FileChunk.equals(30 - -59, "")))
						{
							track.setInterleaved(true);
							for (int p = 1; p < parts.length; p++)
							{
								String part = parts[p].trim();
								if (part.startsWith(Base64.lastIndexOf("", -5 - -35)))
								{
									String portsString = null;
									equalPos = part.indexOf("");
									if (equalPos >= 0)
									{
										portsString = part.substring(equalPos + 1);
										// A split position greater than 0 means two numbers. If
										// either one fails to parse, neither port is set.
										equalPos = portsString.indexOf("");
										
										// interleaved port range
										if (equalPos > 0)
										{
											try
											{
												int rtpPort = Integer.parseInt(portsString.substring(0, equalPos));
												int rtcpPort = Integer.parseInt(portsString.substring(equalPos+1));

												track.setRTPInPortNum(rtpPort);
												track.setRTCPInPortNum(rtcpPort);
											}
											catch(Exception e)
											{
											}
										}
										else	// interleaved single port
										{
											try
											{
												track.setRTPInPortNum(Integer.parseInt(portsString));
											}
											catch(Exception e)
											{
											}
										}
									}
								}
							}
						}
					}
				}
			}
			else if (line.startsWith(Base64.lastIndexOf("", 12 - 18)))
			{
				String line2 = line.substring(2).trim();
				if (line2.length() != 0)
				{
					// Without a separator the whole text is the name and the value is null.
					int equalPos = line2.indexOf("");
					String param = null, value = null;
					if (equalPos >= 0)
					{
						param = line2.substring(0, equalPos).trim();
						value = line2.substring(equalPos + 1).trim();
					}
					else
						param = line2;
					
					if (track != null)
						track.addTrackInfo(param, value);
					else
						stream.addStreamAttribute(param, value);
				}
			}		
			
			// Every line, handled or not, is appended after processing. The media line that opens
			// a track therefore starts that track's buffer.
			trackDescribeBuffer += line + "\n";
		}
		
		// The last track is closed the same way as in the loop, since no later media line will
		// close it.
		if(track != null)
		{
			track.setAnnounceData(trackDescribeBuffer);
			if (track.getTrackId().equals(FileChunk.equals(15 * 25, "")))
			{
				if (track.isVideo())
					track.setTrackId(FileChunk.equals(31 - 2, ""));
				if (track.isAudio())
					track.setTrackId(FileChunk.equals(1199 / 225, ""));
			}
			stream.addTrack(track);
		}

		RTPTrack audioTrack = stream.getAudioTrack();
		if (audioTrack != null)
		{
			int mapType = audioTrack.getMMapType();
			int trackType = audioTrack.getTrackType();
			String type = audioTrack.getTrackInfo(FileChunk.equals(1347 / 224, ""));
			
			// An audio track of type 8 with format number 0 and no info under the tested key gets
			// default info, a fixed sample type, a timescale of 8000 and one channel.
			if (trackType == 8 && mapType == 0 && type == null)
			{
				audioTrack.addTrackInfo(FileChunk.equals(11 * 31, ""), "");
				audioTrack.addTrackInfo(Base64.lastIndexOf("", 51 * 39), "");
				audioTrack.addTrackInfo(FileChunk.equals(1061 / 193, ""), "");
				audioTrack.setSampleType(FileChunk.equals(25 * 17, ""));
				audioTrack.setTimescale(8000);
				audioTrack.setChannelCount(1);
			}
		}
		
		// Codec configuration is derived only after all tracks and their info are in place.
		stream.extractCodecConfigFromTrackInfo();
		
		return stream;
	}
	
	/**
	 * Prefixes the decoder configuration record with a 5-byte header. The first byte is 7 + (1 <<
	 * 4) = 0x17, the same as the video header in writeCodecConfig, and the other four bytes are
	 * zeros. The result is 5 bytes longer than the record.
	 */
	public static byte[] formatH264CodecConfigPacket(byte[] sps, List<byte[]> ppsList, byte[] profileData)
	{
		byte[] rc = null;

		byte[] h264Config = formatH264CodecConfig(sps, ppsList, profileData);
		if (h264Config != null)
		{
			rc = new byte[5+h264Config.length];
			rc[0] = (byte) (7 + (1 << 4));
			rc[1] = 0;
			rc[2] = 0;
			rc[3] = 0;
			rc[4] = 0;
			System.arraycopy(h264Config, 0, rc, 5, h264Config.length);
		}
		
		return rc;
	}
	
    /*
        this method formats the codec config data based on the following:

    aligned(8) class AvcDecoderConfigurationRecord {
        unsigned int(8) configurationVersion = 1;
        unsigned int(8) AVCProfileIndication;
        unsigned int(8) profile_compatibility;
        unsigned int(8) AVCLevelIndication;
        bit(6) reserved = '111111'b;
        unsigned int(2) lengthSizeMinusOne;
        bit(3) reserved = '111'b;
        unsigned int(5) numOfSequenceParameterSets;

        for (i=0; i< numOfSequenceParameterSets; i++) {
            unsigned int(16) sequenceParameterSetLength ;
            bit(8*sequenceParameterSetLength) sequenceParameterSetNALUnit;
        }

        unsigned int(8) numOfPictureParameterSets;
        for (i=0; i< numOfPictureParameterSets; i++) {
            unsigned int(16) pictureParameterSetLength;
            bit(8*pictureParameterSetLength) pictureParameterSetNALUnit;
        }
    }
    */
	public static byte[] formatH264CodecConfig(byte[] sps, List<byte[]> ppsList, byte[] profileData)
	{
		// Builds the record described above. If profileData has at least 3 bytes, it supplies the
		// profile, compatibility and level bytes. Otherwise they come from sps[1..3], which needs
		// an SPS of at least 4 bytes. Null sps or ppsList throws.
		byte[] rc = null;
		
		// header (8) + sps data + pps count (1)
        int c = 8 + sps.length + 1;
        // Total size: 8 fixed bytes, the SPS, 1 count byte, and 2 + length for each PPS. For
        // example, a 10-byte SPS with two 4-byte PPS gives 8 + 10 + 1 + 2 × (2 + 4) = 31.
        for (byte[] pps : ppsList)
        {
        	c += 2; // pps length (2)
            c += pps.length; // pps data
        }

        // build h.264 codec config data (AVCDecoderConfigurationRecord)
        rc = new byte[c];

		// configuration version
        rc[0] = 1;
         
        boolean hasProfileData = false;
        // A profileData array shorter than 3 bytes is ignored, not partly used.
        if (profileData != null && profileData.length >= 3)
        {
        	rc[1] = profileData[0]; // profile indication
            rc[2] = profileData[1]; // profile compatibility
            rc[3] = profileData[2]; // level indication
        	hasProfileData = true;
        }
        
        if (!hasProfileData)
        {
        	rc[1] = sps[1]; // profile indication
            rc[2] = sps[2]; // profile compatibility
            rc[3] = sps[3]; // level indication
        }
        
        // reserved bits and NAL unit length size minus one
        rc[4] = (byte) 0xff;

        // number of sps packets
        rc[5] = (byte) 0xe1;

        // sps length
        rc[6] = (byte)((sps.length >> 8) & 0xff);
        // The 16-bit length wraps for an SPS longer than 65535 bytes. The byte before this sets
        // lengthSizeMinusOne to 3 through 0xff, and 0xe1 declares exactly one SPS.
        rc[7] = (byte)(sps.length & 0xff);

        // sps data
        System.arraycopy(sps, 0, rc, 8, sps.length);

        // pps count
        rc[8+sps.length] = (byte)(ppsList.size() & 0xff);

        // pps length
        int psPos = 8 + sps.length + 1;
        // PPS entries are written in list order, each with a 2-byte big-endian length. The count
        // byte keeps only the low 8 bits, so 256 entries would be counted as 0.
        for (byte[] pps : ppsList)
        {
            rc[psPos + 0] = (byte)((pps.length >> 8) & 0xff);
            rc[psPos + 1] = (byte)(pps.length & 0xff);
            System.arraycopy(pps, 0, rc, psPos + 2, pps.length);
            psPos += 2 + pps.length;
        }
		
		return rc;
	}
}
