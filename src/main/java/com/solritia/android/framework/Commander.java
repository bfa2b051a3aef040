/*
 * Keeps one process-wide registry of handlers, filled from configuration on first use: one
 * database handler set per database.N group, plus the request handler. addHandler finds a
 * generator class by a naming rule, instantiates it by reflection and stores each handler it
 * returns under that handler's own identify. handlerWithName then returns either the stored
 * handler or a fresh instance of it.
 */
package com.solritia.android.framework;

import com.solritia.android.framework.utility.Functions;

import java.util.ArrayList;
import java.util.HashMap;

public class Commander
{
	/**
	 * Created during class initialization, so the constructor, and with it the Configure read,
	 * runs when the class is first used.
	 */
	private static Commander instance = new Commander();
	private HashMap<String, IGHWHandler> handlers = new HashMap<String, IGHWHandler>();

	private Commander()
	{
		ArrayList<HashMap<String, String>> arr = Configure.instance().getList("database");
		// getList returns null instead of an empty list when no database groups exist, hence the
		// null check.
		if(arr != null && arr.size() > 0)
		{
			for(HashMap<String, String> m : arr)
			{
				addHandler("database", m);
			}
		}
		
		addHandler("request", null);
	}

	public static Commander instance()
	{
		return instance;
	}

	public void reload()
	{
		for(String k : handlers.keySet())
		{
			// The boolean that each handler's reload returns is ignored.
			handlers.get(k).reload();
		}
	}

	public void addHandler(String identify, HashMap<String, String> settings)
	{
		String packageName = null;
		if (settings != null && settings.get("package") != null)
		{
			packageName = settings.get("package");
		}
		else
		{
			// Example: identify request with no package setting gives the package
			// com.solritia.android.framework.request and first tries the class
			// com.solritia.android.framework.request.request.
			packageName = this.getClass().getPackage().getName().concat(".").concat(identify);
		}
		// handler class name
		String className = packageName.concat(".").concat(identify);
		// handler class not found, fall back to its generator class
		if (Functions.classExists(className) == false)
		{
			// Capitalizes the first letter of identify and appends HandlerGenerator, so request
			// becomes RequestHandlerGenerator.
			String generatorClassName = identify.substring(0, 1).toUpperCase().concat(identify.substring(1)).concat("HandlerGenerator");
			className = packageName.concat(".").concat(generatorClassName);
			
			if (Functions.classExists(className) == false)
			{
				System.out.println("handler " + className + " not exists");
				return;
			}
		}
		
		try
		{
			Class<?> generatorClass = Class.forName(className);
			// Whichever class name was found must implement IHandlerGenerator and have an
			// accessible no-argument constructor, or the cast or the instantiation fails.
			IHandlerGenerator generatorObj = (IHandlerGenerator) generatorClass.newInstance();
			ArrayList<IGHWHandler> handlers = generatorObj.generator(settings);
			for(IGHWHandler h : handlers)
			{
				// Keys come from each handler's identify, not from the identify passed in, and a
				// repeated key replaces the earlier handler.
				this.handlers.put(h.getIdentify(), h);
			}
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
	}

	public IGHWHandler handlerWithName(String handlerName)
	{
		IGHWHandler c = handlers.get(handlerName);

		// handler not exists
		if (c == null)
		{
			System.out.println("handler not found, name = " + handlerName);
			return null;
		}

		// renew or return
		return c.renewable() ? (IGHWHandler)c.newInstance() : handlers.get(handlerName);
	}
	
	public ArrayList<String> allHandlerName()
	{
		return new ArrayList<String>(this.handlers.keySet());
	}
}
