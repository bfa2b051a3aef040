/*
 * Loads key/value settings once from a properties resource and reads them back as single strings,
 * numbered lists or numbered groups. getList turns keys of the form key.N.name into one map per N.
 * get falls back to key.N values when the plain key is absent.
 */
package com.solritia.android.framework;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public class Configure
{
	private static final String CONFIGURE_FILE_NAME = "/assets/GHWConfig.ini";
	/**
	 * Built during class initialization, so the resource is read once per process.
	 */
	private static Configure instance = new Configure();
	private Properties properties = null;
	
	private Configure()
	{
		try (InputStream stream = Configure.class.getResourceAsStream(Configure.CONFIGURE_FILE_NAME))
		{
			this.properties = new Properties();
			this.properties.load(stream);
		}
		catch (IOException exception)
		{
			System.out.println("Configuration error: " + exception.getMessage());
		}
	}
	
	public static Configure instance()
	{
		return Configure.instance;
	}
	
	public ArrayList<HashMap<String, String>> getList(String key)
	{
		ArrayList<HashMap<String, String>> output = new ArrayList<HashMap<String, String>>();
		ArrayList<Object> ks = new ArrayList<Object>(this.properties.keySet());
		ArrayList<String> validKs = new ArrayList<String>();
		for(Object newK : ks)
		{
			// A plain prefix test, so it also admits keys such as databaseX; those never match an
			// indexed pattern and stay in validKs until the loop breaks.
			if (newK.toString().length() >= key.length()
					&& newK.toString().substring(0, key.length()).equals(key))
			{
				validKs.add(newK.toString());
			}
		}
		
		int idx = 1;
		while(validKs.size() != 0)
		{
			// For key database and index 2, this matches database.2.host, and stripping
			// database.2. leaves host as the map key.
			String currentRex = String.format("^%s\\.%d\\..+", key, idx);
			String currentPattern = String.format("%s.%d.", key, idx);
			HashMap<String, String> data = new HashMap<String, String>();
			ArrayList<String> foundKs = new ArrayList<String>();
			for (String k : validKs)
			{
				if (k.matches(currentRex) == false)
				{
					continue;
				}
				String newK = k.replace(currentPattern, new String());
				data.put(newK, this.properties.getProperty(k));
				foundKs.add(k);
			}
			
			// stop at the first missing index, so keys that match no index are passed over
			if (foundKs.size() == 0)
			{
				break;
			}
			
			for(String k : foundKs)
			{
				// Removing the matched keys shrinks validKs, so the loop can end once every key
				// has been used.
				validKs.remove(k);
			}
			
			Log.e("keyValue", data.toString());
			
			output.add(data);
			idx++;
		}
		
		// Example: database.1.a=x, database.1.b=y and database.2.a=z give [{a=x, b=y}, {a=z}];
		// with no groups the result is null.
		return output.size() > 0 ? output : null;
	}
	
	public String getString(String key)
	{
		return this.properties.getProperty(key);
	}
	
	public Object get(String key)
	{
		String value = this.properties.getProperty(key);
		if (value != null)
		{
			return value;
		}
		ArrayList<Object> arr = new ArrayList<Object>();
		String newK;
		String str;
		int idx = 1;
		// collect "key.1", "key.2", ... until the first missing index
		do
		{
			// For key hosts this reads hosts.1, hosts.2 and so on; a gap at hosts.2 leaves hosts.3
			// unread.
			newK = String.format("%s.%d", key, idx);
			
			str = this.properties.getProperty(newK);
			if (str != null)
			{
				arr.add(str);				
			}
			idx++;


		} while (str != null);
		
		// The plain value wins as a String; otherwise the result is a list of strings, or null
		// when neither exists.
		return arr.size() == 0 ? null : arr;
	}
}
