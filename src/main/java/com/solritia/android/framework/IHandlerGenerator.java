/*
 * Contract for classes that build handlers from one settings map, which may be null.
 */
package com.solritia.android.framework;

import java.util.ArrayList;
import java.util.HashMap;

public interface IHandlerGenerator
{
	public ArrayList<IGHWHandler> generator(HashMap<String, String> configure);
}
