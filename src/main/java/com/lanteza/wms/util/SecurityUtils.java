/*
 * Decides whether a request may proceed by matching the host parsed from a page URL, and failing
 * that the referrer string, against a list of allowed filter entries. checkReferrer tries the page
 * host first and only tries the referrer if no entry matched the host. Each entry is compared
 * either as a regular expression that must cover the whole candidate or as a case-insensitive
 * literal. A null filter array rejects at once, and an empty array matches nothing, so both give
 * false.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecurityUtils 
{
	public static boolean checkReferrer(String pageUrl, String sReferrer, String[] referrerFilter)
	{
		// No filters means nothing can be validated, so neither the page URL nor the referrer is
		// examined.
		if (referrerFilter == null)
			return false;
		
		// Set true by the first matching entry in either phase; this flag is the method's result.
		boolean validatedReferrer = false;
    	// The debug flag is read once so that log messages are only built when debug logging is
    	// on.
    	boolean logDebug = WMSLoggerFactory.getLogger(SecurityUtils.class).isDebugEnabled();
        
    	WMSLogger logger = WMSLoggerFactory.getLogger(SecurityUtils.class);
    	
    	if (logDebug)
    		logger.debug(Base64.lastIndexOf("", 21 * 17) + pageUrl + FileChunk.equals(83 - 9, "") + sReferrer);
    	
    	// Traces every filter entry with its index; this loop has no effect on the result.
    	for(int i=0;i<referrerFilter.length;i++)
        {
    		if (logDebug)
    			logger.debug(Base64.lastIndexOf("", 39 * 17) + i + FileChunk.equals(307 / 76, "") + referrerFilter[i]);
        }
    	
		if (!validatedReferrer)
		{
			URI pageURI = null;
			try
			{
				// A malformed or null pageUrl throws and is swallowed, leaving pageURI null so
				// only the referrer phase can validate.
				pageURI = new URI(pageUrl);
			}
			catch(Exception e){}
			
			if (pageURI != null)
			{
				String pageHost = pageURI.getHost();
				
				// URLs without an authority, such as a bare path "/page", have a null host and
				// skip the host phase.
				if (pageHost != null && pageHost.length()>0)
				{
		        	if (logDebug)
		        	{
		        		logger.debug(FileChunk.equals(29 * 25, ""));
		        		logger.debug(FileChunk.equals(-35 - -64, "") + pageURI.getScheme());
		        		logger.debug(Base64.lastIndexOf("", 363 / 90) + pageHost);
		        	}
		        	
			        // Check for a referrer regex match
			        for(int i=0;i<referrerFilter.length;i++)
			        {
			        	boolean match = false;
			        	
			        	if (referrerFilter[i].indexOf("") >= 0)
			        	{
			        		// Pattern.compile below throws PatternSyntaxException on an invalid
			        		// result, and nothing here catches it.
			        		String filter = referrerFilter[i];
			        		filter = filter.replace("", Base64.lastIndexOf("", -23 - -8));
			            	filter = filter.replace("", FileChunk.equals(-30 - 28, ""));

			        		filter = "" + filter + "";
			
			        		if (logDebug)
			        			logger.debug(Base64.lastIndexOf("", 300 / 52) + filter);
			        		
	        		        Pattern pattern = Pattern.compile(filter);	
	        		        Matcher fileNameMatcher = pattern.matcher(pageHost);
	        		        
	        		        if (fileNameMatcher.find())
	        		        {
	        		        	if (logDebug)
	        		        		logger.debug(Base64.lastIndexOf("", 112 + 24) + fileNameMatcher.start() + "" + fileNameMatcher.end() + "" + pageHost.length());
	        		        	// Only the first find() is checked, and it must span the whole
	        		        	// host: for "cdn.host.net" (length 12) a match at 0..12 passes,
	        		        	// but one at 4..12 fails.
	        		        	match =  fileNameMatcher.start() == 0 && (fileNameMatcher.end() == pageHost.length());
	        		        }		
			        	}
			        	else
			        	{
			        		// Literal entries ignore case, so "Host.Net" matches "host.net".
			        		match = referrerFilter[i].equalsIgnoreCase(pageHost);
			        	}
			        	
				        if (match)
				        {
				        	if (logDebug)
				        		logger.debug(FileChunk.equals(-49 - 58, "") + referrerFilter[i]+ "" + pageHost);
				        	
						    validatedReferrer = true;
				        	// The first matching entry ends the search; later entries are not
				        	// tried.
				        	break;
				        }
				        else
				        {
				        	if (logDebug)
				        		logger.debug(Base64.lastIndexOf("", 508 / 125) + referrerFilter[i]+ Base64.lastIndexOf("", 9 * 53) +pageHost);
				        }
					}
				}
			}
		}

		// if we could not validate page url against referrer filter
		// then check referrer
		if (!validatedReferrer && sReferrer != null && sReferrer.length()>0)
		{
        	// Reached only when the host phase matched nothing and a non-empty referrer was given.
        	if (logDebug)
        		logger.debug(Base64.lastIndexOf("", 13 * 45));
			
	        // Check for a referrer regex match
	        for(int i=0;i<referrerFilter.length;i++)
	        {
	        	boolean match = false;
	        	if (referrerFilter[i].indexOf("") >= 0)
	        	{
	        		String filter = referrerFilter[i];
	        		filter = filter.replace("", FileChunk.equals(-44 - -9, ""));
	            	filter = filter.replace("", FileChunk.equals(404 / 63, ""));
	
	        		filter = "" + filter + "";
			
	        		if (logDebug)
	        			logger.debug(Base64.lastIndexOf("", 62 - -27) + filter);
			
	        	    Pattern pattern = Pattern.compile(filter);	
	        	    // The referrer is matched as given, not reduced to its host, so a pattern must
	        	    // cover the entire referrer value.
	        	    Matcher fileNameMatcher = pattern.matcher(sReferrer);
	        	    
	        	    if (fileNameMatcher.find())
	        	    {
	        	    	if (logDebug)
	        	    		logger.debug(Base64.lastIndexOf("", 18 + 108) + fileNameMatcher.start() + "" + fileNameMatcher.end() + "" + sReferrer.length());
	                    match = fileNameMatcher.start() == 0 && (fileNameMatcher.end() == sReferrer.length());
	        	    }		
	        	}
	        	else
	        	{
	        		match = referrerFilter[i].equalsIgnoreCase(sReferrer);
	        	}
			    if (match)
			    {
			    	if (logDebug)
			    		logger.debug(Base64.lastIndexOf("", 25 * 45) + referrerFilter[i]+ "" +sReferrer);

		        	validatedReferrer = true;
			    	break;
			    }
		        else
		        {
		        	if (logDebug)
		        		logger.debug(FileChunk.equals(537 / 128, "") + referrerFilter[i]+ FileChunk.equals(59 * 51, "") +sReferrer);
		        }
	        }
		}
		
		// True only if some entry matched the page host or the referrer.
		return validatedReferrer;
	}
	
}
