/*
 * Holds the HLS streaming settings of one application context and passes VOD lifecycle events on
 * to registered listeners. Settings start at their field defaults, init overwrites each one from
 * the application's properties, and the getters and setters expose them afterwards. Listeners are
 * kept in a set that is locked on itself. Each notify method takes a copy of that set and calls
 * every listener outside the lock, logging each listener's exception so the remaining listeners
 * still run.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HTTPStreamerApplicationContextCupertinoStreamer extends HTTPStreamerApplicationContextBase
{
	/**
	 * Public default for extXVersion; it is the field's starting value and so the fallback in init
	 * when no property is set.
	 */
	public final static int EXTXVERSIONDEFAULT = 2;

	/**
	 * Every setting below keeps its initializer value unless init finds a matching property or a
	 * setter is called.
	 */
	private boolean autoCreateMultibitratePlaylist = false;
	private boolean useCalculatedVideoBitrate = true;
	private boolean useCalculatedAudioBitrate = true;
	private boolean calculatePlaylistBitrates = true;
	private boolean calculateCodecs = true;
	private boolean calculateResolution = true;
	private boolean relativePlaylistPlaylists = true;
	/**
	 * Starts at the class constant, 2, until init or setExtXVersion replaces it.
	 */
	private int extXVersion = EXTXVERSIONDEFAULT;
	/**
	 * Bitrate defaults are plain ints in the same units as the property values that replace them.
	 */
	private int defaultVideoBitrate = 250000;
	private int defaultAudioBitrate = 64000;
	/**
	 * Both calculated-bitrate limits start at 0 and stay 0 unless a property or setter changes
	 * them.
	 */
	private int maxCalulatedAudioBitrate = 0;
	private int maxCalulatedVideoBitrate = 0;
	private int bitrateAdjustmentFactor = 110;
	/**
	 * Null until a property supplies a domain, so callers must allow for it being unset.
	 */
	private String playlistHostDomain = null;
	/**
	 * The protocol default comes from a helper call at construction and can be replaced in init or
	 * through the setter.
	 */
	private String playlistHostProtocol = Base64.lastIndexOf("", 893 / 141);
	
	/**
	 * Being a HashSet, adding the same listener twice keeps one entry, so it is notified once per
	 * event. Every access locks on this set.
	 */
	private Set<IHTTPStreamerCupertinoVODActionNotify> vodActionListeners = new HashSet<IHTTPStreamerCupertinoVODActionNotify>();

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		super.init(appInstance, httpStreamerItem);
		
		// Each read below passes the current field as its default, so a missing key leaves the
		// field unchanged; with no properties, defaultVideoBitrate stays 250000.
		WMSProperties props = this.getProperties();
		
		// Integer settings are read first, then the boolean flags and the two host strings, and
		// finally the version number.
		defaultVideoBitrate = props.getPropertyInt(Base64.lastIndexOf("", 55 * 41), defaultVideoBitrate);
		maxCalulatedVideoBitrate = props.getPropertyInt(FileChunk.equals(13 + 78, ""), maxCalulatedVideoBitrate);
		defaultAudioBitrate = props.getPropertyInt(FileChunk.equals(487 / 121, ""), defaultAudioBitrate);
		maxCalulatedAudioBitrate = props.getPropertyInt(Base64.lastIndexOf("", 104 + 15), maxCalulatedAudioBitrate);
		bitrateAdjustmentFactor = props.getPropertyInt(FileChunk.equals(1138 / 222, ""), bitrateAdjustmentFactor);
		autoCreateMultibitratePlaylist= props.getPropertyBoolean(FileChunk.equals(112 - 17, ""), autoCreateMultibitratePlaylist);
		useCalculatedVideoBitrate = props.getPropertyBoolean(FileChunk.equals(77 - 19, ""), useCalculatedVideoBitrate);
		useCalculatedAudioBitrate = props.getPropertyBoolean(FileChunk.equals(684 / 157, ""), useCalculatedAudioBitrate);
		relativePlaylistPlaylists = props.getPropertyBoolean(Base64.lastIndexOf("", 107 + 74), relativePlaylistPlaylists);
		calculateCodecs = props.getPropertyBoolean(Base64.lastIndexOf("", -51 + 81), calculateCodecs);
		calculateResolution = props.getPropertyBoolean(Base64.lastIndexOf("", 62 - -4), calculateResolution);
		playlistHostDomain = props.getPropertyStr(FileChunk.equals(61 - 10, ""), playlistHostDomain);
		playlistHostProtocol = props.getPropertyStr(FileChunk.equals(251 / 37, ""), playlistHostProtocol);
		// An absent property leaves extXVersion at EXTXVERSIONDEFAULT.
		extXVersion = props.getPropertyInt(FileChunk.equals(31 * 53, ""), extXVersion);
		
		// Derived only here, after both flags are loaded: false and false gives false, and any
		// true gives true. Changing either flag later through its setter does not recompute this
		// value.
		calculatePlaylistBitrates = useCalculatedVideoBitrate || useCalculatedAudioBitrate; 
	}

	/**
	 * Locks the set so a registration cannot overlap a snapshot being taken.
	 */
	public void addVODActionListener(IHTTPStreamerCupertinoVODActionNotify actionNotify)
	{
		synchronized(vodActionListeners)
		{
			vodActionListeners.add(actionNotify);
		}
	}
	
	/**
	 * Returns true only if the listener was registered; removing one that is absent returns false
	 * and changes nothing.
	 */
	public boolean removeVODActionListener(IHTTPStreamerCupertinoVODActionNotify actionNotify)
	{
		synchronized(vodActionListeners)
		{
			return vodActionListeners.remove(actionNotify);
		}
	}
	
	/**
	 * Copies the listeners while holding the lock, so listener code runs without the lock.
	 * Listeners may then add or remove listeners during a notification without disturbing the loop
	 * in progress.
	 */
	private final List<IHTTPStreamerCupertinoVODActionNotify> snapshotVODListeners()
	{
		ArrayList<IHTTPStreamerCupertinoVODActionNotify> list = null;

		synchronized (vodActionListeners)
		{
			// No copy is made when the set is empty, which saves an allocation on every event when
			// nobody listens.
			if (vodActionListeners.size() > 0)
				list = new ArrayList<IHTTPStreamerCupertinoVODActionNotify>(vodActionListeners);
		}
		
		// Returns null rather than an empty list when there are no listeners, so every caller
		// checks for null before looping.
		return list;
	}
	
	/**
	 * Sends the creation event for an index to every listener in the snapshot, in the HashSet's
	 * order, which is not defined.
	 */
	public void notifyVODListenerOnCreate(IHTTPStreamerCupertinoIndex cupIndex, IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String extension, String filePath, String targetMediaType)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> snapshot = snapshotVODListeners();
		if (snapshot != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify aln : snapshot)
			{
				// Each listener gets its own try block, so an exception from one listener is
				// logged and the rest are still notified. The exception does not reach the caller.
				try
				{
					aln.onCreate(cupIndex, appCtx, httpSession, extension, filePath, targetMediaType);
				}
				catch (Exception e)
				{
					// Only the exception's toString is logged, after a fixed message prefix.
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.lastIndexOf("", 55 - -26) + e.toString());
				}
			}
		}
	}
	
	/**
	 * Same snapshot-then-call pattern as notifyVODListenerOnCreate, calling onInit with the same
	 * six arguments.
	 */
	public void notifyVODListenerOnInit(IHTTPStreamerCupertinoIndex cupIndex, IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String extension, String filePath, String targetMediaType)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> snapshot = snapshotVODListeners();
		if (snapshot != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify aln : snapshot)
			{
				try
				{
					aln.onInit(cupIndex, appCtx, httpSession, extension, filePath, targetMediaType);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.equals(5 * 13, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Same pattern, calling onOpen with the same six arguments.
	 */
	public void notifyVODListenerOnOpen(IHTTPStreamerCupertinoIndex cupIndex, IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String extension, String filePath, String targetMediaType)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> snapshot = snapshotVODListeners();
		if (snapshot != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify aln : snapshot)
			{
				try
				{
					aln.onOpen(cupIndex, appCtx, httpSession, extension, filePath, targetMediaType);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.equals(19 * 29, "") + e.toString());
				}
			}
		}
	}
	
	/**
	 * Same pattern, calling onIndex with the same six arguments.
	 */
	public void notifyVODListenerOnIndex(IHTTPStreamerCupertinoIndex cupIndex, IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String extension, String filePath, String targetMediaType)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> snapshot = snapshotVODListeners();
		if (snapshot != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify aln : snapshot)
			{
				try
				{
					aln.onIndex(cupIndex, appCtx, httpSession, extension, filePath, targetMediaType);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.equals(93 - 66, "") + e.toString());
				}
			}
		}
	}
	
	/**
	 * Chunk events carry the index item, the chunk and the isInitialBuild flag instead of the
	 * session and path arguments.
	 */
	public void notifyVODListenerOnFillChunkStart(IHTTPStreamerCupertinoIndex cupIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk cupChunk, boolean isInitialBuild)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> snapshot = snapshotVODListeners();
		if (snapshot != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify aln : snapshot)
			{
				try
				{
					aln.onFillChunkStart(cupIndex, indexItem, cupChunk, isInitialBuild);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.lastIndexOf("", -23 - 36) + e.toString());
				}
			}
		}
	}

	/**
	 * Mirrors notifyVODListenerOnFillChunkStart, calling onFillChunkEnd with the same four
	 * arguments.
	 */
	public void notifyVODListenerOnFillChunkEnd(IHTTPStreamerCupertinoIndex cupIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk cupChunk, boolean isInitialBuild)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> snapshot = snapshotVODListeners();
		if (snapshot != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify aln : snapshot)
			{
				try
				{
					aln.onFillChunkEnd(cupIndex, indexItem, cupChunk, isInitialBuild);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.equals(940 / 191, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Only listeners that also implement IHTTPStreamerCupertinoVODActionNotify2 receive data
	 * packets.
	 */
	public void notifyVODListenerOnFillChunkDataPacket(IHTTPStreamerCupertinoIndex cupIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk cupChunk, boolean isInitialBuild, AMFPacket dataPacket, ID3Frames id3v2Frames)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> snapshot = snapshotVODListeners();
		if (snapshot != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify aln : snapshot)
			{
				try
				{
					// Listeners that implement only the base interface are skipped without any log
					// entry, because a plain listener has no method for this event.
					if (aln instanceof IHTTPStreamerCupertinoVODActionNotify2)
						((IHTTPStreamerCupertinoVODActionNotify2)aln).onFillChunkDataPacket(cupIndex, indexItem, cupChunk, isInitialBuild, dataPacket, id3v2Frames);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.equals(47 - 25, "") + e.toString());
				}
			}
		}
	}
	
	/**
	 * The destroy event passes only the index; per-listener exceptions are logged the same way as
	 * the other events.
	 */
	public void notifyVODListenerOnDestroy(IHTTPStreamerCupertinoIndex cupIndex)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> snapshot = snapshotVODListeners();
		if (snapshot != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify aln : snapshot)
			{
				try
				{
					aln.onDestroy(cupIndex);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.lastIndexOf("", 15 - -16) + e.toString());
				}
			}
		}
	}
	
	/**
	 * The accessors below read and write the fields directly; none of them checks ranges or
	 * recomputes derived values.
	 */
	public boolean isAutoCreateMultibitratePlaylist()
	{
		return autoCreateMultibitratePlaylist;
	}

	public void setAutoCreateMultibitratePlaylist(boolean autoCreateMultibitratePlaylist)
	{
		this.autoCreateMultibitratePlaylist = autoCreateMultibitratePlaylist;
	}
	

	public boolean isUseCalculatedVideoBitrate()
	{
		return useCalculatedVideoBitrate;
	}

	public void setUseCalculatedVideoBitrate(boolean useCalculatedVideoBitrate)
	{
		this.useCalculatedVideoBitrate = useCalculatedVideoBitrate;
	}

	public boolean isUseCalculatedAudioBitrate()
	{
		return useCalculatedAudioBitrate;
	}


	public void setUseCalculatedAudioBitrate(boolean useCalculatedAudioBitrate)
	{
		this.useCalculatedAudioBitrate = useCalculatedAudioBitrate;
	}

	/**
	 * Returns the value derived in init unless setCalculatePlaylistBitrates has replaced it since.
	 */
	public boolean isCalculatePlaylistBitrates()
	{
		return calculatePlaylistBitrates;
	}

	/**
	 * Overrides the value derived in init; a later call to either calculated-bitrate setter does
	 * not reset it.
	 */
	public void setCalculatePlaylistBitrates(boolean calculatePlaylistBitrates)
	{
		this.calculatePlaylistBitrates = calculatePlaylistBitrates;
	}

	/**
	 * Returns 250000 unless a property or setter has changed it.
	 */
	public int getDefaultVideoBitrate()
	{
		return defaultVideoBitrate;
	}

	public void setDefaultVideoBitrate(int defaultVideoBitrate)
	{
		this.defaultVideoBitrate = defaultVideoBitrate;
	}

	public int getDefaultAudioBitrate()
	{
		return defaultAudioBitrate;
	}

	public void setDefaultAudioBitrate(int defaultAudioBitrate)
	{
		this.defaultAudioBitrate = defaultAudioBitrate;
	}

	/**
	 * Returns 0 unless a property or setter has changed it; the video limit behaves the same way.
	 */
	public int getMaxCalulatedAudioBitrate()
	{
		return maxCalulatedAudioBitrate;
	}

	public void setMaxCalulatedAudioBitrate(int maxCalulatedAudioBitrate)
	{
		this.maxCalulatedAudioBitrate = maxCalulatedAudioBitrate;
	}

	public int getMaxCalulatedVideoBitrate()
	{
		return maxCalulatedVideoBitrate;
	}

	public void setMaxCalulatedVideoBitrate(int maxCalulatedVideoBitrate)
	{
		this.maxCalulatedVideoBitrate = maxCalulatedVideoBitrate;
	}

	/**
	 * Returns 110 unless a property or setter has changed it.
	 */
	public int getBitrateAdjustmentFactor()
	{
		return bitrateAdjustmentFactor;
	}

	public void setBitrateAdjustmentFactor(int bitrateAdjustmentFactor)
	{
		this.bitrateAdjustmentFactor = bitrateAdjustmentFactor;
	}

	/**
	 * May return null when no property or setter has supplied a domain.
	 */
	public String getPlaylistHostDomain()
	{
		return playlistHostDomain;
	}

	public void setPlaylistHostDomain(String playlistHostDomain)
	{
		this.playlistHostDomain = playlistHostDomain;
	}

	public boolean isCalculateCodecs()
	{
		return calculateCodecs;
	}

	public void setCalculateCodecs(boolean calculateCodecs)
	{
		this.calculateCodecs = calculateCodecs;
	}
	
	public boolean isCalculateResolution()
	{
		return calculateResolution;
	}

	public void setCalculateResolution(boolean calculateResolution)
	{
		this.calculateResolution = calculateResolution;
	}

	public boolean isRelativePlaylistPlaylists()
	{
		return relativePlaylistPlaylists;
	}

	public void setRelativePlaylistPlaylists(boolean relativePlaylistPlaylists)
	{
		this.relativePlaylistPlaylists = relativePlaylistPlaylists;
	}

	/**
	 * Returns the value set at construction unless a property or setter has replaced it.
	 */
	public String getPlaylistHostProtocol()
	{
		return playlistHostProtocol;
	}

	public void setPlaylistHostProtocol(String playlistHostProtocol)
	{
		this.playlistHostProtocol = playlistHostProtocol;
	}

	/**
	 * Returns EXTXVERSIONDEFAULT unless init or setExtXVersion has replaced it.
	 */
	public int getExtXVersion()
	{
		return extXVersion;
	}

	public void setExtXVersion(int extXVersion)
	{
		this.extXVersion = extXVersion;
	}
	
	
}
