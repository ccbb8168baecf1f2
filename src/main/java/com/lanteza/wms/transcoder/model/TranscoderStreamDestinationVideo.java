/*
 * Holds the video encoding settings for one transcoder destination: frame, display and output
 * sizes, key frame interval, profile, fourcc, optional crop and source rectangles, and free-form
 * encoder parameters. init applies the destination's properties and derives the fourcc from the
 * codec. The class also queues overlay and frame-grab requests from other threads. Both queues
 * share a single lock, and a consumer takes everything queued so far by calling
 * getAndClearPendingOverlays or getAndClearPendingFrameGrabs.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamDestinationVideo extends TranscoderStreamDestinationBase implements ITranscoderOverlayProvider, ITranscoderFrameGrabProvider
{
	
	/**
	 * Default fit mode; TranscoderStreamUtils.frameSizeFitModeToString gives its printable name in
	 * toString.
	 */
	private int frameSizeFitMode = 3;
	private int frameSizeWidth = 0;
	private int frameSizeHeight = 0;

	private int displayWidth = 0;
	private int displayHeight = 0;

	private int frameWidth = 0;
	private int frameHeight = 0;
	
	private String profile = Base64.lastIndexOf("", 3 * 55);
	
	/**
	 * By default the key frame interval follows the source, with a maximum of 90, a minimum of 8
	 * and an interval of 90.
	 */
	private boolean keyFrameIntervalFollowSource = true;
	private int keyFrameIntervalMaxInterval = 90;
	private int keyFrameIntervalMinInterval = 8;
	private int keyFrameIntervalInterval = 90;
	
	/**
	 * Matches the fallback in encoderToFourcc; init overwrites it from the codec, replacing any
	 * value set earlier through setFourcc.
	 */
	private int fourcc = 842094169;
	
	private int skipFrameCount = 0;
	
	/**
	 * A null array means no crop, which is what isCrop tests; toString reads entries 0 to 3, so a
	 * non-null array needs at least four elements.
	 */
	private int[] crop = null;

	/**
	 * Follows the same rule as crop: null means unset, and a set array must hold at least four
	 * entries for toString.
	 */
	private int[] srcRect = null;

	/**
	 * Keyed by parameter name, so adding a key that already exists replaces its value;
	 * getEncodingParameters returns this map itself, not a copy.
	 */
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	/**
	 * Can be overridden in init by a destination property.
	 */
	private boolean logEncodingParameters = false;

	public void addEncodingParameter(String key, String value)
	{
		encodingParameters.put(key, value);
	}

	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}
	
	// companion destination
	public TranscoderStreamDestinationVideo(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}

	/**
	 * Only encoder 8 maps to its own code; every other encoder gets the default, and
	 * implementation is not consulted. Example: encoder 8 gives 808596553, while encoder 7 gives
	 * 842094169.
	 */
	public static int encoderToFourcc(int encoder, int implementation)
	{
		int fourcc = 842094169;
		switch (encoder)
		{
			case 8:
				fourcc = 808596553;
				break;
		}
		return fourcc;
	}

	/**
	 * Runs super.init first, so the fourcc is derived from codec and implementation as they stand
	 * after base initialization.
	 */
	public void init(TranscoderStreamDestination destination)
	{
		super.init(destination);
		// The current field value is the default, so if the property is absent the existing
		// setting is kept.
		this.logEncodingParameters = destination.getProperties().getPropertyBoolean(FileChunk.equals(37 - 2, ""), this.logEncodingParameters);
		this.fourcc = encoderToFourcc(this.codec, this.implementation);
	}
	
	/**
	 * Builds one line of all settings from lookup labels. A codec of -1 prints a fixed label
	 * instead of a codec name, and crop and srcRect are appended only when set.
	 */
	public String toString()
	{
		StringBuffer ret = new StringBuffer();
		ret.append(Base64.lastIndexOf("", 12 - -58));
		ret.append(FileChunk.equals(-15 - -57, "")+(codec == -1?Base64.lastIndexOf("", 41 * 33):FLVUtils.videoCodecToString(codec))+FileChunk.equals(51 * 47, ""));
		ret.append(Base64.lastIndexOf("", 50 - 6)+implementation+FileChunk.equals(47 * 55, ""));
		ret.append(Base64.lastIndexOf("", 66 - 32)+TranscoderStreamUtils.fourccToString(fourcc)+FileChunk.equals(1008 / 192, ""));
		ret.append(FileChunk.equals(393 / 88, "") + bitrate + Base64.lastIndexOf("", -24 - 27));
		ret.append(Base64.lastIndexOf("", 38 + 47)+profile+Base64.lastIndexOf("", 534 / 138));
		ret.append(Base64.lastIndexOf("", 19 - 49)+keyFrameIntervalFollowSource+FileChunk.equals(-51 - -62, ""));
		ret.append(FileChunk.equals(14 + 43, "") + keyFrameIntervalMaxInterval + Base64.lastIndexOf("", 41 * 19));
		ret.append(Base64.lastIndexOf("", 36 - -28) + keyFrameIntervalMinInterval + Base64.lastIndexOf("", 63 - 37));
		ret.append(FileChunk.equals(41 * 53, "")+TranscoderStreamUtils.frameSizeFitModeToString(frameSizeFitMode)+Base64.lastIndexOf("", 73 + 120));
		ret.append(Base64.lastIndexOf("", 67 + 51)+frameSizeWidth+""+frameSizeHeight+FileChunk.equals(422 / 140, ""));
		ret.append(Base64.lastIndexOf("", 24 - 2)+displayWidth+""+displayHeight+Base64.lastIndexOf("", 948 / 153));
		ret.append(Base64.lastIndexOf("", 10 + 44)+frameWidth+""+frameHeight+"");

		if (crop != null)
			ret.append(Base64.lastIndexOf("", 25 * 53)+crop[0]+""+crop[1]+""+crop[2]+""+crop[3]+"");
		if (srcRect != null)
			ret.append(FileChunk.equals(476 / 131, "")+srcRect[0]+""+srcRect[1]+""+srcRect[2]+""+srcRect[3]+"");
		ret.append("");
		return ret.toString();
	}

	public int getFrameSizeFitMode()
	{
		return frameSizeFitMode;
	}

	public void setFrameSizeFitMode(int fitMode)
	{
		this.frameSizeFitMode = fitMode;
	}

	public int getFrameSizeWidth()
	{
		return frameSizeWidth;
	}

	public void setFrameSizeWidth(int width)
	{
		this.frameSizeWidth = width;
	}

	public int getFrameSizeHeight()
	{
		return frameSizeHeight;
	}

	public void setFrameSizeHeight(int height)
	{
		this.frameSizeHeight = height;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int width)
	{
		this.displayWidth = width;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int height)
	{
		this.displayHeight = height;
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public void setFrameWidth(int width)
	{
		this.frameWidth = width;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public void setFrameHeight(int height)
	{
		this.frameHeight = height;
	}

	public String getProfile()
	{
		return profile;
	}

	public void setProfile(String profile)
	{
		this.profile = profile;
	}

	public boolean isKeyFrameIntervalFollowSource()
	{
		return keyFrameIntervalFollowSource;
	}

	public void setKeyFrameIntervalFollowSource(boolean keyFrameIntervalFollowSource)
	{
		this.keyFrameIntervalFollowSource = keyFrameIntervalFollowSource;
	}

	public int getKeyFrameIntervalMaxInterval()
	{
		return keyFrameIntervalMaxInterval;
	}

	public void setKeyFrameIntervalMaxInterval(int maxInterval)
	{
		this.keyFrameIntervalMaxInterval = maxInterval;
	}

	public int getKeyFrameIntervalMinInterval()
	{
		return keyFrameIntervalMinInterval;
	}

	public void setKeyFrameIntervalMinInterval(int minInterval)
	{
		this.keyFrameIntervalMinInterval = minInterval;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getSkipFrameCount()
	{
		return skipFrameCount;
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}

	public int getKeyFrameIntervalInterval()
	{
		return keyFrameIntervalInterval;
	}

	public void setKeyFrameIntervalInterval(int keyFrameIntervalInterval)
	{
		this.keyFrameIntervalInterval = keyFrameIntervalInterval;
	}

	public boolean isCrop()
	{
		return crop != null;
	}

	public int[] getCrop()
	{
		return crop;
	}

	public void setCrop(int[] crop)
	{
		this.crop = crop;
	}

	public boolean isSrcRect()
	{
		return srcRect != null;
	}

	public int[] getSrcRect()
	{
		return srcRect;
	}

	public void setSrcRect(int[] srcRect)
	{
		this.srcRect = srcRect; 
	}

	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}

	/**
	 * Pending overlays keyed by overlay id; a second addOverlay with the same id before a drain
	 * replaces the first.
	 */
	private Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	/**
	 * Guards both the overlay map and the frame-grab list.
	 */
	private Object lock = new Object();
	
	public void addOverlay(int overlayId , TranscoderVideoOverlayFrame transcoderVideoOverlayFrame) {
		synchronized(lock) {
			overlays.put(overlayId, transcoderVideoOverlayFrame);
		}
	}
	
	/**
	 * Stores a null under the id rather than removing the key, so isOverlayAvailable counts it and
	 * the next drain hands the consumer a null entry for that id.
	 */
	public void clearOverlay(int overlayId) {
		synchronized(lock) {
			overlays.put(overlayId, null);
		}
	}
	
	public boolean isOverlayAvailable() {
		synchronized(lock) {
			return overlays.size() > 0;
		}
	}

	/**
	 * Copies and clears while holding the lock once, so an overlay added by another thread lands
	 * either in this snapshot or in the next one, never lost between the copy and the clear. The
	 * caller owns the returned map.
	 */
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays() {
		Map<Integer, TranscoderVideoOverlayFrame> ret = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		synchronized(lock) {
			ret.putAll(this.overlays);
			this.overlays.clear();
		}
		return ret;
	}

	/**
	 * Requests are kept in arrival order; the same callback may be queued more than once.
	 */
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
	
	/**
	 * Queues a request built with the holder's default timeout and selection policy.
	 */
	public void grabFrame(ITranscoderFrameGrabResult callback) {
		synchronized(lock) {
			frameGrabs.add(new TranscoderFrameGrabHolder(callback));
		}
	}

	public void grabFrame(ITranscoderFrameGrabResult callback, int timeout, int smartSelectionPolicy) {
		synchronized(lock) {
			frameGrabs.add(new TranscoderFrameGrabHolder(callback, timeout, smartSelectionPolicy));
		}
	}
	
	public boolean isFrameGrabAvailable() {
		synchronized(lock) {
			return frameGrabs.size() > 0;
		}
	}
	
	/**
	 * Drains the list the same way as the overlays, keeping request order in the returned copy.
	 */
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs() {
		List<TranscoderFrameGrabHolder> ret = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized(lock) {
			ret.addAll(this.frameGrabs);
			this.frameGrabs.clear();
		}
		return ret;
	}
}
