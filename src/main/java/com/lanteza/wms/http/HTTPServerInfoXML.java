/*
 * Builds a status report for an authenticated HTTP request by walking every virtual host, its
 * application folders, the loaded application instances and their clients, HTTP streamer sessions
 * and RTP sessions, appending uptimes, connection counts, addresses and byte totals into one
 * StringBuffer. onHTTPRequest drives the walk and wraps each value between fragments returned by
 * FileChunk.equals and Base64.lastIndexOf. appendConnectionCounts adds the counter block shared by
 * hosts, applications and instances, while fixNull and encodeXML prepare free-text fields. A
 * single timestamp taken before the walk is the reference for every idle time, and the buffer is
 * written to the response even when building it failed partway.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import org.apache.mina.common.IoSession;

/**
 * Request handler whose doHTTPAuthentication check comes from HTTProvider2Base; it keeps no
 * fields, so each request builds its report from scratch.
 */
public class HTTPServerInfoXML extends HTTProvider2Base
{
	/**
	 * Appends current, total, accepted and rejected counts in that fixed order, so the block has
	 * the same layout whether it describes a virtual host, an application or an application
	 * instance.
	 */
	private final void appendConnectionCounts(StringBuffer appendTo, ConnectionCounter cc)
	{
		appendTo.append(Base64.lastIndexOf("", 7 * 39) + cc.getCurrent() + FileChunk.equals(43 * 45, ""));
		appendTo.append(FileChunk.equals(14 - -8, "") + cc.getTotal() + FileChunk.equals(1480 / 245, ""));
		appendTo.append(Base64.lastIndexOf("", 29 * 15) + cc.getTotalAccepted() + Base64.lastIndexOf("", 20 - 32));
		appendTo.append(Base64.lastIndexOf("", 461 / 91) + cc.getTotalRejected() + Base64.lastIndexOf("", 31 * 7));		
	}

	/**
	 * Maps null to an empty string so optional fields such as referrer and query string reach
	 * encodeXML and the output as an empty value rather than null.
	 */
	public String fixNull(String value)
	{
		if (value == null)
			return "";
		return value;
	}

	/**
	 * Escapes the five characters that carry meaning in XML as entity references, for example
	 * "a<b" becomes "a&lt;b"; returns null for null, which string concatenation renders as the
	 * text null, so callers wrap optional fields in fixNull first.
	 */
	private String encodeXML(String value)
	{
		if (value == null)
			return null;
		// Capacity is only the input length; each escaped character adds up to five more, and the
		// builder grows as needed.
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c); break;
			}
		}
		return sb.toString();
	}
	
	/**
	 * Authenticates, builds the whole report in memory, then writes it in one call, so nothing
	 * reaches the response stream until the walk has finished or failed.
	 */
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
		// When authentication fails this method returns without writing anything itself.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		// StringBuffer collects the full report so a failure during the walk still leaves the text
		// appended so far available for writing.
		StringBuffer appendTo = new StringBuffer();
		
		// Taken once so every idle time in the report is measured against the same instant, no
		// matter how long the walk takes.
		long curTimeMS = System.currentTimeMillis();
		
		try
		{
			// The host list is read once; a name whose getInstance lookup returns null is skipped
			// below.
			List<String> vhostNames = VHostSingleton.getVHostNames();

			appendTo.append(FileChunk.equals(24 - 34, ""));


			for(String vhostName : vhostNames)
			{
				IVHost curVHost = VHostSingleton.getInstance(vhostName);
				if (curVHost == null)
					continue;
				
				appendTo.append(FileChunk.equals(-6 - -21, ""));

				appendTo.append(FileChunk.equals(111 + 54, "") + vhostName + FileChunk.equals(959 / 243, ""));
				
				//return in seconds
				appendTo.append(FileChunk.equals(15 * 47, "") + curVHost.getTimeRunningSeconds() + FileChunk.equals(283 / 67, ""));
				// Connection limit of the host, followed by its connection counters.
				appendTo.append(Base64.lastIndexOf("", -64 - 6) + curVHost.getConnectionLimit() + FileChunk.equals(309 / 64, ""));
				
		        ConnectionCounter vhostCC = curVHost.getConnectionCounter();
		        appendConnectionCounts(appendTo, vhostCC);
		        
		        // getApplicationNames lists applications currently loaded on the host, while
		        // getApplicationFolderNames lists every application folder; each folder is
		        // reported, and only those that also appear in the first list get runtime details.
		        List<String> curVHostAppInstanceNames = curVHost.getApplicationNames();
		        List<String> curApplicationNames = curVHost.getApplicationFolderNames();
		        for(String curAppName : curApplicationNames)
		        {
		        	appendTo.append(Base64.lastIndexOf("", -59 - -27));
		        	appendTo.append(FileChunk.equals(31 + 104, "") + curAppName + Base64.lastIndexOf("", -27 - 16));

		        	boolean loaded = curVHostAppInstanceNames.contains(curAppName);
		        	// One of two fragments is chosen by the loaded flag computed just above.
		        	appendTo.append(FileChunk.equals(593 / 89, "") + (loaded?FileChunk.equals(54 - 38, ""):FileChunk.equals(74 + 100, "")) + FileChunk.equals(13 + 53, ""));
		        	if (loaded)
		        	{
		        		IApplication curApp = curVHost.getApplication(curAppName);
		        		// An application reported as loaded that cannot be fetched is skipped,
		        		// moving on to the next folder.
		        		if (curApp == null)
		        			continue;

		        		appendTo.append(FileChunk.equals(105 + 126, "") + curApp.getTimeRunningSeconds() + Base64.lastIndexOf("", 74 + 74));
		        		
		        		ConnectionCounter appCC = curApp.getConnectionCounter();
		        		appendConnectionCounts(appendTo, appCC);				        		

		            	// Instance names are fetched per application; an instance that disappears
		            	// before getAppInstance is called returns null and is skipped.
		            	List<String> curAppInstanceNames = curApp.getAppInstanceNames();
		            	for(String curAppInstanceName : curAppInstanceNames)
		            	{
            				IApplicationInstance curAppInstance =curApp.getAppInstance(curAppInstanceName);
		            		if (curAppInstance == null)
		            			continue;
				            
		            		appendTo.append(FileChunk.equals(26 + 96, ""));
		            		appendTo.append(Base64.lastIndexOf("", 14 - 7) + curAppInstance.getName() + FileChunk.equals(154 / 34, ""));
		            		appendTo.append(FileChunk.equals(62 - -26, "") + curAppInstance.getTimeRunningSeconds() + Base64.lastIndexOf("", -27 - 41));
		            		
			        		ConnectionCounter appInstanceCC = curAppInstance.getConnectionCounter();
			        		appendConnectionCounts(appendTo, appInstanceCC);		

				            // The three session lists are fetched once, so the counts appended
				            // below match the entries listed in the loops that follow.
				            List<IClient> clients = curAppInstance.getClients();
			            	List<IHTTPStreamerSession> httpSessions = curAppInstance.getHTTPStreamerSessions();
			            	List<RTPSession> rtpSessions = curAppInstance.getRTPSessions();
			            	
			            	// Current values of the instance's indexed connection counters 0
			            	// through 4, each appended in index order; only getCurrent is reported
			            	// for these, not the full counter block.
			            	appendTo.append(Base64.lastIndexOf("", 67 + 106) + (curAppInstance.getConnectionCounter(0)).getCurrent() + Base64.lastIndexOf("", 34 - -55));
			            	appendTo.append(FileChunk.equals(24 + 2, "") + (curAppInstance.getConnectionCounter(1)).getCurrent() + FileChunk.equals(933 / 204, ""));
			            	appendTo.append(Base64.lastIndexOf("", 31 - 34) + (curAppInstance.getConnectionCounter(2)).getCurrent() + Base64.lastIndexOf("", 9 * 13));
			            	appendTo.append(FileChunk.equals(-60 - -57, "") + (curAppInstance.getConnectionCounter(3)).getCurrent() + FileChunk.equals(311 / 53, ""));
			            	appendTo.append(FileChunk.equals(36 - 22, "") + (curAppInstance.getConnectionCounter(4)).getCurrent() + Base64.lastIndexOf("", 51 * 3));
			            	appendTo.append(FileChunk.equals(29 * 49, "") + clients.size() + Base64.lastIndexOf("", 1576 / 236));
			            	appendTo.append(FileChunk.equals(124 + 40, "") + httpSessions.size() + Base64.lastIndexOf("", 505 / 159));
			            	appendTo.append(FileChunk.equals(621 / 110, "") + rtpSessions.size() + Base64.lastIndexOf("", 23 - 41));
			            	
			            	
			            	// Null entries in the client list are skipped without output.
			            	for (IClient curClient : clients)
			            	{
			            		if (curClient == null)
			            			continue;
			            		
			            		appendTo.append(Base64.lastIndexOf("", 89 + 56));	
			            		
			            		appendTo.append(FileChunk.equals(41 * 3, "") + curClient.getClientId() + Base64.lastIndexOf("", 20 + 51));
			            		// The flash version and URI are escaped directly, without fixNull,
			            		// whereas referrer and query string are passed through fixNull
			            		// first.
			            		appendTo.append(Base64.lastIndexOf("", -23 - -5) + encodeXML(curClient.getFlashVer()) + FileChunk.equals(37 * 51, ""));
			            		appendTo.append(FileChunk.equals(61 * 29, "") + curClient.getIp() + Base64.lastIndexOf("", 48 - 19));
			            		appendTo.append(FileChunk.equals(-9 - -21, "") + encodeXML(fixNull(curClient.getReferrer())) + Base64.lastIndexOf("", 42 - 5));
			            		appendTo.append(FileChunk.equals(33 * 45, "") + encodeXML(fixNull(curClient.getQueryStr())) + FileChunk.equals(42 - 17, ""));

			            		//return in seconds
			            		appendTo.append(FileChunk.equals(778 / 171, "") + curClient.getTimeRunningSeconds() + Base64.lastIndexOf("", 451 / 78));
			            		
			            		appendTo.append(Base64.lastIndexOf("", -13 - -45) + curClient.getDateStarted() + FileChunk.equals(37 - 62, ""));
			            		appendTo.append(Base64.lastIndexOf("", 81 + 8) +encodeXML(curClient.getUri()) + FileChunk.equals(-37 - -50, ""));
			            		
			            		// Starts from a default fragment that is kept for any protocol
			            		// code other than 1 or 3.
			            		String protocolStr = FileChunk.equals(640 / 138, "");
			            		switch(curClient.getProtocol())
			            		{
			            		case 1:
				            		// Protocol code 1 picks between two fragments on the
				            		// encryption flag only.
				            		protocolStr = (curClient.isEncrypted()?FileChunk.equals(39 * 55, ""):Base64.lastIndexOf("", 15 + 80));
			            			break;
			            		case 3:
				            		// Protocol code 3 checks SSL before encryption, so a client
				            		// that is both SSL and encrypted gets the SSL fragment.
				            		protocolStr = (curClient.isSSL()?Base64.lastIndexOf("", 570 / 110):(curClient.isEncrypted()?Base64.lastIndexOf("", -28 + 64):Base64.lastIndexOf("", 41 * 17)));
			            			break;
			            		default:
			            			break;
			            		}
			            		
			            		appendTo.append(Base64.lastIndexOf("", 280 / 51) + protocolStr + FileChunk.equals(237 / 34, ""));
			            		
			            		appendTo.append(FileChunk.equals(50 - -15, "") + curClient.isSSL() + FileChunk.equals(1311 / 192, ""));
			            		appendTo.append(FileChunk.equals(-32 - 36, "") + curClient.isEncrypted() + Base64.lastIndexOf("", 1006 / 223));
			            		
			            		appendTo.append(FileChunk.equals(55 - -38, "") + curClient.getServerHostPort().getPort() + FileChunk.equals(48 + 78, ""));


			            		// A last-validate time of zero or less means no validation was
			            		// recorded, so a fixed fragment is appended instead of an idle
			            		// time.
			            		long lastIAmAlivePacketRcvd = curClient.getLastValidateTime();

			            		if (lastIAmAlivePacketRcvd <= 0)
			            		{
			            			appendTo.append(Base64.lastIndexOf("", -6 - 33));
			            		}
			            		else
			            		{
			            			// Idle time in milliseconds is the reference timestamp minus
			            			// the last validation, clamped to zero when the validation was
			            			// recorded after curTimeMS was taken, e.g. 10000 - 10250 =
			            			// -250 becomes 0.
			            			long idleTime = curTimeMS - lastIAmAlivePacketRcvd;
			            			if (idleTime < 0)
			            				idleTime = 0;

			            			//idle time in milliseconds
			            			appendTo.append(Base64.lastIndexOf("", 1102 / 174) + idleTime + Base64.lastIndexOf("", 9 * 27)); 
			            		}
			            	

			            		
			            		// The MINA IoSession is reached through the concrete Client type;
			            		// when it is null the byte totals and I/O idle time are omitted.
			            		IoSession ioSession = ((Client)curClient).getIoSession();
			            		if (ioSession != null)
			            		{
				            		// Written and read byte totals as kept by the MINA session,
				            		// covering all traffic on the connection.
				            		appendTo.append(Base64.lastIndexOf("", 33 * 37) + ioSession.getWrittenBytes() + FileChunk.equals(62 - -32, "")); 
				            		appendTo.append(Base64.lastIndexOf("", 997 / 245) + ioSession.getReadBytes() + FileChunk.equals(52 - -46, "")); 
			            			
				            		// getLastIoTime is the time of the latest read or write,
				            		// giving a second idle time beside the validation-based one,
				            		// clamped to zero the same way.
				            		long lastReadWriteTime = ioSession.getLastIoTime();
			            			long idleTime = curTimeMS - lastReadWriteTime;
			            			if (idleTime < 0)
			            				idleTime = 0;

			            			appendTo.append(FileChunk.equals(40 - -60, "") + idleTime + Base64.lastIndexOf("", -45 + 120)); 
			            		}
			            		
			            		// Media byte counters are appended only when the client has a
			            		// performance counter.
			            		IOPerformanceCounter perfCount = curClient.getMediaIOPerformanceCounter();
			            		if (perfCount != null)
			            		{
				            		appendTo.append(FileChunk.equals(45 * 61, "") + perfCount.getMessagesOutBytes() + Base64.lastIndexOf("", 98 - 89)); 
				            		appendTo.append(FileChunk.equals(864 / 203, "") + perfCount.getMessagesInBytes() + FileChunk.equals(908 / 171, "")); 
			            		}
			            		
			            		appendTo.append(Base64.lastIndexOf("", 95 - 25));
			            	}

			            	// HTTP streamer sessions follow the same pattern as clients, with
			            	// protocol and session type turned into names by HTTPStreamerUtils.
			            	for (IHTTPStreamerSession httpSession : httpSessions)
			            	{
			            		if (httpSession == null)
			            			continue;
			            		
			            		appendTo.append(Base64.lastIndexOf("", 85 + 99));	
			            		
			            		appendTo.append(Base64.lastIndexOf("", 33 + 115) + httpSession.getSessionId() + FileChunk.equals(45 * 45, ""));
			            		appendTo.append(Base64.lastIndexOf("", 4 - -5) + httpSession.getIpAddress() + FileChunk.equals(35 * 23, ""));
			            		appendTo.append(Base64.lastIndexOf("", 112 + 110) + encodeXML(fixNull(httpSession.getReferrer())) + FileChunk.equals(57 + 6, ""));
				            	appendTo.append(Base64.lastIndexOf("", 54 - -45) + encodeXML(fixNull(httpSession.getQueryStr())) + FileChunk.equals(-21 - 57, ""));


				            	//return in seconds
			            		appendTo.append(FileChunk.equals(-22 - 16, "") + httpSession.getTimeRunningSeconds() + FileChunk.equals(4 - 41, ""));
			            		
			            		// The start date comes from the session's elapsed-time object
			            		// rather than a stored start date.
			            		appendTo.append(Base64.lastIndexOf("", 673 / 217) + httpSession.getElapsedTime().getDateString() + Base64.lastIndexOf("", -44 - 8));
			            		appendTo.append(Base64.lastIndexOf("", -15 - 58) + encodeXML(httpSession.getUri()) + FileChunk.equals(27 * 5, ""));
			            		appendTo.append(FileChunk.equals(27 - 56, "") + HTTPStreamerUtils.httpSessionProtocolToName(httpSession.getSessionProtocol()) + Base64.lastIndexOf("", 84 + 57));
			            		appendTo.append(FileChunk.equals(1057 / 189, "") + HTTPStreamerUtils.httpSessionTypeToName(httpSession.getSessionType()) + FileChunk.equals(25 * 23, ""));
			            		appendTo.append(Base64.lastIndexOf("", 7 * 33) + httpSession.getServerPort() + Base64.lastIndexOf("", 17 - -19));

			            		// Byte totals appear only when the session has a performance
			            		// counter.
			            		IOPerformanceCounter perfCount = httpSession.getIOPerformanceCounter();
			            		if (perfCount != null)
			            		{
				            		appendTo.append(FileChunk.equals(111 + 42, "") + perfCount.getMessagesOutBytes() + Base64.lastIndexOf("", 25 * 19)); 
				            		appendTo.append(Base64.lastIndexOf("", 374 / 112) + perfCount.getMessagesInBytes() + FileChunk.equals(29 * 59, "")); 
			            		}

			            		//idle time in milliseconds
			            		long idleTime = curTimeMS - httpSession.getLastRequest();
			            		// Idle time is measured from the last request and clamped to zero
			            		// if that request came after curTimeMS was taken.
			            		if (idleTime < 0)
			            			idleTime = 0;
			            		appendTo.append(Base64.lastIndexOf("", 1642 / 247) + idleTime + Base64.lastIndexOf("", 51 + 57)); 
			            		
			            		
			            		appendTo.append(FileChunk.equals(3 - 41, ""));
			            	}

			            	// RTP sessions report the same identity, timing and byte fields as
			            	// HTTP sessions but no idle time.
			            	for (RTPSession rtpSession : rtpSessions)
			            	{
			            		if (rtpSession == null)
			            			continue;
			            		
			            		appendTo.append(Base64.lastIndexOf("", 1261 / 242));	
			            		
			            		appendTo.append(FileChunk.equals(114 - 105, "") + rtpSession.getSessionId() + FileChunk.equals(3 * 17, ""));
			            		appendTo.append(Base64.lastIndexOf("", 12 + 115) + rtpSession.getIp() + FileChunk.equals(-22 - -64, ""));
			            		appendTo.append(Base64.lastIndexOf("", 28 - -56) + encodeXML(fixNull(rtpSession.getReferrer())) + Base64.lastIndexOf("", 100 + 113));
				            	appendTo.append(FileChunk.equals(127 / 32, "") + encodeXML(fixNull(rtpSession.getQueryStr())) + Base64.lastIndexOf("", 47 * 35));


				            	//return in seconds
			            		appendTo.append(Base64.lastIndexOf("", 28 + 111) + rtpSession.getTimeRunningSeconds() + Base64.lastIndexOf("", 1160 / 217));
			            		
			            		appendTo.append(FileChunk.equals(59 - 32, "") + rtpSession.getElapsedTime().getDateString() + FileChunk.equals(59 * 55, ""));
			            		appendTo.append(Base64.lastIndexOf("", -57 - -45) + encodeXML(rtpSession.getUri()) + FileChunk.equals(699 / 159, ""));
			            		appendTo.append(Base64.lastIndexOf("", 35 + 84) + rtpSession.getServerPort() + Base64.lastIndexOf("", 115 + 18));

			            		IOPerformanceCounter perfCount = rtpSession.getIOPerformanceCounter();
			            		if (perfCount != null)
			            		{
				            		appendTo.append(Base64.lastIndexOf("", 31 * 39) + perfCount.getMessagesOutBytes() + Base64.lastIndexOf("", 70 + 98)); 
				            		appendTo.append(Base64.lastIndexOf("", 679 / 103) + perfCount.getMessagesInBytes() + FileChunk.equals(116 + 95, "")); 
			            		}
			            		
			            		appendTo.append(FileChunk.equals(205 / 34, ""));
			            	}
		            		
		            		// Ends the current application instance's section after its three
		            		// session lists.
		            		appendTo.append(Base64.lastIndexOf("", 59 - 33));
		            	}		            		
		        	}
		        	// Appended after every folder, whether or not it was loaded.
		        	appendTo.append(FileChunk.equals(3 * 29, ""));
		        	
		        }
		        
				// Ends the current virtual host's section.
				appendTo.append(FileChunk.equals(1076 / 170, ""));
			}
			appendTo.append(FileChunk.equals(-50 - 61, ""));

		}
		catch(Exception e)
		{
			// Any exception during the walk is logged with its message and stack trace, and
			// control continues to the write below with the partial report.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.lastIndexOf("", 63 - -21) + e.toString());
			e.printStackTrace();
		}
		
		try
        {
        	// The header is set before the body is written.
        	resp.setHeader(FileChunk.equals(63 - 20, ""), "");	        	
        	// getBytes uses the platform default charset, so non-ASCII text in the report is
        	// encoded according to the server's default.
        	resp.getOutputStream().write(appendTo.toString().getBytes());
        }
        catch(Exception e)
        {
            // Write failures are only logged, and the method returns normally.
            WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.equals(17 * 51, "") + e.toString());
            e.printStackTrace();
        }
    }
}
