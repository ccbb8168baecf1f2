/*
 * Plays a playlist of named items, one after another, through a Publisher on a background thread.
 * The factories create the Publisher and publish the stream path right away. The first play or
 * addToPlaylist call starts the thread, which runs the loop in run(). For each item, startItem
 * builds a publishing provider, and run() polls that provider until it reports the item finished,
 * then moves to the next index, wrapping when repeat is set. Playlist edits and jump requests
 * (play(int), next, previous) change state shared under lock, and listeners are told when each
 * item starts and stops.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Use the Stream class to play a sequence of playlist items through a Publisher.
 * @see Publisher
 */
public class Stream implements Runnable {

	/**
	 * When true, startItem logs an info line each time it switches to a new item.
	 */
	private boolean switchLog = true;
	
	private Publisher publisher = null;
	private IPublishingProvider provider = null;
	
	private String streamPath = null;
	
	/**
	 * Set by close, closeAndWait or an interrupt; run() checks it under lock and then tears down.
	 */
	private boolean closed = false;
	/**
	 * Created on the first play or addToPlaylist call. threadRunning stays true from then until
	 * run() has finished its cleanup, and closeAndWait waits on it.
	 */
	private Thread thread = null;
	private boolean threadRunning = false;

	private List<PlaylistItem> playlist = new ArrayList<PlaylistItem>();

	/**
	 * The item being played. Null means nothing is playing.
	 */
	private PlaylistItem currentItem = null;
	
	/**
	 * A jump queued by play(int), next or previous. The run loop takes it at the top of its next
	 * pass, before any normal advance.
	 */
	private PlaylistItem nextItem = null;
	
	private boolean repeat = true;
	
	/**
	 * Milliseconds the run loop sleeps between polls. initialize replaces this default of 75 with
	 * a stream property when one is set.
	 */
	private int pollingInterval = 75;

	/**
	 * Guards the playlist, currentItem, nextItem, provider, publisher, repeat, closed and
	 * threadRunning. The listener list uses its own monitor.
	 */
	private Object lock = new Object();
	
	private List<IStreamActionNotify> listeners = new ArrayList<IStreamActionNotify>();
	
	/**
	 * Lets item 0 start when nothing is current even with repeat off. It is cleared after the
	 * first start and set again by a play call with reset.
	 */
	private boolean startPending = true;
	private boolean sendOnMetadata = false;
	/**
	 * When false, item start and length are taken as seconds and multiplied by 1000. When true,
	 * they are used as milliseconds.
	 */
	private boolean timesInMilliseconds=false;
	
	/**
	 * These two settings are passed only to live providers, which startItem builds when start is
	 * -2 or lower.
	 */
	private long startOnPreviousBufferTime=4100;
	private boolean startOnPreviousKeyFrame=false;

	/**
	 * Factory method for creating a Stream instance.
	 * @param vhost
	 * @param appName
	 * @param streamPath name under which the stream is published.
	 * @return Stream instance. If this value is null, then a Stream was not created because the call to Publisher.createInstance returned null.  
	 * @see Publisher.createInstance
	 */
	public static Stream createInstance(IVHost vhost,String appName,String streamPath) {
		// Delegates to the four-argument overload, which gets its instance name from a helper
		// call.
		return createInstance(vhost, appName, Base64.lastIndexOf("", 5 * 23), streamPath);
	}

	/**
	 * Returns null when no Publisher could be created. Otherwise the Stream is already publishing
	 * streamPath, though no thread is running yet.
	 */
	public static Stream createInstance(IVHost vhost,String appName,String instanceName,String streamPath) {

		Stream stream = null;
		Publisher publisher = Publisher.createInstance(vhost,appName,instanceName);
		if (publisher != null)
		{
			stream = new Stream();
			stream.initialize(publisher, streamPath);
		}
		return stream;
	}

	public Object getLock() {
		return lock;
	}

	public static Stream createInstance(IApplicationInstance appInstance,String streamPath) {
		Stream stream = null;
		Publisher publisher = Publisher.createInstance(appInstance);
		if (publisher != null)
		{
			stream = new Stream();
			stream.initialize(publisher, streamPath);
		}
		return stream;
	}

	
	private final void initialize(Publisher publisher,String streamPath)
	{
		// getPropertyInt falls back to the current value, so the interval stays 75 ms unless the
		// application's stream properties set it.
		this.pollingInterval =  publisher.getAppInstance().getStreamProperties().getPropertyInt(FileChunk.equals(27 - -18, ""),this.pollingInterval);
		this.streamPath = streamPath;
		this.publisher = publisher;
		// Publishing happens here, before any item plays. The run() cleanup undoes it with
		// publish(null).
		this.publisher.publish(this.streamPath);
	}
	
	/**
	 * Runnable.run() implementation.
	 */
	public void run() {
		// Each pass chooses the item to start under lock, then notifies and starts it outside the
		// lock. It then polls the provider and advances when the item ends. The loop leaves only
		// through the closed check or an interrupt.
		try {
			while(true)
			{
				
				// These locals shadow the fields of the same name. They hold only what this pass
				// decided.
				PlaylistItem nextItem = null;
				int nextnextItemIndex = 0;
				
				boolean haveItem = true;
				PlaylistItem stopItem = null;
				
				synchronized(lock)
				{
					// A queued jump wins over normal playback, and the item it replaces is
					// reported as stopped.
					if (this.nextItem != null)
					{
						nextItem = this.nextItem;
						stopItem = this.currentItem;
						this.currentItem = nextItem;
						this.nextItem = null;
					}
					else
					{
						// With nothing current, item 0 starts only on a first start or when repeat
						// is on. For example, once a non-repeating playlist has ended and
						// startPending is false, haveItem is false and the thread idles.
						if (this.currentItem == null)
						{
							if (playlist.size() > 0 && (startPending || this.repeat))
							{
								nextItem = playlist.get(0);
								stopItem = this.currentItem;
								this.currentItem = nextItem;
							}
							else
								haveItem = false;
						}
					}
				}
				
				// Listeners are called outside the lock, so a slow callback does not hold up
				// playlist calls from other threads.
				if(stopItem!=null)
					notifyStop(stopItem);
				
				// Once closed, nothing new is started; the pass falls through to the closed check
				// below and breaks.
				if (!closed)
				{
					if (!haveItem)
					{
						Thread.sleep(pollingInterval);
						continue;
					}

					if (nextItem != null)
						startItem(nextItem);
					startPending = false;
				}

				
				nextItem = null;
				stopItem = null;

				IPublishingProvider provider = null;
				Publisher publisher = null;
				// The closed flag is checked again under lock, and the provider and publisher are
				// copied so they can be used without holding it.
				synchronized(lock)
				{
					if (closed)
						break;

					provider = this.provider;
					publisher = this.publisher;
				}

				if (publisher != null && provider != null)
				{
					// A false result from provider.play ends the current item, and playback moves
					// to index + 1. For example, with 3 items and current index 2, the next index
					// is 3, which is at least the size. With repeat on, playback wraps to item 0.
					// Otherwise currentItem becomes null and playback stops.
					if(!provider.play(publisher))
					{
						synchronized(lock)
						{
							if (this.currentItem != null)
							{
								nextnextItemIndex = this.currentItem.getIndex() + 1;
								if (nextnextItemIndex >= playlist.size())
								{
									if (playlist.size() > 0 && this.repeat)
									{
										nextItem = playlist.get(0);
										stopItem = this.currentItem;
										this.currentItem = nextItem;
									}
									else
									{
										stopItem = this.currentItem;
										this.currentItem=null;
									}
								}
								else
								{
									nextItem = playlist.get(nextnextItemIndex);
									stopItem = this.currentItem;
									this.currentItem=nextItem;
								}
							}
						}
						
						// send stop message
						if(stopItem!=null)
							notifyStop(stopItem);
						
						// play next item
						if(nextItem!=null)
							startItem(nextItem);
					}
					else
					{
						// The item is still playing, so wait one polling interval before calling
						// play again.
						Thread.sleep(pollingInterval);
					}
				}
				else
				{
					// There is no provider yet, for example when startItem found no publisher, so
					// the loop just waits.
					Thread.sleep(pollingInterval);
				}
			}		
		}
		catch(InterruptedException e)
		{
			// An interrupt is handled like close and leads to the same cleanup.
			closed = true;
		}
		
		// References are detached under lock, and the playlist is cleared and set to null. The
		// provider and publisher are then closed outside the lock, provider first, and the stream
		// is unpublished before the publisher closes.
		IPublishingProvider provider = null;
		Publisher publisher = null;		
		synchronized(lock) {
			provider = this.provider;
			publisher = this.publisher;
			
			playlist.clear();
			
			this.provider = null;
			this.publisher = null;
			this.playlist = null;
			threadRunning = false;
		}
		
		if (provider != null)
			provider.close();
		
		if (publisher != null)
		{
			publisher.publish(null);
			publisher.close();
		}
	}
	
	/**
	 * Returns a shallow copy of the playlist.
	 */
	public List<PlaylistItem> getPlaylist() {
		// The list is new, but the PlaylistItem objects in it are the same ones the stream uses.
		List<PlaylistItem> playlist = new ArrayList<PlaylistItem>();
		synchronized(lock)
		{
			playlist.addAll(this.playlist);
		}
		return playlist;
	}

	public PlaylistItem getCurrentItem()
	{
		PlaylistItem item=null;
		synchronized(lock)
		{
			item=currentItem;
		}
		return item;
	}
	
	/**
	 * Appends one item and returns false only when the stream is closed. With reset, the playlist
	 * is emptied and the current item is dropped. startPending then makes the run loop begin at
	 * index 0 of the new list.
	 */
	public boolean play(String streamName,int start,int end,boolean reset) {
		PlaylistItem currentItemToStop=null;
		int index = 0;
		boolean needToStart = false;
		
		synchronized(lock)
		{
			if (closed)
				return false;
			
			if (reset)
			{
				playlist.clear();
				currentItemToStop=currentItem;
				currentItem=null;
				startPending=true;
			}
			
			index = playlist.size();
			
			playlist.add(new PlaylistItem(streamName, start, end, index));
			if (this.thread == null)
			{
				this.thread = new Thread(this);
				needToStart = true;
				threadRunning = true;		
			}
		}
		
		if (currentItemToStop != null)
			notifyStop(currentItemToStop);

		// The thread is started after the lock is released, so run() can take the lock straight
		// away.
		if (needToStart)
			this.thread.start();
		
		return true;
	}
	
	/**
	 * The index is clamped into range. For example, index 7 on a 3-item list appends at 3, and a
	 * negative index inserts at 0.
	 */
	public boolean addToPlaylist(int index,String streamName,int start, int end) {
		boolean needToStart = false;
		
		synchronized(lock)
		{
			if (closed)
				return false;
			
			if (index < 0)
				index = 0;
			else if (index > playlist.size())
				index = playlist.size();
			
			playlist.add(index, new PlaylistItem(streamName, start, end, index));
			
			// update all the indexes			
			for (int i=index,length=playlist.size();i<length;i++)
			{
				playlist.get(i).setIndex(i);
			}
			
			
			if (this.thread == null)
			{
				this.thread = new Thread(this);
				needToStart = true;
				threadRunning = true;		
			}
		}
		
		if (needToStart)
			this.thread.start();
		return true;
	}
	
	/**
	 * Inserts after the first item named oldStreamName and returns false when no item has that
	 * name. Unlike the index overload, it does not check closed.
	 */
	public boolean addToPlaylist(String oldStreamName,String newStreamName,int start, int end) {
		boolean needToStart = false;
		boolean successfulAdd = false;
		
		synchronized(lock)
		{
			int index = 0;
			int length = playlist.size();
			
			for (index=0;index<length;index++)
				if (playlist.get(index).getName().equals(oldStreamName))
					break;
			
			// A loop index below length means a match was found, and the new item goes right after
			// it.
			if( index <length )
			{
				index++;

				playlist.add(index,new PlaylistItem(newStreamName, start, end, index));
				successfulAdd = true;
			
				for (int i=index;i<playlist.size();i++)
				{
					playlist.get(i).setIndex(i);
				}
				
				if (this.thread == null)
				{
					this.thread = new Thread(this);
					needToStart = true;
					threadRunning = true;		
				}
			}
		}
		
		if (needToStart)
			this.thread.start();

		return successfulAdd;
	}
	
	/**
	 * Refuses to remove the playing item or the queued next item; it logs a warning and returns
	 * false. An index past the end is also logged. After a removal, the later items are
	 * renumbered.
	 */
	public boolean removeFromPlaylist(int index) {
		boolean removed = false;
		synchronized(lock)
		{
			int currentIndex = currentItem == null ? -1 : currentItem.getIndex();
			int nextIndex = nextItem == null ? -1 : nextItem.getIndex();
			
			if( index < playlist.size() )
			{
				PlaylistItem item = playlist.get(index);
				if (index == currentIndex || index == nextIndex)
				{
					WMSLoggerFactory.getLogger(Stream.class).warn(FileChunk.equals(-42 - 44, "")+index+Base64.lastIndexOf("", 15 * 29) + item.getName());
				}
				else
				{
					playlist.remove(index);
					removed = true;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(Stream.class).warn(Base64.lastIndexOf("", 45 * 7)+index+Base64.lastIndexOf("", 25 * 11)+playlist.size());
			}
			
			if (removed)
			{
				for(int i = index; i<playlist.size();i++)
					playlist.get(i).setIndex(i);
			}
			
		}
		return removed;
	}
	
	/**
	 * Removes every item with this name except the current or queued item. The whole list is then
	 * renumbered. A warning is logged when nothing was removed.
	 */
	public boolean removeFromPlaylist(String streamName) {
		boolean removed = false;
		synchronized(lock)
		{
			int currentIndex = currentItem == null ? -1 : currentItem.getIndex();
			int nextIndex = nextItem == null ? -1 : nextItem.getIndex();
			
			List<PlaylistItem> removeList = new ArrayList<PlaylistItem>();
			
			for (PlaylistItem item : playlist)
			{
				if (item.getName().equals(streamName))
				{
					int index = item.getIndex();
					if (index == currentIndex || index == nextIndex)
					{
						WMSLoggerFactory.getLogger(Stream.class).warn(Base64.lastIndexOf("", -61 - 25)+index+Base64.lastIndexOf("", 17 * 35) + item.getName());
					}
					else
					{
						removeList.add(item);
						removed = true;
					}
				}
			}
			if (removed)
			{
				playlist.removeAll(removeList);
				for(int i = 0; i<playlist.size();i++)
					playlist.get(i).setIndex(i);
			}
			else
				WMSLoggerFactory.getLogger(Stream.class).warn(Base64.lastIndexOf("", 47 * 47) + streamName);
			
		}
		return removed;
	}
	
	/**
	 * Loads a playlist from an XML file. A root attribute can switch repeat, and each item element
	 * supplies name, start and end attributes. The first item resets the playlist, so the file
	 * replaces it. Any exception returns false, and items added before the failure stay in the
	 * list.
	 */
	public boolean play(String xmlPlaylistFile) {

        try
        {
            File playlistFile = new File(xmlPlaylistFile);
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuilderFactory.setExpandEntityReferences(false);
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

            Document doc = docBuilder.parse (playlistFile);

            // normalize text representation
            doc.getDocumentElement ().normalize ();

            String repeat=doc.getDocumentElement ().getAttribute (FileChunk.equals(29 - 15, ""));
            // An empty attribute, or one matching neither accepted value, leaves repeat unchanged.
            if(repeat.length()>0)
            {
            	synchronized(lock)
            	{
                    if(repeat.equalsIgnoreCase(FileChunk.equals(5 + 39, "")))
                    	this.repeat=true;
                	else if(repeat.equalsIgnoreCase(Base64.lastIndexOf("", 633 / 163)))
                		this.repeat=false;
            	}
            }
            
            NodeList items = doc.getElementsByTagName(Base64.lastIndexOf("", -36 - 31));
            // A file with no item elements returns false and leaves the current playlist in place.
            if (items.getLength() == 0)
            	return false;
            
            for (int i=0,length=items.getLength();i<length;i++)
            {
                Node item = items.item(i);
                if (item.getNodeType() == Node.ELEMENT_NODE)
                {
                    Element element = (Element) item;
                    
                    String name = element.getAttribute(FileChunk.equals(57 * 9, ""));
                    String startStr = element.getAttribute(Base64.lastIndexOf("", 116 + 10));
                    String endStr = element.getAttribute(Base64.lastIndexOf("", 399 / 90));
                    
                    // A missing start becomes 0, which startItem plays from the beginning without
                    // seeking. A missing end becomes -1, for which no duration is set.
                    int start = startStr.length() > 0 ? Integer.parseInt(startStr) : 0;
                    int end = endStr.length() > 0 ? Integer.parseInt(endStr) : -1;
                    
                    // Reset is true only for the first node (i == 0), which clears the old list.
                    if ( !play(name, start,end,i==0) )
                    	return false;
                }
            }
        }
        catch(Exception e)
        {
        	return false;
        }
        
		return true;
	}
	
	/**
	 * Only sets the flag. The thread notices it on its next pass, after the current poll or sleep.
	 */
	public void close() {
		synchronized(lock)
		{
			closed = true;
		}
	}

	/**
	 * Stop and close the stream then block until the playback thread has finished or three seconds have passed.
	 */
	public void closeAndWait() {
		// Polls threadRunning every 1 ms and gives up after 3000 ms, even if the thread has not
		// finished.
		boolean running = false;
		synchronized(lock)
		{
			closed = true;
			running = threadRunning;
		}
		
		long startts = System.currentTimeMillis();
		
		if (running)
		{
			while(true)
			{
				running = false;
				synchronized(lock)
				{
					running = threadRunning;
				}
				
				if ((System.currentTimeMillis() - startts) > 3000 || !running)
					break;
				
				try {Thread.currentThread().sleep(1L);}catch(Exception e){}
			}
		}
	}

	public String getName()
	{
		String streamName;
		synchronized(lock)
		{
			streamName = this.streamPath;
		}
		return streamName;
	}
	
	/**
	 * @return the repeat
	 */
	public boolean getRepeat() {
		synchronized(lock)
		{
			return this.repeat;
		}
	}

	/**
	 * @param repeat the repeat to set
	 */
	public void setRepeat(boolean repeat) {
		synchronized(lock)
		{
			this.repeat = repeat;
		}
	}
	
	/**
	 * Play a specific item in the playlist.
	 * @param index the index of the item.
	 */
	public void play(int index) {
		PlaylistItem itemToStart = null;
		synchronized(lock)
		{
			if (closed)
				return;
			
			// Wraps the index. For example, 6 on a 4-item list gives 2. Java's % keeps the sign,
			// so -1 stays -1 and the range check below rejects it.
			index = index % playlist.size();
			
			if (index < 0 || index >= playlist.size())
				return;
			
			itemToStart = playlist.get(index);
			// Only queues the item. The run loop switches to it on its next pass, within about one
			// polling interval.
			this.nextItem = itemToStart;
		}
	}

	/**
	 * Switch to the playlist item the given number of items after the current item.
	 * @param index the number of items to move forward.
	 */
	public void next(int index) {
		PlaylistItem itemToStart = null;
		synchronized(lock)
		{
			if (closed)
				return;
			
			int nextIndex = 0;
			// With no current item, the jump goes to item 0. For example, current index 3 plus 4
			// on a 5-item list gives 7 % 5 = 2.
			if (currentItem != null)
				nextIndex = (currentItem.getIndex() + index) % playlist.size();
			
			if (nextIndex < 0 || nextIndex >= playlist.size())
				return;
			
			itemToStart = playlist.get(nextIndex);
			this.nextItem = itemToStart;
		}
	}

	/**
	 * Switch to the playlist item after the current item.
	 */
	public void next() {
		PlaylistItem itemToStart = null;
		synchronized(lock)
		{
			if (closed)
				return;

			int nextIndex = 0;
			// For example, the last of 5 items (index 4) wraps to (4 + 1) % 5 = 0.
			if (currentItem != null)
				nextIndex = (currentItem.getIndex() + 1) % playlist.size();
			
			if (nextIndex < 0 || nextIndex >= playlist.size())
				return;
			
			itemToStart = playlist.get(nextIndex);
			this.nextItem = itemToStart;
		}
	}
	
	/**
	 * Switch to the playlist item before the current item.
	 */
	public void previous() {
		PlaylistItem itemToStart = null;
		synchronized(lock)
		{
			if (closed)
				return;
			
			int previousIndex = 0;
			// Going back from index 0, or with no current item, jumps to the last item.
			if (currentItem != null)
			{
				previousIndex = currentItem.getIndex() - 1;
				if (previousIndex < 0)
					previousIndex = playlist.size()-1;
			}
			else
				previousIndex = playlist.size()-1;
			
			if (previousIndex < 0 || previousIndex >= playlist.size())
				return;
			
			itemToStart = playlist.get(previousIndex);
			this.nextItem = itemToStart;
		}
	}
	
	/**
	 * Switch to the playlist item the given number of items before the current item.
	 */
	public void previous(int index) {
		PlaylistItem itemToStart = null;
		synchronized(lock)
		{
			if (closed)
				return;
			
			int previousIndex = 0;
			if (currentItem != null)
			{
				// Underflow jumps to the last item instead of wrapping by the step. For example,
				// current index 1 minus 3 gives -2, which goes to size - 1.
				previousIndex = currentItem.getIndex() - index;
				if (previousIndex < 0)
					previousIndex = playlist.size()-1;
			}
			else
				previousIndex = playlist.size()-1;
			
			if (previousIndex < 0 || previousIndex >= playlist.size())
				return;
			
			itemToStart = playlist.get(previousIndex);
			this.nextItem = itemToStart;
		}
	}
	

	/**
	 * Builds a provider for the item and swaps it in as the active provider. It then closes the
	 * old provider and tells listeners the item started. With no publisher, the active provider
	 * becomes null but listeners are still notified.
	 */
	private final void startItem(PlaylistItem item)
	{
		long now=System.currentTimeMillis();
		IPublishingProvider newProvider = null;
		Publisher publisher = null;
		synchronized(lock)
		{
			publisher = this.publisher;
		}
		
		if (publisher != null && item != null)
		{
			// The context string joined with the stream path is used only in the log lines below.
			String fullName = publisher.getAppInstance().getContextStr()+""+streamPath;
			String itemName = item.getName();
			int iStart = item.getStart();
			int iLength = item.getLength();
			int index = item.getIndex();

			// The start value picks the provider. Values of -2 or less play a live stream, -1
			// plays the file from its beginning, and 0 or more plays the file with a seek when the
			// value is above 0.
			if(iStart <= -2)
			{
				if (switchLog)
					WMSLoggerFactory.getLogger(Stream.class).info(FileChunk.equals(220 / 39, "")+fullName+Base64.lastIndexOf("", 909 / 249)+index+FileChunk.equals(87 + 68, "")+itemName+FileChunk.equals(1 - 63, "")+iStart+Base64.lastIndexOf("", 63 + 74)+iLength);
				newProvider = new PublishingProviderLive(publisher, publisher.getMaxTimecode(), item.getName());
				((PublishingProviderLive)newProvider).setStartOnPreviousBufferTime(startOnPreviousBufferTime);
				((PublishingProviderLive)newProvider).setStartOnPreviousKeyFrame(startOnPreviousKeyFrame);
				newProvider.setSendOnMetadata(sendOnMetadata);
				newProvider.setRealTimeStartTime(now);
				// For example, a length of 10 in seconds mode gives a duration of 10000. A length
				// of 0 or less sets no duration.
				if (iLength > 0)
					newProvider.setDuration(iLength*(timesInMilliseconds?1:1000));
			}
			else if (iStart == -1)
			{
				if (switchLog)
					WMSLoggerFactory.getLogger(Stream.class).info(Base64.lastIndexOf("", -47 - -19)+fullName+FileChunk.equals(21 * 31, "")+index+Base64.lastIndexOf("", 63 * 61)+itemName+FileChunk.equals(31 - 28, "")+iStart+FileChunk.equals(295 / 75, "")+iLength);
				newProvider = new PublishingProviderMediaReader(publisher, publisher.getMaxTimecode(), item.getName());
				newProvider.setSendOnMetadata(sendOnMetadata);
				newProvider.setRealTimeStartTime(now);
				if (iLength > 0)
					newProvider.setDuration(iLength*(timesInMilliseconds?1:1000));
			}
			else
			{
				if (switchLog)
					WMSLoggerFactory.getLogger(Stream.class).info(Base64.lastIndexOf("", 59 + 3)+fullName+Base64.lastIndexOf("", 791 / 126)+index+Base64.lastIndexOf("", 3 + 22)+itemName+Base64.lastIndexOf("", -15 - 52)+iStart+FileChunk.equals(44 + 61, "")+iLength);
				newProvider = new PublishingProviderMediaReader(publisher, publisher.getMaxTimecode(), item.getName());
				newProvider.setSendOnMetadata(sendOnMetadata);
				newProvider.setRealTimeStartTime(now);
				// For example, start 30 in seconds mode seeks to 30000. In milliseconds mode the
				// value is passed unchanged.
				if (iStart > 0)
					newProvider.seek(iStart*(timesInMilliseconds?1:1000));
				if (iLength > 0)
					newProvider.setDuration(iLength*(timesInMilliseconds?1:1000));
			}
			
		}
		
		// The swap is done under lock so run() picks up the new provider on its next read. The old
		// provider is closed outside the lock.
		IPublishingProvider oldProvider = null;
		synchronized(lock)
		{
			oldProvider = provider;
			this.provider = newProvider;
		}
		
		if (oldProvider != null)
		{
			oldProvider.close();
		}
		notifyStart(item);
	}
	
	/**
	 * Returns the default polling interval.
	 * The Stream instance will check if the playlist item has finished playing every x milliseconds.  
	 * @return polling interval in milliseconds
	 */
	public int getPollingInterval() {
		return pollingInterval;
	}

	/**
	 * Use this method to set the default polling interval for the Stream instance.
	 * The Stream instance will check if the playlist item has finished playing every x milliseconds.
	 * @param pollingInterval in milliseconds
	 */
	public void setPollingInterval(int pollingInterval) {
		this.pollingInterval = pollingInterval;
	}

	/**
	 * Returns the Publisher instance this Stream uses.
	 * @return Publisher instance or null if the Publisher was closed
	 * @see Publisher
	 */
	public Publisher getPublisher()
	{
		Publisher publisher;
		synchronized(lock)
		{
			publisher=this.publisher;
		}
		return publisher;
	}
	
	public void addListener(IStreamActionNotify listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);			
		}
	}

	public void removeListener(IStreamActionNotify listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);			
		}
	}

	private final void notifyStart(PlaylistItem item)
	{
		// Listeners are copied first, so a callback can add or remove listeners without changing
		// the list being looped over.
		List<IStreamActionNotify> listenerList = new ArrayList<IStreamActionNotify>();
		synchronized (listeners)
		{
			listenerList.addAll(listeners);
		}

		for (IStreamActionNotify listener : listenerList)
		{
			listener.onPlaylistItemStart(this, item);
		}
	}

	private final void notifyStop(PlaylistItem item)
	{
		List<IStreamActionNotify> listenerList = new ArrayList<IStreamActionNotify>();
		synchronized (listeners)
		{
			listenerList.addAll(listeners);
		}

		for (IStreamActionNotify listener : listenerList)
		{
			listener.onPlaylistItemStop(this, item);
		}
	}
	
	public boolean isSwitchLog() {
		return switchLog;
	}

	public void setSwitchLog(boolean switchLog) {
		this.switchLog = switchLog;
	}

	public boolean isSendOnMetadata() {
		return sendOnMetadata;
	}

	public void setSendOnMetadata(boolean sendOnMetadata) {
		this.sendOnMetadata = sendOnMetadata;
	}

	public boolean isTimesInMilliseconds() {
		return timesInMilliseconds;
	}

	public void setTimesInMilliseconds(boolean timesInMilliseconds) {
		this.timesInMilliseconds = timesInMilliseconds;
	}
	
	public boolean isStartLiveOnPreviousKeyFrame()
	{
		return this.startOnPreviousKeyFrame;
	}
	
	public void setStartLiveOnPreviousKeyFrame(boolean startOnPreviousKeyFrame)
	{
		this.startOnPreviousKeyFrame=startOnPreviousKeyFrame;
	}

	public long getStartLiveOnPreviousBufferTime()
	{
		return this.startOnPreviousBufferTime;
	}
	
	public void setStartLiveOnPreviousBufferTime(long startOnPreviousBufferTime)
	{
		this.startOnPreviousBufferTime=startOnPreviousBufferTime;
	}
}
