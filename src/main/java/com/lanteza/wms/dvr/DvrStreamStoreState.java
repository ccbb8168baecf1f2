package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrStreamStoreState
{
	private static final Class<DvrStreamStoreState> logClass = DvrStreamStoreState.class;
	
	private boolean recording;
	private boolean recordingPaused;
	private boolean live;
	private boolean canRecord;
	private boolean canPlay;

	/**
	 * Creates a DvrStreamStoreState with the specified parameters
	 * 
	 * @param recording boolean true if the stream is currently being recording into this store
	 * @param recPaused boolean true if the stream is currently being recording into this store but paused
	 * @param live boolean true if the stream is currently live streaming
	 * @param canRecord boolean true if the stream can be recorded again at any time (even while live)
	 * @param canPlay boolean true if the stream can be played from this store.
	 */
	public DvrStreamStoreState(boolean recording, boolean recPaused, boolean live, boolean canRecord, boolean canPlay)
	{
		this.recording = recording;
		this.recordingPaused = recPaused;
		this.live = live;
		this.canRecord = canRecord;
		this.canPlay = canPlay;
	}

	
	/**
	 * This stream can be recorded.
	 * 
	 * @return boolean true if this stream can be recorded.
	 */
	public boolean isCanRecord()
	{
		return canRecord;
	}
	
	
	/**
	 * Sets whether or not this stream store can be recorded
	 * 
	 * @param canRecord boolean true if this stream store can be recorded
	 */
	public void setCanRecord(boolean canRecord)
	{
		this.canRecord = canRecord;
	}
	
	
	/**
	 * This stream can be "playable".
	 * 
	 * @return boolean true if this stream can be displayed
	 */
	public boolean isCanPlay()
	{
		return canPlay;
	}

	
	/**
	 * Sets whether or not this stream store can be displayed
	 * 
	 * @param canPlay boolean true if this stream store can be displayed
	 */
	public void setCanPlay(boolean canPlay)
	{
		this.canPlay = canPlay;
	}

	/**
	 * Sets whether or not this stream is being recording into this store
	 * 
	 * @param recording boolean true if this stream is being recording into this store
	 */
	public void setRecording(boolean recording)
	{
		this.recording = recording;
	}
	
	
	/**
	 * Sets whether or not this stream is being recording into this store but is paused
	 * 
	 * @param recordingPaused boolean true if this stream is being recording into this store but paused
	 */
	public void setRecordingPaused(boolean recordingPaused)
	{
		this.recordingPaused = recordingPaused;
	}
	
	
	/**
	 * Sets whether or not this stream is currently live-streaming
	 * 
	 * @param live boolean true if this stream is currently live-streaming
	 */
	public void setLive(boolean live)
	{
		this.live = live;
	}
	
	
	/**
	 * Whether or not this stream store is beinging recorded
	 * 
	 * @return boolean true if this dvr recording that can be viewed while it is being recorded
	 */
	public boolean isRecording()
	{
		return recording;
	}
	
	
	/**
	 * Whether or not this stream store is paused in the recording
	 * 
	 * @return boolean true if this dvr is currenlty paused in the recording
	 */
	public boolean isRecordingPaused()
	{
		return this.recordingPaused;
	}
	
	
	/**
	 * Whether or not this stream store is currenlty live-streaming
	 * 
	 * @return boolean true if this dvr recording is being live streamed.
	 */
	public boolean isLive()
	{
		return live;
	}

	
	/**
	 * Whether or not the specified DVR recording can be recorded at any time, even if it is currently live streaming.  
	 * 
	 * @return boolean	true if the specified DVR recording can be had at any time
	 */
	public boolean canRecord()
	{
		return canRecord;
	}
	
	
	/**
	 * Whether or not the specified DVR recording can be viewed as it is being recorded (before the final sequence number is 
	 * written in to the manifest)
	 * 
	 * @return boolean	true if the specified DVR recording can be viewed as it is being recorded.
	 */
	public boolean canPlay()
	{
		return canPlay;
	}
	
	/**
	 * This method writes the object's parameters into a byte array
	 * 
	 * @return byte[] -- the byte array containing the data for this object of type: recording,	recPaused, live, canRecord, canPlay
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		serialize(new DataOutputStream(os));
		return os.toByteArray();
	}

	
	
	/**
	 * This method serializes the object's parameters to the passed-in DataOutputStream
	 * 
	 * @param dataOS the DataOutputStream to write the serialized object into.
	 */
	public void serialize(DataOutputStream dataOS)
	{
		try
		{
			dataOS.writeByte(1); // version
			dataOS.writeByte((byte) ((recording ? 1 : 0) + (recordingPaused ? 2 : 0) + (live ? 4 : 0) + (canRecord ? 8 : 0) + (canPlay ? 16 : 0)));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.equals(7-50,"") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * This method re-creates a DvrStreamStoreState object from the specified byte array
	 *  
	 * @param bytes	the byte array to deserialize
	 * @return DvrStreamStoreState	the new object created from the byte array.
	 */
	public static DvrStreamStoreState deserialize(byte[] bytes)
	{
		return deserialize(ByteBuffer.wrap(bytes));
	}

	
	/**
	 * This method re-creates a DvrStreamStoreState object from the ByteBuffer object
	 *  
	 * @param bb	a wrapped byte array to deserialize
	 * @return DvrStreamStoreState	the new object created from the byte array.
	 */
	public static DvrStreamStoreState deserialize(ByteBuffer bb)
	{
		try
		{
			bb.get(); // version
			byte state = bb.get();
	
			return new DvrStreamStoreState((state & 1) != 0, (state & 2) != 0, (state & 4) != 0, (state & 8) != 0,(state & 16) != 0);
		}catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf("",-70+125)+ e.toString());
			e.printStackTrace();
		}
	

		return null;
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.lastIndexOf("",13*23), this.recording, this.recordingPaused, this.live, this.canRecord, this.canPlay);
	}

}
