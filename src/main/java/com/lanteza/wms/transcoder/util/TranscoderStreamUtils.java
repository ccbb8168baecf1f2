/*
 * Maps a transcoder template XML onto the TranscoderStream model and converts between codes and
 * names. loadTemplate builds one destination per Encode element, then fills and initializes the
 * source from Decode, then adds the stream name groups. Its helpers walk only direct children by
 * exact tag name and fall back to defaults for missing or unparsable values, so absent elements
 * never raise errors.
 */
package com.lanteza.wms.transcoder.util;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroup;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a transcoder template into the TranscoderStream model, and names its codes (fit modes, fourcc, profiles).
 *
 * A template is XML: Transcode/Encodes/Encode (Enable, Name, StreamName, Video, Audio, Properties),
 * Transcode/Decode (Video: Deinterlace, GPUID, Parameters; Properties) and Transcode/StreamNameGroups/StreamNameGroup
 * (Name, Members/Member/EncodeName). Video: Codec, Implementation, GPUID, Bitrate, Profile,
 * FrameSize (FitMode, Width, Height, Crop, SourceRectangle), KeyFrameInterval (FollowSource, Interval), Parameters;
 * Audio: Codec, Implementation, Bitrate, Parameters. A codec is named as FLVUtils names it, or PassThru or Disable.
 * Parameters and Properties hold Parameter/Property elements with Name and Value.
 */
public class TranscoderStreamUtils
{
	/**
	 * An entry's position plus one is its fit-mode code: frameSizeFitModeFromString("crop", d)
	 * returns 4, and frameSizeFitModeToString(4) reads index 3, "crop".
	 */
	private static final String[] FITMODE_NAMES = {"letterbox", "fit-width", "fit-height", "crop", "stretch", "match-source"};

	public static String frameSizeFitModeToString(int fitMode)
	{
		// A code outside the LETTERBOX to MATCHSOURCE range gives "unknown(" plus the code, not an
		// array index error.
		if (fitMode >= TranscoderStream.FRAMESIZE_FITMODE_LETTERBOX && fitMode <= TranscoderStream.FRAMESIZE_FITMODE_MATCHSOURCE)
			return FITMODE_NAMES[fitMode - 1];
		return "unknown(" + fitMode + ")";
	}

	public static int frameSizeFitModeFromString(String fitMode, int defaultValue)
	{
		for (int i = 0; i < FITMODE_NAMES.length; i++)
		{
			// Case is ignored and null matches nothing, so a missing FitMode falls back to
			// defaultValue.
			if (FITMODE_NAMES[i].equalsIgnoreCase(fitMode))
				return i + 1;
		}
		return defaultValue;
	}

	/**
	 * @return the four characters of a fourcc, lowest byte first
	 */
	public static String fourccToString(int fourcc)
	{
		StringBuffer ret = new StringBuffer();
		for (int i = 0; i < 4; i++)
			ret.append((char)((fourcc >> (8 * i)) & 0xff));
		return ret.toString();
	}

	public static long videoProfileToId(String profile)
	{
		if ("main".equalsIgnoreCase(profile))
			return TranscoderSessionNative.H264_MAIN;
		if ("high".equalsIgnoreCase(profile))
			return TranscoderSessionNative.H264_HIGH;
		// Anything else, null included, is baseline.
		return TranscoderSessionNative.H264_BASELINE;
	}

	/**
	 * @return the codec id that FLVUtils names so (a number is taken as is), PassThru or Disable; or defaultValue
	 */
	public static int codecFromString(String codec, boolean isVideo, int defaultValue)
	{
		if (codec == null || codec.trim().length() == 0)
			return defaultValue;
		codec = codec.trim();
		if (codec.equalsIgnoreCase("PassThru"))
			return TranscoderStream.TRANSCODING_PASSTHROUGH;
		if (codec.equalsIgnoreCase("Disable"))
			return TranscoderStream.TRANSCODING_DISABLE;
		// Ids 0 to 15 are tried in order and the first name match wins. The input is also compared
		// with its dots removed, so "H.264" would match a name "H264".
		for (int id = 0; id < 16; id++)
		{
			String name = isVideo ? FLVUtils.videoCodecToString(id) : FLVUtils.audioCodecToString(id);
			if (name.equalsIgnoreCase(codec) || name.equalsIgnoreCase(codec.replace(".", "")))
				return id;
		}
		try
		{
			// A plain number is taken as the id only when no name matched, so "7" gives 7; text
			// that is neither gives defaultValue.
			return Integer.parseInt(codec);
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public static boolean doesTemplateExist(String templateURL)
	{
		InputStream in = null;
		try
		{
			URLConnection conn = new URL(templateURL).openConnection();
			// For HTTP, any status other than 200 means missing; for other URL kinds, opening the
			// input stream is the test, and any exception counts as missing.
			if (conn instanceof HttpURLConnection && ((HttpURLConnection)conn).getResponseCode() != HttpURLConnection.HTTP_OK)
				return false;
			in = conn.getInputStream();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			try
			{
				if (in != null)
					in.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	public static boolean loadTemplate(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream, String templateURL)
	{
		try
		{
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// External general entities, external parameter entities and external DTD loading are
			// turned off, so parsing does not fetch further resources that the template
			// references.
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = builderFactory.newDocumentBuilder().parse(templateURL);

			// If the root has no Transcode child, the root itself is read as Transcode.
			Element eTranscode = child(doc.getDocumentElement(), "Transcode");
			if (eTranscode == null)
				eTranscode = doc.getDocumentElement();

			for (Element eEncode : children(child(eTranscode, "Encodes"), "Encode"))
			{
				TranscoderStreamDestination destination = new TranscoderStreamDestination();
				// Boolean.valueOf gives true only for "true" in any case, so a present value such
				// as "yes" disables the encode, while a missing Enable means enabled.
				destination.setEnable(Boolean.valueOf(text(eEncode, "Enable", "true")).booleanValue());
				destination.setName(text(eEncode, "Name", ""));
				destination.setStreamName(text(eEncode, "StreamName", null));
				loadProperties(child(eEncode, "Properties"), "Property", destination.getProperties());

				Element eVideo = child(eEncode, "Video");
				if (eVideo != null)
					loadVideo(eVideo, destination.addVideo(), destination);

				Element eAudio = child(eEncode, "Audio");
				if (eAudio != null)
				{
					TranscoderStreamDestinationAudio audio = destination.addAudio();
					audio.setCodec(codecFromString(text(eAudio, "Codec", null), false, TranscoderStream.TRANSCODING_PASSTHROUGH));
					audio.setImplementation(intValue(text(eAudio, "Implementation", null), TranscoderStream.ENCODING_AUDIO_IMPLEMENTATION_DEFAULT));
					audio.setBitrate(intValue(text(eAudio, "Bitrate", null), 0));
					for (Element eParam : children(child(eAudio, "Parameters"), "Parameter"))
						audio.addEncodingParameter(text(eParam, "Name", ""), text(eParam, "Value", ""));
					audio.init(destination);
				}
				// The data output is initialized for every encode, even one with no Video or Audio
				// element.
				destination.getData().init(destination);
				transcoderStream.putDestination(destination.getName(), destination);
			}

			Element eDecode = child(eTranscode, "Decode");
			TranscoderStreamSourceVideo sourceVideo = transcoderStream.getSource().getVideo();
			if (eDecode != null)
			{
				loadProperties(child(eDecode, "Properties"), "Property", transcoderStream.getSource().getProperties());
				Element eVideo = child(eDecode, "Video");
				if (eVideo != null)
				{
					sourceVideo.setDeinterlace(Boolean.valueOf(text(eVideo, "Deinterlace", "false")).booleanValue());
					sourceVideo.setGPUID(intValue(text(eVideo, "GPUID", null), sourceVideo.getGPUID()));
					for (Element eParam : children(child(eVideo, "Parameters"), "Parameter"))
						sourceVideo.addEncodingParameter(text(eParam, "Name", ""), text(eParam, "Value", ""));
				}
			}
			// The source is initialized even when the template has no Decode element.
			transcoderStream.getSource().init(transcoderStream);

			for (Element eGroup : children(child(eTranscode, "StreamNameGroups"), "StreamNameGroup"))
			{
				TranscoderStreamNameGroup group = new TranscoderStreamNameGroup();
				// StreamName wins over Name when both are present.
				group.setName(text(eGroup, "StreamName", text(eGroup, "Name", "")));
				for (Element eMember : children(child(eGroup, "Members"), "Member"))
				{
					TranscoderStreamNameGroupMember member = new TranscoderStreamNameGroupMember();
					member.setName(text(eMember, "EncodeName", ""));
					group.addMember(member);
				}
				transcoderStream.getNameGroups().addNameGroup(group);
			}
			return true;
		}
		catch (Exception e)
		{
			// Any exception, from parsing or from the model, ends loading with false. Destinations
			// and groups added before it stay in transcoderStream.
			String context = liveStreamTranscoder == null ? "" : liveStreamTranscoder.getContextStr() + ": ";
			WMSLoggerFactory.getLogger(TranscoderStreamUtils.class).error("TranscoderStreamUtils.loadTemplate: " + context + templateURL + ": " + e.toString());
		}
		return false;
	}

	private static void loadVideo(Element eVideo, TranscoderStreamDestinationVideo video, TranscoderStreamDestination destination)
	{
		// Missing or unrecognized codec text means pass-through.
		video.setCodec(codecFromString(text(eVideo, "Codec", null), true, TranscoderStream.TRANSCODING_PASSTHROUGH));
		video.setImplementation(intValue(text(eVideo, "Implementation", null), TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_DEFAULT));
		// GPUID, Profile, FitMode and Interval fall back to the video's current values, so the
		// model's defaults survive when an element is absent.
		video.setGPUID(intValue(text(eVideo, "GPUID", null), video.getGPUID()));
		video.setBitrate(intValue(text(eVideo, "Bitrate", null), 0));
		video.setProfile(text(eVideo, "Profile", video.getProfile()));

		Element eFrameSize = child(eVideo, "FrameSize");
		if (eFrameSize != null)
		{
			video.setFrameSizeFitMode(frameSizeFitModeFromString(text(eFrameSize, "FitMode", null), video.getFrameSizeFitMode()));
			// Width and height default to 0 when they are missing or are not integers.
			video.setFrameSizeWidth(intValue(text(eFrameSize, "Width", null), 0));
			video.setFrameSizeHeight(intValue(text(eFrameSize, "Height", null), 0));
			video.setCrop(rectangle(text(eFrameSize, "Crop", null)));
			video.setSrcRect(rectangle(text(eFrameSize, "SourceRectangle", null)));
		}

		Element eKeyFrames = child(eVideo, "KeyFrameInterval");
		if (eKeyFrames != null)
		{
			// A missing FollowSource means true.
			video.setKeyFrameIntervalFollowSource(Boolean.valueOf(text(eKeyFrames, "FollowSource", "true")).booleanValue());
			video.setKeyFrameIntervalInterval(intValue(text(eKeyFrames, "Interval", null), video.getKeyFrameIntervalInterval()));
		}

		for (Element eParam : children(child(eVideo, "Parameters"), "Parameter"))
			video.addEncodingParameter(text(eParam, "Name", ""), text(eParam, "Value", ""));
		video.init(destination);
	}

	private static void loadProperties(Element eProperties, String tagName, WMSProperties props)
	{
		for (Element eProp : children(eProperties, tagName))
			props.setProperty(text(eProp, "Name", ""), text(eProp, "Value", ""));
	}

	private static int[] rectangle(String value)
	{
		// Needs exactly four comma-separated parts. Each part is trimmed and parsed, and a
		// non-number becomes 0, so " 0, 10,640, x" gives {0, 10, 640, 0} while "0,10,640" gives
		// null.
		if (value == null)
			return null;
		String[] parts = value.split(",");
		if (parts.length != 4)
			return null;
		int[] ret = new int[4];
		for (int i = 0; i < 4; i++)
			ret[i] = intValue(parts[i], 0);
		return ret;
	}

	private static int intValue(String value, int defaultValue)
	{
		try
		{
			// Trims first, so " 500 " parses as 500; null or a non-integer gives defaultValue.
			return value == null ? defaultValue : Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	private static List<Element> children(Element parent, String tagName)
	{
		List<Element> ret = new ArrayList<Element>();
		// A null parent yields an empty list, so callers can nest child and children calls without
		// null checks.
		if (parent == null)
			return ret;
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
		{
			// Only direct children are seen, and tag names must match exactly, case included.
			if (node instanceof Element && ((Element)node).getTagName().equals(tagName))
				ret.add((Element)node);
		}
		return ret;
	}

	private static Element child(Element parent, String tagName)
	{
		List<Element> list = children(parent, tagName);
		return list.isEmpty() ? null : list.get(0);
	}

	private static String text(Element parent, String tagName, String defaultValue)
	{
		Element element = child(parent, tagName);
		// Returns the trimmed text of the first match. An element that exists but is empty gives
		// "", not the default, and intValue then turns that "" into its own default.
		return element == null ? defaultValue : element.getTextContent().trim();
	}
}
