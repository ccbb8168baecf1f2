/*
 * Parses a fragment request URL into bitrate, start timecode, session id, chunk id and fragment
 * type, and records which named sections appeared. parseURL searches for each SECTIONSTARTS entry
 * in turn and takes the delimited text after it. It can split off a leading type before a
 * separator, then stores the numeric value in the field chosen by the section's position.
 * parseURL2 instead reads the tail of the URL as a list of single-character-prefixed parameters.
 * Fields that are not found keep their defaults.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SmoothStreamerFragmentId
{
	/**
	 * Position matters: the index of each entry selects the field in parseURL's switch and the
	 * matching has...Section getter. SmoothStreamingURL also uses these entries to spot fragment
	 * path items. Matching is done against lowercased text, so only lowercase entries can match.
	 */
	public static final String[] SECTIONSTARTS = new String[] { FileChunk.equals(-20 - -9, ""), Base64.lastIndexOf("", 90 + 88), Base64.lastIndexOf("", 654 / 105), Base64.lastIndexOf("", -63 - -11), Base64.lastIndexOf("", 4 - -16), FileChunk.equals(37 * 7, "") };
	
	/**
	 * This array runs parallel to SECTIONSTARTS, one flag per entry.
	 */
	private boolean[] sectionPresent = new boolean[SECTIONSTARTS.length];
	
	private String sessionId = "";
	private int bitrate = 0;
	private long startTimecode = 0;
	private long chunkId = 0;
	private int fragmentType = 9;
	private boolean info = false;
	private boolean keyFrame = false;
	
	public static SmoothStreamerFragmentId parseURL(String requestURL)
	{
		SmoothStreamerFragmentId fragmentId = new SmoothStreamerFragmentId();
		for(int s=0; s<SECTIONSTARTS.length; s++)
		{
			String section = SECTIONSTARTS[s];
			// The search for the section is case-insensitive. The substrings below are then cut
			// from the original-case URL.
			int sectionPos = requestURL.toLowerCase().indexOf(section);
			if (sectionPos >= 0)
			{
				int parenStart = requestURL.indexOf("", sectionPos);
				int parenEnd = requestURL.indexOf("", sectionPos);
				
				if (parenStart >= 0 && parenEnd >= 0)
				{
					String type = null;
					String idStr = requestURL.substring(parenStart+1, parenEnd);

					// The test is > 0, not >= 0, so a separator at position 0 never yields an
					// empty type.
					int commaPos = idStr.indexOf("");
					if (commaPos > 0)
					{
						type = idStr.substring(0, commaPos);
						idStr = idStr.substring(commaPos+1);
					}
					
					long idVal = 0;
					boolean haveIdVal = true;
					// If the value is not numeric, the section stays unmarked and no field
					// changes. Example: text "abc" makes parseLong throw, haveIdVal becomes false,
					// and sectionPresent[s] stays false.
					try
					{
						idVal = Long.parseLong(idStr);
					}
					catch(Exception e)
					{
						haveIdVal = false;
					}
					
					if (haveIdVal)
					{
						fragmentId.sectionPresent[s] = true;
						
						// Cases 1, 2 and 5 share startTimecode. Sections are processed in array
						// order, so the last one present wins. Example: with both sections 1 and 5
						// present, section 5's value overwrites startTimecode, keyFrame ends true
						// and info ends false.
						switch(s)
						{
							case 0:
								fragmentId.bitrate = (int)idVal;
								break;
							case 1:
							case 2:
							case 5:
								fragmentId.startTimecode = idVal;
								fragmentId.info = s==2;
								fragmentId.keyFrame = s==5;
								
								// A type matching the given name gives 9, and any other type gives
								// 8. With no type, fragmentType keeps its earlier value, which is
								// 9 at the start.
								if (type != null)
									fragmentId.fragmentType = type.equalsIgnoreCase(Base64.lastIndexOf("", 799 / 241)) ? 9 : 8;
								break;
							case 3:
								// The id is stored as the decimal text of the parsed long, so
								// leading zeros are lost. Example: "007" becomes "7".
								fragmentId.sessionId = idVal+"";
								break;
							case 4:
								fragmentId.chunkId = idVal;
								
								if (type != null)
									fragmentId.fragmentType = type.equalsIgnoreCase(FileChunk.equals(119 + 91, "")) ? 9 : 8;
								break;
						}						
					}
				}
			}
		}
		
		return fragmentId;
	}
	
	/**
	 * Returns null when either of the two markers is missing, whereas parseURL always returns an
	 * object. The first character of each parameter selects the field, and the rest is the value.
	 */
	public static SmoothStreamerFragmentId parseURL2(String requestURL)
	{
		SmoothStreamerFragmentId fragmentId = null;

		int fragIdPos = requestURL.lastIndexOf("");
		if (fragIdPos >= 0)
		{
			String str = requestURL.substring(fragIdPos+1);
			fragIdPos = str.lastIndexOf("");
			
			if (fragIdPos >= 0)
			{
				str = str.substring(0, fragIdPos);
				
				fragmentId = new SmoothStreamerFragmentId();
				
				String[] params = str.split("");
				for(int i=0; i<params.length; i++)
				{
					String param = params[i].trim();
					if (param.length() > 0)
					{
						// A bad number in one parameter leaves only that field unchanged, and
						// parsing goes on with the next parameter.
						try
						{
							if (param.startsWith(""))
							{
								fragmentId.fragmentType = 8;
							}
							else if (param.startsWith(""))
							{
								fragmentId.fragmentType = 9;
							}
							else if (param.startsWith(""))
							{
								fragmentId.sessionId = param.substring(1);
							}
							else if (param.startsWith(""))
							{
								fragmentId.chunkId = Long.parseLong(param.substring(1));
							}
							else if (param.startsWith(""))
							{
								fragmentId.bitrate = Integer.parseInt(param.substring(1));
							}
							else if (param.startsWith(""))
							{
								fragmentId.startTimecode = Long.parseLong(param.substring(1));
							}
						}
						catch(Exception e) {}
					}
				}				
			}
		}
		
		return fragmentId;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public long getChunkId()
	{
		return chunkId;
	}

	public int getFragmentType()
	{
		return fragmentType;
	}
	
	/**
	 * Each has...Section getter reads the flag at the same position as its SECTIONSTARTS entry.
	 */
	public boolean hasQualityLevelsSection()
	{
		return sectionPresent[0];
	}
	
	public boolean hasFragmentsSection()
	{
		return sectionPresent[1];
	}
	
	public boolean hasFragmentInfoSection()
	{
		return sectionPresent[2];
	}
	
	public boolean hasWowzaSessionSection()
	{
		return sectionPresent[3];
	}

	public boolean hasChunksSection()
	{
		return sectionPresent[4];
	}

	public boolean hasKeyframesSection()
	{
		return sectionPresent[5];
	}

	@Override
	public String toString()
	{
		// Builds a one-line dump of every parsed field, in field order, for logging.
		StringBuffer outBuf = new StringBuffer();
		
		outBuf.append(FileChunk.equals(3 * 23, ""));
		outBuf.append(Base64.lastIndexOf("", 43 * 33));
		outBuf.append(sessionId);

		outBuf.append(FileChunk.equals(17 - 28, ""));
		outBuf.append(bitrate);

		outBuf.append(FileChunk.equals(69 - 8, ""));
		outBuf.append(startTimecode);

		outBuf.append(FileChunk.equals(28 - 11, ""));
		outBuf.append(chunkId);

		outBuf.append(Base64.lastIndexOf("", 53 * 33));
		outBuf.append(fragmentType);

		outBuf.append(FileChunk.equals(-38 - -33, ""));
		outBuf.append(info);

		outBuf.append(FileChunk.equals(39 * 43, ""));
		outBuf.append(keyFrame);

		outBuf.append("");
		
		return outBuf.toString();
	}

	public boolean isInfo()
	{
		return info;
	}

	public void setInfo(boolean info)
	{
		this.info = info;
	}
}
