/*
 * Declares an abstract base type with no members.
 */
package com.solritia.android.framework;

public abstract class IGHWObject
{

}
