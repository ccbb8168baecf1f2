/*
 * Builds the streaming index for a single stored media file and encrypts its chunks. init wraps
 * the stream name in a disconnected media stream and reads the encryption settings. open picks a
 * media reader by file extension and keeps it only if it implements IMediaReaderCupertino.
 * indexFile has that reader fill the item list, then works out the encryption info and gives it to
 * every item. fillChunk has the reader fill each chunk and then encrypts it with the item's info.
 * Calls are expected in the order init, open, indexFile, then fillChunk, and close releases the
 * reader.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;

public class HTTPStreamerCupertinoIndexFile extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Set only by open, and only when the factory's reader implements IMediaReaderCupertino; while
	 * it is null, indexFile and fillChunk skip the reader calls.
	 */
	private IMediaReaderCupertino mediaReader = null;
	private String encKeyBaseUrl = null;
	private String encUrlBase = null;
	private String encUrlParams = null;
	
	/**
	 * Header and footer ID3 frame sets, with separate sets for audio-only requests; fillChunk
	 * passes them to the reader and getID3Bitrate measures their size.
	 */
	private ID3Frames id3FramesHeader = new ID3Frames();
	private ID3Frames id3FramesFooter = new ID3Frames();
	private ID3Frames id3FramesHeaderAudio = new ID3Frames();
	private ID3Frames id3FramesFooterAudio = new ID3Frames();
	
	/**
	 * When true, encryption info comes from the module callback
	 * onHTTPCupertinoEncryptionKeyVODChunk, both for the whole file and for each chunk, instead of
	 * from the base URL or the utility lookup.
	 */
	private boolean encryptionEnabled = false;
	
	public HTTPStreamerCupertinoIndexFile()
	{
	}
	
	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String rawStreamName, String streamExtension, String streamName, long chunkDurationTargetMS, long chunkIndexStart)
	{
		super.init(appContext, httpSession, rawStreamName, streamExtension, streamName, chunkDurationTargetMS, chunkIndexStart);
		MediaStreamMap streams = appInstance.getStreams();
		// The disconnected stream gives the media reader a stream object to init against, and open
		// reaches the application instance and the virtual host's readers through
		// stream.getStreams().
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(streamName, null, streamExtension, null, 0.0D, -1.0D, 1);
		
		// The raw name is kept so indexFile can URL-encode it into the key URL.
		encUrlParams = rawStreamName;
		
		WMSProperties contextProps = appContext.getProperties();
		WMSProperties appProps = appInstance.getProperties();
		
		// Each setting is read from the context properties first and then from the application
		// properties, with the first result as the default, so an application-level value
		// overrides the context one and a missing key keeps the earlier value.
		encKeyBaseUrl = contextProps.getPropertyStr(FileChunk.equals(374 / 102, ""), encKeyBaseUrl);
		encKeyBaseUrl = appProps.getPropertyStr(FileChunk.equals(40 - 16, ""), encKeyBaseUrl);
		
		encUrlBase = contextProps.getPropertyStr(FileChunk.equals(534 / 175, ""), encUrlBase);
		encUrlBase = appProps.getPropertyStr(Base64.lastIndexOf("", 14 - -6), encUrlBase);

		// enabled
		encryptionEnabled = contextProps.getPropertyBoolean(Base64.lastIndexOf("", -65 - 28), encryptionEnabled);
		encryptionEnabled = appProps.getPropertyBoolean(Base64.lastIndexOf("", 41 + 25), encryptionEnabled);

	}
	
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		// The reader builds the items list here, so open must already have set mediaReader.
		if (mediaReader!=null)
			mediaReader.indexFile(this);
		
		String streamNameAlt = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
		// There are three exclusive sources for the file-level key: the module callback (index -1,
		// mode 1), whose result is kept only if isValid; a key generated by the virtual host with
		// a URL built from encKeyBaseUrl; or LiveStreamPacketizerCupertinoUtils.getEncInfo when
		// neither setting applies.
		if (encryptionEnabled)
		{
			CupertinoEncInfo encInfo = new CupertinoEncInfo();
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, encInfo, -1L, 1);
			if (encInfo.isValid())
				this.encInfo=encInfo;
		}
		else if (encKeyBaseUrl != null)
		{
			byte[] key = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (key != null)
			{
				// With a null session the module is not told about the new key, but encInfo is
				// still built from it.
				if (httpSession != null)
					appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateVOD((HTTPStreamerSessionCupertino)httpSession, key);
				
				String encKeyUrl = encKeyBaseUrl;
				if (!encKeyUrl.endsWith(""))
					encKeyUrl += "";
				// The key URL joins the base URL, the application and instance names, and the
				// URL-encoded raw stream name.
				encKeyUrl+=appInstance.getApplication().getName() + "" + appInstance.getName() + "" + HTTPStreamerUtils.urlEncode(encUrlParams) + Base64.lastIndexOf("", 577 / 110);
				
				encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(key), key, encKeyUrl);
				encInfo.setInternal(true);
			}
		}
		else 
			encInfo=LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
		
		
		if(encInfo != null)
		{
			if(encInfo.getEncKey() != null)
				WMSLoggerFactory.getLogger((Class<?>) LiveStreamPacketizerCupertino.class)
				.info(FileChunk.equals(639 / 158, "") + streamNameAlt + Base64.lastIndexOf("", 1143 / 167) + encInfo.getEncKey().substring(28));
			
			if(encInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger((Class<?>) LiveStreamPacketizerCupertino.class)
				.info(FileChunk.equals(13 * 49, "") + streamNameAlt + FileChunk.equals(113 - 25, "") + encInfo.getEncUrl());
		}
		
		// Assign encryption info to each item
		Iterator<IHTTPStreamerCupertinoIndexItem> itemIter = items.iterator();
		// lastEncInfo carries the most recent valid key forward. For example, if the callback
		// gives key A for items 1 and 2 and returns invalid info for item 3, item 3 keeps key A.
		CupertinoEncInfo lastEncInfo = encInfo;
		long index = 0;
		while(itemIter.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem item = itemIter.next();
			
			// encryption is enabled and we need to determine if the key needs to be updated
			if (encryptionEnabled)
			{
				// Each item's callback works on its own clone, so changes made for one item never
				// touch the shared file-level encInfo.
				CupertinoEncInfo itemEncInfo = null;
				if (encInfo == null)
					itemEncInfo = new CupertinoEncInfo();
				else
					itemEncInfo = encInfo.clone();
				
				// The chunk index passed to the callback is 1-based, so the first item passes 1,
				// and the call uses mode 2.
				index++;
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, itemEncInfo, index, 2);
				
				 if (itemEncInfo.isValid() && !itemEncInfo.equals(lastEncInfo))
					 lastEncInfo=itemEncInfo;
			}
			// Without callback encryption, every item shares the file-level encInfo; if that is
			// null, fillChunk does not encrypt.
			item.setEncInfo(lastEncInfo);
		}
	}
	
	@Override
	public void close()
	{
		super.close();
		try
		{
			if (mediaReader != null)
				mediaReader.close();
			mediaReader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger((Class<?>) HTTPStreamerCupertinoIndexFile.class).error(FileChunk.equals(46 + 31, "") + e.toString());
		}
	}
	
	@Override
	public void open()
	{
		super.open();
		
		// An existing reader is released through close, which also runs super.close().
		if (mediaReader != null)
			close();
		
		mediaReader = null;
		
		try
		{
			String fileExt = streamExt + Base64.lastIndexOf("", 697 / 121);
			IMediaReader mediaReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), fileExt);
			if (mediaReader != null)
			{
				IApplicationInstance appInstance = stream.getStreams().getAppInstance();
				String storageDir = appInstance.getStreamStoragePath();
				
				mediaReader.init(appInstance, stream, fileExt, storageDir, streamName);
				mediaReader.open(storageDir, streamName);
				
				// A reader without the Cupertino interface is closed right away and an error is
				// logged, so mediaReader stays null.
				if (mediaReader instanceof IMediaReaderCupertino)
					this.mediaReader = (IMediaReaderCupertino)mediaReader;
				else
				{
					mediaReader.close();
					WMSLoggerFactory.getLogger((Class<?>) HTTPStreamerCupertinoIndexFile.class).error(Base64.lastIndexOf("", 47 * 39) + streamExt + "" + streamName);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger((Class<?>) HTTPStreamerCupertinoIndexFile.class).error(Base64.lastIndexOf("", 67 + 59) + e.toString());
		}
	}
	
	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly)
	{
		((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnFillChunkStart(this, item, chunk, audioOnly);
		
		// Audio-only requests use the audio frame sets.
		ID3Frames id3Frames = audioOnly?id3FramesHeaderAudio:id3FramesHeader;
		ID3Frames id3FramesFooter = audioOnly?this.id3FramesFooterAudio:this.id3FramesFooter;
		
		if (mediaReader != null)
		{
			mediaReader.fillChunk((HTTPStreamerApplicationContextCupertinoStreamer)appContext, this, item, chunk, audioOnly, id3Frames, id3FramesFooter);
		}
		// Encryption runs after the reader has filled the chunk. With callback encryption on, mode
		// 3 with the chunk's own index lets the module change the info before encryptChunk uses
		// it.
		CupertinoEncInfo chunkEncInfo = item.getEncInfo();
		if (chunkEncInfo != null)
		{
			if (this.encryptionEnabled)
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpStreamerSession, this, chunkEncInfo, chunk.getChunkIndex(), 3);

			LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, chunkEncInfo);
		}
		
		((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnFillChunkEnd(this, item, chunk, audioOnly);
	}
	
	@Override
	public int getID3Bitrate(boolean audioOnly)
	{
		// This is the ID3 overhead in bits per second, bytes × 8 × 1000 / target ms, with long
		// arithmetic. For example, a 100-byte header and a 50-byte footer with a 10000 ms target
		// give 80 + 40 = 120. A target of zero or less returns 0 and avoids dividing by zero.
		int id3BitsPerSecond = 0;

		ID3Frames id3FramesH = audioOnly?id3FramesHeaderAudio:id3FramesHeader;
		ID3Frames id3FramesF = audioOnly?id3FramesFooterAudio:id3FramesFooter;
		
		if (chunkDurationTarget > 0)
		{
			id3BitsPerSecond += (int)((8L * 1000L * id3FramesH.getSize()) / chunkDurationTarget);
			id3BitsPerSecond += (int)((8L * 1000L * id3FramesF.getSize()) / chunkDurationTarget);
		}

		return id3BitsPerSecond;
	}
	
	public IMediaReaderCupertino getMediaReader()
	{
		return mediaReader;
	}
	
	/**
	 * These getters return the live frame sets, so changes a caller makes here show up in later
	 * fillChunk calls.
	 */
	@Override
	public ID3Frames getID3FramesHeader()
	{
		return id3FramesHeader;
	}

	@Override
	public ID3Frames getID3FramesFooter()
	{
		return id3FramesFooter;
	}

	@Override
	public ID3Frames getID3FramesHeaderAudio()
	{
		return id3FramesHeaderAudio;
	}
	
	@Override
	public ID3Frames getID3FramesFooterAudio()
	{
		return id3FramesFooterAudio;
	}
	
}
