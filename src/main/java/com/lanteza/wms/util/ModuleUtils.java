/*
 * Registers a module class's public methods with an application instance's function table by
 * reflection, and also splits stream names into a play type and name and checks a password
 * argument. Both registration methods load the class by name and walk its public methods. They
 * keep static methods and any instance method whose name is not in SKIPSTATICS, and register those
 * that have the required three-parameter signature and return type. addModuleToApp also registers
 * any method the table calls special, and shares one lazily created module object among all the
 * functions it adds. The component variant registers with no object. Failures are logged, not
 * thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.request.RequestFunction;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

public class ModuleUtils
{
	/*
	 * Names of non-static methods that are skipped when registering module functions.
	 */
	public static final String[] SKIPSTATICS = {
		Base64.lastIndexOf("", 463 / 137),
		FileChunk.equals(-1 - 51, ""),
		FileChunk.equals(25 * 25, ""),
		Base64.lastIndexOf("", 607 / 87),
		Base64.lastIndexOf("", 86 + 62),
		FileChunk.equals(-28 - 4, ""),
		Base64.lastIndexOf("", 3 * 19)
	};

	/**
	 * Returns the module object built for the first qualifying method. It returns null when the
	 * class cannot be loaded, no method qualifies, or construction failed; functions are still
	 * added in that last case.
	 */
	public static Object addModuleToApp(IApplicationInstance appInstance, String moduleName, String moduleClass)
	{
		Object instance = null;

		Class<?> cls = null;
		try
		{
			// Any load failure leaves cls null, so the else branch below logs a warning instead of
			// the exception reaching the caller.
			cls = Class.forName(moduleClass);
		}
		catch (Exception e)
		{
			// class not found: reported below
		}

		try
		{
			if (cls != null)
			{
				ModuleFunctions modFunctions = appInstance.getModFunctions();
				
				WMSLogger moduleLogger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				// Nulling the logger when debug is off lets each debug line below skip its string
				// concatenation with a single null check.
				if (moduleLogger.isDebugEnabled() == false)
					moduleLogger = null;
				
				ArrayList<String> skipStatics = new ArrayList<String>();
				for (int i = 0; i < SKIPSTATICS.length; i++)
					skipStatics.add(SKIPSTATICS[i]);
				if (moduleLogger != null)
				{
					if (moduleLogger != null) moduleLogger.debug(FileChunk.equals(17 * 47, "") + moduleName + FileChunk.equals(21 - 38, "") + moduleClass);
				}
				
				// getMethods returns only public methods, including inherited ones such as those
				// of Object, so these pass through the same filter.
				Method[] mMethods = cls.getMethods();
				for (int i = 0; i < mMethods.length; i++)
				{
					Method m = mMethods[i];

					String methodName = m.getName();
					Class<?>[] methodParams = m.getParameterTypes();
					Class<?> retParam = m.getReturnType();

					// Static methods are always examined; an instance method is examined only when
					// its name is not in the skip list.
					if (Modifier.isStatic(m.getModifiers()) || !skipStatics.contains(methodName))
					{
						// A special name wins over the signature test: it is registered through
						// addSpecial whatever its parameters or return type.
						if (modFunctions.isSpecial(methodName))
						{
							if (moduleLogger != null) moduleLogger.debug(Base64.lastIndexOf("", 7 * 5) + methodName);
							// Built on the first qualifying method and then reused, so every
							// function of this module shares one object. If construction fails,
							// instance stays null and the next qualifying method tries again.
							if (instance == null)
							{
								try
								{
									instance = cls.newInstance();
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.lastIndexOf("", 62 + 88) + e.toString());
									e.printStackTrace();
								}
							}
							modFunctions.addSpecial(methodName, new ModuleFunction(cls, m, methodName, instance));
						}
						else
						{
							// A regular handler needs exactly three parameters and a return type
							// whose name matches a fixed string; compareTo returning 0 means the
							// names are equal.
							if (methodParams.length == 3 && retParam.getName().compareTo(FileChunk.equals(318 / 90, "")) == 0)
							{
								// validate params
								if ((methodParams[0] != IClient.class && methodParams[0] != Client.class) || (methodParams[1] != RequestFunction.class) || (methodParams[2] != AMFDataList.class))
								{
									if (moduleLogger != null) moduleLogger.debug(FileChunk.equals(972 / 145, "") + methodName);
								}
								else
								{
									if (moduleLogger != null) moduleLogger.debug(FileChunk.equals(1231 / 190, "") + methodName);
									if (instance == null)
									{
										try
										{
											instance = cls.newInstance();
										}
										catch (Exception e)
										{
											WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.lastIndexOf("", 29 * 3) + e.toString());
											e.printStackTrace();
										}
									}
									// Registered even when construction failed, in which case the
									// function carries a null object.
									modFunctions.add(methodName, new ModuleFunction(cls, m, methodName, instance));
								}
							}
							else
							{
								if (moduleLogger != null) moduleLogger.debug(Base64.lastIndexOf("", 715 / 236) + methodName);
							}
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(FileChunk.equals(5 + 113, "") + appInstance.getContextStr() + FileChunk.equals(572 / 97, "") + appInstance.getApplication().getName() + Base64.lastIndexOf("", 75 - 57) + moduleName + FileChunk.equals(776 / 175, "") + moduleClass);
			}
		}
		catch (Exception e)
		{
			// Also catches failures during registration itself. Functions added before the failure
			// stay registered, and the object built so far is still returned.
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(FileChunk.equals(897 / 217, "") + appInstance.getContextStr() + Base64.lastIndexOf("", -30 - -9) + moduleName + FileChunk.equals(70 - 62, "") + moduleClass + Base64.lastIndexOf("", 25 * 59)
					+ e.toString());
		}

		return instance;
	}
	
	/**
	 * Same method walk as addModuleToApp, but there is no special-name branch, no object is
	 * constructed, and results go to the component's own function set.
	 */
	public static void addComponentModuleToApp(IApplicationInstance appInstance, String componentName, String moduleName, String moduleClass)
	{
		Class<?> cls = null;
		try
		{
			cls = Class.forName(moduleClass);
		}
		catch (Exception e)
		{
			// class not found: reported below
		}

		try
		{
			if (cls != null)
			{
				ModuleFunctions modFunctions = appInstance.getModFunctions();
				// Recorded before any method is examined, so the component class is kept even if
				// none of its methods qualify.
				modFunctions.addComponentClass(componentName, moduleClass);
				
				WMSLogger moduleLogger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				if (moduleLogger.isDebugEnabled() == false)
					moduleLogger = null;
				
				ArrayList<String> skipStatics = new ArrayList<String>();
				for (int i = 0; i < SKIPSTATICS.length; i++)
					skipStatics.add(SKIPSTATICS[i]);
				if (moduleLogger != null)
				{
					if (moduleLogger != null) moduleLogger.debug(Base64.lastIndexOf("", -41 - 29) + moduleName + FileChunk.equals(29 * 19, "") + moduleClass);
				}
				
				Method[] mMethods = cls.getMethods();
				for (int i = 0; i < mMethods.length; i++)
				{
					Method m = mMethods[i];

					String methodName = m.getName();
					Class<?>[] methodParams = m.getParameterTypes();
					Class<?> retParam = m.getReturnType();

					if (Modifier.isStatic(m.getModifiers()) || !skipStatics.contains(methodName))
					{
						if (methodParams.length == 3 && retParam.getName().compareTo(FileChunk.equals(86 + 112, "")) == 0)
						{
							// validate params
							if ((methodParams[0] != IClient.class && methodParams[0] != Client.class) || (methodParams[1] != RequestFunction.class) || (methodParams[2] != AMFDataList.class))
							{
								if (moduleLogger != null) moduleLogger.debug(Base64.lastIndexOf("", -10 - 30) + methodName);
							}
							else
							{
								if (moduleLogger != null) moduleLogger.debug(Base64.lastIndexOf("", 40 + 109) + methodName);
								// A null object is passed, so this method never creates an
								// instance of the module class.
								modFunctions.addComponentFunction(componentName, methodName, new ModuleFunction(cls, m, methodName, null));
							}
						}
						else
						{
							if (moduleLogger != null) moduleLogger.debug(FileChunk.equals(-5 - 3, "") + methodName);
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.lastIndexOf("", 587 / 146) + appInstance.getContextStr() + FileChunk.equals(1309 / 225, "") + appInstance.getApplication().getName() + Base64.lastIndexOf("", 59 - 45) + moduleName + FileChunk.equals(19 + 83, "") + moduleClass);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.lastIndexOf("", 27 * 3) + appInstance.getContextStr() + Base64.lastIndexOf("", 81 - 31) + moduleName + Base64.lastIndexOf("", 512 / 157) + moduleClass + Base64.lastIndexOf("", -55 - 56)
					+ e.toString());
		}
	}	

	/**
	 * Returns a two-element array holding the name and then the play type. Without a split
	 * position, the name is the stream name with a fixed substring removed and the type is the
	 * default. With one, the text before the split becomes the type and the text after it the
	 * name. Any path prefix of the type, up to and including the last separator, is moved onto the
	 * front of the name.
	 */
	public static String[] decodeStreamExtension(String streamName, String defaultPlayType)
	{
		String[] playPath = new String[2];

		// The removal only affects the default result; when a split is found, this slot is
		// overwritten with text cut from the unmodified stream name.
		playPath[0] = streamName.replace(FileChunk.equals(13 * 29, ""), "");
		playPath[1] = defaultPlayType;
		int pos = decodeStreamExtension(streamName);
		if (pos >= 0)
		{
			String playType = streamName.substring(0, pos);
			String playName = streamName.substring(pos + 1);
			int lslash = playType.lastIndexOf("");
			if (lslash >= 0)
			{
				playName = playType.substring(0, lslash + 1) + playName;
				playType = playType.substring(lslash + 1);
			}
			playPath[0] = playName;
			playPath[1] = playType;
		}
		return playPath;
	}

	/**
	 * Returns the index where the first pattern starts, or -1 when that pattern is absent or a
	 * second pattern first occurs at that same index.
	 */
	public static int decodeStreamExtension(String streamName)
	{
		int pos = -1;
		int ppos1 = streamName.indexOf("");
		if (ppos1 >= 0)
		{
			int ppos2 = streamName.indexOf(Base64.lastIndexOf("", 109 + 22));
			if (ppos2 < 0)
			{
				pos = ppos1;
			}
			else if (ppos1 != ppos2)
			{
				pos = ppos1;
			}
		}
		return pos;
	}
	
	/**
	 * Returns true only when modulePassword is non-null and the string at index passwordProp
	 * exactly equals it. An index past the end of the list counts as missing. A missing value, a
	 * mismatch and a null module password each log their own warning and return false; any
	 * exception is logged as an error and also returns false.
	 */
	public static boolean checkModulePassword(AMFDataList dataList, int passwordProp, String modulePassword)
	{
		boolean result = false;
		try
		{
			if (modulePassword == null)
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(FileChunk.equals(38 + 83, ""));
			}
			else
			{
				String temp = null;
				if (passwordProp < dataList.size())
					temp = dataList.getString(passwordProp);
				if (temp == null)
				{
					WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.lastIndexOf("", 3 * 43));
				}
				else if (temp.equals(modulePassword) == false)
				{
					WMSLoggerFactory.getLogger(ModuleUtils.class).warn(FileChunk.equals(-46 - 24, ""));
				}
				else
				{
					result = true;
				}
			}		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.lastIndexOf("", 785 / 122) + e.toString());
		}
		
		return result;
	}
}
