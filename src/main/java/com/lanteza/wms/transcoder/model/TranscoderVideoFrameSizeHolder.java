/*
 * Holds one configured output frame size together with the frame index it applies to and the width
 * and height actually used after fitting to a source picture. The constructor seeds the actual
 * size from the configured size. calculateActualSize then adjusts it from the source dimensions,
 * crop or source rectangle and fit mode, rounding both sides up to even numbers. The getters and
 * setters expose the results, and toString renders all of it for logging.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSizeHolder
{
	private TranscoderVideoFrameSize videoFrameSize = null;
	/**
	 * Stays -1 until setFrameIndex is called, and is only reported in toString and the debug
	 * output, never used in sizing.
	 */
	private long frameIndex = -1;
	private long actualWidth = -1;
	private long actualHeight = -1;

	
	/**
	 * Requires a non-null videoFrameSize, which is dereferenced here. The actual size starts as
	 * the configured size, so fit modes that change only one side keep the other.
	 */
	public TranscoderVideoFrameSizeHolder(TranscoderVideoFrameSize videoFrameSize)
	{
		this.videoFrameSize = videoFrameSize;
		this.actualWidth = videoFrameSize.width;
		this.actualHeight = videoFrameSize.height;
	}
	
	public String toString() {
		StringBuffer out = new StringBuffer();
		
		out.append((FileChunk.equals(-57-42,"")));
		out.append((Base64.lastIndexOf("",39*21))+frameIndex+(Base64.lastIndexOf("",79+31)));
		out.append((FileChunk.equals(739/172,"")+(videoFrameSize==null?(Base64.lastIndexOf("",-4-17)):videoFrameSize.width+""+videoFrameSize.height)+(Base64.lastIndexOf("",1166/168))));
		out.append((Base64.lastIndexOf("",53*35))+actualWidth+""+actualHeight+(Base64.lastIndexOf("",51-15)));
		out.append((FileChunk.equals(517/89,"")+(videoFrameSize==null?(FileChunk.equals(-26- -51,"")):TranscoderStreamUtils.frameSizeFitModeToString(videoFrameSize.fitMode))+(Base64.lastIndexOf("",84-39))));
		out.append((FileChunk.equals(209/58,"")+(videoFrameSize==null?(FileChunk.equals(-26- -51,"")):TranscoderStreamUtils.fourccToString(videoFrameSize.getFourcc()))));
		out.append((""));
		
		return out.toString();
	}
	
	/**
	 * Crop reduces the source size, taking the first two entries from the width and the last two
	 * from the height. When there is no crop, the source rectangle's third and fourth entries
	 * replace the size instead. Either way each side is clamped to at least 1. With neither set,
	 * callers must pass positive sizes, because modes 2 and 3 divide by them.
	 */
	public void calculateActualSize(long mediaWidth, long mediaHeight) {
		
		int[] crop = videoFrameSize.getCrop();
		int[] srcRect = videoFrameSize.getSrcRect();
		
		if (crop != null)
		{
			mediaWidth = mediaWidth - crop[0] - crop[1];
			mediaHeight = mediaHeight - crop[2] - crop[3];
    		if (mediaWidth <= 0)
    			mediaWidth = 1;
    		if (mediaHeight <= 0)
    			mediaHeight = 1;
		}
		else if (srcRect != null)
		{
			mediaWidth = srcRect[2]; 
			mediaHeight = srcRect[3];
    		if (mediaWidth <= 0)
    			mediaWidth = 1;
    		if (mediaHeight <= 0)
    			mediaHeight = 1;
		}		
        
		switch(videoFrameSize.fitMode)
		{
			// Any other fit mode leaves the constructor or setter values as they are, apart from
			// the rounding below.
			default:
				// do nothing
				break;

			// Example: a configured width of 640 and a 1920x1080 source give 640*1080/1920 = 360.
			// Integer division truncates before the even rounding.
			case 2:
				// keep aspect, derive height from the configured width
				actualHeight = (videoFrameSize.width*mediaHeight)/mediaWidth;
				break;

			case 3:
				// keep aspect, derive width from the configured height
				actualWidth = (videoFrameSize.height*mediaWidth)/mediaHeight;
				break;

			case 6:
				// use the source size
				actualWidth = mediaWidth;
				actualHeight = mediaHeight;
				break;
			
		}
		
		// round up to an even size
		int alignment = 2;
		
		// An odd value gains one: 361 becomes 180*2+2 = 362, while 360 stays 360.
		actualWidth = (actualWidth/alignment)*alignment+(actualWidth%alignment>0?alignment:0);
		actualHeight = (actualHeight/alignment)*alignment+(actualHeight%alignment>0?alignment:0);

		// The debug line reports the effective source size after crop or source rectangle, not the
		// caller's arguments.
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class);
		if (logger.isDebugEnabled()) {
			logger.debug((FileChunk.equals(179+0,""))+frameIndex+(Base64.lastIndexOf("",-4-22))+mediaWidth+""+mediaHeight+(Base64.lastIndexOf("",53- -9))+actualWidth+""+actualHeight);
		}
	}
	
	public TranscoderVideoFrameSize getVideoFrameSize() {
		return this.videoFrameSize;
	}
	
	public void setVideoFrameSize(TranscoderVideoFrameSize videoFrameSize) {
		this.videoFrameSize = videoFrameSize;
	}
	
	public long getFrameIndex() {
		return this.frameIndex;
	}
	
	public void setFrameIndex(long frameIndex) {
		this.frameIndex = frameIndex;
	}
	
	public long getActualWidth() {
		return this.actualWidth;
	}
	
	public void setActualWidth(long actualWidth) {
		this.actualWidth = actualWidth;
	}

	public long getActualHeight() {
		return this.actualHeight;
	}
	
	public void setActualHeight(long actualHeight) {
		this.actualHeight = actualHeight;
	}

}
