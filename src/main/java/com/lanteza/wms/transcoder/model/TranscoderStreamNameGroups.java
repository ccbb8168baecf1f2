/*
 * Keeps name groups by name and starts them. init initializes each group, sends those already
 * ready and hands the rest to a daemon DelayStart thread. That thread polls readiness every
 * sleepMillis until the groups are sent, the timeout passes or shutdown clears running. Every
 * added group shares this object's lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStreamNameGroups
{
	/**
	 * Handed to each group by addNameGroup, so the map and the groups synchronize on one monitor.
	 */
	protected Object lock=new Object();
	protected Map<String,TranscoderStreamNameGroup> members=new HashMap<String,TranscoderStreamNameGroup>();
	protected DelayStart delayStart=null;

	public void init(LiveStreamTranscoder liveStreamTranscoder,TranscoderStream transcoderStream)
	{
		// The groups are copied under the lock, then initialized and checked outside it.
		List<TranscoderStreamNameGroup> groupList=new ArrayList<TranscoderStreamNameGroup>();
		synchronized(lock)
		{
			groupList.addAll(members.values());
		}
		
		List<TranscoderStreamNameGroup> delayList=new ArrayList<TranscoderStreamNameGroup>();
		
		for(TranscoderStreamNameGroup group:groupList)
		{
			group.init(liveStreamTranscoder, transcoderStream);
			
			TranscoderStreamNameGroupRediness groupReadiness=new TranscoderStreamNameGroupRediness();
			group.checkRediness(groupReadiness);
			// A group with no members is neither sent nor delayed.
			if (group.getMemberCount()>0)
			{
				if (groupReadiness.isReady())
					group.send(liveStreamTranscoder);
				else
					delayList.add(group);				
			}
		}
		
		// The thread exists only when some group is waiting; its timeout comes from the
		// transcoder.
		if (delayList.size()>0)
		{
			delayStart=new DelayStart();
			delayStart.setName(FileChunk.equals(1020/227, "") + liveStreamTranscoder.getContextStr()+"");
			delayStart.setDaemon(true);
			delayStart.groups=delayList;
			delayStart.timeoutMillis=liveStreamTranscoder.getStreamNameGroupDelayStartTimeout();
			delayStart.transcoder=liveStreamTranscoder;
			delayStart.start();			
		}
	}

	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		if (delayStart!=null)
		{
			// The thread checks running between groups and around its sleep, so it may still
			// finish the group it is on.
			delayStart.running=false;
		}
		
		delayStart=null;
		List<TranscoderStreamNameGroup> groupList=new ArrayList<TranscoderStreamNameGroup>();
		synchronized(lock)
		{
			groupList.addAll(members.values());
		}

		for(TranscoderStreamNameGroup group:groupList)
		{
			group.shutdown(liveStreamTranscoder);
		}
	}

	public void addNameGroup(TranscoderStreamNameGroup namegroup)
	{
		synchronized(lock)
		{
			// A group with an equal name replaces the earlier one.
			members.put(namegroup.getName(), namegroup);
			namegroup.setLock(this.lock);
		}
	}
	
	public TranscoderStreamNameGroup removeNameGroup(TranscoderStreamNameGroup namegroup)
	{
		TranscoderStreamNameGroup oldNameGroup=null;
		synchronized(lock)
		{
			oldNameGroup=members.remove(namegroup.getName());
		}
		
		return oldNameGroup;
	}
	
	public TranscoderStreamNameGroup removeNameGroup(String name)
	{
		TranscoderStreamNameGroup oldNameGroup=null;
		synchronized(lock)
		{
			oldNameGroup=members.remove(name);
		}
		
		return oldNameGroup;
	}
	
	public TranscoderStreamNameGroup getNameGroup(String name)
	{
		TranscoderStreamNameGroup namegroup=null;
		synchronized(lock)
		{
			namegroup=members.get(name);
		}
		
		return namegroup;
	}

	public Set<String> getNameGroupNames()
	{
		Set<String> returnSet=new HashSet<String>();
		synchronized(lock)
		{
			returnSet.addAll(members.keySet());
		}
		
		return returnSet;
	}

	public List<TranscoderStreamNameGroup> getNameGroups()
	{
		List<TranscoderStreamNameGroup> returnList=new ArrayList<TranscoderStreamNameGroup>();
		synchronized(lock)
		{
			returnList.addAll(members.values());
		}
		
		return returnList;
	}
	
	class DelayStart extends Thread
	{
		List<TranscoderStreamNameGroup>	groups=null;
		int sleepMillis=75;
		long timeoutMillis=5000;
		LiveStreamTranscoder transcoder=null;
		boolean running=true;
		
		public void run()
		{
			long startTime=System.currentTimeMillis();
			
			// Holds the time the session first showed more than 10 processed media packets, and -1
			// until then.
			long bitrateAllSet=-1;
			while(true)
			{
				long now=System.currentTimeMillis();
				
				if (bitrateAllSet<0)
				{
					TranscoderSession transcoderSession=transcoder.getTranscodingSession();
					if (transcoderSession!=null)
					{
						long mediaPacketsProcessed=transcoderSession.getMediaPacketsProcessed();
						if (mediaPacketsProcessed>10)
						{
							bitrateAllSet=now;
						}
					}
				}
				
				List<TranscoderStreamNameGroup> groupListCopy=new ArrayList<TranscoderStreamNameGroup>();
				// Iterates a copy because ready groups are removed from groups inside the loop.
				groupListCopy.addAll(groups);
				for(TranscoderStreamNameGroup group:groupListCopy)
				{
					TranscoderStreamNameGroupRediness groupReadiness=new TranscoderStreamNameGroupRediness();
					group.checkRediness(groupReadiness);
					if (groupReadiness.isReady())
					{
						group.send(transcoder);
						groups.remove(group);
					}
					else if (bitrateAllSet >= 0 && bitrateAllSet-startTime > timeoutMillis && groupReadiness.isBitrateAvailable())
					{
						// Fallback send. Example: timeout 5000 and packets passing 10 at 6000 ms
						// gives 6000 > 5000, so the group is sent if its bitrate is known. Packets
						// at 3000 ms never qualify, and the group is only logged at timeout.
						group.send(transcoder);
						groups.remove(group);
					}
					
					if (!running)
					{
						break;
					}
				}
				
				// Groups still waiting at timeout are rechecked and logged with their readiness,
				// but never sent.
				if (now-startTime>timeoutMillis)
				{
					for(TranscoderStreamNameGroup group:groups)
					{
						TranscoderStreamNameGroupRediness groupReadiness=new TranscoderStreamNameGroupRediness();
						group.checkRediness(groupReadiness);
						WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.equals(-61 - -45, "")+transcoder.getContextStr()+Base64.lastIndexOf("", 1006/159)+group.getName()+Base64.lastIndexOf("", 55*25)+groupReadiness+"");
					}
					
					break;
				}
				
				if (groups.size()<=0 || !running)
					break;
		
				try
				{
					Thread.currentThread().sleep(sleepMillis);
				}
				catch (Exception e)
				{}
				
				if (!running)
					break;
			}
			
			// Clears the outer field so a finished thread is no longer referenced.
			delayStart=null;
		}
	}
}
