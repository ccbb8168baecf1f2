/*
 * Holds video decoding settings and queues overlay updates and frame-grab requests for a consumer
 * that drains them. init may store the deinterlace flag as a parameter and reads
 * logDecodingParameters from the source properties. Overlays and frame grabs share lock. Producers
 * add under it, and each getAndClear method copies and empties its queue in one locked step.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamSourceVideo extends TranscoderStreamSourceBase implements ITranscoderOverlayProvider,ITranscoderFrameGrabProvider
{
	public static final String DECODE_VIDEO_PARAMETER_DEINTERLACE = "deinterlace";

	private int fourcc=842094169;
	private int gpuId=-1;
    private Map<String,String> encodingParameters=new HashMap<String,String>();
    private boolean logDecodingParameters=false;
    private Map<Integer,TranscoderVideoOverlayFrame> overlays=new HashMap<Integer,TranscoderVideoOverlayFrame>();
    private Object lock=new Object();
    private List<TranscoderFrameGrabHolder> frameGrabs=new ArrayList<TranscoderFrameGrabHolder>();
    private boolean deinterlace=false;
    
    @Override
    public void init(TranscoderStream transcoderStream)
    {
    	super.init(transcoderStream);
		WMSProperties properties=transcoderStream.getSource().getProperties();
		// When the key checked here is already present, for instance from an addEncodingParameter
		// call made before init, the deinterlace flag is not written.
		if (!encodingParameters.containsKey(FileChunk.equals(782/143, "")))
		{
			encodingParameters.put(FileChunk.equals(413/61, ""), deinterlace?"1":"0");
		}
		// A matching property overrides the current value, which is kept as the default.
		logDecodingParameters=properties.getPropertyBoolean(FileChunk.equals(979/143, ""), logDecodingParameters);
    }
    	
    public void addEncodingParameter(String name,String value)
    {
    	encodingParameters.put(name, value);
    }
    
    public Map<String,String> getEncodingParameters()
    {
    	// Returns the live map, so changes by callers alter this object's parameters.
    	return encodingParameters;
    }
    
	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int videoSrcFourCC)
	{
		this.fourcc=videoSrcFourCC;
	}
	
	public int getGPUID()
	{
		return gpuId;
	}

	public void setGPUID(int gpuId)
	{
		this.gpuId=gpuId;
	}

	public boolean isLogDecodingParameters()
	{
		return logDecodingParameters;
	}

	public void setLogDecodingParameters(boolean logDecodingParameters)
	{
		this.logDecodingParameters = logDecodingParameters;
	}

	@Override
	public void addOverlay(int id, TranscoderVideoOverlayFrame overlay)
	{
		synchronized(lock)
		{
			overlays.put(new Integer(id), overlay);
		}
	}

	@Override
	public void clearOverlay(int id)
	{
		synchronized(lock)
		{
			// Stores null under the id instead of removing it. The consumer then receives an entry
			// that clears that overlay, and isOverlayAvailable reports true.
			overlays.put(new Integer(id), null);
		}
	}

	@Override
	public boolean isOverlayAvailable()
	{
		boolean result=false;
		synchronized(lock)
		{
			result = overlays.size()>0;
		}
		return result;
	}

	@Override
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		// Copying and clearing under one lock puts a concurrent addOverlay in either this batch or
		// the next, so it is never lost.
		Map<Integer, TranscoderVideoOverlayFrame> overlaysCopy=new HashMap<Integer,TranscoderVideoOverlayFrame>();
		synchronized(lock)
		{
			overlaysCopy.putAll(overlays);
			overlays.clear();
		}
		return overlaysCopy;
	}	
	
	@Override
	public void grabFrame(ITranscoderFrameGrabResult grabResult)
	{
		synchronized(lock)
		{
			// Requests queue in arrival order; the overload below also records a requested width
			// and height.
			frameGrabs.add(new TranscoderFrameGrabHolder(grabResult));
		}
	}

	@Override
	public void grabFrame(ITranscoderFrameGrabResult grabResult, int width, int height)
	{
		synchronized(lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(grabResult,width,height));
		}		
	}

	@Override
	public boolean isFrameGrabAvailable()
	{
		boolean result=false;
		synchronized(lock)
		{
			result = frameGrabs.size()>0;
		}
		return result;
	}

	@Override
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		List<TranscoderFrameGrabHolder> frameGrabsCopy=new ArrayList<TranscoderFrameGrabHolder>();
		synchronized(lock)
		{
			frameGrabsCopy.addAll(frameGrabs);
			frameGrabs.clear();
		}
		return frameGrabsCopy;
	}
	
	/**
	 * Only affects encodingParameters when set before init.
	 */
	public boolean isDeinterlace()
	{
		return deinterlace;
	}

	public void setDeinterlace(boolean deinterlace)
	{
		this.deinterlace = deinterlace;
	}

}
