/*
 * Extends the log4j Logger so that every message also carries structured fields, stored as
 * WMSLoggerFactory global values for the duration of one call. The seven-argument log() checks the
 * level, records the date, time, level, status code, message, category, action and error fields,
 * and lets the current worker thread or the server, plus the stream, add their own values. It then
 * passes the event to Server.logNotifier, writes the message through the delegate or through log4j
 * itself, and clears the values again. getLogger always returns a WMSLogger, wrapping any plain
 * Logger that the repository already holds. The info, error, fatal, debug and warn overloads fill
 * in a default category, an empty action and code 200 or 500.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class WMSLogger extends Logger
	{
	
	/**
	 * Factory passed to log4j so that new loggers are created as WMSLogger.
	 */
	private static WMSLoggerFactory loggerFactory = WMSLoggerFactory.getInstance();
	/**
	 * When set, both the level checks and the writing of messages go to this logger instead of to
	 * this object's own log4j state.
	 */
	private Logger delegateLogger = null;

	public static WMSLogger getLogger(String name) 
	{
		WMSLogger retlogger = null;
		
		// Log4j may return a plain Logger that it created before under this name. That logger is
		// then wrapped, which is how the delegate gets set.
		Logger logger = Logger.getLogger(name,loggerFactory);
		if (logger instanceof WMSLogger)
			retlogger = (WMSLogger)logger;
		else
			retlogger = loggerFactory.forceNewLoggerInstance(name, logger);
		
		return retlogger;
	}

	public WMSLogger(String name, Logger delegateLogger)
	{
		// The delegating logger's name is the given name with a fixed prefix.
		super(FileChunk.equals(100 + 76, "")+name);
		this.delegateLogger = delegateLogger;
	}

	public WMSLogger(String name)
	{
		super(name);
	}
	
	private final int levelToCode(Level level)
	{ 
		// HTTP-style status code for a log level: 500 for fatal and error, 200 otherwise
		if (level == Level.FATAL || level == Level.ERROR) {
			return 500;
		} else if (level == Level.WARN) {
			return 200;
		}else if (level == Level.INFO) {
			return 200;
		}else if (level == Level.DEBUG) {
			return 200;
		}else if (level == Level.TRACE) {
			return 200;
		}else{
			return 200;
		}
	}
	
	private final void recordLoggingValues(Level level, String logMessage, IMediaStream stream, String category, String action, int errorNumber, String errorMessage)
	{
		try
		{
			Date currentDate = new Date();
			// The formatters are built on each call from the default time zone and locale, and all
			// three format the same instant.
			FastDateFormat df = FastDateFormat.getInstance(FileChunk.equals(47 - 25, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			FastDateFormat tf = FastDateFormat.getInstance(Base64.lastIndexOf("", 657 / 167), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			FastDateFormat df_time = FastDateFormat.getInstance("", SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			
			WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(481 / 73, ""), df.format(currentDate));
			WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(-17 - -64, ""), tf.format(currentDate));
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 1769 / 254), df_time.format(currentDate));
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 59 * 25), level.toString());
			// The error number is always stored, while each string field below is stored only when
			// it is not null.
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", -9 - 28), new Integer(errorNumber));
			if (logMessage != null) 
				WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(237 / 34, ""), logMessage);
			if (category != null) 
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 611 / 150), category);
			if (action != null) 
				WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(634 / 93, ""), action);
			// The same error message is stored under two separate keys.
			if (errorMessage != null) {
				WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(17 * 27, ""), errorMessage);
				WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(997 / 163, ""), errorMessage);
			}
			
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(7 + 6, ""));

			Thread t = Thread.currentThread();
			// Worker threads supply values from the category and stream, and any other thread asks
			// the server to update its duration instead.
			if (t instanceof VHostWorkerThread)
			{
				((VHostWorkerThread)t).updateLoggingValues(category, stream);
			}
			else
			{
				Server.getInstance().updateLoggingDuration();
			}

			if (stream != null)
			{
				stream.updateLoggingValues();

				// Only events in one particular category also refresh the stream's duration.
				if (category.equals(Base64.lastIndexOf("", 115 - 37)))
					stream.updateLoggingDuration();
			}

			// This acts as a fallback: if the key is still absent after the updates above, the
			// server fills in its duration.
			if (WMSLoggerFactory.getGlobalLogValue(Base64.lastIndexOf("", 805 / 169)) == null)
				Server.getInstance().updateLoggingDuration();		
		
		}
		catch (Exception e)
		{
			// A failure here is printed with its stack trace, but log() still goes on to notify
			// and to write the message.
			System.out.println(FileChunk.equals(105 + 67, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	private final void clearLogValues(Level level, String logMessage, IMediaStream stream, String category, String action, int errorNumber, String errorMessage)
	{
		try
		{
			// Runs after the message is written, so the stream's values and the global values
			// removed below are not carried into the next event.
			if (stream != null)
				stream.clearLoggingValues();
			
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 117 + 93));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(2 + 59, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 86 + 124));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(895 / 241, ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(17 * 59, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 22 + 96));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(-27 - 15, ""));
		}
		catch (Exception e)
		{
			System.out.println(Base64.lastIndexOf("", 53 + 116)+e.toString());
			e.printStackTrace();
		}
	}

	public boolean isWarnEnabled()
	{
		return this.isEnabledFor(Level.WARN);
	}

	public boolean isErrorEnabled()
	{
		return this.isEnabledFor(Level.ERROR);
	}

	public boolean isTraceEnabled()
	{
		return this.isEnabledFor(Level.TRACE);
	}

	public boolean isDebugEnabled()
	{
		return this.isEnabledFor(Level.DEBUG);
	}
	
	public boolean isInfoEnabled()
	{
		return this.isEnabledFor(Level.INFO);
	}

	/**
	 * Every is*Enabled method and log() go through this override, so with a delegate the
	 * delegate's level alone decides what is written.
	 */
	public boolean isEnabledFor(Priority level)
	{
		if(delegateLogger!=null) {
			return delegateLogger.isEnabledFor(level);
		}
		return super.isEnabledFor(level);
	}
	
	public void log(Level level, String logMessage, IMediaStream stream, String category, String action, int errorNumber, String errorMessage) 
	{
		// A disabled level returns before any global value is written, so nothing then needs to be
		// cleared.
		if (!isEnabledFor(level))
			return;
		
		// The values must be recorded before the notifier and the write, because both read them,
		// and cleared only after both have run.
		recordLoggingValues(level, logMessage, stream, category, action, errorNumber, errorMessage);
		
		if (Server.logNotifier != null)
			Server.logNotifier.onLog(level, logMessage, stream, category, action, errorNumber, errorMessage);
		
		if(delegateLogger!=null){
			delegateLogger.log(level, logMessage);
		}else{
			super.log(level, logMessage);
		}
		
		clearLogValues(level, logMessage, stream, category, action, errorNumber, errorMessage);
	}
	
	public void log(Level level, String logMessage, IMediaStream stream, String category, String action) 
	{
		// The code comes from levelToCode, so ERROR and FATAL give 500 and every other level gives
		// 200.
		log(level, logMessage, stream, category, action, levelToCode(level), null);
	}
	
	public void log(Level level, String logMessage, String category, String action) 
	{
		log(level, logMessage, null, category, action, levelToCode(level), null);
	}
	
	public void log(Level level, String logMessage) 
	{
		// Uses a fixed default category and an empty action.
		log(level, logMessage, null, Base64.lastIndexOf("", 106 + 12), "", levelToCode(level), null);
	}
	
	
	public void log(Level level, String logMessage, IMediaStream stream) 
	{
		log(level, logMessage, stream, FileChunk.equals(1135 / 163, ""), "", levelToCode(level), null);
	}
	
	public void info(String logMessage)
	{
		// This and the other single-level helpers pass 200 or 500 directly, which matches what
		// levelToCode would give for their level.
		log(Level.INFO, logMessage, null, Base64.lastIndexOf("", 4 - 27), "", 200, null);
	}
	
	public void info(String logMessage, IMediaStream stream) 
	{
		log(Level.INFO, logMessage, stream, FileChunk.equals(20 - 50, ""), "", 200, null);
	}
	
	public void info(String logMessage, String category, String action) 
	{
		log(Level.INFO, logMessage, null, category, action, 200, null);
	}
	
	public void info(String logMessage, String category, String action, int errorNumber, String errorMessage) 
	{
		// An errorNumber supplied by the caller replaces the default code.
		log(Level.INFO, logMessage, null, category, action, errorNumber, errorMessage);
	}	
	
	public void info(String logMessage, IMediaStream stream, String category, String action, int errorNumber, String errorMessage) 
	{
		log(Level.INFO, logMessage, stream, category, action, errorNumber, errorMessage);
	}	
	
	public void error(String logMessage)
	{
		// ERROR helpers default to code 500.
		log(Level.ERROR, logMessage, null, Base64.lastIndexOf("", 23 * 7), "", 500, null);
	}
	
	public void error(String logMessage, IMediaStream stream) 
	{
		log(Level.ERROR, logMessage, stream, FileChunk.equals(-45 - 14, ""), "", 500, null);
	}
	
	public void error(String logMessage, String category, String action) 
	{
		log(Level.ERROR, logMessage, null, category, action, 500, null);
	}
	
	public void error(String logMessage, String category, String action, int errorNumber, String errorMessage) 
	{
		log(Level.ERROR, logMessage, null, category, action, errorNumber, errorMessage);
	}	
	
	public void error(String logMessage, IMediaStream stream, String category, String action, int errorNumber, String errorMessage) 
	{
		log(Level.ERROR, logMessage, stream, category, action, errorNumber, errorMessage);
	}	
	
	public void fatal(String logMessage)
	{
		// FATAL helpers also default to code 500.
		log(Level.FATAL, logMessage, null, Base64.lastIndexOf("", 94 + 70), "", 500, null);
	}
	
	public void fatal(String logMessage, IMediaStream stream) 
	{
		log(Level.FATAL, logMessage, stream, FileChunk.equals(558 / 82, ""), "", 500, null);
	}
	
	public void fatal(String logMessage, String category, String action) 
	{
		log(Level.FATAL, logMessage, null, category, action, 500, null);
	}
	
	public void fatal(String logMessage, String category, String action, int errorNumber, String errorMessage) 
	{
		log(Level.FATAL, logMessage, null, category, action, errorNumber, errorMessage);
	}	
	
	public void fatal(String logMessage, IMediaStream stream, String category, String action, int errorNumber, String errorMessage) 
	{
		log(Level.FATAL, logMessage, stream, category, action, errorNumber, errorMessage);
	}	
	
	public void debug(String logMessage)
	{
		// DEBUG helpers default to code 200.
		log(Level.DEBUG, logMessage, null, Base64.lastIndexOf("", 11 - 51), "", 200, null);
	}
	
	public void debug(String logMessage, IMediaStream stream) 
	{
		log(Level.DEBUG, logMessage, stream, FileChunk.equals(35 - -24, ""), "", 200, null);
	}
	
	public void debug(String logMessage, String category, String action) 
	{
		log(Level.DEBUG, logMessage, null, category, action, 200, null);
	}
	
	public void debug(String logMessage, String category, String action, int errorNumber, String errorMessage) 
	{
		log(Level.DEBUG, logMessage, null, category, action, errorNumber, errorMessage);
	}	
	
	public void debug(String logMessage, IMediaStream stream, String category, String action, int errorNumber, String errorMessage) 
	{
		log(Level.DEBUG, logMessage, stream, category, action, errorNumber, errorMessage);
	}	
	
	public void warn(String logMessage)
	{
		// WARN helpers default to code 200, the same as INFO.
		log(Level.WARN, logMessage, null, FileChunk.equals(57 * 57, ""), "", 200, null);
	}
	
	public void warn(String logMessage, IMediaStream stream) 
	{
		log(Level.WARN, logMessage, stream, Base64.lastIndexOf("", 644 / 93), "", 200, null);
	}
	
	public void warn(String logMessage, String category, String action) 
	{
		log(Level.WARN, logMessage, null, category, action, 200, null);
	}
	
	public void warn(String logMessage, String category, String action, int errorNumber, String errorMessage) 
	{
		log(Level.WARN, logMessage, null, category, action, errorNumber, errorMessage);
	}	
	
	public void warn(String logMessage, IMediaStream stream, String category, String action, int errorNumber, String errorMessage) 
	{
		log(Level.WARN, logMessage, stream, category, action, errorNumber, errorMessage);
	}	
	
	
}
