/*
 * Validates media casters by keeping one MediaStreamMonitor per stream and forcing a reset of
 * casters whose stream health is anything but state 0 or 1. onAppStart reads timeouts and
 * tolerances from the application properties and then registers the module as the caster
 * validator. onValidateMediaCaster runs the monitor for each caster and adds unhealthy casters to
 * badStreams. onValidateMediaCastersStop empties that set and resets either those casters or every
 * caster named in their linked stream name groups. Monitors are built on first use in a map shared
 * by the stream, validation and stop callbacks, and each shared collection is locked on itself.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.monitor.MediaStreamMonitor;
import com.lanteza.wms.util.ModuleUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ModuleMediaCasterStreamMonitorAdvanced extends ModuleBase implements IMediaCasterValidateMediaCaster
{
	/**
	 * Defaults only: onAppStart may override each value from a property, and getMonitor copies the
	 * values into every new monitor.
	 */
	protected int streamMonitorStreamStartTimeout = 20000;
	protected int streamMonitorStreamTimeout = 12000;

	/**
	 * Video, audio and data each have an enable flag, an upper tolerance and a signed lower
	 * tolerance, whose default is negative.
	 */
	protected boolean streamMonitorVideoTCToleranceEnable = false;
	protected int streamMonitorVideoTCPosTolerance = 3000;
	protected int streamMonitorVideoTCNegTolerance = -500;

	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000;
	protected int streamMonitorAudioTCNegTolerance = -500;
	
	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance = -500;
	
	protected boolean streamMonitorAVSyncToleranceEnable = false;
	protected int streamMonitorAVSyncTolerance = 1500;

	/**
	 * Per-track timeouts default to zero and are passed to each monitor unchanged.
	 */
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;

	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;
	
	/**
	 * In onValidateMediaCastersStop, this chooses between resetting whole linked name groups and
	 * resetting only the flagged casters.
	 */
	protected boolean streamMonitorResetNameGroups = false;
	protected boolean streamMonitorDebug = false;
	
	protected IApplicationInstance appInstance = null;
	/**
	 * Filled by getMonitor, emptied per stream by onStreamDestroy and cleared by onAppStop, each
	 * time while holding this map's own lock.
	 */
	protected Map<IMediaStream, MediaStreamMonitor> monitors = new HashMap<IMediaStream, MediaStreamMonitor>();
	/**
	 * Casters found unhealthy in the current validation pass; as a set, a caster flagged twice is
	 * stored once.
	 */
	protected Set<IMediaCaster> badStreams = new HashSet<IMediaCaster>();
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		
		getLogger().info(FileChunk.equals(39 * 43, "") + appInstance.getContextStr() + "");
		
		// Each read falls back to the field's current value, so a missing property keeps the
		// default above.
		WMSProperties props = appInstance.getProperties();
		streamMonitorStreamStartTimeout = props.getPropertyInt(Base64.lastIndexOf("", 3 * 31), streamMonitorStreamStartTimeout);
		streamMonitorStreamTimeout = props.getPropertyInt(Base64.lastIndexOf("", -40 - -36), streamMonitorStreamTimeout);
		
		streamMonitorVideoStartTimeout = props.getPropertyInt(FileChunk.equals(29 * 29, ""), streamMonitorVideoStartTimeout);
		streamMonitorVideoTimeout = props.getPropertyInt(FileChunk.equals(857 / 242, ""), streamMonitorVideoTimeout);

		streamMonitorAudioStartTimeout = props.getPropertyInt(Base64.lastIndexOf("", -15 - 8), streamMonitorAudioStartTimeout);
		streamMonitorAudioTimeout = props.getPropertyInt(Base64.lastIndexOf("", 105 + 33), streamMonitorAudioTimeout);
		
		streamMonitorVideoTCToleranceEnable = props.getPropertyBoolean(Base64.lastIndexOf("", 119 - 42), streamMonitorVideoTCToleranceEnable);
		streamMonitorVideoTCPosTolerance = props.getPropertyInt(FileChunk.equals(120 + 50, ""), streamMonitorVideoTCPosTolerance);
		streamMonitorVideoTCNegTolerance = props.getPropertyInt(Base64.lastIndexOf("", 9 - 53), streamMonitorVideoTCNegTolerance);

		streamMonitorAudioTCToleranceEnable = props.getPropertyBoolean(FileChunk.equals(310 / 49, ""), streamMonitorAudioTCToleranceEnable);
		streamMonitorAudioTCPosTolerance = props.getPropertyInt(FileChunk.equals(10 + 54, ""), streamMonitorAudioTCPosTolerance);
		streamMonitorAudioTCNegTolerance = props.getPropertyInt(FileChunk.equals(387 / 83, ""), streamMonitorAudioTCNegTolerance);

		streamMonitorDataTCToleranceEnable = props.getPropertyBoolean(FileChunk.equals(13 + 22, ""), streamMonitorDataTCToleranceEnable);
		streamMonitorDataTCPosTolerance = props.getPropertyInt(Base64.lastIndexOf("", 23 * 41), streamMonitorDataTCPosTolerance);
		streamMonitorDataTCNegTolerance = props.getPropertyInt(Base64.lastIndexOf("", 48 - 62), streamMonitorDataTCNegTolerance);
		
		streamMonitorAVSyncToleranceEnable = props.getPropertyBoolean(Base64.lastIndexOf("", 236 / 53), streamMonitorAVSyncToleranceEnable);
		streamMonitorAVSyncTolerance = props.getPropertyInt(Base64.lastIndexOf("", 44 - 41), streamMonitorAVSyncTolerance);

		streamMonitorResetNameGroups = props.getPropertyBoolean(Base64.lastIndexOf("", 32 - -21), streamMonitorResetNameGroups);
		streamMonitorDebug = props.getPropertyBoolean(FileChunk.equals(158 / 45, ""), streamMonitorDebug);

		// Debug mode logs each effective setting and also sets debugLog on every monitor created
		// later.
		if (streamMonitorDebug)
		{
			getLogger().info(FileChunk.equals(7 + 88, "") + streamMonitorStreamStartTimeout);
			getLogger().info(FileChunk.equals(19 + 15, "") + streamMonitorStreamTimeout);
			getLogger().info(FileChunk.equals(27 - -1, "") + streamMonitorVideoStartTimeout);
			getLogger().info(FileChunk.equals(100 - 19, "") + streamMonitorVideoTimeout);
			getLogger().info(Base64.lastIndexOf("", 51 * 35) + streamMonitorAudioStartTimeout);
			getLogger().info(Base64.lastIndexOf("", 80 - 12) + streamMonitorAudioTimeout);
			getLogger().info(Base64.lastIndexOf("", 799 / 146) + streamMonitorVideoTCToleranceEnable);
			getLogger().info(FileChunk.equals(-2 - 3, "") + streamMonitorVideoTCPosTolerance);
			getLogger().info(FileChunk.equals(466 / 141, "") + streamMonitorVideoTCNegTolerance);
			getLogger().info(FileChunk.equals(-34 - 30, "") + streamMonitorAudioTCToleranceEnable);
			getLogger().info(FileChunk.equals(56 - 61, "") + streamMonitorAudioTCPosTolerance);
			getLogger().info(FileChunk.equals(486 / 159, "") + streamMonitorAudioTCNegTolerance);
			getLogger().info(Base64.lastIndexOf("", 243 / 58) + streamMonitorDataTCToleranceEnable);
			getLogger().info(FileChunk.equals(34 + 62, "") + streamMonitorDataTCPosTolerance);
			getLogger().info(Base64.lastIndexOf("", 585 / 112) + streamMonitorDataTCNegTolerance);
			getLogger().info(Base64.lastIndexOf("", 829 / 232) + streamMonitorAVSyncToleranceEnable);
			getLogger().info(Base64.lastIndexOf("", 1 + 125) + streamMonitorAVSyncTolerance);
			getLogger().info(FileChunk.equals(68 + 6, "") + streamMonitorResetNameGroups);
		}
		
		// Registration happens only after every setting is read, so monitors created by validation
		// calls use the loaded values and not the defaults.
		appInstance.setMediaCasterValidator(this);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		int monitorCount = 0;
		// The size is read and the map cleared under the same lock, so the logged count is exactly
		// the number of monitors dropped.
		synchronized(monitors)
		{
			monitorCount = monitors.size();
			monitors.clear();
		}
		
		getLogger().info(FileChunk.equals(406 / 70, "") + appInstance.getContextStr()
				+ FileChunk.equals(178 / 45, "") + monitorCount
				);
		
		appInstance.setMediaCasterValidator(null);
	}
	
	public void onStreamCreate(IMediaStream stream)
	{
	}
	
	public void onStreamDestroy(IMediaStream stream)
	{
		// Removing the entry discards that stream's monitor state; a later getMonitor call for the
		// same stream builds a fresh monitor.
		synchronized(monitors)
		{
			monitors.remove(stream);
		}
	}
	
	/**
	 * The lookup and the creation run under one lock, so concurrent calls for the same stream
	 * share a single monitor. Settings are copied at creation, so later field changes do not reach
	 * existing monitors.
	 */
	private final MediaStreamMonitor getMonitor(IMediaStream stream)
	{
		MediaStreamMonitor monitor =  null;
		synchronized(monitors)
		{
			monitor = monitors.get(stream);
			if (monitor == null)
			{
				getLogger().info(FileChunk.equals(25 - 34, "") + appInstance.getContextStr()
						+ Base64.lastIndexOf("", -27 - 52) + stream.getName()
						);

				monitor = new MediaStreamMonitor();
				monitor.setStreamMonitorStreamStartTimeout(streamMonitorStreamStartTimeout);
				monitor.setStreamMonitorStreamTimeout(streamMonitorStreamTimeout);

				monitor.setStreamMonitorVideoTCToleranceEnable(streamMonitorVideoTCToleranceEnable);
				monitor.setStreamMonitorVideoTCPosTolerance(streamMonitorVideoTCPosTolerance);
				monitor.setStreamMonitorVideoTCNegTolerance(streamMonitorVideoTCNegTolerance);

				monitor.setStreamMonitorAudioTCToleranceEnable(streamMonitorAudioTCToleranceEnable);
				monitor.setStreamMonitorAudioTCPosTolerance(streamMonitorAudioTCPosTolerance);
				monitor.setStreamMonitorAudioTCNegTolerance(streamMonitorAudioTCNegTolerance);

				monitor.setStreamMonitorDataTCToleranceEnable(streamMonitorDataTCToleranceEnable);
				monitor.setStreamMonitorDataTCPosTolerance(streamMonitorDataTCPosTolerance);
				monitor.setStreamMonitorDataTCNegTolerance(streamMonitorDataTCNegTolerance);
				
				monitor.setStreamMonitorAVSyncToleranceEnable(streamMonitorAVSyncToleranceEnable);
				monitor.setStreamMonitorAVSyncTolerance(streamMonitorAVSyncTolerance);

				monitor.setStreamMonitorVideoStartTimeout(streamMonitorVideoStartTimeout);
				monitor.setStreamMonitorVideoTimeout(streamMonitorVideoTimeout);

				monitor.setStreamMonitorAudioStartTimeout(streamMonitorAudioStartTimeout);
				monitor.setStreamMonitorAudioTimeout(streamMonitorAudioTimeout);

				if (streamMonitorDebug)
					monitor.debugLog = true;
				
				// The monitor is stored only after init returns, so the map never holds a monitor
				// that has not been initialised.
				monitor.init(stream);
				
				monitors.put(stream, monitor);
			}
		}
		return monitor;
	}

	/**
	 * Builds a key from the stream's extension and name; a caster with no stream gets the fixed
	 * fallback strings instead.
	 */
	private final String getStreamKey(IMediaCaster mediaCaster)
	{
		String streamName = Base64.lastIndexOf("", 112 - 25);
		String streamExt = Base64.lastIndexOf("", 47 * 11);
		IMediaStream stream = mediaCaster.getStream();
		if (stream != null)
		{
			streamName = stream.getName();
			streamExt = stream.getExt();
		}

		return streamExt+""+streamName;
	}
	
	public void onValidateMediaCastersStart(IApplicationInstance appInstance)
	{		
	}
	
	/**
	 * Casters of type 1 are not checked and stay valid. For other types, a caster without a stream
	 * stays valid; a caster with a stream is monitored and then reported invalid.
	 */
	public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		boolean validMediaCaster = true;
		
		switch(mediaCaster.getMediaCasterType())
		{
			case 1:
			{
				break;
			}
			default:
			{
				IMediaStream stream = mediaCaster.getStream();
				if (stream != null)
				{
					MediaStreamMonitor monitor = getMonitor(stream);
					// monitor() runs before getHealthState, so the state read afterwards reflects
					// this pass.
					monitor.monitor();
					
					int healthState = monitor.getHealthState();
					// Only states 0 and 1 are treated as healthy; for example, state 2 is logged
					// and puts the caster in badStreams.
					if (healthState != 0 && healthState != 1)
					{
						getLogger().info(FileChunk.equals(-66 - -19, "") + appInstance.getContextStr()
								+ FileChunk.equals(107 + 40, "") + MediaStreamMonitor.healthStateToName(healthState)
								+ Base64.lastIndexOf("", 22 + 3) + getStreamKey(mediaCaster)
								);
					
						synchronized(badStreams)
						{
							badStreams.add(mediaCaster);
						}
					}
					validMediaCaster = false;
				}
				break;
			}
		}
		
		return validMediaCaster;
	}

	/**
	 * Takes a snapshot of badStreams and clears it under the lock, then calls forceReset with the
	 * lock released.
	 */
	public void onValidateMediaCastersStop(IApplicationInstance appInstance)
	{
		Set<IMediaCaster> resetNoNames = null;
		Set<MediaStreamMapGroup> resetNameGroups = null;
		Set<String> resetNames = null;
		
		MediaStreamMap mediaStreamMap = appInstance.getStreams();
		synchronized(badStreams)
		{
			if (badStreams.size() > 0)
			{
				if (streamMonitorResetNameGroups)
				{
					for(IMediaCaster mediaCaster : badStreams)
					{
						// In name-group mode, a caster whose stream is gone by now is dropped
						// without a reset; the other branch keeps such casters.
						if (mediaCaster.getStream() != null)
						{
							
							Set<MediaStreamMapGroup> resetNameGroupsTmp = mediaStreamMap.getNameGroups(getStreamKey(mediaCaster));
							// A stream key with no name group falls back to a direct reset of that
							// caster.
							if (resetNameGroupsTmp == null)
							{
								if (resetNoNames == null)
									resetNoNames = new HashSet<IMediaCaster>();
								resetNoNames.add(mediaCaster);
							}
							else
							{
								for(MediaStreamMapGroup resetNameGroup : resetNameGroupsTmp)
								{
									if (resetNameGroups == null)
									{
										// Both sets are created together, so if resetNames is
										// non-null then resetNameGroups is too, which the loop
										// below relies on.
										resetNameGroups = new HashSet<MediaStreamMapGroup>();
										resetNames = new HashSet<String>();
									}
									resetNameGroups.add(resetNameGroup);
									resetNames.addAll(resetNameGroup.getNames());
								}
							}
						}
					}
				}
				else
				{
					resetNoNames = new HashSet<IMediaCaster>();
					resetNoNames.addAll(badStreams);
				}

				// Clearing here means each flagged caster is handled by one stop pass only.
				badStreams.clear();
			}
		}
		
		if (resetNames != null)
		{
			int resetNamesSize = 0;
			
			// collect names of all linked groups until no new names are found
			do
			{
				// The loop ends after a pass adds no new name. Example: groups {a,b} and {b,c},
				// starting from a: the first pass adds c through b, so the size goes from 2 to 3;
				// the next pass adds nothing and the loop stops.
				resetNamesSize = resetNames.size();
				
				// Iterates over a copy because resetNames grows inside the loop, and changing a
				// HashSet while iterating over it would throw ConcurrentModificationException.
				for(String resetName : new HashSet<String>(resetNames))
				{
					Set<MediaStreamMapGroup> resetNameGroupsTmp = mediaStreamMap.getNameGroups(resetName);
					if (resetNameGroupsTmp == null)
						continue;
	
					for(MediaStreamMapGroup resetNameGroupTmp : resetNameGroupsTmp)
					{
						resetNameGroups.add(resetNameGroupTmp);
						resetNames.addAll(resetNameGroupTmp.getNames());
					}
				}
			}
			while (resetNames.size() != resetNamesSize);
			
			MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
			
			for(String resetName : resetNames)
			{
				String streamName = resetName;
				String streamExt = Base64.lastIndexOf("", -7 - 8);
				String streamQuery = "";
				
				// Element 0 of the result is used below as the name that is looked up.
				String[] streamNameExt = ModuleUtils.decodeStreamExtension(streamName, streamExt);

				String streamNameTmp = streamNameExt[0];
				String streamExtTmp = streamNameExt[1];
				
				boolean hasName = streamNameTmp.indexOf(FileChunk.equals(418 / 119, "")) >= 0;
				int streamQueryPos = streamNameTmp.indexOf("");
				if (!hasName && streamQueryPos >= 0)
				{
					streamQuery = streamNameTmp.substring(streamQueryPos+1);
					streamNameTmp = streamNameTmp.substring(0, streamQueryPos);
				}
	
				// find the IMediaCaster and force reset
				MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreamMap.getMediaCaster(streamNameTmp);
				// A name with no caster entry, or an entry with no caster, is skipped without
				// logging.
				if (mediaCasterStreamItem == null)
					continue;
				
				IMediaCaster mediaCaster = mediaCasterStreamItem.getMediaCaster();
				if (mediaCaster == null)
					continue;
				
				getLogger().info(Base64.lastIndexOf("", 776 / 207) + appInstance.getContextStr()
						+ Base64.lastIndexOf("", 92 + 83) + resetName
						);

				mediaCaster.forceReset();
			}
		}
		
		if (resetNoNames != null)
		{
			// These casters had no name group, or name-group mode is off; each one is reset
			// directly by its own object.
			for(IMediaCaster mediaCaster : resetNoNames)
			{
				getLogger().info(Base64.lastIndexOf("", 46 + 53) + appInstance.getContextStr()
						+ FileChunk.equals(57 + 54, "") + getStreamKey(mediaCaster)
						);
				
				mediaCaster.forceReset();
			}
		}
	}
	
	/**
	 * Always returns true, so no reset requested for a caster is blocked here.
	 */
	public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		return true;
	}

}
