/*
 * Wraps a single reflected handler method so that module code can call it with several fixed
 * argument shapes, from a lone object up to session, request and response sets. Each invoke
 * overload packs its arguments into an Object array in declaration order and calls the stored
 * Method on the stored target. One overload calls a caller-supplied object instead. Any exception
 * thrown while calling is caught inside the overload, unwrapped to its cause, logged with the
 * registered function name and the top stack frame, and printed. So the caller never sees a
 * failure and never gets the handler's return value.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.lang.reflect.Method;

/**
 * Instances hold no mutable state after construction, so one instance can be invoked repeatedly
 * with different arguments.
 */
public class ModuleFunction
{
	Class handlerClass = null;
	/**
	 * Used by every overload; if it is null, each invoke fails with a NullPointerException that
	 * the catch block logs instead of throwing.
	 */
	Method handlerMethod = null;
	/**
	 * The name written into every error message; the overload that takes its own functionName
	 * argument still logs this field.
	 */
	String functionName = null;
	/**
	 * Receiver for Method.invoke in all overloads except the controller one; null only works if
	 * the handler method is static, otherwise Method.invoke throws NullPointerException, which is
	 * then logged.
	 */
	Object handlerTarget = null;

	/**
	 * Stores the four values as given, with no checks; mismatches between handlerMethod and
	 * handlerTarget only surface later as logged failures inside invoke.
	 */
	public ModuleFunction(Class handlerClass, Method handlerMethod, String functionName, Object handlerTarget)
	{
		this.handlerClass = handlerClass;
		this.handlerMethod = handlerMethod;
		this.functionName = functionName;
		this.handlerTarget = handlerTarget;
	}

	/**
	 * Java picks the overload at compile time from the static argument types, so a single argument
	 * of any type not matched by another overload lands here.
	 */
	public void invoke(Object parameter)
	{
		try
		{
			// The handler's parameter list must accept exactly these arguments in this order; a
			// wrong count or type makes Method.invoke throw IllegalArgumentException, which the
			// catch below logs like a handler failure.
			handlerMethod.invoke(handlerTarget, new Object[] { parameter });
		}
		catch (Exception ie)
		{
            // Method.invoke wraps exceptions thrown by the handler in InvocationTargetException,
            // so the cause is taken to report the handler's own error. Access or argument errors
            // from Method.invoke itself usually have no cause and are reported as they are.
            Throwable e = ie.getCause() != null ? ie.getCause() : ie;
            // Fallback location text, used only when the exception carries no stack frames.
            String classAndMethod = FileChunk.equals(1 + 77, ";!;?=$:");
            StackTraceElement[] stack = e.getStackTrace();
            // Frame 0 is where the exception was thrown, so the location names the failing method,
            // for example MyModule.onConnect(MyModule.java:42). The file name can print as null
            // and the line number can be negative when that data is absent.
            if (stack != null && stack.length > 0 )
            	classAndMethod = stack[0].getClassName()+"."+stack[0].getMethodName()+"("+stack[0].getFileName()+":"+stack[0].getLineNumber()+")";
            
        	// The message joins fixed text pieces from the helper calls with the registered
        	// function name, the exception's toString and the location found above.
        	WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.lastIndexOf("ushp+$j", -21 + 81)+functionName+Base64.lastIndexOf("/=(", 1123 / 169)+e.toString()+Base64.lastIndexOf("cz", -62 - -55)+classAndMethod);
            // Also prints the full trace to standard error, in addition to the single-line log
            // entry.
            e.printStackTrace();			
        }
	}
	
	/**
	 * Same catch, unwrap and log sequence as the single-argument form, with two arguments passed
	 * in the order session, key info.
	 */
	public void invoke(HTTPStreamerSessionSmoothStreamer sessionSmoothStreamer, PlayReadyKeyInfo playReadyKeyInfo)
	{
		try
		{
			handlerMethod.invoke(handlerTarget, new Object[] { sessionSmoothStreamer, playReadyKeyInfo });
		}
		catch (Exception ie)
		{
            Throwable e = ie.getCause() != null ? ie.getCause() : ie;
            String classAndMethod = FileChunk.equals(84 - 4, "%?9=;\"8");
            StackTraceElement[] stack = e.getStackTrace();
            if (stack != null && stack.length > 0 )
            	classAndMethod = stack[0].getClassName()+"."+stack[0].getMethodName()+"("+stack[0].getFileName()+":"+stack[0].getLineNumber()+")";
            
        	WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.equals(3 * 59, "x|e{~s?")+functionName+FileChunk.equals(271 / 46, ",<'")+e.toString()+Base64.lastIndexOf("up", 5 - 22)+classAndMethod);
            e.printStackTrace();			
        }
	}

	public void invoke(ILiveStreamPacketizer liveStreamPacketizer, String streamType, CupertinoEncInfo cupertinoEncInfo, long duration, int keyFrameCount)
	{
		try
		{
			// The long duration and int keyFrameCount are boxed to Long and Integer for the Object
			// array. Method.invoke unboxes them again if the handler declares primitive long and
			// int parameters.
			handlerMethod.invoke(handlerTarget, new Object[] { liveStreamPacketizer, streamType, cupertinoEncInfo, duration, keyFrameCount });
		}
		catch (Exception ie)
		{
            Throwable e = ie.getCause() != null ? ie.getCause() : ie;
            String classAndMethod = FileChunk.equals(17 * 47, "jnjllsk");
            StackTraceElement[] stack = e.getStackTrace();
            if (stack != null && stack.length > 0 )
            	classAndMethod = stack[0].getClassName()+"."+stack[0].getMethodName()+"("+stack[0].getFileName()+":"+stack[0].getLineNumber()+")";
            
        	WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.lastIndexOf("jjsilm!", 649 / 177)+functionName+FileChunk.equals(41 * 57, "(8#")+e.toString()+FileChunk.equals(256 / 54, ">%")+classAndMethod);
            e.printStackTrace();			
        }
	}
	
	/**
	 * Argument order handed to the handler is application instance, stream key, key info.
	 */
	public void invoke(IApplicationInstance appInstance, String streamKey, PlayReadyKeyInfo playReadyKeyInfo)
	{
		try
		{
			handlerMethod.invoke(handlerTarget, new Object[] { appInstance, streamKey, playReadyKeyInfo });
		}
		catch (Exception ie)
		{
            Throwable e = ie.getCause() != null ? ie.getCause() : ie;
            String classAndMethod = FileChunk.equals(41 * 15, "2&\"$$;#");
            StackTraceElement[] stack = e.getStackTrace();
            if (stack != null && stack.length > 0 )
            	classAndMethod = stack[0].getClassName()+"."+stack[0].getMethodName()+"("+stack[0].getFileName()+":"+stack[0].getLineNumber()+")";
            
        	WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.equals(60 - -7, "**3),-a")+functionName+Base64.lastIndexOf("9+2", 7 + 9)+e.toString()+Base64.lastIndexOf("9$", 251 / 73)+classAndMethod);
            e.printStackTrace();			
        }
	}
	
	/**
	 * Same pattern with a raw byte array as the third argument; the array reference is passed
	 * through as is.
	 */
	public void invoke(IApplicationInstance appInstance, String key, byte[] keyData)
	{
		try
		{
			handlerMethod.invoke(handlerTarget, new Object[] { appInstance, key, keyData });
		}
		catch (Exception ie)
		{
            Throwable e = ie.getCause() != null ? ie.getCause() : ie;
            String classAndMethod = FileChunk.equals(-57 - 36, "vjnhh\u007fg");
            StackTraceElement[] stack = e.getStackTrace();
            if (stack != null && stack.length > 0 )
            	classAndMethod = stack[0].getClassName()+"."+stack[0].getMethodName()+"("+stack[0].getFileName()+":"+stack[0].getLineNumber()+")";
            
        	WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.lastIndexOf("oi~fan$", 533 / 79)+functionName+Base64.lastIndexOf("j~e", 17 * 51)+e.toString()+FileChunk.equals(1539 / 235, "<'")+classAndMethod);
            e.printStackTrace();			
        }
	}
	
	/**
	 * The two-argument session-plus-bytes form; the session type decides at compile time whether
	 * this or the Cupertino variant below is chosen.
	 */
	public void invoke(HTTPStreamerSessionSanJose httpStreamerSession, byte[] fileData)
	{
		try
		{
			handlerMethod.invoke(handlerTarget, new Object[] { httpStreamerSession, fileData });
		}
		catch (Exception ie)
		{
            Throwable e = ie.getCause() != null ? ie.getCause() : ie;
            String classAndMethod = FileChunk.equals(28 - 44, "%?9=;\"8");
            StackTraceElement[] stack = e.getStackTrace();
            if (stack != null && stack.length > 0 )
            	classAndMethod = stack[0].getClassName()+"."+stack[0].getMethodName()+"("+stack[0].getFileName()+":"+stack[0].getLineNumber()+")";
            
        	WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.lastIndexOf("#%:\"%*x", 85 - 11)+functionName+Base64.lastIndexOf(",<'", 785 / 144)+e.toString()+Base64.lastIndexOf("/6", 106 - 85)+classAndMethod);
            e.printStackTrace();			
        }
	}
	
	/**
	 * Both this and the SanJose overload take a byte array second, so only the declared session
	 * type separates them.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpStreamerSession, byte[] key)
	{
		try
		{
			handlerMethod.invoke(handlerTarget, new Object[] { httpStreamerSession, key });
		}
		catch (Exception ie)
		{
            Throwable e = ie.getCause() != null ? ie.getCause() : ie;
            String classAndMethod = Base64.lastIndexOf("9#%!?&<", -3 - 17);
            StackTraceElement[] stack = e.getStackTrace();
            if (stack != null && stack.length > 0 )
            	classAndMethod = stack[0].getClassName()+"."+stack[0].getMethodName()+"("+stack[0].getFileName()+":"+stack[0].getLineNumber()+")";
            
        	WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.lastIndexOf("(,5+.#o", 57 + 8)+functionName+FileChunk.equals(124 + 102, "kyd")+e.toString()+FileChunk.equals(1185 / 181, "<'")+classAndMethod);
            e.printStackTrace();			
        }
	}
	
	/**
	 * Five arguments in a fixed order; duration and keyFrameCount are boxed just as in the
	 * packetizer overload.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpStreamerSession, IHTTPStreamerCupertinoIndex cupertinoIndexData, CupertinoEncInfo cupertinoEncInfo, long duration, int keyFrameCount)
	{
		try
		{
			handlerMethod.invoke(handlerTarget, new Object[] { httpStreamerSession, cupertinoIndexData, cupertinoEncInfo, duration, keyFrameCount });
		}
		catch (Exception ie)
		{
            Throwable e = ie.getCause() != null ? ie.getCause() : ie;
            String classAndMethod = FileChunk.equals(39 - -52, ".26007/");
            StackTraceElement[] stack = e.getStackTrace();
            if (stack != null && stack.length > 0 )
            	classAndMethod = stack[0].getClassName()+"."+stack[0].getMethodName()+"("+stack[0].getFileName()+":"+stack[0].getLineNumber()+")";
            
        	WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.equals(-7 - 46, "\"\";!$5y")+functionName+FileChunk.equals(-42 - -60, ";)4")+e.toString()+FileChunk.equals(374 / 55, "<'")+classAndMethod);
            e.printStackTrace();			
        }
	}
	
	/**
	 * Passes session, request, response and file bytes, in that order, to a four-parameter
	 * handler.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpStreamerSession, IHTTPRequest req, IHTTPResponse resp, byte[] fileData)
	{
		try
		{
			handlerMethod.invoke(handlerTarget, new Object[] { httpStreamerSession, req, resp, fileData });
		}
		catch (Exception ie)
		{
            Throwable e = ie.getCause() != null ? ie.getCause() : ie;
            String classAndMethod = FileChunk.equals(-8 + 26, "g}\u007f{y`v");
            StackTraceElement[] stack = e.getStackTrace();
            if (stack != null && stack.length > 0 )
            	classAndMethod = stack[0].getClassName()+"."+stack[0].getMethodName()+"("+stack[0].getFileName()+":"+stack[0].getLineNumber()+")";
            
        	WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.equals(33 * 53, "<8!72?s")+functionName+Base64.lastIndexOf("*>%", 406 / 133)+e.toString()+Base64.lastIndexOf(",7", -23 - 51)+classAndMethod);
            e.printStackTrace();			
        }
	}
	
	/**
	 * Differs from the next overload only by session type; passing an untyped null session would
	 * make the call ambiguous at compile time.
	 */
	public void invoke(HTTPStreamerSessionSanJose httpStreamerSession, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			handlerMethod.invoke(handlerTarget, new Object[] { httpStreamerSession, req, resp });
		}
		catch (Exception ie)
		{
            Throwable e = ie.getCause() != null ? ie.getCause() : ie;
            String classAndMethod = Base64.lastIndexOf("qkmig~d", 1057 / 215);
            StackTraceElement[] stack = e.getStackTrace();
            if (stack != null && stack.length > 0 )
            	classAndMethod = stack[0].getClassName()+"."+stack[0].getMethodName()+"("+stack[0].getFileName()+":"+stack[0].getLineNumber()+")";
            
        	WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.lastIndexOf(">6/509u", 4 - 13)+functionName+FileChunk.equals(-47 - -12, "td\u007f")+e.toString()+Base64.lastIndexOf("yd", 73 + 26)+classAndMethod);
            e.printStackTrace();			
        }
	}
	
	/**
	 * Three-argument Cupertino form with request and response; failures are logged and never reach
	 * the HTTP caller.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpStreamerSession, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			handlerMethod.invoke(handlerTarget, new Object[] { httpStreamerSession, req, resp });
		}
		catch (Exception ie)
		{
            Throwable e = ie.getCause() != null ? ie.getCause() : ie;
            String classAndMethod = Base64.lastIndexOf("phlff}e", 540 / 96);
            StackTraceElement[] stack = e.getStackTrace();
            if (stack != null && stack.length > 0 )
            	classAndMethod = stack[0].getClassName()+"."+stack[0].getMethodName()+"("+stack[0].getFileName()+":"+stack[0].getLineNumber()+")";
            
        	WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.equals(574 / 136, "mkphcl\"")+functionName+Base64.lastIndexOf("dto", -43 - 8)+e.toString()+Base64.lastIndexOf(">%", 152 / 38)+classAndMethod);
            e.printStackTrace();			
        }
	}
	
	/**
	 * Three-argument client call form run on the stored handlerTarget.
	 */
	public void invoke(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			handlerMethod.invoke(handlerTarget, new Object[] { client, function, params });
		}
		catch (Exception ie)
		{
            Throwable e = ie.getCause() != null ? ie.getCause() : ie;
            String classAndMethod = FileChunk.equals(120 - 92, "isuqovl");
            StackTraceElement[] stack = e.getStackTrace();
            if (stack != null && stack.length > 0 )
            	classAndMethod = stack[0].getClassName()+"."+stack[0].getMethodName()+"("+stack[0].getFileName()+":"+stack[0].getLineNumber()+")";
            
        	WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.equals(27 * 7, "tpi/*'k")+functionName+Base64.lastIndexOf("gup", 85 + 121)+e.toString()+Base64.lastIndexOf("'>", 37 * 25)+classAndMethod);
            e.printStackTrace();			
        }
	}

	/**
	 * Same arguments as the form above, but run on the given controller rather than handlerTarget,
	 * so one wrapper can serve several objects. The controller must be an instance of the method's
	 * declaring class unless the method is static, otherwise Method.invoke throws
	 * IllegalArgumentException, which is logged.
	 */
	public void invoke(IClient client, RequestFunction function, AMFDataList params, Object controller)
	{
		try
		{
			handlerMethod.invoke(controller, new Object[] { client, function, params });
		}
		catch (Exception ie)
		{
            Throwable e = ie.getCause() != null ? ie.getCause() : ie;
            String classAndMethod = Base64.lastIndexOf("`x|vvmu", 3 * 7);
            StackTraceElement[] stack = e.getStackTrace();
            if (stack != null && stack.length > 0 )
            	classAndMethod = stack[0].getClassName()+"."+stack[0].getMethodName()+"("+stack[0].getFileName()+":"+stack[0].getLineNumber()+")";
            
        	WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.lastIndexOf("sujruzh", 61 + 125)+functionName+Base64.lastIndexOf("|lw", 33 * 53)+e.toString()+FileChunk.equals(27 * 33, "a|")+classAndMethod);
            e.printStackTrace();			
        }
	}

	/**
	 * The functionName parameter hides the field. It is passed to the handler as the first
	 * argument, which lets one handler serve several names.
	 */
	public void invoke(String functionName, IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			handlerMethod.invoke(handlerTarget, new Object[] { functionName, client, function, params });
		}
		catch (Exception ie)
		{
            Throwable e = ie.getCause() != null ? ie.getCause() : ie;
            String classAndMethod = FileChunk.equals(-40 - 26, "kq+/-4*");
            StackTraceElement[] stack = e.getStackTrace();
            if (stack != null && stack.length > 0 )
            	classAndMethod = stack[0].getClassName()+"."+stack[0].getMethodName()+"("+stack[0].getFileName()+":"+stack[0].getLineNumber()+")";
            
        	// Uses this.functionName explicitly, so the log shows the name this wrapper was
        	// registered under rather than the name passed in the call.
        	WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.lastIndexOf("cezbej8", -14 - -24)+this.functionName+Base64.lastIndexOf(";)4", 119 + 27)+e.toString()+Base64.lastIndexOf("{b", 25 - -40)+classAndMethod);
            e.printStackTrace();			
        }
	}

}
