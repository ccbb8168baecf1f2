/*
 * Wraps one live transcoder: the constructor runs a license check, then init finds and loads a
 * transcoding template, reads tuning properties and sets up a TranscoderSession and a
 * TranscoderStream that do the media work. Packets and metadata go to the session only while the
 * LicenseHolder reports valid. Reset, close and shutdown reach the stream and session in a fixed
 * order. A synchronized set of ILiveStreamTranscoderActionNotify listeners hears each lifecycle
 * and encoder event through notify methods that share one copy-then-iterate pattern.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;

/**
 * The session and stream objects are created with the instance but stay unconfigured until init
 * calls their own init methods, after the template has been loaded into the stream.
 */
public class LiveStreamTranscoder extends LiveStreamTranscoderBase
{
	/**
	 * The session and stream are final in practice: no setter replaces them, so callers of the
	 * getters always see the same pair for the life of this transcoder.
	 */
	private TranscoderSession transcodingSession = new TranscoderSession();
	private TranscoderStream transcodingStream = new TranscoderStream();
	/**
	 * These buffer counts are defaults. init overwrites each one from the transcoder properties,
	 * using the current value as the fallback, so a value set through a setter before init
	 * survives when the property is absent.
	 */
	private int videoDecodingBuffers = 1;
	private int videoEncodingBuffers = 2;
	private int audioDecodingBuffers = 1;
	private int audioEncodingBuffers = 2;
	/**
	 * Default for the stream name group delay. init may override it from properties, and it has
	 * only a getter.
	 */
	private long streamNameGroupDelayStartTimeout = 5000L;

	/**
	 * Packet sorting settings, again defaults that init replaces from properties when present. The
	 * units of the size and interval are not set here.
	 */
	private boolean sortPackets = true;
	private int sortBufferSize = 750;
	private int sortFlushInterval = 75;

	private String templateName = null;
	private String templateDir = null;

	/**
	 * A HashSet, so adding the same listener twice keeps one entry and the order of listener calls
	 * is not defined. Every access is synchronized on the set itself.
	 */
	private Set<ILiveStreamTranscoderActionNotify> actionListeners = new HashSet<ILiveStreamTranscoderActionNotify>();

	/**
	 * Default and upper frame rate values for the source stream. init can replace both from
	 * properties.
	 */
	private double sourceStreamFrameRate = 29.97;
	private double sourceStreamMaxFrameRate = 80.0;
	
	/**
	 * Gates handlePacket and handleOnMetadata: while it is not valid, incoming media is dropped
	 * rather than transcoded.
	 */
	private LicenseHolder licenseHolder = new LicenseHolder();

	/**
	 * Construction fails with LicensingException unless both substring checks below pass, so no
	 * instance exists without a passed check.
	 */
	public LiveStreamTranscoder() throws LicensingException
	{
		// any failure while checking the server license counts as a missing license
		try
		{
			String sinfo = (String) MediaStreamBase.sinfo.get("");
			String pubbuf = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), sinfo);
			// pubbuf comes from two entries of MediaStreamBase.sinfo, one cast to String and one
			// to BigInteger. A null entry or wrong type throws here and is mapped to
			// LicensingException by the catch. Each of the two checks needs its expected text to
			// occur somewhere in pubbuf.
			if (pubbuf.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 7 * 29)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(137))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if (pubbuf.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 44 + 63)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(143))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}

	/**
	 * Same as the one-argument form with the warning enabled, so a failing check is always logged.
	 */
	public static boolean isTranscoderAvailable()
	{
		return isTranscoderAvailable(true);
	}

	/**
	 * Reads two system properties and returns true only when the name matches one of two accepted
	 * values and the architecture matches one accepted value. Any other combination, including a
	 * missing property, gives false.
	 */
	public static boolean isTranscoderAvailable(boolean showWarning)
	{
		boolean isTranscoderAvailable = false;

		String osArch = System.getProperty(Base64.lastIndexOf("", 93 + 5));
		String osName = System.getProperty(FileChunk.equals(51 + 56, ""));
		// When the name property is unset, a name is taken from the Commons Lang OS flags for
		// Windows, Linux or Mac OS X. On any other OS it stays null, which makes the result false.
		if (osName == null)
		{
			if (SystemUtils.IS_OS_WINDOWS)
				osName = FileChunk.equals(61 * 9, "");
			else if (SystemUtils.IS_OS_LINUX)
				osName = Base64.lastIndexOf("", 39 * 63);
			else if (SystemUtils.IS_OS_MAC_OSX)
				osName = Base64.lastIndexOf("", 13 + 108);
		}

		// Both values must be non-null before the equals calls, or the comparison would throw.
		if (osName != null && osArch != null)
		{
			if ((osName.equals(FileChunk.equals(32 + 26, "")) || osName.equals(Base64.lastIndexOf("", 43 * 11))) && osArch.equals(Base64.lastIndexOf("", 107 / 35)))
			{
				isTranscoderAvailable = true;
			}
		}

		// The warning includes both the resolved name and the architecture, which may be null at
		// this point.
		if (showWarning && !isTranscoderAvailable)
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 347 / 93) + osName + FileChunk.equals(48 + 72, "") + osArch);

		return isTranscoderAvailable;
	}

	/**
	 * Order matters: listeners are told first, then the base class init runs, the template is
	 * loaded, properties are read, and only then are the session and stream initialized. Listeners
	 * hooked on before or after template load can change fields that the later steps read.
	 */
	@Override
	public void init(String transcoderStreamName, String srcStreamName, IApplicationInstance applicationInstance, LiveStreamTranscoderItem source)
	{
		// notifyInitStart receives srcStreamName in its second slot.
		notifyInitStart(transcoderStreamName, srcStreamName, applicationInstance, source);

		// super.init runs before the properties are read below, because super.properties is used
		// from that point on.
		super.init(transcoderStreamName, srcStreamName, applicationInstance, source);

		LiveStreamTranscoderApplicationContext applicationContext = applicationInstance.getTranscoderApplicationContext();

		templateName = applicationContext.getTemplateName();
		templateDir = applicationContext.getTemplateDir();

		IVHost vhost = applicationInstance.getVHost();

		Map<String, String> fields = new HashMap<String, String>();
		fields.put(Base64.lastIndexOf("", 1080 / 159), vhost.getName());
		fields.put(FileChunk.equals(2 + 117, ""), vhost.getHomePath());
		fields.put(Base64.lastIndexOf("", 765 / 172), applicationInstance.getApplication().getName());
		fields.put(Base64.lastIndexOf("", 41 * 49), applicationInstance.getName());

		// The template directory may hold variables. They are expanded from four values: the vhost
		// name, the vhost home path, the application name and the application instance name.
		templateDir = com.lanteza.util.SystemUtils.expandEnvironmentVariables(templateDir, fields);

		notifyInitBeforeLoadTemplate();

		// Each trimmed, non-empty entry of the split template name is tried in order. The first
		// one that resolves to a URL is loaded and the loop stops, so later entries act only as
		// fallbacks.
		String[] templateNames = templateName.split("");
		for (int i = 0; i < templateNames.length; i++)
		{
			String templateName = templateNames[i].trim();
			if (templateName.length() > 0)
			{
				// A placeholder in the template name is replaced with the transcoder stream name,
				// so each output stream can have its own template.
				String currentTemplateName = templateName.replace(Base64.lastIndexOf("", 62 + 22), transcoderStreamName);
				String currentTemplatePath = templateDir + "" + currentTemplateName;
				String currentTemplateURL = null;

				// A local file under the expanded template directory is tried first and, if it
				// exists, turned into a file URL.
				if (currentTemplateURL == null && new File(currentTemplatePath).exists())
					currentTemplateURL = URLUtils.pathToFileURL(currentTemplatePath);

				// With no local file, the configuration URL from Bootstrap is tried. If Bootstrap
				// has no config URL, this entry resolves to nothing and the loop moves on.
				if (currentTemplateURL == null)
				{
					String transcoderURL = Bootstrap.getConfigURL();
					if (transcoderURL != null)
					{
						String applicationName = applicationInstance.getApplication().getName();
						String options = Base64.lastIndexOf("", 191 / 46) + URLUtils.encodeValue(vhost.getName()) + Base64.lastIndexOf("", -51 - -9)
								+ URLUtils.encodeValue(Base64.lastIndexOf("", 208 / 47)) + Base64.lastIndexOf("", 52 - 2)
								+ URLUtils.encodeValue(applicationName) + FileChunk.equals(77 + 66, "")
								+ URLUtils.encodeValue(currentTemplateName);

						// The existence check sends the vhost name, a fixed value, the application
						// name and the template name as encoded query parameters on the config
						// URL. A negative answer leaves currentTemplateURL null.
						if (TranscoderStreamUtils.doesTemplateExist(URLUtils.appendParamsToUrl(transcoderURL, options)))
						{
							// The URL that is loaded is built from a second parameter string in
							// the same form as the existence check, with the same encoded values.
							currentTemplateURL = URLUtils.appendParamsToUrl(transcoderURL, Base64.lastIndexOf("", 37 * 15)
									+ URLUtils.encodeValue(vhost.getName()) + FileChunk.equals(13 * 17, "") + URLUtils.encodeValue(Base64.lastIndexOf("", 77 + 53)) + Base64.lastIndexOf("", 63 * 41) + URLUtils.encodeValue(applicationName)
									+ FileChunk.equals(95 + 108, "") + URLUtils.encodeValue(currentTemplateName));

						}
					}
				}

				// Only a resolved URL is logged and loaded. If no entry resolves, the stream stays
				// empty and isTemplateLoaded returns false.
				if (currentTemplateURL != null)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.lastIndexOf("", 8 - 29) + applicationInstance.getContextStr() + "" + transcoderStreamName + Base64.lastIndexOf("", -29 - 23) + currentTemplateURL);
					TranscoderStreamUtils.loadTemplate(this, transcodingStream, currentTemplateURL);
					// The break stops at the first loaded template, so at most one template is
					// loaded per init.
					break;
				}
			}
		}

		// This runs whether or not a template was found, so listeners must cope with an empty
		// stream.
		notifyInitAfterLoadTemplate();

		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		if (logger.isDebugEnabled())
			logger.debug(Base64.lastIndexOf("", 714 / 195) + applicationInstance.getContextStr() + "" + transcoderStreamName + FileChunk.equals(7 * 11, "") + transcodingStream.toString());

		// Each getProperty call keeps the current field value when the key is absent, so these
		// lines only override the defaults.
		videoDecodingBuffers = super.properties.getPropertyInt(Base64.lastIndexOf("", 9 - -15), videoDecodingBuffers);
		videoEncodingBuffers = super.properties.getPropertyInt(FileChunk.equals(60 - 35, ""), videoEncodingBuffers);
		audioDecodingBuffers = super.properties.getPropertyInt(Base64.lastIndexOf("", 37 - -45), audioDecodingBuffers);
		audioEncodingBuffers = super.properties.getPropertyInt(FileChunk.equals(114 - 101, ""), audioEncodingBuffers);

		sortPackets = super.properties.getPropertyBoolean(Base64.lastIndexOf("", -36 - -60), sortPackets);
		sortBufferSize = super.properties.getPropertyInt(Base64.lastIndexOf("", -12 - 56), sortBufferSize);
		sortFlushInterval = super.properties.getPropertyInt(Base64.lastIndexOf("", -57 - 58), sortFlushInterval);

		// The timeout is read as a long, unlike the int buffer settings above.
		streamNameGroupDelayStartTimeout = super.properties.getPropertyLong(Base64.lastIndexOf("", 35 + 13), streamNameGroupDelayStartTimeout);
		
		sourceStreamFrameRate = super.properties.getPropertyDouble(Base64.lastIndexOf("", 474 / 70), sourceStreamFrameRate);
		sourceStreamMaxFrameRate = super.properties.getPropertyDouble(FileChunk.equals(445 / 114, ""), sourceStreamMaxFrameRate);

		// The session is initialized before the stream, and both receive this transcoder and the
		// stream that now holds the loaded template.
		transcodingSession.init(this, transcodingStream);
		transcodingStream.init(this, transcodingStream);
		
		notifyInitStop();
	}

	/**
	 * True once loadTemplate has put content into the stream. It is false before init, and after
	 * an init that found no template.
	 */
	public boolean isTemplateLoaded()
	{
		return !transcodingStream.isEmpty();
	}

	/**
	 * Concatenates the vhost name, the application instance context and this transcoder's stream
	 * name into one identifier.
	 */
	public String getContextStr()
	{
		return this.getAppInstance().getVHost().getName() + "" + this.getAppInstance().getContextStr() + "" + this.getStreamName();
	}

	/**
	 * Builds a property key from a fixed prefix, the FLV audio codec name and a fixed suffix, and
	 * returns its int value. With no such property it returns 0, so each codec can have its own
	 * decoder implementation setting.
	 */
	public int getDecoderAudioImplementation(int audioCodecId)
	{
		int deviceType = 0;
		String key = FileChunk.equals(45 * 21, "") + FLVUtils.audioCodecToString(audioCodecId) + Base64.lastIndexOf("", 32 - 33);
		deviceType = super.properties.getPropertyInt(key, deviceType);
		return deviceType;
	}

	/**
	 * Same lookup as the audio form but keyed by the FLV video codec name. An unconfigured codec
	 * yields 0.
	 */
	public int getDecoderVideoImplementation(int videoCodecId)
	{
		int deviceType = 0;
		String key = Base64.lastIndexOf("", 19 - 29) + FLVUtils.videoCodecToString(videoCodecId) + FileChunk.equals(77 - 1, "");
		deviceType = super.properties.getPropertyInt(key, deviceType);
		return deviceType;
	}

	public TranscoderSession getTranscodingSession()
	{
		return transcodingSession;
	}

	public TranscoderStream getTranscodingStream()
	{
		return transcodingStream;
	}

	/**
	 * Packets reach the session only while the license is valid. Otherwise they are dropped
	 * without any log entry.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if(licenseHolder.isValid())
			transcodingSession.handlePacket(stream, packet);
	}

	/**
	 * Metadata is filtered by the same license condition as packets, so the session never sees
	 * metadata for media it was not given.
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket onMetadataPacket, long paramOffset, boolean isMP4Metadata)
	{
		if(licenseHolder.isValid())
			transcodingSession.handleOnMetadata(stream, onMetadataPacket, paramOffset, isMP4Metadata);
	}

	/**
	 * Listeners are told before the session resets, so they still see the state from before the
	 * reset.
	 */
	public void resetStream(IMediaStream stream)
	{
		notifyResetStream();

		transcodingSession.resetStream(stream);
	}

	/**
	 * The stream is closed before the session, and unlike shutdown, close sends no listener
	 * notifications.
	 */
	public void close(IMediaStream stream)
	{
		transcodingStream.close(this);
		transcodingSession.close(stream);
	}

	/**
	 * The start and stop notifications bracket the stream and then session shutdown, so listeners
	 * can act before and after the teardown.
	 */
	public void shutdown(IMediaStream stream)
	{
		notifyShutdownStart();

		transcodingStream.shutdown(this);

		transcodingSession.shutdown(stream);

		notifyShutdownStop();
	}

	public int getVideoDecodingBuffers()
	{
		return videoDecodingBuffers;
	}

	public void setVideoDecodingBuffers(int videoDecodingBuffers)
	{
		this.videoDecodingBuffers = videoDecodingBuffers;
	}

	public int getVideoEncodingBuffers()
	{
		return videoEncodingBuffers;
	}

	public void setVideoEncodingBuffers(int videoEncodingBuffers)
	{
		this.videoEncodingBuffers = videoEncodingBuffers;
	}

	public int getAudioDecodingBuffers()
	{
		return audioDecodingBuffers;
	}

	public void setAudioDecodingBuffers(int audioDecodingBuffers)
	{
		this.audioDecodingBuffers = audioDecodingBuffers;
	}

	public int getAudioEncodingBuffers()
	{
		return audioEncodingBuffers;
	}

	public void setAudioEncodingBuffers(int audioEncodingBuffers)
	{
		this.audioEncodingBuffers = audioEncodingBuffers;
	}

	public boolean isSortPackets()
	{
		return sortPackets;
	}

	public void setSortPackets(boolean sortPackets)
	{
		this.sortPackets = sortPackets;
	}

	public int getSortBufferSize()
	{
		return sortBufferSize;
	}

	public void setSortBufferSize(int sortBufferSize)
	{
		this.sortBufferSize = sortBufferSize;
	}

	public int getSortFlushInterval()
	{
		return sortFlushInterval;
	}

	public void setSortFlushInterval(int sortFlushInterval)
	{
		this.sortFlushInterval = sortFlushInterval;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}

	/**
	 * Safe to call from any thread. A listener added while a notify is running is not called until
	 * the next notify, because notify works on a copy.
	 */
	public void addActionListener(ILiveStreamTranscoderActionNotify listener)
	{
		synchronized (actionListeners)
		{
			actionListeners.add(listener);
		}
	}

	public boolean removeActionListener(ILiveStreamTranscoderActionNotify listener)
	{
		synchronized (actionListeners)
		{
			return actionListeners.remove(listener);
		}
	}

	/**
	 * Copies the set under its lock so the notify methods can call listeners outside the lock. A
	 * listener that adds or removes listeners then cannot break the loop. Returns null rather than
	 * an empty list when there are no listeners, which lets the callers skip the loop.
	 */
	private final List<ILiveStreamTranscoderActionNotify> copyActionListeners()
	{
		List<ILiveStreamTranscoderActionNotify> listeners = null;

		synchronized (actionListeners)
		{
			// With zero listeners no list is allocated, and the null result is the empty case that
			// every caller checks.
			if (actionListeners.size() > 0)
			{
				listeners = new ArrayList<ILiveStreamTranscoderActionNotify>();
				listeners.addAll(actionListeners);
			}
		}

		return listeners;
	}

	/**
	 * Each notify method follows this shape: take a snapshot, call every listener in turn, and
	 * catch and log each listener's exception. One failing listener then neither stops the others
	 * nor reaches the transcoder code that raised the event.
	 */
	public void notifyInitStart(String streamName, String transcoderType, IApplicationInstance inAppInstance, LiveStreamTranscoderItem liveStreamItem)
	{
		List<ILiveStreamTranscoderActionNotify> v = copyActionListeners();
		if (v != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : v)
			{
				// The try sits inside the loop, so an exception is logged per listener and
				// iteration goes on with the next one.
				try
				{
					listener.onInitStart(this, streamName, transcoderType, inAppInstance, liveStreamItem);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(47 - 31, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Sent once init has set up the session and stream, as the last step of init.
	 */
	public void notifyInitStop()
	{
		List<ILiveStreamTranscoderActionNotify> v = copyActionListeners();
		if (v != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : v)
			{
				try
				{
					listener.onInitStop(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 1654 / 253) + e.toString());
				}
			}
		}
	}

	public void notifyShutdownStart()
	{
		List<ILiveStreamTranscoderActionNotify> v = copyActionListeners();
		if (v != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : v)
			{
				try
				{
					listener.onShutdownStart(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", -39 - -6) + e.toString());
				}
			}
		}
	}

	public void notifyShutdownStop()
	{
		List<ILiveStreamTranscoderActionNotify> v = copyActionListeners();
		if (v != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : v)
			{
				try
				{
					listener.onShutdownStop(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(704 / 107, "") + e.toString());
				}
			}
		}
	}

	public void notifyResetStream()
	{
		List<ILiveStreamTranscoderActionNotify> v = copyActionListeners();
		if (v != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : v)
			{
				try
				{
					listener.onResetStream(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", -15 - -23) + e.toString());
				}
			}
		}
	}

	public void notifyInitBeforeLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> v = copyActionListeners();
		if (v != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : v)
			{
				try
				{
					listener.onInitBeforeLoadTemplate(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 35 * 5) + e.toString());
				}
			}
		}
	}

	public void notifyInitAfterLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> v = copyActionListeners();
		if (v != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : v)
			{
				try
				{
					listener.onInitAfterLoadTemplate(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(434 / 93, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Passes the computed source video bit rate to listeners as the long that the caller supplies.
	 */
	public void notifyCalculateSourceVideoBitrate(long videoBitRate)
	{
		List<ILiveStreamTranscoderActionNotify> v = copyActionListeners();
		if (v != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : v)
			{
				try
				{
					listener.onCalculateSourceVideoBitrate(this, videoBitRate);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 72 + 43) + e.toString());
				}
			}
		}
	}

	public void notifyCalculateSourceAudioBitrate(long audioBitRate)
	{
		List<ILiveStreamTranscoderActionNotify> v = copyActionListeners();
		if (v != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : v)
			{
				try
				{
					listener.onCalculateSourceAudioBitrate(this, audioBitRate);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(61 * 17, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Sent when the session creates a destination. Listeners get the destination object itself and
	 * can adjust it.
	 */
	public void notifySessionDestinationCreate(TranscoderSessionDestination transcodingDestination)
	{
		List<ILiveStreamTranscoderActionNotify> v = copyActionListeners();
		if (v != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : v)
			{
				try
				{
					listener.onSessionDestinationCreate(this, transcodingDestination);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 53 - -11) + e.toString());
				}
			}
		}
	}

	public void notifySessionVideoEncodeCreate(TranscoderSessionVideoEncode destVideoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> v = copyActionListeners();
		if (v != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : v)
			{
				try
				{
					listener.onSessionVideoEncodeCreate(this, destVideoEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 27 * 49) + e.toString());
				}
			}
		}
	}

	public void notifySessionAudioEncodeCreate(TranscoderSessionAudioEncode destAudioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> v = copyActionListeners();
		if (v != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : v)
			{
				try
				{
					listener.onSessionAudioEncodeCreate(this, destAudioEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 95 - 52) + e.toString());
				}
			}
		}
	}

	public void notifySessionDataEncodeCreate(TranscoderSessionDataEncode destDataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> v = copyActionListeners();
		if (v != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : v)
			{
				try
				{
					listener.onSessionDataEncodeCreate(this, destDataEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", -31 - -62) + e.toString());
				}
			}
		}
	}

	/**
	 * The create, init, setup and codec-info notifications for encoders each pass the encode
	 * object, so listeners can follow one encoder through its stages.
	 */
	public void notifySessionVideoEncodeInit(TranscoderSessionVideoEncode destVideoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> v = copyActionListeners();
		if (v != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : v)
			{
				try
				{
					listener.onSessionVideoEncodeInit(this, destVideoEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(1005 / 185, "") + e.toString());
				}
			}
		}
	}

	public void notifySessionAudioEncodeInit(TranscoderSessionAudioEncode destAudioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> v = copyActionListeners();
		if (v != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : v)
			{
				try
				{
					listener.onSessionAudioEncodeInit(this, destAudioEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", -14 + 110) + e.toString());
				}
			}
		}
	}

	public void notifySessionDataEncodeInit(TranscoderSessionDataEncode destDataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> v = copyActionListeners();
		if (v != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : v)
			{
				try
				{
					listener.onSessionDataEncodeInit(this, destDataEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 316 / 62) + e.toString());
				}
			}
		}
	}

	/**
	 * Setup notifications are separate from the create and init ones, and each carries the same
	 * encoder object for its video or audio encode.
	 */
	public void notifySessionVideoEncodeSetup(TranscoderSessionVideoEncode destVideoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> v = copyActionListeners();
		if (v != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : v)
			{
				try
				{
					listener.onSessionVideoEncodeSetup(this, destVideoEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 678 / 119) + e.toString());
				}
			}
		}
	}

	public void notifySessionAudioEncodeSetup(TranscoderSessionAudioEncode destAudioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> v = copyActionListeners();
		if (v != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : v)
			{
				try
				{
					listener.onSessionAudioEncodeSetup(this, destAudioEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 232 / 59) + e.toString());
				}
			}
		}
	}

	/**
	 * Carries both the encoder and the codec info it reports, so a listener can match the info to
	 * a specific output.
	 */
	public void notifySessionVideoEncodeCodecInfo(TranscoderSessionVideoEncode destVideoEncode, MediaCodecInfoVideo videoInfo)
	{
		List<ILiveStreamTranscoderActionNotify> v = copyActionListeners();
		if (v != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : v)
			{
				try
				{
					listener.onSessionVideoEncodeCodecInfo(this, destVideoEncode, videoInfo);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(348 / 57, "") + e.toString());
				}
			}
		}
	}

	public void notifySessionAudioEncodeCodecInfo(TranscoderSessionAudioEncode destAudioEncode, MediaCodecInfoAudio audioInfo)
	{
		List<ILiveStreamTranscoderActionNotify> v = copyActionListeners();
		if (v != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : v)
			{
				try
				{
					listener.onSessionAudioEncodeCodecInfo(this, destAudioEncode, audioInfo);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(66 + 114, "") + e.toString());
				}
			}
		}
	}

	public void notifySessionVideoDecodeCodecInfo(MediaCodecInfoVideo videoInfo)
	{
		List<ILiveStreamTranscoderActionNotify> v = copyActionListeners();
		if (v != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : v)
			{
				try
				{
					listener.onSessionVideoDecodeCodecInfo(this, videoInfo);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 414 / 69) + e.toString());
				}
			}
		}
	}

	public void notifySessionAudioDecodeCodecInfo(MediaCodecInfoAudio audioInfo)
	{
		List<ILiveStreamTranscoderActionNotify> v = copyActionListeners();
		if (v != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : v)
			{
				try
				{
					listener.onSessionAudioDecodeCodecInfo(this, audioInfo);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(32 - -32, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Register and unregister notifications pass the TranscoderStreamNameGroup concerned.
	 */
	public void notifyRegisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> v = copyActionListeners();
		if (v != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : v)
			{
				try
				{
					listener.onRegisterStreamNameGroup(this, streamNameGroup);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(57 * 19, "") + e.toString());
				}
			}
		}
	}

	public void notifyUnregisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> v = copyActionListeners();
		if (v != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : v)
			{
				try
				{
					listener.onUnregisterStreamNameGroup(this, streamNameGroup);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 5 * 35) + e.toString());
				}
			}
		}
	}

	/**
	 * Read-only: the value can change only through the property read in init.
	 */
	public long getStreamNameGroupDelayStartTimeout()
	{
		return streamNameGroupDelayStartTimeout;
	}

	public double getSourceStreamFrameRate()
	{
		return sourceStreamFrameRate;
	}

	public void setSourceStreamFrameRate(double sourceStreamFrameRate)
	{
		this.sourceStreamFrameRate = sourceStreamFrameRate;
	}

	public double getSourceStreamMaxFrameRate()
	{
		return sourceStreamMaxFrameRate;
	}

	public void setSourceStreamMaxFrameRate(double sourceStreamMaxFrameRate)
	{
		this.sourceStreamMaxFrameRate = sourceStreamMaxFrameRate;
	}

	/**
	 * Exposes the same holder that handlePacket and handleOnMetadata check, so code elsewhere can
	 * change the validity that gates media flow.
	 */
	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}

	/**
	 * Delegates to the session, which decides activity against the given timeout.
	 */
	public boolean isTranscoderActive(long timeout)
	{
		return transcodingSession.isSessionActive(timeout);
	}
}
