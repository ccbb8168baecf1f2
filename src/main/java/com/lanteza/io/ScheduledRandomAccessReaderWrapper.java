/*
 * Puts a double-buffered read-ahead cache in front of another reader, with the real reads run on
 * the virtual host's IOScheduler. Callers read or write out from the main buffer; when a position
 * falls outside it, fillBuffer schedules a chunk read, waits on the ioRequest monitor and swaps
 * the filled chunk's array with the main buffer. After each access scheduleReadAhead requests the
 * next window in the playback direction once the position passes readAheadTrigger. bufferChunk,
 * requestedChunk and readyChunk are shared with the I/O thread through ioRequest's state and
 * monitor, and open must be called before reading.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public class ScheduledRandomAccessReaderWrapper implements IIOTarget, IRandomAccessReader, IRandomAccessWriter
{
	public static final int DEFAULT_BUFFERSIZE = 65536;
	public static final int DEFAULT_READAHEADTRIGGER = 32768; 			// buffer position at which we should schedule the next read
	public static final int BUFFERPADDING = 0;							// extra space in read request for end
	
	private long position = 0;											// seek position
	private int bufferSize = DEFAULT_BUFFERSIZE;
	private int readAheadTrigger = DEFAULT_READAHEADTRIGGER;			// buffer position at which a read-ahead is scheduled
	private int direction = 1;											// playback direction
	
	private IRandomAccessReader reader = null;
	private IMediaStream stream = null;
	/**
	 * Taken once from the wrapped reader at construction and used to clamp every read and window.
	 */
	private long fileLength = 0;
	private IORequest ioRequest = null;
	private FileChunk bufferChunk = null;
	/**
	 * Main buffer served to callers; it trades arrays with the filled chunk in fillBuffer, so no
	 * copy is made.
	 */
	private byte[] buffer = null;
	private int bufferLength = 0;
	/**
	 * -1 until the first chunk is swapped in; read and write treat a negative value as no cached
	 * data.
	 */
	private long bufferStart = -1;
	/**
	 * Set once a read-ahead is scheduled and cleared when a chunk is swapped in or the direction
	 * changes, so read-ahead is not requested again for the same buffer.
	 */
	private boolean readAheadPending = false;
	
	private FileChunk requestedChunk = null;
	private FileChunk readyChunk = null;
	private IOScheduler scheduler = null;
	private boolean open = false;

	public ScheduledRandomAccessReaderWrapper(IMediaStream stream, IRandomAccessReader reader, int bufferSize, int readAheadTrigger)
	{
		super();
		
		this.reader = reader;
		this.stream = stream;
		this.fileLength = reader.length();
		this.ioRequest = new IORequest(this);
		// scheduler comes from the stream's virtual host and stays null without a stream.
		if (stream != null)
			scheduler = stream.getStreams().getVHost().getIOScheduler();
		this.bufferSize = bufferSize;
		this.readAheadTrigger = readAheadTrigger;
		
		bufferChunk = new FileChunk(0,this.bufferSize);
		bufferChunk.allocate();
		buffer = new byte[this.bufferSize];
		
	}

	/**
	 * Waits for any read still in flight, then queues a read of the first window so data is on
	 * hand before the first read.
	 */
	public void open() throws IOException
	{
		this.open = true;
		
		// wait for existing request
		waitForChunk(-1);
		bufferChunk.setPos(0);
		requestedChunk = bufferChunk;
		scheduler.execute(ioRequest);
	}
	
	/**
	 * If the request is not in state 2, clearing open makes a queued request return without
	 * reading; in state 2, close first waits for the read to finish, so the reader is not used
	 * after close returns.
	 */
	public void close()
	{
		boolean requestCancelled = false;
		// try to cancel the pending request
		synchronized(ioRequest)
		{
			if (ioRequest.getState() != 2)
			{
				this.open = false;
				requestCancelled = true;
			}
		}
		
		if (!requestCancelled)
		{
			waitForChunk(-1);

			synchronized(ioRequest)
			{
				this.open = false;
			}
		}
		
	}
	
	/**
	 * Runs on a scheduler thread: reads up to the chunk array's length from the chunk's position
	 * and publishes it as readyChunk only if at least one byte arrived; an exception is logged and
	 * leaves readyChunk unchanged.
	 */
	public void executeIORequest()
	{
		if (!open)
			return;
		
		// service the pending read request
		if (reader == null)
			return;
		
		FileChunk chunkToRead = requestedChunk;
		int actualBytesRead = 0;
		
		if (chunkToRead != null)
		{
			byte[] buffer = chunkToRead.getBuffer();
			int bufferLen = buffer.length;
			
			try
			{
				long pos = chunkToRead.getPos();
				this.reader.seek(pos);
				actualBytesRead = this.reader.read(buffer,0,bufferLen);
				chunkToRead.setLength(actualBytesRead);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(FileChunk.equals(354 / 88, "")+e.toString());
				e.printStackTrace();
			}
			
			if (actualBytesRead > 0)
				readyChunk = chunkToRead;
		}
	}

	/**
	 * Returns true only when a queued request was moved to pos; otherwise it blocks until
	 * ioRequest is notified, unless the state is 0, and returns false. While blocked the client is
	 * touched and counted as waiting for I/O.
	 */
	private final boolean waitForChunk(long pos)
	{
		// with pos >= 0 a still queued request is moved to pos;
		// otherwise wait for the pending request to complete
		
		if (pos >= 0)
		{
			synchronized (ioRequest) 
			{
				// move the queued read to this position
				if (ioRequest.getState() == 1 && requestedChunk != null)
				{
					requestedChunk.setPos(pos);
					return true;
				}
			}
		}

		// wait for this read to complete--it doesn't matter if this is a different chunk
		try 
		{
			synchronized (ioRequest) 
			{
				if (ioRequest.getState() == 0)
					return false;
				
				Client client = null;
				if (stream != null)
					client = (Client)stream.getClient();

				if (client != null)
				{
					// don't let the appinstance/client be killed 
					client.touch();
					client.incWaitingForIOCount();
				}
					
				// wait() releases the ioRequest monitor, so the I/O thread can change the state
				// while this caller sleeps.
				ioRequest.wait();
				
				if (client != null)
				{
					client.touch();
					client.decWaitingForIOCount();
				}
					
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(Base64.lastIndexOf("", 13 + 28)+e.toString());
		}		
		
		return false;
	}
	
	/**
	 * Loops until readyChunk covers pos; a ready chunk that misses pos is dropped and a read is
	 * scheduled at a window chosen from bufferStart. With bufferSize 65536 and bufferStart 0, pos
	 * 70000 loads from 65536, while pos 200000, being past 131072, loads from 200000.
	 */
	private final boolean fillBuffer(long pos, int len)
	{
		long newBufferPos = -1;
		boolean foundReadyChunk = false;
		FileChunk chunk;
		
		while(true)
		{
			waitForChunk(-1);
			chunk = readyChunk;
			if (chunk != null)
			{
				long chunkPos = chunk.getPos();
				long chunkLength = chunk.getLength();
				
				if (pos < chunkPos || pos >= (chunkPos + chunkLength))
					chunk = null;

				readyChunk = null;
			}
			
			// found the correct chunk
			if (chunk != null)
				break;
			
			if (foundReadyChunk)
			{
				// something has gone wrong, return no data
				WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(Base64.lastIndexOf("", 83 - 16)+reader.getMediaName()+Base64.lastIndexOf("", 8 - -63)+pos+""+len);
				return false;
			}
			
			newBufferPos = pos;
			if (newBufferPos < this.bufferStart)
			{
				// Backward: the window just before the buffer, unless pos lies further back;
				// bufferStart 131072 and pos 100000 give 65536.
				newBufferPos = this.bufferStart - this.bufferSize;
				if (pos < newBufferPos)
					newBufferPos = pos;
			}
			else
			{ 
				newBufferPos = this.bufferStart + this.bufferSize;
				if (pos >= newBufferPos + this.bufferSize)
					newBufferPos = pos;
			}
				
			if (newBufferPos < 0)
				newBufferPos = 0;
			
			// Near the end the window is pulled back to end at fileLength: fileLength 100000 and
			// window start 65536 give 34464.
			if (newBufferPos+this.bufferSize > this.fileLength)
				newBufferPos = this.fileLength-this.bufferSize;
							
			
			bufferChunk.setPos(newBufferPos);
			// Marks that a read for pos was scheduled, so a second miss ends the loop instead of
			// retrying forever.
			foundReadyChunk = true;
			requestedChunk = bufferChunk;
			
			scheduler.execute(ioRequest);
			
		}
			
		// we have the correct chunk, so swap it into the main buffer
		bufferLength = chunk.getLength();
		bufferStart = chunk.getPos();
		
		// The arrays are swapped, not copied, so bufferChunk gets the old main array for its next
		// read.
		byte[] tmpBuffer = buffer;
		buffer = chunk.getBuffer();
		chunk.setBuffer(tmpBuffer);
		
		readAheadPending = false;
		return true;
	}
	
	public long getFilePointer()
	{
		return position;
	}

	/**
	 * Forward, once pos passes bufferStart+readAheadTrigger, it requests the window right after
	 * the buffer; backward, once pos is below that mark, the one before it. With bufferStart 0,
	 * bufferSize 65536 and trigger 32768, forward pos 40000 requests 65536. A queued request is
	 * moved there instead of scheduling another.
	 */
	private final void scheduleReadAhead(long pos)
	{
		long newPos = -1;
		if (direction == 1)
		{
			if (pos > bufferStart+readAheadTrigger)
			{
				newPos = (bufferStart+bufferSize)-BUFFERPADDING;
			}
		}
		else
		{
			if (pos < bufferStart+readAheadTrigger)
			{
				newPos = (bufferStart-bufferSize)+BUFFERPADDING;
			}
		}
		if (newPos != -1)
		{
			if (newPos < 0)
				newPos = 0;
			if ((newPos+bufferSize) > fileLength)
				newPos = fileLength-bufferSize;
			
			if (newPos < 0) 
				newPos = 0;
				
			// A window equal to bufferStart would reload the current data, so no read is queued,
			// yet readAheadPending is still set.
			if (newPos != bufferStart && !waitForChunk(newPos))
			{
				bufferChunk.setPos(newPos);
				requestedChunk = bufferChunk;
				scheduler.execute(ioRequest);
			}
			
			readAheadPending = true;
		}
	}

	public int getDirecton()
	{
		return direction;
	}
	
	/**
	 * A direction change allows a fresh read-ahead in the new direction from the current position.
	 */
	public void setDirecton(int direction)
	{
		boolean isDirectionChanged = (this.direction != direction);
		this.direction = direction;
		if (isDirectionChanged)
			readAheadPending = false;
		if (!readAheadPending)
			scheduleReadAhead(position);
	}

	public void seek(long pos)
	{
		this.position = pos;
	}

	/**
	 * Same flow as read, but the bytes go to outStream and the sum of its return values is
	 * returned; -1 at or past end of file, or when nothing could be loaded.
	 */
	public int write(IFasterByteArrayOutputStream outStream, int startOffset, int len, int sendType, int timestamp) 
	{
		
		if (reader == null || fileLength <= 0 || position >= fileLength)
			return -1;
		
		if (len == 0)
			return 0;
		
		if (position+len > fileLength)
			len = (int)(fileLength - position);
		
		// Before the first chunk arrives, wait for the read queued by open.
		if (bufferStart < 0)
			waitForChunk(-1);
		int bytesSent = 0;
		while(true)
		{
			if (bufferStart < 0 || position < bufferStart || position+len > bufferStart + bufferLength)
			{
				// Partial hit: position is inside the buffer but the request runs past its end, so
				// the buffered tail goes first.
				if (position >= bufferStart && position+1 <= bufferStart + bufferLength)
				{
					int sendLength = bufferLength - (int)(position - bufferStart);
					bytesSent += outStream.write(buffer,(int)(position - bufferStart),sendLength, startOffset, sendType, timestamp);
					
					position += sendLength;
					len -= sendLength;
					startOffset += sendLength;
				}
				else
				{
					if (fillBuffer(position, len))
						continue;
					if (bytesSent == 0)
						bytesSent = -1;
					break;
				}
			}
			else
			{
				bytesSent += outStream.write(buffer,(int)(position - bufferStart),len, startOffset, sendType, timestamp);
				
				position += len;
				startOffset += len;
				break;
			}
		}
		
		if (!readAheadPending)
			scheduleReadAhead(position);
	
		return bytesSent;
	}
	
	/**
	 * Copies up to amount bytes at position into dest, clipped at fileLength, and returns the
	 * count or -1. Example with buffer 0..65535, position 65000 and amount 1000: 536 bytes come
	 * from the buffer, fillBuffer loads from 65536, and the next pass copies the other 464,
	 * returning 1000.
	 */
	public int read(byte[] dest, int start, int amount)
	{
		if (reader == null || fileLength <= 0 || position >= fileLength)
			return -1;
		
		if (amount == 0)
			return 0;
		
		if (position+amount > fileLength)
			amount = (int)(fileLength - position);
		
		int result = amount;
		int totalBytes = 0;
		if (bufferStart < 0)
			waitForChunk(-1);
		while(true)
		{
			if (bufferStart < 0 || position < bufferStart || position+amount > bufferStart + bufferLength)
			{
				if (position >= bufferStart && position+1 <= bufferStart + bufferLength)
				{
					int sendLength = bufferLength - (int)(position - bufferStart);
					System.arraycopy(buffer, (int)(position - bufferStart), dest, start, sendLength);
					position += sendLength;
					amount -= sendLength;
					start += sendLength;
					totalBytes += sendLength;
				}
				else
				{
					if (fillBuffer(position, amount))
						continue;
					if (totalBytes == 0)
						totalBytes = -1;
					break;
				}
			}
			else
			{
				System.arraycopy(buffer, (int)(position - bufferStart), dest, start, amount);
				position += amount;
				totalBytes += amount;
				break;
			}
		}
		
		
		if (!readAheadPending)
			scheduleReadAhead(position);
		
		return totalBytes;
	}

	/**
	 * Metadata calls go straight to the wrapped reader; length() asks it again rather than using
	 * fileLength.
	 */
	public boolean exists() {
		return reader.exists();
	}

	public String getBasePath() {
		return reader.getBasePath();
	}

	public String getMediaExtension() {
		return reader.getMediaExtension();
	}

	public String getMediaName() {
		return reader.getMediaName();
	}

	public String getPath() {
		return reader.getPath();
	}

	public boolean isOpen() {
		return reader.isOpen();
	}

	public long length() {
		return reader.length();
	}

	/**
	 * Empty: the wrapper gets its reader and stream through the constructor.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExt) {}

	@Override
	public long lastModified() {
		return reader.lastModified();
	}
	
}
