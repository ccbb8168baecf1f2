/*
 * Represents one track and exposes details taken from its child atoms: the media type and language
 * come from the mdia atom, and the track id comes from the tkhd atom. The track also stores
 * PlayReady sample indexes, keyed by sample number. getPlayReadySampleInfo uses them to read a
 * sample's IV and subsample ranges from a random-access reader. Three cursor fields record where
 * the next sample's entry starts, so reading samples in ascending order avoids a fresh map lookup
 * and skip each time.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.drm.playready.PlayReadySubSampleInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class QTAtomtrak extends QTAtom {
	/**
	 * Lookup table indexed by a numeric language code; getLanguageStr uses it only for codes up to
	 * 0x8a, and some slots hold an empty string.
	 */
	static String[] languageCodes = {
		Base64.lastIndexOf("", 184),
		FileChunk.equals(-13, ""),
		FileChunk.equals(122, ""),
		Base64.lastIndexOf("", 178),
		Base64.lastIndexOf("", 2961),
		FileChunk.equals(1225, ""),
		Base64.lastIndexOf("", 1159),
		Base64.lastIndexOf("", 1104/242),
		Base64.lastIndexOf("", 605),
		Base64.lastIndexOf("", 975/164),
		FileChunk.equals(250, ""),
		FileChunk.equals(1645, ""),
		FileChunk.equals(109, ""),
		FileChunk.equals(11, ""),
		Base64.lastIndexOf("", 2),
		Base64.lastIndexOf("", -7),
		FileChunk.equals(62, ""),
		FileChunk.equals(1517/232, ""),
		FileChunk.equals(158, ""),
		Base64.lastIndexOf("", -11),
		FileChunk.equals(32, ""),
		Base64.lastIndexOf("", 85),
		FileChunk.equals(2135, ""),
		Base64.lastIndexOf("", 955/161),
		Base64.lastIndexOf("", 66),
		Base64.lastIndexOf("", 34),
		Base64.lastIndexOf("", 188),
		Base64.lastIndexOf("", 165),
		Base64.lastIndexOf("", 26),
		"",
		FileChunk.equals(201/32, ""),
		"",
		FileChunk.equals(847/196, ""),
		FileChunk.equals(1575, ""),
		"",
		Base64.lastIndexOf("", 126),
		Base64.lastIndexOf("", 2109),
		Base64.lastIndexOf("", 890/214),
		Base64.lastIndexOf("", -28),
		FileChunk.equals(696/192, ""),
		FileChunk.equals(123, ""),
		FileChunk.equals(715, ""),
		Base64.lastIndexOf("", 66),
		Base64.lastIndexOf("", 232),
		Base64.lastIndexOf("", 2365),
		Base64.lastIndexOf("", 165),
		Base64.lastIndexOf("", 47),
		Base64.lastIndexOf("", 176),
		FileChunk.equals(49, ""),
		Base64.lastIndexOf("", 905/211),
		FileChunk.equals(3, ""),
		Base64.lastIndexOf("", 32),
		FileChunk.equals(-10, ""),
		Base64.lastIndexOf("", 123),
		Base64.lastIndexOf("", 50),
		FileChunk.equals(-106, ""),
		Base64.lastIndexOf("", 583/130),
		FileChunk.equals(673/155, ""),
		"",
		Base64.lastIndexOf("", 459),
		FileChunk.equals(385, ""),
		FileChunk.equals(234/52, ""),
		Base64.lastIndexOf("", 133),
		FileChunk.equals(236/53, ""),
		Base64.lastIndexOf("", 1357),
		Base64.lastIndexOf("", -2),
		FileChunk.equals(49, ""),
		FileChunk.equals(81, ""),
		FileChunk.equals(1106/205, ""),
		FileChunk.equals(2, ""),
		FileChunk.equals(3363, ""),
		FileChunk.equals(120, ""),
		Base64.lastIndexOf("", 103),
		FileChunk.equals(147, ""),
		Base64.lastIndexOf("", 205/57),
		Base64.lastIndexOf("", 142),
		"",
		Base64.lastIndexOf("", 1310/244),
		FileChunk.equals(42, ""),
		FileChunk.equals(61, ""),
		Base64.lastIndexOf("", 2009),
		FileChunk.equals(205, ""),
		FileChunk.equals(100, ""),
		FileChunk.equals(111, ""),
		Base64.lastIndexOf("", 783),
		Base64.lastIndexOf("", 49),
		Base64.lastIndexOf("", 315),
		FileChunk.equals(512/108, ""),
		FileChunk.equals(-33, ""),
		FileChunk.equals(1134/242, ""),
		"",
		FileChunk.equals(3477, ""),
		"",
		Base64.lastIndexOf("", 3025),
		FileChunk.equals(-34, ""),
		"",
		"",
		"",
		"",
		"",
		"", // 100
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		FileChunk.equals(473, ""),
		Base64.lastIndexOf("", 987),
		Base64.lastIndexOf("", 77),
		FileChunk.equals(469/80, ""),
		FileChunk.equals(1833, ""),
		FileChunk.equals(27, ""),
		Base64.lastIndexOf("", 552/83),
		Base64.lastIndexOf("", 57),
		Base64.lastIndexOf("", 1677),
		FileChunk.equals(557/130, ""),
		Base64.lastIndexOf("", 8)
	};
	
	private QTAtommdia mdiaAtom = null;
	private QTAtomudta udtaAtom = null;
	private QTAtomtkhd tkhdAtom = null;
	
	/**
	 * Sorted by sample number so that getPlayReadySampleInfo can find the nearest index at or
	 * below a requested sample with tailMap and headMap.
	 */
	private TreeMap<Long, PlayReadySampleIndex> sampleIndexes = new TreeMap<Long, PlayReadySampleIndex>();
	
	private int trackId = 0;
	private List<QTEditListEntry> editListEntries = new ArrayList<QTEditListEntry>();

	/**
	 * Cursor shared across calls: the next sample number expected, the file offset of its entry,
	 * and the index that entry belongs to; -1 and null mean no cursor.
	 */
	private long currentSample = -1;
	private long currentFilePos = -1;
	private PlayReadySampleIndex currentIndex = null;
	
	public QTAtommdia getMdiaAtom() {
		return mdiaAtom;
	}

	public void setMdiaAtom(QTAtommdia mdiaAtom) {
		this.mdiaAtom = mdiaAtom;
	}

	public void addEditListEntry(QTEditListEntry entry) {
		this.editListEntries.add(entry);
	}
	
	/**
	 * Without an mdia atom a fixed fallback string is returned, so isVideo and isAudio then
	 * compare against that value instead of throwing.
	 */
	public String getMinfType() {
		if(mdiaAtom != null)
			return mdiaAtom.getMinfType();
		return FileChunk.equals(192, "");
	}
	
	public QTAtomudta getUdtaAtom() {
		return udtaAtom;
	}
	public void setUdtaAtom(QTAtomudta udtaAtom) {
		this.udtaAtom = udtaAtom;
	}
	
	public boolean isVideo()
	{
		return (getMinfType().equals(QTAtommoov.MINFTYPES_VIDEO[0]));
	}
	
	public boolean isAudio()
	{
		return (getMinfType().equals(QTAtommoov.MINFTYPES_AUDIO[0]));	
	}

	public QTAtomtkhd getTkhdAtom() {
		return tkhdAtom;
	}
	public void setTkhdAtom(QTAtomtkhd tkhdAtom) {
		this.tkhdAtom = tkhdAtom;
	} 

	/**
	 * Taken from the tkhd atom, not from setTrackId; -1 when no tkhd atom is set.
	 */
	public long getTrackId() {
		if(tkhdAtom != null)
			return tkhdAtom.getTrackId();
		return -1;
	}
	
	public void setTrackId(int trackId) {
		this.trackId = trackId;
	}
	
	public QTAtomtrak(String atomType, long atomHeaderSize, long atomBodySize, long atomTotalSize) {
		super(atomType, atomHeaderSize, atomBodySize, atomTotalSize);
	}

	public QTAtomtrak(QTAtom parentAtom) {
		super(parentAtom.type, parentAtom.offset, parentAtom.size, parentAtom.headerSize);
	}

    /**
     * A second index for the same sample number replaces the first.
     */
    public void addPlayReadyIndex(long sampleNo, PlayReadySampleIndex sampleIndex)
    {
    	if(sampleIndexes == null)
    		sampleIndexes = new TreeMap<Long, PlayReadySampleIndex>();
    	sampleIndexes.put(new Long(sampleNo), sampleIndex);
    }
    
    /**
     * Forces the next getPlayReadySampleInfo call to search sampleIndexes again.
     */
    private final void resetSampleState()
    {
        currentSample = -1;
        currentFilePos = -1;
        currentIndex = null;
    }
    
    
    public boolean isPlayReadySampleInfo()
    {
    	if(sampleIndexes == null)
    		return false;
    	if(sampleIndexes.size() <= 0)
    		return false;
    	return true;
    }
    
    
    /**
     * Returns null when there are no indexes, when the sample is not covered, or when reading
     * fails. Entries are laid out back to back: ivSize bytes of IV, then, if flag 0x02 is set, a
     * 2-byte subsample count and 6 bytes per subsample (2 clear, 4 encrypted). Example: ivSize 8
     * with 2 subsamples gives an entry of 8+2+12 = 22 bytes.
     */
    public PlayReadySampleInfo getPlayReadySampleInfo(IRandomAccessReader fs, long sampleNo) {
    	if(sampleIndexes == null)
    		return null;
    	if(sampleIndexes.size() <= 0)
    		return null;

    	PlayReadySampleInfo sampleInfo = null;
        try
        {
            byte[] buf = new byte[4];

            // When sampleNo equals the cursor, the map search and skip are bypassed and the read
            // starts at currentFilePos.
            if (sampleNo != currentSample)
            {
                long sampleId = -1;
                PlayReadySampleIndex sampleIndex = null;
                
                // The index is chosen in this order: an exact key match, then the greatest key
                // below sampleNo, then the first key. With the first-key fallback that key is
                // above sampleNo, so the skip loop runs to the region end without matching and the
                // request is logged as not found.
                SortedMap<Long, PlayReadySampleIndex> sub = sampleIndexes.tailMap(sampleNo);
                if(sub.size() > 0 && sub.firstKey() == sampleNo)
                {
                    sampleId = sub.firstKey();
                    sampleIndex = sub.get(sub.firstKey());
                }
                else
                {
                    sub = sampleIndexes.headMap(sampleNo);
                    if (sub.size() > 0)
                    {
                        sampleId = sub.lastKey();
                        sampleIndex = sub.get(sub.lastKey());
                    }
                    else
                    {
                        sampleId = sampleIndexes.firstKey();
                        sampleIndex = sampleIndexes.get(sampleIndexes.firstKey());
                    }
                }
                
                if (sampleIndex != null)
                {
                    currentSample = sampleId;
                    currentIndex = sampleIndex;

                    currentFilePos = currentIndex.getFilePos();

                    int flags = currentIndex.getFlags();
                    int ivSize = currentIndex.getIvSize();

                    fs.seek(currentFilePos);
                    // The loop walks forward one entry at a time from the index's first sample,
                    // adding each entry's length to skip. Subsample counts are read from the file
                    // because entry sizes vary.
                    long skip = 0;
                    // skip the entries of the samples before the requested one
                    while(currentSample != sampleNo)
                    {
                        skip+=ivSize;
                        fs.seek(currentFilePos+skip);

                        if ((flags & 0x02) == 0x02)
                        {
                            fs.read(buf, 0, 2);
                            skip += 2;
                            int bytes = BufferUtils.byteArrayToInt(buf, 0, 2);
                            skip += bytes*6;
                        }

                        fs.seek(currentFilePos+skip);
                        // The loop stops when the offset passes the index's byte region, leaving
                        // currentSample short of sampleNo.
                        if (fs.getFilePointer() >= currentIndex.getFilePos() + currentIndex.getSize())
                            break;

                        currentSample++;
                    }
                    currentFilePos+=skip;
                }
            }

            if (sampleNo == currentSample)
            {
            	sampleInfo = new PlayReadySampleInfo();
                sampleInfo.algorithmID = currentIndex.getAlgorithmID();
                sampleInfo.isLocalKeyId = currentIndex.isLocalKeyId();
                sampleInfo.ivSize = currentIndex.getIvSize();
                sampleInfo.keyID = currentIndex.getKeyID();
                sampleInfo.iv = new byte[sampleInfo.ivSize];
                
                fs.seek(currentFilePos);
                fs.read(sampleInfo.iv, 0, sampleInfo.iv.length);

                // The 2-byte count and the 2- and 4-byte fields are read in file order right after
                // the IV, so the reads must stay in this sequence.
                if ((currentIndex.getFlags() & 0x02) == 0x02)
                {
                    fs.read(buf, 0, 2);
                    int subSample = BufferUtils.byteArrayToInt(buf, 0, 2);
                    if (subSample > 0)
                    {
                    	sampleInfo.subSample = new PlayReadySubSampleInfo[subSample];
                        for (int i = 0; i < subSample; i++)
                        {
                        	sampleInfo.subSample[i] = new PlayReadySubSampleInfo();
                            fs.read(buf, 0, 2); // BytesClear
                            sampleInfo.subSample[i].bytesClear = BufferUtils.byteArrayToInt(buf, 0, 2);
                            fs.read(buf, 0, 4); // BytesEncrypted
                            sampleInfo.subSample[i].bytesEncrypted = BufferUtils.byteArrayToInt(buf, 0, 4);
                        }
                    }
                }

                // After the last entry of the region the cursor is cleared. Otherwise it moves to
                // the next entry, so a following call for sampleNo+1 reads directly.
                if (fs.getFilePointer() >= currentIndex.getFilePos() + currentIndex.getSize())
                    resetSampleState();
                else
                {
                    currentFilePos = fs.getFilePointer();
                    currentSample++;
                }
            }
            else
            {
            	// Also clears the cursor so that a later request starts a fresh search.
            	WMSLoggerFactory.getLogger(QTFragmentTrakData.class).warn(
            		FileChunk.equals(474/151, "")
            		+ sampleNo
            		+ FileChunk.equals(8, "")
            	);
            	resetSampleState();
            }
        }
        catch (Exception exc)
        {
        	// An exception is logged and the method returns whatever sampleInfo holds at that
        	// point, which is null if it had not yet been created.
        	WMSLoggerFactory.getLogger(QTFragmentTrakData.class).error(
        		FileChunk.equals(203, "") + exc.toString()
        	);
        	exc.printStackTrace();
        }
        
        return sampleInfo;
    }
    
    /**
     * Requires an mdia atom to be set; getMdiaAtom() is dereferenced without a check.
     */
    public String getLanguageStr()
    {
    	String langStr = "";
    	int langCode = this.getMdiaAtom().getLanguage();
    	
    	// Values above 0x8a hold three packed 5-bit letters, each added to 0x60, with the lowest 5
    	// bits being the last letter. Example: 0x15C7 splits into 5, 14 and 7, which gives 0x65,
    	// 0x6E and 0x67, that is "eng".
    	if(langCode > 0x8a)
    	{
    		byte[] L = new byte[3];
    		for(int i=2;i>=0;i--)
    		{
    			L[i] = (byte)(0x60 + (langCode & 0x1f));
    			langCode >>= 5;
    		}
    		langStr = new String(L);
    	}
    	else if (langCode < QTAtomtrak.languageCodes.length)
    	{
    		// Values not covered by either branch leave the empty string.
    		langStr = QTAtomtrak.languageCodes[langCode];
    	}
    	
    	return langStr;
    }



}
