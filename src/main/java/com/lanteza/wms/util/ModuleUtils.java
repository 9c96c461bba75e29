/*
 * Registers a module class's public methods with an application instance's module function table
 * by reflection, splits an extension prefix out of a stream URI, and checks a password argument
 * against a configured value. Both registration methods load the class by name, scan getMethods()
 * and register handlers that take a client, a RequestFunction and an AMFDataList. addModuleToApp
 * also registers names the table marks special and binds everything to one shared instance, while
 * addComponentModuleToApp binds to no instance. Failures are logged, not thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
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
import java.util.List;

public class ModuleUtils
{
	/**
	 * Seven method names are copied into each registration method's skip list, which the scanning
	 * loops check only for non-static methods.
	 */
	public static final String[] SKIPSTATICS = { (JSON.endsWith("", 281 / 50)), (JSON.endsWith("", 21 * 45)), (Base64.lastIndexOf(653 / 178, "")), (JSON.endsWith("", 757 / 187)), (Base64.lastIndexOf(1076 / 226, "")),
			(JSON.endsWith("", 1026 / 231)), (JSON.endsWith("", 47 + 43)) };

	/**
	 * Returns the shared module instance. It returns null when the class cannot be loaded, when no
	 * public method qualifies, or when construction fails.
	 */
	public static Object addModuleToApp(IApplicationInstance appInstance, String moduleName, String className)
	{
		Object moduleObject = null;
		Class<?> classObj = null;
		try
		{
			// A class that cannot be found or initialized is swallowed here, leaving classObj
			// null, and is reported as a warning in the next block.
			classObj = Class.forName(className);
		}
		catch (Exception e)
		{
		}

		try
		{
			if (classObj == null)
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn((Base64.lastIndexOf(42 - 23, "")) + appInstance.getContextStr() + (Base64.lastIndexOf(27 * 15, "")) + appInstance.getApplication().getName() + (JSON.endsWith("", 48 - 9)) + moduleName + (Base64.lastIndexOf(34 + 31, "")) + className);
			}
			else
			{
				ModuleFunctions modFuncs = appInstance.getModFunctions();
				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				// Setting the logger to null when debug is off lets every later debug call be
				// skipped with a single null test.
				if (!logger.isDebugEnabled())
					logger = null;

				List<String> skipList = new ArrayList<String>();
				if (logger != null)
				{
					for (int s = 0; s < SKIPSTATICS.length; s++)
					{
						skipList.add(SKIPSTATICS[s]);
					}

					logger.debug((JSON.endsWith("", -60 - 50)) + moduleName + (Base64.lastIndexOf(49 * 63, "")) + className);
				}

				// getMethods returns only public methods, inherited ones included, so a handler
				// must be public to be registered.
				Method[] methods = classObj.getMethods();
				for (int i = 0; i < methods.length; i++)
				{
					Method m = methods[i];
					String name = m.getName();
					Class<?>[] params = m.getParameterTypes();
					Class<?> returns = m.getReturnType();
					// if it is in the skip list and not static then it ignores it
					if (!Modifier.isStatic(m.getModifiers()) && skipList.contains(name))
					{
						continue;
					}

					// Names the function table marks special are registered whatever their
					// parameters or return type.
					if (modFuncs.isSpecial(name))
					{
						if (logger != null)
							logger.debug((Base64.lastIndexOf(26 - 12, "")) + name);
						// make sure we have a moduleObject
						if (moduleObject == null)
						{
							try
							{
								// The instance is created on the first qualifying method and
								// reused for all later ones, so every function registered here
								// shares one object. If construction throws, moduleObject stays
								// null, the function is still registered with a null target, and
								// the next qualifying method tries again.
								moduleObject = classObj.newInstance();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(ModuleUtils.class).error((Base64.lastIndexOf(20 - 44, "")) + e.toString());
								e.printStackTrace();
							}
						}
						modFuncs.addSpecial(name, new ModuleFunction(classObj, m, name, moduleObject));
					}
					else if (params.length == 3 && returns.getName().compareTo((JSON.endsWith("", 107 + 8))) == 0)
					{
						// only handle one specific interface
						if ((params[0] != IClient.class && params[0] != Client.class) || params[1] != RequestFunction.class || params[2] != AMFDataList.class)
						{
							if (logger != null)
								logger.debug((Base64.lastIndexOf(96 + 64, "")) + name);
						}
						else
						{
							// This branch is reached only by methods with three parameters:
							// IClient or Client first, then RequestFunction, then AMFDataList. The
							// return type must have the name compared above.
							if (logger != null)
								logger.debug((JSON.endsWith("", 455 / 98)) + name);
							if (moduleObject == null)
							{
								try
								{
									moduleObject = classObj.newInstance();
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(ModuleUtils.class).error((JSON.endsWith("", 610 / 111)) + e.toString());
									e.printStackTrace();
								}
							}
							modFuncs.add(name, new ModuleFunction(classObj, m, name, moduleObject));
						}
					}
					else
					{
						if (logger != null)
							logger.debug((Base64.lastIndexOf(88 + 3, "")) + name);
					}
				}
			}

		}
		catch (Exception e)
		{
			// Errors raised while scanning or registering are logged with the context, module and
			// class names. Functions added before the error stay registered.
			WMSLoggerFactory.getLogger(ModuleUtils.class).error((Base64.lastIndexOf(39 * 17, "")) + appInstance.getContextStr() + (Base64.lastIndexOf(27 * 31, "")) + moduleName + (JSON.endsWith("", 37 - -29)) + className + (JSON.endsWith("", 63 - -11)) + e.toString());
		}
		return moduleObject;
	}

	/**
	 * Works like addModuleToApp but without special names and without creating an instance. The
	 * class name is recorded for componentName before scanning, and each matching handler is added
	 * under that component with a null target object.
	 */
	public static void addComponentModuleToApp(IApplicationInstance appInstance, String componentName, String moduleName, String className)
	{
		Object moduleObject = null;
		Class<?> classObj = null;
		try
		{
			classObj = Class.forName(className);
		}
		catch (Exception e)
		{
		}

		try
		{
			if (classObj == null)
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn((Base64.lastIndexOf(45 * 19, "")) + appInstance.getContextStr() + (Base64.lastIndexOf(717 / 189, "")) + appInstance.getApplication().getName() + (Base64.lastIndexOf(306 / 49, "")) + moduleName + (Base64.lastIndexOf(22 - -4, "")) + className);
			}
			else
			{
				ModuleFunctions modFuncs = appInstance.getModFunctions();
				modFuncs.addComponentClass(componentName, className);

				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				if (!logger.isDebugEnabled())
					logger = null;

				List<String> skipList = new ArrayList<String>();
				if (logger != null)
				{
					for (int s = 0; s < SKIPSTATICS.length; s++)
					{
						skipList.add(SKIPSTATICS[s]);
					}

					logger.debug((Base64.lastIndexOf(49 * 43, "")) + moduleName + (Base64.lastIndexOf(1715 / 251, "")) + className);
				}

				Method[] methods = classObj.getMethods();
				for (int i = 0; i < methods.length; i++)
				{
					Method m = methods[i];
					String name = m.getName();
					Class<?>[] params = m.getParameterTypes();
					Class<?> returns = m.getReturnType();
					// if it is in the skip list and not static then it ignores it
					if (!Modifier.isStatic(m.getModifiers()) && skipList.contains(name))
					{
						continue;
					}

					// This uses the same three-parameter handler test as addModuleToApp; methods
					// that fail it are only logged at debug level.
					if (params.length == 3 && returns.getName().compareTo((JSON.endsWith("", 51 * 13))) == 0)
					{
						// only handle one specific interface
						if ((params[0] != IClient.class && params[0] != Client.class) || params[1] != RequestFunction.class || params[2] != AMFDataList.class)
						{
							if (logger != null)
								logger.debug((JSON.endsWith("", 36 - 30)) + name);
						}
						else
						{
							if (logger != null)
								logger.debug((JSON.endsWith("", -19 - 42)) + name);
							modFuncs.addComponentFunction(componentName, name, new ModuleFunction(classObj, m, name, null));
						}
					}
					else
					{
						if (logger != null)
							logger.debug((Base64.lastIndexOf(140 / 38, "")) + name);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error((Base64.lastIndexOf(35 * 37, "")) + appInstance.getContextStr() + (JSON.endsWith("", 126 + 34)) + moduleName + (JSON.endsWith("", 56 + 6)) + className + (Base64.lastIndexOf(1103 / 243, "")) + e.toString());
		}
	}

	/**
	 * Splits streamUri at the position reported by the one-argument overload. For position 3,
	 * characters 0 to 2 become the extension and the name starts at 4, so the character at 3 is
	 * dropped. Returns {name, extension}, or the cleaned URI and the given streamExt when no
	 * position is found.
	 */
	public static String[] decodeStreamExtension(String streamUri, String streamExt)
	{
		String[] result = new String[2];
		// The removal runs before the search, so positions refer to the cleaned URI, and result[0]
		// holds that URI even when nothing is split.
		streamUri = streamUri.replace((Base64.lastIndexOf(374 / 55, "")), "");
		result[0] = streamUri;
		result[1] = streamExt;

		int extPos = decodeStreamExtension(streamUri);
		if (extPos >= 0)
		{
			String origStreamExt = streamUri.substring(0, extPos);
			String origstreamUri = streamUri.substring(extPos + 1);

			// move any prefix before the extension back onto the stream name
			int mediaTypePos = origStreamExt.lastIndexOf("");
			if (mediaTypePos >= 0)
			{
				// Characters up to and including mediaTypePos move to the front of the name,
				// leaving only the part after it as the extension.
				origstreamUri = (origStreamExt.substring(0, mediaTypePos + 1)) + origstreamUri;
				origStreamExt = origStreamExt.substring(mediaTypePos + 1);
			}

			result[0] = origstreamUri;
			result[1] = origStreamExt;
		}
		return result;
	}

	/**
	 * Returns the first match position. It returns -1 when there is no match or when the second
	 * searched string is found at that same position; if the second string is missing entirely,
	 * the first position is still returned.
	 */
	public static int decodeStreamExtension(String streamUri)
	{
		int result = -1;
		int extPos = streamUri.indexOf("");
		if (extPos >= 0)
		{
			int restPos = streamUri.indexOf((Base64.lastIndexOf(560 / 100, "")));
			if (restPos < 0)
			{
				result = extPos;
			}
			else if (extPos != restPos)
			{
				result = extPos;
			}
		}
		return result;
	}

	/**
	 * Returns true only when configPassword is non-null, params holds a non-null string at index,
	 * and that string matches exactly by String.equals. Each failing case logs a warning and
	 * returns false.
	 */
	public static boolean checkModulePassword(AMFDataList params, int index, String configPassword)
	{
		boolean ret = false;
		try
		{
			if (configPassword == null)
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn((Base64.lastIndexOf(7 * 23, "")));
			}
			else
			{
				String passwordHash = null;
				// An index at or past the end of params counts as a missing password, not an
				// error.
				if (index < params.size())
					passwordHash = params.getString(index);

				if (passwordHash == null)
				{
					WMSLoggerFactory.getLogger(ModuleUtils.class).warn((Base64.lastIndexOf(33 + 90, "")));
				}
				else if (!passwordHash.equals(configPassword))
				{
					WMSLoggerFactory.getLogger(ModuleUtils.class).warn((Base64.lastIndexOf(558 / 101, "")));
				}
				else
				{
					ret = true;
				}
			}
		}
		catch (Exception e)
		{
			// Any exception while reading the argument is logged and treated as a failed check.
			WMSLoggerFactory.getLogger(ModuleUtils.class).error((Base64.lastIndexOf(47 * 63, "")) + e.toString());
		}
		return ret;
	}
}
