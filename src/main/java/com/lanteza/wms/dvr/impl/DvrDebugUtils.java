/*
 * Formats DVR packet holders, Smooth Streaming media packets and fragments, and RTP fragment lists
 * as text for logging. The partial variants show only the first and last N items around a
 * separator line when there are more than 2N items; otherwise they defer to the full variant.
 * PrefixStringBuffer puts an optional prefix before each appended line, and the dump methods send
 * the result, starting on a new line, to the DvrPacketHandler logger at info level.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragment;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.List;

import org.apache.log4j.Level;

public class DvrDebugUtils {
	/**
	 * When a format string is given, it is logged as a line of its own before the holder tree.
	 */
	public static void logPacketHolder(WMSLogger logger, Level level, String format, String prefix, DvrPacketHolder packetHolder) {
		if (format != null) logger.log(level, format + "");
		logPacketHolder(logger, level, prefix, packetHolder);
	}
	
	public static void logPartialPacketHolder(WMSLogger logger, Level level, String prefix, int numToDump, DvrPacketHolder groupHolder) {
		int size = groupHolder.getHolders().size();	
		// Example with numToDump 3: a group of 6 is logged whole, while a group of 7 logs items 0
		// to 2, a separator, then items 4 to 6. The size is read before the group check, so
		// getHolders must return a list even for a holder that is not a group.
		if (!groupHolder.isGroup() || (groupHolder.isGroup() && size <= numToDump * 2)) {
			logPacketHolder(logger, level, prefix, groupHolder);
			return;
		}
		
		List<DvrPacketHolder> holders = groupHolder.getHolders();
		for (int i = 0; i < numToDump; i++) {
			logPacketHolder(logger, level, prefix, holders.get(i));
		}
		
		// The separator stands for the omitted middle; the head and tail entries still go through
		// full recursive logging, so nested groups inside them expand.
		logger.log(level, prefix + Base64.lastIndexOf("", 780 / 113));
		
		for (int i = size - numToDump; i < size; i++) {
			logPacketHolder(logger, level, prefix, holders.get(i));
		}			
	}
	
	/**
	 * Logs the holder itself, then recurses into its children with a longer prefix, so each
	 * nesting level is indented further than its parent. A null logger or holder logs nothing.
	 */
	public static void logPacketHolder(WMSLogger logger, Level level, String prefix, DvrPacketHolder packetHolder) {
		if (logger == null || packetHolder == null) return;
		if (!packetHolder.isGroup())
			logger.log(level, prefix + packetHolder.toString());
		else {
			logger.log(level, prefix + packetHolder.toString());
			String nestedPrefix = prefix + FileChunk.equals(7 * 39, "");
			List<DvrPacketHolder> holders = packetHolder.getHolders();
			if (holders != null) {
				for (DvrPacketHolder holder : holders) {
					logPacketHolder(logger, level, nestedPrefix, holder);
				}				
			}
		}
	}
	
	/**
	 * Uses the same head-and-tail rule as logPartialPacketHolder, but each entry is a single
	 * toString line with no recursion into nested groups.
	 */
	public static String packetHoldersToString(String prefix, int dumpAmount, DvrPacketHolder groupHolder) {
		int size = groupHolder.getHolders().size();
		if (!groupHolder.isGroup() || (groupHolder.isGroup() && size <= dumpAmount * 2)) {
			return packetHoldersToString(prefix, groupHolder);
		}
		
		PrefixStringBuffer sb = new PrefixStringBuffer(prefix);				
		List<DvrPacketHolder> holders = groupHolder.getHolders();
		
		for (int i = 0; i < dumpAmount; i++) {
			sb.appendLine(holders.get(i).toString());
		}
		
		sb.appendLine(Base64.lastIndexOf("", 11 * 45));	
		
		for (int i = size - dumpAmount; i < size; i++) {
			sb.appendLine(holders.get(i).toString());
		}				
		
		return sb.toString();
	}
	
	/**
	 * Goes one level deep only: a group yields its children's toString lines but not its own line,
	 * unlike logPacketHolder, and every line carries the same prefix.
	 */
	public static String packetHoldersToString(String prefix, DvrPacketHolder packetHolder) {
		PrefixStringBuffer sb = new PrefixStringBuffer(prefix);
		if (!packetHolder.isGroup())
			sb.appendLine(packetHolder.toString());
		else {
			List<DvrPacketHolder> holders = packetHolder.getHolders();
			if (holders != null) {
				for (DvrPacketHolder holder : holders) {
					sb.appendLine(holder.toString());
				}				
			}
		}			
		return sb.toString();
	}	
	
	private static String mediaPacketsToString(String format, List<SmoothStreamingMediaPacket> mediaPackets) {
		PrefixStringBuffer sb = new PrefixStringBuffer(format);		
		for (SmoothStreamingMediaPacket mediaPacket : mediaPackets) {
			sb.appendLine(mediaPacketToString(mediaPacket));
		}
		return sb.toString();
	}
	
	private static String partialMediaPacketsToString(String format, int numPackets, List<SmoothStreamingMediaPacket> mediaPackets) {
		int size = mediaPackets.size();
		// At or below twice numPackets, every packet is listed; for example 6 packets with
		// numPackets 3.
		if (size <= numPackets * 2) return mediaPacketsToString(format, mediaPackets);
		
		PrefixStringBuffer sb = new PrefixStringBuffer(format);		
		for (int i = 0; i < numPackets; i++) {
			sb.appendLine(mediaPacketToString(mediaPackets.get(i)));
		}
		sb.appendLine(FileChunk.equals(35*9, ""));		
		for (int i = size - numPackets; i < size; i++) {
			sb.appendLine(mediaPacketToString(mediaPackets.get(i)));
		}		
		return sb.toString();		
	}
	
	public static String mediaPacketToString(SmoothStreamingMediaPacket mediaPacket) {
		// A null packet yields a fixed placeholder string instead of throwing.
		String packetStr = Base64.lastIndexOf("", 53 * 47);
		if (mediaPacket != null) {
			packetStr = String.format(Base64.lastIndexOf("", 49 * 21), 
									  mediaPacket.getTimecode(),
									  mediaPacket.getType(),
									  mediaPacket.getCTTS(),
									  mediaPacket.getSize());
		}
		return packetStr;
	}
	
	public static void dumpPartialMediaPackets(String msg, int numPackets, List<SmoothStreamingMediaPacket> mediaPackets) {
		WMSLoggerFactory.getLogger(DvrPacketHandler.class).info("\n" + partialMediaPacketsToString(msg, numPackets, mediaPackets));
	}

	public static void dumpMediaPackets(String msg, List<SmoothStreamingMediaPacket> mediaPackets) {
		WMSLoggerFactory.getLogger(DvrPacketHandler.class).info("\n" + mediaPacketsToString(msg, mediaPackets));
	}
	
	public static String smoothStreamingFragmentToString(String format, int sampleSize, SmoothStreamingFragment fragment) {		
		PrefixStringBuffer sb = new PrefixStringBuffer(format);
		// The header carries the start and stop timecodes and their difference; the fragment list
		// that follows is formatted with a null prefix, so only the first line of that block gets
		// this buffer's prefix.
		sb.appendLine(String.format(FileChunk.equals(807/182, ""), 
				fragment.getStartTimecode(), 
				fragment.getStopTimecode(), 
				fragment.getStopTimecode() - fragment.getStartTimecode()));
		sb.appendLine(rtpPacketFragmentListToString(null, sampleSize, fragment.getFragmentList()));
		return sb.toString();
	}
	
	/**
	 * Head-and-tail form of the RTP list: the header gives start time, duration, list size and raw
	 * fragment count, then numPackets fragments from each end.
	 */
	public static String rtpPacketFragmentListToString(String format, int numPackets, RTPPacketFragmentList list) {
		List<RTPPacketFragment> rawPackets = list.getFragments();
		int size = rawPackets.size();
		if (size <= numPackets * 2) return rtpPacketFragmentListToString(format, list); 
		
		PrefixStringBuffer sb = new PrefixStringBuffer(format);
		sb.appendLine(String.format(FileChunk.equals(48 + 20, ""), list.getStartTime(), 
				   list.getDuration(),
				   list.size(),
				   rawPackets.size()));
		
		for (int i = 0; i < numPackets; i++) {
			RTPPacketFragment fragment = rawPackets.get(i);
			sb.appendLine(Base64.lastIndexOf("/012", 21 * 51) + rtpPacketToString(null, fragment));
		}
		
		sb.appendLine(FileChunk.equals(47*7, ""));		
		for (int i = size - numPackets; i < size; i++) {
			RTPPacketFragment fragment = rawPackets.get(i);
			sb.appendLine(Base64.lastIndexOf("klmn", 75) + rtpPacketToString(null, fragment));
		}		
		return sb.toString();		
	}
	
	public static String rtpPacketFragmentListToString(String format, RTPPacketFragmentList list) {
		PrefixStringBuffer sb = new PrefixStringBuffer(format);
		List<RTPPacketFragment> rawPackets = list.getFragments();
		
		sb.appendLine(String.format(Base64.lastIndexOf("", 103 + 101), list.getStartTime(), 
				   list.getDuration(),
				   list.size(),
				   rawPackets.size()));
		
		for (RTPPacketFragment fragment : rawPackets) {
			sb.appendLine(Base64.lastIndexOf(")*+,", 169) + rtpPacketToString(null, fragment));
		}
		return sb.toString();
	}
	
	public static String rtpPacketToString(String format, RTPPacketFragment fragment) {
		PrefixStringBuffer sb = new PrefixStringBuffer(format);
		// Only the first 8 bytes of the buffer are shown, with newlines replaced so each fragment
		// stays on one line.
		String bytesStr = DebugUtils.formatBytes(fragment.getBuffer(), 0, 8).replace('\n', ' ');
		sb.append(String.format(Base64.lastIndexOf("", 119 - 4),					 
								 fragment.getLen(),
								 fragment.getOffset(),
								 bytesStr));
		return sb.toString();
	}
	
	public static void dumpStreamingFragment(String msg, SmoothStreamingFragment fragment) {
		// Shows 3 RTP fragments from each end of the fragment list.
		WMSLoggerFactory.getLogger(DvrPacketHandler.class).info("\n" + smoothStreamingFragmentToString(msg, 3, fragment));
	}
	
	/**
	 * The prefix is added once per append call, not after newlines inside the text, so a
	 * multi-line string gets it only on its first line; a null prefix adds nothing.
	 */
	static class PrefixStringBuffer {
		private StringBuffer sb = new StringBuffer();
		private String prefix;		

		public PrefixStringBuffer(String prefix) {
			this.prefix = prefix;
		}

		final void appendLine(String line) {
			if (prefix != null) {
				sb.append(prefix);
			}
			sb.append(line).append("\n");
		}		
		
		/**
		 * Unlike appendLine, adds no trailing newline; rtpPacketToString uses it to build one
		 * line.
		 */
		final void append(String line) {
			if (prefix != null) {
				sb.append(prefix);
			}
			sb.append(line);
		}		

		@Override
		public String toString() {
			return sb.toString();
		}
	}	
}
