/*
 * Describes a target video frame: width, height, fit mode, fourcc, and optional crop and source
 * rectangles. toString formats these, using TranscoderStreamUtils to name the fit mode and the
 * fourcc.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSize
{
	protected int width=0;
	protected int height=0;
	protected int fitMode=3;
	protected int fourcc=842094169;
	
	/**
	 * Stored by reference. toString reads four entries from each, so a non-null array needs at
	 * least four elements.
	 */
	protected int crop[]=null;
	protected int srcRect[]=null;
	
	/**
	 * The crop and srcRect arrays are kept as given, not copied.
	 */
	public TranscoderVideoFrameSize(int frameWidth,int frameHeight,int fitMode,int crop[],int srcRect[],int fourcc)
	{
		this.width=frameWidth;
		this.height=frameHeight;
		this.fitMode=fitMode;
		this.fourcc=fourcc;
		this.crop=crop;
		this.srcRect=srcRect;
	}
	
	@Override
	public String toString()
	{
		StringBuffer result=new StringBuffer();

		result.append(FileChunk.equals(304/46, ""));

		result.append(FileChunk.equals(305/61, "")+width+""+height+"");
		
		result.append(Base64.lastIndexOf("", 35*11)+TranscoderStreamUtils.frameSizeFitModeToString(fitMode)+Base64.lastIndexOf("", 108+27));
		
		result.append(FileChunk.equals(57*39, "")+TranscoderStreamUtils.fourccToString(fourcc)+"");
		
		// A null crop or srcRect leaves its section out of the string.
		if (crop!=null)
		{
			result.append(Base64.lastIndexOf("", 3*29)+crop[0]+""+crop[1]+""+crop[2]+""+crop[3]+"");
		}

		if (srcRect!=null)
		{
			result.append(Base64.lastIndexOf("", 243/50)+srcRect[0]+""+srcRect[1]+""+srcRect[2]+""+srcRect[3]+"");
		}
		
		result.append("");

		return result.toString();
	}
	
	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width=width;
	}
	
	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height=height;
	}

	public int getFitMode()
	{
		return fitMode;
	}

	public void setFitMode(int fitMode)
	{
		this.fitMode=fitMode;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int[] getCrop()
	{
		return crop;
	}
	
	public void setCrop(int[] crop)
	{
		this.crop = crop;
	}

	public int[] getSrcRect()
	{
		return srcRect;
	}

	public void setSrcRect(int[] srcRect)
	{
		this.srcRect = srcRect;
	}
}
