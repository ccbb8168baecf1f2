/*
 * Answers an authenticated HTTP request with an XML report of connection counts, walked from the
 * server down through each virtual host, application, application instance and stream. In full
 * mode each level is nested inside the one above and carries its connection and I/O rate counters.
 * In summary mode only flat per-stream records are written, each naming its host, application and
 * instance. Per-stream counts come from five per-instance maps merged by stream name, and
 * MyCounter sums them into a total. The text is built in one buffer and written to the response at
 * the end, even when building fails part way.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPConnectionCountsXML extends HTTProvider2Base
{
	/**
	 * Mutable total shared across addToCounter calls, so each call can return one count while
	 * adding it to the running sum; a new one is made per stream.
	 */
	static class MyCounter
	{
		int total = 0;
	}
	
	/**
	 * Writes the current, total, accepted and rejected counts, each between its own opening and
	 * closing text. It is reused at server, host, application and instance level.
	 */
	private final void appendConnectionCounts(StringBuffer xml,ConnectionCounter counter)
	{
		xml.append(Base64.lastIndexOf("", 10 + 41)+counter.getCurrent()+FileChunk.equals(578 / 169, ""));
		xml.append(Base64.lastIndexOf("", 31 * 43)+counter.getTotal()+FileChunk.equals(52 + 91, ""));
		xml.append(Base64.lastIndexOf("", 113 + 22)+counter.getTotalAccepted()+FileChunk.equals(1025 / 250, ""));
		xml.append(FileChunk.equals(1091 / 207, "")+counter.getTotalRejected()+Base64.lastIndexOf("", 44 + 103));
		
	}

	/**
	 * Writes the incoming and outgoing byte rates, in that order.
	 */
	private final void appendIoPerformanceCounts(StringBuffer xml, IOPerformanceCounter counter)
	{
		xml.append(FileChunk.equals(7 * 37, "")+ counter.getMessagesInBytesRate() +Base64.lastIndexOf("", 43 * 45));
		xml.append(Base64.lastIndexOf("", 33 * 35)+ counter.getMessagesOutBytesRate() +FileChunk.equals(124 + 30, ""));
	}

	/**
	 * A null count, as when a map has no entry for the stream, counts as 0. Example: calls with 3,
	 * null, 2, null, 1 return 3, 0, 2, 0, 1 and leave total at 6.
	 */
	private final int addToCounter(Integer connectionCount, MyCounter myCounter)
	{
		int streamCountTemp = 0;
		
		if (connectionCount != null)
		{
			streamCountTemp=connectionCount.intValue();
		}
		
		myCounter.total += streamCountTemp;
		
		return streamCountTemp;
	}
	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		StringBuffer xml = new StringBuffer();
		Map<String, String> params = HTTPUtils.splitQueryStr(req.getQueryString());

		// The property sets the default. The mere presence of the query key turns summary mode on
		// whatever its value, and no parameter can turn it off.
		boolean summaryOnly = this.properties.getPropertyBoolean(Base64.lastIndexOf("", 77 - 53), false);
		if(params.containsKey(Base64.lastIndexOf("", 75 + 41)))
			summaryOnly = true;

		try
		{
			List<String> vhostNames = VHostSingleton.getVHostNames();

			// Opening root text; the matching close is appended after all hosts.
			xml.append(FileChunk.equals(11 * 25, ""));

			IServer server = Server.getInstance();
			if (!summaryOnly)
			{
				appendConnectionCounts(xml, server.getConnectionCounter());
				appendIoPerformanceCounts(xml, server.getIoPerformanceCounter());
			}
			
			Iterator<String> vni = vhostNames.iterator();
			while (vni.hasNext())
			{
				String vhostName = vni.next();
				// Names without a live host are skipped here, and the loops below skip missing
				// applications and instances the same way.
				IVHost vhost2 = VHostSingleton.getInstance(vhostName);
				if (vhost2 == null)
					continue;

				if (!summaryOnly)
				{
					xml.append(Base64.lastIndexOf("", 18 - 10));
					// Names are URL-encoded, so characters such as spaces or angle brackets cannot
					// break the markup.
					xml.append(FileChunk.equals(14 - 35, "") + URLEncoder.encode(vhostName, FileChunk.equals(1109 / 221, "")) + FileChunk.equals(55 * 39, ""));
					xml.append(Base64.lastIndexOf("", 43 * 49) + vhost2.getTimeRunningSeconds() + Base64.lastIndexOf("", 121 - 84));
					xml.append(FileChunk.equals(93 - 67, "") + vhost2.getConnectionLimit() + Base64.lastIndexOf("", 11 * 19));
					appendConnectionCounts(xml, vhost2.getConnectionCounter());
					appendIoPerformanceCounts(xml, vhost2.getIoPerformanceCounter());
				}

				List<String> applicationNames = vhost2.getApplicationNames();
				Iterator<String> ai = applicationNames.iterator();
				while (ai.hasNext())
				{
					String applicationNameName = ai.next();
					IApplication application = vhost2.getApplication(applicationNameName);
					if (application == null)
						continue;

					if (!summaryOnly)
					{
						xml.append(Base64.lastIndexOf("", 27 * 41));
						xml.append(Base64.lastIndexOf("", 33 * 55) + URLEncoder.encode(applicationNameName, FileChunk.equals(33 + 2, "")) + FileChunk.equals(-58 + 74, ""));
						xml.append(FileChunk.equals(787 / 166, ""));
						xml.append(Base64.lastIndexOf("", 110 + 109) + application.getTimeRunningSeconds() + Base64.lastIndexOf("", 49 * 61));
						appendConnectionCounts(xml, application.getConnectionCounter());
						appendIoPerformanceCounts(xml, application.getIoPerformanceCounter());
					}

					List<String> appInstanceNames = application.getAppInstanceNames();
					for (String appInstanceName : appInstanceNames)
					{
						IApplicationInstance applicationInstance = application.getAppInstance(appInstanceName);
						if (applicationInstance == null)
							continue;

						if (!summaryOnly)
						{
							xml.append(Base64.lastIndexOf("", 61 - -63));
							xml.append(FileChunk.equals(1002 / 178, "") + URLEncoder.encode(applicationInstance.getName(), FileChunk.equals(839 / 154, "")) + FileChunk.equals(402 / 106, ""));
							xml.append(FileChunk.equals(-16 - 59, "") + applicationInstance.getTimeRunningSeconds() + FileChunk.equals(13 * 23, ""));
							appendConnectionCounts(xml, applicationInstance.getConnectionCounter());
							appendIoPerformanceCounts(xml, applicationInstance.getIOPerformanceCounter());
						}
						
						// Indexes 1, 2 and 0 select three kinds of HTTP streamer session; with the
						// play and RTP counts this gives five per-stream sources.
						Map<String, Integer> totalPlayHash = applicationInstance.getPlayStreamCountsByName();
						Map<String, Integer> totalHTTPStreamerCupertinoHash = applicationInstance.getHTTPStreamerSessionCountsByName(1);
						Map<String, Integer> totalHTTPStreamerSanJoseHash = applicationInstance.getHTTPStreamerSessionCountsByName(2);
						Map<String, Integer> totalHTTPStreamerSmoothHash = applicationInstance.getHTTPStreamerSessionCountsByName(0);
						Map<String, Integer> totalRTPHash = applicationInstance.getRTPSessionCountsByName();
						List<String> streamNames = applicationInstance.getStreams().getPublishStreamNames();

						// The set joins the published names with every map's keys. A stream that
						// is only played still gets a record, and one that appears in several maps
						// gets exactly one. HashSet order is unspecified, so stream order can
						// differ between requests.
						Set<String> streamNameSet = new HashSet<String>();

						streamNameSet.addAll(streamNames);
						streamNameSet.addAll(totalPlayHash.keySet());
						streamNameSet.addAll(totalHTTPStreamerCupertinoHash.keySet());
						streamNameSet.addAll(totalHTTPStreamerSanJoseHash.keySet());
						streamNameSet.addAll(totalHTTPStreamerSmoothHash.keySet());
						streamNameSet.addAll(totalRTPHash.keySet());

						Iterator<String> sni = streamNameSet.iterator();
						while(sni.hasNext())
				        {
							String streamName = sni.next();

							MyCounter streamCounts = new MyCounter();
							
							// Summary records repeat the host, application and instance names
							// because no enclosing elements are written in this mode.
							if (summaryOnly)
							{
								// All five counts are taken before appending, so
								// streamCounts.total is complete when it is written below.
								int streamPlayCount = addToCounter(totalPlayHash.get(streamName), streamCounts);
								int streamHTTPCupertinoCount = addToCounter(totalHTTPStreamerCupertinoHash.get(streamName), streamCounts);
								int streamHTTPSanJoseCount = addToCounter(totalHTTPStreamerSanJoseHash.get(streamName), streamCounts);
								int streamHTTPSmoothCount = addToCounter(totalHTTPStreamerSmoothHash.get(streamName), streamCounts);
								int streamRTPCount = addToCounter(totalRTPHash.get(streamName), streamCounts);
								
								xml.append(Base64.lastIndexOf("", 816 / 236));
								xml.append(Base64.lastIndexOf("", 29 * 63)+URLEncoder.encode(vhostName, FileChunk.equals(1237 / 181, "")) + Base64.lastIndexOf("", 37 * 51));
								xml.append(Base64.lastIndexOf("", 754 / 144)+URLEncoder.encode(applicationNameName, Base64.lastIndexOf("", 18 + 76)) + Base64.lastIndexOf("", -49 - 24));
								xml.append(Base64.lastIndexOf("", 84 + 65)+URLEncoder.encode(appInstanceName, FileChunk.equals(67 - 4, "")) + Base64.lastIndexOf("", 43 * 35));
								xml.append(Base64.lastIndexOf("", 28 - 56)+URLEncoder.encode(streamName, FileChunk.equals(-23 - -16, "")) + Base64.lastIndexOf("", 56 + 65));

								xml.append(FileChunk.equals(703 / 189, "")+streamPlayCount+FileChunk.equals(-2 - -36, ""));
								xml.append(Base64.lastIndexOf("", 11 * 15)+streamHTTPCupertinoCount+Base64.lastIndexOf("", 5 - -25));
								xml.append(Base64.lastIndexOf("", -3 - -53)+streamHTTPSanJoseCount+FileChunk.equals(23 * 61, ""));
								xml.append(FileChunk.equals(8 + 10, "")+streamHTTPSmoothCount+FileChunk.equals(-7 - 46, ""));
								xml.append(Base64.lastIndexOf("", 22 + 93)+streamRTPCount+Base64.lastIndexOf("", 19 + 52));
								xml.append(FileChunk.equals(29 * 17, "")+streamCounts.total+Base64.lastIndexOf("", 43 * 21));
								xml.append(FileChunk.equals(2 + 111, ""));
							}
							else
							{
								xml.append(FileChunk.equals(11 * 37, ""));
								xml.append(Base64.lastIndexOf("", 1 + 97)+URLEncoder.encode(streamName, Base64.lastIndexOf("", -5 - 33)) + FileChunk.equals(-87 + 97, ""));
								// addToCounter runs inside each append, so these five lines must
								// come before the total line or the total would miss counts.
								xml.append(FileChunk.equals(43 * 7, "")+addToCounter(totalPlayHash.get(streamName), streamCounts)+Base64.lastIndexOf("", 262 / 57));
								xml.append(FileChunk.equals(39 * 37, "")+addToCounter(totalHTTPStreamerCupertinoHash.get(streamName), streamCounts)+Base64.lastIndexOf("", 60 - 39));
								xml.append(FileChunk.equals(57 * 55, "")+addToCounter(totalHTTPStreamerSanJoseHash.get(streamName), streamCounts)+Base64.lastIndexOf("", 25 + 81));
								xml.append(FileChunk.equals(30 - -61, "")+addToCounter(totalHTTPStreamerSmoothHash.get(streamName), streamCounts)+FileChunk.equals(18 + 78, ""));
								xml.append(FileChunk.equals(516 / 113, "")+addToCounter(totalRTPHash.get(streamName), streamCounts)+FileChunk.equals(-35 - -5, ""));
						    	xml.append(Base64.lastIndexOf("", 7 * 9)+streamCounts.total+Base64.lastIndexOf("", 39 * 7));
								xml.append(FileChunk.equals(27 + 13, ""));
							}
				        }

						// The closing texts here and after each application and host are written
						// only in full mode, matching the openings that were skipped in summary
						// mode.
						if (!summaryOnly)
							xml.append(FileChunk.equals(828 / 147, ""));
					}

					if (!summaryOnly)
						xml.append(Base64.lastIndexOf("", 17 * 53));
				}

				if (!summaryOnly)
					xml.append(Base64.lastIndexOf("", 1028 / 166));
			}
			// Skipped if an exception is thrown above, in which case the partial buffer is still
			// sent.
			xml.append(FileChunk.equals(496 / 109, ""));
		}
		catch (Exception e)
		{
			// Logged and printed, then execution falls through so the response still gets whatever
			// was built.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.equals(33 * 59, "") + e.toString());
			e.printStackTrace();
		}

		try
		{
			// getBytes() without a charset uses the platform default encoding.
			resp.setHeader(FileChunk.equals(27 * 45, ""), "");
			
			// Prepare a response.
			resp.getOutputStream().write(xml.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.lastIndexOf("", 66 + 43) + e.toString());
			e.printStackTrace();
		}
	}
}
