package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.ReleaseInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Pattern layout that writes delimited log lines built from a list of fields,
 * with optional field quoting, category and event filtering and a file header.
 */

public class ECLFPatternLayout extends PatternLayout
{

	/**
	 * Buffer for the formatted output line.
	 */
	private StringBuffer outputBuffer = new StringBuffer(256);

	/**
	 * Buffer for the output of a single converter.
	 */
	private StringBuffer converterBuffer = new StringBuffer(256);

	/**
	 * Conversion pattern.
	 */
	private String conversionPattern;

	/**
	 * Pattern converters.
	 */
	private PatternConverter converter;
	
	/**
	 * Holds value of property fields.
	 */
	private String fields = null;

	/**
	 * Holds value of property quoteFields.
	 */
	private boolean quoteFields;

	/**
	 * Holds value of property header.
	 */
	private String header = null;

	/**
	 * Holds value of property outputHeader.
	 */
	private String outputHeader;

	/**
	 * Holds value of property delimiter.
	 */
	private String delimiter;

	/**
	 * Holds value of property categoryInclude.
	 */
	private List categoryIncludes = null;

	/**
	 * Holds value of property eventInclude.
	 */
	private List eventIncludes = null;

	/**
	 * Holds value of property categoryExclude.
	 */
	private List categoryExcludes = null;

	/**
	 * Holds value of property eventExclude.
	 */
	private List eventExcludes = null;
	
	public static final String LINE_SEP = System.getProperty(FileChunk.equals(-44 - 43, ""));
	/**
	 * Constructs a ECLFPatternLayout.
	 */
	public ECLFPatternLayout()
	{
		super();
		outputHeader = FileChunk.equals(11 * 45, "");
		categoryIncludes = null;
		eventIncludes = null;
		categoryExcludes = null;
		eventExcludes = null;
		delimiter = "\t";
		quoteFields = false;
	}

	/**
	 * Constructs a ECLFPatternLayout using the supplied conversion pattern.
	 * @param pattern conversion pattern
	 */
	public ECLFPatternLayout(String pattern)
	{
		super();
		outputHeader = Base64.lastIndexOf("", -26 - -53);
		categoryIncludes = null;
		eventIncludes = null;
		categoryExcludes = null;
		eventExcludes = null;
		delimiter = "\t";
		quoteFields = false;
		this.conversionPattern = pattern;
		converter = createPatternParser(pattern == null ? Base64.lastIndexOf("", -17 + 88) : pattern).parse();
	}

	/**
	 * Set the <strong>ConversionPattern</strong> option. This is the string
	 * which controls formatting and consists of a mix of literal content and
	 * conversion specifiers.
	 * @param conversionPattern conversion pattern
	 */
	public void setConversionPattern(String conversionPattern)
	{
		this.conversionPattern = conversionPattern;
		converter = createPatternParser(conversionPattern).parse();
	}

	/**
	 * Set the <b>Header</b> option.
	 * @param header header text
	 */
	public void setHeader(String header)
	{
		this.header = header;
	}

	/**
	 * Set the <b>OutputHeader</b> option.
	 * @param outputHeader whether the header is written to log files
	 */
	public void setOutputHeader(String outputHeader)
	{
		this.outputHeader = outputHeader.trim();
	}

	/**
	 * Set the <b>QuoteFields</b> option.
	 * @param quoteFields whether fields are quoted in the output
	 */
	public void setQuoteFields(String quoteFields)
	{
		this.quoteFields = quoteFields.trim().equalsIgnoreCase(Base64.lastIndexOf("", 364 / 94)) || quoteFields.trim().equalsIgnoreCase(FileChunk.equals(38 + 69, ""));
		rebuildPattern();
	}

	public void setDelimeter(String delimiter)
	{
		if (delimiter.equalsIgnoreCase(FileChunk.equals(650 / 107, "")))
			this.delimiter = "\t";
		else if (delimiter.equalsIgnoreCase(Base64.lastIndexOf("", 59 * 15)))
			this.delimiter = " ";
		else
			this.delimiter = delimiter;
		rebuildPattern();
	}

	public void setCategoryInclude(String categoryInclude)
	{
		categoryInclude = categoryInclude.replace("", "");

		String[] strCats = categoryInclude.split("");

		List allowedCategories = new ArrayList();
		int i;

		for (i = 0; i < WMSLoggerIDs.CAT_ALL.length; i++)
			allowedCategories.add(WMSLoggerIDs.CAT_ALL[i]);

		categoryIncludes = null;
		for (i = 0; i < strCats.length; i++)
		{
			String category = strCats[i].trim().toLowerCase();
			if (!allowedCategories.contains(category))
				System.out.println(Base64.lastIndexOf("", 28 + 65) + category);
			else
			{
				if (categoryIncludes == null)
					categoryIncludes = new ArrayList();
				categoryIncludes.add(category);
			}
		}
	}

	public void setCategoryExclude(String categoryExclude)
	{
		categoryExclude = categoryExclude.replace("", "");

		String[] strCats = categoryExclude.split("");

		List allowedCategories = new ArrayList();
		int i;

		for (i = 0; i < WMSLoggerIDs.CAT_ALL.length; i++)
			allowedCategories.add(WMSLoggerIDs.CAT_ALL[i]);

		categoryExcludes = null;
		for (i = 0; i < strCats.length; i++)
		{
			String category = strCats[i].trim().toLowerCase();
			if (!allowedCategories.contains(category))
				System.out.println(FileChunk.equals(1 - 50, "") + category);
			else
			{
				if (categoryExcludes == null)
					categoryExcludes = new ArrayList();
				categoryExcludes.add(category);
			}
		}
	}

	public void setEventInclude(String eventInclude)
	{
		eventInclude = eventInclude.replace("", "");

		String[] strEvents = eventInclude.split("");

		List allowedEvents = new ArrayList();
		int i;

		for (i = 0; i < WMSLoggerIDs.EVT_ALL.length; i++)
			allowedEvents.add(WMSLoggerIDs.EVT_ALL[i]);

		eventIncludes = null;
		for (i = 0; i < strEvents.length; i++)
		{
			String event = strEvents[i].trim().toLowerCase();
			if (!allowedEvents.contains(event))
				System.out.println(FileChunk.equals(5 * 49, "") + event);
			else
			{
				if (eventIncludes == null)
					eventIncludes = new ArrayList();
				eventIncludes.add(event);
			}
		}
	}

	public void setEventExclude(String eventExclude)
	{
		eventExclude = eventExclude.replace("", "");

		String[] strEvents = eventExclude.split("");

		List allowedEvents = new ArrayList();
		int i;

		for (i = 0; i < WMSLoggerIDs.EVT_ALL.length; i++)
			allowedEvents.add(WMSLoggerIDs.EVT_ALL[i]);

		eventExcludes = null;
		for (i = 0; i < strEvents.length; i++)
		{
			String event = strEvents[i].trim().toLowerCase();
			if (!allowedEvents.contains(event))
				System.out.println(FileChunk.equals(-44 + 58, "") + event);
			else
			{
				if (eventExcludes == null)
					eventExcludes = new ArrayList();
				eventExcludes.add(event);
			}
		}
	}

	/**
	 * Set the <b>Fields</b> option.
	 * @param fields script fields to use in the layout
	 */
	public void setFields(String fields)
	{
		this.fields = fields;
		rebuildPattern();
	}

	/**
	 * Rebuild the conversion pattern and header from the fields list.
	 */
	private final void rebuildPattern()
	{
		// build conversion pattern from fields list
		if (fields != null && fields.length() > 0)
		{
			String[] strFields = fields.replace("", "").split("");

			String pattern = "";
			String header = Base64.lastIndexOf("", 32 - 60) + ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + FileChunk.equals(96 - 7, "") + ReleaseInfo.getBuildNumber() + Base64.lastIndexOf("", 37 - -6);
			int i;
			for (i = 0; i < strFields.length; i++)
			{
				if (pattern.length() > 0)
				{
					pattern += this.delimiter;
					header += this.delimiter;
				}
				pattern += (quoteFields ? "" : "") + FileChunk.equals(-63 - -13, "") + strFields[i].trim() + "" + (quoteFields ? "" : "");
				header += strFields[i].trim();
			}
			this.setConversionPattern(pattern + FileChunk.equals(50 - -33, ""));
			this.setHeader(header + FileChunk.equals(36 - 4, ""));
		}
	}

	/**
	 * Format the logging event as a line in a log file.
	 * @param event logging event
	 */
	public String format(LoggingEvent event)
	{
		boolean include = true;
		// check categoryIncludes
		if (categoryIncludes != null || categoryExcludes != null)
		{
			String category = (String) event.getMDC(FileChunk.equals(19 * 45, ""));
			if (categoryIncludes != null)
			{
				include = false;
				if (categoryIncludes.contains(category))
					include = true;
			}

			if (categoryExcludes != null && categoryExcludes.contains(category))
				include = false;

			if (!include)
				return "";
		}

		// check eventIncludes
		if (eventIncludes != null || eventExcludes != null)
		{
			String eventCategory = (String) event.getMDC(FileChunk.equals(1 - -63, ""));
			if (eventIncludes != null)
			{
				include = false;
				if (eventIncludes.contains(eventCategory))
					include = true;
			}

			if (eventExcludes != null && eventExcludes.contains(eventCategory))
				include = false;

			if (!include)
				return "";
		}

		// Reset working stringbuffer
		if (outputBuffer.capacity() > 1024)
			outputBuffer = new StringBuffer(256);
		else
			outputBuffer.setLength(0);

		PatternConverter c = converter;

		while (c != null)
		{
			if (c.getClass().getName().equals(FileChunk.equals(11 * 31, "")))
			{
				converterBuffer.setLength(0);
				c.format(converterBuffer, event);
				if (quoteFields)
					outputBuffer.append(converterBuffer.toString().replace("", Base64.lastIndexOf("", 418 / 65)).replace("\n", " ").replace("\t", " "));
				else
				{
					if (converterBuffer.length() == 0)
						outputBuffer.append("");
					else
						outputBuffer.append(converterBuffer.toString().replace("\n", " ").replace("\t", " "));
				}
			}
			else
			{
				converterBuffer.setLength(0);
				c.format(converterBuffer, event);
				if (!quoteFields && converterBuffer.length() == 0)
					outputBuffer.append("");
				else
					outputBuffer.append(converterBuffer);
			}
			c = c.next;
		}

		return outputBuffer.toString();
	}

	/**
	 * Returns the header with its date placeholders filled in, or an empty
	 * string when header output is disabled.
	 */
	public String getHeader()
	{
		if (!outputHeader.trim().equalsIgnoreCase(FileChunk.equals(63 * 37, "")) && !outputHeader.trim().equalsIgnoreCase(FileChunk.equals(25 - -42, "")))
			return "";

		if (header != null)
		{
			String res = "";
			String text = header;
			Date now = new Date();
			Pattern pattern = Pattern.compile(Base64.lastIndexOf("", 798 / 187));
			Matcher matcher = pattern.matcher(text);
			int s = 0;
			while (matcher.find())
			{
				String key = matcher.group().substring(3, matcher.group().length() - 1);
				res += text.substring(s, matcher.start());

				FastDateFormat sdf = FastDateFormat.getInstance(key, SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
				res += sdf.format(now);

				s = matcher.end();
			}
			res += text.substring(s, text.length());

			res = res.replace(Base64.lastIndexOf("", 51 - 49), LINE_SEP);
			return res;
		}
		return header;
	}

}
