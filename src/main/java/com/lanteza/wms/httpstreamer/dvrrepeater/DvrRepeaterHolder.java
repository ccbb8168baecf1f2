/*
 * Packs DVR repeater messages into a length-prefixed byte frame, optionally transformed with a
 * key, and unpacks them again. A holder carries a type, timecode, sequence and stream name, plus
 * at most one type-specific payload: a manifest, a list of manifest entries, a range group, a
 * store state or a text message. serialize writes the body with DataOutputStream, passes it
 * through encryptStream, and puts a six-byte header in front of it: payload length, command byte
 * and encryption flag. deserialize reads that header, reverses the key step with decryptBytes and
 * rebuilds the matching payload field. sniffForEncryption reads the flag from the same header
 * position without decoding anything, and addEntriesToRepeaterHolders splits large entry lists
 * across several holders.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryFactory;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamStoreState;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.ArrayList;
import java.util.List;

public class DvrRepeaterHolder
{
	private static final Class<DvrRepeaterHolder> loggerClass = DvrRepeaterHolder.class;

    /**
     * Type codes written as the first body byte. serialize has no case for REPEATER_RESET, so it
     * goes through the default branch with any unlisted value.
     */
    public static final int REPEATER_START                      = 1;
    public static final int REPEATER_END                        = 2;
    public static final int REPEATER_RESET                      = 3;
    public static final int REPEATER_INITIAL_MANIFEST           = 4;
    public static final int REPEATER_ADD_MANIFEST_ENTRIES       = 5;
    public static final int REPEATER_REMOVE_MANIFEST_ENTRIES    = 6;
    public static final int REPEATER_STATE_INFO                 = 7;
    public static final int REPEATER_MSG                        = 100;
    public static final String PING_MSG                         = "";

	/**
	 * Each typed constructor fills exactly one of manifest, manifestEntries, entryRanges and
	 * state, leaving the others null, so only the payload that matches repeaterType is set.
	 * timecode is assigned only by deserialize, so a holder built locally serializes it as 0.
	 */
	private long timecode                  					= 0;
    private long sequence                                   = 0;
    private int repeaterType                                = 0;
    private String repeaterMessage                          = null;
    private IDvrManifest manifest                           = null;
    private String versionedStreamName                      = "";
    private List<DvrManifestEntry> manifestEntries          = null;
    private DvrManifestEntryRangeGroup entryRanges          = null;
    private DvrStreamStoreState state                       = null;
    
    /**
     * Builds the holder used for pings and as the starting point of deserialize: type 0, sequence
     * 0, no payload, and PING_MSG as the stream name.
     */
    public DvrRepeaterHolder()
    {
        versionedStreamName = PING_MSG;
    }

    public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, IDvrManifest manifest)
    {
        this.repeaterType = repeaterType;
        this.sequence = sequence;
        this.versionedStreamName = versionedStreamName;
        this.manifest = manifest;
    }

    public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, List<DvrManifestEntry> manifestEntries)
    {
        this.repeaterType = repeaterType;
        this.sequence = sequence;
        this.versionedStreamName = versionedStreamName;
        this.manifestEntries = manifestEntries;
    }

    public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrManifestEntryRangeGroup entryRanges)
    {
        this.repeaterType = repeaterType;
        this.sequence = sequence;
        this.versionedStreamName = versionedStreamName;
        this.entryRanges = entryRanges;
    }

    public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrStreamStoreState state)
    {
        this.repeaterType = repeaterType;
        this.sequence = sequence;
        this.versionedStreamName = versionedStreamName;
        this.state = state;
    }
    
    public DvrManifestEntryRangeGroup getEntryRanges()
    {
        return entryRanges;
    }

    public List<DvrManifestEntry> getManifestEntries()
    {
        return manifestEntries;
    }   

    /**
     * The flag sits at index 5 because serialize writes a 4-byte length and a 1-byte command
     * before it; bit 0 set means the payload was written with a key. Frames shorter than 6 bytes,
     * or an offset past the end of the array, return false instead of throwing.
     */
    public static boolean sniffForEncryption(byte[] buf, int offset, int len)
    {
        boolean encrypted = false;
        
        try
        {
            if (len >= 6)
            {
            	encrypted = ((buf[offset + 5] & 0x01) == 1);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.equals(31 * 45, "")+e.toString());
            e.printStackTrace();
            encrypted = false;
        }
        
        return encrypted;
    }
    
    /**
     * Gives one of three results: a populated holder; the bare ping-style holder when len is under
     * 6 or the declared size is larger than what follows the length field; or null when any read,
     * guard or payload parser throws. Callers must handle both the empty holder and null.
     */
    public static DvrRepeaterHolder deserialize(byte[] buf, int offset, int len, String keyStr)
    {
        DvrRepeaterHolder holder = new DvrRepeaterHolder();
        
        int pos = 0;
        
        try
        {
            if (len >= 6)
            {
                // size is the payload length written by serialize, not counting the 6 header
                // bytes.
                int size = BufferUtils.byteArrayToInt(buf,(offset+pos),4);
                pos += 4;
                if (size > (len - pos))
                {
                    WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.equals(629 / 174, "")+size+""+len);
                    return holder;
                }
                
                int version = BufferUtils.byteArrayToInt(buf,(offset+pos),1);
                pos += 1;
                
                byte flags = buf[(offset+pos)];
                pos += 1;
                boolean encrypted = ((flags & 1) == 1);
                
                byte[] messageBytes = new byte[size];
                System.arraycopy(buf, offset+pos, messageBytes, 0, size);
                // The payload copy starts after the 6 header bytes. decryptBytes returns it
                // unchanged when no key is given.
                byte[] decryptedMessageBytes = decryptBytes(messageBytes, keyStr);
                ByteArrayInputStream bais = new ByteArrayInputStream(decryptedMessageBytes);
                DataInputStream dips = new DataInputStream(bais);
                
                // Fields are read in the same order serialize writes them: type byte, timecode,
                // sequence, then the stream name as modified UTF-8 behind a 2-byte length.
                holder.repeaterType = dips.readByte();
                holder.timecode = dips.readLong();
                holder.sequence = dips.readLong();
                holder.versionedStreamName = dips.readUTF();

                // START, END, RESET and unknown types carry no payload, so every payload field
                // stays null.
                switch(holder.repeaterType)
                {
                    case REPEATER_ADD_MANIFEST_ENTRIES:
                    {
                        int numEntries = dips.readInt();
                        // Each entry needs at least its 4-byte length prefix, so a count above the
                        // remaining bytes divided by 4 cannot fit. For example, 40 remaining bytes
                        // allow at most 10 entries; a count of 11 raises EOFException, which the
                        // catch turns into a null result. A zero or negative count leaves
                        // manifestEntries null.
                        if (numEntries > dips.available() / 4)
                            throw new EOFException();
                        if (numEntries > 0)
                        {
                            List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
                            for (int i = 0; i < numEntries; i++)
                            {
                                int entryLen = dips.readInt();
                                // A length larger than what is left aborts the whole decode. Zero
                                // or negative lengths add nothing, so the list can end up shorter
                                // than numEntries.
                                if (entryLen > dips.available())
                                    throw new EOFException();
                                if (entryLen > 0)
                                {
                                    byte[] entryBytes = new byte[entryLen];
                                    dips.read(entryBytes);
                                    DvrManifestEntry entry = DvrManifestEntryFactory.deserialize(entryBytes);
                                    entries.add(entry);                                    
                                }
                            }
                            
                            holder.manifestEntries = entries;
                        }
                        break;
                    }
                    case REPEATER_INITIAL_MANIFEST:
                    {
                        int manifestSize = dips.readInt();
                        // The manifest, range-group and state cases use the same guard: the size
                        // must not exceed the remaining bytes, and a non-positive size is skipped.
                        // The manifest is always rebuilt as a DvrInternalManifest, whatever
                        // IDvrManifest implementation was serialized.
                        if (manifestSize > dips.available())
                            throw new EOFException();
                        if (manifestSize > 0)
                        {
                            byte[] manifestBytes = new byte[manifestSize];
                            dips.read(manifestBytes);
                            holder.manifest = new DvrInternalManifest();
                            holder.manifest.deserialize(manifestBytes);
                        }
                        break;
                    }
                    case REPEATER_REMOVE_MANIFEST_ENTRIES:
                    {
                        int removeRangeSize = dips.readInt();
                        if (removeRangeSize > dips.available())
                            throw new EOFException();
                        if (removeRangeSize > 0)
                        {
                            byte[] removeRangeBytes = new byte[removeRangeSize];
                            dips.read(removeRangeBytes);
                            holder.entryRanges = new DvrManifestEntryRangeGroup();
                            holder.entryRanges.deserialize(removeRangeBytes);                        
                        }
                        break;
                    }
                    case REPEATER_STATE_INFO:
                    {
                        int stateSize = dips.readInt();
                        if (stateSize > dips.available())
                            throw new EOFException();
                        if (stateSize > 0)
                        {
                            byte[] stateData = new byte[stateSize];
                            dips.read(stateData);
                            holder.state = DvrStreamStoreState.deserialize(stateData);
                        }
                        break;
                    }
                    case REPEATER_MSG:
                    {
                        holder.repeaterMessage = dips.readUTF();
                        break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.equals(-39 - 42, "")+e.toString());
            holder = null;
        }
        
        return holder;
    }    

	/**
	 * Decodes with no key, so the payload bytes are parsed as they arrive.
	 */
	public static DvrRepeaterHolder deserialize(byte[] buf, int offset, int len)
	{
	    return deserialize(buf, offset, len, null);
	}
	
	/**
	 * The result has sequence 0, timecode 0 and the PING_MSG stream name; only its type and text
	 * differ from a ping.
	 */
	public static DvrRepeaterHolder createRepeaterMessage(String msg)
	{
	    DvrRepeaterHolder holder = new DvrRepeaterHolder();
	    
	    holder.setRepeaterType(DvrRepeaterHolder.REPEATER_MSG);
	    holder.setRepeaterMessage(msg);

	    return holder;
	}

	/**
	 * Appends one REPEATER_ADD_MANIFEST_ENTRIES holder per block of up to 100 entries, all with
	 * the same seqId and stream name. Null or empty input adds nothing.
	 */
	public static void addEntriesToRepeaterHolders(String versionedStreamName,long seqId,List<DvrRepeaterHolder> repeaterHolderList,List<DvrManifestEntry> entriesToSend)
{
	    if (entriesToSend == null || entriesToSend.isEmpty())
	    {
	        return;
	    }

	    // split the entries into holders of at most 100 entries each
	    int nEntriesSent = 0;
	    int nEntriesToSend = entriesToSend.size();
	    while (nEntriesSent < nEntriesToSend)
	    {
	        // End index of the block, capped at the list size. With 250 entries the blocks are
	        // [0,100), [100,200) and [200,250).
	        int nEntriesInThisHolder = Math.min(nEntriesSent+100,nEntriesToSend);
	        
		    // subList returns a view backed by entriesToSend, so the caller must not structurally
		    // change that list while these holders still have to be serialized.
		    repeaterHolderList.add(new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES, seqId, versionedStreamName, entriesToSend.subList(nEntriesSent, nEntriesInThisHolder)));
	        nEntriesSent+=100;
	    }
	}
	
	 /**
	  * Never throws. On failure it logs the error and the result holds only timecode and type,
	  * with the header fields unassigned. Example: a REPEATER_START holder named "ab" gives a
	  * 21-byte body (1 type + 8 timecode + 8 sequence + 2-byte UTF length + 2 characters). With no
	  * key that makes a 27-byte frame whose length field reads 21.
	  */
	 public DvrRepeaterHolderSerialized serialize(String keyStr)
	    {
	    	DvrRepeaterHolderSerialized out = new DvrRepeaterHolderSerialized();
	    	
	    	out.timecode = timecode;
	    	out.type = repeaterType;
	    	
	        try
	        {
	        	byte[] headerBytes = null;
	        	
		        // The header flag is 1 when a key is supplied and 0 otherwise; sniffForEncryption
		        // and deserialize test bit 0 of it.
		        byte encrypted = (byte)(StringUtils.isEmpty(keyStr) ? 0 : 1);
	        	
		        ByteArrayOutputStream baos = new ByteArrayOutputStream();
		        DataOutputStream dops = new DataOutputStream(baos);
	        	
		        dops.writeByte(repeaterType);
		        dops.writeLong(timecode);
		        dops.writeLong(sequence);
		        dops.writeUTF(versionedStreamName);
		        
                // Each listed case sets out.type to 9 and appends its payload after the common
                // fields. The entry, manifest and range cases write an int length of 0 when there
                // is nothing to send, so deserialize can read the length and skip.
                switch(repeaterType)
                {
                	case REPEATER_ADD_MANIFEST_ENTRIES:
                	{
                		out.type = 9;
	                	// Writes a count followed by each entry's serialized form with its own
	                	// length prefix, which is the layout deserialize's per-entry guard
	                	// expects.
	                	if (manifestEntries != null && !manifestEntries.isEmpty())
	                	{
		        			dops.writeInt(manifestEntries.size());
	                		for (DvrManifestEntry entry : manifestEntries)
		                	{
	        					byte[] entryBytes = entry.serialize();
	        					dops.writeInt(entryBytes.length);
	        					dops.write(entryBytes);
		                	}
	                	}
	                	else
	                	{
	                		dops.writeInt(0);
	                	}
	                	break;
	                }
	                case REPEATER_INITIAL_MANIFEST:
	                {
                		out.type = 9;
	                    if (manifest == null)
	                    {
	                    	dops.writeInt(0);
	                    }
	                    else
	                    {
	                    	byte[] manifestBytes = manifest.serialize(true);
	                    	dops.writeInt(manifestBytes.length);
	                    	dops.write(manifestBytes);
	                    }
	                    break;
	                }
	                case REPEATER_REMOVE_MANIFEST_ENTRIES:
	                {
                		out.type = 9;
	                	if (entryRanges == null)
	                	{
		                	dops.writeInt(0);
	                	}
	                	else
	                	{
	    					byte[] entryBytes = entryRanges.serialize();
		                	dops.writeInt(entryBytes.length);
		                	dops.write(entryBytes);
	                	}
	                	break;
	                }
	                case REPEATER_STATE_INFO:
	                {
                		out.type = 9;
	                	if (state != null)
	                	{
		        			byte[] stateDataBytes = state.serialize();
		                	dops.writeInt(stateDataBytes.length);
		                	dops.write(stateDataBytes);
	                	}
	                	break;
	                }
	                case REPEATER_START:
	                {
                		out.type = 9;
	                	break;
	                }
	                case REPEATER_END:
	                {
                		out.type = 9;
	                	break;
	                }
	                case REPEATER_MSG:
	                {
                		out.type = 9;
		        		dops.writeUTF(repeaterMessage);
	                	break;
	                }
	                // REPEATER_RESET and any unknown type land here. No payload is written, and
	                // out.type keeps the raw repeaterType assigned above.
	                default:
	                {
	                	break;
	                }
                }
                
                // The header is built only after the body is complete, because its first field is
                // the length of the transformed payload, not of the raw body.
                byte[] encryptedBytes = encryptStream(baos,keyStr);
                
                ByteArrayOutputStream headerBuf = new ByteArrayOutputStream();
                DataOutputStream headerOutStream = new DataOutputStream(headerBuf);
                
                int len = encryptedBytes.length;
                int cmd = 1;
                
                // header: payload length, command, encryption flag, then the payload
                headerOutStream.writeInt(len);
                headerOutStream.writeByte(cmd);
                headerOutStream.writeByte(encrypted);
                headerOutStream.write(encryptedBytes, 0, encryptedBytes.length);
                
                headerBytes = headerBuf.toByteArray();
                
                // len is reused here for the whole frame, which is the payload length plus the 6
                // header bytes.
                len = headerBytes.length;
                
                out.header = headerBytes;
                out.hoffset = 0;
                out.hlen = len;
                
	        }
	        catch (Exception e)
	        {
                WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf("", 27 - 19)+e.toString());
                e.printStackTrace();
	        }   	
	        
	        return out;
	    }

	   /**
	    * With a key, the whole body goes to CupertinoEncInfo.repeaterKeyToEncryptionKey together
	    * with keyStr, and the result becomes the payload. Without a key the body bytes are used as
	    * they are.
	    */
	   private static byte[] encryptStream(ByteArrayOutputStream baos,String keyStr)
	    {
	        byte[] encryptedBytes = null;
	        byte[] dataBytes = null; 
	        
	        if (!StringUtils.isEmpty(keyStr))
	        {
	        	dataBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(baos.toByteArray(), keyStr);
	        }
	        else
	        {
	        	dataBytes = baos.toByteArray();
	        }
	        encryptedBytes = dataBytes; 
	        
	        return encryptedBytes;
	    }

	    /**
	     * Counterpart used by deserialize. With a key the payload goes through
	     * CupertinoEncInfo.encryptionKeyToRepeaterKey; otherwise the same array is returned
	     * unchanged.
	     */
	    private static byte[] decryptBytes(byte[] messageBytes,String keyStr)
	    {
	        byte[] decryptedBytes = null;
	        byte[] dataBytes = null; 
	        
	        if (!StringUtils.isEmpty(keyStr))
	        {
	        	dataBytes = CupertinoEncInfo.encryptionKeyToRepeaterKey(messageBytes, keyStr);
	        }
	        else
	        {
	        	dataBytes = messageBytes;
	        }
	        decryptedBytes = dataBytes; 
	        
	        return decryptedBytes;	        
	    }
	    
	    public long getSequence()
	    {
	        return sequence;
	    }

	    public void setSequence(long sequence)
	    {
	        this.sequence = sequence;
	    }

	    public int getRepeaterType()
	    {
	        return repeaterType;
	    }

	    public void setRepeaterType(int repeaterType)
	    {
	        this.repeaterType = repeaterType;
	    }

	    public String getRepeaterMessage()
	    {
	        return repeaterMessage;
	    }

	    public void setRepeaterMessage(String repeaterMessage)
	    {
	        this.repeaterMessage = repeaterMessage;
	    }

	    public String getVersionedStreamName()
	    {
	        return versionedStreamName;
	    }
	    
	    public IDvrManifest getManifest()
	    {
	        return manifest;
	    }

	    public DvrStreamStoreState getState()
	    {
	        return state;
	    }
	    
	    /**
	     * Maps each of the eight type constants to a label for logging. Any other value keeps the
	     * default label assigned first.
	     */
	    public static String repeaterTypeToString(int repeaterType)
	    {
	        String result = Base64.lastIndexOf("", -52 - 37);
	        
	        switch(repeaterType)
	        {
	            case REPEATER_START:
	                result = Base64.lastIndexOf("", 536 / 129);
	                break;
	            case REPEATER_END:
	                result = FileChunk.equals(74 + 61, "");
	                break;
	            case REPEATER_RESET:
	                result = FileChunk.equals(41 - -31, "");
	                break;
	            case REPEATER_INITIAL_MANIFEST:
	                result = FileChunk.equals(1082 / 238, "");
	                break;
	            case REPEATER_ADD_MANIFEST_ENTRIES:
	                result = FileChunk.equals(18 + 29, "");
	                break;
	            case REPEATER_REMOVE_MANIFEST_ENTRIES:
	                result = FileChunk.equals(39 * 57, "");
	                break;
	            case REPEATER_STATE_INFO:
	                result = Base64.lastIndexOf("", 1266 / 189);
	                break;
	            case REPEATER_MSG:
	                result = FileChunk.equals(722 / 122, "");
	                break;
	        }
	        
	        return result;
	    }
	    
	    /**
	     * Reports the entry count as 0 when no entry list is attached, so ping and manifest
	     * holders format without a null check.
	     */
	    public String toString()
	    {
	        return String.format(FileChunk.equals(57 * 35, "")
	                , sequence, timecode, repeaterTypeToString(repeaterType), repeaterMessage, versionedStreamName, (manifestEntries == null ? 0 : manifestEntries.size()));
	    }	    
}
